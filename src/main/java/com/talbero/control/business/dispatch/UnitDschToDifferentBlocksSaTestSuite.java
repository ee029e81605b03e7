/*
 * Tests that one AGV carrying a twin discharge from the QC delivers the two units to different
 * transfer points of the same ASC. A single test method walks through stages, each in its own
 * Hibernate session: plan transfers, dispatch and load at the QC, report the twin load, make a
 * laden dispatch, unload the first unit at the ASC, then make a second laden dispatch for the
 * remaining unit. Exceptions inside most stages are logged and swallowed, so a failure shows up
 * through the null checks after each stage or through later assertions. Work-assignment references
 * are carried between sessions in local variables.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Discharges a twin from the QC to different transfer points of the same ASC.
 * QC discharge
 * Travel to ASC
 * Unload the first WI
 * Laden dispatch for the second WI
 */
public class UnitDschToDifferentBlocksSaTestSuite extends BaseControlTestCase {

    public UnitDschToDifferentBlocksSaTestSuite(String inTestName) {
        super(inTestName);
    }

    public void testDschTwinFromQcToDiffTpsOfSameAsc() throws Exception {
        // The yard model must be switched before the first session opens.
        changeModelForYard1111("65489X74");
        BasicVesselTwinDschJobTestData data001 = null;
        try {
            startHibernateAtYard1111();
            data001 = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
            data001.reset();
            // This transfer point is used for the second instruction only; the first goes to the
            // data set's dest1 transfer-zone position, so the two units get different
            // destinations.
            String tpFor2ndWi = "020423.1";

            WorkInstruction carryWi1 = data001.getCarryWi1();
            WorkInstruction carryWi2 = data001.getCarryWi2();
            // Both instructions must already have estimated move times before their transfer plans
            // are created.
            Date expectedEstMoveTime1 = carryWi1.getWiEstimatedMoveTime();
            assertNotNull("carryWi1 is missing estimated move time", expectedEstMoveTime1);
            Date expectedEstMoveTime2 = carryWi2.getWiEstimatedMoveTime();
            assertNotNull("carryWi2 is missing estimated move time", expectedEstMoveTime2);

            // Each instruction gets its own transfer plan in the shared transfer queue, pointing
            // at its own yard position.
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(
                    carryWi1,
                    ControlTestUtils.findOrCreateTransferQueue(),
                    LocPosition.createYardPosition(getYrd1111(), data001.getDest1TzPosition(), null, null , true),
                    false);

            TransferZoneWorkInstructionProvider.createTransferPlanForWi(
                    carryWi2,
                    ControlTestUtils.findOrCreateTransferQueue(),
                    LocPosition.createYardPosition(getYrd1111(),tpFor2ndWi, null, null , true),
                    false);

            // mark both work instructions as definite moves
            carryWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            carryWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

        } catch (Exception inException) {
            // The exception is logged, not rethrown. Because data001 is assigned before reset is
            // called, a failure in reset or in any later step leaves it non-null, so the check
            // after this block catches only a failure before that assignment.
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        } finally {
            endHibernate();
        }


        assertNotNull("failed to initialize test data", data001);


        // QC receives wi
        // ITV arrives at QC
        // ITV is loaded from the vessel via the platform.
        WorkAssignment agvDeliverWa01 = null;
        try {
            startHibernateAtYard1111();

            // QC receives a wa
            agvDeliverWa01 = data001.dispatchTwinnedCarryWi();
            data001.processAgvTravelToQcToLoad();

            WorkAssignment[] fetchWa = data001.dispatchQcMove();
            data001.moveContainerFromVesselToAgvViaPlatform(fetchWa);

        } catch (Exception inExceptoin) {
            LOGGER.error(CarinaUtils.getStackTrace(inExceptoin));
        } finally {
            endHibernate();
        }
        assertNotNull("agvDeliverWa01 cannot be null. ", agvDeliverWa01);

        try {
            startHibernateAtYard1111();

            // Report ITV loaded at QC
            WorkAssignment carryWaFromWa = data001.getCarryWaFromWi();

            // Active in-progress instructions are detached from the carry assignment before the
            // twin load at the QC is reported.
            disassociateActiveInProgressItvWisFrom(carryWaFromWa);
            _agvTasks.processAhtLoadedAtQc(carryWaFromWa, Calendar.getInstance().getTime(), EciCraneLiftMode.TWIN);

        } catch (Exception inException) {
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        } finally {
            endHibernate();
        }

        // --- New Laden Dispatch WA created
        WorkAssignment agvDeliverWa02 = null;
        try {
            startHibernateAtYard1111();

            // The first laden dispatch after the QC load must create an assignment distinct from
            // the one that brought the AGV to the QC.
            agvDeliverWa02 = assertValidNewLadenItvDispatchWa(data001.getCarryChe());
            assertValidLadenDispatchWaState(agvDeliverWa02, data001.getCarryChe());
            assertTrue("new WA present to deliver the discharge 1", agvDeliverWa01 != agvDeliverWa02);
        } catch (Exception inException) {
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        } finally {
            endHibernate();
        }
        assertNotNull("agvDeliverWa02", agvDeliverWa02);

        // ITV arrives at ASC
        // ASC completes the unload from the ITV.
        try {
            startHibernateAtYard1111();

            // The assignment was loaded in an earlier session, so it is refreshed before the
            // arrive and unload steps use it.
            HibernateApi.getInstance().refresh(agvDeliverWa02);
            data001.arriveAgvAtAscToUnload(agvDeliverWa02);
            data001.completeAscUnloadContainerFromAgv(agvDeliverWa02);

            // Simulate the position update to prepare the ITV for the next dispatch.
            data001.getCarryChe().setCheLastKnownLocPos(data001.getCarryWi1().getWiToPosition());
        } catch (Exception inException) {
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        } finally {
            endHibernate();
        }


        // --- New Laden Dispatch WA created
        WorkAssignment agvDeliverWa03 = null;
        try {
            startHibernateAtYard1111();

            // Once the first unit is unloaded, another laden dispatch must give a third
            // assignment, distinct from the second, for the unit still on board.
            agvDeliverWa03 = assertValidNewLadenItvDispatchWa(data001.getCarryChe());
            assertValidLadenDispatchWaState(agvDeliverWa03, data001.getCarryChe());
            assertTrue("new WA present to deliver the discharge 2", agvDeliverWa03 != agvDeliverWa02);
        } catch (Exception inException) {
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        } finally {
            endHibernate();
        }
        assertNotNull("agvDeliverWa03", agvDeliverWa03);

        try {
            startHibernateAtYard1111();
            // Unlike the earlier stages, this block has no catch, so a failed assertion ends the
            // test.
            assertCheIsCarryingWis(data001.getCarryChe(), data001.getCarryWi2()); // verifying completion of 1st WI

        } finally {
            endHibernate();
        }

    }

    /**
     * Attempts a laden ITV dispatch for the che and asserts that a new WA was created.
     *
     * @throws BizViolation on dispatch failure
     */
    private WorkAssignment assertValidNewLadenItvDispatchWa(Che inChe) throws BizViolation {
        // attemptLadenItvDispatch may return null, which fails the test here instead of at a later
        // dereference.
        WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(inChe);
        assertNotNull("failed to create new wa", newWa);
        return newWa;
    }

    /**
     * A newly created laden assignment is expected to still have status UNKNOWN and to belong to
     * the che that asked for it.
     */
    private void assertValidLadenDispatchWaState(WorkAssignment inWorkAssignment,
                                                 Che inExpectedChe) {
        assertNotNull("inWorkAssignment cannot be null", inWorkAssignment);
        assertEquals("inWorkAssignment should have a waStatus of  WaStatusEnum.UNKNOWN",
                WaStatusEnum.UNKNOWN, inWorkAssignment.getWorkassignmentStatusEnum());
        assertEquals("Laden WorkAssignment should be for same che",
                inExpectedChe, inWorkAssignment.getWorkassignmentChe());

    }

    private final AgvTasks _agvTasks = new AgvTasks();
    private static final Logger LOGGER = Logger.getLogger(UnitDschToDifferentBlocksSaTestSuite.class);
}
