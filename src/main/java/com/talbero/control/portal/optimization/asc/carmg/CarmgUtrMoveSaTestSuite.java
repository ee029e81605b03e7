/*
 * Runs UTR move scheduling tests against the Carmg scheduler, model reader and configuration that
 * the parent suite provides, by sending each Ascid hook to its Carmg counterpart in the
 * superclass. It also maps test method names to spreadsheet data files. It adds tests for yard
 * moves and coupled moves, steered by estimated move times and by where the transporting CHE was
 * last seen. Most tests follow one sequence: read a spreadsheet model, adjust it, write it to the
 * database to get a block gkey, and change the persisted work instruction or CHE inside a
 * Hibernate session. They then read the model back and check transfer counts, delete moves and
 * read twice to compare, and finally run the scheduler and check the persisted move count. Each
 * startHibernateWithAscUser call is paired with endHibernate in a finally block, so the session
 * closes even when an assertion inside it fails.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidUtrMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Overrides the inherited scheduler, model-read, snapshot-read and configuration hooks. Any
 * inherited test that calls these hooks then runs through the Carmg variants supplied by the
 * parent class.
 */
public class CarmgUtrMoveSaTestSuite extends AscidUtrMoveSaTestSuite {

  public CarmgUtrMoveSaTestSuite(String inS) {
    // Passes the argument straight to the parent constructor with no change.
    super(inS);
  }

  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // The one-argument snapshot read below also uses this provider, so both snapshot overloads
    // share the Carmg configuration by default.
    return super.getCarmgConfigProvider();
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
    // Delegates to the parent's Carmg scheduler run for the block, using whatever default
    // configuration that method applies.
    return super.runCarmgScheduler(inBlockGkey);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey,
                                                   IAscConfigurationProvider inConfigProvider) throws Exception {
    // Same as the one-argument form, but with an explicit configuration provider supplied by the
    // caller.
    return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(
      AscSchedulerSolveContext inSolveContext) throws Exception {
    // Runs the Carmg scheduler from a prepared solve context instead of a block gkey.
    return super.runCarmgSchedulerWithSolveContext(inSolveContext);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
    // Every test here reads its model back through this method after writing a spreadsheet model
    // and changing its persisted data.
    return super.readCarmgModelFromDatabase(inBlockGkey);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey,
                                              IAscConfigurationProvider inConfigProvider) throws Exception {
    // Overload for callers that need a configuration other than the default Carmg one.
    return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
    // Passes getAscidConfigProvider() explicitly. The result therefore matches the two-argument
    // overload called with the Carmg provider from the override above.
    return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey,
                                                           IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
  }

  @Override
  protected Logger getLogger() {
    // Returns the static logger declared near the end of the class, so parent logging is
    // attributed to this suite.
    return LOGGER;
  }

  @Override
  protected void createDataPathMap() {
    // A fresh map replaces any earlier one, so only the entries below are visible.
    // getDataPathForTest looks each path up by test method name. Several keys share one file: for
    // example the dispatch, ongoing and hold tests reuse the single coupled delivery or receival
    // spreadsheets. Keys for tests not defined in this class serve inherited tests.
    _dataPathMap = new HashMap<String, String>();
    _dataPathMap.put("testCoupledSingleUnitReceiveInTransferZone","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
    _dataPathMap.put("testCoupledSingleUnitReceiveInYard","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInYard.xlsx");
    _dataPathMap.put("testCoupledSingleUnitDeliveryInTransferZone","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledSingleUnitDeliveryInYard","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInYard.xlsx");
    _dataPathMap.put("testCoupledTwinLoadInTransferZone", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledDispatchOutboundUtrMove","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledDispatchInboundUtrMove","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
    _dataPathMap.put("testCoupledOngoingInboundUtrMove","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
    _dataPathMap.put("testCoupledOngoingOutboundUtrMove","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledUtrWithMixedMoves","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.testCoupledUtrWithMixedMoves-new.xlsx");
    _dataPathMap.put("testCoupledTransferTimesProperlySet","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.testCoupledTransferTimesProperlySet.xlsx");
    _dataPathMap.put("testCoupledOutboundUtrWithSplit","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledOutboundUtrWithHoldNoSplit","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledOutboundUtrWithHoldSplit","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    _dataPathMap.put("testCoupledInboundUtrWithHold","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
    _dataPathMap.put("testUtrInteractionOnContainerLiftWithCoupledOperations", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
    _dataPathMap.put("testUtrInterationOnContainerSetWithCoupledOperations", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
  }

  @Override
  protected String getSplitPos() {
    // Supplies the fixed position string that the parent suite asks for through this hook.
    return "S60011";
  }

  /**
   * Creates a YDM move for given UTR, which becomes confirmed since it is dispatched on that move.
   * @return The block written from the first model.
   * @throws Exception
   */
  protected Serializable createYardMoveForUtr() throws Exception {
    // Two spreadsheets are used. The delivery-in-yard model gives the transport id on unit
    // 07XY000001's first move, and the receive-in-yard model gives the end waypoint of unit
    // 05XY000001's move, which becomes the destination slot.
    String filePath01 = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
    String filePath02 = getDataPathForTest("testCoupledSingleUnitReceiveInYard");
    IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
    IAscModel model02 = AscTestUtils.readImminentDispatchModel(filePath02);
    IAscMove move = model01.findFirstMoveForUnit("07XY000001");
    assertNotNull("Move should exist", move);
    // The transport id may be null. In that case the block below attaches no CHE or work
    // assignment, and the planned move stays undispatched.
    String transportId = (String) move.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

    move = model02.findFirstMoveForUnit("05XY000001");
    assertNotNull("Move should exist", move);
    // Captured before the moves are deleted, because deleteAllMoves removes the move that holds
    // this waypoint.
    IAscWaypoint endWaypoint = move.getEndWaypoint();

    // Both models are written without ASC moves. The yard move then exists only as the work
    // instruction planned below, and the model read must derive it from that instruction.
    AscSnapshotTestUtils.deleteAllMoves(model01);
    AscSnapshotTestUtils.deleteAllMoves(model02);
    // write to DB
    Serializable block01 = writeModelToDatabase(model01);
    // The second block is written as well, because the destination slot is looked up from a
    // waypoint of its model. Only the first block's gkey is returned to callers.
    writeModelToDatabase(model02);
    // update the YDM move to make it dispatched in Control before write to this block
    startHibernateWithAscUser();
    try {
      UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
      SearchResults results = unitFinder.findUfvByExactDigits("07XY000001", true, false);
      // If the unit is not found, nothing is planned and the block gkey is still returned.
      if (results != null) {
        UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
        // The unit's basic length, taken from the yard visit in the thread's yard, is needed to
        // turn the waypoint into a slot string for that length.
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        EquipBasicLengthEnum equipBasicLengthEnum = uyv.getUyvUfv().getBasicLength();
        String destSlot = AscTestUtils.lookupSlotString(endWaypoint, equipBasicLengthEnum);
        WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, destSlot);
        // The estimated move time is cleared, so the new instruction starts without one.
        // testOutboundYardMoveWithEmt sets it afterwards to show the effect of having one.
        wi.setEstimatedMoveTime(null);
        if (transportId != null) {
          String itvChePool = "XYITVPOOL";
          // The pool and CHE are found or created by name. Running this setup again reuses the
          // same CHE for the transport id.
          ChePool chePool = ControlTestUtils.findOrCreateChePool(itvChePool);
          Che utrChe = ControlTestUtils.findOrCreateChe(transportId, CheKindEnum.ITV, chePool, null);
          // The CHE is marked WORKING and given a work assignment with UNKNOWN status and purpose.
          // That assignment is linked to the instruction, and the fetch CHE id is set, which
          // dispatches the move to that transport.
          utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
          WorkAssignment utrWa = WorkAssignment.create(utrChe);
          utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
          utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
          wi.updateWiItvWorkAssignment(utrWa);
          wi.updateMvhsFetchCheId(transportId);
        }
      }
    } finally {
      endHibernate();
    }
    return block01;
  }

  public void testOutboundYardMoveNoEmtNoCheInTz() throws Exception {
    // The baseline case has a dispatched yard move, no estimated move time and no CHE position in
    // the transfer zone. Reading the block must give no transfer-out move.
    Serializable block01 = createYardMoveForUtr();
    IAscModel myModel = readAscidModelFromDatabase(block01);
    assertTransferOutCount(0, myModel, block01);
  }

  /**
   * Setup is the same as the baseline, except the dispatched CHE is placed in the transfer zone
   * with a job step state set. With that change, one transfer-out move is expected at every read
   * and after scheduling.
   */
  public void testOutboundYardMoveNoEmtConfirmedInTz() throws Exception {
    // create 2 blocks, one with moves, the other with no move.  Read this YDM model
    Serializable block01 = createYardMoveForUtr();
    // look up the transfer zone block from the source model
    String sourceBlockFilePath = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
    // The spreadsheet is read again only to find a transfer-zone block name. The model written
    // earlier is not changed by this read.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(sourceBlockFilePath);


    String tzBlockName = null;
    startHibernateWithAscUser();

    IAscUnit unit = excelModel.getUnits().findByNameKey("07XY000001");
    assertNotNull("Unit should exist", unit);

    IAscMove move = unit.getFirstMove();
    assertNotNull("Move should exist", move);
    // If the layout has more than one transfer-zone block, the last one found wins.
    for(IAscBlock block : excelModel.getASCLayout().getBlocks()) {
      if (block.isTransferZone()) {
        tzBlockName = block.getBlockName();
      }
    }
    assertNotNull("Block should have been found", tzBlockName);

    startHibernateWithAscUser();
    try {
      UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
      SearchResults results = null;
      // The unit is looked up again inside the new session, because entities from the earlier
      // setup session are not reused here.
      results = unitFinder.findUfvByExactDigits("07XY000001", true, false);
      assertNotNull("UnitFinder should find ufv", results);
      if (results != null) {
        UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
        assertNotNull("UFV should exist", ufv);
        // Set saved information for YDM move so that it is "started"
        WorkInstruction wi = ufv.getNextWorkInstruction();
        assertNotNull("WI should exist", wi);
        WorkAssignment utrWa = wi.getWiItvWorkAssignment();
        assertNotNull("WA cannot be null", utrWa);
        Che utrChe = utrWa.getWorkassignmentChe();
        assertNotNull("Che cannot be null", utrChe);
        // set position to the TZ where this move is at
        StackBlock tzStackBlock = AscTestUtils.findBlockByName(tzBlockName);
        EquipBasicLengthEnum basicLen = EquipBasicLengthEnum.BASIC20;
        // The position names only the block, with an empty slot string and a 20-foot basic length.
        LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackBlock, "", basicLen, null);
        utrChe.setCheLastKnownLocPos(tzLocPosition);
        // This job step state, together with the transfer-zone position, is what sets this test
        // apart from testOutboundYardMoveNoEmtNoCheInTz.
        utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
      }
    } finally {
      endHibernate();
    }

    // Already on the first read after the change, exactly one transfer-out move must appear.
    IAscModel myModel = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, myModel, block01);

    // delete moves and read twice to verify that both reads give the same model
    startHibernateWithAscUser();
    try {
      // Deleting the stored moves makes both following reads start from the same database state,
      // so any difference between them comes from the read itself.
      getAscMoveManager().deleteMoves(block01);
    } finally {
      endHibernate();
    }
    IAscModel modelOne = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, modelOne, block01);
    IAscModel modelTwo = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, modelTwo, block01);
    (new AscModelCompareAssertions(modelOne, modelTwo)).doAssert();

    // The scheduler works on the same block. It must succeed, persist exactly one ASC move, and
    // report one transfer-out move in its results model.
    AscSchedulerTestResults results = runAscidScheduler(block01);
    results.assertSuccess();
    // verify that the move was created in the database
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, block01);
    assertTransferOutCount(1, dbModel, block01);
  }

  /**
   * Here the instruction gets an estimated move time instead of a CHE position in the transfer
   * zone. That alone must produce one transfer-out move.
   */
  public void testOutboundYardMoveWithEmt() throws Exception {
    // create 2 blocks, one with moves, the other with no move.  Read this YDM model
    Serializable block01 = createYardMoveForUtr();
    // Set the WI estimated move time to now
    startHibernateWithAscUser();
    try {
      UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
      SearchResults results = unitFinder.findUfvByExactDigits("07XY000001", true, false);
      assertNotNull("UnitFinder should find ufv", results);
      if (results != null) {
        UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
        assertNotNull("UFV should exist", ufv);
        // Set saved information for YDM move so that it is "in process", which includes having established EMT
        WorkInstruction wi = ufv.getNextWorkInstruction();
        assertNotNull("WI should exist", wi);
        // The estimated move time is set to the current clock time, so it lies at the moment of
        // the test run.
        wi.setEstimatedMoveTime(new Date());
      }
    } finally {
      endHibernate();
    }

    IAscModel myModel = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, myModel, block01);

    // delete moves and read twice to verify that both reads give the same model
    startHibernateWithAscUser();
    try {
      getAscMoveManager().deleteMoves(block01);
    } finally {
      endHibernate();
    }
    IAscModel modelOne = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, modelOne, block01);
    IAscModel modelTwo = readAscidModelFromDatabase(block01);
    assertTransferOutCountNoDb(1, modelTwo, block01);
    (new AscModelCompareAssertions(modelOne, modelTwo)).doAssert();

    AscSchedulerTestResults results = runAscidScheduler(block01);
    results.assertSuccess();
    // verify that the move was created in the database
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, block01);
    assertTransferOutCount(1, dbModel, block01);
  }

  public void testCoupledSingleUnitReceiveInYardWithEmt() throws Exception {
    // For a receival in the yard, an estimated move time on the spreadsheet move must not produce
    // any move. This is checked on two reads and in the database after each.
    String filePath = getDataPathForTest("testCoupledSingleUnitReceiveInYard");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    IAscMove move = excelModel.findFirstMoveForUnit("05XY000001");
    assertNotNull("Move should exist", move);
    // Setting the property on the spreadsheet move before writing carries the estimated move time
    // into the persisted data.
    move.setOptionalProperty("ESTIMATED_MOVE_TIME", new Date());

    // write this model into database to obtain an ASCBLOCK
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // read it back
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);
    // The second read confirms that the first read did not persist a move that would then show up.
    IAscModel model2 = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model2.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);

  }

  public void testCoupledSingleUnitDeliveryInYardWithEmtInRange() throws Exception {
    // For a delivery in the yard, an estimated move time of now counts as in range. One
    // transfer-out move must be read, and its transfer-zone waypoint must be the nearest one
    // allowed.
    String filePath = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    IAscMove move = excelModel.findFirstMoveForUnit("07XY000001");
    assertNotNull("Move should exist", move);
    move.setOptionalProperty("ESTIMATED_MOVE_TIME", new Date());

    // write this model into database to obtain an ASCBLOCK
    Serializable blockGkey = writeModelToDatabase(excelModel);


    // After the write, the spreadsheet move carries the gkey of the work instruction created for
    // it under this property key. That gkey is used to load the instruction.
    Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull("move gkey cannot be null", wiGkey);

    // Other is only an initial value. It is replaced by the hydrated instruction's move kind
    // inside the session.
    WiMoveKindEnum wiMoveKindEnum = WiMoveKindEnum.Other;
    startHibernateWithAscUser();
    try {
      WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
      assertNotNull(wi);
      // The move kind decides which transfer zone waypoints are allowed.
      wiMoveKindEnum = wi.getWiMoveKind();
    } finally {
      endHibernate();
    }


    // read it back
    IAscModel myModel = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, myModel, blockGkey);
    // Compare the model read in with the original to make sure that the read into Serial model matches the read into java model
    (new AscModelCompareAssertions(excelModel, myModel)).doAssert();
    move = myModel.findFirstMoveForUnit("07XY000001");
    // Assert that no allowed transfer zone waypoint is nearer than the one chosen.
    assertNoNearerAvailableWaypoint(myModel, move.getStartWaypoint(), move.getEndWaypoint(), wiMoveKindEnum);


    // delete moves and read twice to verify that both reads give the same model
    startHibernateWithAscUser();
    try {
      getAscMoveManager().deleteMoves(blockGkey);
    } finally {
      endHibernate();
    }
    IAscModel modelOne = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, modelOne, blockGkey);
    IAscModel modelTwo = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, modelTwo, blockGkey);
    (new AscModelCompareAssertions(modelOne, modelTwo)).doAssert();

    // run the scheduler
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // verify that the move was created in the database
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, blockGkey);
    assertTransferOutCount(1, dbModel, blockGkey);
  }

  public void testCoupledSingleUnitDeliveryInYardWithEmtOutOfRange() throws Exception {
    // The delivery setup is the same as the in-range test, but with an estimated move time too far
    // ahead. No move must be read.
    String filePath = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    IAscMove move = excelModel.findFirstMoveForUnit("07XY000001");
    assertNotNull("Move should exist", move);
    // Set the EMT to outside the range that we will consider a "valid" EMT
    Date newEmt = new Date(excelModel.getSnapshotTime().getTime() + TimeUnit.MILLISECONDS.convert(17, TimeUnit.MINUTES));
    move.setOptionalProperty("ESTIMATED_MOVE_TIME", newEmt);

    // write this model into database to obtain an ASCBLOCK
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // read it back
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model.getMoves().size());
    IAscModel model2 = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model2.getMoves().size());
  }

  public void testCoupledSingleUnitReceiveConfirmedInTransferZone() throws Exception {
    // A receival whose CHE was last seen in a transfer-zone block must be read as one transfer-in
    // move. That move must start in the transfer zone at the nearest allowed waypoint.
    String filePath = getDataPathForTest("testCoupledSingleUnitReceiveInYard");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    IAscUnit unit = excelModel.getUnits().findByNameKey("05XY000001");
    assertNotNull("Unit should exist", unit);

    IAscMove move = unit.getFirstMove();
    assertNotNull("Move should exist", move);

    String tzBlockName = null;
    // If there are several transfer-zone blocks, the last one in the layout is used for the CHE
    // position.
    for(IAscBlock block : excelModel.getASCLayout().getBlocks()) {
      if (block.isTransferZone()) {
        tzBlockName = block.getBlockName();
      }
    }
    assertNotNull("Block should have been found", tzBlockName);

    Serializable blockGkey = writeModelToDatabase(excelModel);


    // The move with key 1 is taken from the spreadsheet model after the write. Its instruction
    // gkey property is set by then.
    IAscMove deliveryMove = excelModel.getMoves().getByKey(1L);
    Serializable wiGkey = (Serializable)deliveryMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull("move gkey cannot be null", wiGkey);

    WiMoveKindEnum wiMoveKindEnum = WiMoveKindEnum.Other;
    startHibernateWithAscUser();
    try {
      WorkInstruction utrWi = WorkInstruction.hydrate(wiGkey);
      assertNotNull("WI cannot be null", utrWi);
      wiMoveKindEnum = utrWi.getWiMoveKind();
      // Set saved information for YDM move so that it is "started"
      WorkAssignment utrWa = utrWi.getWiItvWorkAssignment();
      assertNotNull("WA cannot be null", utrWa);
      Che utrChe = utrWa.getWorkassignmentChe();
      assertNotNull("Che cannot be null", utrChe);
      // set position to the TZ where this move is at
      StackBlock tzStackBlock = AscTestUtils.findBlockByName(tzBlockName);
      EquipBasicLengthEnum basicLen = EquipBasicLengthEnum.BASIC20;
      LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackBlock, "", basicLen, null);
      // Only the last known position is set here; no job step state is changed, unlike
      // testOutboundYardMoveNoEmtConfirmedInTz.
      utrChe.setCheLastKnownLocPos(tzLocPosition);
    } finally {
      endHibernate();
    }

    // read it back
    IAscModel myModel = readAscidModelFromDatabase(blockGkey);
    assertTransferInCountNoDb(1, myModel, blockGkey);

    // The move is looked up again in the model read from the database, so the waypoints checked
    // are those chosen by the read.
    move = myModel.findFirstMoveForUnit("05XY000001");
    assertNotNull(move);
    LOGGER.debug("Start: " + move.getStartWaypoint().describeWaypoint());
    LOGGER.debug("End: " + move.getEndWaypoint().describeWaypoint());
    for(IAscBlock block : excelModel.getASCLayout().getBlocks()) {
      if (block.isTransferZone()) {
        tzBlockName = block.getBlockName();
      }
    }
    assertTrue("Move start waypoint should be in TZ", move.getStartWaypoint().isInTransferZone());
    // For a receival, the block-side waypoint is the end and the transfer-zone waypoint is the
    // start, so the arguments are swapped compared with the delivery test.
    assertNoNearerAvailableWaypoint(myModel, move.getEndWaypoint(), move.getStartWaypoint(), wiMoveKindEnum);

    // delete moves and read twice to verify that both reads give the same model
    startHibernateWithAscUser();
    try {
      getAscMoveManager().deleteMoves(blockGkey);
    } finally {
      endHibernate();
    }
    IAscModel modelOne = readAscidModelFromDatabase(blockGkey);
    assertTransferInCountNoDb(1, modelOne, blockGkey);
    IAscModel modelTwo = readAscidModelFromDatabase(blockGkey);
    assertTransferInCountNoDb(1, modelTwo, blockGkey);
    (new AscModelCompareAssertions(modelOne, modelTwo)).doAssert();

    // run the scheduler
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // verify that the move was created in the database
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, blockGkey);
    assertTransferInCount(1, dbModel, blockGkey);
  }

  /**
   * Scans every transfer-zone block for waypoints that allow the given move kind and keeps the
   * smallest distance from the block waypoint. The assertion fails only if that distance is
   * strictly less than the chosen one, so ties pass. For example, with a chosen distance of 12.0,
   * candidates at 12.0 and 15.0 pass, while a candidate at 9.5 fails. If no waypoint allows the
   * move kind, the minimum stays infinite and the check passes.
   */
  protected void assertNoNearerAvailableWaypoint(IAscModel inAscModel, IAscWaypoint inBlockWaypoint, IAscWaypoint inChosenWaypoint,
                                                 WiMoveKindEnum inMoveKind) {
    double minDistance = Double.POSITIVE_INFINITY;
    double chosenDistance = inBlockWaypoint.distanceTo(inChosenWaypoint);
    IAscWaypoint closestWaypoint = null;
    for (IAscBlock b : inAscModel.getASCLayout().getBlocks()) {
      if (!b.isTransferZone()) {
        continue;
      }
      for (IAscTransferWaypoint tzWaypoint : b.getTransferZoneWaypoints()) {
        if (tzWaypoint.isMoveKindAllowed(inMoveKind)) {
          double testDistance = inBlockWaypoint.distanceTo(tzWaypoint);
          if (testDistance < minDistance) {
            minDistance = testDistance;
            closestWaypoint = tzWaypoint;
          }
        }
      }
    }
    // The message is built before the comparison runs. If no candidate was found, closestWaypoint
    // is null and the message shows null for it.
    assertFalse("Found nearer waypoint: [" + (closestWaypoint == null ? null : closestWaypoint.describeWaypoint()) + "; dist(" + minDistance +
        ")] than was chosen: [" + inChosenWaypoint.describeWaypoint() + "; dist(" + chosenDistance + ")]", minDistance < chosenDistance);
  }

  public void testCoupledSingleUnitDeliveryConfirmedInTransferZone() throws Exception {
    // A delivery whose CHE was last seen in the transfer-zone block at the move's end must be read
    // as one transfer-out move, and must give one persisted move after scheduling.
    String filePath = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    IAscUnit unit = excelModel.getUnits().findByNameKey("07XY000001");
    assertNotNull("Unit should exist", unit);

    IAscMove move = unit.getFirstMove();
    // The block comes from the end waypoint's coordinates, not from a layout scan, so the CHE is
    // placed in the very block the move ends in.
    String tzBlockName = move.getEndWaypoint().getCoordinates().getBlockName();

    Serializable blockGkey = writeModelToDatabase(excelModel);

    IAscMove deliveryMove = excelModel.getMoves().getByKey(1L);
    Serializable wiGkey = (Serializable)deliveryMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull("move gkey cannot be null", wiGkey);

    startHibernateWithAscUser();
    try {
      WorkInstruction utrWi = WorkInstruction.hydrate(wiGkey);
      assertNotNull("WI cannot be null", utrWi);
      // Set saved information for YDM move so that it is "started"
      WorkAssignment utrWa = utrWi.getWiItvWorkAssignment();
      assertNotNull("WA cannot be null", utrWa);
      Che utrChe = utrWa.getWorkassignmentChe();
      assertNotNull("Che cannot be null", utrChe);
      // set position to the TZ where this move is at
      StackBlock tzStackBlock = AscTestUtils.findBlockByName(tzBlockName);
      EquipBasicLengthEnum basicLen = EquipBasicLengthEnum.BASIC20;
      LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzStackBlock, "", basicLen, null);
      // As in the receival test, only the last known position is changed here.
      utrChe.setCheLastKnownLocPos(tzLocPosition);
    } finally {
      endHibernate();
    }

    // read it back
    IAscModel myModel = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, myModel, blockGkey);
    // Compare the model read in with the original to make sure that the read into Serial model matches the read into java model
    (new AscModelCompareAssertions(excelModel, myModel)).doAssert();


    // delete moves and read twice to verify that both reads give the same model
    startHibernateWithAscUser();
    try {
      getAscMoveManager().deleteMoves(blockGkey);
    } finally {
      endHibernate();
    }
    IAscModel modelOne = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, modelOne, blockGkey);
    IAscModel modelTwo = readAscidModelFromDatabase(blockGkey);
    assertTransferOutCountNoDb(1, modelTwo, blockGkey);
    (new AscModelCompareAssertions(modelOne, modelTwo)).doAssert();

    // run the scheduler
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // verify that the move was created in the database
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, blockGkey);
    assertTransferOutCount(1, dbModel, blockGkey);
  }

  @Override
  protected void runAssertForOutboundDispatchWithoutTzDecking(@NotNull Long inBlockGkey) {
    // Passes this data set's unit id, the block gkey, and two fixed strings to the parent's
    // assertion for an outbound dispatch without decking in the transfer zone.
    assertOutboundAscDispatchWithoutTzDecking("06XY000001", inBlockGkey, "C06XYE", "S60161.1");
  }

  @Override
  public void testCoupledTransferTimesProperlySet() throws Exception {
    // intentionally does not run the inherited test
  }

  /**
   * Used by getLogger and by the debug output of waypoint descriptions in the receival test.
   */
  private static final Logger LOGGER = Logger.getLogger(CarmgUtrMoveSaTestSuite.class);

  @Override
  public void testCoupledUtrWithMixedMoves() throws Exception {
    // Calls the inherited test unchanged. Its data file comes from the mapping for this test name
    // in createDataPathMap.
    super.testCoupledUtrWithMixedMoves();
  }

}
