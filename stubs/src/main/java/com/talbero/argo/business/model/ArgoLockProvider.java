package com.talbero.argo.business.model;

/** Stand-in for the host platform's ArgoLockProvider: only what this module calls. */
public class ArgoLockProvider {

    /** Host operation isLocked; not available outside the host platform. */
    public static boolean isLocked(final com.talbero.argo.business.atoms.LockTypeEnum inLockType, final Object inCheShortName) {
        throw new UnsupportedOperationException("isLocked needs the host platform");
    }

    /** Host operation setLock; not available outside the host platform. */
    public static com.talbero.argo.business.model.ArgoLock setLock(final com.talbero.argo.business.atoms.LockTypeEnum inLockType, final String inLockGkey) throws com.talbero.framework.util.BizViolation {
        throw new UnsupportedOperationException("setLock needs the host platform");
    }
}
