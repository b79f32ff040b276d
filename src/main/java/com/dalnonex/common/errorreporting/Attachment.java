package com.dalnonex.common.errorreporting;

import java.nio.charset.StandardCharsets;

/** A file sent with an error report: its name, MIME type and content. */
public class Attachment {
    private final String name;
    private final String mimeType;
    private final byte[] data;

    public Attachment(String name, String mimeType, byte[] data) {
        this.name = name;
        this.mimeType = mimeType;
        this.data = data;
    }

    /** A text attachment, sent as UTF-8. */
    public Attachment(String name, String mimeType, String text) {
        this(name, mimeType, text.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }
}
