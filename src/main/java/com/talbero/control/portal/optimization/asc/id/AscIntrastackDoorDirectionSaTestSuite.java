package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests that a unit's orientation and door direction, set on its facility visit before scheduling,
 * carry through ASC scheduling, CHE dispatch and task-handler completion into the ASC move, its
 * work instructions and the visit itself. Each test loads a spreadsheet model, writes it to the
 * database, and opens and closes its own sessions around each step.
 */
public class AscIntrastackDoorDirectionSaTestSuite extends BaseAscDataTestCase {

    public AscIntrastackDoorDirectionSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Task handler, dispatcher and manager logging is raised to DEBUG for every test in this
        // suite.
        LOGGER.setLevel(Level.INFO);
        Logger.getLogger(TASK_HANDLERS).setLevel(Level.DEBUG);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
    }

    @Override
    public void tearDown() throws Exception {
        // tearDown sets these loggers to fixed levels (INFO, WARN, WARN) rather than restoring
        // whatever levels they had before setUp.
        Logger.getLogger(TASK_HANDLERS).setLevel(Level.INFO);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
        super.tearDown();
    }


    public void testRehandleWithDoorDirection() throws Exception {

        final String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XY000002" from the model
        String rehandleCtr = "01XY000002";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized
        // and INTRASTACK move correctly is create for it
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(rehandleCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = results.findFirstMoveForUnit(rehandleCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        // Every test that dispatches expects the move's work assignment status to be UNKNOWN at
        // this point.
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);

        completeAscMoveWithTaskHandlers(move.getMoveGkey());
        // Checked again after completion to show the task handlers leave orientation and door
        // direction on the move and WIs unchanged.
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);

        //check WI got completed and check Ufv Orientation and Door Direction
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
    }


    public void testRehandleWithCardinalDoorDirectionAft() throws Exception {

        final String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XY000002" from the model
        String rehandleCtr = "01XY000002";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized
        // and INTRASTACK move correctly is create for it
        setStackBlockCompassDirection(blockGkey, CompassDirectionEnum.EAST); // Stack Block Compass Direction is EAST
        // Door Direction will be AFT if UFV orientation is A and compass direction is EAST

        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(rehandleCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        // The UFV keeps a cardinal door direction (WEST) while the block faces EAST. The move and
        // its WIs are expected to show the relative value AFT, but the UFV itself still reads WEST
        // at the end.
        DoorDirectionEnum doorDirection = DoorDirectionEnum.WEST;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = results.findFirstMoveForUnit(rehandleCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        // Orientation A in a block facing EAST gives AFT on the move and every associated WI, even
        // though the UFV was given WEST.
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, DoorDirectionEnum.AFT);

        completeAscMoveWithTaskHandlers(move.getMoveGkey());
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, DoorDirectionEnum.AFT);

        //check WI got completed and check Ufv Orientation and Door Direction
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
    }


   public void testRehandleWithCardinalDoorDirectionFwd() throws Exception {

        final String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XY000002" from the model
        String rehandleCtr = "01XY000002";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized
        // and INTRASTACK move correctly is create for it
        setStackBlockCompassDirection(blockGkey, CompassDirectionEnum.SOUTH); // Stack Block Compass Direction is SOUTH
        // Door Direction will be FWD if UFV orientation is F and compass direction is SOUTH

        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(rehandleCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "F";
        // Orientation F in a block facing SOUTH gives FWD on the move and WIs, while the UFV keeps
        // SOUTH.
        DoorDirectionEnum doorDirection = DoorDirectionEnum.SOUTH;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = results.findFirstMoveForUnit(rehandleCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, DoorDirectionEnum.FWD);

        completeAscMoveWithTaskHandlers(move.getMoveGkey());
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, DoorDirectionEnum.FWD);

        //check WI got completed and check Ufv Orientation and Door Direction
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
    }

    public void testRehandlePositionCorrectedDown() throws Exception {

        final String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XY000002" from the model
        String rehandleCtr = "01XY000002";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized.
        // After scheduling, the move's destination is changed to the next upper tier.
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(rehandleCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = results.findFirstMoveForUnit(rehandleCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        startHibernateWithAscUser();
        try {
            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            // Moves the scheduled destination one tier higher than the scheduler chose.
            ascMove.setAscmoveDestTier(ascMove.getAscmoveDestTier() + 1L); // change to the next upper tier
        } finally {
            endHibernate();
        }
    }

    public void testRehandlePositionCorrectedUp() throws Exception {

        final String filepath = "testdata/ascdata/id/singleTestCases/AscIntrastackDoorDirectionSaTestSuite.testRehandlePositionCorrectedUp.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XY000002" from the model
        String rehandleCtr = "01XY000002";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized.
        // After scheduling, the move's destination is changed to the stack of unit 01XY000003 at tier 1.
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(rehandleCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = results.findFirstMoveForUnit(rehandleCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        startHibernateWithAscUser();
        try {
            Long gkey = (Long) excelModel.getUnits().findByNameKey("01XY000003").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gkey);

            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            // Redirects the move to the bin where unit 01XY000003 was last known, at tier 1.
            ascMove.setAscmoveDestYardStackGkey(ufv.getUfvLastKnownPosition().getPosBin().getAbnGkey());
            ascMove.setAscmoveDestTier(1L);
        } finally {
            endHibernate();
        }
    }

    public void testPrepositionWithDoorDirection() throws Exception {

        final String filePath = "testdata/ascdata/id/singleTestCases/AscIntrastackDoorDirectionSaTestSuite.testPrepositionWithDoorDirection.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        String prepositionCtr = "04XY000001";
        // Current UFV orientation and door direction on UFV for this preposition should be correctly initialized
        // and INTRASTACK move correctly is create for it
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(prepositionCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        // Unlike the rehandle tests, these preposition runs pass the default ASCID config provider
        // explicitly.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, AscTestUtils.getDefaultAscidConfigProvider());
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(prepositionCtr);
        assertNotNull("scheduler should have included a preposition for " + prepositionCtr, move);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);
        completeAscMoveWithTaskHandlers(move.getMoveGkey());
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);

        //check WI got completed and check Ufv Orientation and Door Direction
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
    }


    public void testOutboundMoveSplitWithDoorDirection() throws Exception {

        final String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XYSPLIT1" from the model
        String splitCtr = "01XYSPLIT1";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized
        // and INTRASTACK move correctly is create for it
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(splitCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        IAscModel resultsModel = testResults.getResultsModel();
        IAscMove move = resultsModel.findFirstMoveForUnit(splitCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.SPLIT_INTRASTACK, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);
        completeAscMoveWithTaskHandlers(move.getMoveGkey());
        assertAscMoveOrientationAndDoorDirection(move.getMoveGkey(), orientation, doorDirection);

        //check WI got completed and check Ufv Orientation and Door Direction
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
    }

    public void testOutboundMoveSplitWithCompassDoorDirection() throws Exception {

        final String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //get UFV for  "01XYSPLIT1" from the model
        String splitCtr = "01XYSPLIT1";
        // Current UFV orientation and door direction on UFV for this rehandle should be correctly initialized
        // and INTRASTACK move correctly is create for it
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(splitCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        // Orientation S is paired with door direction SOUTH. Both the split move and the UFV are
        // expected to carry exactly these values after completion.
        final String orientation = "S";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.SOUTH;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        IAscModel resultsModel = testResults.getResultsModel();
        // With no filter, this takes the move at index 1 of the results, which must be the
        // transfer-out. Elsewhere a one-move result is read with index 1, so indexes start at 1
        // here.
        IAscMove ascMove1 = resultsModel.getMoves().getByIndex(1);
        IAscMove splitMove = resultsModel.findFirstMoveForUnit(splitCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.SPLIT_INTRASTACK, splitMove.getMovePurpose());
        assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, ascMove1.getMovePurpose());

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
        List<WorkInstruction> wiList = ufv.getCurrentWiList();
        // The test relies on the order of getCurrentWiList: index 0 is the outbound WI, which
        // stays ANY, and index 1 is the WI the split move is attached to.
        WorkInstruction wi = wiList.get(1);
        // The position is captured before dispatch, so the WI later created back to this original
        // destination can be compared against it.
        final LocPosition originalAscWiPos = wi.getWiPosition(); // the unplanned wi position will trigger additional 2 wis after completion of CHE move
        assertNotNull(wi);

        // Stands in for the door direction that division would apply. The WI added back to the
        // original position is expected to inherit SOUTH from it.
        wi.updateWiDoorDirection(DoorDirectionEnum.SOUTH); // mock the door direction correctly applied during division
        WorkInstruction outboundWi = wiList.get(0);
        Long outboundWiGkey = outboundWi.getWiGkey();
        // check and make sure this is not initialized with non-ANY door direction.
        assertEquals(DoorDirectionEnum.ANY, outboundWi.getWiDoorDirection());

        AscMove ascSplitMove = (AscMove) HibernateApi.getInstance().load(AscMove.class, splitMove.getMoveGkey());
        // The split move must not yet be initiated here. The transfer-out move below is marked
        // initiated and started, so dispatch treats it as already under way.
        assertFalse(ascSplitMove.getAscmoveIsInitiated());
        ascSplitMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
        ascSplitMove.setAscmoveStartTime(new Date());

        AscMove ascMove = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMove1.getMoveGkey());
        ascMove.setAscmoveIsInitiated(true);
        ascMove.setAscmoveStartTime(new Date());
        // Only 2 wi at the normal to-bin, wi1 is still not yet being planned
        assertWorkInstructionCount(ascMove.getUfv(), 2);
        // The session is closed so the edits above are in place before the dispatcher runs.
        endHibernate();

        runCheDispatcher();
        assertWaStatusForAscMove(splitMove.getMoveGkey(), WaStatusEnum.UNKNOWN);

        // check the CHE move corrected & split WIs
        assertAscMoveOrientationAndDoorDirection(splitMove.getMoveGkey(), orientation, doorDirection);
        startHibernateAtYard1111();
        // after CHE move creation, there should be 3 wis at the normal to-bin, since the original split wi ($wi) isn't completed yet.
        assertWorkInstructionCount(ascMove.getUfv(), 3);
        // should add new wi2 to the original ASC move destination and wi3 to the actual destination
        WorkInstruction splitWi = ascMove.getAscmoveWorkInstruction();
        // The expected chain is split WI, then a WI back to the original destination, then a WI
        // out of the block. Move numbers strictly increase along it.
        WorkInstruction wiToOriginalPos = splitWi.getNextWorkInstruction();
        assertNotNull("WI to the original ASC move dest. follows " + splitWi.describeWi(), wiToOriginalPos);
        assertEquals("WI is to the original ASC move dest.", originalAscWiPos, wiToOriginalPos.getWiPosition());
        assertTrue("move number of " + wiToOriginalPos.describeWi() + " greater than that of " + splitWi.describeWi(),
                wiToOriginalPos.getWiMoveNumber() > splitWi.getWiMoveNumber());
        WorkInstruction wiOutOfTheBlock = wiToOriginalPos.getNextWorkInstruction();
        assertNotNull("WI out of the block follows " + wiToOriginalPos.describeWi(), wiOutOfTheBlock);
        assertTrue("move number of " + wiOutOfTheBlock.describeWi() + " greater than that of " + wiToOriginalPos.describeWi() + "",
                wiOutOfTheBlock.getWiMoveNumber() > wiToOriginalPos.getWiMoveNumber());
        // Closed here because assertWiDoorDirection opens its own session.
        endHibernate(); // for the later check of door directions

        // check door directions
        assertWiDoorDirection(wiToOriginalPos.getWiGkey(), DoorDirectionEnum.SOUTH);
        // The outbound WI must stay ANY both before and after completion; only the WI back to the
        // original position takes SOUTH.
        assertWiDoorDirection(outboundWiGkey, DoorDirectionEnum.ANY);

        // check and make sure the split WI is completed and door directions are corrected.
        completeAscMoveWithTaskHandlers(splitMove.getMoveGkey());
        assertAscMoveOrientationAndDoorDirection(splitMove.getMoveGkey(), orientation, doorDirection);
        assertUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);
        assertWiDoorDirection(wiToOriginalPos.getWiGkey(), DoorDirectionEnum.SOUTH);
        assertWiDoorDirection(outboundWiGkey, DoorDirectionEnum.ANY);
    }

    public void testDoorDirectionAscInitiatedInboundMoveWithDiffStackBlockDirection() throws Exception {

        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testInboundMoveSplitAgvDispatched.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // The block must start with no ASC moves, so the one move asserted below is the
        // scheduler's own.
        assertAscMoveCountInDatabase(0, blockGkey);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove ascMove = resultsModel.getMoves().getByIndex(1);

        startHibernateAtYard1111();
        AscMove ascMoveEntity = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMove.getMoveGkey());
        final Long ascMoveWaGkey = ascMoveEntity.getAscmoveWorkAssignment().getWorkassignmentGkey();
        // The initiated flag is set and the session closed. The move is then reloaded in a fresh
        // session before the remaining edits are made.
        ascMoveEntity.setAscmoveIsInitiated(true);
        endHibernate();

        startHibernateAtYard1111();
        AscMove ascMoveEntityReload = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMove.getMoveGkey());
        ascMoveEntityReload.setAscmoveStartTime(new Date());
        final WorkInstruction ascWi = ascMoveEntityReload.getAscmoveWorkInstruction();
        // agvWi is the one that needs to be split
        final WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
        final Long ascWiGkey = ascWi.getWiGkey();
        // The move is re-pointed at the preceding AGV WI, the one that needs splitting, while
        // ascWiGkey still refers to the original ASC WI checked at the end.
        ascMoveEntityReload.setAscmoveWorkInstructionGkey(agvWi.getWiGkey());
        // NORTH on the AGV WI stands in for division. The ASC WI, which starts as ANY, is expected
        // to end up with NORTH after dispatch.
        agvWi.updateWiDoorDirection(DoorDirectionEnum.NORTH); // mock the door direction correctly applied during division.

        // check and make sure this is not initialized with non-ANY door direction.
        assertEquals(DoorDirectionEnum.ANY, ascWi.getWiDoorDirection());
        // The AGV WI is put in the PLANNED stage before dispatch.
        updateWorkInstructionMoveStage(agvWi.getWiGkey(), WiMoveStageEnum.PLANNED);
        // The transfer zone block is found from the AGV WI's to-position, so its compass direction
        // can be set separately from the ASC block.
        final AbstractBin tzBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(agvWi.getWiToPosition());
        final StackBlock tzBlock = StackBlock.downcast(tzBlockBin);
        final Serializable tzBlockGkey = tzBlock.getPrimaryKey();
        endHibernate(); // for plan to fix and complete

        // customize to EAST:
        setStackBlockCompassDirection(blockGkey, CompassDirectionEnum.EAST);
        // customize the stack block direction to WEST
        setStackBlockCompassDirection(tzBlockGkey, CompassDirectionEnum.WEST);

        ISolveStatusEvent ascSolveStatus = runCheDispatcher();
        // The map is keyed by CHE. Dispatch is confirmed by finding the move's work assignment
        // gkey among the values.
        Map<Serializable, Serializable> dispatchMap = getCheToWaDispatchMap(ascSolveStatus);

        assertTrue("work assignment should be dispatched " + ascMoveWaGkey, dispatchMap.containsValue(ascMoveWaGkey));
        startHibernateAtYard1111();
        // check and make sure the ASC wi door direction is changed to NORTH when assigned
        WorkInstruction splitWi = WorkInstruction.hydrate(ascWiGkey);
        assertEquals(DoorDirectionEnum.NORTH, splitWi.getWiDoorDirection());

        endHibernate();
    }


    public void testDoorDirectionAscInitiatedInboundMoveWithSameStackBlockDirection() throws Exception {

        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testInboundMoveSplitAgvDispatched.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertAscMoveCountInDatabase(0, blockGkey);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove ascMove = resultsModel.getMoves().getByIndex(1);

        startHibernateAtYard1111();
        AscMove ascMoveEntity = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMove.getMoveGkey());
        final Long ascMoveWaGkey = ascMoveEntity.getAscmoveWorkAssignment().getWorkassignmentGkey();
        ascMoveEntity.setAscmoveIsInitiated(true);
        endHibernate();

        startHibernateAtYard1111();
        AscMove ascMoveEntityReload = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMove.getMoveGkey());
        ascMoveEntityReload.setAscmoveStartTime(new Date());
        final WorkInstruction ascWi = ascMoveEntityReload.getAscmoveWorkInstruction();
        // agvWi is the one that needs to be split
        final WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
        ascMoveEntityReload.setAscmoveWorkInstructionGkey(agvWi.getWiGkey());
        agvWi.updateWiDoorDirection(DoorDirectionEnum.NORTH); // mock the door direction correctly applied during division.

        // check and make sure this is not initialized with non-ANY door direction.
        assertEquals(DoorDirectionEnum.ANY, ascWi.getWiDoorDirection());
        final Long ascWiGkey = ascWi.getWiGkey();
        updateWorkInstructionMoveStage(agvWi.getWiGkey(), WiMoveStageEnum.PLANNED);
        final AbstractBin tzBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(agvWi.getWiToPosition());
        final StackBlock tzBlock = StackBlock.downcast(tzBlockBin);
        final Serializable tzBlockGkey = tzBlock.getPrimaryKey();
        endHibernate(); // for plan to fix and complete

        // customize the stack block direction to EAST
        setStackBlockCompassDirection(blockGkey, CompassDirectionEnum.EAST);
        // customize the stack block direction to EAST
        setStackBlockCompassDirection(tzBlockGkey, CompassDirectionEnum.EAST);

        ISolveStatusEvent ascSolveStatus = runCheDispatcher();
        Map<Serializable, Serializable> dispatchMap = getCheToWaDispatchMap(ascSolveStatus);

        assertTrue("work assignment should be dispatched " + ascMoveWaGkey, dispatchMap.containsValue(ascMoveWaGkey));
        startHibernateAtYard1111();
        // check and make sure the ASC wi door direction is changed to NORTH when assigned
        WorkInstruction splitWi = WorkInstruction.hydrate(ascWiGkey);
        assertEquals(DoorDirectionEnum.NORTH, splitWi.getWiDoorDirection());
        endHibernate();

    }

    public void testAscDoorDirectionForOutboundUtrMove() throws Exception {

        final String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInLsTz.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // The block's compass direction is UNKNOWN, so no cardinal conversion applies. The WIs are
        // expected to take the UFV's AFT as is.
        setStackBlockCompassDirection(blockGkey, CompassDirectionEnum.UNKNOWN);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel model = results.getResultsModel();
        final Serializable ascMoveGkey = model.findFirstMoveForUnit("06XY000001").getMoveGkey();

        startHibernateAtYard1111();
        AscMove ascMoveEntityReload = (AscMove) HibernateApi.getInstance().load(AscMove.class, ascMoveGkey);
        ascMoveEntityReload.setAscmoveStartTime(new Date());
        final WorkInstruction ascWi = ascMoveEntityReload.getAscmoveWorkInstruction();
        final UnitFacilityVisit ufv = ascWi.getWiUfv();
        final Long wiGkey = ascWi.getWiGkey();
        // Gives the UFV a current door direction of AFT before dispatch. Both the main WI and the
        // split WI created before it must then read AFT.
        ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT); // mock curent door direction of UFV to be AFT
        endHibernate();

        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

        // check the CHE move split WI
        startHibernateAtYard1111();
        final WorkInstruction mainWi = WorkInstruction.hydrate(wiGkey);
        // The split WI created by dispatch comes before the main WI in the chain.
        final WorkInstruction splitWi = mainWi.getPreviousWorkInstruction();

        // check door directions
        assertEquals(DoorDirectionEnum.AFT, mainWi.getWiDoorDirection());
        assertEquals(DoorDirectionEnum.AFT, splitWi.getWiDoorDirection());

        endHibernate();


    }

    public void testNullMoveWithDoorDirection() throws Exception {

        final String filePath = "testdata/ascdata/id/singleTestCases/AscIntrastackDoorDirectionSaTestSuite.testPrepositionWithDoorDirection.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        String prepositionCtr = "04XY000001";
        // Current UFV orientation and door direction on UFV for this preposition should be correctly initialized
        // and INTRASTACK move correctly is create for it
        Long ufvGkey = (Long) excelModel.getUnits().findByNameKey(prepositionCtr).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        String orientation = "A";
        DoorDirectionEnum doorDirection = DoorDirectionEnum.AFT;
        updateUfvOrientationAndDoorDirection(ufvGkey, orientation, doorDirection);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey, AscTestUtils.getDefaultAscidConfigProvider());
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(prepositionCtr);
        assertNotNull("scheduler should have included a preposition for " + prepositionCtr, move);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());

        //Check that Orientation and Door Directions are as expected in the generated CHE move
        runCheDispatcher();
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);

        /*
        * Null WI1, WI2 and Missing WA and XPS Update.
        * Now complete first move where the container is physically picked but not yet droped.
        * */
        startHibernateAtYard1111();
        AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
        WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
        // Only the work assignment's pkey and gkey are read after this session closes.
        endHibernate();

        //Clear Null WI
        startHibernateAtYard1111();
        // Passing null finds the WIs that have no associated work assignment. Each one is tied to
        // the move's work assignment.
        List<WorkInstruction> wiList = WorkInstruction.findAssociatedWorkInstruction(null);
        for (WorkInstruction wi : wiList) {
            // The CHE assignment is filled only where it is missing. The ITV assignment fields are
            // overwritten on every WI found, using the same work assignment's pkey and gkey.
            if (wi.getWiCheWorkAssignment() == null) {
                wi.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT_PKEY, wa.getWorkassignmentChePkey());
                wi.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, wa.getWorkassignmentGkey());
            }
            wi.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT_PKEY, wa.getWorkassignmentChePkey());
            wi.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, wa.getWorkassignmentGkey());
        }
        endHibernate();
        /*
        * Null WI assertion
        * */
        assertAscMoveOrientationAndWiSize(move.getMoveGkey());

    }

    /*Helper methods*/

    protected void assertAscMoveOrientationAndDoorDirection(Serializable inAscMoveGkey,
                                                            String inOrientation, DoorDirectionEnum inDoorDirection) {

        startHibernateWithAscUser();
        try {
            AscMove ascMove = AscMove.hydrate(inAscMoveGkey);
            assertTrue("move should be intrastack", ascMove.isIntrastack());

            assertEquals("unexpected orientation at destination", inOrientation,
                    ascMove.createAscmoveDestinationLocPosition().getPosOrientation());
            assertEquals("unexpected orientation at origin", inOrientation,
                    ascMove.createAscmoveOriginLocPosition().getPosOrientation());

            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(wa.getWorkassignmentGkey());
            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate rehandleWi", wi);
                assertEquals("unexpected door direction on work instruction", inDoorDirection, wi.getWiDoorDirection());

                assertEquals("unexpected orientation on from position",
                        inOrientation, wi.getWiFromPosition().getPosOrientation());
                assertEquals("unexpected orientation on to position",
                        inOrientation, wi.getWiToPosition().getPosOrientation());

                UnitFacilityVisit ufv = wi.getWiUfv();
            }

        } finally {
            endHibernate();
        }
    }

    /**
     * Checks that the move is intrastack and that no WI is left without an associated work
     * assignment.
     */
    protected void assertAscMoveOrientationAndWiSize(Serializable inAscMoveGkey) {

        startHibernateWithAscUser();
        try {
            AscMove ascMove = AscMove.hydrate(inAscMoveGkey);
            assertTrue("move should be intrastack", ascMove.isIntrastack());

            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(null);
            assertEquals("Work Instructions size is more than zero...", 0, workInstructions.size());
        } finally {
            endHibernate();
        }
    }

    /**
     * Sets a block's compass direction in its own session. Call it after writeModelToDatabase and
     * before the scheduler or dispatcher step whose result depends on it.
     */
    protected void setStackBlockCompassDirection(Serializable inBlockGkey, CompassDirectionEnum inCompassDirection) {
        startHibernateWithAscUser();
        try {
            StackBlock block = StackBlock.hydrate(inBlockGkey);
            block.updateStkblkDirection(inCompassDirection);
        } finally {
            endHibernate();
        }
    }

    /**
     * Preconditions: the gkey is non-null, the UFV has no door direction yet, and its last known
     * position is in the yard. Because the door direction must start null, this can be called only
     * once per UFV.
     */
    protected void updateUfvOrientationAndDoorDirection(Long inUfvGkey,
                                                        String inOrientation, DoorDirectionEnum inDoorDirection)
            throws BizViolation {
        startHibernateAtYard1111();
        try {
            assertNotNull("ufvGkey cannot be null", inUfvGkey);
            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
            assertNull("current ufv door direction should be null", ufv.getUfvDoorDirection());

            LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();
            assertTrue("lastKnownPosition should be yard position", lastKnownPosition.isYardPosition());

            // reset the position on this ufv to correct orientation.
            LocPosition newPosition =
                    LocPosition.createYardPosition(
                            lastKnownPosition.resolveYard(), lastKnownPosition.getPosSlot(),
                            inOrientation, ufv.getUfvUnit().getBasicLength(), true);

            ufv.correctPosition(newPosition, true);
            ufv.updateCurrentDoorDir(inDoorDirection);
        } finally {
            endHibernate();
        }

        // Reread in a separate session, so the correction and door direction are confirmed as
        // stored before the scheduler runs.
        assertUfvOrientationAndDoorDirection(inUfvGkey, inOrientation, inDoorDirection);


    }


    /**
     * Compares the orientation of the last known position and the UFV's door direction, both read
     * in a fresh session.
     */
    protected void assertUfvOrientationAndDoorDirection(Long inUfvGkey, String inOrientation, DoorDirectionEnum inDoorDirection) {
        startHibernateWithAscUser();
        try {
            assertNotNull("ufvGkey cannot be null", inUfvGkey);

            UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
            LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();
            assertEquals(ufv + " unexpected orientation", inOrientation, lastKnownPosition.getPosOrientation());
            assertEquals(ufv + " unexpected door direction", inDoorDirection, ufv.getUfvDoorDirection());
        } finally {
            endHibernate();
        }
    }

    /**
     * Reads the WI in its own session, so callers must not hold an open session when calling it.
     */
    protected void assertWiDoorDirection(Long inWiGkey, DoorDirectionEnum inDoorDirection) {
        startHibernateWithAscUser();
        try {
            assertNotNull("wiGkey cannot be null", inWiGkey);
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertEquals(wi.describeWi() + " unexpected door direction", inDoorDirection, wi.getWiDoorDirection());
        } finally {
            endHibernate();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Data
    // /////////////////////////////////////////////////////////////////////////

    private static final Logger LOGGER = Logger.getLogger(AscIntrastackDoorDirectionSaTestSuite.class);

    /**
     * Package-level logger name, so every task handler class under it is raised to DEBUG together.
     */
    private static final String TASK_HANDLERS = "com.talbero.control.business.taskhandlers";

}
