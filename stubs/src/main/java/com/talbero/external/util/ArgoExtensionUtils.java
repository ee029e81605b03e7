package com.talbero.external.util;

import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/** Stand-in for the host platform's code-extension helpers: only what this module calls; the host's extensions are not part of this build. */
public final class ArgoExtensionUtils {

    private ArgoExtensionUtils() {
    }

    /** @return the response of the named general code extension */
    public static GeneralN4CodeExtensionResponse invokeGeneralN4CodeExtension(@NotNull final String inExtensionName, final Map<String, Object> inParameters) {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    /** @return the response of the given general code extension */
    public static GeneralN4CodeExtensionResponse invokeGeneralN4CodeExtension(@NotNull final IExtension inExtension, final Map<String, Object> inParameters) {
        throw new UnsupportedOperationException("host extensions are not available");
    }
}
