package com.talbero.argo.business.control;

/** Stand-in for the host platform's WorkAssignmentManagerPea: only what this module calls. */
public class WorkAssignmentManagerPea {
    /** Host operation createWorkAssignment; not available outside the host platform. */
    public com.talbero.argo.business.xps.model.WorkAssignment createWorkAssignment(final com.talbero.argo.business.xps.model.Che inChe, final com.talbero.argo.business.atoms.WaMovePurposeEnum inPurpose) {
        throw new UnsupportedOperationException("createWorkAssignment needs the host platform");
    }

}
