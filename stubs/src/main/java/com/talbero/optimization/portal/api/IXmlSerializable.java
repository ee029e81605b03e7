package com.talbero.optimization.portal.api;

/** Stand-in for the optimisation library's mark of results that can be written as XML. */
public interface IXmlSerializable {

    /**
     * @return this object as XML
     */
    String toXML();
}
