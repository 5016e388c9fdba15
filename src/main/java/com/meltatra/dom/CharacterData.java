/*
 * Holds a node's string value and implements the DOM text-editing operations by rebuilding that
 * string from substrings. Every mutator first rejects read-only nodes and then checks offsets,
 * raising DOMException with a message looked up from the shared properties bundle.
 */
package com.meltatra.dom;

import com.meltatra.properties.Properties;

public class CharacterData extends Node implements org.w3c.dom.CharacterData {
// Constructors and Initialization
    public CharacterData() {
        super("CharacterData");
    }
    public CharacterData(String dbgString) {
        super(dbgString);
    }
    public void init(Document owner, String value) {
        super.init(owner);
        // Null data becomes the empty string, so getLength and the edits start from a non-null
        // value.
        this.value = value != null ? value : "";
    }

// Methods appearing in CharacterData
    public String getData() throws DOMException {
        return value;
    }
    public String toString() {
        return value;
    }
    public void setData(String value) {
	if (readonly) {
	    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err7",
		    null));
	}
        this.value = value;
    }
    public int getLength() {
        return value == null ? 0 : value.length();
    }
    public String substringData(int offset, int count) throws DOMException {
        // Offsets must satisfy 0 <= offset < length, so an empty value rejects every offset,
        // including 0.
        if (value == null || offset < 0 || offset >= value.length() ||
                count < 0) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err1",
		    null));
	}
        // A count reaching past the end is clipped: on "hello", substringData(3, 10) has 3+10 >= 5
        // and returns "lo".
        if (offset + count >= value.length()) {
            return value.substring(offset);
        } else {
            return value.substring(offset, offset + count);
        }
    }
    public void appendData(String arg) throws DOMException {
	if (readonly) {
	    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err7",
		    null));
	}
	// Unlike the offset-based edits, appending needs no range check and so also works on an empty
	// value.
	value = value + arg;
    }
    public void insertData(int offset, String arg) throws DOMException {
	if (readonly) {
	    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err7",
		    null));
	}
	// An offset equal to the length places the text at the very end.
	if (value == null || offset < 0 || offset > value.length()) {
	    throw new DOMException(DOMException.INDEX_SIZE_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err1",
		    null));
        }
	value = value.substring(0, offset) + arg + value.substring(offset);
    }
    public void deleteData(int offset, int count) throws DOMException {
	if (readonly) {
	    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err7",
		    null));
	}
	if (value == null || offset < 0 || offset >= value.length() ||
                count < 0) {
	    throw new DOMException(DOMException.INDEX_SIZE_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err1",
		    null));
	}
	// An oversized count deletes through the end: on "hello", deleteData(1, 9) leaves "h", while
	// deleteData(1, 2) leaves "hlo".
	if (offset + count >= value.length()) {
	    value = value.substring(0, offset);
        } else {
	    value = value.substring(0, offset) + value.substring(offset + count);
        }
    }
    public void replaceData(int offset, int count, String arg)
                throws DOMException {
	if (readonly) {
	    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err7",
		    null));
	}
	if (value == null || offset < 0 || offset >= value.length() ||
		count < 0) {
	    throw new DOMException(DOMException.INDEX_SIZE_ERR,
		Properties.getProperty("com.meltatra.xtl.dom.Messages", "err1",
		    null));
	}
	// The removed span is clipped at the end but all of arg is still inserted: on "hello",
	// replaceData(3, 5, "p!") gives "help!".
	if (offset + count >= value.length()) {
	    value = value.substring(0, offset) + arg;
        } else {
	    value = value.substring(0, offset) + arg +
                value.substring(offset + count);
        }
    }
}
