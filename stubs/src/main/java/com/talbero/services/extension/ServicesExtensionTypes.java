package com.talbero.services.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/** Stand-in for the host platform's services extension types: the ones this module uses. */
public final class ServicesExtensionTypes {

    /** Code extensions run by general notices. */
    public static final IExtensionTypeId GENERAL_NOTICES_CODE_EXTENSION = ExtensionTypeIdFactory.valueOf("GENERAL_NOTICES_CODE_EXTENSION");

    private ServicesExtensionTypes() {
    }
}
