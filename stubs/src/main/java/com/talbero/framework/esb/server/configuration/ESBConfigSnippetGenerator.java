package com.talbero.framework.esb.server.configuration;

/** Stand-in for the host platform's generator of ESB configuration snippets: only what this module implements. */
public interface ESBConfigSnippetGenerator {

    /** @return the XML snippet of the given type */
    String getXml(String inType);
}
