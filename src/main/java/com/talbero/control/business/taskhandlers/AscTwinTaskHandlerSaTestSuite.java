/*
 * Drives the ASC task handlers through twin (two-container) moves against persisted yard data and
 * checks the states each handler leaves behind. Every test starts with createTestEntities, which
 * picks origin and destination positions, purges and re-creates the units, clears stack status at
 * the four ECI positions, then dispatches either a planned twin WI pair to the put CHE or an
 * unordered move. Ordered tests pass one input map, built from the carry WA gkey, to handlers in a
 * fixed order and assert WA status, WI move stage, suspend state, CHE job step state and event
 * codes after each step. Unordered tests go through performUnorderedTwinLiftAndLanding with a map
 * holding origin and actual positions per container, then check last-known positions and bin
 * blocking. All shared state sits in _data, and most database work runs in yard 1111 session
 * runnables whose failures throwIfError rethrows into the test.
 */
package com.talbero.control.business.taskhandlers;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscCancelAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLiftedUnordered;
import com.talbero.control.business.taskhandlers.asc.HandleAscHardCancel;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.asc.HandleAscRequestCancel;
import com.talbero.control.business.taskhandlers.asc.HandleUnorderedAscOrderCompleted;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The ordered tests repeat the same initialize-to-lifted handler sequence almost line for line,
 * which this annotation keeps the duplicate-code inspection from flagging.
 */
@SuppressWarnings("Duplicates")
public class AscTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

    /**
     * Class-wide logger, shared by every test in the suite.
     */
    private static final Logger LOGGER = Logger.getLogger(AscTwinTaskHandlerSaTestSuite.class);

    static {
        // Runs once at class load and forces DEBUG for this logger whatever the log4j
        // configuration sets.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Passes the test name to the base test case, in the constructor style of name-based test
     * runners.
     */
    public AscTwinTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs before every test, so each test gets freshly activated global data.
     */
    @Override
    protected void setUp() throws Exception {
        // The base setUp must run first because initializeTestData relies on the session helper
        // and the global data it prepares.
        super.setUp();
        initializeTestData();
    }

    /**
     * Builds the inter-block twin load job data, wipes any moves and history left behind, and sets
     * up the yard and CHEs; the object is returned to the base class.
     */
    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
        data.purgeMovesAndHistory();
        data.initYardAndChes();
        return data;
    }


    /**
     * Activates the prepared global data inside a yard 1111 session and fails setUp if _data is
     * still null afterwards.
     */
    void initializeTestData() {
        sessionForYard1111().invokeRunnable(() -> {
            activateInitializedGlobalData();
            assertNotNull(_data);    //created a test ctrMove data
        }).throwIfError();
    }

    /**
     * The flag picks the unordered path: yard origins plus an unordered dispatch. Otherwise
     * transfer-point origins are used with a planned twin WI dispatch. Positions are set first,
     * then units are purged and re-initialized, then stack status is cleared, and dispatch comes
     * last once the units exist.
     */
    void createTestEntities(boolean inUnorderedMove) {

        if (inUnorderedMove) {
            setupOriginAndDestForUnorderedMove();
        } else {
            setupOriginAndDest();
        }
        sessionForYard1111().invokeRunnable(() -> {
            // The multiple-units tests put ADDITIONAL_UNIT into an origin slot, so purging it here
            // stops it from leaking into whichever test runs next.
            ControlTestUtils.purgeUnit(ADDITIONAL_UNIT); //to make sure previously created wi/move is purged
            _data.purgeMovesAndHistory();
            _data.initUnits();
        }).throwIfError();

        //remove stack status
        clearStackStatusForEciPos(_data.getAutoDbPos1Origin());
        clearStackStatusForEciPos(_data.getAutoDbPos2Origin());
        clearStackStatusForEciPos(_data.getAutoDbPos1Destination());
        clearStackStatusForEciPos(_data.getAutoDbPos2Destination());

        // Dispatch has to follow unit initialization because it reads the carry WIs or units that
        // were just created.
        if (inUnorderedMove) {
            dispatchUnorderedMove();
        } else {
            dispatchTwinWiToAsc();
        }
    }

    /**
     * Overload used by the ordered twin tests, which always take the planned-dispatch path.
     */
    void createTestEntities() {
        createTestEntities(false);
    }

    /**
     * Extra unit created in an origin slot by the multiple-units tests, so that two units share
     * that slot.
     */
    private static final String ADDITIONAL_UNIT = "TEST0000052";

    /**
     * Each location string here is paired with the ECI position string that follows it. The
     * location goes to the origin or destination setters, and the ECI string is the form the event
     * maps carry.
     */
    private static final String ORIGIN_TP1 = "020411.1";
    private static final String ORIGIN_TP2 = "020431.1";
    private static final String ORIGIN_TP1_ECI_POS = "WSTP.02WS.1.041.1";
    private static final String ORIGIN_TP2_ECI_POS = "WSTP.02WS.1.043.1";

    /**
     * Both the ordered and the unordered setups use these destination pairs.
     */
    private static final String DEST_1 = "020093.1";
    private static final String DEST_1_ECI_POS = "YARD.02ASC.3.009.1";
    private static final String DEST_2 = "020113.1";
    private static final String DEST_2_ECI_POS = "YARD.02ASC.3.011.1";

    /**
     * Origins used only by the unordered setup, in place of the ordered transfer-point origins.
     */
    private static final String YARD_LOC_1 = "020191.1";
    private static final String YARD_LOC1_ECI_POS = "YARD.02ASC.1.019.1";
    private static final String YARD_LOC_2 = "020171.1";
    private static final String YARD_LOC2_ECI_POS = "YARD.02ASC.1.017.1";

    /**
     * Fills location and ECI position for both containers' origin and destination. Container 1
     * uses the _1/TP1 values and container 2 the _2/TP2 values.
     */
    private void setupOriginAndDest() {
        _data.setOrigin1(ORIGIN_TP1);
        _data.setDestination1(DEST_1);
        _data.setAutoDbPos1Origin(ORIGIN_TP1_ECI_POS);
        _data.setAutoDbPos1Destination(DEST_1_ECI_POS);

        _data.setOrigin2(ORIGIN_TP2);
        _data.setDestination2(DEST_2);
        _data.setAutoDbPos2Origin(ORIGIN_TP2_ECI_POS);
        _data.setAutoDbPos2Destination(DEST_2_ECI_POS);
    }

    /**
     * Same as setupOriginAndDest, except that the origins are the yard locations, so the unordered
     * move lifts from yard slots.
     */
    private void setupOriginAndDestForUnorderedMove() {
        _data.setOrigin1(YARD_LOC_1);
        _data.setDestination1(DEST_1);
        _data.setAutoDbPos1Origin(YARD_LOC1_ECI_POS);
        _data.setAutoDbPos1Destination(DEST_1_ECI_POS);

        _data.setOrigin2(YARD_LOC_2);
        _data.setDestination2(DEST_2);
        _data.setAutoDbPos2Origin(YARD_LOC2_ECI_POS);
        _data.setAutoDbPos2Destination(DEST_2_ECI_POS);

    }

    /**
     * Takes an ordered twin move through its whole life with landing at the planned destinations.
     * This is the only test that also checks move-history timestamps and the measured weights
     * written on landing.
     */
    public void testTwinInboundMoveToPlannedLocation() {
        createTestEntities();

        // After dispatch and before any handler runs, the WA has no status yet, the WIs are
        // planned and the CHE is idle.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // The fetch, carry and put CHE are all expected to be the put CHE, because dispatch made
        // the put CHE the carry CHE as well.
        assertMoveHistoryCheId(_data.getPutChe1Name(), _data.getPutChe1Name(), _data.getPutChe1Name());

        // This map is reused for every order-level handler. Only the landing step needs its own
        // map, because it carries positions and weights.
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        // Acceptance is the step that moves the WIs from PLANNED to CARRY_READY and sends the CHE
        // toward the row empty.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);
        // Arriving unladen stamps two move-history times, and assertMoveHistoryFieldSet checks
        // them on both carry WIs.
        assertMoveHistoryFieldSet(MovesField.MVHS_T_Z_ARRIVAL_TIME);
        assertMoveHistoryFieldSet(MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY);

        // Lifting moves the WIs to CARRY_UNDERWAY and the CHE to LADENTOROW, and records the fetch
        // time.
        assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        assertEcEvent("LRTP", true);
        assertMoveHistoryFieldSet(MovesField.MVHS_TIME_FETCH);

        // Clears the measured weight on both units, so the equality checks after landing prove the
        // landed handler wrote the event weights rather than values left over from setup.
        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv1 = _data.getUfv1();
            ufv1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED, null);
            UnitFacilityVisit ufv2 = _data.getUfv2();
            ufv2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED, null);
        }).throwIfError();

        Map<MetafieldId, Serializable> params = getEventFieldMapForTwinAtDest(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getAutoDbPos1Destination(),
                _data.getUnit2Id(), _data.getAutoDbPos2Destination());
        // The first weight key goes with container 1 and the second with container 2, so 20304.0
        // must end up on UFV 1 and 20310.0 on UFV 2.
        params.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, 20304.0);
        params.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2, 20310.0);

        // The landed handler gets a map built from the destination event fields instead of inMap.
        assertHandlerRunsOk(new HandleAscContainerLanded(), handlerInputMap(params));
        // The CHE's last-known position follows container 1's destination location.
        assertCarryCheLastKnownPosIs(_data.getDestination1());
        // Landing completes the WIs, but the WA stays ACCEPTED and the CHE stays LADENTOROW until
        // the order-completed handler runs.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
        // Both the UFVs and the carry WIs must sit at the two ECI destinations the landing event
        // reported.
        assertUfvAndCarryWiPosMatch(_data.getAutoDbPos1Destination(),_data.getAutoDbPos2Destination());
        assertEcEvent("CMPL", true);
        assertMoveHistoryFieldSet(MovesField.MVHS_TIME_PUT);

        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv1 = _data.getUfv1();
            assertEquals("Unit gross weight should match ", Double.valueOf(20304.0),
                    ufv1.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
            UnitFacilityVisit ufv2 = _data.getUfv2();
            assertEquals("Unit gross weight should match ", Double.valueOf(20310.0),
                    ufv2.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
        }).throwIfError();

        // Order completion closes the WA and idles the CHE, and the CHE's position stays at
        // destination 1.
        assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
        assertCarryCheLastKnownPosIs(_data.getDestination1());
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", true);
    }

    /**
     * Same ordered flow, except the landing event reports slots other than the planned
     * destinations, and the WIs and UFVs must follow the reported positions.
     */
    public void testTwinInboundMoveToDifferentLocation() {
        createTestEntities();

        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);

        assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        assertEcEvent("LRTP", true);

        // These ECI positions differ from the planned DEST_1 and DEST_2 pair, so a handler that
        // simply reused the planned destinations would fail the match below.
        Map<MetafieldId, Serializable> params = getEventFieldMapForTwinAtDest(
                _data.getCarryWaGkey(), _data.getUnit1Id(), "YARD.02ASC.5.019.1",
                _data.getUnit2Id(), "YARD.02ASC.5.021.1");

        assertHandlerRunsOk(new HandleAscContainerLanded(), handlerInputMap(params));
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
        assertUfvAndCarryWiPosMatch("YARD.02ASC.5.019.1","YARD.02ASC.5.021.1");

        assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
        // The CHE's last-known position is checked against a fixed location string after order
        // completion, not against the planned destination.
        assertCarryCheLastKnownPosIs("020195.1");
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", true);
    }

    /**
     * Soft cancel requested before the lift. The WIs are made twin-lift companions first, so the
     * end of the test can show the cancel left those links and the lift mode intact.
     */
    public void testTwinLiftInboundMoveSoftCancelUnladen() {

        createTestEntities();
        updateTwinLiftCompanionWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);

        // A cancel request only moves the WA to PENDING_REJECTION, and the WI stage, suspend state
        // and CHE state stay as they were.
        assertHandlerRunsOk(new HandleAscRequestCancel(), inMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYATROW);

        // Once the cancel is accepted, the WA is REJECTED, the WIs go back to PLANNED with
        // SYSTEM_BYPASS suspend, and the CHE goes idle.
        assertHandlerRunsOk(new HandleAscCancelAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent("ABCN", true);

        // Companion links and TWIN lift mode must survive the rejection.
        sessionForYard1111().invokeRunnable(() -> assertWiTwinLiftFields(_data.getCarryWi1(), _data.getCarryWi2())).throwIfError();
    }

    /**
     * Soft cancel requested after the lift. With both containers already lifted, the move still
     * lands and completes instead of being rejected.
     */
    public void testTwinLiftInboundMoveSoftCancelLaden() {

        createTestEntities();
        updateTwinLiftCompanionWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);

        assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        assertEcEvent("LRTP", true);

        assertHandlerRunsOk(new HandleAscRequestCancel(), inMap);
        // Only the WA status changes after the request, and the WIs stay CARRY_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        Map<MetafieldId, Serializable> params = getEventFieldMapForTwinAtDest(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getAutoDbPos1Destination(),
                _data.getUnit2Id(), _data.getAutoDbPos2Destination());
        params.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, 20304.0);
        params.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2, 20310.0);

        assertHandlerRunsOk(new HandleAscContainerLanded(), handlerInputMap(params));
        assertCarryCheLastKnownPosIs(_data.getDestination1());
        // Landing completes the WIs while the WA is still PENDING_REJECTION.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
        assertEcEvent("CMPL", true);

        // Order completion overrides the pending rejection, and the WA ends COMPLETED rather than
        // REJECTED.
        assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", true);

        sessionForYard1111().invokeRunnable(() -> assertWiTwinLiftFields(_data.getCarryWi1(), _data.getCarryWi2())).throwIfError();
    }

    /**
     * Hard cancel before the lift. Unlike the soft cancel there is no request step, and the WA
     * goes straight from ACCEPTED to REJECTED.
     */
    public void testTwinLiftInboundMoveHardCancelUnladen() {

        createTestEntities();
        updateTwinLiftCompanionWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        // The NONE suspend state is checked just before the cancel, so the SYSTEM_BYPASS seen
        // afterwards must come from the hard-cancel handler.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);

        assertHandlerRunsOk(new HandleAscHardCancel(), inMap);
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent("ABCN", true);

        sessionForYard1111().invokeRunnable(() -> assertWiTwinLiftFields(_data.getCarryWi1(), _data.getCarryWi2())).throwIfError();
    }

    /**
     * Hard cancel after the lift. Unlike the unladen case, the WIs stay CARRY_UNDERWAY instead of
     * going back to PLANNED, while the WA is still rejected and the CHE idled.
     */
    public void testTwinLiftInboundMoveHardCancelLaden() {

        createTestEntities();
        updateTwinLiftCompanionWi();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("ERTP", false);

        assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("ERTC", false);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertEcEvent("ERTC", true);

        assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
        assertEcEvent("ERAC", true);

        assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.LADENTOROW);
        assertEcEvent("LRTP", true);

        assertHandlerRunsOk(new HandleAscHardCancel(), inMap);
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent("ABCN", true);

        sessionForYard1111().invokeRunnable(() -> assertWiTwinLiftFields(_data.getCarryWi1(), _data.getCarryWi2())).throwIfError();
    }

    /**
     * Unordered twin move from yard origins to the destinations with both units found. Both units
     * must move, both weights must be written and no bin may end up blocked.
     */
    public void testSuccessfulTwinUnorderedMove() {

        createTestEntities(true);
        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv1 = _data.getUfv1();
            // Zeroes the measured weight, so the 3100.0 and 4100.0 read back later can only have
            // come from the event.
            ufv1.setFieldValue(UnitField.UFV_UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED, (double) 0);
            UnitFacilityVisit ufv2 = _data.getUfv2();
            ufv2.setFieldValue(UnitField.UFV_UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED, (double) 0);
        }).throwIfError();

        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(), _data.getAutoDbPos1Origin(),
                _data.getAutoDbPos2Origin(), _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        // The first weight key goes to container 1 and the second to container 2, matching the
        // checks against UFV 1 and UFV 2 below.
        map.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, 3100.0);
        map.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2, 4100.0);

        // The two true flags expect both units' next WIs to be carried by the CHE and linked to
        // the unordered WA.
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), true, true);
        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Destination());

        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv1 = _data.getUfv1();
            assertEquals(3100.0, ufv1.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured().doubleValue(), 0.0);
            UnitFacilityVisit ufv2 = _data.getUfv2();
            assertEquals(4100.0, ufv2.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured().doubleValue(), 0.0);
        }).throwIfError();
    }

    /**
     * Container 1 reports the origin "UNDEFINED", so unit 1 is not matched. It stays at its origin
     * while unit 2 moves, and only container 1's destination bin ends up blocked.
     */
    public void testUnorderedMoveWithInvalidOriginForUnit1() {

        createTestEntities(true);

        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(), "UNDEFINED",
                _data.getAutoDbPos2Origin(), _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        // false, true: only unit 2's WI is expected on the CHE and the WA.
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), false, true);

        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Origin(), _data.getAutoDbPos2Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(true, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Destination());
    }

    /**
     * Mirror of the unit 1 case. An unknown origin for container 2 leaves unit 2 at its origin and
     * blocks only container 2's destination bin.
     */
    public void testUnorderedMoveWithInvalidOriginForUnit2() {
        createTestEntities(true);

        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                _data.getAutoDbPos1Origin(), "UNDEFINED",
                _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), true, false);

        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Destination(), _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(true, _data.getAutoDbPos2Destination());
    }

    /**
     * A second unit placed in origin 1's slot makes unit 1 unmatched even though its origin is
     * valid. Unlike the "UNDEFINED" origin case, both origin 1 and destination 1 bins end up
     * blocked.
     */
    public void testUnorderedMoveWithMultipleUnitsAtOrigin1() {

        createTestEntities(true);

        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createUnitInYard(ADDITIONAL_UNIT, "2200", _data.getOrigin1())).throwIfError();

        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                _data.getAutoDbPos1Origin(), _data.getAutoDbPos2Origin(),
                _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), false, true);

        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Origin(), _data.getAutoDbPos2Destination());
        assertTempBlockedOrNot(true, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(true, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Destination());
    }

    /**
     * Mirror for origin 2: the extra unit there blocks both origin 2 and destination 2 bins and
     * leaves unit 2 in place.
     */
    public void testUnorderedMoveWithMultipleUnitsAtOrigin2() {
        createTestEntities(true);

        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createUnitInYard(ADDITIONAL_UNIT, "2200", _data.getOrigin2())).throwIfError();

        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                _data.getAutoDbPos1Origin(), _data.getAutoDbPos2Origin(),
                _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), true, false);

        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Destination(), _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(true, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(true, _data.getAutoDbPos2Destination());
    }

    /**
     * Moves both units in two unordered legs: first onto the ASC spreader, then from the spreader
     * to the destinations.
     */
    public void testUnorderedMoveToSpreaderFollowedByMoveToDestination() throws BizViolation {
        createTestEntities(true);
        assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);
        // The spreader position is built from the put CHE's name, and both containers use the same
        // spreader position.
        String spreaderPos = "ASCSPREADER." + _data.getPutChe1Name();

        //origin to spreader twin lift
        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                _data.getAutoDbPos1Origin(), _data.getAutoDbPos2Origin(),
                spreaderPos, spreaderPos);
        // For this leg performUnorderedTwinLiftAndLanding expects no put time, because container
        // 1's actual position is a spreader position.
        performUnorderedTwinLiftAndLanding(handlerInputMap(map), true, true);
        // Landing on the spreader leaves the UFVs' last-known positions at the origins.
        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Origin(), _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Destination());

        //spreader to destination twin lift
        dispatchUnorderedMove();

        Map<MetafieldId, Serializable> ladenMap = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                spreaderPos, spreaderPos,
                _data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        // This time the actual position is a yard slot, so the put time is expected to be set.
        performUnorderedTwinLiftAndLanding(handlerInputMap(ladenMap), true, true);


        assertUfvsLastKnownEciPos(_data.getAutoDbPos1Destination(), _data.getAutoDbPos2Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos1Destination());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Origin());
        assertTempBlockedOrNot(false, _data.getAutoDbPos2Destination());

    }

    /**
     * Accepts and lifts an unordered twin move, then aborts it through the task handler extension
     * looked up by name instead of a handler class.
     */
    public void testAbortedUnorderedMove() throws BizViolation {

        createTestEntities(true);
        assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        String spreaderPos = "ASCSPREADER." + _data.getPutChe1Name();
        Map<MetafieldId, Serializable> map = getEventFieldMapUnorderedMove(
                _data.getCarryWaGkey(), _data.getUnit1Id(), _data.getUnit2Id(),
                _data.getAutoDbPos1Origin(), _data.getAutoDbPos2Origin(),
                spreaderPos, spreaderPos);
        assertHandlerRunsOk(new HandleAscOrderAccepted(), handlerInputMap(map));
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        assertEcEvent("SUMA", true);
        assertEcEvent("ERTP", true);
        assertEcEvent("ERAP", false);

        assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), handlerInputMap(map));
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        assertEcEvent("LRTP", true);

        // Both WIs are expected to be linked and carried before the abort, and their gkeys feed
        // the carrying checks on both sides of the abort.
        List<Serializable> wiGkeys = assertWisLinkedToUnorderedWa(true, true);
        assertCheIsCarryingWis(wiGkeys);

        assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", handlerInputMap(map));
        // After the abort the CHE must still be carrying both WIs, even though the WA is no longer
        // active.
        assertCheIsCarryingWis(wiGkeys);

        assertWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
        sessionForYard1111().invokeRunnable(() -> {
            // The ABORTED WA must no longer count as the carry CHE's active work assignment.
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
            assertNull("No active work assignment should exist for " + _data.getCarryCheName() + " but found " + wa, wa);
        }).throwIfError();
    }

    /**
     * Uses the first two gkeys only, so it expects a list of at least two, which holds when both
     * units were found.
     */
    private void assertCheIsCarryingWis(List<Serializable> inWiGkeys) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkeys.get(0));
            WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkeys.get(1));
            assertCheIsCarryingWis(_data.getPutChe1(), wi1, wi2);
        }).throwIfError();
    }

    /**
     * Builds the landing event fields for an ordered twin move. The CHE's actual position is taken
     * from container 1's position, and each ECI string is converted to an EciPosition in the yard
     * 1111 context.
     */
    private Map<MetafieldId, Serializable> getEventFieldMapForTwinAtDest(
            @NotNull final Serializable inWaGkey,
            @NotNull final String inCtrId1, @NotNull final String inCtr1EciPos,
            @NotNull final String inCtrId2, @NotNull final String inCtr2EciPos) {
        Map<MetafieldId, Serializable> params = new HashMap<>();
        params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);

        params.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inCtr1EciPos));
        // container 1
        params.put(EciBizMetafield.ECI_CTR1_ID, inCtrId1);
        params.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inCtr1EciPos));
        // container 2
        params.put(EciBizMetafield.ECI_CTR2_ID, inCtrId2);
        params.put(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inCtr2EciPos));
        return params;
    }

    /**
     * Builds one unit assignment from each carry WI's UYV gkey and WI position, assigns both to
     * put CHE 1 and dispatches them as one WA. The AtomicLong carries the WA gkey out of the
     * lambda, which can only capture effectively final locals.
     */
    private Long dispatchTwinWiToAsc() {
        AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(_data.getCarryWi1().getWiUyv().getUyvGkey(), _data.getCarryWi1().getWiPosition());
            CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(_data.getCarryWi2().getWiUyv().getUyvGkey(), _data.getCarryWi2().getWiPosition());
            CheAssignment cheAssignment = new CheAssignment(_data.getPutChe1Gkey(), Lists.newArrayList(cheUnitAssignment1, cheUnitAssignment2));

            WorkAssignment wa = getAutoControlDispatcher().dispatch(cheAssignment);

            assertNotNull(wa);
            waGkey.set(wa.getWorkassignmentGkey());
            // Marks the ASC as carry CHE as well, which the ordered tests later rely on when they
            // check the carry CHE's position and state.
            updateAscAsCarryChe();
        }).throwIfError();
        return waGkey.get();
    }

    /**
     * Builds the event fields for an unordered move. Unlike the landing map there is no CHE
     * position, and each container has an origin and an actual position that
     * performUnorderedTwinLiftAndLanding and the handlers read.
     */
    private Map<MetafieldId, Serializable> getEventFieldMapUnorderedMove(
            @NotNull final Serializable inWaGkey,
            @NotNull final String inCtrId1, @NotNull final String inCtrId2,
            @NotNull final String inOriginPos1, @NotNull final String inOriginPos2,
            @NotNull final String inActualPos1, @NotNull final String inActualPos2) {
        Map<MetafieldId, Serializable> params = new HashMap<>();
        params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);

        // container 1
        params.put(EciBizMetafield.ECI_CTR1_ID, inCtrId1);
        params.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inOriginPos1));
        params.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inActualPos1));
        // container 2
        params.put(EciBizMetafield.ECI_CTR2_ID, inCtrId2);
        params.put(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inOriginPos2));
        params.put(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inActualPos2));
        return params;
    }

    /**
     * Runs accept, unordered lift and unordered completion with one input map. The two flags say
     * whether each unit's next WI should be picked up by the CHE and linked to the WA.
     */
    private void performUnorderedTwinLiftAndLanding(@NotNull Map<String, Object> inMap, boolean inExpectUfv1ToBeFound, boolean inExpectUfv2ToBeFound) {
        assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        assertEcEvent("SUMA", true);
        assertEcEvent("ERTP", true);
        assertEcEvent("ERAP", false);

        // After acceptance an unordered WA must have no job step projection.
        assertNoJspExistForWa(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAscContainerLiftedUnordered(), inMap);
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        assertEcEvent("LRTP", true);

        // Before completion no WI on the WA may have a put time yet, so the later check can only
        // pass if the completion handler set it.
        List<Serializable> wiGkeys = assertWisLinkedToUnorderedWa(inExpectUfv1ToBeFound, inExpectUfv2ToBeFound);
        for (Serializable wiGkey : wiGkeys) {
            assertWiMvhsTimePut(wiGkey, false);
        }

        // Reads back the bus event the input map carries under the WORKFLOW_EVENT key, so the
        // expectation follows the same positions the handlers see.
        IBusEvent baseBusEvent = (IBusEvent) inMap.get("WORKFLOW_EVENT");
        EciPosition actualDestination = (EciPosition) baseBusEvent.getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
        // The put time is expected unless container 1's actual position is an ASC spreader
        // position, and a null position counts as expecting it. With a spreader destination this
        // is false; with a yard destination it is true. Only container 1 is looked at.
        boolean expectMvhsPutTime = (actualDestination == null || !EciPosition.isAscSpreaderPosition(actualDestination));

        assertHandlerRunsOk(new HandleUnorderedAscOrderCompleted(), inMap);
        for (Serializable wiGkey : wiGkeys) {
            assertWiMvhsTimePut(wiGkey, expectMvhsPutTime);
        }

        assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", true);
    }

    /**
     * Makes the put CHE the carry CHE and dispatches the unordered move inside a single callable,
     * then returns the new WA gkey unboxed from the callable result.
     */
    private Long dispatchUnorderedMove() {
        long waGkey = (Long) sessionForYard1111().invokeCallable(() -> {
            updateAscAsCarryChe();
            return _data.dispatchForUnorderedMove().getWorkassignmentGkey();

        }).throwIfError().getResult();
        return waGkey;
    }

    /**
     * The ASC acts as both carry and put CHE, so the carry CHE's gkey and name are copied from put
     * CHE 1.
     */
    private void updateAscAsCarryChe() {
        _data.setCarryCheGkey(_data.getPutChe1Gkey());
        _data.setCarryCheName(_data.getPutChe1Name());
    }

    /**
     * Links the two carry WIs as twin-lift companions in a session, before any handler runs, in
     * the twin-lift cancel tests.
     */
    private void updateTwinLiftCompanionWi() {
        sessionForYard1111().invokeRunnable(() ->
                WorkInstruction.setAsYcTwinLiftCompanions(_data.getCarryWi1(), _data.getCarryWi2())).throwIfError();
    }

    /**
     * Applies the same expected fetch, carry and put CHE names to both carry WIs.
     */
    private void assertMoveHistoryCheId(final String inExpectedFetchChe, final String inExpectedCarryChe,
                                        final String inExpectedPutChe) {
        sessionForYard1111().invokeRunnable(() -> {
            assertMoveHistoryCheId(_data.getCarryWi1(), inExpectedFetchChe, inExpectedCarryChe, inExpectedPutChe);
            assertMoveHistoryCheId(_data.getCarryWi2(), inExpectedFetchChe, inExpectedCarryChe, inExpectedPutChe);
        }).throwIfError();
    }

    /**
     * The given move-history field must be non-null on both carry WIs, and its value is not
     * checked.
     */
    private void assertMoveHistoryFieldSet(MetafieldId inMetafieldId) {
        sessionForYard1111().invokeRunnable(() -> {
            assertNotNull(_data.getCarryWi1().getField(inMetafieldId));
            assertNotNull(_data.getCarryWi2().getField(inMetafieldId));
        }).throwIfError();
    }

    /**
     * Checks the companion link in both directions and TWIN lift mode on each WI.
     */
    private void assertWiTwinLiftFields(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
        assertWiTwinLiftCompanion(inWi, inTwinWi);
        assertWiLiftMode(inWi, LiftModeEnum.TWIN);
        assertWiLiftMode(inTwinWi, LiftModeEnum.TWIN);
    }

    /**
     * Checks that each WI names the other as its companion, so a one-way link fails.
     */
    private void assertWiTwinLiftCompanion(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
        sessionForYard1111().invokeRunnable(() -> {
            assertEquals(inWi.getYcTwinCompanionWiGkey(), inTwinWi.getWiGkey());
            assertEquals(inTwinWi.getYcTwinCompanionWiGkey(), inWi.getWiGkey());
        }).throwIfError();
    }

    private void assertWiLiftMode(@NotNull WorkInstruction inWi, @NotNull LiftModeEnum inExpectedMode) {
        sessionForYard1111().invokeRunnable(() ->
                assertEquals(inExpectedMode, inWi.getWiLiftModePreference())).throwIfError();
    }

    /**
     * Compares whether the reloaded WI's put time is present against the expected flag, so it
     * fails both when a time is missing and when one is unexpected.
     */
    private void assertWiMvhsTimePut(@NotNull Serializable inWiGkey, boolean inExpectedToBeSet) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            assertEquals("Expecting work instruction's move history put time field to be set", inExpectedToBeSet, (wi.getMvhsTimePut() != null));
        }).throwIfError();
    }

    /**
     * The WA gkey goes into the failure message so the offending WA can be identified.
     */
    private void assertNoJspExistForWa(@NotNull Serializable inWaGkey) {
        sessionForYard1111().invokeRunnable(() -> assertFalse("No job step should exist for " + inWaGkey, JobStepProjection.doesJspExistForWa(inWaGkey))).throwIfError();
    }

    /**
     * Runs through a PersistenceTemplate in the yard 1111 user context so it can return a value.
     * For each UFV's next WI, being carried by the CHE and being linked to the WA must both match
     * the flag. It returns the gkeys of all WIs on the WA, not only the matched ones.
     */
    private List<Serializable> assertWisLinkedToUnorderedWa(boolean inExpectUfv1ToBeFound, boolean inExpectUfv2ToBeFound) {
        return (List) new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeCallable(() -> {
            WorkInstruction wi1 = _data.getUfv1().getNextWorkInstruction();
            assertNotNull(wi1);
            WorkInstruction wi2 = _data.getUfv2().getNextWorkInstruction();
            assertNotNull(wi2);
            List<WorkInstruction> carriedWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(_data.getCarryChe());
            assertEquals("Next work instruction for first UFV should be carried by the CHE", inExpectUfv1ToBeFound, carriedWis.contains(wi1));
            assertEquals("Next work instruction for second UFV should be carried by the CHE", inExpectUfv2ToBeFound, carriedWis.contains(wi2));

            WorkAssignment wa = WorkAssignment.hydrate(_data.getCarryWaGkey());
            List<WorkInstruction> waWis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            assertEquals("Next work instruction for first UFV should be linked to the unordered wa", inExpectUfv1ToBeFound, waWis.contains(wi1));
            assertEquals("Next work instruction for second UFV should be linked to the unordered wa", inExpectUfv2ToBeFound, waWis.contains(wi2));
            // Collects WI gkeys instead of WorkInstruction objects, so callers can hydrate them
            // again in their own sessions.
            return waWis.stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toList());
        }).throwIfError().getResult();
    }

    /**
     * Both ECI strings are read as 20-foot positions, and only the bins are compared, not the full
     * positions of the UFVs.
     */
    protected void assertUfvsLastKnownEciPos(@NotNull final String inEciPos1, @NotNull final String inEciPos2) {
        sessionForYard1111().invokeRunnable(() -> {
            EciPosition eciPos1 = new EciPosition(ContextHelper.getThreadUserContext(), inEciPos1, EquipBasicLengthEnum.BASIC20);
            EciPosition eciPos2 = new EciPosition(ContextHelper.getThreadUserContext(), inEciPos2, EquipBasicLengthEnum.BASIC20);
            assertNotNull(eciPos1.getLocPosition());
            assertNotNull(eciPos2.getLocPosition());
            assertEquals(eciPos1.getLocPosition().getPosBin(), _data.getUfv1().getUfvLastKnownPosition().getPosBin());
            assertEquals(eciPos2.getLocPosition().getPosBin(), _data.getUfv2().getUfvLastKnownPosition().getPosBin());
        }).throwIfError();
    }

    /**
     * Turns the ECI string into a 20-foot position and checks whether its bin is blocked, with the
     * flag saying which outcome is expected.
     */
    private void assertTempBlockedOrNot(final boolean inAssertBlocked, final String inEciPosition) {
        sessionForYard1111().invokeRunnable(() -> {
            EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPosition, EquipBasicLengthEnum.BASIC20);
            assertNotNull(eciPos);
            assertBinBlocked(eciPos.getLocPosition().getPosBin(), inAssertBlocked);
        }).throwIfError();
    }
}
