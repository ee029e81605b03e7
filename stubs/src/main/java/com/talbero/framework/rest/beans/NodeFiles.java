package com.talbero.framework.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's REST bean listing the log files of a node: only what this module reads. */
@XmlRootElement(name = "nodeFiles")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeFiles {

    @XmlElement(name = "file")
    private List<FileType> _file = new ArrayList<>();

    /** @return the files */
    public List<FileType> getFile() {
        return _file;
    }
}
