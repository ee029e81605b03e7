package com.talbero.framework.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/** Stand-in for the host platform's framework extension types: the ones this module uses. */
public final class FrameworkExtensionTypes {

    /** Library extensions. */
    public static final IExtensionTypeId LIBRARY = ExtensionTypeIdFactory.valueOf("LIBRARY");

    /** Extensions instantiated as prototype beans. */
    public static final IExtensionTypeId BEAN_PROTOTYPE = ExtensionTypeIdFactory.valueOf("BEAN_PROTOTYPE");

    private FrameworkExtensionTypes() {
    }
}
