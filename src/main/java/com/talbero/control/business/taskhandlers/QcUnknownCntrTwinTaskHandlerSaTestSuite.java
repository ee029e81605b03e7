package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitLoadDischarge;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Walks the QC task handlers through twin discharges in which the containers are not known when
 * the crane first reports them. Each test drives one pair of work assignments, the 20ft half on
 * the low spreader side and the 40ft half on the high side, through on-QC, handled, identified and
 * off-QC events, and checks the work assignment status, the WI move stage and the events recorded
 * after every step.
 */
public class QcUnknownCntrTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {
    /**
     * Gkey of the second QC work assignment (the high spreader half). Only createTestEntities sets
     * it, so tests that build their own work assignments use locals instead.
     */
    protected Long _qcWa2Gkey;


    public QcUnknownCntrTwinTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs once per test group. It saves the settings that the tests overwrite so tearDown can put
     * them back.
     */
    protected
    @BeforeTest
    void setUp() throws Exception {
        super.setUp();

        startHibernateAtYard1111();
        // Kept because updateTestWeights replaces the CHE weight limits setting with test content.
        _weightLimitSettings = (String) getSetting(ArgoConfig.CHE_WEIGHT_LIMITS);
        // Store the original value for bento sending mechanism and restore it in tearDown.
        String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
        // Only the first element of the setting array is saved and restored.
        _originalBentoProcessingSetting = setting[0];
        // Clears leftover service events and alarms so event assertions only see what these tests
        // produce.
        ControlTestUtils.purgeAllServiceEventsAndAlarms();
        endHibernate();

        // for debugging taskhandler processing
        LOGGER.setLevel(Level.DEBUG);
    }


    /**
     * Puts back the settings saved in setUp and returns the carry CHE to the AGV kind.
     */
    protected
    @AfterTest
    void tearDown() throws Exception {
        startHibernateAtYard1111();
        setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, _weightLimitSettings);
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
        // Needed because testSlotOnCarriageForTwinDschOntoAutoTruck converts the carry CHE to an
        // auto truck.
        ControlTestUtils.resetCheKindToAgv(_data.getCarryCheName());
        endHibernate();
        super.tearDown();
    }

    /**
     * Shared fixture: a vessel twin discharge job, with yard and CHEs set up once.
     */
    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        BaseTwinCntrMoveTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        data.initYardAndChes();
        return data;
    }

    /**
     * Builds the common starting state: fresh units, the carry CHE set up as an AGV, a twinned
     * carry WI dispatched, the AGV travelled to the QC, and the QC move dispatched. Returns the
     * first QC work assignment gkey and stores the second in _qcWa2Gkey.
     */
    Long createTestEntities() {
        // Starts at -1 so there is a value to return when the block fails before the assignment.
        Long qcWaGkey = -1L;
        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
             _data.initUnits();

            ControlTestUtils.initAhtChe(_data.getCarryChe().getCheShortName(), CheKindEnum.AGV);
            // The session is ended and a new one started, so the dispatch steps run in a separate
            // session from the unit and CHE setup.
            endHibernate();
            startHibernateAtYard1111();

            // The carry WI and the AGV approach come before the QC dispatch; the tests that use
            // this fixture later expect delivery onto the AGV.
            _data.dispatchTwinnedCarryWi();
            ((BasicVesselTwinDschJobTestData) _data).processAgvTravelToQcToLoad();
            WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
            // Index 0 is the half the tests drive with the low spreader side (M.C.L); index 1 is
            // the high side (M.C.H).
            qcWaGkey = qcWas[0].getWorkassignmentGkey();
            _qcWa2Gkey = qcWas[1].getWorkassignmentGkey();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            // Always ends the session, including after a BizViolation.
            endHibernate();
        }
        return qcWaGkey;
    }

    /**
     * Full path through the QC platform: spreader to platform under one transaction, then platform
     * to spreader to AGV under a second transaction. The CAS transaction ref on the ufvs is
     * expected to follow the latest transaction.
     */
    public void testAllTasksInOrderViaPlatform() {

        Long qcWaGkey = createTestEntities();
        // Tests transactions:
        //    Step PREV CSTM FROM                            TO
        // qc  a            cLeft QCSPREADER.QC102.M.CL to  QCPLATFORM.QC102.WS.L
        // qc  c      cLeft           QCPLATFORM.QC102.WS.L to  AGV.AGV01.F.F

        // For first import test, container records do not exist.
        String tranId = String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID);
        // The second transaction id is used from the platform pickup onward, so the CAS tran ref
        // changes mid-move.
        String tran2Id = String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_2_ID);


        // Right after dispatch neither work assignment is accepted and neither WI has a move stage
        // yet.
        assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.UNKNOWN, null);


        // resolve N4 ids from the field map
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
        // On-QC accepts the work assignment but leaves the WI stage unset while the container is
        // still unknown.
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        // Handled events for an unknown container keep the work assignment accepted and the WI
        // stage unset; they only record events without a unit id.
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWaGkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for apron) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        // Both halves share the same transaction id because they come from one twin lift.
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // step 10c). twin discharge (for apron) was placed on the platform WS.L (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L",
                        "QCPLATFORM.QC102.WS.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, null, "QC102_TEST0000021_REF", "QC102WL.1", tranId, true);

        // step 10c). twin discharge (for apron) was placed on the platform WS.H (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H",
                        "QCPLATFORM.QC102.WS.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102WH.1", tranId, true);


        // resolve N4 identity
        assertUfvCasTranRef(null);
        // Identification is what sets the WI to FETCH_UNDERWAY and the twin fetch flag. It also
        // writes the unit id onto the QCFL and QCPL events recorded before it.
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021", EciCraneLiftMode.TWIN));

        // The QCFL and QCPL events recorded before identification are expected again below, now
        // carrying the unit id.
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWaGkey);
        assertEcEventExists("QC102", "UCID", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF");

        // Expects supplemental unit move history events
        assertEcEventExists("QC102", "QCFL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", tranId, true);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102WL.1", tranId, true);


        // verifies that an additional ufv will persist is the WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        _qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "TEST0000022", EciCraneLiftMode.TWIN));

        // Expects ufv created for qcWa2Gkey
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(_qcWa2Gkey);
        assertEcEventExists("QC102", "UCID", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");

        // Expects supplemental unit move history events
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", tranId, true);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102WH.1", tranId, true);

        // Only after both halves are identified do the ufvs carry the first transaction id as CAS
        // tran ref.
        assertUfvCasTranRef(tranId);


        // step 10d). twin discharge (for apron) was picked up from the platform (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCPLATFORM.QC102.WS.L",
                        "QCSPREADER.QC102.P.C.L",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        // The pickup under the second transaction still leaves the WI in FETCH_UNDERWAY; only the
        // placement on the AGV moves it on.
        assertEcEventExists("QC102", "QCFL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", tran2Id, true);

        // step 10d). twin discharge (for apron) was picked up from the platform (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCPLATFORM.QC102.WS.H",
                        "QCSPREADER.QC102.P.C.H",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef;
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", tran2Id, true);
        // The platform pickup under the second transaction has replaced the CAS tran ref.
        assertUfvCasTranRef(tran2Id);

        // step 10e). deliver to the AGV (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.P.C.L", "AGV.AGV01.F.F",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        // Placement on the AGV moves the WI to CARRY_UNDERWAY, and the placement location is the
        // AGV slot position.
        assertEcEventExists("QC102", "QCPL", qcWaGkey, null, "QC102_TEST0000021_REF", "AGV01.F.F", tran2Id, true);

        // step 10e). deliver to the AGV (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.P.C.H", "AGV.AGV01.R.F",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "AGV01.R.F", tran2Id, true);
        // After delivery of both halves the CAS tran ref still equals the second transaction.
        assertUfvCasTranRef(tran2Id);

        // step 15). Qc move complete
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
        // Off-QC completes the work assignment only; the WI keeps its carry stage because the AGV
        // carry is still running.
        assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);
    }

    /**
     * [wfm] step 15). The discharge of the twin containers is complete.
     */
    public void testDischargeToAgvWithHeavyUnitsForRackTransfer() {

        // Same platform path as above, but with heavy units: both carry WIs start with a
        // TRANSFER_RACK decking restriction. Measured weights of 31500 and 29500 kg are set on the
        // units, and the QC and ASC maximum weights are cleared. Identification with those weights
        // is expected to change each WI restriction to TRANSFER_DIRECT. No transaction id is sent
        // in this path, so every event is expected with a null transaction.
        Long qcWaGkey = createTestEntities();
        // Tests transactions:
        //    Step PREV CSTM FROM                            TO
        // qc  a            cLeft QCSPREADER.QC102.M.C.L to  QCPLATFORM.QC102.WS.L
        // qc  c      cLeft           QCPLATFORM.QC102.WS.L to  AGV.AGV01.F.F

        startHibernateAtYard1111();
        // Set here so the change to TRANSFER_DIRECT after identification is visible.
        _data.getCarryWi1().updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_RACK);
        _data.getCarryWi2().updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_RACK);
        endHibernate();

        assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.UNKNOWN, null);


        // resolve N4 ids from the field map
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);

        // Update test unit measured weights
        updateTestWeights(null, null, null, null, UNIT_MEASURED_WEIGHT_1, UNIT_MEASURED_WEIGHT_2);

        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        EciCraneLiftMode.TWIN));
        // The field maps in this test carry no transaction id, so events are expected with a null
        // transaction.
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWaGkey, null, "QC102_TEST0000021_REF", "QC102", null, true);

        // step 10b). twin discharge (for apron) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", null, true);

        // step 10c). twin discharge (for apron) was placed on the platform WS.L (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L",
                        "QCPLATFORM.QC102.WS.L",
                        EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, null, "QC102_TEST0000021_REF", "QC102WL.1", null, true);

        // step 10c). twin discharge (for apron) was placed on the platform WS.H (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H",
                        "QCPLATFORM.QC102.WS.H",
                        EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102WH.1", null, true);

        // resolve N4 identity with the measured weight of each unit

        // verifies ufv exists in WorkQueue for qcWa1Gkey (20ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapWithWeightForCntrIdentified(
                        qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021", 20,
                        UNIT_MEASURED_WEIGHT_1, EciCraneLiftMode.TWIN));

        // Expects ufv created for qcWa1Gkey
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF");

        // Expects supplemental unit move history events
        assertEcEventExists("QC102", "QCFL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102WL.1", null, true);

        // A session of its own to read the WI restriction written by the handler.
        startHibernateAtYard1111();
        // Expects the WI decking restriction to be TRANSFER_DIRECT
        assertEquals("WI has incorrect decking restriction.", DeckingRestrictionEnum.TRANSFER_DIRECT,
                _data.getCarryWi1().getWiDeckingRestrict());
        endHibernate();


        // verifies ufv exists in WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapWithWeightForCntrIdentified(
                        _qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "TEST0000022", 20,
                        UNIT_MEASURED_WEIGHT_2, EciCraneLiftMode.TWIN));

        // Expects ufv created in WorkQueue for qcWa2Gkey
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");

        // Expects supplemental unit move history events
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102WH.1", null, true);

        startHibernateAtYard1111();
        // Expects the WI decking restriction to be TRANSFER_DIRECT
        assertEquals("WI has incorrect decking restriction.", DeckingRestrictionEnum.TRANSFER_DIRECT,
                _data.getCarryWi2().getWiDeckingRestrict());
        endHibernate();

        // step 10d). twin discharge (for apron) was picked up from the platform (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCPLATFORM.QC102.WS.L",
                        "QCSPREADER.QC102.P.C.L",
                        EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "QCFL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        // step 10d). twin discharge (for apron) was picked up from the platform (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCPLATFORM.QC102.WS.H",
                        "QCSPREADER.QC102.P.C.H",
                        EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef;
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);

        // step 10e). deliver to the AGV (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.P.C.L", "AGV.AGV01.F.F",
                        EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, null, "QC102_TEST0000021_REF", "AGV01.F.F", null, true);

        // step 10e). deliver to the AGV (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.P.C.H", "AGV.AGV01.R.F",
                        EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "AGV01.R.F", null, true);

        // step 15). Qc move complete
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);
    }

    /**
     * [wfm] step 15). The discharge of the twin containers is complete.
     */
    public void testTwinDischargeToApron() throws BizViolation {

        // Discharge straight to the apron: no carry WI and no AGV are set up, so the halves end on
        // the QC stack with WI stage CARRY_READY.
        startHibernateAtYard1111();
        activateInitializedGlobalData();
        _data.purgeMovesAndHistory();
        _data.initUnits();
        endHibernate();
        startHibernateAtYard1111();

        // The QC move is dispatched in the second session, after the unit setup has been written.
        WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
        Long qcWa1Gkey = qcWas[0].getWorkassignmentGkey();
        Long qcWa2Gkey = qcWas[1].getWorkassignmentGkey();

        endHibernate();
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);

        // Converts the id to a string only when it is set, so a null id gives a null tranId rather
        // than "null".
        String tranId = BasicVesselTwinDschJobTestData.QC_TRANS_ID != null ?
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;

        // handled events can be received in any order. we'll receive QC1 here first, QC2 second
        // qc events step 3a. twin discharge was picked up from the boat with QC1
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa1Gkey));
        // The two halves may arrive in any order; this test sends the low side first.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for bento) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // resolve N4 identity

        // verifies ufv exists in WorkQueue for qcWa1Gkey (20ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021", EciCraneLiftMode.TWIN));

        // Expects ufv created for qcWa1Gkey
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWa1Gkey);
        assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF");
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        // With only one half identified the discharge bento must not go out yet.
        assertVesselDischargeBentoNotProcessed();


        // verifies that an additional ufv will persist is the WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "TEST0000022", EciCraneLiftMode.TWIN));

        // Expects ufv created for qcWa2Gkey
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWa2Gkey);
        assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);

        assertVesselDischargeBentoNotProcessed();

        assertUfvCasTranRef(tranId);

        // step 10d). twin discharge (for apron) was placed on the quay crane stack (20ft half)
        // [wfm] Non-bento discharge: SLOT_01 ufv arrives 20 before SLOT_02 ufv
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L",
                        "QCSTACK.QC102.L",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        // Placing a half on the QC stack moves its WI to CARRY_READY, and the placement is
        // recorded at the apron location "APRN".
        assertWiTwinFetchIsSet(qcWa1Gkey);
        assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId, true);


        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H", "QCSTACK.QC102.H",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef == curCasTranRef
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        // The second placement must not move the first half back out of CARRY_READY.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertWiTwinFetchIsSet(qcWa1Gkey);
        assertWiTwinFetchIsSet(qcWa2Gkey);
        assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId, true);

        // The discharge bento is processed only after both halves are identified and placed.
        assertVesselDischargeBentoProcessed();


        // step 15). Qc move complete (any order allowed)
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa1Gkey));
        // Off-QC completes the work assignment and leaves the WI at CARRY_READY; the order of the
        // two off-QC events is free.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);
    }

    /**
     * [wfm] step 15). The discharge of the twin containers is complete.
     */
    public void testTwinDischargeToApronViaPlatformSameTran() throws BizViolation {

        // Apron discharge through the platform with one transaction id throughout. Identification
        // happens while the halves are on the platform, and the bento must wait until both halves
        // reach the QC stack.
        startHibernateAtYard1111();
        activateInitializedGlobalData();
        _data.purgeMovesAndHistory();
        _data.initUnits();
        endHibernate();
        startHibernateAtYard1111();

        WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
        Long qcWa1Gkey = qcWas[0].getWorkassignmentGkey();
        Long qcWa2Gkey = qcWas[1].getWorkassignmentGkey();

        endHibernate();
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);

        String tranId = BasicVesselTwinDschJobTestData.QC_TRANS_ID != null ?
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;

        // handled events can be received in any order. we'll receive QC1 here first, QC2 second
        // qc events step 3a. twin discharge was picked up from the boat with QC1
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa1Gkey));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for bento) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // step 10c). twin discharge (for bento) was placed on the platform WS.L (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L",
                        "QCPLATFORM.QC102.WS.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10c). twin discharge (for bento) was placed on the platform WS.H (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H",
                        "QCPLATFORM.QC102.WS.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // While the halves sit on the platform unidentified, no ufv has a CAS tran ref.
        assertUfvCasTranRef(null);

        // resolve N4 identity

        // verifies ufv exists in WorkQueue for qcWa1Gkey (20ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021"));

        // Expects ufv created for qcWa1Gkey
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF");
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        // verifies that an additional ufv will persist is the WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "TEST0000022"));

        // Expects ufv created for qcWa2Gkey
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);

        // Both halves identified: the ufvs now carry the single transaction id.
        assertUfvCasTranRef(tranId);

        // step 10d). twin discharge (for apron) was picked up from the platform (20ft half)
        // [wfm] Non-bento discharge: SLOT_01 ufv arrives 20 before SLOT_02 ufv
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCPLATFORM.QC102.WS.L",
                        "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        // Taking the half back off the platform under the same transaction keeps the WI in
        // FETCH_UNDERWAY.
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);


        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCPLATFORM.QC102.WS.H",
                        "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef == curCasTranRef
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);

        // The halves are identified but not yet on the stack, so the bento must still not be
        // processed.
        assertVesselDischargeBentoNotProcessed();


        // step 10e). twin discharge (for bento) was placed on the quay crane stack (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L", "QCSTACK.QC102.L",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        // The stack placement that follows the platform pickup moves the WI to CARRY_READY.
        assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId, true);

        // step 10e). twin discharge (for bento) was placed on the quay crane stack (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H", "QCSTACK.QC102.H",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef == curCasTranRef
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId, true);

        // Sent only after both halves reach the QC stack.
        assertVesselDischargeBentoProcessed();


        // step 15). Qc move complete (any order allowed)
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa1Gkey));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);
    }

    /**
     * Both halves are placed on the QC stack before they are identified. Off-QC must then be
     * rejected with a waiting-for-identification error. Identifying the first half dispatches only
     * that half; identifying the second moves both to CARRY_READY, after which off-QC succeeds.
     */
    public void testUnidentifiedTwinDischargeToApronLaterIdentified() throws BizViolation {
        startHibernateAtYard1111();
        activateInitializedGlobalData();
        _data.purgeMovesAndHistory();
        _data.initUnits();
        ControlTestUtils.initAhtChe(_data.getCarryChe().getCheShortName(), CheKindEnum.AGV);
        endHibernate();
        startHibernateAtYard1111();

        // Only the dispatch side effect is needed; the returned gkey is dropped.
        _data.dispatchTwinnedCarryWi().getWorkassignmentGkey();
        ((BasicVesselTwinDschJobTestData) _data).processAgvTravelToQcToLoad();

        // Tests transactions:
        //    Step PREV CSTM  FROM                           TO
        // qc  a                      QCSPREADER.QC102.M.C.L  QCSTACK.QC102.L
        // qc  b                      QCSPREADER.QC102.M.C.H  QCSTACK.QC102.H

        WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
        Long qcWa1Gkey = qcWas[0].getWorkassignmentGkey();
        Long qcWa2Gkey = qcWas[1].getWorkassignmentGkey();

        endHibernate();
        // Stage stays unset below while the containers are unknown, even after they are placed on
        // the stack.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);

        String tranId = BasicVesselTwinDschJobTestData.QC_TRANS_ID != null ?
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;

        // handled events can be received in any order. we'll receive QC1 here first, QC2 second
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa1Gkey));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for bento) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // step 10d). twin discharge (for apron) was placed on the quay crane stack (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L",
                        "QCSTACK.QC102.L",
                        tranId, EciCraneLiftMode.TWIN));

        // [wfm] onQc work assignment is accepted
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        // An unknown container placed on the stack leaves the WI without a move stage, unlike the
        // identified case.
        assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId, true);

        // step 10d). twin discharge (for apron) was placed on the quay crane stack (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H",
                        "QCSTACK.QC102.H",
                        tranId, EciCraneLiftMode.TWIN));

        // [wfm] onQc work assignment remains accepted
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId, true);

        // step 15). Qc move complete is rejected while the containers are not identified
        assertHandlerThrowsWorkflowException(new HandleQcUnknownCntrOffQc(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey, _data.getFetchChe2Gkey(), "QC102_TEST0000021_REF",
                        "QCSPREADER.QC102.M.C.L", "QCSTACK.QC102.L", tranId, EciCraneLiftMode.TWIN));
        // The rejected off-QC leaves this error key on the work assignment.
        assertWaErrorDetails(qcWa1Gkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);


        assertHandlerThrowsWorkflowException(new HandleQcUnknownCntrOffQc(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey, _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF",
                        "QCSPREADER.QC102.M.C.H", "QCSTACK.QC102.H", tranId, EciCraneLiftMode.TWIN));

        // The second half is rejected the same way, independent of the first.
        assertWaErrorDetails(qcWa2Gkey, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021"));

        // [wfm] The system does not dispatch the qcWa2 without qcWa1 unit existing
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        // The second half stays without a stage until its own identification arrives.
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);

        assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF");
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "TEST0000022"));

        // Both qcWa are dispatched after the ufv1 exists
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        // Both reach CARRY_READY once both units exist.
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertWiTwinFetchIsSet(qcWa1Gkey);
        assertWiTwinFetchIsSet(qcWa2Gkey);

        // Expects ufv created for qcWa2Gkey
        assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);

        // Expects allowed offQc once the containers are identified.
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa1Gkey));
        // Off-QC now succeeds with the known-container handler.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);
    }

    /**
     * Same door direction on both units: the door values passed to the discharge are not checked,
     * only that it happens with two units.
     */
    public void testTwinDischargeToApronWithSameDoors() throws Exception {
        // The last argument true means the task handler sends the discharge bento; the
        // UsingVslDschBentoJob variants pass false so the background job sends it.
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, null, true);
    }

    public void testTwinDschToApronWithSameDoorsUsingVslDschBentoJob() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, null, false);
    }

    /**
     * The expected door array lists the value for ufv1, then ufv2, in the same order as the units
     * in the discharge data.
     */
    public void testTwinDischargeToApronWithOppositeDoors1() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                new String[] {"A", "F"}, true);
    }

    public void testTwinDschToApronWithOppositeDoors1UsingVslDschBentoJob() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                new String[] {"A", "F"}, false);
    }

    public void testTwinDischargeToApronWithOppositeDoors2() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                new String[] {"F", "A"}, true);
    }

    public void testTwinDschToApronWithOppositeDoors2UsingVslDschBentoJob() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                new String[] {"F", "A"}, false);
    }


    /**
     * An UNKNOWN door on one unit must still reach the discharge data.
     */
    public void testTwinDischargeToApronWithUnknownDoor() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN,
                new String[] {"F", "U"}, true);
    }

    public void testTwinDschToApronWithUnknownDoorUsingVslDschBentoJob() throws Exception {
        implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN,
                new String[] {"F", "U"}, false);
    }

    /**
     * Vessel discharge bento sender job that uses the given QC task delegate.
     */
    private class DschBentoSenderJobWithQcTasksOverride extends VesselDischargeBentoSenderBackgroundJob {
        /**
         * Handed in so the background job uses the same mocked QC tasks as the handlers; otherwise
         * its discharge would bypass the capture.
         */
        private IQcTaskDelegate _qcTasks;

        DschBentoSenderJobWithQcTasksOverride(IQcTaskDelegate inQcTasks) {
            _qcTasks = inQcTasks;
        }

        /**
         * The job takes its QC tasks from this method, so overriding it is enough to route its
         * discharge into the mock.
         */
        @Override
        protected IQcTaskDelegate getQcTasks() {
            return _qcTasks;
        }
    }

    /**
     * Runs an apron twin discharge with the given door direction on each ufv and checks what
     * reaches UnitLoadDischarge.dischargeUnit. The boolean picks the sender: true lets the task
     * handlers send the discharge bento, false turns on the background job, which is then run
     * after off-QC. Either way dischargeUnit must be called exactly once, with both units in one
     * transaction.
     */
    private void implTwinDischargeToApronWithDoorDirections(DoorDirectionEnum inUfv1Door,
                                                            DoorDirectionEnum inUfv2Door,
                                                            String[] inExpectedBentoDoors,
                                                            boolean inIsTaskhandlerSendingVslDschBento) throws Exception {

        // Mocks UnitLoadDischarge.dischargeUnit() to capture the discharge data.
        UnitLoadDischarge unitLoadDischarge = EasyMock.createMockBuilder(UnitLoadDischarge.class)
                .addMockedMethod(UnitLoadDischarge.class.getDeclaredMethod("dischargeUnit", LoadDischargeTransactionInfo.class))
                .createMock();

        // Holds the argument of the call, so the units and their door values can be read after the
        // flow.
        Capture<LoadDischargeTransactionInfo> dischargeData = new Capture<LoadDischargeTransactionInfo>();
        // Records the expected call while the mock is still in record state; EasyMock expects it
        // once by default.
        unitLoadDischarge.dischargeUnit(EasyMock.capture(dischargeData));
        EasyMock.expectLastCall();
        // Replay must come before any handler runs, or the call would be recorded instead of
        // served.
        EasyMock.replay(unitLoadDischarge);

        // Every handler below is built with this delegate so their discharges go to the mock.
        QcTasks qcTaskDelegate = new QcTasks();
        qcTaskDelegate.setUnitLoadDischarge(unitLoadDischarge);

        // The unit setup session is ended before the bento-sender toggle and the dispatch that
        // follow.
        startHibernateAtYard1111();
        activateInitializedGlobalData();
        _data.purgeMovesAndHistory();
        _data.initUnits();
        endHibernate();

        // Toggle whether the taskhandler or the bento job sends the discharge bento
        setBackgroundJobSendsDschBento(!inIsTaskhandlerSendingVslDschBento);

        startHibernateAtYard1111();
        WorkAssignment[] qcWas = ((BasicVesselTwinDschJobTestData) _data).dispatchQcMove();
        Long qcWa1Gkey = qcWas[0].getWorkassignmentGkey();
        Long qcWa2Gkey = qcWas[1].getWorkassignmentGkey();


        // Door directions are set on the ufvs in the dispatch session, before any handler runs, so
        // the discharge built later sees them.
        _data.getUfv1().setFieldValue(InventoryField.UFV_DOOR_DIRECTION, inUfv1Door);
        _data.getUfv2().setFieldValue(InventoryField.UFV_DOOR_DIRECTION, inUfv2Door);

        endHibernate();
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.UNKNOWN, null);

        String tranId = BasicVesselTwinDschJobTestData.QC_TRANS_ID != null ?
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID) : null;

        // handled events can be received in any order. we'll receive QC1 here first, QC2 second
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(qcTaskDelegate), handlerInputMap(qcWa1Gkey));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(qcTaskDelegate), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(qcTaskDelegate),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for bento) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(qcTaskDelegate),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // resolve N4 identity

        // verifies ufv exists in WorkQueue for qcWa1Gkey (20ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(qcTaskDelegate),
                qcEventFieldMapForCntrIdentified(
                        qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021"));

        // Expects ufv created for qcWa1Gkey.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWa1Gkey);
        assertEcEventExists("QC102", "UCID", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF");
        assertEcEventExists("QC102", "QCFL", qcWa1Gkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", null, true);

        // When the job is the sender, it is run with only the first half identified and must not
        // process the bento yet.
        if (!inIsTaskhandlerSendingVslDschBento) {
            runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 0, 0);
            assertVesselDischargeBentoNotProcessed();
        }

        // verifies that an additional ufv will persist is the WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(qcTaskDelegate),
                qcEventFieldMapForCntrIdentified(
                        qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "TEST0000022"));

        // Expects ufv created for qcWa2Gkey
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWa2Gkey);
        assertEcEventExists("QC102", "UCID", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", null, true);


        // step 10d). twin discharge (for apron) was placed on the quay crane stack (20ft half)
        // [wfm] Non-bento discharge: SLOT_01 ufv arrives 20 before SLOT_02 ufv.
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(qcTaskDelegate),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa1Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L", "QCSTACK.QC102.L",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef != curCasTranRef
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertEcEventExists("QC102", "QCPL", qcWa1Gkey, null, "QC102_TEST0000021_REF", "APRN", tranId, true);
        assertWiTwinFetchIsSet(qcWa1Gkey);

        // step 10d). twin discharge (for bento) was placed on the quay crane stack (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(qcTaskDelegate),
                qcEventFieldMapWithTranIdForCntrHandled(qcWa2Gkey,
                        _data.getFetchChe2Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H", "QCSTACK.QC102.H",
                        tranId, EciCraneLiftMode.TWIN));

        // [qc] prevTranRef == curCasTranRef
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
        assertEcEventExists("QC102", "QCPL", qcWa2Gkey, null, "QC102_TEST0000022_REF", "APRN", tranId, true);
        assertWiTwinFetchIsSet(qcWa2Gkey);

        // step 15). Qc move complete (any order allowed).
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(qcTaskDelegate), handlerInputMap(qcWa1Gkey));
        // Off-QC order between the two halves does not matter.
        assertWaWiStates(qcWa1Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(qcTaskDelegate), handlerInputMap(qcWa2Gkey));
        assertWaWiStates(qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_READY);

        // When the bento job sends the discharge bento, run it now with the mocked QC tasks.
        if (!inIsTaskhandlerSendingVslDschBento) {
            // The next job run uses the override, so its discharge goes through the mocked
            // delegate.
            _vesselDischargeBentoJobTester.useMockBkgJobForNextRun(new DschBentoSenderJobWithQcTasksOverride(qcTaskDelegate));
            runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, 1, 2);
        }

        // Fails unless dischargeUnit was called exactly once, by the handlers or by the job.
        EasyMock.verify(unitLoadDischarge);

        // Grab the values of the LoadDischargeUnitInfo(s) that were passed as part of the LoadDischargeTransactionInfo,
        // and compare the door directions for each one to the values that they should be at this point.
        List<LoadDischargeUnitInfo> ldUnits = dischargeData.getValue().getUnits();
        // One discharge transaction carries both twin units.
        assertEquals(2, ldUnits.size());

        // A null expectation skips the door comparison.
        if (inExpectedBentoDoors != null) {
            assertEquals(inExpectedBentoDoors[0], ldUnits.get(0).getDoorDir());
            assertEquals(inExpectedBentoDoors[1], ldUnits.get(1).getDoorDir());
        }
    }

    /**
     * Same handler flow as the platform test, except that the carry CHE is turned into an auto
     * truck and the halves go from the spreader straight onto it. Ends by checking the slot on the
     * carriage recorded for each unit.
     */
    public void testSlotOnCarriageForTwinDschOntoAutoTruck() {
        Long qcWaGkey = createTestEntities();

        // For first import test, container records do not exist.
        String tranId = String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID);
        String tran2Id = String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_2_ID);

        // Runs in a yard session of its own; throwIfError makes a failed conversion fail the test
        // here. tearDown turns the CHE back into an AGV.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.convertToAutoTruck(_data.getCarryChe()))
                .throwIfError();


        // The conversion does not change the dispatch state of either work assignment.
        assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, null);
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.UNKNOWN, null);


        // resolve N4 ids from the field map
        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);

        assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);


        // step 10a). twin discharge (for apron) received transaction info from the OCR (20ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.L",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", qcWaGkey, null, "QC102_TEST0000021_REF", "QC102", tranId, true);

        // step 10b). twin discharge (for apron) received transaction info from the OCR (40ft half)
        assertHandlerRunsOk(new HandleQcUnknownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "VESSEL.CLAD01", "QCSPREADER.QC102.M.C.H",
                        tranId, EciCraneLiftMode.TWIN));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, null);
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "QC102", tranId, true);


        // resolve N4 identity

        // verifies ufv exists in WorkQueue for qcWa1Gkey (20ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "TEST0000021", EciCraneLiftMode.TWIN));

        // Expects ufv created for qcWa1Gkey
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(qcWaGkey);
        assertEcEventExists("QC102", "UCID", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF");
        assertEcEventExists("QC102", "QCFL", qcWaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QC102", tranId, true);

        // verifies ufv exists in WorkQueue for qcWa2Gkey (40ft spreader half)
        assertHandlerRunsOk(new HandleQcUnknownCntrIdentified(),
                qcEventFieldMapForCntrIdentified(
                        _qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "TEST0000022", EciCraneLiftMode.TWIN));

        // Expects ufv created in WorkQueue for qcWa2Gkey
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiTwinFetchIsSet(_qcWa2Gkey);
        assertEcEventExists("QC102", "UCID", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", null, null, false);
        assertTransferAllowedEventsExists("QC102", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF");
        assertEcEventExists("QC102", "QCFL", _qcWa2Gkey, "TEST0000022", "QC102_TEST0000022_REF", "QC102", tranId, true);

        // step 10d). twin discharge was placed on the auto truck (20ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(qcWaGkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.L", "AGV.AGV01.F.F",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef;
        assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEventExists("QC102", "QCPL", qcWaGkey, null, "QC102_TEST0000021_REF", "AGV01.F.F", tran2Id, true);

        // step 10d). twin discharge was placed on the auto truck (40ft half)
        assertHandlerRunsOk(new HandleQcKnownCntrHandled(),
                qcEventFieldMapWithTranIdForCntrHandled(_qcWa2Gkey,
                        _data.getFetchChe1Gkey(), "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.H", "AGV.AGV01.R.F",
                        tran2Id, EciCraneLiftMode.TWIN));

        // [ufv] prevTranRef != curCasTranRef;
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertEcEventExists("QC102", "QCPL", _qcWa2Gkey, null, "QC102_TEST0000022_REF", "AGV01.R.F", tran2Id, true);
        assertUfvCasTranRef(tran2Id);

        // step 15). Qc move complete
        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(qcWaGkey));
        assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

        assertHandlerRunsOk(new HandleQcKnownCntrOffQc(), handlerInputMap(_qcWa2Gkey));
        assertWaWiStates(_qcWa2Gkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY);

        // Checks the slot on carriage recorded on the ufvs after the auto truck delivery.
        assertUfvSlotOnCarriage("1", "3");
    }

    /**
     * Passes only if every WI of the work assignment has twin fetch set to TRUE; a work assignment
     * with no WIs passes without any check.
     */
    private void assertWiTwinFetchIsSet(Long inWaGkey) {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
        for (WorkInstruction wi : wiList) {
            assertEquals("Twin fetch is not set", Boolean.TRUE, wi.getMvhsTwinFetch());
        }
        endHibernate();
    }

    /**
     * Updates values of specific Settings objects, and of specific fields of the CHE item(s) in their list.
     *
     * @param inQcMaxWeight        value of CHE max weight for the QCs
     * @param inAscMaxWeight       value of CHE max weight for the ASCs
     * @param inAgvMaxWeight       value of CHE max weight for the AGV
     * @param inAgvMaxLiftWeight   value of CHE max lift weight for the AGV
     * @param inMeasuredWeightKg1 measured weight of the first unit
     * @param inMeasuredWeightKg2 measured weight of the second unit
     */
    private void updateTestWeights(Double inQcMaxWeight, Double inAscMaxWeight,
                                   Double inAgvMaxWeight, Double inAgvMaxLiftWeight,
                                   Double inMeasuredWeightKg1, Double inMeasuredWeightKg2) {

        // Replaces the CHE weight limits setting with test content; tearDown puts back the value
        // saved in setUp.
        String xmlSettingsContent = ControlTestUtils.getTestSettingsForCheWeightLimits();

        startHibernateAtYard1111();
        // Each change below runs in its own session, so later steps read what the earlier ones
        // wrote.
        setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, xmlSettingsContent);
        endHibernate();

        // Retrieve lists of cranes & ascs
        startHibernateAtYard1111();

        // The yard gkey of the current thread's yard, used to limit the CHE query below.
        Serializable yardGkey = ContextHelper.getThreadYard().getYrdGkey();

        // These lists are loaded here and saved in a later session through saveOrUpdate.
        List<Che> qcChes = getAllActiveCheForType(CheKindEnum.QC, yardGkey);
        LOGGER.warn("Number of QCs: " + qcChes);
        List<Che> ascChes = getAllActiveCheForType(CheKindEnum.ASC, yardGkey);
        LOGGER.warn("Number of ASCs: " + ascChes);

        endHibernate();

        //to set or null the crane limits, then check crane(s) & asc(s) measured weights
        startHibernateAtYard1111();


        // A null limit clears the maximum weight; the checks below expect null in that case.
        for (Che qcChe : qcChes) {
            qcChe.setCheMaximumWeightInKg(inQcMaxWeight);
            _hibernateApi.saveOrUpdate(qcChe);
        }

        for (Che ascChe : ascChes) {
            ascChe.setCheMaximumWeightInKg(inAscMaxWeight);
            _hibernateApi.saveOrUpdate(ascChe);
        }

        // Written before the unit weights so each group lands in its own session.
        endHibernate();

        // If unit measured weight param value is null, then leave unchanged.
        startHibernateAtYard1111();

        // A null or non-positive weight leaves the unit's goods-and-container weight unchanged.
        if (inMeasuredWeightKg1 != null && inMeasuredWeightKg1 > 0.0) {
            try {
                UnitFacilityVisit ufv1 = _data.getUfv1();
                ufv1.getUfvUnit().updateGoodsAndCtrWtKg(inMeasuredWeightKg1);
                _hibernateApi.saveOrUpdate(ufv1);
            } catch (Exception ex) {
                // Any exception while updating the weight becomes a test failure with its message.
                fail("Could not update unit measured weight for units: " + ex.getMessage());
            }
        }
        if (inMeasuredWeightKg2 != null && inMeasuredWeightKg2 > 0.0) {
            try {
                UnitFacilityVisit ufv2 = _data.getUfv2();
                ufv2.getUfvUnit().updateGoodsAndCtrWtKg(inMeasuredWeightKg2);
                _hibernateApi.saveOrUpdate(ufv2);
            } catch (Exception ex) {
                fail("Could not update unit measured weight for units: " + ex.getMessage());
            }
        }

        endHibernate();

        startHibernateAtYard1111();

        //assert Qc max weight limits
        if (inQcMaxWeight != null) {
            // Only the first fetch CHE is checked, standing for all QCs updated above.
            assertEquals("Test Qc MaxWeight not updated to test value.", _data.getFetchChe1().getCheMaximumWeightInKg(), inQcMaxWeight);
        } else {
            assertNull("Test Qc MaxWeight not updated to test value.", _data.getFetchChe1().getCheMaximumWeightInKg());
        }

        //assert Asc max weight limits
        if (inAscMaxWeight != null) {
            // Only the first put CHE is checked, standing for all ASCs.
            assertEquals("Test Asc MaxWeight not updated to test value.", _data.getPutChe1().getCheMaximumWeightInKg(), inAscMaxWeight);
        } else {
            assertNull("Test Asc MaxWeight not updated to test value.", _data.getPutChe1().getCheMaximumWeightInKg());
        }

        //assert units measuredWeight limit
        if (inMeasuredWeightKg1 != null) {
            // Checked only when a weight was given; a null argument means the unit was left as is.
            assertEquals("Test Unit1 MaxWeight not updated to test value.",
                    _data.getUfv1().getUfvUnit().getUnitGoodsAndCtrWtKg(), inMeasuredWeightKg1);
        }
        if (inMeasuredWeightKg2 != null) {
            assertEquals("Test Unit2 MaxWeight not updated to test value.",
                    _data.getUfv2().getUfvUnit().getUnitGoodsAndCtrWtKg(), inMeasuredWeightKg2);
        }

        endHibernate();
    }


    /**
     * Utility method for fetching the CHEs of a given kind in the Yard with the given gKey.
     *
     * @param inCheKindEnum type of CHE requested
     * @param inCheYard     gKey of the yard
     * @return the matching CHEs
     */
    private List getAllActiveCheForType(@NotNull CheKindEnum inCheKindEnum, @NotNull Serializable inCheYard) {
        // Returns every CHE of the given kind in the given yard, as a raw List, read in a session
        // of its own.
        List ches = null;

        startHibernateAtYard1111();

        // Matches on CHE kind and yard only.
        DomainQuery cheDq = QueryUtils.createDomainQuery("Che")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKindEnum))
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, inCheYard));
        ches = HibernateApi.getInstance().findEntitiesByDomainQuery(cheDq);

        // The entities are used after this session ends, and are saved again by the caller in a
        // new session.
        endHibernate();

        return ches;
    }

    /**
     * Filled in setUp and written back in tearDown.
     */
    private String _weightLimitSettings = null;
    /**
     * First element of the bento processing setting, written back in tearDown.
     */
    private String _originalBentoProcessingSetting;
    /**
     * Measured unit weights in kg used by the heavy-unit test: 31500 for the first unit and 29500
     * for the second.
     */
    private static final Double UNIT_MEASURED_WEIGHT_1 = 31500.0D;
    private static final Double UNIT_MEASURED_WEIGHT_2 = 29500.0D;
    private static final Logger LOGGER = Logger.getLogger(QcUnknownCntrTwinTaskHandlerSaTestSuite.class);
    /**
     * Built once with the suite and shared by every test that runs the discharge bento sender job.
     */
    private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
}
