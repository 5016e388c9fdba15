/*
 * Interface fields are implicitly static, so these constants load reflectively.
 */
package com.meltatra.xtl.core.tags;

public interface NewConstantsSpaceTestIF {
    public final String foo = "bar";
    public final char que = 'q';
    public final String fizz = "baz";
    public final int beast = 666;
}
