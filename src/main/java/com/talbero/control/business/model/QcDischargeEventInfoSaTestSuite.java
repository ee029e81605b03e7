/*
 * A parameterized JUnit suite that checks what DischargeEventInfo reports for quay crane
 * discharges, looking either by QC transaction or by the laden ITV or carrying CHE. Every test
 * runs twice, once with the live data cache rebuilt before each query and once without it.
 * setupData builds a yard, a dual trolley QC, several carrying CHEs, two vessel visits, the test
 * units and the work assignments, then plans one discharge WI per unit. Most tests open a session,
 * register fetch ("QCFL") and put ("QCPL") EC events against QC work assignments, and change WI
 * move stages or carry CHEs. They then query through getDischargeInfoForQcTran or
 * getDischargeInfoForLadenItv and check the result with the assert helpers. Unit, visit and cvd
 * keys are static and filled once per JVM. The CHE, WA and WI keys are instance fields that are
 * refilled before each test.
 */
package com.talbero.control.business.model;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class QcDischargeEventInfoSaTestSuite extends BaseN4Test implements LiveDataCacheMixin {

    /**
     * Carrier visit ids of the two vessel visits made in the one-time setup, purged first so a
     * rerun starts from fresh visits. Units 1 to 4 go on the first visit and unit 5 on the second.
     * That gives the twins tests a pair whose units carry different carrier visit details.
     */
    private static final String CV_ID_1 = "CARRIER";
    private static final String CV_ID_2 = "CLAD01";

    /**
     * Equipment type id given to every unit created in setup.
     */
    private static final String EQ_TYPE_ID_2200 = "2200";
    /**
     * Passed to createUnitOnVessel as the vessel slot for each unit's arrive and last known
     * position. ORIGIN_1 to ORIGIN_4 belong to units 1 to 4 on the first visit, and ORIGIN_5 to
     * unit 5 on the second.
     */
    public static final String ORIGIN_1 = "010282";
    public static final String ORIGIN_2 = "030282";
    public static final String ORIGIN_3 = "050282";
    public static final String ORIGIN_4 = "070282";
    public static final String ORIGIN_5 = "010242";
    /**
     * Unit references carried by the registered EC events. registerAndReconcileEvent pairs
     * UNIT_REF_n with UNIT_ID_n. registerEvent keeps only the reference, so the event names no
     * unit.
     */
    private static final String UNIT_REF_1 = "QCF1_TEST11000010_REF";
    private static final String UNIT_REF_2 = "QCF1_TEST22000020_REF";
    private static final String UNIT_REF_3 = "QCF1_TEST33000030_REF";
    private static final String UNIT_REF_4 = "QCF1_TEST44000040_REF";
    private static final String UNIT_REF_5 = "QCF1_TEST55000050_REF";
    private static final String UNIT_REF_6 = "QCF1_TEST66000060_REF";
    /**
     * Equipment ids of the six test units. Units 1 to 5 get a planned discharge WI in every setup.
     * Unit 6 sits on the generic vessel visit and gets no WI there, so only the tests that plan
     * one themselves, or need a unit without a WI, use it.
     */
    private static final String UNIT_ID_1 = "TSTU11000010";
    private static final String UNIT_ID_2 = "TSTU22000020";
    private static final String UNIT_ID_3 = "TSTU33000030";
    private static final String UNIT_ID_4 = "TSTU44000040";
    private static final String UNIT_ID_5 = "TSTU55000050";
    private static final String UNIT_ID_6 = "TSTU66000060";
    /**
     * Logical block with apron purpose, found or created once in setup. Tests that put a unit in
     * the QC stack or on an AGV position expect this id as the discharge lane. Puts into the QC
     * lane expect LANE_FOR_BENTO instead.
     */
    private static final String APRON_BLOCK_ID = "APRN";

    /**
     * Token inside the QC position templates that getQcPosString replaces with the crane name
     * built in setup. For a crane named Q1, QC_STACK_POS becomes "QCSTACK.Q1.C".
     */
    private static final String QC_NAME_PLACEHOLDER = "<qc>";
    /**
     * ECI position templates for the crane's platform, main and portal spreaders, stack and lane.
     * registerEvent parses each one through EciPosition into a LocPosition, so any edit must keep
     * a form EciPosition accepts.
     */
    private static final String QC_PLATFORM_POS = "QCPLATFORM.<qc>.WS.C";
    private static final String QC_MAIN_TROLLEY_POS = "QCSPREADER.<qc>.M.C.C";
    private static final String QC_PORTAL_TROLLEY_POS = "QCSPREADER.<qc>.P.C.C";
    private static final String QC_STACK_POS = "QCSTACK.<qc>.C";
    private static final String QC_LANE_POS = "QCLANE.<qc>.2.3.C";
    /**
     * An AGV position that names none of the CHEs built in setup, so it needs no placeholder. The
     * test that puts onto it expects the apron block as lane.
     */
    private static final String AGV_POS = "AGV.xyz.C.F";

    /**
     * Transaction ids on the EC events; events on the same crane with the same id form one QC
     * transaction. TRAN_ID_2 is used for the portal trolley hop of a platform route, or to split
     * twins landing on one AGV into two transactions.
     */
    private static final String TRAN_ID_1 = "400";
    private static final String TRAN_ID_2 = "500";

    private static final String NON_EXISTING_UNIT_ID = "NO_SUCH_UNIT";
    /**
     * Written as a WI's fetch CHE id to give twins different fetch CHEs. It matches no crane, yet
     * the tests expect it back as the QC name.
     */
    private static final String NON_EXISTING_QC_CHE_NAME = "DUMMY";

    /**
     * Two positions on the same AGV string. The twin-to-AGV tests land unit 1 on the first and
     * unit 2 (or 5) on the second.
     */
    private static final String AGV_POS_1 = "AGV.AGV01.F.F";
    private static final String AGV_POS_2 = "AGV.AGV01.R.F";

    /**
     * Destination of every planned discharge WI. Tests expect it back as the discharge lane when
     * units are put into the QC lane.
     */
    private static final String LANE_FOR_BENTO = "QCTZ12.3";

    /**
     * Static so the unit, vessel visit and apron setup runs once per JVM, across both parameter
     * values and all test instances. The static ufv and cvd keys it fills survive for the same
     * reason.
     */
    private static boolean _oneTimeDataSetupRan = false;
    /**
     * CHE keys, names and ids read from the builders after the models are written in each setup.
     * The getXxxChe helpers hydrate from the keys. Names drive the laden-ITV lookups and the
     * expected names, and ids are compared with getItvCheId.
     */
    private Long _qcCheGkey;
    private Long _agvCheGkey;
    private Long _ashCheGkey;
    private Long _utrCheGkey;
    private Long _autoTruckCheGkey;
    private Long _scCheGkey;
    private String _qcCheName;
    private String _agvCheName;
    private String _ashCheName;
    private String _utrCheName;
    private String _autoTruckCheName;
    private String _scCheName;
    private Long _qcCheId;
    private Long _agvCheId;
    private Long _ashCheId;
    private Long _utrCheId;
    private Long _autoTruckCheId;
    private Long _scCheId;

    /**
     * Filled only inside the one-time setup branch, so they must be static to reach later test
     * instances. Each setup rehydrates them to plan fresh WIs and reset door directions.
     */
    private static Long _ufv1Gkey;
    private static Long _ufv2Gkey;
    private static Long _ufv3Gkey;
    private static Long _ufv4Gkey;
    private static Long _ufv5Gkey;
    private static Long _ufv6Gkey;

    /**
     * Carrier visit details keys of the two vessel visits. cvd1 is the default the assert
     * overloads expect from getCvCvd, and cvd2 is expected when unit 5 joins a transaction.
     */
    private static Long _cvCvd1Gkey;
    private static Long _cvCvd2Gkey;

    /**
     * Four QC work assignments, created ACCEPTED with QC_MOVE in each setup. EC events are
     * registered against them, and one of them is expected back as the transaction's max WA.
     */
    private Long _qcWa1Gkey;
    private Long _qcWa2Gkey;
    private Long _qcWa3Gkey;
    private Long _qcWa4Gkey;

    /**
     * Two work assignments per carrying CHE, created COMPLETED. AGV, ASH, UTR and auto-truck ones
     * use ITV_RECEIVE, and SC ones use ECS_MOVE. Tests attach them to WIs through
     * setItvWiCarryCheAndMoveStage or setCheWiCarryCheAndMoveStage.
     */
    private Long _agvWa1Gkey;
    private Long _agvWa2Gkey;
    private Long _ashWa1Gkey;
    private Long _ashWa2Gkey;
    private Long _utrWa1Gkey;
    private Long _utrWa2Gkey;
    private Long _autoTruckWa1Gkey;
    private Long _autoTruckWa2Gkey;
    private Long _scWa1Gkey;
    private Long _scWa2Gkey;

    /**
     * Planned discharge WIs for units 1 to 5, each to LANE_FOR_BENTO with the crane as fetch CHE.
     * They are recreated each setup after moves are purged, so no test sees an earlier test's
     * stages.
     */
    private Long _wi1Gkey;
    private Long _wi2Gkey;
    private Long _wi3Gkey;
    private Long _wi4Gkey;
    private Long _wi5Gkey;

    /**
     * Injected by the Parameterized runner from parameters(). TRUE enables the live data cache and
     * rebuilds it before every helper query. FALSE runs the same assertions without it.
     */
    @Parameterized.Parameter
    public Boolean _useLiveDataCache;

    /**
     * Single unit fetched by the main trolley and placed in the QC lane, queried via the put event.
     */
    @Test
    public void testDischargeAsSingleReconciledAndGroundedByQcTasks() throws BizViolation {
        // The info is built from the last event inside the same session that wrote it, so the
        // cache rebuild done by the query helpers does not happen here.
        DischargeEventInfo dischInfo = session().openAndGet(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // The fetch and put alone are not enough: the WI stage must also allow release, and
            // the CARRY_UNDERWAY cases further down expect zero units released.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            // getInfoForDischargeAsASingle starts from the put event; the assertions expect the
            // same result as the transaction query in the next test.
            return DischargeEventInfo.getInfoForDischargeAsASingle(event);
        });

        // Expect crane WA1 as max WA, one unit in the transaction and one released. The overload
        // also checks the crane name and cvd1, because a unit is released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        // Index 0 because it is the only released unit. AFT is the door every setup gives units 1
        // to 5.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    /**
     * Single QC discharge to QC Lane, queried via the QC transaction.
     */
    @Test
    public void testSingleReconciledAndGrounded() throws BizViolation {
        // Events and the stage change are committed in this session. The query then runs in a new
        // session, after a cache rebuild when the parameter is TRUE.
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        // Looked up through WA1's crane and TRAN_ID_1, not through an event object.
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testSingleReconciledAndGroundedInQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            // The door turns FWD after the events are reconciled. The assertion then shows the
            // reported door is the unit's current door and not the AFT from setup.
            UnitFacilityVisit unit = UnitFacilityVisit.hydrate(_ufv1Gkey);
            unit.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            // CARRY_READY lets the grounded unit in the stack be released.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // A stack put reports the apron block as lane, not the WI destination LANE_FOR_BENTO.
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testSingleWoNecessaryEcEventsToQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // The stage is set but no EC event exists for TRAN_ID_1, so the transaction is empty.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Empty case: no max WA (null), no units counted, none released. Crane name and cvd are
        // skipped because the count is zero.
        assertDischargeOnQcLaneInfo(dischInfo, null, 0, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
    }

    @Test
    public void testNullCvCvdSingleToQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_6, UNIT_ID_6, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_6, UNIT_ID_6, TRAN_ID_1, getQcPosString(QC_STACK_POS));

            // Unit 6 has no WI from setup and sits on the generic vessel visit, so a WI is planned
            // here. It is put CARRY_READY on the AGV with AGV WA1 as ITV WA.
            UnitFacilityVisit unit = UnitFacilityVisit.hydrate(_ufv6Gkey);
            // Same queue as setup; findOrCreate returns the existing one.
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.DISCH);
            WorkInstruction wi = planUnitDschMove(unit.getUyvForYard(ContextHelper.getThreadYard()), LANE_FOR_BENTO, wq);
            setItvWiCarryCheAndMoveStage(wi.getWiGkey(), getAgvChe().getCheId(), WiMoveStageEnum.CARRY_READY, _agvWa1Gkey);
        });
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // Expect one unit in the transaction but none released, so the crane name and cvd are not
        // checked.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
    }

    @Test
    public void testFetchUnderwaySingleToQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            UnitFacilityVisit unit = UnitFacilityVisit.hydrate(_ufv1Gkey);
            unit.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            // FETCH_UNDERWAY still lets the grounded unit go: one unit is expected released below.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.FETCH_UNDERWAY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
    }

    @Test
    public void testCarryUnderwaySingleToQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            // CARRY_UNDERWAY means the unit is already being carried, so it is counted in the
            // transaction but not released from the lane.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_UNDERWAY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // One counted, zero released; the crane name and cvd checks are skipped.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
    }

    /**
     * Single unit carried by the AGV is ready for discharge from the AGV
     */
    @Test
    public void testSingleDischargeToAgv() throws BizViolation {
        session().openAndRun(() -> {
            // Only WI state is set here: the AGV as CHE and carry CHE, CARRY_UNDERWAY, and AGV WA1
            // as ITV WA. The laden-ITV query needs no EC events.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
        });

        // Looked up by AGV name; the result must be ITV-shaped with no lane positions.
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        // One unit on the AGV. The QC name expected is the crane's, the fetch CHE set by
        // planUnitDschMove.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testSingleDschToAgvWithNullFetchCheId() throws BizViolation {
        session().openAndRun(() -> {
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            // Clearing the fetch CHE removes the crane link written at planning time.
            setMvhsFetchCheId(_wi1Gkey, null);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        // With no fetch CHE the AGV reports nothing, though the CHE id and name still match.
        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    @Test
    public void testSingleDischargeToAgvWithNullCvCvd() throws BizViolation {
        session().openAndRun(() -> {
            // Unit 6 on the generic vessel visit gets a new WI that planUnitDschMove gives the
            // crane as fetch CHE.
            UnitFacilityVisit unit = UnitFacilityVisit.hydrate(_ufv6Gkey);
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.DISCH);
            WorkInstruction wi = planUnitDschMove(unit.getUyvForYard(ContextHelper.getThreadYard()), LANE_FOR_BENTO, wq);
            // Carried underway on the AGV, yet the count expected below is zero.
            setItvWiCarryCheAndMoveStage(wi.getWiGkey(), getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    @Test
    public void testSingleDischargeWithInvalidItv() throws BizViolation {
        session().openAndRun(() -> {
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
        });
        // A null CHE name yields an ITV-shaped info with null CHE id and name and no units.
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(null);

        assertDischargeOnItvInfo(dischInfo, 0, null, null);
        // Repeats the id check from assertDischargeOnItvInfo directly on the result.
        Assert.assertNull(dischInfo.getItvCheId());
    }

    @Test
    public void testSingleDischargeWithActiveItvWa() throws BizViolation {
        session().openAndRun(() -> {
            // AGV WA1 is created COMPLETED with ITV_RECEIVE, so this first step keeps that pair.
            WorkAssignment agvWa = WorkAssignment.hydrate(_agvWa1Gkey);
            Assert.assertNotNull(agvWa);
            // Set before the WI is linked, so the link uses the updated WA.
            agvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        // COMPLETED plus ITV_RECEIVE: one unit expected.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);

        // itv wa is not in a valid status, hence detected agv wa is expected to be invalid
        session().openAndRun(() -> {
            WorkAssignment agvWa = WorkAssignment.hydrate(_agvWa1Gkey);
            Assert.assertNotNull(agvWa);
            // Status becomes UNKNOWN while the purpose stays ITV_RECEIVE.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
        });
        dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        // UNKNOWN status with a receive purpose: nothing is reported.
        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);

        // itv wa type is not to receive, hence detected agv wa is expected to be valid
        session().openAndRun(() -> {
            WorkAssignment agvWa = WorkAssignment.hydrate(_agvWa1Gkey);
            Assert.assertNotNull(agvWa);
            // Purpose becomes ITV_DELIVER while the status stays UNKNOWN.
            agvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
        });
        dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        // The unit is back, so in these three cases the status counts only together with the
        // receive purpose.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
    }

    @Test
    public void testSingleDischargeWithActiveCheWa() throws BizViolation {
        session().openAndRun(() -> {
            // SC WA1 is created COMPLETED with ECS_MOVE; the purpose is set to the same value
            // again.
            WorkAssignment scWa = WorkAssignment.hydrate(_scWa1Gkey);
            Assert.assertNotNull(scWa);
            scWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ECS_MOVE);
            // The SC is carry CHE here, so the lookup by SC name below finds the unit.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_scCheName);

        // One unit on the SC, with the crane name and cvd1 expected.
        assertDischargeOnItvInfo(dischInfo, 1, _scCheId, _scCheName);

        // sc wa status change does not affect the discharge from the sc
        session().openAndRun(() -> {
            WorkAssignment scWa = WorkAssignment.hydrate(_scWa1Gkey);
            Assert.assertNotNull(scWa);
            // The SC WA status turns UNKNOWN.
            scWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
        });
        dischInfo = getDischargeInfoForLadenItv(_scCheName);

        // The count stays one, unlike the AGV case with a receive purpose.
        assertDischargeOnItvInfo(dischInfo, 1, _scCheId, _scCheName);
    }

    @Test
    public void testSingleDischargeWithActualSeqSet() throws BizViolation {
        session().openAndRun(() -> {
            // The WI is changed directly, without a CHE or ITV WA link, unlike the
            // set...CarryCheAndMoveStage helpers.
            WorkInstruction wi = WorkInstruction.hydrate(_wi1Gkey);
            Assert.assertNotNull(wi);
            wi.updateMvhsCarryCheIndex(getAgvChe().getCheId());
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            // An actual sequence on the WI makes the AGV lookup expect zero units below.
            wi.updateWiActualSequence(1L);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    /**
     * Since no WIs are linked to the agv, no discharge is expected for laden itv
     */
    @Test
    public void testNoWisLinkedToAgv() throws BizViolation {
        // Only setup has run, so no WI names the AGV as carry CHE.
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);

        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    /**
     * Since more than 2 WIs are linked to single AGV, no discharge is expected
     */
    @Test
    public void testMoreThanTwoWisLinkedToAgv() throws BizViolation {
        // Three underway WIs on one AGV; WI2 and WI3 share AGV WA2.
        session().openAndRun(() -> {
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);
            setItvWiCarryCheAndMoveStage(_wi3Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);
        });
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Zero expected: three is more than the lookup accepts for one carrier.
        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    /**
     * WI linked to the agv is still CARRY_READY, hence no discharge from the agv is expected
     */
    @Test
    public void testSingleDischargeToAgvWithCarryReadyWi() throws BizViolation {
        session().openAndRun(() -> {
            // CARRY_READY instead of CARRY_UNDERWAY on the AGV.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_READY, _agvWa1Gkey);
        });
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Zero expected: a ready WI does not count as laden.
        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    /**
     * Put onto an unknown AGV position still grounds the unit on the apron
     */
    @Test
    public void testSingleReconciledAndGroundedOnUnknownAgv() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // "wrong" AGV, confirming there are no EC event dependencies on AGV entities
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS);
            // The stage is set after both events, as in the lane tests, so the unit can be
            // released.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // The AGV position is not a QC lane, so the apron block is reported as lane.
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
    }

    /**
     * Unit goes via the QC platform and the portal trolley into the QC lane
     */
    @Test
    public void testSingleReconciledAndGroundedViaQcPlatform() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // The main trolley puts on the platform under TRAN_ID_1. The portal hop below uses
            // TRAN_ID_2, yet the query by TRAN_ID_1 still finds the unit grounded.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            // Portal trolley picks the unit from the platform and puts it in the QC lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));
            // The portal put into the QC lane is what grounds the unit.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_LANE_POS));

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        // Queried by the first transaction id, not TRAN_ID_2.
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // The final put went to the QC lane, so the WI destination is reported.
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
    }

    /**
     * Unit is now on main trolley
     */
    @Test
    public void testSingleReconciledOnMainTrolley() throws BizViolation {
        session().openAndRun(() -> {
            // Only the fetch event: the unit hangs on the main trolley.
            registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // No UFV for the unit, because it is not released.
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_1));
        // One counted, zero released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
    }

    @Test
    public void testSingleReconciledOnQcPlatform() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Unit is on the QC platform
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            // The stage is ready, yet the unit is only on the platform.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // A platform put does not ground the unit: one counted, none released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
    }

    /**
     * Unit picked from the QC platform by the portal trolley but not yet placed
     */
    @Test
    public void testSingleReconciledOnPortalTrolley() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Unit is on the QC platform
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            // The portal trolley fetches under TRAN_ID_2 but never puts, so the unit stays off the
            // ground.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // No UFV for unit 1 while it is on the portal trolley.
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_1));
    }


    @Test
    public void testUnReconciledPutForSingleDischarge() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // The put above went through registerEvent, so it has the reference but no unit id.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // The unit is counted from the fetch but not released, because the put names no unit.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
    }

    /**
     * 3 redundant fetch events received, single discharge is expected
     */
    @Test
    public void testExcessFetchesForSingleDischarge() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // The same fetch is repeated under the same transaction and position.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Third identical fetch. The count below must still be one, so repeats do not add
            // units.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // One counted and one released despite the three fetches.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
    }

    /**
     * 3 redundant put events received, single discharge is expected
     */
    @Test
    public void testExcessPutsForSingleDischarge() throws BizViolation {
        session().openAndRun(() -> {
            // Main trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Repeated put; the unit must not be counted twice.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Third put. The assertions below stay at one unit, as in the single-put case.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // One counted and one released; the lane is still LANE_FOR_BENTO.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 1);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
    }


    //---------------------------------------------------------------------------------
    // TWINS
    //---------------------------------------------------------------------------------

    /**
     * Twins fetched and placed in the QC lane within the same transaction
     */
    @Test
    public void testTwinsReconciledAndGrounded() throws BizViolation {
        session().openAndRun(() -> {
            // 1st QC TWINner
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // 2nd QC TWINner
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Photo Cell fired, unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Photo Cell fired, 2nd unit is in QC Lane
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Both WIs must be ready for both units to be released.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        // Queried through WA1.
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);

        // WA2 is expected as max WA even when queried through WA1; two counted, two released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        // The same transaction queried through WA2 gives the same result.
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        // Unit 2 follows unit 1 at index 1; both keep the AFT door from setup.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsReconciledAndGroundedInQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main Trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // At Stack
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_STACK_POS));

            // Both doors turn FWD, so they match each other but differ from setup.
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted and two released through either WA.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // Stack puts report the apron block for both units.
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsDischargedToQcStackWithOneCarryUnderwayWi() throws BizViolation {
        session().openAndRun(() -> {
            // Main Trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // At Stack
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_STACK_POS));

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // Unit 1 waits on the lane as CARRY_READY.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            // 2nd WI is CARRY_UNDERWAY, its unit is carried from the stack by the SC
            setCheWiCarryCheAndMoveStage(_wi2Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _scWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // Two counted, one released: unit 2 is already carried by the SC.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        // Unit 1 is at index 0, being the only one released.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, true);

        // The same unit 2 shows up on the SC lookup instead.
        dischInfo = getDischargeInfoForLadenItv(_scCheName);

        assertDischargeOnItvInfo(dischInfo, 1, _scCheId, _scCheName);
        // Unit 2 at index 0 on the SC, with the FWD door set above.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.FWD);
    }

    /**
     * check handling for units grouped as QC tran where each unit has different cv/cvd
     */
    @Test
    public void testTwinsWithDiffCvCvdDischargedToQcStack() throws BizViolation {
        session().openAndRun(() -> {
            // Main Trolley
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Unit 5 sits on the second vessel visit but joins TRAN_ID_1 with unit 1.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_5, UNIT_ID_5, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // At Stack
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_STACK_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_5, UNIT_ID_5, TRAN_ID_1, getQcPosString(QC_STACK_POS));

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            UnitFacilityVisit ufv5 = UnitFacilityVisit.hydrate(_ufv5Gkey);
            ufv5.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // WI5 is the planned WI for unit 5.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi5Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // cvd2 is expected, the second vessel visit's details, whichever WA is queried.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2, _qcCheName, _cvCvd2Gkey);

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2, _qcCheName, _cvCvd2Gkey);

        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertDischargeInfoUnitLane(dischInfo, APRON_BLOCK_ID);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        // Unit 5 at index 1 after unit 1.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv5Gkey, UNIT_ID_5, 1, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsDischargedToAgv() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS_1);
            // The second unit goes to the other AGV position under TRAN_ID_2, so the two form
            // separate QC transactions.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, AGV_POS_2);
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // Only unit 1 turns FWD, so the two doors differ.
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            // both WIs carried by the same AGV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            // Both WIs are underway on the same AGV, each with its own AGV WA.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Two units on the AGV.
        assertDischargeOnItvInfo(dischInfo, 2, _agvCheId, _agvCheName);
        // On the AGV, unit 2 is at index 0 and unit 1 at index 1, the reverse of the QC lane
        // order.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 1, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);

        // Each QC transaction now holds one unit and releases none, since both WIs are on the AGV.
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_2);

        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 1, 0);
    }

    @Test
    public void testTwinsWithDiffCvCvdDischargedToAgv() throws BizViolation {
        session().openAndRun(() -> {
            // units twin for different boats
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Unit 5 from the second visit twins with unit 1 under a separate transaction.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_5, UNIT_ID_5, TRAN_ID_2, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units on same AGV
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS_1);
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_5, UNIT_ID_5, TRAN_ID_2, AGV_POS_2);
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            // reflect WIs fetch/carry on AGV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            // WI5 carries unit 5 on the same AGV.
            setItvWiCarryCheAndMoveStage(_wi5Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // The default expectations still apply: the crane name and cvd1, not cvd2.
        assertDischargeOnItvInfo(dischInfo, 2, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 1, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv5Gkey, UNIT_ID_5, 0, DoorDirectionEnum.AFT);
        // Doors differ: unit 1 is FWD, unit 5 keeps AFT.
        assertUfvDoorDirectionsSame(dischInfo, false);

        // Each transaction counts one unit and releases none.
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa1Gkey, 1, 0);

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_2);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 1, 0);
    }


    @Test
    public void testTwinDischargeToAgvWithDiffMoveStages() throws BizViolation {
        session().openAndRun(() -> {
            // units twin for same boat
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Both units are in one transaction this time.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            // land units on same AGV
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS);
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, AGV_POS);

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // reflect WIs fetch/carry on AGV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            // WI2 is only CARRY_READY, so just unit 1 counts as on the AGV.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_READY, _agvWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // One unit on the AGV: unit 1 at index 0.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // The transaction counts two and releases one, unit 2, which is not being carried.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
    }

    @Test
    public void testTwinsWithDiffFetchCheIdsDischargedToAgv() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS_1);
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, AGV_POS_2);

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // reflect WIs fetch/carry on AGV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);

            // WI2 now names a fetch CHE that is not the crane; the units keep different fetch
            // CHEs.
            setMvhsFetchCheId(_wi2Gkey, NON_EXISTING_QC_CHE_NAME);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Both units are still reported. The expected QC name is the other fetch CHE, while cvd
        // stays cvd1.
        assertDischargeOnItvInfo(dischInfo, 2, _agvCheId, _agvCheName, NON_EXISTING_QC_CHE_NAME, _cvCvd1Gkey);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 1, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);

        session().openAndRun(() -> {
            // The fetch CHEs are swapped: WI1 gets the other name, WI2 the crane.
            setMvhsFetchCheId(_wi1Gkey, NON_EXISTING_QC_CHE_NAME);
            setMvhsFetchCheId(_wi2Gkey, _qcCheName);
        });

        dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Two units again, this time with the crane name expected.
        assertDischargeOnItvInfo(dischInfo, 2, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 1, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);

        session().openAndRun(() -> {
            // A null fetch CHE on WI1 drops unit 1 from the AGV result.
            setMvhsFetchCheId(_wi1Gkey, null);
            setMvhsFetchCheId(_wi2Gkey, _qcCheName);
        });

        dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // One unit: unit 2 at index 0, so the door check is trivially true.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);

        session().openAndRun(() -> {
            // The mirror case: WI2 loses its fetch CHE.
            setMvhsFetchCheId(_wi1Gkey, _qcCheName);
            setMvhsFetchCheId(_wi2Gkey, null);
        });

        dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Unit 1 alone at index 0.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, true);

        session().openAndRun(() -> {
            // Neither WI has a fetch CHE.
            setMvhsFetchCheId(_wi1Gkey, null);
            setMvhsFetchCheId(_wi2Gkey, null);
        });

        dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // Nothing is reported for the AGV.
        assertDischargeOnItvInfo(dischInfo, 0, _agvCheId, _agvCheName);
    }

    /**
     * 2nd WI of the twins has its actual sequence set, so only the 1st unit is discharged from the AGV
     */
    @Test
    public void testTwinToAgvWithOneWiActualSeqSet() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, AGV_POS);
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, AGV_POS);

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // reflect WIs fetch/carry on AGV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAgvChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _agvWa2Gkey);

            // Only WI2 gets an actual sequence.
            updateWiActualSequence(_wi2Gkey, 1L);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_agvCheName);
        // One unit, unit 1, is left on the AGV.
        assertDischargeOnItvInfo(dischInfo, 1, _agvCheId, _agvCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);

        // as unit 2 must wait
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // Two counted and none released, because WI2 is still underway.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
    }

    @Test
    public void testTwinsDischargedToSc() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, QC_LANE_POS);
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, QC_LANE_POS);

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);

            // reflect WIs fetch/carry on SC
            setCheWiCarryCheAndMoveStage(_wi1Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _scWa1Gkey);
            // Both WIs go to the SC through the CHE WA slot, not the ITV slot.
            setCheWiCarryCheAndMoveStage(_wi2Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _scWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_scCheName);
        // Both units are on the SC.
        assertDischargeOnItvInfo(dischInfo, 2, _scCheId, _scCheName);
        // On the SC, unit 1 is at index 0 and unit 2 at index 1, the lane order, not the reversed
        // AGV order.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);
        // ITV has twins WI to receive, hence expecting singles remain in que
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // Zero released while both are carried.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);

        // now simulate only the 1st unit being carried
        session().openAndRun(() -> {
            // WI2 goes back to CARRY_READY and WI1 stays underway.
            setCheWiCarryCheAndMoveStage(_wi2Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_READY, _scWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_scCheName);
        // Unit 1 alone on the SC.
        assertDischargeOnItvInfo(dischInfo, 1, _scCheId, _scCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // The lane releases unit 2 at index 0.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        // now simulate opposite, only the 2nd unit being carried
        session().openAndRun(() -> {
            // WI1 is ready and WI2 underway, the reverse of the last step.
            setCheWiCarryCheAndMoveStage(_wi1Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_READY, _scWa1Gkey);
            setCheWiCarryCheAndMoveStage(_wi2Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _scWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_scCheName);
        // Unit 2 alone on the SC at index 0.
        assertDischargeOnItvInfo(dischInfo, 1, _scCheId, _scCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // The lane releases unit 1.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);

        // now simulate both WIs in ready status, confirming singles expected for QC tran
        session().openAndRun(() -> {
            // Both WIs return to CARRY_READY.
            setCheWiCarryCheAndMoveStage(_wi1Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_READY, _scWa1Gkey);
            setCheWiCarryCheAndMoveStage(_wi2Gkey, getScChe().getCheId(), WiMoveStageEnum.CARRY_READY, _scWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_scCheName);
        // The SC reports nothing.
        assertDischargeOnItvInfo(dischInfo, 0, _scCheId, _scCheName);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // The lane releases both units in unit order, with different doors.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.FWD);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    @Test
    public void testTwinsDischargedToAsh() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            // now unite both WIs to same ITV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _ashWa1Gkey);
            // Both WIs are underway on the automated ASH through the ITV WA slot.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _ashWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_ashCheName);
        // Two units on the ASH.
        assertDischargeOnItvInfo(dischInfo, 2, _ashCheId, _ashCheName);
        // ASH order follows the lane order, and both doors stay AFT.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
        // ITV has twins WI to receive, hence expecting singles remain in que
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // None released while both are carried.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);

        // now simulate only the 1st unit being carried
        session().openAndRun(() -> {
            // Only WI2 goes back to CARRY_READY.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_READY, _ashWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_ashCheName);
        // Unit 1 alone on the ASH.
        assertDischargeOnItvInfo(dischInfo, 1, _ashCheId, _ashCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);

        // verify 2nd unit still waits
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // The lane releases unit 2 at index 0.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        // now simulate opposite, only the 2nd unit being carried
        session().openAndRun(() -> {
            // WI1 is ready and WI2 underway.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_READY, _ashWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _ashWa2Gkey);
        });

        dischInfo = getDischargeInfoForLadenItv(_ashCheName);
        // Unit 2 alone on the ASH.
        assertDischargeOnItvInfo(dischInfo, 1, _ashCheId, _ashCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);

        // now simulate both WIs in ready status, confirming singles expected for QC tran
        session().openAndRun(() -> {
            // WI1 is already CARRY_READY from the step above, so only WI2 changes.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAshChe().getCheId(), WiMoveStageEnum.CARRY_READY, _ashWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_ashCheName);
        // The ASH reports nothing.
        assertDischargeOnItvInfo(dischInfo, 0, _ashCheId, _ashCheName);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // The lane releases both units in unit order.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsDischargedToAutoItv() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            // now unite both WIs to same ITV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _autoTruckWa1Gkey);
            // Both WIs are underway on the automated ITV.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _autoTruckWa2Gkey);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_autoTruckCheName);
        // Two units on the automated ITV, with the same order and doors as the ASH case.
        assertDischargeOnItvInfo(dischInfo, 2, _autoTruckCheId, _autoTruckCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
        // ITV has twins WI to receive, hence expecting singles remain in que
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // None released while both are carried.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);

        // now simulate only the 1st unit being carried
        session().openAndRun(() -> {
            // WI2 is back to CARRY_READY.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_READY, _autoTruckWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_autoTruckCheName);
        // Unit 1 alone on the automated ITV.
        assertDischargeOnItvInfo(dischInfo, 1, _autoTruckCheId, _autoTruckCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);

        // verify 2nd unit still waits
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Unit 2 is released from the lane.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        // now simulate opposite, only the 2nd unit being carried
        session().openAndRun(() -> {
            // WI1 is ready and WI2 underway.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_READY, _autoTruckWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _autoTruckWa2Gkey);
        });

        dischInfo = getDischargeInfoForLadenItv(_autoTruckCheName);
        // Unit 2 alone on the automated ITV.
        assertDischargeOnItvInfo(dischInfo, 1, _autoTruckCheId, _autoTruckCheName);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);

        // now simulate both WIs in ready status, confirming singles expected for QC tran
        session().openAndRun(() -> {
            // WI1 is already ready from the previous step.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getAutoTruckChe().getCheId(), WiMoveStageEnum.CARRY_READY, _autoTruckWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_autoTruckCheName);
        // The automated ITV reports nothing.
        assertDischargeOnItvInfo(dischInfo, 0, _autoTruckCheId, _autoTruckCheName);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Both units are released in unit order.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsDischargedToMannedItv() throws BizViolation {
        session().openAndRun(() -> {
            // 1st unit twins
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // another unit twins
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // land units
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            // now unite both WIs to same ITV
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _utrWa1Gkey);
            // Both WIs are underway on the UTR, built in setup as an ITV without the automated
            // property.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _utrWa2Gkey);
        });

        // no discharge is expected from the manned ITV
        DischargeEventInfo dischInfo = getDischargeInfoForLadenItv(_utrCheName);
        // Zero units, unlike the automated carriers in the tests above.
        assertDischargeOnItvInfo(dischInfo, 0, _utrCheId, _utrCheName);
        // hence expecting every grounded QC tran to remain in que for twins receive
        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        // Zero released either, since both WIs are still underway.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);

        // now simulate only the 1st unit being carried
        session().openAndRun(() -> {
            // WI2 is back to CARRY_READY.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_READY, _utrWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_utrCheName);
        // The UTR still reports nothing.
        assertDischargeOnItvInfo(dischInfo, 0, _utrCheId, _utrCheName);
        // verify the unit no longer carried gets released
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Unit 2 is released from the lane, while unit 1, still underway on the UTR, is not.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        // now simulate opposite, only the 2nd unit being carried
        session().openAndRun(() -> {
            // WI1 is ready and WI2 underway.
            setItvWiCarryCheAndMoveStage(_wi1Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_READY, _utrWa1Gkey);
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_UNDERWAY, _utrWa2Gkey);
        });

        dischInfo = getDischargeInfoForLadenItv(_utrCheName);
        // Still nothing from the UTR.
        assertDischargeOnItvInfo(dischInfo, 0, _utrCheId, _utrCheName);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Unit 1 is released from the lane.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);

        // now simulate both WIs in ready status
        session().openAndRun(() -> {
            // WI1 is already ready, so only WI2 changes.
            setItvWiCarryCheAndMoveStage(_wi2Gkey, getUtrChe().getCheId(), WiMoveStageEnum.CARRY_READY, _utrWa2Gkey);
        });
        dischInfo = getDischargeInfoForLadenItv(_utrCheName);
        assertDischargeOnItvInfo(dischInfo, 0, _utrCheId, _utrCheName);
        dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Both units are released in unit order with matching AFT doors.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsReconciledAndGroundedViaQcPlatform() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            // Both main-trolley puts land on the platform under TRAN_ID_1.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));

            // The portal trolley fetches both under TRAN_ID_2.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));

            // The portal puts into the QC lane ground both units.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, getQcPosString(QC_LANE_POS));

            // Only unit 2 turns FWD, so the reported doors differ.
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        // The query by TRAN_ID_1 still expects both released.
        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 2);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // Both report the lane destination, since the final puts were into the QC lane.
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.FWD);
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    /**
     * Units still on the main trolley are not grounded
     */
    @Test
    public void testTwinsReconciledOnMainTrolley() throws BizViolation {
        session().openAndRun(() -> {
            // 1st QC TWINner
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // 2nd QC TWINner
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Door direction of the 1st unit is unknown
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // Unit 1's door becomes UNKNOWN; unit 2 keeps AFT.
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted, none released, while both hang on the main trolley.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // Neither unit has a UFV for discharge.
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_1));
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_2));

        // False is expected here with no units released.
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    /**
     * Units placed on the QC platform are not grounded
     */
    @Test
    public void testTwinsReconciledOnQcPlatform() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));

            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // Unit 1's door becomes UNKNOWN, as in the main trolley case.
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Platform puts ground nothing: two counted, none released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        // False is expected with no units released.
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    @Test
    public void testTwinsReconciledOnPortalTrolley() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_PLATFORM_POS));

            event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));
            // The portal trolley holds both units; no put follows.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_2, getQcPosString(QC_PORTAL_TROLLEY_POS));

            // no put events from the portal trolley
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // Both doors become UNKNOWN.
            ufv1.updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            ufv2.updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted, none released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 0);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        // False is expected with no units released.
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    /**
     * with 1 of the twins not reconciled, single discharge planned for the other one
     */
    @Test
    public void testTwinsOnly1stWiReconciled() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Unit 2's fetch names no unit.
            event = registerEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Unit 2's put names no unit either.
            event = registerEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted from the events, one released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // Unit 1 is at index 0 because it is the only one released.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_2));

        // One released unit, so the doors trivially match.
        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsOnly2ndWiReconciled() throws BizViolation {
        session().openAndRun(() -> {
            // Here unit 1's events name no unit.
            EcEvent event = registerEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            // Unit 2 is fully reconciled.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted, one released, queried through either WA.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_1));
        // Unit 2 takes index 0 as the only released unit.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsReconciledOnly1stWiGrounded() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            // Only unit 1 gets a put event; unit 2 stays on the main trolley.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            // Only WI1 moves to CARRY_READY in this test.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted, one released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        // Unit 2 has no UFV because it is still on the trolley.
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_2));

        assertUfvDoorDirectionsSame(dischInfo, true);
    }

    @Test
    public void testTwinsReconciledOnly2ndWiGrounded() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            // Only unit 2 gets a put event.
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // Two counted, one released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa2Gkey, 2, 1);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_1));
        // Unit 2 at index 0 as the only released unit.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 0, DoorDirectionEnum.AFT);

        assertUfvDoorDirectionsSame(dischInfo, true);
    }


    //---------------------------------------------------------------------------------
    // QUADS
    //---------------------------------------------------------------------------------
    @Test
    public void testQuadReconciledAndGrounded() throws BizViolation {
        session().openAndRun(() -> {
            // Four units share TRAN_ID_1, each on its own crane WA.
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerAndReconcileEvent(_qcWa3Gkey, "QCFL", UNIT_REF_3, UNIT_ID_3, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa4Gkey, "QCFL", UNIT_REF_4, UNIT_ID_4, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));


            // All four are put into the QC lane.
            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, UNIT_ID_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            event = registerAndReconcileEvent(_qcWa3Gkey, "QCPL", UNIT_REF_3, UNIT_ID_3, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa4Gkey, "QCPL", UNIT_REF_4, UNIT_ID_4, TRAN_ID_1, getQcPosString(QC_LANE_POS));


            // All four WIs must be ready for all four to be released.
            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi3Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi4Gkey, WiMoveStageEnum.CARRY_READY);
        });

        // whichever WA of the transaction is queried, the same transaction info with the last WA is found

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa1Gkey, TRAN_ID_1);
        // WA4 is expected as max WA whichever of the four WAs is queried; four counted, four
        // released.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa4Gkey, 4, 4);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa2Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa4Gkey, 4, 4);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa3Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa4Gkey, 4, 4);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());

        dischInfo = getDischargeInfoForQcTran(_qcWa4Gkey, TRAN_ID_1);
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa4Gkey, 4, 4);
        Assert.assertTrue("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        // Every released unit reports the lane destination.
        assertDischargeInfoUnitLane(dischInfo, LANE_FOR_BENTO);
        // Indices 0 to 3 follow units 1 to 4, all AFT.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv2Gkey, UNIT_ID_2, 1, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv3Gkey, UNIT_ID_3, 2, DoorDirectionEnum.AFT);
        assertUfvOrderAndDoorDirection(dischInfo, _ufv4Gkey, UNIT_ID_4, 3, DoorDirectionEnum.AFT);
        assertUfvDoorDirectionsSame(dischInfo, false);
    }

    @Test
    public void testQuadPartiallyReconciled() throws BizViolation {
        session().openAndRun(() -> {
            EcEvent event = registerAndReconcileEvent(_qcWa1Gkey, "QCFL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            // Units 2 and 3 are registered without unit ids.
            event = registerEvent(_qcWa2Gkey, "QCFL", UNIT_REF_2, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));

            event = registerEvent(_qcWa3Gkey, "QCFL", UNIT_REF_3, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(_qcWa4Gkey, "QCFL", UNIT_REF_4, UNIT_ID_4, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));


            event = registerAndReconcileEvent(_qcWa1Gkey, "QCPL", UNIT_REF_1, UNIT_ID_1, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerEvent(_qcWa2Gkey, "QCPL", UNIT_REF_2, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            event = registerEvent(_qcWa3Gkey, "QCPL", UNIT_REF_3, TRAN_ID_1, getQcPosString(QC_LANE_POS));
            event = registerAndReconcileEvent(_qcWa4Gkey, "QCPL", UNIT_REF_4, UNIT_ID_4, TRAN_ID_1, getQcPosString(QC_LANE_POS));


            updateWiMoveStage(_wi1Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi2Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi3Gkey, WiMoveStageEnum.CARRY_READY);
            updateWiMoveStage(_wi4Gkey, WiMoveStageEnum.CARRY_READY);
        });

        DischargeEventInfo dischInfo = getDischargeInfoForQcTran(_qcWa4Gkey, TRAN_ID_1);
        // Four counted, two released: units 1 and 4.
        assertDischargeOnQcLaneInfo(dischInfo, _qcWa4Gkey, 4, 2);
        Assert.assertFalse("All units identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        assertUfvOrderAndDoorDirection(dischInfo, _ufv1Gkey, UNIT_ID_1, 0, DoorDirectionEnum.AFT);
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_2));
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_3));
        // Unit 4 is at index 1, because unreconciled units 2 and 3 are left out of the list.
        assertUfvOrderAndDoorDirection(dischInfo, _ufv4Gkey, UNIT_ID_4, 1, DoorDirectionEnum.AFT);
    }

    @Test
    public void testNullNextWi() throws BizViolation {
        // Carries the new WA key out of the lambda, where a plain local would have to be
        // effectively final.
        AtomicLong waGkey = new AtomicLong();
        // create QC WA which is not used by any WIs
        DischargeEventInfo dischInfo = session().openAndGet(() -> {
            // A fresh crane WA that no WI uses.
            WorkAssignment qcWa = WorkAssignment.create(getQcChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
            waGkey.set(qcWa.getWorkassignmentGkey());
            // Unit 6 has no WI from setup, so no WI links the events to a plan.
            EcEvent event = registerAndReconcileEvent(waGkey.get(), "QCFL", UNIT_REF_6, UNIT_ID_6, TRAN_ID_1, getQcPosString(QC_MAIN_TROLLEY_POS));
            event = registerAndReconcileEvent(waGkey.get(), "QCPL", UNIT_REF_6, UNIT_ID_6, TRAN_ID_1, getQcPosString(QC_LANE_POS));

            // The info is built straight from the put event.
            return DischargeEventInfo.getInfoForDischargeAsASingle(event);
        });
        // 1 unit
        assertDischargeOnQcLaneInfo(dischInfo, waGkey.get(), 1, 0);
        // One counted from the events, none released without a WI.
        Assert.assertFalse("All units should not be identified and grounded.", dischInfo.allUnitsInTransactionAreIdentifiedAndGrounded());
        Assert.assertNull(dischInfo.getUfvForDischarge(UNIT_ID_6));
    }

    /**
     * Two runs per test. The name template puts the flag into each run's display name.
     */
    @Parameterized.Parameters(name = "useLiveDataCache={0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][]{
                {Boolean.TRUE},
                {Boolean.FALSE},
        });
    }

    /**
     * Rebuilds the cache first when the parameter is TRUE, so the query sees state committed by
     * earlier sessions. It then resolves the WA's crane and asks for that crane's transaction info
     * by id, short name and transaction id in a new session.
     */
    private DischargeEventInfo getDischargeInfoForQcTran(Long inWaGkey, String inEceventTransactionId) throws BizViolation {
        rebuildLdcIfEnabled();
        return session().openAndGet(() -> {
            // Fails fast when a test passes a WA key that setup never filled.
            Assert.assertNotNull(inWaGkey);
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            Che che = wa.getWorkassignmentChe();
            LOGGER.debug("Looking for dischargable events for QC: " + che.getCheShortName() + " and TransactionId: " + inEceventTransactionId);
            // With the TransactionID info, get the list of EC Events types QCFL & QCPL for the list of units discharged.
            DischargeEventInfo dischargeInfo = DischargeEventInfo.getInfoForQcTransaction(che.getCheId(), che.getCheShortName(), inEceventTransactionId);
            LOGGER.debug("Found dischargable units: " + dischargeInfo.getUnitsWithLanePosForDischarge());
            return dischargeInfo;
        });
    }

    /**
     * The same cache rebuild, then a lookup by carrier CHE name. A null name is passed through
     * unchanged, as one test needs.
     */
    private DischargeEventInfo getDischargeInfoForLadenItv(String inItvCheName) {
        rebuildLdcIfEnabled();
        return session().openAndGet(() -> {
            DischargeEventInfo dischargeInfo = DischargeEventInfo.getInfoForLadenItv(inItvCheName);
            return dischargeInfo;
        });
    }

    /**
     * Invalidating before rebuilding drops stale entries, so the cache reflects the WIs and WAs
     * committed since the last query. It does nothing when the parameter is FALSE.
     */
    private void rebuildLdcIfEnabled() {
        if (_useLiveDataCache) {
            invalidateLiveDataCache();
            rebuildLiveDataCache();
        }
    }

    /**
     * Defaults to the crane built in setup and the first vessel visit's cvd.
     */
    private void assertDischargeOnQcLaneInfo(@NotNull DischargeEventInfo inDischInfo, Long inExpectedMaxWaGkey, int inExpectedCountOfUnitsInTran, int inExpectedUnitsForDschCount) throws BizViolation {
        assertDischargeOnQcLaneInfo(inDischInfo, inExpectedMaxWaGkey, inExpectedCountOfUnitsInTran, inExpectedUnitsForDschCount,
                _qcCheName, _cvCvd1Gkey);
    }

    /**
     * Checks that the info is lane-shaped (lane flag set, ITV flag clear, nothing on an ITV) and
     * compares max WA, transaction count and release count. The crane name and cvd are checked
     * only when at least one unit is expected released.
     */
    private void assertDischargeOnQcLaneInfo(@NotNull DischargeEventInfo inDischInfo, Long inExpectedMaxWaGkey, int inExpectedCountOfUnitsInTran, int inExpectedUnitsForDschCount,
                                             String inQcCheName, Long inCvdGkey) throws BizViolation {
        Assert.assertTrue(inDischInfo.isDschOnQcLaneInfo());
        Assert.assertFalse(inDischInfo.isDschOnItvInfo());
        Assert.assertEquals("The QC WA for QcTasks to send Bento.", inExpectedMaxWaGkey, inDischInfo.getMaxWaGkey());
        Assert.assertEquals("Number of units in QC transaction.", inExpectedCountOfUnitsInTran, inDischInfo.getCountOfUnitsInTransaction());
        Assert.assertEquals("Number of units ready to be discharged.", inExpectedUnitsForDschCount, inDischInfo.getUnitsWithLanePosForDischarge().size());
        // Released WIs and UFVs must match the number of lane positions.
        assertDischargeInfoWisAndUfvsForDischarge(inDischInfo, inExpectedUnitsForDschCount);
        Assert.assertEquals(0, inDischInfo.getCountOfUnitsOnItv());
        if (inExpectedUnitsForDschCount != 0) {
            Assert.assertEquals(inQcCheName, inDischInfo.getQcCheName());
            assertCvCvd(inDischInfo, inCvdGkey);
        }
    }

    /**
     * Defaults to the crane name and cvd1 for the QC-side expectations.
     */
    private void assertDischargeOnItvInfo(@NotNull DischargeEventInfo inDischInfo, int inExpectedUnitsForDschCount, Long inItvCheId, String inItvCheName) throws BizViolation {
        assertDischargeOnItvInfo(inDischInfo, inExpectedUnitsForDschCount, inItvCheId, inItvCheName, _qcCheName, _cvCvd1Gkey);
    }

    /**
     * The ITV-shaped mirror: ITV flag set, lane flag clear, no lane positions. The CHE id and name
     * must match even when zero units are expected. Per-unit carrier, crane name and cvd are
     * checked only when units are expected.
     */
    private void assertDischargeOnItvInfo(@NotNull DischargeEventInfo inDischInfo, int inExpectedUnitsForDschCount, Long inItvCheId, String inItvCheName,
                                          String inQcCheName, Long inCvdGkey) throws BizViolation {
        Assert.assertTrue(inDischInfo.isDschOnItvInfo());
        Assert.assertFalse(inDischInfo.isDschOnQcLaneInfo());

        Assert.assertEquals(inItvCheId, inDischInfo.getItvCheId());
        Assert.assertEquals(inItvCheName, inDischInfo.getItvCheName());
        Assert.assertEquals(inExpectedUnitsForDschCount, inDischInfo.getCountOfUnitsOnItv());
        Assert.assertEquals(0, inDischInfo.getUnitsWithLanePosForDischarge().size());
        assertDischargeInfoWisAndUfvsForDischarge(inDischInfo, inExpectedUnitsForDschCount);
        if (inExpectedUnitsForDschCount != 0) {
            // Each unit on the ITV must map to the same carrier name.
            assertDischargeInfoUnitsItv(inDischInfo, inItvCheName);
            Assert.assertEquals(inQcCheName, inDischInfo.getQcCheName());
            assertCvCvd(inDischInfo, inCvdGkey);
        }
    }

    /**
     * Looks up the UFV by unit id and checks its key, its index in the discharge list and the door
     * reported for it. It runs in a session because the UFV is persistent state.
     */
    private void assertUfvOrderAndDoorDirection(@NotNull DischargeEventInfo inDischInfo, @NotNull Long inUfvGkey, @NotNull String inUnitId, int inExpectedOrderInList, @NotNull DoorDirectionEnum inExpectedDoorDir) {
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = inDischInfo.getUfvForDischarge(inUnitId);
            // A null here means the unit was not released, which the callers treat as failure.
            Assert.assertNotNull(ufv);
            Assert.assertEquals(inUfvGkey, ufv.getUfvGkey());
            // The index is the position in getUfvsForDischarge. For example, unit 2 on the AGV is
            // at index 0 in the twin AGV tests.
            Assert.assertEquals(inExpectedOrderInList, inDischInfo.getUfvsForDischarge().indexOf(ufv));
            Assert.assertEquals(inExpectedDoorDir, inDischInfo.getUfvDoorDirForDischarge(inUnitId));
        });
    }

    private void assertUfvDoorDirectionsSame(@NotNull DischargeEventInfo inDischInfo, boolean inIsUfvDoorDirsSame) {
        // Compared in a session because ufvDoorsAreSame reads the released UFVs.
        session().openAndRun(() -> Assert.assertEquals("UFV doors are same", inIsUfvDoorDirsSame, inDischInfo.ufvDoorsAreSame()));
    }

    /**
     * A null expected key requires a null cvd. Otherwise getCvCvd must be non-null, or getCvdGkey
     * throws and the test fails.
     */
    private void assertCvCvd(@NotNull DischargeEventInfo inDischInfo, @Nullable Long inCvdGkey) {
        session().openAndRun(() -> {
            if (inCvdGkey == null) {
                Assert.assertEquals(null, inDischInfo.getCvCvd());
            } else {
                Assert.assertEquals(inCvdGkey, inDischInfo.getCvCvd().getCvdGkey());
            }
        });
    }

    /**
     * Every released unit must report the given lane. With no released units the loop checks
     * nothing.
     */
    private void assertDischargeInfoUnitLane(DischargeEventInfo inDischargeInfo, String inLaneForAllUnits) throws BizViolation {
        session().openAndRun(() -> {
            // Assert all is on same lane
            for (Map.Entry<String, DischargeEventInfo.QcLanePos> unitQcLanePos : inDischargeInfo.getUnitsWithLanePosForDischarge().entrySet()) {
                Assert.assertEquals(inLaneForAllUnits, unitQcLanePos.getValue().getLaneForDischargeBento());
            }
        });
    }

    /**
     * Checks the carrier name on the info and on each unit entry; it is called only when units are
     * expected.
     */
    private static void assertDischargeInfoUnitsItv(@NotNull DischargeEventInfo inDischargeInfo, String inItvForAllUnits) {
        Assert.assertEquals(inItvForAllUnits, inDischargeInfo.getItvCheName());
        for (Map.Entry<String, String> unitItvChe : inDischargeInfo.getUnitsOnItvForDischarge().entrySet()) {
            Assert.assertEquals(inItvForAllUnits, unitItvChe.getValue());
        }
    }

    /**
     * The UFV list is fetched before the session opens. Both the WI list and the UFV list must
     * have the expected size.
     */
    private void assertDischargeInfoWisAndUfvsForDischarge(DischargeEventInfo inDischargeInfo, int inExpectedCount) throws BizViolation {
        // Verify the number of WIs and UFVs for discharge
        List<UnitFacilityVisit> identifiedTwinUfvs = inDischargeInfo.getUfvsForDischarge();
        session().openAndRun(() -> {
            Assert.assertEquals(inExpectedCount, inDischargeInfo.getWisForDischarge().size());
            Assert.assertEquals(inExpectedCount, identifiedTwinUfvs.size());
        });
    }

    /**
     * Registers one EC event of the given type against the WA at the parsed position, dated now.
     * It sets the unit reference but no unit id, so the event stays unreconciled. The manager must
     * return exactly one event.
     */
    private static EcEvent registerEvent(Long inWorkAssignmentGkey, String inEcEventType, String inUnitReference, String inTransactionId, String inEciPos) {
        LOGGER.info("Registering " + inEcEventType + " for " + inUnitReference);
        WorkAssignment workAssignment = WorkAssignment.hydrate(inWorkAssignmentGkey);
        Assert.assertNotNull(workAssignment);
        // The ECI string is parsed for a 20-foot basic length, matching the 2200 type given to the
        // units.
        EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPos, EquipBasicLengthEnum.BASIC20);
        LocPosition locPos = eciPos.getLocPosition();
        List<EcEvent> events = ControlTestUtils.getControlManager().registerEcEvent(inEcEventType, new Date(),
                workAssignment, inUnitReference, inTransactionId, locPos, false, null);

        // Exactly one event is expected for one registration.
        Assert.assertEquals(1, events.size());
        return events.get(0);
    }

    /**
     * Saves a clone of the event with sub type 44 and the unit id set, and returns the clone. The
     * unreconciled original stays stored as well.
     */
    private static EcEvent reconcileEventWithIdentifiedUnit(EcEvent inEcEvent, String inUnitId) {
        EcEvent ecEvent = null;
        try {
            ecEvent = (EcEvent) inEcEvent.clone();
            ecEvent.setEceventSubType(44L);
            ecEvent.setEceventUnitIdName(inUnitId);
            HibernateApi.getInstance().save(ecEvent);
            return ecEvent;
        } catch (CloneNotSupportedException e) {
            LOGGER.error(e.getMessage(), e);
            // The checked clone failure is logged, then rethrown wrapped in BizFailure.
            throw BizFailure.wrap(e);
        }
    }

    /**
     * Register, then reconcile: the caller gets the reconciled clone.
     */
    private static EcEvent registerAndReconcileEvent(Long inWorkAssignmentGkey, String inEcEventType, String inUnitReference, String inUnitId, String inTransactionId, String inEciPos) {
        EcEvent event = registerEvent(inWorkAssignmentGkey, inEcEventType, inUnitReference, inTransactionId, inEciPos);
        return reconcileEventWithIdentifiedUnit(event, inUnitId);
    }

    /**
     * ITV variant: the WA goes into the WI's ITV work assignment slot.
     */
    private static void setItvWiCarryCheAndMoveStage(@NotNull Long inWiGkey, Long inCarryCheId, @NotNull WiMoveStageEnum inWiMoveStage, @NotNull Long inItvWaGkey) {
        setWiCarryCheAndMoveStage(inWiGkey, inCarryCheId, inWiMoveStage, false, inItvWaGkey);
    }

    /**
     * CHE variant: the WA goes into the WI's CHE work assignment slot, used for the SC.
     */
    private static void setCheWiCarryCheAndMoveStage(@NotNull Long inWiGkey, Long inCarryCheId, @NotNull WiMoveStageEnum inWiMoveStage, @NotNull Long inCheWaGkey) {
        setWiCarryCheAndMoveStage(inWiGkey, inCarryCheId, inWiMoveStage, true, inCheWaGkey);
    }

    /**
     * Sets the WI's CHE, the carry CHE index in move history and the move stage. It then links the
     * WA into one of two slots, chosen by the flag. It must run inside an open session, and the WI
     * key must resolve.
     */
    private static void setWiCarryCheAndMoveStage(@NotNull Long inWiGkey, Long inCarryCheId, @NotNull WiMoveStageEnum inWiMoveStage, boolean inIsCarryCheNotItvChe, @NotNull Long inWaGkey) {
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        Assert.assertNotNull(wi);

        wi.setCheFromCheId(inCarryCheId);
        wi.updateMvhsCarryCheIndex(inCarryCheId);
        wi.updateWiMoveStage(inWiMoveStage);
        // True means a CHE such as the SC; false means an ITV-style carrier.
        if (inIsCarryCheNotItvChe) {
            wi.updateWiCheWorkAssignment(WorkAssignment.hydrate(inWaGkey));
        } else {
            wi.updateWiItvWorkAssignment(WorkAssignment.hydrate(inWaGkey));
        }
    }

    /**
     * A null name clears the fetch CHE; a name of no known CHE is stored as given.
     */
    private static void setMvhsFetchCheId(@NotNull Long inWiGkey, @Nullable String inFetchCheName) {
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        Assert.assertNotNull(wi);
        wi.updateMvhsFetchCheId(inFetchCheName);
    }

    /**
     * Changes only the stage; the carry CHE and WAs stay as they were.
     */
    private static void updateWiMoveStage(@NotNull Long inWiGkey, @NotNull WiMoveStageEnum inMoveStage) {
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        Assert.assertNotNull(wi);
        wi.updateWiMoveStage(inMoveStage);
    }

    /**
     * A null sequence is allowed by the annotation.
     */
    private static void updateWiActualSequence(@NotNull Long inWiGkey, @Nullable Long inActualSequence) {
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        Assert.assertNotNull(wi);
        wi.updateWiActualSequence(inActualSequence);
    }

    /**
     * Yard and CHE fixtures needed before the models below can be written.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(YardFixture.INSTANCE, CheFixture.INSTANCE);
    }

    @Before
    public void setupData() throws BizViolation {
        // Set before any model write or query, so the cache mixin knows whether this run uses the
        // cache.
        setLiveDataCacheEnabled(_useLiveDataCache);

        // A small ASC block with a QC transfer zone and platform; the CHE model is built on it.
        final YardModel yardModel = YardModelFactory.smallAscBlockWithQcTzAndPlatform();
        final CheModel cheModel = new CheModel(yardModel);

        // Dual trolley QC
        final QuayCraneInventoryModelBuilder builder = new QuayCraneInventoryModelBuilder(cheModel);
        // The dual trolley crane gives the main and portal spreader positions used by the events.
        final CheBuilder craneBuilder = builder.createQcWithDualTrolley();
        craneBuilder.coveringRange(new BasicBlockRange("QCTZ", 1, 1, 1, 3, 1, 1, null));
        // Covering the platform block lets platform positions belong to this crane.
        craneBuilder.coveringRange(yardModel.block("QCPF"));

        final CheBuilder agvBuilder = cheModel.createAgv();
        // The SC, ASH and auto truck are marked automated. The UTR ITV gets no such property, and
        // the manned-ITV test expects it to report nothing.
        final CheBuilder scBuilder = cheModel.createChe(CheKindEnum.SC).withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);
        final CheBuilder ashBuilder = cheModel.createChe(CheKindEnum.ASH).withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);
        final CheBuilder utrBuilder = cheModel.createChe(CheKindEnum.ITV);
        final CheBuilder autoTruckBuilder = cheModel.createChe(CheKindEnum.ITV).withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);

        // Writes both models. The builder keys, names and ids below are read only after this.
        harness().writeModels(yardModel, cheModel);

        // Fetch objects graphs required to run tests
        _qcCheGkey = craneBuilder.getCheGkey();
        _agvCheGkey = agvBuilder.getCheGkey();
        _ashCheGkey = ashBuilder.getCheGkey();
        _utrCheGkey = utrBuilder.getCheGkey();
        _autoTruckCheGkey = autoTruckBuilder.getCheGkey();
        _scCheGkey = scBuilder.getCheGkey();

        _qcCheName = craneBuilder.getCheName();
        _agvCheName = agvBuilder.getCheName();
        _ashCheName = ashBuilder.getCheName();
        _utrCheName = utrBuilder.getCheName();
        _autoTruckCheName = autoTruckBuilder.getCheName();
        _scCheName = scBuilder.getCheName();

        _qcCheId = craneBuilder.getCheId();
        _agvCheId = agvBuilder.getCheId();
        _ashCheId = ashBuilder.getCheId();
        _utrCheId = utrBuilder.getCheId();
        _autoTruckCheId = autoTruckBuilder.getCheId();
        _scCheId = scBuilder.getCheId();


        // One session for purge, one-time data and per-test WAs and WIs.
        session().openAndRun(() -> {
            // Discharges are driven off moves, let's get them clean as well.
            ControlTestUtils.purgeMovesAndHistory();
            // Flushes the purge before units and WIs are recreated in this session.
            HibernateApi.getInstance().flush();

            // Set before the work is done, so a failure inside is not retried by the next test.
            if (!_oneTimeDataSetupRan) {
                _oneTimeDataSetupRan = true;
                // Removes units left by earlier runs, by equipment id.
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_1);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_2);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_3);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_4);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_5);
                InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_6);

                // Removes earlier vessel visits with the same ids before they are recreated.
                ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadUserContext(), CV_ID_1);
                ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadUserContext(), CV_ID_2);

                // The apron for Bento
                YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
                // Flushes the apron block before visits and units are created.
                HibernateApi.getInstance().flush();

                final VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
                // The generic truck visit is the outbound visit for units 1 to 5.
                final CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

                final CarrierVisit vesselVisit1 = BaseArgoTestCase.createTestVesselVisit(CV_ID_1, vesselClass.getVesclassId(), "POPEYE", ContextHelper.getThreadFacility());
                final CarrierVisit vesselVisit2 = BaseArgoTestCase.createTestVesselVisit(CV_ID_2, vesselClass.getVesclassId(), "CHARON", ContextHelper.getThreadFacility());

                // Units 1 to 4 go on the first visit and unit 5 on the second, each with its own
                // vessel slot.
                _ufv1Gkey = createUnitOnVessel(UNIT_ID_1, EQ_TYPE_ID_2200, ORIGIN_1, vesselVisit1, truckVisit).getUyvUfv().getUfvGkey();
                _ufv2Gkey = createUnitOnVessel(UNIT_ID_2, EQ_TYPE_ID_2200, ORIGIN_2, vesselVisit1, truckVisit).getUyvUfv().getUfvGkey();
                _ufv3Gkey = createUnitOnVessel(UNIT_ID_3, EQ_TYPE_ID_2200, ORIGIN_3, vesselVisit1, truckVisit).getUyvUfv().getUfvGkey();
                _ufv4Gkey = createUnitOnVessel(UNIT_ID_4, EQ_TYPE_ID_2200, ORIGIN_4, vesselVisit1, truckVisit).getUyvUfv().getUfvGkey();
                _ufv5Gkey = createUnitOnVessel(UNIT_ID_5, EQ_TYPE_ID_2200, ORIGIN_5, vesselVisit2, truckVisit).getUyvUfv().getUfvGkey();
                // Unit 6 is placed on the generic vessel visit, with no vessel slot set and no WI
                // planned.
                _ufv6Gkey = InventoryTestUtils.makeUfv(
                        UNIT_ID_6,
                        EQ_TYPE_ID_2200,
                        UfvTransitStateEnum.S20_INBOUND,
                        CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()),
                        CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()),
                        null
                ).getUfvGkey();

                // Read from the visits just created, for the cvd assertions.
                _cvCvd1Gkey = vesselVisit1.getCvCvd().getCvdGkey();
                _cvCvd2Gkey = vesselVisit2.getCvCvd().getCvdGkey();
            }

            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.DISCH); // only supports dsch moves

            junit.framework.Assert.assertNotNull(wq);
            // Yard visits are needed to plan the WIs below.
            UnitYardVisit uyv1 = UnitFacilityVisit.hydrate(_ufv1Gkey).getUyvForYard(ContextHelper.getThreadYard());
            UnitYardVisit uyv2 = UnitFacilityVisit.hydrate(_ufv2Gkey).getUyvForYard(ContextHelper.getThreadYard());
            UnitYardVisit uyv3 = UnitFacilityVisit.hydrate(_ufv3Gkey).getUyvForYard(ContextHelper.getThreadYard());
            UnitYardVisit uyv4 = UnitFacilityVisit.hydrate(_ufv4Gkey).getUyvForYard(ContextHelper.getThreadYard());
            UnitYardVisit uyv5 = UnitFacilityVisit.hydrate(_ufv5Gkey).getUyvForYard(ContextHelper.getThreadYard());

            // Created in order, so WA4 is the last crane WA, the one the quad test expects as max
            // WA.
            _qcWa1Gkey = WorkAssignment.create(getQcChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE).getWorkassignmentGkey();
            _qcWa2Gkey = WorkAssignment.create(getQcChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE).getWorkassignmentGkey();
            _qcWa3Gkey = WorkAssignment.create(getQcChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE).getWorkassignmentGkey();
            _qcWa4Gkey = WorkAssignment.create(getQcChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE).getWorkassignmentGkey();

            // Two WAs per carrier let twins get separate WAs on the same CHE.
            _agvWa1Gkey = WorkAssignment.create(getAgvChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _agvWa2Gkey = WorkAssignment.create(getAgvChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _ashWa1Gkey = WorkAssignment.create(getAshChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _ashWa2Gkey = WorkAssignment.create(getAshChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _utrWa1Gkey = WorkAssignment.create(getUtrChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _utrWa2Gkey = WorkAssignment.create(getUtrChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _autoTruckWa1Gkey = WorkAssignment.create(getAutoTruckChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _autoTruckWa2Gkey = WorkAssignment.create(getAutoTruckChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ITV_RECEIVE).getWorkassignmentGkey();
            _scWa1Gkey = WorkAssignment.create(getScChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ECS_MOVE).getWorkassignmentGkey();
            _scWa2Gkey = WorkAssignment.create(getScChe(), WaStatusEnum.COMPLETED, WaMovePurposeEnum.ECS_MOVE).getWorkassignmentGkey();

            // Fresh WIs each test, since moves were purged above.
            _wi1Gkey = planUnitDschMove(uyv1, LANE_FOR_BENTO, wq).getWiGkey();
            _wi2Gkey = planUnitDschMove(uyv2, LANE_FOR_BENTO, wq).getWiGkey();
            _wi3Gkey = planUnitDschMove(uyv3, LANE_FOR_BENTO, wq).getWiGkey();
            _wi4Gkey = planUnitDschMove(uyv4, LANE_FOR_BENTO, wq).getWiGkey();
            _wi5Gkey = planUnitDschMove(uyv5, LANE_FOR_BENTO, wq).getWiGkey();

            UnitFacilityVisit.hydrate(_ufv1Gkey).updateCurrentDoorDir(DoorDirectionEnum.AFT); // Vessel is aft, unless otherwise indicated by EC events
            UnitFacilityVisit.hydrate(_ufv2Gkey).updateCurrentDoorDir(DoorDirectionEnum.AFT); // Vessel is aft, unless otherwise indicated by EC events
            UnitFacilityVisit.hydrate(_ufv3Gkey).updateCurrentDoorDir(DoorDirectionEnum.AFT); // Vessel is aft, unless otherwise indicated by EC events
            UnitFacilityVisit.hydrate(_ufv4Gkey).updateCurrentDoorDir(DoorDirectionEnum.AFT); // Vessel is aft, unless otherwise indicated by EC events
            UnitFacilityVisit.hydrate(_ufv5Gkey).updateCurrentDoorDir(DoorDirectionEnum.AFT); // Vessel is aft, unless otherwise indicated by EC events
        });

        // Turns on debug logging for DischargeEventInfo; the level stays set for later tests.
        Logger.getLogger(DischargeEventInfo.class).setLevel(Level.DEBUG);
    }

    /**
     * Sets the thread data source to AUTOMATION before creating the unit; the setting is not reset
     * afterwards. The unit gets arrive and last known positions in the given vessel slot with an
     * AFT door. Returns the yard visit used to plan its WI.
     */
    private static UnitYardVisit createUnitOnVessel(String inEqId, String inEqTypeId, String inVslSlot, CarrierVisit inVslVisit, CarrierVisit inTruckVisit) throws BizViolation {
        // Create the unit with the automation data source
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inEqId, inEqTypeId, UfvTransitStateEnum.S20_INBOUND, inVslVisit, inTruckVisit, null);
        Assert.assertNotNull("ufv is null", ufv);
        LocPosition vesselPosition = LocPosition.createLocPosition(inVslVisit, inVslSlot, DoorDirectionEnum.AFT.getKey());
        ufv.updateArrivePosition(vesselPosition);
        ufv.updateLastKnownPositionForCargo(vesselPosition);
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        Assert.assertNotNull("uyv is null", uyv);
        return uyv;
    }

    /**
     * Each getter hydrates by key, so callers get the entity for the current session.
     */
    private Che getQcChe() {
        return Che.hydrate(_qcCheGkey);
    }

    private Che getAgvChe() {
        return Che.hydrate(_agvCheGkey);
    }

    private Che getScChe() {
        return Che.hydrate(_scCheGkey);
    }

    private Che getAshChe() {
        return Che.hydrate(_ashCheGkey);
    }

    private Che getUtrChe() {
        return Che.hydrate(_utrCheGkey);
    }

    private Che getAutoTruckChe() {
        return Che.hydrate(_autoTruckCheGkey);
    }

    /**
     * Swaps the placeholder for the crane name. For a crane named Q1, QC_LANE_POS becomes
     * "QCLANE.Q1.2.3.C".
     */
    private String getQcPosString(String inQcPosWithQcNamePlaceholder) {
        return inQcPosWithQcNamePlaceholder.replace(QC_NAME_PLACEHOLDER, _qcCheName);
    }

    /**
     * Activates the queue and creates a PLANNED vessel discharge WI to the destination. It stamps
     * an estimated move time of now and sets the crane as fetch CHE. It flushes so later queries
     * in the session see the WI.
     */
    private WorkInstruction planUnitDschMove(UnitYardVisit inUyv, String inDest, @NotNull WorkQueue inWorkQueue) {
        LOGGER.info("planUnitDschMove(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inDest + ")");

        junit.framework.Assert.assertNotNull(inWorkQueue);
        inWorkQueue.setActive(Boolean.TRUE);
        HibernateApi.getInstance().saveOrUpdate(inWorkQueue);

        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, inWorkQueue, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, inDest);
        junit.framework.Assert.assertNotNull(wi);
        wi.setEstimatedMoveTime(Calendar.getInstance().getTime());
        // The crane as fetch CHE is what the fetch CHE tests replace or clear.
        wi.updateMvhsFetchCheId(_qcCheName);
        HibernateApi.getInstance().saveOrUpdate(wi);
        HibernateApi.getInstance().flush();
        return wi;
    }

    /**
     * Shared by the static event helpers and the query helpers.
     */
    private static final Logger LOGGER = LogManager.getLogger(QcDischargeEventInfoSaTestSuite.class);
}
