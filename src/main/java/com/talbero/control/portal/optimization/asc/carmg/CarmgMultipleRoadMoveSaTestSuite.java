/*
 * Runs the inherited multiple-road-move scheduler tests through the CARMG path instead of the
 * ASCID path. Each overridden ASCID runner or reader forwards to the matching CARMG method of the
 * parent class, and getAscidConfigProvider returns the CARMG configuration. Any caller that uses
 * the ASCID-named methods therefore gets CARMG behaviour. createDataPathMap points each test name
 * at a CARMG spreadsheet. One test is redefined to check six moves on a single worker, their
 * work-instruction state in the database, and the two precedence chains linking them.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMultipleRoadMoveSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CarmgMultipleRoadMoveSaTestSuite extends AscidMultipleRoadMoveSaTestSuite {

  public CarmgMultipleRoadMoveSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // Because the one-argument snapshot reader below passes this provider on, overriding it is
    // what puts CARMG configuration into that read.
    return super.getCarmgConfigProvider();
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
      // Uses the parent's default configuration for the CARMG run rather than taking a provider
      // argument.
      return super.runCarmgScheduler(inBlockGkey);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider)
    throws Exception {
      return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext) throws Exception {
      return super.runCarmgSchedulerWithSolveContext(inSolveContext);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
      // Unlike the one-argument snapshot reader, this calls the one-argument CARMG reader directly
      // and does not pass getAscidConfigProvider().
      return super.readCarmgModelFromDatabase(inBlockGkey);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider)
    throws Exception {
      return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
      // getAscidConfigProvider() resolves to the CARMG provider here, so the snapshot is read with
      // CARMG configuration.
      return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider)
    throws Exception {
    return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
  }

  @Override
  public void testDualAndQuadMoveFromSameBlock() throws Exception {
    // This key matches an entry that createDataPathMap adds, so the dual-and-quad spreadsheet is
    // loaded.
    final String filePath = getDataPathForTest("testDualAndQuadMoveFromSameBlock");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    // The returned block gkey identifies the written model and is the only input the scheduler run
    // needs.
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final AscSchedulerTestResults results  = runAscidScheduler(blockGkey);
    // The scheduler must succeed before its results model is inspected; the remaining assertions
    // rely on it.
    results.assertSuccess();
    final IAscModel model = results.getResultsModel();
    // All six expected moves must be assigned to this one worker, so the count below covers the
    // whole scenario.
    final IAscWorker ascWorker = model.getWorkers().findByNameKey("C06XYE");
    final List<IAscMove> moves = ascWorker.getAssignedMoves();
    assertNotNull(" AscMoves are not created by ASC Scheduler", moves);
    assertEquals("There should be six AscMoves created ", 6, moves.size());
    int inboundCount = 0;
    int outboundCount = 0;

    // A move is counted as inbound first and as outbound only if it is not inbound. A move that is
    // neither adds to no count, which would break the three-plus-three totals.
    for (IAscMove move : moves) {
      if(move.isInboundMove()) {
        inboundCount++;
      }
      else if(move.isOutboundMove()) {
        outboundCount++;
      }

      final Serializable wiGkey = move.getWiGkey();

      // Moves with no work-instruction gkey skip the database state check.
      if(wiGkey != null) {
        // A Hibernate session is opened under the test user for each move and ended after its
        // single lookup.
        startHibernateWithUser(getUserContext());
        final WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
        // Every looked-up work instruction must already be in the imminent-move state after
        // scheduling.
        assertEquals(wi.getWiEcStateFetch(), WiEcStateEnum.IMMINENT_MOVE);
        endHibernate();
      }
    }
    // The six moves split evenly: three inbound and three outbound.
    assertEquals("There should be one inbound move created ", 3, inboundCount);
    assertEquals("There should be one outbound move created ", 3, outboundCount);

    // Units 1, 2 and 5 are bound to RE variables and units 3, 4 and 6 to DI variables. The
    // assertions below expect two chains: 1→2→3→4 and 5→6.
    final IAscMove moveRE1 = model.findFirstMoveForUnit("06XY000001");
    final IAscMove moveRE2 = model.findFirstMoveForUnit("06XY000002");
    final IAscMove moveDI1 = model.findFirstMoveForUnit("06XY000003");
    final IAscMove moveDI2 = model.findFirstMoveForUnit("06XY000004");
    final IAscMove moveRE3 = model.findFirstMoveForUnit("06XY000005");
    final IAscMove moveDI3 = model.findFirstMoveForUnit("06XY000006");

    // The tree is taken from the original snapshot's calculators by name and cast to the concrete
    // type, so it must be an AscMovePrecedenceTree.
    final AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

    assertTrue(pTree.hasPrecedenceRelation(moveRE1, moveRE2));
    assertTrue(pTree.hasPrecedenceRelation(moveRE2, moveDI1));
    assertTrue(pTree.hasPrecedenceRelation(moveDI1, moveDI2));
    assertTrue(pTree.hasPrecedenceRelation(moveRE3, moveDI3));
    // The two chains are independent: the tail of the first chain has no precedence over the
    // second chain's DI move.
    assertTrue(!pTree.hasPrecedenceRelation(moveDI2, moveDI3));

    // DEPENDS_ON_MOVE_GKEY must hold the work-instruction gkey of the preceding move in its chain.
    // Each chain head (RE1 and RE3) has none.
    assertEquals(" should equal " , null, (String)moveRE1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    assertEquals(" should equal " , moveRE1.getWiGkey(), moveRE2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    assertEquals(" should equal " , moveRE2.getWiGkey(), moveDI1.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    assertEquals(" should equal " , moveDI1.getWiGkey(), moveDI2.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    assertEquals(" should equal " , null, (String)moveRE3.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    assertEquals(" should equal " , moveRE3.getWiGkey(), moveDI3.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
  }


 @Override
 protected void createDataPathMap() {
   // A fresh map replaces any earlier one, so only the entries added below are available for
   // lookup.
   _dataPathMap = new HashMap<String, String>();
     _dataPathMap.put("testDualMoveFromSameBlock", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromSameBlock.xlsx");
     _dataPathMap.put("testQuadMoveFromSameBlock", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.quadMoveFromSameBlock.xlsx");
     _dataPathMap.put("testDualAndQuadMoveFromSameBlock", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualAndQuadMoveFromSameBlock.xlsx");
     _dataPathMap.put("testDualMoveFromSameBlockScheduleLaterMoveFirst", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.testDualMoveFromSameBlockScheduleLaterMoveFirst.xlsx");
     _dataPathMap.put("testDualMoveFromDiffBlocksRE", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromDiffBlockRE.xlsx");
     _dataPathMap.put("testDualMoveFromDiffBlocksDI", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromDiffBlockDI.xlsx");
     _dataPathMap.put("testDualMoveFromDiffBlocksDeferredRE", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromDiffBlockDeferredRE.xlsx");
     _dataPathMap.put("testDualMoveFromDiffBlocksDeferredDI", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromDiffBlockDeferredDI.xlsx");

     // Keys that differ only in Move versus Moves name separate cases with separate files. A
     // repeated key would overwrite the earlier path.
     _dataPathMap.put("testDualMoveFromSameBlockFailedtoDeck", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromSameBlockFailedtoDeck.xlsx");

     _dataPathMap.put("testDualMovesFromSameBlockFailedtoDeck", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMovesFromSameBlockFailedtoDeck.xlsx");

     _dataPathMap.put("testDualMovesFromSameBlock", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMovesFromSameBlock.xlsx");

     _dataPathMap.put("testDualMovesTwoDeliveriesOneReceivalFromSameBlock", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMovesTwoDeliveriesOneReceivalFromSameBlock.xlsx");

     _dataPathMap.put("testDualMoveFromSameBlockNoCheRange", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromSameBlockNoCheRange.xlsx");

     _dataPathMap.put("testDualMovesTwoReceiveTwoDeliveryFromSameBlockNoCheRange", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMovesTwoReceiveTwoDeliveryFromSameBlockNoCheRange.xlsx");

 }
}
