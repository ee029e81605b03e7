package com.talbero.framework.rest.beans;

import javax.xml.bind.annotation.XmlRegistry;

/** JAXB registry of the REST beans, so that a JAXB context can be made from this package's name. */
@XmlRegistry
public class ObjectFactory {

    /** @return a new list of node files */
    public NodeFiles createNodeFiles() {
        return new NodeFiles();
    }

    /** @return a new file entry */
    public FileType createFileType() {
        return new FileType();
    }
}
