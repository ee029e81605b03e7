/*
 * Tests how the ASC work-instruction finder decides which work instructions become AscMoves. Most
 * tests load a spreadsheet model, write it to the database, then either run the scheduler or only
 * read the model back. They then assert on move counts in the model or AscMove counts in the
 * database. Some tests change entities directly between runs, such as stack positions, extra
 * AscMoves, reefer power or a planned yard move. This shows how the finder reacts to database
 * state that no longer matches what it captured before. Direct entity edits are wrapped in
 * Hibernate sessions that are closed in finally.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;

public class AscidWorkInstructionFinderSaTestSuite extends BaseAscDataTestCase {

  public AscidWorkInstructionFinderSaTestSuite(final String inName) {
    super(inName);
  }

  //--------------------------------------------------------------------
  // Ensure that WorkInstructionFinder's captured move position data used
  //  by the scheduler is also revised if AscMove's for those moves are
  //  modified in database.
  //--------------------------------------------------------------------
  public void testReviseAscMovePosition() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testRevisePosition.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // The first run creates the AscMoves and records their start and end waypoints. Each move must
    // carry a work-instruction gkey, because the later steps match on it.
    IAscModel origingalModel = runAscidScheduler(blockGkey).getResultsModel();
    assertEquals("unexpected number of moves", 3, origingalModel.getMoves().size());
    for (IAscMove move : origingalModel.getMoves()) {
      assertNotNull("moves must have a wi gkey", move.getWiGkey());
    }

    startHibernateWithAscUser();
    try {
      // Replaces each stored AscMove's origin and destination stack gkeys with stacks from
      // incrementYardStackByOneCell. The database rows then disagree with the positions taken from
      // the work instructions.
      for (IAscMove move : origingalModel.getMoves()) {
        AscMove moveEntity = AscMove.hydrate(move.getMoveGkey());
        YardStack newOriginStack = AscTestUtils.incrementYardStackByOneCell(move.getStartWaypoint());
        moveEntity.setAscmoveOriginYardStackGkey(newOriginStack.getAbnGkey());
        YardStack newDestinationStack = AscTestUtils.incrementYardStackByOneCell(move.getEndWaypoint());
        moveEntity.setAscmoveDestYardStackGkey(newDestinationStack.getAbnGkey());
      }
    } finally {
      endHibernate();
    }

    // The second run must give a model that matches the first, so the altered AscMove positions do
    // not change the schedule.
    IAscModel revisedModel = runAscidScheduler(blockGkey).getResultsModel();
    new AscModelCompareAssertions(origingalModel, revisedModel).doAssert();
    assertEquals("unexpected number of moves", 3, revisedModel.getMoves().size());
    for (IAscMove move : revisedModel.getMoves()) {
      assertNotNull("moves must have a wi gkey", move.getWiGkey());
    }

    startHibernateWithAscUser();
    try {
      // The loop uses waypoints from the first run. It expects the second run to have written the
      // work-instruction positions back over the altered stack gkeys.
      for (IAscMove move : origingalModel.getMoves()) {
        AscMove moveEntity = AscMove.hydrate(move.getMoveGkey());
        assertEquals("AscMove start position should have been revised to match work instruction: " + moveEntity,
        move.getStartWaypoint().getBinGkey(), moveEntity.getAscmoveOriginYardStackGkey());
        assertEquals("AscMove end position should have been revised to match work instruction: " + moveEntity,
        move.getEndWaypoint().getBinGkey(), moveEntity.getAscmoveDestYardStackGkey());
      }
    } finally {
      endHibernate();
    }
  }

  //-------------------------------------------------------------------------------------
  // Test that the scheduler ignores duplicate AscMoves that reference the same work
  // instruction.
  //-------------------------------------------------------------------------------------
  public void testDuplicateAscMoves() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testDuplicateAscMoves.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      for (IAscMove m : excelModel.getMoves()) {
        // The AscMove gkey comes from the optional property stored at write time. A copy is saved
        // beside it, so two rows share one work-instruction gkey.
        AscMove move1 = AscMove.hydrate((Serializable) m.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
        AscMove move2 = new AscMove();
        copyFields(move1, move2);
        _hibernateApi.save(move2);
      }
    } finally {
      endHibernate();
    }

    startHibernateWithAscUser();
    try {
      for (IAscMove m : excelModel.getMoves()) {
        Serializable wiGkey = (Serializable) m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        // The count query filters on the work-instruction gkey, so each instruction must have
        // exactly two AscMoves before the scheduler runs.
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove").addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, wiGkey));
        assertEquals("expected two ascmoves referencing gkey: " + wiGkey, 2, _hibernateApi.findCountByDomainQuery(dq));
      }
    } finally {
      endHibernate();
    }

    // The scheduler runs twice, and both runs must succeed with the duplicates present, including
    // whatever the first run leaves behind.
    for (int i = 0; i < 2; i++) {
      runAscidScheduler(blockGkey).assertSuccess();
    }
  }

  //-------------------------------------------------------------------------------------
  // Test that the scheduler ignores duplicate AscMoves that reference the same work
  // instruction even if one of the moves is ongoing.
  //-------------------------------------------------------------------------------------
  public void testDuplicateAscMovesOngoing() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testDuplicateAscMovesOngoing.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // iterator().next() throws if the model has no workers. The first worker must already be busy,
    // so at least one duplicated move belongs to an ongoing job.
    assertTrue("worker must be busy with ongoing move", excelModel.getWorkers().iterator().next().isBusy());

    startHibernateWithAscUser();
    try {
      for (IAscMove m : excelModel.getMoves()) {
        AscMove move1 = AscMove.hydrate((Serializable) m.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
        AscMove move2 = new AscMove();
        copyFields(move1, move2);
        _hibernateApi.save(move2);
      }
    } finally {
      endHibernate();
    }

    startHibernateWithAscUser();
    try {
      for (IAscMove m : excelModel.getMoves()) {
        Serializable wiGkey = (Serializable) m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove").
        addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, wiGkey));
        assertEquals("expected two ascmoves referencing gkey: " + wiGkey, 2, _hibernateApi.findCountByDomainQuery(dq));
      }
    } finally {
      endHibernate();
    }

    for (int i = 0; i < 2; i++) {
      runAscidScheduler(blockGkey).assertSuccess();
    }
  }

  /**
   * Copies yard, block, purpose, transfer type, interchange time, origin and destination stack and
   * tier, work instruction, time horizon and component id. The gkey and any field not listed keep
   * what new AscMove() gives them. This is why saving the target adds a second row instead of
   * updating the source.
   */
  private static void copyFields(AscMove inSource, AscMove inTarget) {
    inTarget.setAscmoveYard(inSource.getAscmoveYard());
    inTarget.setAscmoveBlockGkey(inSource.getAscmoveBlockGkey());
    inTarget.setAscmovePurpose(inSource.getAscmovePurpose());
    inTarget.setAscmoveTransferType(inSource.getAscmoveTransferType());
    inTarget.setAscmoveInterchangeTime(inSource.getAscmoveInterchangeTime());
    inTarget.setAscmoveOriginYardStackGkey(inSource.getAscmoveOriginYardStackGkey());
    inTarget.setAscmoveOriginTier(inSource.getAscmoveOriginTier());
    inTarget.setAscmoveDestYardStackGkey(inSource.getAscmoveDestYardStackGkey());
    inTarget.setAscmoveDestTier(inSource.getAscmoveDestTier());
    inTarget.setAscmoveWorkInstructionGkey(inSource.getAscmoveWorkInstructionGkey());
    inTarget.setAscmoveTimeHorizon(inSource.getAscmoveTimeHorizon());
    inTarget.setAscmoveComponentId(inSource.getAscmoveComponentId());
  }

  //--------------------------------------------------------------------------
  // Ensure AscWorkInstructionFinder excludes disallowed move kinds.
  //--------------------------------------------------------------------------
  public void testMoveKindsDisallowedYard() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testMoveKindsDisallowedYard.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // After the run the block must hold exactly three AscMoves. The count reflects which move
    // kinds in the spreadsheet the finder accepted.
    assertAscMoveCountInDatabase( 3, blockGkey);
  }

  public void testMoveKindsDisallowedReceival() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testMoveKindsDisallowedReceival.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    assertAscMoveCountInDatabase( 3, blockGkey);
  }

  public void testPluggedReefer() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testPluggedReefer.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      // The unit is found in the model by name key. The UFV gkey stored at write time is then used
      // to load the UnitFacilityVisit entity.
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XYCNTR01");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.powerOnReefer(ufv);
    } finally {
      endHibernate();
    }

    // Assert that we don't generate any moves for the plugged reefer
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertEquals("no valid moves should be detected", 0, model.getMoves().size());
    // The plugged reefer's instruction is not dropped silently; it must show up as exactly one
    // blocked or deferred entry.
    assertBlockedOrDeferredCount(1, model);
  }

  public void testMoveKindAllowedBinNameWithTrailingSpaces() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testMoveKindAllowedBinNameWithTrailingSpaces.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // Only the model read is checked here. Both units must still give moves even though their bin
    // names carry trailing spaces.
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertNotNull("should have found transfer out for 07XY000003", model.findFirstMoveForUnit("07XY000003"));
    assertNotNull("should have found transfer in for 07XY000004", model.findFirstMoveForUnit("07XY000004"));
  }

  //----------------------------------------------------------------------------
  // Ensure the scheduler creates no AscMove for a WI whose destination is a
  // main block.
  //----------------------------------------------------------------------------
  public void testAscSchedulerIgnoresWiWithDestIsMainBlock() throws Exception {
    // Delete any ctrs that present a chance of interfering with this test, then
    // create one ctr at M10011.1
    String ctrId = "01KI000004";
    // Units matching the container id are purged in a yard session first, so a leftover unit from
    // another run cannot add its own instruction.
    startHibernateAtYard1111();
    AscTestUtils.purgeUnitsWithNameLike(ctrId);
    endHibernate();

    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testAscSchedulerIgnoresWiDestIsMainBlock.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    // The container is created at M10011.1 after the model is written and is planned to M1XY. That
    // yard move is the only instruction the finder can pick up.
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(ctrId, "2200", "M10011.1");
    ControlTestUtils.planUnitYardMove(uyv, "M1XY");
    endHibernate();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // No AscMove may exist for the block, because a work instruction whose destination is a main
    // block must be skipped.
    assertAscMoveCountInDatabase( 0, blockGkey);
  }

  //------------------------------------------------------------------------
  // WI finder should ignore WIs that have no CHE coverage on their origin.
  //------------------------------------------------------------------------
  public void testIgnoreWiWithNoCheCoverageOnOrigin() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionFinderSaTestSuite.testIgnoreWiWithNoCheCoverageOnOrigin.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // The spreadsheet's instructions have no CHE coverage on their origin, so the run must succeed
    // without storing any AscMove for the block.
    assertAscMoveCountInDatabase( 0, blockGkey);
  }

}
