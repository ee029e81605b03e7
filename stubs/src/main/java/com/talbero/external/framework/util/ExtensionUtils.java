package com.talbero.external.framework.util;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;

/** Stand-in for the host platform's extension helpers: only what this module calls; the host's extension store is not part of this build. */
public final class ExtensionUtils {

    private ExtensionUtils() {
    }

    /** @return the extension of the given type and name effective for the user, or null */
    public static IExtension findExtension(@NotNull final UserContext inUserContext, @NotNull final IExtensionTypeId inType, @NotNull final String inName) throws BizViolation {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    /** @return an instance of the library extension of the given name */
    public static Object getLibrary(@NotNull final UserContext inUserContext, @NotNull final String inLibraryName) throws BizViolation {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    /** @return the keys and names of the extensions of the given type effective for the user */
    public static LinkedHashMap getEffectiveScopedExtensionsGkeyAndValueList(@NotNull final UserContext inUserContext, @NotNull final IExtensionTypeId inType) throws BizViolation {
        throw new UnsupportedOperationException("host extensions are not available");
    }
}
