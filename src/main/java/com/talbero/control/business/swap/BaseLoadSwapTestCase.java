/*
 * Shared base for vessel load-swap tests: it builds a berthed, working vessel visit served by one
 * QC and six AGVs, plans single, twin, tandem and quad load work instructions into static fields,
 * and feeds the QC crane events that move a unit from AGV to portal, platform, main trolley and
 * vessel slot. Each step opens its own Hibernate session at the yard and ends it, so the next step
 * or assertion rereads committed state. performOneTimeSetup must run before the plan setups and
 * getQcChe, because they read the QC che and the vessel visit it creates. setUp purges moves and
 * history before each test, and tearDown removes any load-swap config override installed through
 * overrideLoadSwapConfigAtFcy. Assertions check work instruction sequence, slot, twin and tandem
 * links, move stage, projected POD and the swap or swap-not-allowed events recorded against the
 * QC.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.VesselTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract test base that subclasses extend with concrete swap scenarios. Most fixture state is
 * static, so values written by one test instance, such as qcChe and the AGV gkeys from
 * performOneTimeSetup, are still visible to later instances in the same JVM, while _qcTasks is
 * created fresh per instance.
 */
public abstract class BaseLoadSwapTestCase extends BaseControlTestCase {

    /**
     * Bin model file loaded for VESSEL_CLASS_ID in performOneTimeSetup; the vessel visit CVID is
     * then created with that class, so the two constants must stay consistent.
     */
    private static final String SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
    private static final String VESSEL_CLASS_ID = "HNKO";
    /**
     * Carrier visit id used to create and berth the visit, to plan every load, and as the first
     * token after VESSEL in the positions built by performMainSetOnVessel.
     */
    protected static final String CVID = "VV64025";
    /**
     * Fore and aft bollard names with their offsets, handed to berthVessel by
     * berthVesselStarboard; the aft offset is negative and the fore offset positive.
     */
    private static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
    private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
    private static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";
    private static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

    /**
     * Classpath Groovy sources that tests pass to overrideLoadSwapConfigAtFcy to replace the
     * facility-scope FlexibleLoadSwapConfiguration library for one test.
     */
    protected static final String SWAP_ALLOWS_BYPASS_SYS_BYPASS_CONFIG_FILE =
            "testdata/groovy/business/TestLoadSwapConfigAllowBypassedWiSwap.groovy";

    protected static final String SWAP_ALLOWED_INITIATOR_ECS_CONFIG_FILE =
            "testdata/groovy/business/TestLoadSwapConfigAllowedInitiatorEcs.groovy";

    /**
     * Filled with CVID followed by three two-character pairs of a six-character slot; for example
     * DEST_1 "110382" becomes "VESSEL.VV64025.11.03.82".
     */
    private static final String VESSEL_POS_ECI_FORMAT = "VESSEL.%s.%s.%s.%s";
    /**
     * AGV che ids created in performOneTimeSetup; the gkey of each is kept in the matching
     * _agvNNGkey field.
     */
    protected static final String AGV01 = "AGV01";
    protected static final String AGV02 = "AGV02";
    protected static final String AGV03 = "AGV03";
    protected static final String AGV04 = "AGV04";
    protected static final String AGV05 = "AGV05";
    protected static final String AGV06 = "AGV06";
    protected static final String AGV_NAME = "AGV64";
    protected static final String AGV_POOL_NAME = "AGV";
    /**
     * Id of the QC che; it is also the prefix of every unit reference built by getUnitRef and the
     * QC passed to planTandemLoad and planQuadLoad.
     */
    protected static final String QC_NAME = "QC64";
    /**
     * QC spreader positions in ECI string form, passed as previous or current positions to
     * processQcKnownCntrHandled; performQcKnownContainerHandled derives the crane lift mode from
     * the hoist and spreader parts of whichever one is the previous position.
     */
    protected static final String QC_PORTAL_CENTER = "QCSPREADER.QC64.P.C.C";
    protected static final String QC_PORTAL_HIGHBOLLARD = "QCSPREADER.QC64.P.C.H";
    protected static final String QC_PORTAL_LOWBOLLARD = "QCSPREADER.QC64.P.C.L";
    protected static final String QC_MAIN_CENTER = "QCSPREADER.QC64.M.C.C";
    protected static final String QC_MAIN_WS_CENTER = "QCSPREADER.QC64.M.WS.C";
    protected static final String QC_MAIN_LS_CENTER = "QCSPREADER.QC64.M.LS.C";
    protected static final String QC_MAIN_WS_LOWBOLLARD = "QCSPREADER.QC64.M.WS.L";
    protected static final String QC_MAIN_LS_LOWBOLLARD = "QCSPREADER.QC64.M.LS.L";
    protected static final String QC_MAIN_WS_HIGHBOLLARD = "QCSPREADER.QC64.M.WS.H";
    protected static final String QC_MAIN_LS_HIGHBOLLARD = "QCSPREADER.QC64.M.LS.H";
    protected static final String QC_MAIN_CENTER_HIGHBOLLARD = "QCSPREADER.QC64.M.C.H";
    protected static final String QC_MAIN_CENTER_LOWBOLLARD = "QCSPREADER.QC64.M.C.L";

    // platform positions
    protected static final String QC_PLATFORM_WS_LOWBOLLARD = "QCPLATFORM.QC64.WS.L";
    /**
     * performPortalToPlatformMove and performMainLiftFromPlatform expect the unit's last known
     * position to be a QC platform position after using one of these.
     */
    protected static final String QC_PLATFORM_LS_LOWBOLLARD = "QCPLATFORM.QC64.LS.L";
    protected static final String QC_PLATFORM_WS_HIGHBOLLARD = "QCPLATFORM.QC64.WS.H";
    protected static final String QC_PLATFORM_LS_HIGHBOLLARD = "QCPLATFORM.QC64.LS.H";
    protected static final String QC_PLATFORM_WS_CENTER = "QCPLATFORM.QC64.WS.C";
    protected static final String QC_PLATFORM_LS_CENTER = "QCPLATFORM.QC64.LS.C";

    /**
     * Unit ids whose index matches DEST_N and _wiN; setupTestPlans plans 1 to 24,
     * setupTandemTestPlans 25 to 32, and setupQuadTestPlans reuses 4 to 20 without 14.
     */
    protected static final String UNIT_1 = "NCCU1286092";
    protected static final String UNIT_2 = "MOAU0215223";
    protected static final String UNIT_3 = "MOAU0734358";
    protected static final String UNIT_4 = "CLHU3906454";
    protected static final String UNIT_5 = "FCIU3270587";
    protected static final String UNIT_6 = "TCKU1734231";
    protected static final String UNIT_7 = "TEMU2515850";
    protected static final String UNIT_8 = "TGHU0926703";
    protected static final String UNIT_9 = "MOAU6540679";
    protected static final String UNIT_10 = "GLDU3477765";
    protected static final String UNIT_11 = "FCIU3456592";
    protected static final String UNIT_12 = "MOAU0493034";
    protected static final String UNIT_13 = "TCKU3153940";
    protected static final String UNIT_14 = "MORU0620673";
    protected static final String UNIT_15 = "CAIU2845713";
    protected static final String UNIT_16 = "TGHU0819310";
    protected static final String UNIT_17 = "TGHU0726032";
    protected static final String UNIT_18 = "TCKU1422531";
    protected static final String UNIT_19 = "GLDU5186898";
    protected static final String UNIT_20 = "FCIU3265723";
    protected static final String UNIT_21 = "MOAU0701400";
    protected static final String UNIT_22 = "CRXU3037059";
    protected static final String UNIT_23 = "MOAU0701423";
    protected static final String UNIT_24 = "CRXU3037024";
    protected static final String UNIT_25 = "TAND1037025";
    protected static final String UNIT_26 = "TAND2037026";
    protected static final String UNIT_27 = "TAND3037027";
    protected static final String UNIT_28 = "TAND4037028";
    protected static final String UNIT_29 = "TAND4037029";
    protected static final String UNIT_30 = "TAND4037030";
    protected static final String UNIT_31 = "TAND4037031";
    protected static final String UNIT_32 = "TAND4037032";
    /**
     * Six-character vessel slots planned for the unit of the same index; slot assertions compare
     * against getPosSlot of the work instruction, and performMainSetOnVessel splits them into
     * pairs for the ECI vessel position.
     */
    protected static final String DEST_1 = "110382";
    protected static final String DEST_2 = "110182";
    protected static final String DEST_3 = "110082";
    protected static final String DEST_4 = "111282";
    protected static final String DEST_5 = "131282";
    protected static final String DEST_6 = "111082";
    protected static final String DEST_7 = "131082";
    protected static final String DEST_8 = "110882";
    protected static final String DEST_9 = "130882";
    protected static final String DEST_10 = "110682";
    protected static final String DEST_11 = "130682";
    protected static final String DEST_12 = "110482";
    protected static final String DEST_13 = "130482";
    protected static final String DEST_14 = "110582";
    protected static final String DEST_15 = "110282";
    protected static final String DEST_16 = "130282";
    protected static final String DEST_17 = "111284";
    protected static final String DEST_18 = "131284";
    protected static final String DEST_19 = "111084";
    protected static final String DEST_20 = "131084";
    protected static final String DEST_21 = "110884";
    protected static final String DEST_22 = "130884";
    protected static final String DEST_23 = "110684";
    protected static final String DEST_24 = "130684";
    protected static final String DEST_25 = "140382";
    protected static final String DEST_26 = "141282";
    protected static final String DEST_27 = "141082";
    protected static final String DEST_28 = "140882";
    protected static final String DEST_29 = "140682";
    protected static final String DEST_30 = "140482";
    protected static final String DEST_31 = "140282";
    protected static final String DEST_32 = "140582";
    /**
     * Work queue of the most recent plan setup, taken from _wi1, _wi25 or _wi20, and passed to
     * generateEmtsForWq at the end of that setup.
     */
    protected static WorkQueue wq;
    /**
     * Work instruction planned for UNIT_N by the last setup that planned it; setupQuadTestPlans
     * overwrites _wi4 to _wi20 except _wi14 if it runs after setupTestPlans.
     */
    protected static WorkInstruction _wi1;
    protected static WorkInstruction _wi2;
    protected static WorkInstruction _wi3;
    protected static WorkInstruction _wi4;
    protected static WorkInstruction _wi5;
    protected static WorkInstruction _wi6;
    protected static WorkInstruction _wi7;
    protected static WorkInstruction _wi8;
    protected static WorkInstruction _wi9;
    protected static WorkInstruction _wi10;
    protected static WorkInstruction _wi11;
    protected static WorkInstruction _wi12;
    protected static WorkInstruction _wi13;
    protected static WorkInstruction _wi14;
    protected static WorkInstruction _wi15;
    protected static WorkInstruction _wi16;
    protected static WorkInstruction _wi17;
    protected static WorkInstruction _wi18;
    protected static WorkInstruction _wi19;
    protected static WorkInstruction _wi20;
    protected static WorkInstruction _wi21;
    protected static WorkInstruction _wi22;
    protected static WorkInstruction _wi23;
    protected static WorkInstruction _wi24;
    protected static WorkInstruction _wi25;
    protected static WorkInstruction _wi26;
    protected static WorkInstruction _wi27;
    protected static WorkInstruction _wi28;
    protected static WorkInstruction _wi29;
    protected static WorkInstruction _wi30;
    protected static WorkInstruction _wi31;
    protected static WorkInstruction _wi32;
    /**
     * Gkeys of the AGV ches created in performOneTimeSetup, kept as plain ids so they can be used
     * in any later session.
     */
    protected static Long _agv01Gkey;
    protected static Long _agv02Gkey;
    protected static Long _agv03Gkey;
    protected static Long _agv04Gkey;
    protected static Long _agv05Gkey;
    protected static Long _agv06Gkey;
    /**
     * QC che created once in performOneTimeSetup; getQcChe reloads it by primary key so callers
     * get an instance tied to the current session.
     */
    protected static Che qcChe;
    /**
     * Entry point for the QC crane events (on QC, handled, identified) that every lift and set
     * helper drives.
     */
    protected final QcTasks _qcTasks = new QcTasks();

    protected static final Logger LOGGER = LogManager.getLogger(BaseLoadSwapTestCase.class);

    /**
     * Passes the test method name to the base case.
     */
    public BaseLoadSwapTestCase(@NotNull String inName) {
        super(inName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Raises the five loggers in setLogLevel to DEBUG and the swap package to TRACE; tearDown
        // sets both back to WARN.
        setLogLevel(Level.DEBUG);
        LogUtils.setLogLevel("com.talbero.control.business.swap", Level.TRACE);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

        // Before each testcase, purge moves and history since each testcase creates its own visits and moves.
        startHibernateAtYard1111();
        // The purge runs inside try and endHibernate in finally, so the session is closed even if
        // the purge throws and does not leak into the test body.
        try {
            purgeMovesAndHistory();
        } finally {
            endHibernate();
        }
        // Runs after the purge session is closed, on every test.
        EventBusTestUtils.setEventDistribution(false);
    }

    @Override
    protected void tearDown() throws Exception {
        // After the base tear down, logging is lowered and the facility-scope swap config is
        // deleted, so an override installed by one test does not reach the next.
        super.tearDown();
        setLogLevel(Level.WARN);
        LogUtils.setLogLevel("com.talbero.control.business.swap", Level.WARN);
        resetToDefaultLoadSwapConfig();
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Sets the same level on the loggers of the extension callback, WorkInstruction, WorkQueue,
     * QcTasks and UnitFacilityVisit classes.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
        Logger.getLogger(WorkInstruction.class).setLevel(inLevel);
        Logger.getLogger(WorkQueue.class).setLevel(inLevel);
        Logger.getLogger(QcTasks.class).setLevel(inLevel);
        Logger.getLogger(UnitFacilityVisit.class).setLevel(inLevel);
    }

    /**
     * Perform one time setup: creates berths, the QC and AGVs, loads the vessel bin model and berths a working
     * vessel visit.
     *
     * @throws BizViolation
     */
    protected void performOneTimeSetup() throws BizViolation {

        // The first session creates the berths, the QC with its companion id QC_NAME plus "TP",
        // and six AGVs, and checks that a point of work exists for the QC at the thread yard.
        startHibernateAtYard1111();
        try {
            // Create QC and AGV
            VesselDataLayoutFor3C.create3cBerthsWithBollards();
            qcChe = ControlTestUtils.initQcChe(QC_NAME, QC_NAME + "TP");
            _agv01Gkey = ControlTestUtils.initAgvChe(AGV01).getCheGkey();
            _agv02Gkey = ControlTestUtils.initAgvChe(AGV02).getCheGkey();
            _agv03Gkey = ControlTestUtils.initAgvChe(AGV03).getCheGkey();
            _agv04Gkey = ControlTestUtils.initAgvChe(AGV04).getCheGkey();
            _agv05Gkey = ControlTestUtils.initAgvChe(AGV05).getCheGkey();
            _agv06Gkey = ControlTestUtils.initAgvChe(AGV06).getCheGkey();
            PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            assertNotNull(qcPow);
            assertNotNull(qcChe);
        } finally {
            endHibernate();
        }
        // Loaded between sessions; the second session then asserts the vessel class has a bin
        // model before creating the visit, which needs it.
        VesselTestUtils.loadShipBinModelForVesselClass(VESSEL_CLASS_ID, SHIP_FILE_LOCATION);

        startHibernateAtYard1111();
        try {
            VesselTestUtils.assertVesselClassHasBinModel(VESSEL_CLASS_ID);
            // Create the visit, advance it to working, then berth it; later steps act on the visit
            // that the earlier ones produced.
            ControlLoadDischargeTestUtils.createTestVesselVisit(CVID, VESSEL_CLASS_ID, "HANJIN");
            ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(CVID);
            // Berth the vessel at Starboard
            berthVesselStarboard(CVID);
        } finally {
            endHibernate();
        }
    }

    /**
     * Dispatches the QC assignment for the unit and lifts it off the AGV on to the given trolley position, then
     * asserts that the work instruction is put underway.
     *
     * @return the gkey of the dispatched work assignment
     * @throws BizViolation
     */
    protected Long performLiftFromAgv(Long inWiGkey, String inUnitId, String inTrolleyPosition) throws BizViolation {
        // Dispatch runs in its own session, the lift off the AGV in a second and the move-stage
        // check in a third, so the assertion reads what the lift committed; the returned gkey is
        // what later helpers such as performPortalToPlatformMove take.
        Long waGkey = dispatchQcAssignment(inUnitId);
        startHibernateAtYard1111();
        try {
            peformLiftOffAgv(waGkey, inUnitId, inTrolleyPosition);
        } finally {
            endHibernate();
        }
        assertWiMoveStage(inWiGkey, WiMoveStageEnum.PUT_UNDERWAY);
        return waGkey;
    }

    /**
     * Reloads the work instruction by gkey in a fresh session and compares its current move stage
     * with the expected one.
     */
    protected void assertWiMoveStage(Long inWiGkey, WiMoveStageEnum inExpectedMoveStage) {
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertEquals("Expecting the move stage of work instruction to be ", inExpectedMoveStage, wi.getWiMoveStage());
        } finally {
            endHibernate();
        }
    }

    protected void peformLiftOffAgv(Long inWaGkey, String inUnitId, String inTrolleyPosition) throws BizViolation {
        // Caller must hold an open session. The previous position is the fixed string
        // "AGV.AGV501.C.F" and the lift mode SINGLE whichever AGV carried the unit; the current
        // position is the trolley position from the caller.
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        _qcTasks.processQcKnownCntrHandled(wa, getUnitRef(inUnitId), "100", getEciPositionFor("AGV.AGV501.C.F"),
                getEciPositionFor(inTrolleyPosition), EciCraneLiftMode.SINGLE, null, ArgoUtils.timeNow());
    }

    protected Long dispatchQcAssignment(String inUnitId) {
        // Dispatches a QC assignment for the unit's reference and immediately reports the
        // container as on the QC, both in one session; a BizViolation from either call is turned
        // into a test failure.
        startHibernateAtYard1111();
        WorkAssignment wa = null;
        try {
            wa = getControlDispatcher().dispatchQcAssignment(getQcChe(), getUnitRef(inUnitId), "100", inUnitId,
                    null, null, ArgoUtils.timeNow());
            _qcTasks.processQcKnownCntrOnQc(wa, getUnitRef(inUnitId), "100", ArgoUtils.timeNow());
        } catch (BizViolation inBizViolation) {
            failOnException("Failed to dispatch QC ", inBizViolation);
        } finally {
            endHibernate();
        }
        return wa.getWorkassignmentGkey();
    }

    protected void performPortalToPlatformMove(Long inWaGkey, String inUnitId, String inPlatformPosition) throws BizViolation {
        // The previous position is fixed at QC_PORTAL_CENTER, so this helper only covers moves
        // that start at the portal centre; the platform position becomes the unit's new location.
        performQcKnownContainerHandled(inWaGkey, inUnitId, QC_PORTAL_CENTER, inPlatformPosition);

        startHibernateAtYard1111();
        try {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            // Takes the first work instruction of the assignment, so for an assignment with
            // several instructions only that one's unit is checked.
            WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);
            UnitFacilityVisit ufv = wi.getWiUfv();
            assertTrue("UFV's last known position should be platform position " + ufv.getUfvLastKnownPosition(), ufv.getUfvLastKnownPosition().isQcPlatformPosition());
        } finally {
            endHibernate();
        }
    }

    protected void performMainLiftFromPlatform(Long inWaGkey, String inUnitId, String inPlatformPosition, String inMainTrolleyPosition) throws BizViolation {
        // The previous position is the platform and the current one the main trolley; afterwards
        // the unit's last known position must still be a platform position whose bin is non-null
        // and is a StackBlock.
        performQcKnownContainerHandled(inWaGkey, inUnitId, inPlatformPosition, inMainTrolleyPosition);

        startHibernateAtYard1111();
        try {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);
            UnitFacilityVisit ufv = wi.getWiUfv();
            LocPosition ufvLastKnownPos = ufv.getUfvLastKnownPosition();

            assertNotNull("Pos bin should not be null for ", ufvLastKnownPos.getPosBin());
            assertTrue("UFV's last known position should be platform position " + ufvLastKnownPos, ufvLastKnownPos.isQcPlatformPosition());
            assertTrue("UFV's last known position platform block", AbstractBin.isBinInstanceOf(ufvLastKnownPos.getPosBin(), StackBlock.class));
        } finally {
            endHibernate();
        }
    }

    /**
     * Identifies the container and then lands the main spreader on the given vessel position. Asserts that the unit
     * is at a vessel position and the work instruction is complete.
     *
     * @throws BizViolation
     */
    protected void identifyAndMainSetOnVessel(Long inWaGkey, String inUnitId,
                                              String inMainTrolleyPosition, String inVesselPos) throws BizViolation {
        // Identification and the set on the vessel run in separate sessions, then a third session
        // checks that the unit is at a vessel position and the first work instruction is COMPLETE.
        identify(inWaGkey, inUnitId);
        performMainSetOnVessel(inWaGkey, inUnitId, inMainTrolleyPosition, inVesselPos);
        startHibernateAtYard1111();
        try {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);
            UnitFacilityVisit ufv = wi.getWiUfv();
            LocPosition ufvLastKnownPos = ufv.getUfvLastKnownPosition();
            assertTrue("UFV's last known position should be vessel position " + ufvLastKnownPos, ufv.getUfvLastKnownPosition().isVesselPosition());
            assertEquals("Work instruction's move stage should be ", WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        } finally {
            endHibernate();
        }
    }

    /**
     * Lands the main spreader on the vessel. The six digit vessel position is split into pairs and formatted as an
     * ECI vessel position.
     *
     * @throws BizViolation
     */
    protected void performMainSetOnVessel(Long inWaGkey, String inUnitId, String inMainTrolleyPosition, String inVesselPos) throws BizViolation {
        // StringUtils.length gives 0 for null, so a null or wrong-length slot fails this assert
        // before substring is reached.
        assertEquals(6, StringUtils.length(inVesselPos));
        // For "110382" the pairs are "11", "03" and "82", giving "VESSEL.VV64025.11.03.82" as the
        // current position.
        String destPosEciFormat = String.format(VESSEL_POS_ECI_FORMAT, CVID, inVesselPos.substring(0, 2),
                inVesselPos.substring(2, 4), inVesselPos.substring(4, 6));
        performQcKnownContainerHandled(inWaGkey, inUnitId, inMainTrolleyPosition, destPosEciFormat);
    }

    /**
     * Shared by the portal, platform and vessel helpers. The lift mode comes from the hoist and
     * spreader parts of the previous position as read by AutoDbEciPositionAdapter; when no mode
     * can be found an error is logged and SINGLE is used so the event is still sent.
     */
    private void performQcKnownContainerHandled(Long inWaGkey, String inUnitId, String inPrevPos, String inCurrentPos) throws BizViolation {
        startHibernateAtYard1111();
        try {
            IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(ContextHelper.getThreadUserContext(), inPrevPos);
            EciCraneLiftMode liftMode = CommonEciPositionAdapter.getEciCraneLiftMode(adapter.getHoistPosition(), adapter.getSpreaderPosition());
            if (liftMode == null) {
                LOGGER.error("performQcKnownContainerHandled failed to discover LiftMode from " + inPrevPos);
                liftMode = EciCraneLiftMode.SINGLE;
            }
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            _qcTasks.processQcKnownCntrHandled(wa, getUnitRef(inUnitId), "100", getEciPositionFor(inPrevPos),
                    getEciPositionFor(inCurrentPos), liftMode, null, ArgoUtils.timeNow());
        } finally {
            endHibernate();
        }
    }

    /**
     * Reports the container as identified under its own unit id, with lift mode SINGLE and the
     * remaining optional arguments null.
     */
    private void identify(Long inWaGkey, String inUnitId) throws BizViolation {
        startHibernateAtYard1111();
        try {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            _qcTasks.processQcKnownCntrIdentified(wa, getUnitRef(inUnitId), "100", inUnitId,
                    null, null, EciCraneLiftMode.SINGLE, null);
        } finally {
            endHibernate();
        }
    }

    /**
     * For UNIT_1 this gives "QC64NCCU1286092-REF"; the same reference is passed to dispatch,
     * on-QC, handled and identified calls for that unit.
     */
    private static String getUnitRef(String inUnitId) {
        return QC_NAME + inUnitId + "-REF";
    }


    /**
     * Purge, point-of-work lookup, planning and EMT generation each run in their own session.
     * Units 1, 2, 3, 14, 23 and 24 are planned singly, with only unit 3 door AFT, and the pairs
     * 4/5, 6/7, 8/9, 10/11, 12/13, 15/16, 17/18, 19/20 and 21/22 are twinned.
     */
    protected void setupTestPlans() throws BizViolation {
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();
        PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(getQcChe().getCheId(), ContextHelper.getThreadYard());
        assertNotNull(qcPow);
        endHibernate();

        startHibernateAtYard1111();
        _wi1 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_1, "2200", null, DEST_1, DoorDirectionEnum.FWD, true));
        // The queue of the first plan is taken as the queue for EMT generation at the end of the
        // method.
        wq = _wi1.getWiWorkQueue();
        _wi2 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_2, "2200", null, DEST_2, DoorDirectionEnum.FWD, true));
        _wi3 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_3, "2200", null, DEST_3, DoorDirectionEnum.AFT, true));
        _wi4 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_4, "2200", null, DEST_4, DoorDirectionEnum.FWD, true));
        _wi5 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_5, "2200", null, DEST_5, DoorDirectionEnum.FWD, true));
        // Both members of a pair are flagged for a twin put before twinUpPlans links them; the
        // same three steps repeat for each pair below.
        _wi4.updateWiTwinIntendedPut(true);
        _wi5.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi4, _wi5);
        _wi6 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_6, "2200", null, DEST_6, DoorDirectionEnum.FWD, true));
        _wi7 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_7, "2200", null, DEST_7, DoorDirectionEnum.FWD, true));
        _wi6.updateWiTwinIntendedPut(true);
        _wi7.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi6, _wi7);
        _wi8 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_8, "2200", null, DEST_8, DoorDirectionEnum.FWD, true));
        _wi9 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_9, "2200", null, DEST_9, DoorDirectionEnum.FWD, true));
        _wi8.updateWiTwinIntendedPut(true);
        _wi9.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi8, _wi9);
        _wi10 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_10, "2200", null, DEST_10, DoorDirectionEnum.FWD, true));
        _wi11 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_11, "2200", null, DEST_11, DoorDirectionEnum.FWD, true));
        _wi10.updateWiTwinIntendedPut(true);
        _wi11.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi10, _wi11);
        _wi12 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_12, "2200", null, DEST_12, DoorDirectionEnum.FWD, true));
        _wi13 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_13, "2200", null, DEST_13, DoorDirectionEnum.FWD, true));
        _wi12.updateWiTwinIntendedPut(true);
        _wi13.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi12, _wi13);
        _wi14 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_14, "2200", null, DEST_14, DoorDirectionEnum.FWD, true));
        _wi15 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_15, "2200", null, DEST_15, DoorDirectionEnum.FWD, true));
        _wi16 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_16, "2200", null, DEST_16, DoorDirectionEnum.FWD, true));
        _wi15.updateWiTwinIntendedPut(true);
        _wi16.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi15, _wi16);
        _wi17 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_17, "2200", null, DEST_17, DoorDirectionEnum.FWD, true));
        _wi18 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_18, "2200", null, DEST_18, DoorDirectionEnum.FWD, true));
        _wi17.updateWiTwinIntendedPut(true);
        _wi18.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi17, _wi18);
        _wi19 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_19, "2200", null, DEST_19, DoorDirectionEnum.FWD, true));
        _wi20 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_20, "2200", null, DEST_20, DoorDirectionEnum.FWD, true));
        _wi19.updateWiTwinIntendedPut(true);
        _wi20.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi19, _wi20);
        _wi21 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_21, "2200", null, DEST_21, DoorDirectionEnum.FWD, true));
        _wi22 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_22, "2200", null, DEST_22, DoorDirectionEnum.FWD, true));
        _wi21.updateWiTwinIntendedPut(true);
        _wi22.updateWiTwinIntendedPut(true);
        ControlTestUtils.twinUpPlans(_wi21, _wi22);
        _wi23 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow,
                new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_23, "2200", null, DEST_23, DoorDirectionEnum.FWD, true));
        _wi24 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow,
                new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_24, "2200", null, DEST_24, DoorDirectionEnum.FWD, true));

        // Stock containers with Hazards
        final Hazards hazards1 = Hazards.createHazardsEntity();
        // Units 23 and 24 are given one hazard item each, under different IMDG classes, so they
        // carry dangerous goods while the other units carry none.
        hazards1.addHazardItem(ImdgClass.IMDG_41, "1432");
        final Hazards hazards2 = Hazards.createHazardsEntity();
        hazards2.addHazardItem(ImdgClass.IMDG_11, "1043");
        UnitFacilityVisit ufv23 = _wi23.getWiUfv();
        // ensureGoods supplies the unit's goods record so the hazards can be attached to it.
        final GoodsBase goodsBase1 = ufv23.getUfvUnit().ensureGoods();
        goodsBase1.attachHazards(hazards1);
        UnitFacilityVisit ufv24 = _wi24.getWiUfv();
        final GoodsBase goodsBase2 = ufv24.getUfvUnit().ensureGoods();
        goodsBase2.attachHazards(hazards2);

        // The planning session is ended first, so EMTs are generated in a new session that sees
        // the committed plans and their queue.
        endHibernate();
        startHibernateAtYard1111();
        ControlLoadDischargeTestUtils.generateEmtsForWq(wq, 2);
        endHibernate();
    }

    /**
     * Plans a single unit 25, three tandem pairs 26/27, 28/29 and 30/31 from planTandemLoad, and a
     * single unit 32, all door AFT, then sets move stages in the same session before generating
     * EMTs in a later one.
     */
    protected void setupTandemTestPlans() throws BizViolation {
        startHibernateAtYard1111();
        try {
            PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(getQcChe().getCheId(), ContextHelper.getThreadYard());
            assertNotNull(qcPow);
            _wi25 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_25, "4200", null, DEST_25, DoorDirectionEnum.AFT, true));
            // The queue of _wi25 drives the EMT generation at the end of this method.
            wq = _wi25.getWiWorkQueue();
            Serializable[] tandemPlans2627 = ControlLoadDischargeTestUtils.planTandemLoad(CVID, QC_NAME, UNIT_26, UNIT_27, DEST_26, DEST_27);
            // planTandemLoad returns the keys of the two planned work instructions; index 0 and
            // index 1 are loaded into the fields for the first and second unit of the pair.
            _wi26 = WorkInstruction.hydrate(tandemPlans2627[0]);
            _wi27 = WorkInstruction.hydrate(tandemPlans2627[1]);

            Serializable[] tandemPlans2829 = ControlLoadDischargeTestUtils.planTandemLoad(CVID, QC_NAME, UNIT_28, UNIT_29, DEST_28, DEST_29);
            _wi28 = WorkInstruction.hydrate(tandemPlans2829[0]);
            _wi29 = WorkInstruction.hydrate(tandemPlans2829[1]);


            Serializable[] tandemPlans3031 = ControlLoadDischargeTestUtils.planTandemLoad(CVID, QC_NAME, UNIT_30, UNIT_31, DEST_30, DEST_31);
            _wi30 = WorkInstruction.hydrate(tandemPlans3031[0]);
            _wi31 = WorkInstruction.hydrate(tandemPlans3031[1]);

            _wi32 = ControlLoadDischargeTestUtils.planUnitLoad(CVID, qcPow, new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT_32, "4200", null, DEST_32, DoorDirectionEnum.AFT, true));
            //Mark the first USTD as completed to mimic having been moved
            updateWIMoveStage(_wi25.getWiGkey(), WiMoveStageEnum.COMPLETE);
            // Every other work instruction planned here is put at CARRY_UNDERWAY.
            updateWIMoveStage(_wi26.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi27.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            updateWIMoveStage(_wi28.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi29.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);


            updateWIMoveStage(_wi30.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi32.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        ControlLoadDischargeTestUtils.generateEmtsForWq(wq, 2);
        endHibernate();
    }

    /**
     * Plans four quad loads of four units each, leaving out unit 14, and sets every one of the
     * sixteen work instructions to CARRY_UNDERWAY before generating EMTs in a separate session.
     */
    protected void setupQuadTestPlans() throws BizViolation {
        startHibernateAtYard1111();
        try {
            PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(getQcChe().getCheId(), ContextHelper.getThreadYard());
            assertNotNull(qcPow);
            // Units and slots are matched by array index, and the four keys from planQuadLoad come
            // back in the same order as the units.
            String[] quadUnits = new String[] {UNIT_4, UNIT_5, UNIT_6, UNIT_7};
            String[] quadPos = new String[] {DEST_4, DEST_5, DEST_6, DEST_7};
            Serializable[] quadMoves = ControlLoadDischargeTestUtils.planQuadLoad(CVID, QC_NAME, quadUnits, quadPos);
            _wi4 = WorkInstruction.hydrate(quadMoves[0]);
            _wi5 = WorkInstruction.hydrate(quadMoves[1]);
            _wi6 = WorkInstruction.hydrate(quadMoves[2]);
            _wi7 = WorkInstruction.hydrate(quadMoves[3]);
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            quadUnits = new String[] {UNIT_8, UNIT_9, UNIT_10, UNIT_11};
            quadPos = new String[] {DEST_8, DEST_9, DEST_10, DEST_11};
            quadMoves = ControlLoadDischargeTestUtils.planQuadLoad(CVID, QC_NAME, quadUnits, quadPos);
            _wi8 = WorkInstruction.hydrate(quadMoves[0]);
            _wi9 = WorkInstruction.hydrate(quadMoves[1]);
            _wi10 = WorkInstruction.hydrate(quadMoves[2]);
            _wi11 = WorkInstruction.hydrate(quadMoves[3]);
            updateWIMoveStage(_wi8.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi9.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            // The third quad takes units 12, 13, 15 and 16, skipping 14 and its slot.
            quadUnits = new String[] {UNIT_12, UNIT_13, UNIT_15, UNIT_16};
            quadPos = new String[] {DEST_12, DEST_13, DEST_15, DEST_16};
            quadMoves = ControlLoadDischargeTestUtils.planQuadLoad(CVID, QC_NAME, quadUnits, quadPos);
            _wi12 = WorkInstruction.hydrate(quadMoves[0]);
            _wi13 = WorkInstruction.hydrate(quadMoves[1]);
            _wi15 = WorkInstruction.hydrate(quadMoves[2]);
            _wi16 = WorkInstruction.hydrate(quadMoves[3]);
            updateWIMoveStage(_wi12.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi13.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi15.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi16.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            quadUnits = new String[] {UNIT_17, UNIT_18, UNIT_19, UNIT_20};
            quadPos = new String[] {DEST_17, DEST_18, DEST_19, DEST_20};
            quadMoves = ControlLoadDischargeTestUtils.planQuadLoad(CVID, QC_NAME, quadUnits, quadPos);
            _wi17 = WorkInstruction.hydrate(quadMoves[0]);
            _wi18 = WorkInstruction.hydrate(quadMoves[1]);
            _wi19 = WorkInstruction.hydrate(quadMoves[2]);
            _wi20 = WorkInstruction.hydrate(quadMoves[3]);
            updateWIMoveStage(_wi17.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi18.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi19.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi20.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            // The queue is read from the last planned work instruction of the last quad.
            wq = _wi20.getWiWorkQueue();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        ControlLoadDischargeTestUtils.generateEmtsForWq(wq, 2);
        endHibernate();
    }


    /**
     * Requires an open session; loads the work instruction by gkey, changes its move stage, asks
     * Hibernate to update it and returns it to the caller.
     */
    protected WorkInstruction updateWIMoveStage(long inWIGkey, WiMoveStageEnum inWiMoveStage) {
        WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWIGkey);
        wi.updateWiMoveStage(inWiMoveStage);
        _hibernateApi.update(wi);
        return wi;
    }

    /**
     * Assert sequence numbers and positions for both USTDs in the swap
     */
    protected void assertSequencesAndPositions(@NotNull final Long inWiGkey1,
                                               @NotNull final Long inExpectedWISequence,
                                               @NotNull final String inExpectedWIPosition,
                                               @Nullable final Long inWiGkey2,
                                               final Long inExpectedCandidateSequence,
                                               final String inExpectedCandidatePosition) {
        // Runs in one yard session; throwIfError rethrows anything raised in the lambda, assertion
        // failures included, so they fail the test. Slots are compared through getPosSlot, and the
        // second work instruction is checked only when its gkey is non-null.
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey1);
            assertEquals("WI has unexpected sequence number.", inExpectedWISequence, wi1.getWiSequence());
            assertEquals("WI has unexpected position.", inExpectedWIPosition, wi1.getWiPosition().getPosSlot());
            if (inWiGkey2 != null) {
                final WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey2);
                assertEquals("Candidate WI has unexpected sequence number.", inExpectedCandidateSequence, wi2.getWiSequence());
                assertEquals("Candidate WI has unexpected position.", inExpectedCandidatePosition, wi2.getWiPosition().getPosSlot());
            }
        }).throwIfError();
    }

    /**
     * Asserts two WIs are still paired with the expected sequence numbers
     */
    protected void assertSequencesAndPair(@NotNull final Long inWiGkey1,
                                          @NotNull final Long inExpectedWISequence,
                                          @Nullable final Long inWiGkey2,
                                          final Long inExpectedCandidateSequence) {
        // Besides the sequence numbers, the first work instruction must twin with NEXT and the
        // second with PREV, which is how an unbroken pair is recognised.
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey1);
            final WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey2);
            assertEquals("WI has unexpected sequence number.", inExpectedWISequence, wi1.getWiSequence());
            assertTrue("WI is pair was broken:", wi1.getWiTwinWith() == TwinWithEnum.NEXT);
            assertEquals("Candidate WI has unexpected sequence number.", inExpectedCandidateSequence, wi2.getWiSequence());
            assertTrue("WI is pair was broken:", wi2.getWiTwinWith() == TwinWithEnum.PREV);
        }).throwIfError();
    }

    /**
     * Asserts two WIs are still tandem-paired with the expected sequence numbers and positions
     */
    protected void assertSequencesAndTandemPair(@NotNull final Long inWiGkey1,
                                                @NotNull final Long inExpectedWISequence,
                                                @NotNull final String inPos1,
                                                @NotNull final Long inWiGkey2,
                                                @NotNull final Long inExpectedCandidateSequence,
                                                @NotNull final String inPos2) {
        // The pair counts as tandem only if the first is flagged tandem with next, the second
        // tandem with previous, and each appears in the other's tandem set; both slots are checked
        // as well.
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey1);
            final WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey2);
            final Set<WorkInstruction> tandemSetForWi1 = wi1.getOtherWorkInstructionsInTandemSet();
            final Set<WorkInstruction> tandemSetForWi2 = wi2.getOtherWorkInstructionsInTandemSet();
            assertEquals("WI has unexpected sequence number.", inExpectedWISequence, wi1.getWiSequence());
            assertTrue("WI tandem flag is broken:", wi1.getWiIsTandemWithNext());
            assertTrue("WI is not in the tandem set", tandemSetForWi1.contains(wi2));
            assertEquals("WI has unexpected position.", inPos1, wi1.getWiPosition().getPosSlot());
            assertEquals("Candidate WI has unexpected sequence number.", inExpectedCandidateSequence, wi2.getWiSequence());
            assertTrue("WI tandem flag is broken:", wi2.getWiIsTandemWithPrevious());
            assertTrue("WI is not in the tandem set", tandemSetForWi2.contains(wi1));
            assertEquals("Candidate WI has unexpected position.", inPos2, wi2.getWiPosition().getPosSlot());
        }).throwIfError();
    }

    /*
     * test utility methods..
     */

    /**
     * Asserts on the POD of the projected unit of the WI must match with the given routing point.
     */
    protected void assertProjectedPodMatches(@NotNull final Long inWiGkey, String inRoutingPoint) {
        // An empty or null routing point expects the unit's projected POD to be null; otherwise
        // the routing point must exist and must equal the projected POD.
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            final UnitFacilityVisit ufv = wi.getWiUfv();
            RoutingPoint routingPoint = null;
            if (StringUtils.isNotEmpty(inRoutingPoint)) {
                routingPoint = getRoutingPoint(inRoutingPoint);
                assertNotNull(routingPoint);
            }
            assertEquals("Expecting projected POD to be ", routingPoint, ufv.getUfvUnit().getUnitRouting().getRtgProjectedPOD());
        }).throwIfError();
    }

    protected void assertSwapServiceEventExists(@NotNull final Long inWiGkey) {
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            final Unit unit = wi.getWiUfv().getUfvUnit();
            // The event is looked up by the QC it was applied to and by the work instruction's
            // primary equipment id as related entity id; its related entity gkey must then be the
            // unit's gkey.
            final Event serviceEvent = findFirstEventForRelatedEntity(EventEnum.VESSEL_LOAD_SWAP, getQcChe(), wi.getPrimaryEqId());
            assertNotNull("Expecting to find a VESSEL_LOAD_SWAP event for " + unit, serviceEvent);
            assertEquals("Expecting the related entity to be ", unit.getUnitGkey(), serviceEvent.getEvntRelatedEntityGkey());
        }).throwIfError();
    }

    protected void assertNoSwapServiceEvent(@NotNull final Long inWiGkey) {
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            wi.getWiUfv().getUfvUnit();
            // Checks that no VESSEL_LOAD_SWAP event exists for the QC at all, not only for this
            // work instruction, so any earlier swap in the same test makes it fail.
            final Event serviceEvent = findFirstEventForSuccessfulLoadSwap();
            assertNull("Expecting to not find an event ", serviceEvent);
        }).throwIfError();
    }

    protected void assertSwapFailedServiceEventExists(@NotNull final Long inWiGkey, @NotNull final PropertyKey inExpectedFailureReason) {
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            final Unit unit = wi.getWiUfv().getUfvUnit();
            final Event serviceEvent = findFirstEventForRelatedEntity(EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED, getQcChe(), wi.getPrimaryEqId());
            assertNotNull("Expecting to find a VESSEL_LOAD_SWAP_NOT_ALLOWED event for " + unit, serviceEvent);
            assertEquals("Expecting the related entity to be ", unit.getUnitGkey(), serviceEvent.getEvntRelatedEntityGkey());
            // The failure reason is read from the event's LOAD_SWAP_FAILURE_MESSAGE field change
            // and compared by property key.
            EventFieldChange fc = getFieldChange(serviceEvent, ControlBizMetafield.LOAD_SWAP_FAILURE_MESSAGE);
            assertNotNull("Expecting the failure message field change", fc);
            assertEquals("Expecting the exception to be ", inExpectedFailureReason.getKey(), fc.getNewVal());
        }).throwIfError();
    }

    /**
     * Scans the event's field changes and returns the first whose metafield id equals the given
     * one, or null if none matches or the set is empty.
     */
    private static EventFieldChange getFieldChange(@NotNull Event inEvent, @NotNull MetafieldId inMetafieldId) {
        Set<EventFieldChange> fieldChanges = inEvent.getEvntFieldChanges();
        for (EventFieldChange fc : fieldChanges) {
            if (inMetafieldId.equals(fc.getMetafieldId())) {
                return fc;
            }
        }
        return null;
    }

    protected void assertNoSwapFailedEventExists(@NotNull final Long inWiGkey) {
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            // Fails if even one VESSEL_LOAD_SWAP_NOT_ALLOWED event exists for the QC and this work
            // instruction's primary equipment id.
            assertNull("Not expecting to find any event ", findFirstEventForRelatedEntity(EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED,
                    getQcChe(), wi.getPrimaryEqId()));
        }).throwIfError();
    }

    /**
     * The event type must exist for the enum key. The query matches entity class, primary key,
     * related entity id and event type, sorts by ascending event gkey and keeps one row, so it
     * returns the earliest matching event, or null when none exists.
     */
    protected Event findFirstEventForRelatedEntity(@NotNull final EventEnum inEventEnum, @NotNull final Serviceable inTargetServiceable, @NotNull String inRelatedEntityId) {
        EventType eventType = EventType.findEventType(inEventEnum.getKey());
        assertNotNull(eventType);
        DomainQuery dq = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inTargetServiceable.getLogicalEntityType()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inTargetServiceable.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_ID, inRelatedEntityId))
                .addDqOrdering(Ordering.asc(ServicesField.EVNT_GKEY))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, eventType.getEvnttypeGkey()));
        dq.setDqMaxResults(1);
        dq.setRequireTotalCount(false);
        List<Event> events = _hibernateApi.findEntitiesByDomainQuery(dq);
        if (events != null && !events.isEmpty()) {
            return events.get(0);
        }
        return null;
    }

    protected Event findFirstEventForSuccessfulLoadSwap() {
        return findFirstEventByType(EventEnum.VESSEL_LOAD_SWAP);
    }

    /**
     * Delegates to the eventManager bean, using the current QC che from getQcChe as the target.
     */
    protected Event findFirstEventByType(@NotNull EventEnum inEventEnum) {
        EventType eventType = EventType.findEventType(inEventEnum.getKey());
        final EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
        return eventManager.getFirstEventByType(eventType, getQcChe());
    }

    /**
     * Use this method for setting up flex-mty load plans. This sets the routing-point to be the projected pod on unit
     * and then morphs the category to MTY. The WI's POD is not touched.
     */
    protected void setUfvForFlexMtyLoading(@NotNull final Long inWiGkey, String inRoutingPoint) {
        // Sets the unit's projected POD to the routing point and its freight kind to MTY in one
        // session; the routing point must exist or the assert inside getRoutingPoint fails.
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            UnitFacilityVisit ufv = wi.getWiUfv();
            final RoutingPoint routingPoint = getRoutingPoint(inRoutingPoint);
            final Unit unit = ufv.getUfvUnit();
            unit.setFieldValue(UnitField.UNIT_RTG_PROJ_POD, routingPoint);
            unit.setFieldValue(UnitField.UNIT_FREIGHT_KIND, FreightKindEnum.MTY);
        }).throwIfError();
    }

    /**
     * Looks the routing point up by id and fails the test rather than returning null.
     */
    protected static RoutingPoint getRoutingPoint(@NotNull final String inRoutingPoint) {
        RoutingPoint rp = RoutingPoint.findRoutingPoint(inRoutingPoint);
        assertNotNull(rp);
        return rp;
    }

    /**
     * Creates or updates a Groovy library extension named FlexibleLoadSwapConfiguration at the
     * facility scope of the test user context, with its source read from the given test file.
     */
    protected void overrideLoadSwapConfigAtFcy(String inSwapConfigOverrideFile) {
        UserContext ucFcy111 = getTestUserContextAtFcy111();
        ExtensionTestUtils.createOrUpdateExtensionAtGivenScope(ucFcy111, FrameworkExtensionTypes.LIBRARY.getTypeId(),
                ExtensionLanguageEnum.GROOVY, "FlexibleLoadSwapConfiguration",
                TestFileUtils.getFileContentsAsString(inSwapConfigOverrideFile),
                ucFcy111.getScopeCoordinate());
    }

    /**
     * Deletes the same facility-scope extension so later tests fall back to the default swap
     * configuration.
     */
    protected void resetToDefaultLoadSwapConfig() {
        UserContext ucFcy111 = getTestUserContextAtFcy111();
        ExtensionTestUtils.deleteExtension(ucFcy111, "FlexibleLoadSwapConfiguration", ucFcy111.getScopeCoordinate(), false);
    }

    /**
     * Both toggles write one inventory setting through updateFlexMtyLoadingSetting.
     */
    protected void enableFlexMtyLoadingSetting() {
        updateFlexMtyLoadingSetting(true);
    }

    protected void disableFlexMtyLoadingSetting() {
        updateFlexMtyLoadingSetting(false);
    }

    /**
     * qcChe must have been set by performOneTimeSetup; the che is reloaded by primary key so it
     * belongs to the current session.
     */
    protected Che getQcChe() {
        return Che.hydrate(qcChe.getPrimaryKey());
    }

    // ---- Private utility methods ----

    private void updateFlexMtyLoadingSetting(boolean inEnable) {
        // Writes AUTOSTOW_ALLOW_REROUTING_EMPTIES in a yard session and rethrows any error raised
        // while doing so.
        sessionForYard1111().invokeRunnable(() -> setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, inEnable))
                .throwIfError();
    }


    /**
     * Berths the visit at "DS1" on the starboard side between the fore and aft bollards and
     * offsets declared at the top of the class.
     */
    private static void berthVesselStarboard(@NotNull String inCvId) {
        ControlLoadDischargeTestUtils.berthVessel(inCvId, "DS1",
                FORE_BOLLARD_NAME_STARBOARD, FORE_BOLLARD_OFFSET_STARBOARD, AFT_BOLLARD_NAME_STARBOARD, AFT_BOLLARD_OFFSET_STARBOARD,
                BerthSideTypeEnum.STARBOARD);
    }

}
