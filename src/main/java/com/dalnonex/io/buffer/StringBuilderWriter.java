/*
 * Writer that appends every character to a StringBuilder, either its own or one given by the
 * caller, which getBuilder exposes and toString copies. close and flush do nothing, so writes
 * after close still append.
 */
package com.dalnonex.io.buffer;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {

    private final StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    public StringBuilderWriter(StringBuilder builder) {
        // A null builder is replaced by a new empty one.
        this.builder = (builder != null ? builder : new StringBuilder());
    }

    /** {@inheritDoc} */
    @Override
    public Writer append(char value) {
        builder.append(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Writer append(CharSequence value) {
        // StringBuilder appends a null sequence as the text "null", whereas write below drops a
        // null string.
        builder.append(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Writer append(CharSequence value, int start, int end) {
        builder.append(value, start, end);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void close() { }

    /** {@inheritDoc} */
    @Override
    public void flush() { }

    /** {@inheritDoc} */
    @Override
    public void write(String value) {
        // A null string is ignored instead of throwing.
        if (value != null) {
            builder.append(value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(char[] value, int offset, int length) {
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

    /**
     * Returns the live builder, not a copy, so changes through it show in later output.
     */
    public StringBuilder getBuilder() {
        return builder;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
