package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.persistence.HibernateApi;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * The control manager's preparation of a work assignment for deletion.
 */
public class ControlManagerPeaTest {

    /** A work assignment with only a drive instruction and no work instructions still has its drive instruction's link cleared. */
    @Test
    public void deletePreparationClearsDriveInstructionWithoutWorkInstructions() {
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentGkey(9070001L);
        HibernateApi.getInstance().save(wa);
        DriveInstruction di = new DriveInstruction();
        di.setDiWorkAssignment(wa);
        HibernateApi.getInstance().save(di);

        new ControlManagerPea().prepareWorkAssignmentForDelete(wa.getWorkassignmentGkey());

        assertNull(di.getDiWorkAssignment());
    }
}
