package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A base class for AGV dispatch tests.
 *
 */
public class BaseAgvDispatchTestCase extends BaseDispatchTestCase {

    /**
     * Constructor
     *
     * @param inS the test case name
     */
    public BaseAgvDispatchTestCase(@NotNull String inS) {
        super(inS);
    }

    /**
     * Purges all AGV related data.
     */
    public void purgeAllAgvData() {
        ControlTestUtils.purgeAllJobStepProjections();
        ControlTestUtils.purgeAllAgvs();
    }

    /**
     * Asserts that the carry che is an available AGV.
     *
     * @param inTestData the data for an inter block job
     * @return the AGV
     */
    protected Che assertOnAgv(BasicInterBlockJobTestData inTestData) {
        Che agv = inTestData.getCarryChe();

        assertNotNull("An AGV could not be created or found.", agv);
        // A carry CHE that is already working would make the dispatch outcome depend on its
        // current job, so only an idle AGV is accepted.
        assertTrue("The AGV should be idle.", CheJobStepStateEnum.IDLE.equals(agv.getCheJobStepStateEnum()));

        return agv;
    }

    /**
     * Creates a pre-dispatched WA for a drive instruction to a destination.
     *
     * @param inCheGkey the AGV gkey
     * @param inDestination the destination
     * @param inDriveInstructionTypeEnum the type of drive instruction
     * @param inTimeForProjections the time to make the projections
     * @return the new WA
     * @throws com.talbero.framework.util.BizViolation if the WA could not be created
     */
    protected WorkAssignment predisaptchWaForDriveInstruction(@NotNull Serializable inCheGkey, @NotNull String inDestination,
                                                              @NotNull DriveInstructionTypeEnum inDriveInstructionTypeEnum,
                                                              @NotNull Date inTimeForProjections) throws BizViolation {
        LocPosition locDestination = LocPosition.createLocPosition(ContextHelper.getThreadYard(), inDestination, "");
        assertNotNull("A LocPosition should have been created.", locDestination);

        // Pre-dispatch only stages the drive move. The returned WA must still be PENDING_DISPATCH,
        // not yet active on the AGV.
        WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchDrivingMove(new CheDriveAssignment(locDestination, inDriveInstructionTypeEnum), inCheGkey, inTimeForProjections);
        assertNotNull("A wa for the drive instruction should have been created", wa);
        assertEquals("The wa status should be PENDING_DISPATCH", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());

        return wa;
    }

    /**
     * Creates an ACCEPTED work assignment that can be assigned to an AGV.
     *
     * @param inChe the AGV
     * @return the new work assignment
     */
    protected WorkAssignment createActiveWaForAgv(@NotNull Che inChe) {
        // The status is set directly instead of going through dispatch, giving tests an ACCEPTED
        // WA without running a solve.
        WorkAssignment wa = getWorkAssignmentManager().createWorkAssignment(inChe, WaMovePurposeEnum.ITV_DELIVER);
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        return wa;
    }

    /**
     * Iterates through the collection of dispatch actions on the completion event and returns a map of CHE
     * gkey-to-work assignment gkey if the work assignment was applied as a result of the CheDispatchSolveCompletionEvent
     * The unit test for this method should begin a Hibernate session.
     *
     * @param inCompletionEvent the completion event
     * @return a map of CHE gkey-work assignment gkey of all dispatch actions
     */
    protected Map<Serializable, Serializable> getWaDispatchActions(@NotNull CheDispatchSolveCompletionEvent inCompletionEvent) {
        // Keyed by CHE gkey, so if two actions name the same CHE, the later work assignment
        // replaces the earlier one.
        Map<Serializable, Serializable> dispatchActionMap = new HashMap<Serializable, Serializable>();

        CheDispatchDataHolderCollection dispatchActionCollection = inCompletionEvent.getCheDispatchDataHolderCollection();
        assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The data holder collection is null.",
                dispatchActionCollection);

        List<CheDispatchDataHolder> cheDispatchActionList = dispatchActionCollection.getCheDispatchDataHolderList();
        assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The dispatch action list is null.",
                cheDispatchActionList);

        for (CheDispatchDataHolder cheDispatchAction : cheDispatchActionList) {
            // Actions without a WORK_ASSIGNMENT_GKEY property are skipped, so the map holds only
            // work assignment dispatches and is empty when there are none.
            Object dispatchActionGkey = cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY");
            if (dispatchActionGkey == null) {
                continue; // No work assignment on this dispatch action
            } else {
                // Checked before the cast below, so an unexpected property type fails as an
                // assertion rather than a ClassCastException.
                assertTrue("The dispatch action should be of type work assignment.", dispatchActionGkey instanceof Serializable);
                Serializable cheGkey = cheDispatchAction.getCheGkey();
                assertNotNull("The che gkey should not be null for any dispatch action.", cheGkey);

                dispatchActionMap.put(cheGkey, (Serializable) dispatchActionGkey);
            }
        }

        return dispatchActionMap;
    }

    /**
     * Asserts that a work assignment was NOT dispatched.
     *
     * @param inCompletionEvent the completion event
     * @param inWaGkey the work assignment that we expect not to be dispatched
     */
    protected void assertWaNotDispatched(@NotNull CheDispatchSolveCompletionEvent inCompletionEvent,
                                            @NotNull Serializable inWaGkey) {
        // The map is built before the session opens. Only the comparisons run inside it, and the
        // finally block ends the session even when an assertion throws.
        Map<Serializable, Serializable> agvDispatchActions = getWaDispatchActions(inCompletionEvent);

        startHibernateAtYard1111();
        try {
            // Only values are compared, so the assertion holds when the map is empty and fails if
            // any CHE received the WA.
            for (Map.Entry<Serializable, Serializable> entry : agvDispatchActions.entrySet()) {
                assertFalse("There should be no work assignment assigned to the AGV.",
                        inWaGkey.equals(entry.getValue()));
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * Asserts that a work assignment was dispatched.
     *
     * @param inCompletionEvent the completion event
     * @param inWaGkey the work assignment that we expect to be dispatched
     * @param inAgvGkey the AGV we expect our work assignment to be assigned to
     */
    protected void assertWaDispatched(@NotNull CheDispatchSolveCompletionEvent inCompletionEvent,
                                            @NotNull Serializable inWaGkey, @NotNull Serializable inAgvGkey) {
        Map<Serializable, Serializable> agvDispatchActions = getWaDispatchActions(inCompletionEvent);

        // An empty map would let the loop below pass without checking anything, so at least one
        // action is required.
        assertFalse("There should be at least one dispatch action related to an AGV.",
                agvDispatchActions.isEmpty());
        assertTrue("There should be a dispatch action for the expected AGV.",
                agvDispatchActions.containsKey(inAgvGkey));

        startHibernateAtYard1111();
        try {
            for (Map.Entry<Serializable, Serializable> entry : agvDispatchActions.entrySet()) {
                // Only the entry for the expected AGV is examined; entries for other CHEs are
                // ignored.
                if (inAgvGkey.equals(entry.getKey())) {
                    assertEquals("The work assignment assigned to the CHE should match the expected result",
                            inWaGkey, entry.getValue());

                    // The work assignment in the DB should still be UNKNOWN
                    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                    // WorkAssignment.hydrate reads from the database, which is why the session
                    // must be open at this point.
                    assertEquals("The work assignment should have an UNKNOWN status",
                            WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
                }
            }
        } finally {
            endHibernate();
        }
    }
}
