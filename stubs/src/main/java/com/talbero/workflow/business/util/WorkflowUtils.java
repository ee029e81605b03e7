package com.talbero.workflow.business.util;

import com.talbero.framework.portal.UserContext;

/** Stand-in for the host platform's workflow helpers: only what this module calls. */
public final class WorkflowUtils {

    private WorkflowUtils() {
    }

    /**
     * The host's licence check of the workflow feature. Outside the host there is no licence, so the answer is always
     * "not licensed".
     *
     * @return false
     */
    public static boolean isWorkflowLicensed(final UserContext inUserContext) {
        return false;
    }
}
