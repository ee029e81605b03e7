package com.talbero.security.license;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's licence test helpers. The host's licence is not part of this build and no
 * licence can be installed or changed here, so both calls refuse.
 */
public final class LicensingTestUtils {

    private LicensingTestUtils() {
    }

    /** Would install a licence; refused. */
    public static void forceUpdateLicense(@NotNull final UserContext inUserContext, @NotNull final String inLicenseXml) {
        throw new UnsupportedOperationException("licences can't be installed in this build");
    }

    /** Would restore the development licence; refused. */
    public static void revertSystemToDevLicense() {
        throw new UnsupportedOperationException("licences can't be installed in this build");
    }
}
