/*
 * Builds test fixtures for a twin load job, where two containers are fetched from ASC yard blocks,
 * carried by one carrier che and put on a vessel by a single quay crane. Static factories fill the
 * inherited settings with one of three preset scenarios. initYardAndChes then purges and recreates
 * ches, ASC blocks, transfer zones, the QC point of work, a berth and the yard layout from those
 * settings, recording gkeys in inherited fields. initUnits adjusts the inherited work
 * instructions, and the overridden move steps drive the carrier's and ASC's work through their
 * stages.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

public class TlsVesselTwinLoadJobTestData extends BasicVesselTwinLoadJobTestData implements ITlsCntrMoveTestData {
	/**
	 * Each destination is three parts filled into a "%s%s%s" pattern. Destinations 1 and 2 belong
	 * to the default scenario and 3 and 4 to the other scenario; each pair differs only in its
	 * first part ("01" versus "03").
	 */
	public static final PositionParts DESTINATION_1 = new PositionParts("%s%s%s", new String[]{"01","02","82"});
	public static final PositionParts DESTINATION_2 = new PositionParts("%s%s%s", new String[]{"03","02","82"});
	public static final PositionParts DESTINATION_3 = new PositionParts("%s%s%s", new String[]{"01","03","82"});
	public static final PositionParts DESTINATION_4 = new PositionParts("%s%s%s", new String[]{"03","03","82"});

    /**
     * The default scenario uses this name for both fetch ches, so initYardAndChes builds a single
     * ASC block and both origins share its gkeys.
     */
    public static final String FETCH_CHE_NAME = "ASC09W";
    public static final String FETCH_OTHER_CHE_NAME = "ASC10W";
    public static final String PUT_CHE_NAME = "QC01";
    public static final String CARRY_CHE_NAME = "SH21";
    public static final String CARRY_OTHER_CHE_NAME = "SH22";

    public static final String ASC_STOWAGE_BLOCK_NAME = "A09";
    public static final String ASC_OTHER_STOWAGE_BLOCK_NAME = "A10";
    public static final String ASC_WSTZ_BLOCK_NAME = "W09";
    public static final String ASC_OTHER_WSTZ_BLOCK_NAME = "W10";
    /**
     * Each slot is a WSTZ block name plus a suffix. Slots 1 and 2 fall in W09 for the default
     * scenario, and slots 3 and 4 in W10 for the other scenario.
     */
    public static final String ASC_WSTZ_SLOT_1 = ASC_WSTZ_BLOCK_NAME + "A01.A";
    public static final String ASC_WSTZ_SLOT_2 = ASC_WSTZ_BLOCK_NAME + "A03.A";
    public static final String ASC_WSTZ_SLOT_3 = ASC_OTHER_WSTZ_BLOCK_NAME + "A01.A";
    public static final String ASC_WSTZ_SLOT_4 = ASC_OTHER_WSTZ_BLOCK_NAME + "A03.A";

    public static final String DEST_CV_ID = "C11";

    public static final String LOC_SLOT_1_QC_PLATFORM = "QC101WL.1";
    public static final String LOC_SLOT_2_QC_PLATFORM = "QC101WH.1";
    /**
     * Slots 3 and 4 hold the same platform values as slots 1 and 2, so both scenarios use the same
     * QC platform locations.
     */
    public static final String LOC_SLOT_3_QC_PLATFORM = "QC101WL.1";
    public static final String LOC_SLOT_4_QC_PLATFORM = "QC101WH.1";

    public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC101";
    /**
     * The main and portal trolley locations share one value.
     */
    public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC101";
    public static final String LOC_SLOT_1_AGV = "SH01.F.F";
    public static final String LOC_SLOT_2_AGV = "SH01.R.F";
    public static final String LOC_SLOT_3_AGV = "SH02.F.F";
    public static final String LOC_SLOT_4_AGV = "SH02.R.F";
    public static final String LOC_SLOT_QC_TZ = "QCH01";

    public static final String QC_REF_1_ID = "QC01_TEST0000011_REF";
    public static final String QC_REF_2_ID = "QC01_TEST0000012_REF";
    /**
     * The qualified name makes this forward reference legal. UNIT_3_ID is a constant expression,
     * so this is "QC01_TEST0000031_REF" even though it is declared further down.
     */
    public static final String QC_REF_3_ID = "QC01_" + TlsVesselTwinLoadJobTestData.UNIT_3_ID + "_REF";
    public static final String QC_REF_4_ID = "QC01_" + TlsVesselTwinLoadJobTestData.UNIT_4_ID + "_REF";
    /**
     * Both destinations share this transaction id in both scenarios.
     */
    public static final Long QC_TRANS_ID = 300L;
    /**
     * Only populateWitDefaultValues assigns this, so the default and different-origin scenarios
     * create a parking block and the other scenario does not.
     */
    private static final String PARKING_BLOCK_NAME = "P001";

    public static final String UNIT_3_ID = "TEST0000031";

    public static final String UNIT_4_ID = "TEST0000041";

    public static final String ORIGIN_1 = "A09A01.A";
    public static final String ORIGIN_2 = "A09A02.A";
    public static final String ORIGIN_3 = "A10A03.A";
    public static final String ORIGIN_4 = "A10A04.A";
    /**
     * One instance per fixture; it pushes the carrier's work assignment through its travel stages.
     */
    private final AshTasks _ashTasks = new AshTasks();

    /**
     * Null means initYardAndChes creates no parking block.
     */
    private String _parkingBlockName;

    @Override
    public void initYardAndChes() throws BizViolation {
        // Ensure that tests are performed correctly
        Assert.assertNull(_fetchChe1Gkey);
        // Every gkey must still be null, so initYardAndChes can run only once per fixture
        // instance; a second call fails here instead of rebuilding over recorded keys.
        Assert.assertNull(_fetchChe2Gkey);
        Assert.assertNull(_carryCheGkey);
        Assert.assertNull(_putChe1Gkey);
        Assert.assertNull(_putChe2Gkey);

        // Clean up Ches
        ControlTestUtils.purgeChes(this.getFetchChe1Name(), this.getCarryCheName(), this.getPutChe1Name());

        // Create Che(s)
        Che carryChe = ControlTestUtils.initAhtChe(this.getCarryCheName(), this.getCarryCheKind());
        // The carry che's gkey is recorded before anything else is built.
        _carryCheGkey = carryChe.getCheGkey();

        // Writes pending session changes, including the new carry che, before the ASC blocks are
        // built.
        HibernateApi.getInstance().flush();
        // Create Asc Block and Tz
        AscBlockData fetchBlockSet = new AscBlockData(this.getOrigin1AscBlockName(), this.getOrigin1AscBlockTzName(), null, this.getFetchChe1Name());
        // Builds a stowage block and its WS transfer zone block for origin 1, served by the ASC
        // named as fetch che 1.
        AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(fetchBlockSet)
                .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
        // The result is keyed by the AscBlockData passed to addBlock, so the same fetchBlockSet
        // instance must be used for each lookup.
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        _fetchChe1Gkey = detail.get(fetchBlockSet).getAscCheGkey();
        _origin1BlockGkey = detail.get(fetchBlockSet).getStowageBlockGkey();
        StackBlock originTz = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
        // The freshly built transfer zone of origin 1 has its rack status set to true.
        ControlTestUtils.updateTzBlockRackStatus(originTz, true);

        // A second block is built only when the fetch ches differ. In the different-origin
        // scenario "ASC08W" differs from "ASC09W", so block A08 with tz W08 is built. The purge at
        // the top covered only fetch che 1, so fetch che 2 is purged here.
        if (!this.getFetchChe2Name().equals(this.getFetchChe1Name())) {
            ControlTestUtils.purgeChe(this.getFetchChe2Name());
            AscBlockData fetchBlockSet2 = new AscBlockData(this.getOrigin2AscBlockName(), this.getOrigin2AscBlockTzName(), null, this.getFetchChe2Name());
            builder = new AscBlockBuilder()
                    .addBlock(fetchBlockSet2)
                    .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                    .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
            Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail2 = builder.build();
            _fetchChe2Gkey = detail2.get(fetchBlockSet2).getAscCheGkey();
            _origin2BlockGkey = detail2.get(fetchBlockSet2).getStowageBlockGkey();
            StackBlock originTz2 = StackBlock.hydrate(detail2.get(fetchBlockSet2).getWsTzBlockGkey());
            ControlTestUtils.updateTzBlockRackStatus(originTz2, true);
        } else {
            // With one fetch che, both origins share its gkey and stowage block gkey.
            _fetchChe2Gkey = _fetchChe1Gkey;
            _origin2BlockGkey = _origin1BlockGkey;
        }

        // Create QC Block and Tz
        Che qcChe = ControlTestUtils.initQcChe(this.getPutChe1Name(), this.getDest1QcTp(), TlsControlTestUtils.getQcTzBlockFieldChanges(), false);
        // The QC is created with destination 1's transfer point.
        _putChe1Gkey = qcChe.getCheGkey();

        if (_parkingBlockName != null) {
            // One parallel buffers block is built under the parking name, with 1 and 1 as its size
            // arguments.
            ControlTestUtils.createParallelBuffersBlock(_parkingBlockName, 1, 1);
        }

        // The point of work of the new QC, looked up in the thread's yard, gets the carry che's
        // pool as owner, dispatch mode A4 and a maximum of 6.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
        pow.setPointofworkOwnerPool(getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        pow.setPointofworkMaximumPms(6L);

        // A twin load needs one QC for both containers. Different put che names throw before
        // _putChe2Gkey is set, though the point of work has already been changed.
        if (!this.getPutChe2Name().equals(this.getPutChe1Name())) {
            throw BizFailure.createProgrammingFailure("The put che, that is QC, for twin load " +
                    "is different. First put che name [" + this.getPutChe1Name() + "] Second put che name [" + this.getPutChe2Name() + "]");
        }
        // Both put slots share the single QC's gkey.
        _putChe2Gkey = _putChe1Gkey;

        // Assign PowDispatchTzGroups
        TlsControlTestUtils.assignBackReachTzGroupName(this.getPutChe1Name());

        // Mark the carry che as fully lift-operational
        carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

        // Create (only 1) berth
        ControlTestUtils.createBerth();

        // Initialize the yard w/bollards
        ControlTestUtils.layoutYardWithBollards();
    }

    @Override
    public void initUnits() throws BizViolation {
        // The inherited unit setup runs first; the two carry work instructions read next then get
        // the current time as their estimated move time.
        super.initUnits();

        WorkInstruction wi1 = getCarryWi1();
        wi1.setEstimatedMoveTime(new Date());
        WorkInstruction wi2 = getCarryWi2();
        wi2.setEstimatedMoveTime(new Date());

        // The four door directions are given as NORTH, NORTH, FWD, FWD.
        updateDoorDirections(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
	}

    @Override
    public void markWorkAssignmentTravelToPick( WorkAssignment inAshWorkAssignment ) throws BizViolation {
        // The three stages run in this order, each stamped with the current time. The arrival
        // position is taken from work instruction 1's from position, so the carrier is reported at
        // the first container's origin.
        Assert.assertNotNull( inAshWorkAssignment );

        //whiteboard travel to ASC
        _ashTasks.processAhtTravelToAscToLoad( inAshWorkAssignment, new Date() );

        //Exit origin pos
        _ashTasks.processAhtExitedOrigin( inAshWorkAssignment, new Date() );

        _ashTasks.processAhtAtAscToLoad( inAshWorkAssignment, new EciPosition(
                ContextHelper.getThreadUserContext(), getCarryWi1().getWiFromPosition() ), new Date() );

    }

    /**
     * The travel to the pick ends with the arrival at the ASC, which passes the PNR.
     */
    @Override
    public void markWorkAssignmentPnrPassed( WorkAssignment inAshWorkAssignment ) throws BizViolation {
        // Passing the PNR replays the whole travel sequence, so calling both methods on one
        // assignment runs the stages twice.
        markWorkAssignmentTravelToPick( inAshWorkAssignment );
    }

    @Override
    public WorkInstruction performAscMove(UnitYardVisit inUyv, Che inAscChe) throws BizViolation {
        // The next work instruction is read twice: once to find or create the ASC's transfer-out
        // assignment, and again afterwards, when it must have a to-position that is a transfer
        // point.
        WorkInstruction wi = inUyv.getNextWorkInstruction();
        //ASC needs to travel to origin pos
        Assert.assertNotNull( wi );

        //Find or create the ASC work assignment for the origin pos
        ControlTestUtils.findOrCreateWorkAssignment( inAscChe,wi, WaMovePurposeEnum.TRANSFER_OUT);

        //Do ASC Tz to TP transfer move
        WorkInstruction ascWi = inUyv.getNextWorkInstruction();
        Assert.assertNotNull(ascWi.getWiToPosition());
        ControlTestUtils.assertPosIsTp( ascWi.getWiToPosition() );
        super.performAscMove( inUyv, inAscChe );

        // The work instruction returned is the one read before the inherited ASC move ran.
        return ascWi;
    }

    /**
     * Returns a fixture filled with the default scenario: units TEST0000011 and TEST0000012, one
     * ASC block A09/W09 and a parking block.
     */
    public static TlsVesselTwinLoadJobTestData getVesselTwinLoadJobTestData() {
        TlsVesselTwinLoadJobTestData testData = new TlsVesselTwinLoadJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    /**
     * Mirrors the defaults with the other constants: block A10/W10, ASC10W, SH22, units 3 and 4
     * and destinations 3 and 4. No parking name is set, so no parking block is built.
     */
    public static TlsVesselTwinLoadJobTestData getVesselOtherTwinLoadJobTestData() {
        TlsVesselTwinLoadJobTestData testData = new TlsVesselTwinLoadJobTestData();
        testData.setUnit1Id(TlsVesselTwinLoadJobTestData.UNIT_3_ID);
        testData.setUnit2Id(TlsVesselTwinLoadJobTestData.UNIT_4_ID);

        testData.setFetchChe1Name(FETCH_OTHER_CHE_NAME);
        testData.setFetchChe2Name(FETCH_OTHER_CHE_NAME);
        testData.setCarryCheName(CARRY_OTHER_CHE_NAME);
        testData.setCarryCheKind(CheKindEnum.ASH);
        testData.setPutChe1Name(PUT_CHE_NAME);
        testData.setPutChe2Name(PUT_CHE_NAME);

        testData.setOrigin1(ORIGIN_3);
        testData.setOrigin2(ORIGIN_4);
        testData.setDest1PosParts(DESTINATION_3);
        testData.setDest2PosParts(DESTINATION_4);

        testData.setOrigin1AscBlockName(ASC_OTHER_STOWAGE_BLOCK_NAME);
        testData.setOrigin1AscBlockTzName(ASC_OTHER_WSTZ_BLOCK_NAME);
        testData.setOrigin2AscBlockName(ASC_OTHER_STOWAGE_BLOCK_NAME);
        testData.setOrigin2AscBlockTzName(ASC_OTHER_WSTZ_BLOCK_NAME);
        testData.setOrigin1TzPosition(ASC_WSTZ_SLOT_3);
        testData.setOrigin2TzPosition(ASC_WSTZ_SLOT_4);

        testData.setDest1CvId(DEST_CV_ID);
        testData.setDest2CvId(DEST_CV_ID);

        testData.setDest1QcPlatform(LOC_SLOT_3_QC_PLATFORM);
        testData.setDest2QcPlatform(LOC_SLOT_4_QC_PLATFORM);

        testData.setDest1QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
        testData.setDest2QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);

        testData.setDest1QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
        testData.setDest2QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);

        testData.setLocSlot1Agv(LOC_SLOT_3_AGV);
        testData.setLocSlot2Agv(LOC_SLOT_4_AGV);

        testData.setDest1QcTp(LOC_SLOT_QC_TZ);
        testData.setDest2QcTp(LOC_SLOT_QC_TZ);

        testData.setDest1QcRefId(QC_REF_3_ID);
        testData.setDest2QcRefId(QC_REF_4_ID);

        testData.setDest1QcTransId(QC_TRANS_ID);
        testData.setDest2QcTransId(QC_TRANS_ID);

        return testData;
    }

    /**
     * Starts from the defaults and moves the second container to block A08 with its own fetch che,
     * so initYardAndChes builds two ASC blocks. Origin 2's transfer zone position stays at the
     * default slot in W09.
     */
    public static TlsVesselTwinLoadJobTestData getTwinLoadFromDiffOriginData(){
        TlsVesselTwinLoadJobTestData twinData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        twinData.setFetchChe2Name("ASC08W");
        twinData.setOrigin2("A08A02.A");
        twinData.setOrigin2AscBlockName("A08");
        twinData.setOrigin2AscBlockTzName("W08");
        return twinData;
    }

    @Override
    public void populateWitDefaultValues() {
        this.setUnit1Id("TEST0000011");
        this.setUnit2Id("TEST0000012");
        // Both fetch names are equal, so initYardAndChes takes its single-block branch.
        this.setFetchChe1Name(FETCH_CHE_NAME);
        this.setFetchChe2Name(FETCH_CHE_NAME);
        this.setCarryCheName(CARRY_CHE_NAME);
        this.setCarryCheKind(CheKindEnum.ASH);
        this.setPutChe1Name(PUT_CHE_NAME);
        this.setPutChe2Name(PUT_CHE_NAME);
        this.setOrigin1(ORIGIN_1);
        this.setOrigin2(ORIGIN_2);
        this.setDest1PosParts(DESTINATION_1);
        this.setDest2PosParts(DESTINATION_2);

        this.setOrigin1AscBlockName(ASC_STOWAGE_BLOCK_NAME);
        this.setOrigin1AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
        this.setOrigin2AscBlockName(ASC_STOWAGE_BLOCK_NAME);
        this.setOrigin2AscBlockTzName(ASC_WSTZ_BLOCK_NAME);

        this.setOrigin1TzPosition(ASC_WSTZ_SLOT_1);
        this.setOrigin2TzPosition(ASC_WSTZ_SLOT_2);

        this.setDest1CvId(DEST_CV_ID);
        this.setDest2CvId(DEST_CV_ID);

        this.setDest1QcPlatform(LOC_SLOT_1_QC_PLATFORM);
        this.setDest2QcPlatform(LOC_SLOT_2_QC_PLATFORM);

        this.setDest1QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
        this.setDest2QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);

        this.setDest1QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
        this.setDest2QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);

        this.setLocSlot1Agv(LOC_SLOT_1_AGV);
        this.setLocSlot2Agv(LOC_SLOT_2_AGV);

        this.setDest1QcTp(LOC_SLOT_QC_TZ);
        this.setDest2QcTp(LOC_SLOT_QC_TZ);

        this.setDest1QcRefId(QC_REF_1_ID);
        this.setDest2QcRefId(QC_REF_2_ID);

        this.setDest1QcTransId(QC_TRANS_ID);
        this.setDest2QcTransId(QC_TRANS_ID);

        // Of the shown code, only this path sets a parking block name.
        this.setParkingBlockName(PARKING_BLOCK_NAME);
    }

    /**
     * Must be called before initYardAndChes to take effect; null skips the parking block.
     */
    public void setParkingBlockName(String inParkingBlockName) {
        _parkingBlockName = inParkingBlockName;
    }
}
