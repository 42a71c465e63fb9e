/*
 * Holds one named binary part, such as a file for upload, together with its MIME type. The
 * no-argument constructor leaves the name, the content and the type all null.
 */
package com.belvifen.cards.util;

public class DataPart {
    private String fileName;
    private byte[] content;
    private String type;

    public DataPart() {
    }

    public byte[] getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    /**
     * The MIME type is derived from the file name by HtmlUtils.mimeTypeOfUrl.
     */
    public DataPart(String fileName, byte[] content) {
        super();
        this.fileName = fileName;
        this.content = content;
        // The type is worked out once here and does not change.
        this.type = HtmlUtils.mimeTypeOfUrl(this.fileName);
    }
}
