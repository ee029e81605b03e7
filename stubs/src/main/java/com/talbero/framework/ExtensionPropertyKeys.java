package com.talbero.framework;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's extension message keys: the ones this module uses. */
public final class ExtensionPropertyKeys {

    /** Message key ERROR_CODE_EXTENSION_EXECUTION_FAILED. */
    public static final PropertyKey ERROR_CODE_EXTENSION_EXECUTION_FAILED = PropertyKeyFactory.valueOf("ERROR_CODE_EXTENSION_EXECUTION_FAILED");

    /** Message key ERROR_CODE_EXTENSION_GENERATED_ERROR. */
    public static final PropertyKey ERROR_CODE_EXTENSION_GENERATED_ERROR = PropertyKeyFactory.valueOf("ERROR_CODE_EXTENSION_GENERATED_ERROR");

    private ExtensionPropertyKeys() {
    }
}
