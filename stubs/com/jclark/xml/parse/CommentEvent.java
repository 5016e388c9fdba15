/*
 * Stand-in for the XP parser's comment event (no registry serves XP): carries the text of
 * one XML comment.
 */
package com.jclark.xml.parse;

public class CommentEvent {
    private String comment;

    public CommentEvent(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
