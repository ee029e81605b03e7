/*
 * Defines shared UserAction constants, each made once by UserAction.valueOf from a string that
 * matches its field name; the private constructor keeps the abstract class from ever being
 * instantiated.
 */
package com.talbero.control.presentation.util;

import com.talbero.framework.presentation.util.UserAction;

public abstract class ControlUserActions {
    private ControlUserActions() {
    }

    /**
     * Each constant's string must stay equal to its field name, since valueOf resolves the action
     * by that text.
     */
    public static final UserAction CTL_INSPECT_RELATED_WORK_ASSIGNMENT = UserAction.valueOf("CTL_INSPECT_RELATED_WORK_ASSIGNMENT");
    public static final UserAction ECI_DB_HTML_DUMP = UserAction.valueOf("ECI_DB_HTML_DUMP");
    public static final UserAction CTL_UNDO_COMPLETION_CRANE_INSTRUCTION = UserAction.valueOf("CTL_UNDO_COMPLETION_CRANE_INSTRUCTION");
    public static final UserAction CTL_SUSPEND_CRANE_INSTRUCTION = UserAction.valueOf("CTL_SUSPEND_CRANE_INSTRUCTION");
    public static final UserAction CTL_RESUME_CRANE_INSTRUCTION = UserAction.valueOf("CTL_RESUME_CRANE_INSTRUCTION");
    public static final UserAction CTL_ABORT_CHE_SWAP = UserAction.valueOf("CTL_ABORT_CHE_SWAP");
}
