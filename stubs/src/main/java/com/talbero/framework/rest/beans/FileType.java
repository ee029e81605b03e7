package com.talbero.framework.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Stand-in for the host platform's REST bean of one log file on a node: only what this module reads. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileType {

    @XmlElement(name = "filePath")
    private String _filePath;

    /** @return the file's path */
    public String getFilePath() {
        return _filePath;
    }
}
