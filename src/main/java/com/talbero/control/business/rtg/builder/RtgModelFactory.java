package com.talbero.control.business.rtg.builder;

import com.google.common.base.Preconditions;
import com.talbero.control.business.asc.AscAdapterSolveStrategy;
import com.talbero.control.portal.optimization.asc.rise.objective.AscBalancedObjective;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * This is the factory for creating a specific RTG Model for some particular, consistent business rules test
 * need.
 *
 *
 * Ex, one might call:
 *     RtgModelFactory.createInboundMoves(5);
 * to get a model with 5 inbound rtg moves in lane A of 2 transtainer blocks.
 *
 * Exposes one kind of move per model.
 *
 */
public class RtgModelFactory {

  /**
   * Intrastack moves, one per even row of block A1, all assigned to the single crane and written
   * as entities.
   */
  public static RtgModelBuilder createIntrastackMoves(int inHowMany) {
    // Rows step by two, so five moves use rows 2, 4, 6, 8 and 10. More than five is rejected, and
    // zero or fewer gives a model with only the crane.
    Preconditions.checkArgument(inHowMany <= 5);
    RtgModelBuilder b = newBuilderForLaneA();
    b .createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(b.stack("A1", 1, 1));
    for (int i = 1; i <= inHowMany; i++) {
      final int row = i * 2;
      b.createIntrastackMove()
          .from(b.coordinate("A1", row, 1, 1))
          .to(b.coordinate("A1", row, 4, 1))
          .assignTo(b.lastCrane())
          .writeRtgMoveEntity();
    }
    return b;
  }

  public static RtgModelBuilder createOutboundMoves(int inHowMany) {
    Preconditions.checkArgument(inHowMany <= 5);
    RtgModelBuilder b = newBuilderForLaneA();
    b.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(b.stack("A1", 1, 1));
    for (int i = 1; i <= inHowMany; i++) {
      //.. Use Row for a distinct position per move
      final int row = i * 2;
      // The T1 transfer point reuses the row of the A1 stack, so each move has its own truck
      // position in the same row as its yard end.
      final ICoordinate transferPoint = b.coordinate("T1", row, 1, 1);
      b.createOutboundMove()
          .from(b.coordinate("A1", row, 1, 1))
          .to(transferPoint)
          .withTruckArrivedAt(transferPoint)
          .assignTo(b.lastCrane())
          .writeRtgMoveEntity();
    }
    return b;
  }

  public static RtgModelBuilder createInboundMoves(int inHowMany) {
    Preconditions.checkArgument(inHowMany <= 5);
    RtgModelBuilder b = newBuilderForLaneA();
    b.createCrane()
        .coveringEntireLane()
        .withLastKnownPosition(b.stack("A1", 1, 1));
    for (int i = 1; i <= inHowMany; i++) {
      //.. Use Row for a distinct position per move
      final int row = i * 2;
      final ICoordinate transferPoint = b.coordinate("T1", row, 1, 1);
      b.createInboundMove()
          .to(b.coordinate("A1", row, 1, 1))
          .from(transferPoint)
          .withTruckArrivedAt(transferPoint)
          .assignTo(b.lastCrane())
          .writeRtgMoveEntity();
    }
    return b;
  }


  /**
   * General utility returning an <code>RtgModelBuilder</code> for lane A, built on a <code>YardModel</code> of
   * two transtainer blocks.
   */
  public static RtgModelBuilder newBuilderForLaneA() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    // The lane builders set the RTGBINS bin model; newAscBlock keeps the yard model's own code.
    yardModel.setBinModelCode("RTGBINS");
    return new RtgModelBuilder(yardModel);
  }

  /**
   * Utility returning an <code>RtgModelBuilder</code> for a one transtainer block.
   */
  public static RtgModelBuilder newBuilderForLaneB() {
    YardModel yardModel = YardModelFactory.oneTranstainerBlock();
    yardModel.setBinModelCode("RTGBINS");
    return new RtgModelBuilder(yardModel);
  }

  /**
   * Utility returning an <code>RtgModelBuilder</code> for a transtainer megablock.
   */
  public static RtgModelBuilder newBuilderForMegaBlock() {
    YardModel yardModel = YardModelFactory.transtainerMegablock();
    yardModel.setBinModelCode("RTGBINS");
    return new RtgModelBuilder(yardModel);
  }

  public static RtgModelBuilder newAscBlock() {
    YardModel yardModel = YardModelFactory.ascBlockWithTwoEndTz();
    final RtgModelBuilder rtgModel = new RtgModelBuilder(yardModel);

    // The cast makes the stored value a constructor that takes problem data, so the ASC block uses
    // AscBalancedObjective in place of the default objective.
    rtgModel.putValue(IRtgModel.OBJECTIVE_CONSTRUCTOR,
                      (Function<YardCraneProblemData, YardCraneBalancedObjective>)AscBalancedObjective::new);

    AscAdapterSolveStrategy provider = new AscAdapterSolveStrategy();
    // The method reference holds this provider instance, so the model uses its preferred
    // sequences.
    rtgModel.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>)provider::setPreferredSequences);
    return rtgModel;
  }


  /**
   * Utility returning an <code>RtgModelBuilder</code> for lane A with three transtainer blocks.
   */
  public static RtgModelBuilder newBuilderForLaneAWithThreeBlocks() {
    YardModel yardModel = YardModelFactory.threeTranstainerBlocks();
    yardModel.setBinModelCode("RTGBINS");
    return new RtgModelBuilder(yardModel);
  }

}
