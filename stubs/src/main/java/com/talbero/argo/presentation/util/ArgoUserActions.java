/*
 * Defines one action, made from its name.
 */
package com.talbero.argo.presentation.util;

import com.talbero.framework.presentation.util.UserAction;

/** Stand-in for the host platform's user actions of this level: only the actions this module uses. */
public final class ArgoUserActions {

    /** Inspects a work assignment. */
    public static final UserAction CTL_INSPECT_WORK_ASSIGNMENT = UserAction.valueOf("CTL_INSPECT_WORK_ASSIGNMENT");

    private ArgoUserActions() {
    }
}
