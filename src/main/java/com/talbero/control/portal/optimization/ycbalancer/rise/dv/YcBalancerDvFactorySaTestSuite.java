/*
 * Tests the factory state check on a yard with two transtainer blocks, A1 and A2, and one crane
 * last seen in A1 with demand in T0. The crane is pinned to A1. A decision built by the factory
 * must pass the check and hold A1 at T0. A decision changed to hold A2 at T0 must be rejected.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class YcBalancerDvFactorySaTestSuite extends BaseN4Test implements YcBalancerMixin {
  @Rule
  public final ExpectedException _expectedException = ExpectedException.none();

  @Test // ensure the decision state check rejects moving cranes away from their pinned blocks.
  public void testDvFactoryCheckState() {
    YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
    IYcBalancerCrane testCrane = builder.createCrane()
            .withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createDemandSource(5.0)
            .withTimeFrame(DemandTimeFrame.T0)
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .distributeToRange(builder.stack("A1", 1, 2), 1.)
            .distributeToRange(builder.row("A1", 5), 1.)
            .distributeToRange(builder.block("A2"), 3.);
    YcBalancerProblemData problemData = createYcBalancerProblemData(builder);
    IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
    IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
    List<IYcBalancerBlock> pinnedBlocks = Collections.singletonList(blockA1);
    // Pinning A1 as the only pinned block means time frame T0, index 0, must hold A1 for the check
    // to pass.
    testCrane.setPinnedBlocks(pinnedBlocks);
    RiseTestShell shell = createYcBalancerShell(problemData);

    // Index 0 is the factory for the single crane created above.
    DecisionVariableFactory dvFactory = shell.getDecisionVariableFactory(0);
    final YcBalancerDv goodDv = (YcBalancerDv) dvFactory.createDv();
    dvFactory.checkState(goodDv);
    // The constructor copies pinned block 0 into slot T0, so the fresh decision holds A1 there.
    Assert.assertTrue(goodDv.getAssignedBlockAtTime(DemandTimeFrame.T0).isSameBlock(blockA1));

    final YcBalancerDv badDv = (YcBalancerDv) shell.createDecisionVariable();
    badDv.setAssignedBlock(blockA2, DemandTimeFrame.T0);

    // The expectation must be set before the failing call; the check stops the test at the first
    // slot where the pinned A1 and the assigned A2 differ.
    _expectedException.expect(IllegalStateException.class);
    dvFactory.checkState(badDv);
  }
}
