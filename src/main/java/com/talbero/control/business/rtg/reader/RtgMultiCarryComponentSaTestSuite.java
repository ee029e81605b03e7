/*
 * Tests RtgMultiCarryComponent. The filter predicate is checked against a mock, and a full
 * sequencer run over three inbound moves that share one truck checks the carry partners each move
 * receives.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;

import java.util.Set;
import java.util.function.Predicate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings({"ClassHasNoToStringMethod", "NonProtectedConstructorInAbstractClass", "NonProtectedConstructorInAbstractClass"})
public class RtgMultiCarryComponentSaTestSuite extends BaseN4Test implements RtgMixin {


  @SuppressWarnings("PointlessBooleanExpression")
  @Test
  public void testFilter() {
    IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
    // Two answers are recorded, false and then true, so the two test calls below see them in that
    // order. verify fails unless the filter consults isTruckMultiCarry exactly twice.
    EasyMock.expect(move.isTruckMultiCarry()).andReturn(false).once().andReturn(true).once();
    EasyMock.replay(move);

    Predicate<IRtgCandidateMove> filter = new RtgMultiCarryComponent().filter();
    Assert.assertFalse(filter.test(move));
    Assert.assertTrue(filter.test(move));
    EasyMock.verify(move);
  }

  @SuppressWarnings({"JUnitTestMethodWithNoAssertions", "OverlyLongMethod"})
  @Test
  public void testTripleCarry() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
    // Moves 1 and 2 are given move 0's truck, so groupByTruck yields one group of three and each
    // move gets the other two as partners.
    ITruck truck = builder.move(0).getTruck();
    builder.move(1).setTruck(truck);
    builder.move(2).setTruck(truck);
    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

    // With every component configured, all three moves are blocked and carry the position-on-truck
    // message.
    results.assertCandidateMoveCount(3, IRtgCandidateMove.State.BLOCKED);
    for (IRtgCandidateMove m : results.getCandidateMoves()) {
      Assert.assertTrue("expecting a set", m.getCarryPartners() instanceof Set);
      Assert.assertEquals("unexpected number of carry partners", 2, m.getCarryPartners().size());
      Assert.assertFalse("carry partners cannot point to owning move", m.getCarryPartners().contains(m));
      assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE, m.getUserMessage());
    }

    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    // Rerunning without RtgPositionOnTerminalTruckComponent accepts all three moves, so the
    // earlier block depends on that component being configured.
    configProvider.removeComponent(RtgPositionOnTerminalTruckComponent.class);
    RtgSequencerResults results2 = runRtgSequencer(builder.getLaneName(), configProvider);
    results2.assertCandidateMoveCount(3, IRtgCandidateMove.State.ACCEPTED);

  }

}
