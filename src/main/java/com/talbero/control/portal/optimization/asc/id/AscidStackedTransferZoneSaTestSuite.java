/*
 * Reads a spreadsheet holding two moves whose units are stacked two high, writes it to the
 * database and runs the ASCID scheduler. It then inspects the original snapshot: the precedence
 * tree calculator taken from it must require the upper move before the lower one.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;

/**
 * @noinspection HardcodedFileSeparator,OverlyCoupledClass
 */
public class AscidStackedTransferZoneSaTestSuite extends BaseAscDataTestCase {

  public AscidStackedTransferZoneSaTestSuite(String inS) {
    super(inS);
  }

  public void testInboundMoveStackedTwoHigh() throws Exception {
    final String filepath = "testdata/ascdata/id/singleTestCases/AscidStackedTransferZoneSaTestSuite.testInboundMoveStackedTwoHigh.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    // Input snapshot.
    final IPrecedenceTree<IAscMove> precedence = (IPrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    final IAscModel model = results.getOriginalModel();
    // Two moves are expected, one for each stacked unit named below.
    assertEquals("unexpected number of moves from the data provider", 2, model.getMoves().size());
    final IAscMove topMove = model.findFirstMoveForUnit("03XY000002");
    final IAscMove bottomMove = model.findFirstMoveForUnit("03XY000001");
    // The unit ids come from the spreadsheet; the stacking check on the start waypoints confirms
    // the data's layout before precedence is tested.
    assertTrue("move should be stacked on top", topMove.getStartWaypoint().isStackedAbove(bottomMove.getStartWaypoint()));
    // A direct precedence relation from the top move to the bottom move means the upper container
    // must be moved first.
    assertTrue("move on top must be performed first", precedence.hasDirectPrecedenceRelation(topMove, bottomMove));
  }
}
