package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;

/**
 * A work assignment with its status and move purpose.
 */
public interface IWorkAssignment {

    /**
     * Returns the work assignment gkey.
     */
    Long getWorkAssignmentGkey();

    /**
     * Returns the work assignment status enum.
     */
    WaStatusEnum getWorkAssignmentStatusEnum();

    /**
     * Returns the work assignment move purpose enum.
     */
    WaMovePurposeEnum getWorkAssignmentMovePurposeEnum();

}
