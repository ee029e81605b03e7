/*
 * Unit tests that pin down when findDispatchedItvWorkAssignment yields an ITV work assignment for
 * a work instruction built in memory with plain constructors. Each test makes a fresh instruction,
 * sets its move stage, suspend state or attached assignment and that assignment's status, asserts
 * the setup took hold, then checks whether the finder returns null or not. Only a PLANNED
 * instruction whose assignment is ACCEPTED expects a result. A null instruction, a BYPASS
 * instruction, a missing assignment, and assignments that are REJECTED, PENDING_DISPATCH,
 * COMPLETED or ABORTED all expect null.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FindDispatchedItvWorkAssignmentSaTestSuite extends BaseControlTestCase {
    private static final Logger LOGGER = Logger.getLogger(FindDispatchedItvWorkAssignmentSaTestSuite.class);

    /**
     * Every test only calls the finder and never configures it, so no test depends on another
     * through this field.
     */
    @NotNull
    private final ControlFinderPea _controlFinderPea = new ControlFinderPea();

    /**
     * The test name goes straight to the base class, which may accept null.
     */
    public FindDispatchedItvWorkAssignmentSaTestSuite(@Nullable String inTestName) {
        super(inTestName);
    }

    public void testFindDispatchedItvWaNullWi() throws BizViolation {
        // A typed local rather than a literal null fixes the argument's static type as
        // WorkInstruction.
        WorkInstruction wi = null;
        assertNull("Null work instruction should return null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    public void testFindDispatchedItvWaIsBypassedWi() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

        // Checking the suspend state first ensures that a null result comes from the BYPASS state
        // and not from a setup call that failed to apply.
        assertTrue("WiSuspendState should be in BYPASS", WiSuspendStateEnum.BYPASS.equals(wi.getWiSuspendState()));
        assertNull("Work instruction that is BYPASSED should return null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * The only positive case: a PLANNED stage with an ACCEPTED assignment expects a non-null
     * result.
     */
    public void testFindDispatchedItvWaPlannedWiAcceptedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        // The assignment is attached through the instruction's own updater, so the finder reads it
        // back through getWiItvWorkAssignment.
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Wi move stage should be incomplete", WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in ACCEPTED state", WaStatusEnum.ACCEPTED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        // Only non-null is asserted; whether the result is the same object as wa is not checked.
        assertNotNull("Expecting a valid work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * A REJECTED assignment expects null even while the fetch is underway, so stage progress alone
     * does not make an assignment count as dispatched.
     */
    public void testFindDispatchedItvWaFetchWiRejectedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Move stage should be incomplete", WiMoveStageEnum.FETCH_UNDERWAY.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in REJECTED state", WaStatusEnum.REJECTED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expecting a null work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * This is the only test that sets the ITV-dispatch flag; a REJECTED assignment still expects
     * null, so the flag does not override the assignment status.
     */
    public void testFindDispatchedItvWaCarryReadyWiRejectedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiEcStateItvDispatch(true);
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("WiEcStateItvDispatch should be true", wi.getWiEcStateItvDispatch());
        assertTrue("Move stage should be incomplete", WiMoveStageEnum.CARRY_READY.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in REJECTED state", WaStatusEnum.REJECTED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expecting a null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * Together with the FETCH_UNDERWAY and CARRY_READY cases, this covers REJECTED at each
     * incomplete stage after PLANNED, and every one expects null.
     */
    public void testFindDispatchedItvWaCarryUnderwayWiRejectedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Move stage should be incomplete", WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in REJECTED state", WaStatusEnum.REJECTED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expecting a null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * No assignment is attached here, so the finder has nothing to return and null is expected.
     */
    public void testFindDispatchedItvWaPlannedWiNoExistingWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);

        assertTrue("Move stage should be incomplete", WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()));
        assertNull("Expecting null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * The PLANNED stage is held fixed from here on so that only the assignment status varies
     * between tests; PENDING_DISPATCH is expected to give null.
     */
    public void testFindDispatchedItvWaPlannedWiPendingDispatchWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Move stage should be incomplete", WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in PENDING_DISPATCH state", WaStatusEnum.PENDING_DISPATCH.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expecting null itv work assignment when WaStatusEnum is PENDING DISPATCH", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * A COMPLETED assignment is not counted as dispatched and expects null.
     */
    public void testFindDispatchedItvWaPlannedWiCompletedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Move stage should be incomplete", WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in COMPLETED state", WaStatusEnum.COMPLETED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expected null itv work assignment", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

    /**
     * An ABORTED assignment expects null as well, which leaves ACCEPTED as the only status in
     * these tests that produces a result.
     */
    public void testFindDispatchedItvWaPlannedWiAbortedWa() throws BizViolation {
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
        wi.updateWiItvWorkAssignment(wa);

        assertTrue("Wi move stage should be incomplete", WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()));
        assertEquals("Work assignment for the wi should be the one that was created", wa, wi.getWiItvWorkAssignment());
        assertTrue("Work assignment should be in ABORTED state", WaStatusEnum.ABORTED.equals(wi.getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
        assertNull("Expecting a null Wa since it is ABORTED", _controlFinderPea.findDispatchedItvWorkAssignment(wi));
    }

}
