package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.st.ShortTermUtrMovesComponent;
import com.talbero.control.business.dispatch.DispatchValidatorImpl;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinPath;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscidMultipleUtrMoveSaTestSuite extends BaseAscDataTestCase {
    public AscidMultipleUtrMoveSaTestSuite(String inS) {
        super(inS);
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Debug logging is enabled for this suite and for DispatchValidatorImpl, which the
        // dispatch test exercises.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.DEBUG);

        createDataPathMap();
    }

    /**
     * The keys are looked up by getDataPathForTest, and a few of them differ from the test method
     * names. For example, two tests share the "testTwinLoadInTransferZoneFromSameStack" sheet.
     */
    protected void createDataPathMap() {
     _dataPathMap = new HashMap<String, String>();

     _dataPathMap.put("testCoupledTwinLoadInTransferZone"       , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZone.xlsx");
     _dataPathMap.put("testCoupledTwinLoadInTransferZoneTimesTwo" , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZoneTimesTwo.xlsx");
     _dataPathMap.put("testCoupledTwinDischargeInTransferZone"  , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZone.xlsx");
     _dataPathMap.put("testCoupledTwinDischargeInTransferZoneTimesTwo"  , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZoneTimesTwo.xlsx");
    _dataPathMap.put("testTwinLoadInTransferZoneFromSameStack"   , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinLoadInTransferZoneFromSameStack.xlsx");
    _dataPathMap.put("testCoupledTwinLoadNotInTransferZoneWellStacked"   , "testdata/ascdata/utr/AscUtrMoveSaTestSuite.twinLoadNotInTransferZoneFromSameStackWellStacked.xlsx");

    }

    public void testCoupledTwinDischargeInTransferZone() throws Exception
    {
        String filePath = getDataPathForTest("testCoupledTwinDischargeInTransferZone");
        IAscModel results = runPairedDischargeInTransferZone(filePath, true,"0", "1", null, TrafficDirectionEnum.UNKNOWN).getResultsModel();

        assertNotNull(results);

        IAscMove move1 = results.findFirstMoveForUnit("04XY000001");
        IAscMove move2 = results.findFirstMoveForUnit("04XY000002");

        // In a discharge pair, only the rear move carries a DEPENDS_ON_MOVE_GKEY. The front move
        // never does.
        assertNull("front move should not depend on any other", move1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
        assertNotNull("rear move should depend on front", move2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    }

    /**
     * Run the paired discharge in transfer zone case.
     * 
     * @param inFilePath                        The path to the input Excel spreadsheet. The spreadsheet will not be modified.
     * @param inIsCoupled                       Should the moves be bound for the same UTR?
     * @param inTrkdir                          The TRKDIR settting.
     * @param inTrkssq                          The TRKSSQ setting.
     * @param inOverriddenUtrMovesComponent     UTR moves component. Can be null to run with default setting.
     * @param inTrafficDirectionEnum            Used to assign the direction of flow for the transfer zone block in the work slave data model snapshot.
     * @return                                  The Ascid scheduler results.
     * @throws                                  Exception 
     */
    protected AscSchedulerTestResults runPairedDischargeInTransferZone(
            @NotNull String inFilePath,
            boolean inIsCoupled,   
            String inTrkdir,
            String inTrkssq,
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent,
            TrafficDirectionEnum inTrafficDirectionEnum)
            throws Exception {
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscMove move1 = excelModel.findFirstMoveForUnit("04XY000001");
        IAscMove move2 = excelModel.findFirstMoveForUnit("04XY000002");

        // Unlike the load helper, a unit missing from the spreadsheet is tolerated here, and its
        // traffic direction is simply not updated.
        if (move1 != null) {
            updateTrafficDirection(move1.getTZWaypointForMove(), inTrafficDirectionEnum);
        }
        if (move2 != null) {
            updateTrafficDirection(move2.getTZWaypointForMove(), inTrafficDirectionEnum);
        }

        updateEcParameters(inTrkdir, inTrkssq);

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // The component is cast to ShortTermUtrMovesComponent. Passing any other
        // IAscModelReaderComponent implementation fails with a ClassCastException.
        if (inOverriddenUtrMovesComponent != null) {
            configProvider.replaceComponent(ShortTermUtrMovesComponent.class, (ShortTermUtrMovesComponent) inOverriddenUtrMovesComponent);
        }
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // Both discharges of the pair must produce a transfer-in, counted in the model and in the
        // database.
        assertTransferInCount(2, results.getResultsModel(),blockGkey);
        return results;
    }

    public void testCoupledTwinLoadInTransferZone() throws Exception {

        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", null,"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        // In these tests the first argument is the move expected to go first. For example, the
        // cab-first cases below assert (move1, move2), so 06XY000001 is treated as the cab (front)
        // unit. Here the rear unit 06XY000002 is expected first.
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

    // Tests a twin load that is not in the transfer zone, through several scheduler and dispatch runs.  Also tests verification that
    // double cycle step is not broken.
    public void testCoupledTwinLoadNotInTransferZoneWithDispatch() throws Exception {

        String filePath = getDataPathForTest("testCoupledTwinLoadNotInTransferZoneWellStacked");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // The WI keys stored on the spreadsheet moves let each later session reload the same WIs.
        Serializable wiGkey1 = (Serializable)excelModel.findFirstMoveForUnit("06XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        Serializable wiGkey2 = (Serializable)excelModel.findFirstMoveForUnit("06XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey2);

        updateEcParameters("0", "1");

        startHibernateWithAscUser();

        Long waGkey;

        // All changes to the WIs happen in a session that the finally block always ends, before
        // the scheduler runs.
        try {
            //Revise wi's so the slave sees one available load and the TWLN WI is stuck
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            // Precondition: both WIs share one work queue.
            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            //Set wi2's to position away from quay. This is to differentiate wi1, the dispatchable WI, from wi2, not dispatchable
            // Make sure point for wi2 isn't on the quay.
            LocPosition vesselPosition =
                    LocPosition.createVesselPosition(
                            wi2.getWiUfv().getUfvObCv(),
                            "030182",
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            wi2.updateWiPosition(vesselPosition);

            //wi1 has assigned WA.  With assigned WA that is not aborted, wi2 becomes required by precedence tree.  PT is stuck, cannot add UTR for TWLN.
            //Abort wi2 WA to prevent this, then move wi1's WA over to wi2.
            waGkey = wi1.getWiItvWorkAssignment().getWorkassignmentGkey();
            WorkAssignment wa2 = wi2.getWiItvWorkAssignment();
            wa2.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            // Once this runs, wi2 holds wi1's original work assignment, and wi1 is left with none
            // on the next line. This order is required: wa2 had to be read on the line above,
            // before the swap, or the abort would hit wi1's assignment instead of wi2's own.
            wi2.updateWiItvWorkAssignment(wi1.getWiItvWorkAssignment()); // This will reassign wi2 to wi1's WA
            wi1.updateWiItvWorkAssignment(null);

            // Need to have estimated move times different so double cycle is not broken (this only happens in dispatch case).
            Date now = new Date();
            wi1.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)));
            // wi1 gets a time one minute ahead (60000 ms) and wi2 gets none, so only wi1 has an
            // estimated move time in this first pass.
            wi2.setEstimatedMoveTime(null);
        } finally {
            endHibernate();
        }

        //Park UTR-003 close to maximize the chance that it generates a load for wi, instead of a drop for wi2
        parkUtrAtTp("UTR003", "E60021", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Run the slave
        AscSchedulerTestResults resultsPreTwin = runAscidScheduler(blockGkey);
        // Only wi1 is expected to produce a transfer-out at this point. The count is checked in
        // both the result model and the database, and the line below checks the database count
        // again directly.
        assertTransferOutCount(1, resultsPreTwin.getResultsModel(), blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        new AscModelCompareAssertions(excelModel, resultsPreTwin.getResultsModel());

        //Run the dispatch to get WA2 to UTR-003 so we have a TWLN WI
        runCheDispatcher();

        startHibernateWithAscUser();

        try {
            //Revise wi's to simulate linking.  ControlTestUtils.orderAndTwinWorkInstructions verifies that the linking took place
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            //Set wi2's to vessel position that is far enough down for a TWLN
            LocPosition vesselPosition =
                    LocPosition.createVesselPosition(
                            wi2.getWiUfv().getUfvObCv(),
                            "030182",
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            wi2.updateWiPosition(vesselPosition);

            // Here the two WIs are twinned, unlike in the first session of this test.
            ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, true);

            // Verify that these two WIs will not be considered to break the double cycle.
            Date now = new Date();
            // The times are one and two minutes from now (60000 ms and 120000 ms), so wi1 comes
            // before wi2 and the gap between them is 60000 ms.
            wi1.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)));
            wi2.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES)));
        } finally {
            endHibernate();
        }

        // Run configuration provider to make sure it sees the tiled WIs as twins
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // The second scheduler run must still see exactly one transfer-out while only one leg has
        // an assignment.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        assertTransferOutCount(1, results.getResultsModel(),blockGkey);
        new AscModelCompareAssertions(excelModel, results.getResultsModel());

        //Run dispatcher, dispatching one leg of TWLN to UTR-003
        runCheDispatcher();

        startHibernateWithAscUser();

        try {
            //Revise wi's to simulate dispatch.  Dispatch WI is now one with the WA to UTR-003 and non-dispatch WI has no assigned WA.
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            // This hydrates the assignment saved from wi1 at the start of the test. Earlier in the
            // test that assignment was moved to wi2; here it is attached to wi1 again.
            WorkAssignment wa1 = WorkAssignment.hydrate(waGkey);
            wi1.updateWiItvWorkAssignment(wa1);
        }  finally {
            endHibernate();
        }

        //Run slave to see both transfer-out moves for TWLN
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
        // After wi1 gets its assignment back, both legs of the twin are expected as transfer-out
        // moves.
        assertTransferOutCount(2, results2.getResultsModel(), blockGkey);
        new AscModelCompareAssertions(excelModel, results2.getResultsModel());
    }

    public void testCoupledTwinLoadInTzReverseDrvDirTrkssqOne() throws Exception {

        // makeCab not first for the rear load. This will help us make sure the rear is made first
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", createUtrMovesComponent(false),"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");

        // Should load the cab container first
        assertTrue(pTree.hasPrecedenceRelation(move1, move2));
    }

    public void testCoupledTwinLoadInTzReverseDrvDirTrkssqZero() throws Exception {

        // makeCab not first for the rear load. This will help us make sure the rear is made first
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", createUtrMovesComponent(false),"0","0");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");

        // Should load the tail container first
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

    /**
     * For loads, TRKSSQ "0" and "2" expect cab first and "1" and "3" expect tail first. TRKDIR is
     * "0" in every case, and the truck direction is pinned to true.
     */
    public void testCoupledTwinLoadInTzForTrkssqZero() throws Exception {
        doOneCoupledTwinLoadInTransferZoneForTrkssq("0", "0", EXPECT_CAB_FIRST);
    }

    public void testCoupledTwinLoadInTzForTrkssqOne() throws Exception {
        doOneCoupledTwinLoadInTransferZoneForTrkssq("0", "1",EXPECT_TAIL_FIRST);
    }

    public void testCoupledTwinLoadInTzForTrkssqTwo() throws Exception {
        doOneCoupledTwinLoadInTransferZoneForTrkssq("0", "2",EXPECT_CAB_FIRST);
    }

    public void testCoupledTwinLoadInTzForTrkssqThree() throws Exception {
        doOneCoupledTwinLoadInTransferZoneForTrkssq("0", "3",EXPECT_TAIL_FIRST);
    }

    /**
     * For discharges, the mapping is not the same as for loads: "1" and "2" expect cab first,
     * while "0" and "3" expect tail first.
     */
    public void testCoupledTwinDischargeInTransferZoneForTrkssqZero() throws Exception {
        doOneCoupledTwinDischargeInTransferZoneForTrkssq("0", "0", EXPECT_TAIL_FIRST);
    }

    public void testCoupledTwinDischargeInTransferZoneForTrkssqOne() throws Exception {
        doOneCoupledTwinDischargeInTransferZoneForTrkssq("0", "1",EXPECT_CAB_FIRST);
    }

    public void testCoupledTwinDischargeInTransferZoneForTrkssqTwo() throws Exception {
        doOneCoupledTwinDischargeInTransferZoneForTrkssq("0", "2",EXPECT_CAB_FIRST);
    }

    public void testCoupledTwinDischargeInTransferZoneForTrkssqThree() throws Exception {
        doOneCoupledTwinDischargeInTransferZoneForTrkssq("0", "3",EXPECT_TAIL_FIRST);
    }

     public void testCoupledTwinLoadInTransferZoneLoadFrontFirst() throws Exception
    {
        // Front first override flag is passed. This is to ensure that regardless of
        // the direction, the work instruction that is front of UTR gets loaded first
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", createUtrMovesComponent(true, false, true),"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        // Since we requested front to be loaded first, it should be so even if the UTR is driving stern first
        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move1, move2));
    }

    public void testCoupledPairedLoadInTransferZone() throws Exception {

        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(false, "010184", null,"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

      public void testCoupledPairedLoadDiffBayInTransferZone() throws Exception {

        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(false, "030182", null,"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }


      public void testCoupledPairedLoadInTzRevDrvDirTrkssqTrue() throws Exception {

        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(false, "010184", createUtrMovesComponent(false),"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

    public void testCoupledPairedLoadInTzRevDrvDirTrkssqFalse() throws Exception {

        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(false, "010184", createUtrMovesComponent(false),"0","0");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

      public void testCoupledPairedLoadInTransferZoneRemoveRearFirst() throws Exception {


        // Test when we need rear container to be removed first for a twin.
        // The results
        AscSchedulerTestResults results = runPairedLoadInTransferZone(false, "010184", createUtrMovesComponent(true, true, false),"0","1");
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move1, move2));
    }
     // This test has two containers located next to each other, however their ufv values and ufv ib orders are not in order.
    // When they are paired as twins, the reader interprets autoset on either, however, ShortTermUtrMoveReader after
    // getting any ufv, gets all paired ufvs and picks the front ufv. This is to make sure we only generate
    // one load for for this container, and only one move for both containers.
    public void testCoupledTwinLoadInTransferZoneFromSameStack() throws Exception {

        // The results
        String filePath = getDataPathForTest("testTwinLoadInTransferZoneFromSameStack");
        AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", null,"0","1", filePath);
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = null;
        IAscUnit unit = resultModel.getUnits().findByNameKey("06XY000001");
        if (unit != null) {
            List<IAscMove> moves = unit.getMoves();
            // The same-stack unit is expected to have exactly two moves. The precedence check uses
            // its second move, not the first.
            assertTrue("Should be two moves for 06XY000001", moves.size() == 2);
            //Move at one represent unloading that container
            move1 = moves.get(1);
        }
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));
    }

    /**
     * Run the paired load in transfer zone test.
     *
     * @param inTwin                            Should the moves be twinned?
     * @param inDestPos2                        The dest vessel slot for move 2
     * @param inOverriddenUtrMovesComponent     The overridden UTR moves component.
     *                                          This can be null to run with the default UTR moves component.
     * @param inTrkdir                          The TRKDIR setting.
     * @param inTrkssq                          The TRKSSQ setting.
     * @return                                  The results.
     */
    protected AscSchedulerTestResults runPairedLoadInTransferZone(
            boolean inTwin,
            String inDestPos2,
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent,
            String inTrkdir,
            String inTrkssq)
            throws Exception {

        String filePath = getDataPathForTest("testCoupledTwinLoadInTransferZone");
        return runPairedLoadInTransferZone(inTwin, inDestPos2, inOverriddenUtrMovesComponent, inTrkdir, inTrkssq, filePath);
    }

        /**
     * Run the paired load in transfer zone test.
     *
     * @param inTwin                            Should the moves be twinned?
     * @param inDestPos2                        The dest vessel slot for move 2
     * @param inOverriddenUtrMovesComponent     The overridden UTR moves component.
     *                                          This can be null to run with the default UTR moves component.
     * @param inTrkdir                          The TRKDIR setting.
     * @param inTrkssq                          The TRKSSQ setting.
     * @param inFilePath                        The path to the input spreadsheet. The spreadsheet will not be modified.
     * @return                                  The results.
     */
    protected AscSchedulerTestResults runPairedLoadInTransferZone(
            boolean inTwin,
            String inDestPos2,
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent,
            String inTrkdir,
            String inTrkssq,
            String inFilePath)
            throws Exception {

        // The defaults are UNKNOWN traffic flow and a tolerance of 0, which means no override.
        return runPairedLoadInTransferZone(inTwin, inDestPos2, inOverriddenUtrMovesComponent, inTrkdir, inTrkssq, inFilePath, TrafficDirectionEnum.UNKNOWN, 0);
    }
    /**
     * Run the paired load in transfer zone test.
     *
     * @param inTwin                            Should the moves be twinned?
     * @param inDestPos2                        The dest vessel slot for move 2
     * @param inOverriddenUtrMovesComponent     The overridden UTR moves component.
     *                                          This can be null to run with the default UTR moves component.
     * @param inTrkdir                          The TRKDIR setting.
     * @param inTrkssq                          The TRKSSQ setting.
     * @param inFilePath                        The path to the input spreadsheet. The spreadsheet will not be modified.
     * @param inTrafficDirectionEnum            Used to assign the direction of flow for the transfer zone block in the work slave data model snapshot.
     * @param inWqWiSequenceTolerance           Specifies a value for work queue sequence tolerance.
     * @return                                  The results.
     */
    protected AscSchedulerTestResults runPairedLoadInTransferZone(
            boolean inTwin,
            String inDestPos2,
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent,
            String inTrkdir,
            String inTrkssq,
            String inFilePath,
            TrafficDirectionEnum inTrafficDirectionEnum,
            int inWqWiSequenceTolerance)
            throws Exception {

        //Setup a model with 2 moves for the same UTR
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscMove move1 = excelModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = excelModel.findFirstMoveForUnit("06XY000002");

        Serializable wiGkey1 = (Serializable)move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        Serializable wiGkey2 = (Serializable)move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey2);

        updateTrafficDirection(move1.getTZWaypointForMove(), inTrafficDirectionEnum);
        updateTrafficDirection(move2.getTZWaypointForMove(), inTrafficDirectionEnum);

        updateEcParameters(inTrkdir, inTrkssq);

        startHibernateWithAscUser();

        try {
            //Revise the load path and twin-coupling
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            // Precondition: both WIs share one work queue.
            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            //Set wi2's to non-Quay vessel position
            LocPosition vesselPosition =
                    LocPosition.createVesselPosition(
                            wi2.getWiUfv().getUfvObCv(),
                            inDestPos2,
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            // wi2 is redirected to the given vessel slot, with door direction AFT. This slot is
            // what separates the twin and different-bay cases.
            wi2.updateWiPosition(vesselPosition);

            ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, inTwin);

            // Twins are ordered by orderAndTwinWorkInstructions. Non-twinned pairs are instead
            // ordered by time: wi1 is one minute out (60000 ms) and wi2 is two minutes out (120000
            // ms).
            if (!inTwin) {
                Date now = new Date();
                wi1.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)));
                wi2.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES)));
            }

            WorkAssignment wa1 = wi1.getWiItvWorkAssignment();
            WorkAssignment wa2 = wi2.getWiItvWorkAssignment();

            wa1.getWorkassignmentChe();

            Serializable wa1chePkey = wa1.getWorkassignmentChePkey();
            Serializable wa2chePkey = wa2.getWorkassignmentChePkey();
            // Precondition: both WIs are on the same CHE and both assignments are active. This is
            // the two-moves-for-one-UTR setup. A WI with no assignment fails here with a
            // NullPointerException.
            assertEquals(wa1chePkey, wa2chePkey);
            assertTrue(wa1.hasSomeActiveStatus());
            assertTrue(wa2.hasSomeActiveStatus());
        } finally {
            endHibernate();
        }

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        if (inOverriddenUtrMovesComponent != null) {
            configProvider.replaceComponent(ShortTermUtrMovesComponent.class, (ShortTermUtrMovesComponent) inOverriddenUtrMovesComponent);
        }

        // The tolerance is applied only when it is greater than zero. Zero, which the shorter
        // overload passes, and negative values both leave the provider's own setting in place.
        if (inWqWiSequenceTolerance > 0 ){
            configProvider.setWqWiSequenceTolerance(inWqWiSequenceTolerance);
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        // Both loads must produce a transfer-out, and this is checked in the result model and in
        // the database.
        assertTransferOutCount(2, results.getResultsModel(), blockGkey);

        new AscModelCompareAssertions(excelModel, results.getResultsModel());
        return results;
    }


    /**
     * Two pairs of twin load moves in the transfer zone, each pair assigned to one carrier.
     * @throws Exception if anything goes wrong
     */
    public void testCoupledTwinLoadInTransferZoneTimesTwo() throws Exception {

        // These are the destination slots for moves 2, 3 and 4. Move 1 keeps the slot from the
        // spreadsheet.
        AscSchedulerTestResults results = runPairedLoadInTransferZoneTwoTrucks(true, "030182", "010382", "030382", null);
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(resultModel);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        // Each pair is checked on its own. In both pairs the rear unit is expected before the
        // front unit.
        assertTrue(pTree.hasPrecedenceRelation(move2, move1));

        IAscMove move3 = resultModel.findFirstMoveForUnit("06XY000003");
        IAscMove move4 = resultModel.findFirstMoveForUnit("06XY000004");
        assertTrue(pTree.hasPrecedenceRelation(move4, move3));
   }

    /**
     * Run the paired load in transfer zone test with two pairs of load moves, each pair for one carrier.
     * @throws Exception if anything goes wrong
     */
    protected AscSchedulerTestResults runPairedLoadInTransferZoneTwoTrucks(
            boolean inTwin,
            String inDestPos2,
            String inDestPos3,
            String inDestPos4,
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent)

            throws Exception {

        //Setup a model with 4 moves, two for each UTR
        String filePath = getDataPathForTest("testCoupledTwinLoadInTransferZoneTimesTwo");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        Serializable wiGkey1 = (Serializable) excelModel.findFirstMoveForUnit("06XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        Serializable wiGkey2 = (Serializable) excelModel.findFirstMoveForUnit("06XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey2);
        Serializable wiGkey3 = (Serializable) excelModel.findFirstMoveForUnit("06XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey3);
        Serializable wiGkey4 = (Serializable) excelModel.findFirstMoveForUnit("06XY000004").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey4);

        updateEcParameters("0", "1");

        startHibernateWithAscUser();

        try {

            //Revise the load path and twin-coupling for moves at 1 and 2
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, inTwin);

            if (!inTwin) {
                Date now = new Date();
                wi1.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)));
                wi2.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES)));
            }

            //Revise the load path and twin-coupling for moves at 3 and 4
            WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey3);
            assertNotNull(wi3);
            WorkInstruction wi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey4);
            assertNotNull(wi4);

            assertEquals(wi3.getWiWorkQueue(), wi4.getWiWorkQueue());

            ControlTestUtils.orderAndTwinWorkInstructions(wi3, wi4, inTwin);

            if (!inTwin) {
                Date now = new Date();
                // The second pair gets times of three and four minutes (180000 ms and 240000 ms),
                // so a non-twinned run orders the four WIs 1, 2, 3, 4.
                wi3.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)));
                wi4.setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES)));
            }

            //Set  positions for  move 2
            LocPosition vesselPosition2 =
                    LocPosition.createVesselPosition(
                            wi2.getWiUfv().getUfvObCv(),
                            inDestPos2,
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            wi2.updateWiPosition(vesselPosition2);

            //Set  positions for  move 3
            LocPosition vesselPosition3 =
                    LocPosition.createVesselPosition(
                            wi3.getWiUfv().getUfvObCv(),
                            inDestPos3,
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            wi3.updateWiPosition(vesselPosition3);

            //Set  positions for  move 4
            LocPosition vesselPosition4 =
                    LocPosition.createVesselPosition(
                            wi4.getWiUfv().getUfvObCv(),
                            inDestPos4,
                            DoorDirectionEnum.AFT.getKey(),
                            true);
            wi4.updateWiPosition(vesselPosition4);

            WorkAssignment wa1 = wi1.getWiItvWorkAssignment();
            WorkAssignment wa2 = wi2.getWiItvWorkAssignment();

            wa1.getWorkassignmentChe();

            Serializable wa1chePkey = wa1.getWorkassignmentChePkey();
            Serializable wa2chePkey = wa2.getWorkassignmentChePkey();
            // Each pair must share one CHE, which gives one UTR per pair and two UTRs in total.
            assertEquals(wa1chePkey, wa2chePkey);
            assertTrue(wa1.hasSomeActiveStatus());
            assertTrue(wa2.hasSomeActiveStatus());

            WorkAssignment wa3 = wi3.getWiItvWorkAssignment();
            WorkAssignment wa4 = wi4.getWiItvWorkAssignment();

            wa3.getWorkassignmentChe();

            Serializable wa3chePkey = wa3.getWorkassignmentChePkey();
            Serializable wa4chePkey = wa4.getWorkassignmentChePkey();
            assertEquals(wa3chePkey, wa4chePkey);
            assertTrue(wa3.hasSomeActiveStatus());
            assertTrue(wa4.hasSomeActiveStatus());
        } finally {
            endHibernate();
        }

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        if (inOverriddenUtrMovesComponent != null) {
            configProvider.replaceComponent(ShortTermUtrMovesComponent.class, (ShortTermUtrMovesComponent) inOverriddenUtrMovesComponent);
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        // Four loads, two per UTR, must each give one transfer-out.
        assertTransferOutCount(4, results.getResultsModel(), blockGkey);

        new AscModelCompareAssertions(excelModel, results.getResultsModel());
        return results;
    }


   public void testCoupledTwinDischargeInTransferZoneTimesTwo() throws Exception
    {
        String filePath = getDataPathForTest("testCoupledTwinDischargeInTransferZoneTimesTwo");
        IAscModel results = runPairedDischargeInTransferZoneTwoTrucks(filePath, true, null);
        assertNotNull(results);

        IAscMove move1 = results.findFirstMoveForUnit("04XY000001");
        IAscMove move2 = results.findFirstMoveForUnit("04XY000002");
        IAscMove move3 = results.findFirstMoveForUnit("04XY000003");
        IAscMove move4 = results.findFirstMoveForUnit("04XY000004");

        assertNull("front move should not depend on any other", move1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
        assertNotNull("rear move should depend on front", move2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
        assertNull("front move should not depend on any other", move3.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
        assertNotNull("rear move should depend on front", move4.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    }

    /**
     * @param inFilePath                        The path to the input Excel spreadsheet. The spreadsheet will not be modified.
     * @param inOverriddenUtrMovesComponent     UTR moves component. Can be null to run with default setting.
     */
    protected IAscModel runPairedDischargeInTransferZoneTwoTrucks(
            @NotNull String inFilePath,
            boolean inIsCoupled,   
            @Nullable IAscModelReaderComponent inOverriddenUtrMovesComponent)
            throws Exception {
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        updateEcParameters("0", "1");

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        if (inOverriddenUtrMovesComponent != null) {
            configProvider.replaceComponent(ShortTermUtrMovesComponent.class, (ShortTermUtrMovesComponent) inOverriddenUtrMovesComponent);
        }

        // Revision is turned off for this run only. The other helpers keep the provider's setting.
        configProvider.setRevisionEnabled(false);

        IAscModel myModel = runAscidScheduler(blockGkey,configProvider).getResultsModel();

        // Four discharges, two per UTR, must each give one transfer-in.
        assertTransferInCount(4, myModel, blockGkey);

        AscModelCompareAssertions compare = new AscModelCompareAssertions(excelModel, myModel);
        // The scheduler result is compared with the spreadsheet model before it is returned.
        compare.doAssert();

        return myModel;
    }

     /**
     * Runs a twin load in the transfer zone where the first WI has an invalidated vessel bin model.
     * @throws Exception
     */
    public void testCoupledTwinLoadInTransferZoneInvalidShipBinModel() throws Exception {
        //Setup a model with 2 moves for the same UTR
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(getDataPathForTest("testTwinLoadInTransferZoneFromSameStack"));
        Serializable blockGkey = writeModelToDatabase(excelModel);

        Serializable wiGkey1 = (Serializable)excelModel.findFirstMoveForUnit("06XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);
        Serializable wiGkey2 = (Serializable)excelModel.findFirstMoveForUnit("06XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey2);

        updateEcParameters("0", "1");

        startHibernateWithAscUser();

        try {
            //Revise the load path and twin-coupling
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
            assertNotNull(wi1);
            WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
            assertNotNull(wi2);

            assertEquals(wi1.getWiWorkQueue(), wi2.getWiWorkQueue());

            wi1.getWiWorkQueue();

            //Twin the two WIs
            ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, true);

            //Invalidating wi bin that controls move destination.
            invalidateVesselBinModel(wi1);
        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        assertTransferOutCount(2, results.getResultsModel(), blockGkey);
    }

    /**
     * Invalidates wi's to position bin.
     *
     * @param inWorkInstruction the WI to invalidate
     */
    protected void invalidateVesselBinModel(@NotNull WorkInstruction inWorkInstruction){
        // Precondition: the WI must be a vessel load with a non-null to-position.
        assertTrue("This method only used for vessel load WIs", WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()));
        LocPosition locPos = inWorkInstruction.getWiToPosition();
        assertNotNull("Null to position",locPos);
        LOGGER.debug("Updating WI to position bin - before: "+locPos.getPosBin());
        // The bin and tier are rebuilt from a null ancestor and a null slot name. The debug lines
        // before and after record the bin as it changes.
        locPos.updateBinAndTierFromAncestorAndInternalSlotName(null, null);
        LOGGER.debug("Updated WI to position bin - after: "+locPos.getPosBin());
    }

    /**
     * Create a component that pins the truck driving direction to the given value.
     *
     * @param inTrucksDriveNormalDirection      truck drives normal direction.
     * @return                                  The UTR moves component.
     */
    protected IAscModelReaderComponent createUtrMovesComponent(boolean inTrucksDriveNormalDirection) {
        return new OperationalOverrideUtrMovesComponent(inTrucksDriveNormalDirection);
    }

    /**
     * Create a component to override the settings for removeFrontContainerFromUtrFirst and loadRearContainerOnUtrFirst.
     *
     * @param inTrucksDriveNormalDirection      truck driving normal direction.
     * @param inLoadRearContainerFirst           load rear container first.
     * @param inRemoveFrontContainerFirst        remove front container first.
     * @return                                  The UTR moves component.
     */
    protected IAscModelReaderComponent createUtrMovesComponent(boolean inTrucksDriveNormalDirection, boolean inLoadRearContainerFirst, boolean inRemoveFrontContainerFirst) {
        return new OperationalOverrideUtrMovesComponent(
                inTrucksDriveNormalDirection, inLoadRearContainerFirst, inRemoveFrontContainerFirst);
    }

    /**
     * This replaces the ShortTermUtrMovesComponent in the scheduler configuration. It pins the
     * truck direction and can optionally pin the two container-order choices.
     */
    class OperationalOverrideUtrMovesComponent extends ShortTermUtrMovesComponent {
        private boolean _trucksDriveNormalDirection;
        /**
         * Boolean is used instead of boolean so that null can mean "not overridden".
         */
        private Boolean _loadRearContainerFirst;
        private Boolean _removeFrontContainerFirst;

        OperationalOverrideUtrMovesComponent(boolean inTrucksDriveNormalDirection, boolean inLoadRearContainerFirst, boolean inRemoveFrontContainerFirst) {
            _trucksDriveNormalDirection = inTrucksDriveNormalDirection;
            _loadRearContainerFirst = inLoadRearContainerFirst;
            _removeFrontContainerFirst = inRemoveFrontContainerFirst;
        }

        /**
         * With this constructor the two Boolean fields stay null, so
         * removeFrontContainerFromUtrFirst and loadRearContainerOnUtrFirst fall back to the
         * superclass. Only the truck direction is pinned.
         */
        OperationalOverrideUtrMovesComponent(boolean inTrucksDriveNormalDirection) {
            _trucksDriveNormalDirection = inTrucksDriveNormalDirection;
        }

        @Override
        protected boolean removeFrontContainerFromUtrFirst() {
            if (_removeFrontContainerFirst != null) {
                return _removeFrontContainerFirst;
            } else {
                return super.removeFrontContainerFromUtrFirst();
            }
        }

        @Override
        protected boolean loadRearContainerOnUtrFirst() {
            if (_loadRearContainerFirst != null) {
                return _loadRearContainerFirst;
            } else {
                return super.loadRearContainerOnUtrFirst();
            }
        }

        /**
         * This always returns the pinned value and never defers to the superclass. A value of true
         * ("normal direction") means stern-to-bow at the quay.
         */
        @Override
        protected boolean trucksDriveSternToBowAtQuay() {
            return _trucksDriveNormalDirection;
        }
    }

    /**
     * The same expected count is checked against the database block and against the result model.
     */
    protected void assertTransferOutCount(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
        assertAscMoveCountInDatabase(inExpectedCount, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);
        assertEquals("unexpected number of TRANSFER_OUT moves", inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_OUT));
    }

    protected void assertTransferInCount(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
        assertAscMoveCountInDatabase(inExpectedCount, WaMovePurposeEnum.TRANSFER_IN, inBlockGkey);
        assertEquals("unexpected number of TRANSFER_IN moves", inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_IN));
    }



    /**
     * Do one paired  load in transfer zone test case
     *
     * @param trkdir        The TRKDIR setting.
     * @param trkssq        The TRKSSQ setting.
     * @param expectCabFirst    true if cab first placement is expected; false if tail first.
     */
    private void doOneCoupledTwinLoadInTransferZoneForTrkssq(
            String trkdir,
            String trkssq,
            boolean expectCabFirst)
            throws Exception {

            // The results. Utr truck generated drives in normal direction
            AscSchedulerTestResults results = runPairedLoadInTransferZone(true, "030182", createUtrMovesComponent(true),trkdir,trkssq);
            IAscModel resultModel = results.getResultsModel();
            assertNotNull(resultModel);

            AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

            IAscMove move1 = resultModel.findFirstMoveForUnit("06XY000001");
            IAscMove move2 = resultModel.findFirstMoveForUnit("06XY000002");
        // The order of Make/Load front vs rear depends on the TRKSSQ setting
        if ( expectCabFirst) {
            // The failure message names the TRKSSQ value, so a failing case in the mapping above
            // can be identified.
            assertTrue("TRKSSQ " + trkssq + " expects cab first placement.", pTree.hasPrecedenceRelation(move1, move2));
        } else {
            assertTrue("TRKSSQ " + trkssq + " expects tail first placement.", pTree.hasPrecedenceRelation(move2, move1));

        }
    }

    /**
     * Do one paired  discharge in transfer zone test case
     *
     * @param trkdir        The TRKDIR setting.
     * @param trkssq        The TRKSSQ setting.
     * @param expectCabFirst    true if cab first placement is expected; false if tail first.
     */
    private void doOneCoupledTwinDischargeInTransferZoneForTrkssq(
            String trkdir,
            String trkssq,
            boolean expectCabFirst)
            throws Exception {

        String filePath = getDataPathForTest("testCoupledTwinDischargeInTransferZone");
        AscSchedulerTestResults results = runPairedDischargeInTransferZone(filePath, true, trkdir, trkssq, null, TrafficDirectionEnum.UNKNOWN);
        IAscModel resultModel = results.getResultsModel();
        assertNotNull(results);

        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move1 = resultModel.findFirstMoveForUnit("04XY000001");
        IAscMove move2 = resultModel.findFirstMoveForUnit("04XY000002");


        // The order of Discharge front vs rear depends on the TRKSSQ setting
        if ( expectCabFirst) {
            assertTrue("TRKSSQ " + trkssq + " expects cab first placement.", pTree.hasPrecedenceRelation(move1, move2));
        } else {
            assertTrue("TRKSSQ " + trkssq + " expects tail first placement.", pTree.hasPrecedenceRelation(move2, move1));

        }
    }

    /**
     * The CHE's last known position and job step are changed in a session opened at the thread's
     * yard. This must happen before the scheduler run it is meant to influence.
     */
    private void parkUtrAtTp (String inUtrCheName, String inTpSlot, CheJobStepStateEnum inCheJobStepStateEnum) throws BizViolation {
        startHibernateAtYard1111();

        Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());

        // The transfer-point slot is resolved with a 40-foot basic length.
        LocPosition pos = LocPosition.createYardPosition (ContextHelper.getThreadYard(), inTpSlot, null, EquipBasicLengthEnum.BASIC40, true);
        che.setCheLastKnownLocPos(pos);
        che.setCheJobStepStateEnum(inCheJobStepStateEnum);

        endHibernate();
    }


    /**
     * The EC parameters are written in their own session, and that session is always closed, even
     * on failure. Every caller sets them before running the scheduler.
     */
    private void updateEcParameters(String inTrkdir, String inTrkssq){
        startHibernateWithAscUser();

        try {
            ArgoTestUtil.setTRKDIREcParameter(inTrkdir);
            ArgoTestUtil.setTRKSSQEcParameter(inTrkssq);
        } finally {
            endHibernate();
        }
    }

    /**
     * Updates yard block's traffic flow direction.
     *
     * @param inWaypoint                                Waypoint specifying block to update.
     * @param inTrafficDirectionEnum                    The flow direction.
     */
    private void updateTrafficDirection(IAscWaypoint inWaypoint, TrafficDirectionEnum inTrafficDirectionEnum){
        assertNotNull(inWaypoint);
        assertNotNull(inTrafficDirectionEnum);
        // Precondition: the waypoint lies in a transfer zone. Its block name selects the stack
        // block whose path gets the flow setting.
        assertTrue("Waypoint is not in transfer zone", inWaypoint.isInTransferZone());
        String blockName = inWaypoint.getCoordinates().getBlockName();
        startHibernateWithAscUser();
        try {
            StackBlock stackBlock = StackBlock.findStackBlock(blockName);
            // Only bin path 0 of the block is set. It is created if it does not exist yet.
            YardBinPath thePath = YardBinPath.findOrCreateYardBinPath(stackBlock, 0);
            thePath.setFieldValue(YardField.BPH_TRAFFIC_FLOW, inTrafficDirectionEnum);
        } finally {
            endHibernate();
        }

    }




    private static final Logger LOGGER = Logger.getLogger(AscidMultipleUtrMoveSaTestSuite.class);

    //Local constants - should match spreadsheet
    private static String LINE_ID = "VES";
    private static String BARGE_ID = "VAL";
    private static String BARGE_1_CVID = "VRG1";
    private static String UTR01 = "UTR01";
    /**
     * These values are passed as expectCabFirst to the two per-TRKSSQ helpers.
     */
    private static final boolean EXPECT_CAB_FIRST = true;
    private static final boolean EXPECT_TAIL_FIRST = false;

}
