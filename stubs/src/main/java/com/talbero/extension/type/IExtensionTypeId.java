package com.talbero.extension.type;

/** Stand-in for the host platform's extension type id: only what this module calls. */
public interface IExtensionTypeId {

    /** @return the id of the extension type */
    String getTypeId();
}
