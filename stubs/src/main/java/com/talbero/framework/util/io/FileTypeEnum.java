package com.talbero.framework.util.io;

/** Stand-in for the host platform's file types: only the ones this module uses. */
public enum FileTypeEnum {
    /** An HTML page. */
    HTML("html");

    private final String _extension;

    FileTypeEnum(final String inExtension) {
        _extension = inExtension;
    }

    /** @return the file name extension, without the dot */
    public String getExtension() {
        return _extension;
    }
}
