/*
 * Defines only two extension type ids, each made from its own name.
 */
package com.talbero.argo.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/** Stand-in for the host platform's extension types of this level: only the types this module uses. */
public final class ArgoExtensionTypes {

    /** Code extensions that web services run. */
    public static final IExtensionTypeId GROOVY_WS_CODE_EXTENSION = ExtensionTypeIdFactory.valueOf("GROOVY_WS_CODE_EXTENSION");

    /** Code extensions that calculate field values. */
    public static final IExtensionTypeId FIELD_CALCULATOR_CODE_EXTENSION = ExtensionTypeIdFactory.valueOf("FIELD_CALCULATOR_CODE_EXTENSION");

    private ArgoExtensionTypes() {
    }
}
