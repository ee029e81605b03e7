package com.talbero.extension.invocation.dynamiccode;

import java.io.Serializable;

/** Stand-in for the host platform's code extension: only what this module calls. */
public interface IExtension {

    /** @return the key of the extension */
    Serializable getUniqueKey();

    /** @return the name of the extension */
    String getExtensionName();
}
