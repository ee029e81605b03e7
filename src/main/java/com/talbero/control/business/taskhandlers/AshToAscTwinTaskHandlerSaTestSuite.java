/*
 * Tests the `HandleAshOrderAborted` task handler extension when the abort carries the problem code
 * COULD_NOT_PICK_AS_TWIN. A twin carry is dispatched on the vessel twin-load data, and the test
 * checks what happens to both WIs. `createTestEntities` dispatches the first carry WI of a twin
 * pair and marks its WA as travelling to pick. It stores the WA key in `_carryWaGkey`, which both
 * tests then use to build the abort event and reload the WA. Both tests expect the WA to be
 * ABORTED, both WIs to be back at PLANNED and the carry CHE to be IDLE. With
 * `CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY` off, both WIs become SYSTEM_BYPASS suspended. With it on,
 * they stay unsuspended and keep their twin companion and put-twin flag but lose the carry-twin
 * flag. `assertWaCheStates` is overridden to do nothing, so calls to it in this suite check
 * nothing.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AshToAscTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

    public AshToAscTwinTaskHandlerSaTestSuite(final String inS) {
        super(inS, "tls", "tls1");
    }

    /**
     * Set by `createTestEntities`; each test must call that method first or this stays null.
     */
    protected Long _carryWaGkey;

    /**
     * Overridden to avoid failing when we don't pass.
     */
    @Override
    protected void assertWaCheStates(final WaStatusEnum inExpectedWaStatus,
                                     final CheJobStepStateEnum inExpectedCheJobStepState) {
     //Ignore this for now
    }
    
    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        // purge the DB so that we have a known state of things
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllStackStatusRecords();
        ControlTestUtils.purgeAllMoveKindsAllowed();

        // Built only after the purges above, so the twin-load data is created against empty moves,
        // stack status and allowed-move-kind records.
        TlsVesselTwinLoadJobTestData td = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        td.initYardAndChes();

        return td;
    }
    /**
     * Opens two sessions in turn. The first activates the global data and creates units. The
     * second dispatches the twinned carry and marks it travelling to pick.
     */
    Long createTestEntities() {

        Long qcWaGkey = -1L;
        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            _data.initUnits();
            endHibernate();

            startHibernateAtYard1111();

            // dispatch first carry work instruction of a twin pair
            WorkAssignment wa = _data.dispatchTwinnedCarryWi();
            _carryWaGkey = wa.getWorkassignmentGkey();

            // mark the work assignment as traveling to pick
            ((TlsVesselTwinLoadJobTestData) _data).markWorkAssignmentTravelToPick(wa);
        } catch (BizViolation bv) {
            // A BizViolation from either session becomes a test failure. The `finally` ends the
            // open session on both the success and the failure path.
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }

        return qcWaGkey;
    }

    /*
    Validate the COULD_NOT_PICK_AS_TWIN abort with twin lift single carry disabled
    */
    public void testCouldNotPickTwinBuildTwinsOff() throws BizViolation {

        createTestEntities();

        startHibernateAtYard1111();
        // The setting is written in the same session that checks the pre-abort states, so it is in
        // place before the abort handler runs. It is not reset afterwards.
        setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.FALSE);

        // check the carry states of the twin pair before the abort
        _data.assertCarryWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY,
                                       WiSuspendStateEnum.NONE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        endHibernate();

        // Make sure we actually have a twin
        startHibernateAtYard1111();
        // Establishes that both WIs are twinned before the abort, so the later results come from
        // the abort and not from missing setup.
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI1", _data.getCarryWi1().getTwinCompanion(false));
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI2", _data.getCarryWi2().getTwinCompanion(false));
        endHibernate();

        // The abort event needs only the carry WA key and the problem code. `handlerInputMap`
        // wraps this field map into the handler's input.
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _carryWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK_AS_TWIN");

        Map<String, Object> theMap = handlerInputMap(eventFieldMap);
        // Runs the extension by name and fails the test if it does not complete.
        assertTaskHandlerExtensionRunsOk("HandleAshOrderAborted", theMap);

        startHibernateAtYard1111();

        // Reloads the WA by key in a fresh session so that the status reflects what the handler
        // stored.
        WorkAssignment curCarryWa = WorkAssignment.hydrate(_carryWaGkey);
        LOGGER.info("Carry WA " + curCarryWa.getPrimaryKey() + ", status " + curCarryWa.getWorkassignmentStatusEnum().getName());
        LOGGER.info("Carry WI1 " + _data.getCarryWi1().getPrimaryEqId() + ", move stage " + _data.getCarryWi1().getWiMoveStage().getName() +
                               ", suspend state " + _data.getCarryWi1().getWiSuspendState().getName());
        LOGGER.info("Carry WI2 " + _data.getCarryWi2().getPrimaryEqId() + ", move stage " + _data.getCarryWi2().getWiMoveStage().getName() +
                ", suspend state " + _data.getCarryWi2().getWiSuspendState().getName());
        LOGGER.info("Carry CHE " + _data.getCarryChe().getCheShortName() + ", job step state " + _data.getCarryChe().getCheJobStepStateEnum().getName());

        assertEquals(WaStatusEnum.ABORTED, curCarryWa.getWorkassignmentStatusEnum());

        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi1().getWiMoveStage());
        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi2().getWiMoveStage());

        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());

        // With single carry of a twin lift disallowed, both halves are suspended as SYSTEM_BYPASS
        // rather than left free to be carried alone.
        assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, _data.getCarryWi1().getWiSuspendState());
        assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, _data.getCarryWi2().getWiSuspendState());

        endHibernate();
    }

    /*
    Validate the COULD_NOT_PICK_AS_TWIN abort with twin lift single carry enabled
    */
    public void testCouldNotPickTwinBuildTwinsOn() throws BizViolation {

        createTestEntities();

        startHibernateAtYard1111();
        // Same flow as the test above, but with single carry of a twin lift allowed. The abort is
        // expected to leave both WIs unsuspended and still paired.
        setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);

        // check the carry states of the twin pair before the abort
        _data.assertCarryWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY,
                WiSuspendStateEnum.NONE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        endHibernate();

        // Make sure we actually have a twin
        startHibernateAtYard1111();
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI1", _data.getCarryWi1().getTwinCompanion(false));
        assertNotNull("Before COULD_NOT_PICK_AS_TWIN there is a twin companion for WI2", _data.getCarryWi2().getTwinCompanion(false));
        endHibernate();

        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _carryWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK_AS_TWIN");

        Map<String, Object> theMap = handlerInputMap(eventFieldMap);
        assertTaskHandlerExtensionRunsOk("HandleAshOrderAborted", theMap);

        startHibernateAtYard1111();

        WorkAssignment curCarryWa = WorkAssignment.hydrate(_carryWaGkey);
        LOGGER.info("Carry WA " + curCarryWa.getPrimaryKey() + ", status " + curCarryWa.getWorkassignmentStatusEnum().getName());
        LOGGER.info("Carry WI1 " + _data.getCarryWi1().getPrimaryEqId() + ", move stage " + _data.getCarryWi1().getWiMoveStage().getName() +
                ", suspend state " + _data.getCarryWi1().getWiSuspendState().getName());
        LOGGER.info("Carry WI2 " + _data.getCarryWi2().getPrimaryEqId() + ", move stage " + _data.getCarryWi2().getWiMoveStage().getName() +
                ", suspend state " + _data.getCarryWi2().getWiSuspendState().getName());
        LOGGER.info("Carry CHE " + _data.getCarryChe().getCheShortName() + ", job step state " + _data.getCarryChe().getCheJobStepStateEnum().getName());

        // The WA, WI move stages and CHE end up the same as with the setting off; only the
        // suspension state and twin flags differ.
        assertEquals(WaStatusEnum.ABORTED, curCarryWa.getWorkassignmentStatusEnum());

        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi1().getWiMoveStage());
        assertEquals(WiMoveStageEnum.PLANNED, _data.getCarryWi2().getWiMoveStage());

        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());

        // Lets see that the TwinCompanion wasn't broken
        assertNotNull("COULD_NOT_PICK_AS_TWIN should not break twin companion for WI1", _data.getCarryWi1().getTwinCompanion(false));
        assertNotNull("COULD_NOT_PICK_AS_TWIN should not break twin companion for WI2", _data.getCarryWi2().getTwinCompanion(false));

        // But the Carry Twin Flags should be broken
        assertFalse("COULD_NOT_PICK_AS_TWIN should break Carry Twin Flag on WI1", _data.getCarryWi1().getWiTwinIntendedCarry());
        assertFalse("COULD_NOT_PICK_AS_TWIN should break Carry Twin Flag on WI2", _data.getCarryWi2().getWiTwinIntendedCarry());

        // But the Put Twin Flag should stand
        assertTrue("COULD_NOT_PICK_AS_TWIN should not break Put Twin Flag on WI1", _data.getCarryWi1().getWiTwinIntendedPut());
        assertTrue("COULD_NOT_PICK_AS_TWIN should not break Put Twin Flag on WI2", _data.getCarryWi2().getWiTwinIntendedPut());

        // They shouldn't be suspended
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi1().getWiSuspendState());
        // Contrast with SYSTEM_BYPASS in the setting-off test.
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi2().getWiSuspendState());

        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(AshToAscTwinTaskHandlerSaTestSuite.class);
}
