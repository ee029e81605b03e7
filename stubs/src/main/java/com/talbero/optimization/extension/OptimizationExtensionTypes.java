package com.talbero.optimization.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/** Stand-in for the optimisation library's extension types: the ones this module uses. */
public final class OptimizationExtensionTypes {

    /** Data provider extensions of optimisation problems. */
    public static final IExtensionTypeId OPT_DATA_PROVIDER = ExtensionTypeIdFactory.valueOf("OPT_DATA_PROVIDER");

    private OptimizationExtensionTypes() {
    }
}
