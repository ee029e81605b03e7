package com.talbero.security.portal;

/** Stand-in for the host platform's security bean helpers: only what this module calls. */
public final class SecurityBeanUtils {

    private SecurityBeanUtils() {
    }

    /** @return the host's licence manager; not part of this build */
    public static Object getLicenseManager() {
        throw new UnsupportedOperationException("host licence manager is not available");
    }
}
