package com.talbero.argo.business.security;

/** Stand-in for the host platform's ArgoUser: only what this module calls. */
public class ArgoUser extends com.talbero.security.business.user.BaseUser {

    /** Host operation createArgoUser; not available outside the host platform. */
    public static com.talbero.argo.business.security.ArgoUser createArgoUser(final String inUserId, final String inPassword, final String inFirstName, final String inLastName) {
        throw new UnsupportedOperationException("createArgoUser needs the host platform");
    }

    /** Host operation findBaseUser; not available outside the host platform. */
    public static com.talbero.security.business.user.BaseUser findBaseUser(final String inUserId) {
        throw new UnsupportedOperationException("findBaseUser needs the host platform");
    }

    /** Host operation findOrCreateArgoUser; not available outside the host platform. */
    public static com.talbero.argo.business.security.ArgoUser findOrCreateArgoUser(final String inUserId, final String inPassword, final String inFirstName, final String inLastName) {
        throw new UnsupportedOperationException("findOrCreateArgoUser needs the host platform");
    }
}
