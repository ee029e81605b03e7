/*
 * Builds a twin-load test scenario in which two yard units are fetched by one or two ASCs, carried
 * together by one AGV to a single QC, and planned for loading onto vessel C11. A factory fills in
 * the default names and positions through populateWitDefaultValues. resetImpl then creates the
 * CHEs and the point of work in initYardAndChes, and the units and their load work instructions in
 * initUnits; initUnits needs the QC and carry CHE made first. Flags from the base class decide
 * whether the two work instructions are twinned or linked as a tandem. During a test,
 * initiateQcMove reports the AGV's trip to the QC, and qcLiftContainerOffAgv reports the QC
 * lifting whichever unit the assignment carries.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import junit.framework.Assert;

/**
 * Provides data for carrying 2 units from ASC stowage positions, by default in the same block,
 * that are delivered by one AGV to twin slots on the QC and loaded to the vessel.
 */
public class BasicVesselTwinLoadJobTestData extends BaseTwinCntrMoveTestData {

    /**
     * The unit ids also feed QC_REF_1_ID and QC_REF_2_ID below, so the first unit's reference
     * becomes QC101_TEST0000011_REF.
     */
    public static final String UNIT_1_ID = "TEST0000011";
    public static final String UNIT_2_ID = "TEST0000012";

    /**
     * These are the default yard slots of the two units; getTwinLoadDataFromDiffBlocks replaces
     * the second with a slot in block 02ASC.
     */
    public static final String ORIGIN_1 = "010111.1";
    public static final String ORIGIN_2 = "010133.1";
    /**
     * Each vessel slot must have at least six characters, because AUTODB_POS_1_DESTINATION and
     * AUTODB_POS_2_DESTINATION split it into three two-character parts when the class is
     * initialized.
     */
    public static final String DESTINATION_1 = "010282";
    public static final String DESTINATION_2 = "030282";

    /**
     * One ASC name is used for both fetches by default, which makes initYardAndChes share a single
     * fetch CHE key.
     */
    public static final String FETCH_CHE_NAME = "ASC01";
    public static final String PUT_CHE_NAME = "QC101";
    public static final String CARRY_CHE_NAME = "AGV01";


    public static final String ASC_STOWAGE_BLOCK_NAME = "01ASC";
    public static final String ASC_WSTZ_BLOCK_NAME = "01WS";
    public static final String ASC_WSTZ_SLOT = "010421.1";

    public static final String DEST_CV_ID = "C11";

    public static final String LOC_SLOT_1_QC_PLATFORM = "QC101WL.1";
    public static final String LOC_SLOT_2_QC_PLATFORM = "QC101WH.1";
    public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC101";
    public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC101";
    /**
     * The AGV slot names are reused in AUTODB_POS_1_AGV and AUTODB_POS_2_AGV, giving AGV.AGV01.F.F
     * for the first unit.
     */
    public static final String LOC_SLOT_1_AGV = "AGV01.F.F";
    public static final String LOC_SLOT_2_AGV = "AGV01.R.F";
    public static final String LOC_SLOT_QC_TZ = "QC101T";


    /**
     * Evaluates to YARD.01ASC.1.011.1.
     */
    public static final String AUTODB_POS_1_ORIGIN = "YARD." + ASC_STOWAGE_BLOCK_NAME + ".1.011.1";

    @Override
    protected void resetImpl() throws BizViolation {
        initYardAndChes();
        initUnits();
    }

    @Override
    public void initYardAndChes() throws BizViolation {
        super.initYardAndChes();
        // These asserts require the CHE keys to be unset, so a second call on the same instance
        // fails here once the first call has stored them.
        Assert.assertNull(_fetchChe1Gkey);
        Assert.assertNull(_fetchChe2Gkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putChe1Gkey);
        Assert.assertNull(_putChe1Gkey);


        // Create fetch, put, and carry resources
        ControlTestUtils.purgeChes(getFetchChe1Name(), getCarryCheName(), getPutChe1Name());
        // The CHEs were purged just before, so reruns start without those from an earlier run;
        // only the new ASC's key is kept.
        _fetchChe1Gkey = ControlTestUtils.initAscBlockAndChe(getOrigin1AscBlockName(), getOrigin1AscBlockTzName(), null, getFetchChe1Name()).getCheGkey();

        // A second ASC gets its own block, otherwise both fetches share the first ASC
        if (!getFetchChe2Name().equals(getFetchChe1Name()))
        {
            ControlTestUtils.purgeChe(getFetchChe2Name());
            _fetchChe2Gkey = ControlTestUtils.initAscBlockAndChe(getOrigin2AscBlockName(), getOrigin2AscBlockTzName(), null, getFetchChe2Name()).getCheGkey();
        }
        else
        {
            // With the default single ASC name, both fetch keys hold the same CHE key.
            _fetchChe2Gkey = _fetchChe1Gkey;
        }

        // The carry CHE is created as an AGV here, while resetCheStates reinitializes it with
        // getCarryCheKind().
        _carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();

        // The QC is created at the first destination's transfer-point slot, and its CHE object is
        // kept because its id is needed below to find the point of work.
        Che qcChe = ControlTestUtils.initQcChe(getPutChe1Name(), getDest1QcTp());
        _putChe1Gkey = qcChe.getCheGkey();

        // Twin and tandem loads here use one QC for both units, so put CHE names that differ are
        // rejected as a programming failure instead of creating a second QC.
        if (!getPutChe2Name().equals(getPutChe1Name())) {
            throw BizFailure.createProgrammingFailure(
                    String.format("The put che, that is QC, for twin/tandem load is different. " +
                    "First put che name [%s] Second put che name [%s]",
                    getPutChe1Name(), getPutChe2Name()));
        }
        _putChe2Gkey = _putChe1Gkey;

        // Let the carry CHE's pool own the QC's point of work and set its dispatch mode
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
        // getCarryChe() relies on the carry key stored above, so this step must follow the AGV's
        // creation.
        pow.setPointofworkOwnerPool(getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

    }


    /**
     * This redoes what initYardAndChes() does, for any modifications to Che states that are triggered by tests.
     *
     * @throws BizViolation
     */
    @Override
    public void resetCheStates() throws BizViolation {
        // Only the fetch and carry CHEs are reinitialized; the QC and its point of work keep the
        // state set in initYardAndChes. When both fetch names match, the same ASC is initialized
        // twice.
        ControlTestUtils.initAscChe(getFetchChe1Name());
        ControlTestUtils.initAscChe(getFetchChe2Name());
        ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
    }

    /**
     * Creates the 2 units in the yard and plans their load to the vessel through the QC.
     */
    @Override
    public void initUnits() throws BizViolation {
        // Create the units
        ControlTestUtils.purgeUnitAndRef(getUnit1Id(), getDest1QcRefId());
        // Each unit and its QC reference are purged before creation, so repeated resets create
        // them anew.
        ControlTestUtils.purgeUnitAndRef(getUnit2Id(), getDest2QcRefId());

        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(getUnit1Id(), "2200", getOrigin1());
        _uyv1Gkey = uyv1.getUyvGkey();
        UnitFacilityVisit ufv1 = uyv1.getUyvUfv();
        setContainer1Length(getUnitNominalLength(ufv1));
        _ufv1Gkey = ufv1.getUfvGkey();
        // Setup all allocations for the ASC block
        StackBlock theBlock = YardTestUtils.findStackBlock(getOrigin1AscBlockName());
        // Allocation groups are created only when the first origin block is found; otherwise both
        // units are left without them.
        if (theBlock != null) {
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, theBlock);
        }

        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(getUnit2Id(),
                "2200", getOrigin2());
        _uyv2Gkey = uyv2.getUyvGkey();
        UnitFacilityVisit ufv2 = uyv2.getUyvUfv();
        _ufv2Gkey = ufv2.getUfvGkey();
        setContainer1Length(getUnitNominalLength(ufv2));
        if (theBlock != null) {
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv2, theBlock);
        }
        // Plan the load of both units through the QC's point of work
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe1().getCheId(), ContextHelper.getThreadYard());
        // Both loads are planned through the same point of work, and their keys are stored for the
        // carry-instruction getters used later.
        WorkInstruction wi1 = ControlTestUtils.planUnitLoad(uyv1, getDest1CvId(), getDestination1(), pow, true);
        _carryWi1Gkey = wi1.getWiGkey();
        WorkInstruction wi2 = ControlTestUtils.planUnitLoad(uyv2, getDest2CvId(), getDestination2(), pow, true);
        _carryWi2Gkey = wi2.getWiGkey();

        // Twinning marks each instruction as an intended twin put before pairing the two plans.
        if (_twinPlan) {
            wi1.updateWiTwinIntendedPut(true);
            wi2.updateWiTwinIntendedPut(true);

            ControlTestUtils.twinUpPlans(wi1, wi2);
        }

        if (_tandemPlan) {
            // With _tandemIdx 1, wi1 is tandem with next and wi2 with both next and previous. With
            // 2, wi1 gets both and wi2 only previous. Any other value links just the pair, wi1 to
            // next and wi2 to previous.
            switch (_tandemIdx) {
                case 1:
                    wi1.updateWiIsTandemWithNext(true);
                    wi2.updateWiIsTandemWithNext(true);
                    wi2.updateWiIsTandemWithPrevious(true);
                    break;
                case 2:
                    wi1.updateWiIsTandemWithNext(true);
                    wi1.updateWiIsTandemWithPrevious(true);
                    wi2.updateWiIsTandemWithPrevious(true);
                    break;
                default:
                    wi1.updateWiIsTandemWithNext(true);
                    wi2.updateWiIsTandemWithPrevious(true);
                    break;
            }
            // The tandem flags are saved and flushed so later queries in the same session see
            // them.
            HibernateApi.getInstance().update(wi1);
            HibernateApi.getInstance().update(wi2);
            HibernateApi.getInstance().flush();
        }

	    // Clearing the carry work-assignment key keeps an earlier plan's assignment from carrying
	    // over; the AGV is then set as the intended CHE of both instructions.
	    _carryWaGkey = null;
        getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
        getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());

        // Create the transfer queue
        ControlTestUtils.findOrCreateTransferQueue();
    }

    /*
    * Initiates a QC move - drives the AGV to the QC if needed and returns the QC's work assignment.
    */
    @Override
    public WorkAssignment initiateQcMove(UnitYardVisit inUyv, Che inQcChe) throws BizViolation {


        // The unit's next instruction decides whether the AGV still has to be driven, and a null
        // result fails the test at once.
        WorkInstruction wiToDispatch = inUyv.getNextWorkInstruction();

        Assert.assertNotNull(wiToDispatch);

        // Unless the carry is already complete, report the AGV travelling to and arriving at the QC
        if(!WiMoveStageEnum.CARRY_COMPLETE.equals(wiToDispatch.getWiMoveStage())) {
            LOGGER.info("initiateQcMove(" + getPutChe1().getCheShortName() + ", " +
                    ControlUtils.describeWi(getCarryWi1()) + ", " + ControlUtils.describeWi(getCarryWi2()) + ")");

            // Three AGV events are reported in order: travel to the QC, leaving the origin, then
            // arrival at the first destination's transfer point given as an ECI position
            // (QCTP.QC101 by default).
            _agvTasks.processAhtTravelToQcToUnload(getCarryWaFromWi(), new Date());
            _agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());
            _agvTasks.processAhtAtQcToUnload(getCarryWaFromWi(), getEciPositionFor(getAutoDbPosDest1QcTp()),
                    new Date());
            // The flush writes the pending AGV changes before the QC assignment is looked up.
            HibernateApi.getInstance().flush();
        }
        // Find or create the QC work assignment for the WI
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(inQcChe, wiToDispatch);
        // The new assignment is flushed before it is returned, so callers' later queries find it.
        Assert.assertNotNull(wa);
        HibernateApi.getInstance().flush();
        return wa;

    }

    @Override
    public void qcLiftContainerOffAgv(WorkAssignment inQcWa) throws BizViolation {
        // Simulate the container information reported coming from the QC.
        if (ControlUtils.getWiOnQcWa(inQcWa).equals(getCarryWi1())) {
          // The instruction on the assignment picks the unit reported: its id, its AGV slot as the
          // from-position and its portal-trolley position as the to-position, with a single lift.
          _qcTasks.processQcKnownCntrHandled(inQcWa, getUnit1Id(),
                    null, getEciPositionFor(getAutoDbPos1Agv()),
                    getEciPositionFor(getAutoDbPosDest1QcPortalTrolley()),
                    EciCraneLiftMode.SINGLE, null, new Date());
        }
        else if (ControlUtils.getWiOnQcWa(inQcWa).equals(getCarryWi2())) {
            _qcTasks.processQcKnownCntrHandled(inQcWa, getUnit2Id(),
                    null, getEciPositionFor(getAutoDbPos2Agv()),
                    getEciPositionFor(getAutoDbPosDest2QcPortalTrolley()),
                    EciCraneLiftMode.SINGLE, null, new Date());
        }
        else {
            // An assignment for any other instruction fails the test with the assignment's
            // description.
            Assert.fail(inQcWa.describeWa() + " doesn't match any of the WIs in the data");
        }
    }

    /**
     * Starts from the defaults and moves the second unit to block 02ASC, served by ASC02. Because
     * the fetch names then differ, initYardAndChes builds a second block and ASC, so this must be
     * called before the data is reset.
     */
    public static BasicVesselTwinLoadJobTestData getTwinLoadDataFromDiffBlocks() {
        BasicVesselTwinLoadJobTestData twinData = getVesselTwinLoadJobTestData();
        twinData.setFetchChe2Name("ASC02");
        twinData.setOrigin2("020111.1");
        twinData.setOrigin2AscBlockName("02ASC");
        twinData.setOrigin2AscBlockTzName("02WS");
        twinData.setOrigin2TzPosition("020421.1");

        // The second unit's origin and transfer-zone positions are changed to match the new block.
        twinData.setAutoDbPos2Origin("YARD.02ASC.1.011.1");
        twinData.setAutoDbPosOrigin2WsTzSlot("WSTP.02WS.1");

        return twinData;
    }

    // Returns 2 units destined for the vessel, fetched by the same ASC and delivered to twin slots.
    public static BasicVesselTwinLoadJobTestData getVesselTwinLoadJobTestData() {
        BasicVesselTwinLoadJobTestData testData = new BasicVesselTwinLoadJobTestData();
        // Defaults are filled here, before any reset, because initYardAndChes and initUnits read
        // them through the getters.
        testData.populateWitDefaultValues();

        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // The superclass defaults are applied first and then overwritten. Both put names match, so
        // initYardAndChes passes its single-QC check.
        super.populateWitDefaultValues();

        setUnit1Id(UNIT_1_ID);
        setUnit2Id(UNIT_2_ID);
        setFetchChe1Name(FETCH_CHE_NAME);
        // A matching second fetch name makes initYardAndChes reuse the first ASC instead of
        // building another block.
        setFetchChe2Name(FETCH_CHE_NAME);
        setCarryCheName(CARRY_CHE_NAME);
        setPutChe1Name(PUT_CHE_NAME);
        setPutChe2Name(PUT_CHE_NAME);
        setOrigin1(ORIGIN_1);
        setOrigin2(ORIGIN_2);
        setDestination1(DESTINATION_1);
        setDestination2(DESTINATION_2);

        setOrigin1AscBlockName(ASC_STOWAGE_BLOCK_NAME);
        setOrigin1AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
        setOrigin2AscBlockName(ASC_STOWAGE_BLOCK_NAME);
        setOrigin2AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
        setOrigin1TzPosition(ASC_WSTZ_SLOT);
        setOrigin2TzPosition(ASC_WSTZ_SLOT);

        setDest1CvId(DEST_CV_ID);
        setDest2CvId(DEST_CV_ID);

        // The platform slots differ per unit, while the trolley and transfer-point names are
        // shared.
        setDest1QcPlatform(LOC_SLOT_1_QC_PLATFORM);
        setDest2QcPlatform(LOC_SLOT_2_QC_PLATFORM);

        setDest1QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
        setDest2QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);

        setDest1QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
        setDest2QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);

        setLocSlot1Agv(LOC_SLOT_1_AGV);
        setLocSlot2Agv(LOC_SLOT_2_AGV);

        setDest1QcTp(LOC_SLOT_QC_TZ);
        setDest2QcTp(LOC_SLOT_QC_TZ);

        // These constants are declared further down, but class initialization finishes before any
        // instance is populated, so they are already set here.
        setAutoDbPos1Origin(AUTODB_POS_1_ORIGIN);
        setAutoDbPos1Destination(AUTODB_POS_1_DESTINATION);

        setAutoDbPos2Origin(AUTODB_POS_2_ORIGIN);
        setAutoDbPos2Destination(AUTODB_POS_2_DESTINATION);

        setAutoDbPosOrigin1WsTzSlot(AUTODB_POS_WSTZ_SLOT);
        setAutoDbPosOrigin2WsTzSlot(AUTODB_POS_WSTZ_SLOT);

        setAutoDbPosDest1QcTp(AUTODB_POS_QC_TP);
        setAutoDbPosDest1QcTp(AUTODB_POS_QC_TP);

        setAutoDbPosDest1QcPlatform(AUTODB_POS_1_QC_PLATFORM);
        setAutoDbPosDest2QcPlatform(AUTODB_POS_2_QC_PLATFORM);

        setAutoDbPosDest1QcMainTrolley(AUTODB_POS_1_QC_MAIN_TROLLEY);
        setAutoDbPosDest2QcMainTrolley(AUTODB_POS_2_QC_MAIN_TROLLEY);

        setAutoDbPosDest1QcPortalTrolley(AUTODB_POS_1_QC_PORTAL_TROLLEY);
        setAutoDbPosDest2QcPortalTrolley(AUTODB_POS_2_QC_PORTAL_TROLLEY);

        setAutoDbPos1Agv(AUTODB_POS_1_AGV);
        setAutoDbPos2Agv(AUTODB_POS_2_AGV);

        setDest1QcRefId(QC_REF_1_ID);
        setDest2QcRefId(QC_REF_2_ID);

        setDest1QcTransId(QC_TRANS_ID);
        setDest2QcTransId(QC_TRANS_ID);
    }


    /**
     * DESTINATION_1 is split into two-character parts, so 010282 gives VESSEL.C11.01.02.82.
     */
    public static final String AUTODB_POS_1_DESTINATION = "VESSEL." + DEST_CV_ID + "." +
            DESTINATION_1.substring(0, 2) + "." + DESTINATION_1.substring(2, 4) + "." +
            DESTINATION_1.substring(4, 6);
    public static final String AUTODB_POS_WSTZ_SLOT = "WSTP.01WS.1";
    public static final String AUTODB_ASC1_POS_WSTZ_SLOT = "WSTP.01WS.1.041.1";
    public static final String AUTODB_ASC2_POS_WSTZ_SLOT = "WSTP.01WS.1.043.1";

    /**
     * Evaluates to YARD.01ASC.3.013.1; getTwinLoadDataFromDiffBlocks replaces it for the
     * different-block case.
     */
    public static final String AUTODB_POS_2_ORIGIN = "YARD." + ASC_STOWAGE_BLOCK_NAME + ".3.013.1";
    /**
     * The same split applied to 030282 gives VESSEL.C11.03.02.82.
     */
    public static final String AUTODB_POS_2_DESTINATION = "VESSEL." + DEST_CV_ID + "." +
            DESTINATION_2.substring(0, 2) + "." + DESTINATION_2.substring(2, 4) + "." + DESTINATION_2.substring(4, 6);
    /** TEAMS form of the first destination: the same ECS-format string as AUTODB_POS_1_DESTINATION. */
    public static final String TEAMS_POS_1_DESTINATION = AUTODB_POS_1_DESTINATION;
    /** TEAMS form of the second destination: the same ECS-format string as AUTODB_POS_2_DESTINATION. */
    public static final String TEAMS_POS_2_DESTINATION = AUTODB_POS_2_DESTINATION;

    /**
     * Evaluates to QCTP.QC101, the arrival position used in initiateQcMove.
     */
    public static final String AUTODB_POS_QC_TP = "QCTP." + PUT_CHE_NAME;
    /**
     * The platform and spreader positions are built from the QC name; the first unit's platform is
     * QCPLATFORM.QC101.WS.L.
     */
    public static final String AUTODB_POS_1_QC_PLATFORM = "QCPLATFORM." + PUT_CHE_NAME + ".WS.L";
    public static final String AUTODB_POS_2_QC_PLATFORM = "QCPLATFORM." + PUT_CHE_NAME + ".WS.H";
    public static final String AUTODB_POS_1_QC_MAIN_TROLLEY = "QCSPREADER." + PUT_CHE_NAME
            + ".M.C.L";
    public static final String AUTODB_POS_2_QC_MAIN_TROLLEY = "QCSPREADER." + PUT_CHE_NAME
            + ".M.C.H";
    public static final String AUTODB_POS_1_QC_PORTAL_TROLLEY = "QCSPREADER." + PUT_CHE_NAME
            + ".P.C.L";
    public static final String AUTODB_POS_2_QC_PORTAL_TROLLEY = "QCSPREADER." + PUT_CHE_NAME
            + ".P.C.H";

    /**
     * These are the from-positions passed to the QC in qcLiftContainerOffAgv.
     */
    public static final String AUTODB_POS_1_AGV = "AGV." + LOC_SLOT_1_AGV;
    public static final String AUTODB_POS_2_AGV = "AGV." + LOC_SLOT_2_AGV;

    /**
     * Evaluates to QC101_TEST0000011_REF; initUnits purges it together with the first unit.
     */
    public static final String QC_REF_1_ID = PUT_CHE_NAME + "_" + UNIT_1_ID + "_REF";
    public static final String QC_REF_2_ID = PUT_CHE_NAME + "_" + UNIT_2_ID + "_REF";

    public static final Long QC_TRANS_ID = 300L;

    public static final String SHIP_FILE = "testdata/APL.C11.nsd";

	/**
	 * Each data instance has its own task handlers, which initiateQcMove and qcLiftContainerOffAgv
	 * use to report AGV and QC events.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();
    private final QcTasks _qcTasks = new QcTasks();
}
