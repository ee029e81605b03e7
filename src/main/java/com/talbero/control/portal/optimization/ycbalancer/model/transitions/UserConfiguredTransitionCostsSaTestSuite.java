/*
 * Exercises UserConfiguredTransitionCosts against a small yard model that is built with a chosen
 * number of cranes. Each test calls createModel and then createCosts. The cranes must already be
 * added when createCosts runs, because the constructor sizes its three-level array from the
 * model's crane and block counts. The tests check the initial all-zero table, the -1 fill,
 * symmetric allowing for selected cranes and blocks, conditional overwrites that leave -1 entries
 * alone, lookup failures, and the default max transition cost. assertValueNotPresent reads the
 * package-private _costs array directly so it can scan every entry.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collection;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link UserConfiguredTransitionCosts}.
 */
public class UserConfiguredTransitionCostsSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testConstructor() {
    YcBalancerModelBuilder model = createModel(2);
    // Java int arrays start at zero, so a fresh table reports 0 for every crane and every ordered
    // block pair, including a block to itself.
    UserConfiguredTransitionCosts costs = createCosts(model);
    // verify all entries are zero
    for (IYcBalancerCrane c : model.getCranes()) {
      for (IYcBalancerBlock b1 : model.getBalancerBlocks().values()) {
        for (IYcBalancerBlock b2 : model.getBalancerBlocks().values()) {
          Assert.assertEquals(0, costs.getTransitionCost(c, b1, b2));
        }
      }
    }
  }

  @Test
  public void testSetNoTransitionsAllowed() {
    YcBalancerModelBuilder model = createModel(2);
    UserConfiguredTransitionCosts costs = createCosts(model);

    // The fill reaches every row of every crane, so even same-block entries such as A1 to A1 read
    // -1 afterwards.
    costs.setNoTransitionsAllowed();
    // verify all entries set to -1
    for (IYcBalancerCrane c : model.getCranes()) {
      for (IYcBalancerBlock b1 : model.getBalancerBlocks().values()) {
        for (IYcBalancerBlock b2 : model.getBalancerBlocks().values()) {
          Assert.assertEquals(-1, costs.getTransitionCost(c, b1, b2));
        }
      }
    }
  }

  @Test
  public void testSetAllowed() {
    YcBalancerModelBuilder model = createModel(3);
    UserConfiguredTransitionCosts costs = createCosts(model);

    costs.setNoTransitionsAllowed();

    IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
    IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
    IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");
    IYcBalancerBlock blockB2 = model.getBalancerBlock("B2");
    // Cranes 0 and 2 are named and crane 1 is left out, so the crane-1 assertions show that only
    // the named cranes change.
    String[] cheNames = {model.crane(0).getCheName(), model.crane(2).getCheName()};
    String[] blockNames = {"A1", "B2"};

    // Each ordered pair of the listed blocks gets cost 0 in both directions, which also covers A1
    // to A1 and B2 to B2.
    costs.setAllowed(cheNames, blockNames);
    Assert.assertEquals(0, costs.getTransitionCost(model.crane(0), blockA1, blockB2));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockA1, blockB2));
    Assert.assertEquals(0, costs.getTransitionCost(model.crane(2), blockA1, blockB2));

    Assert.assertEquals(0, costs.getTransitionCost(model.crane(0), blockB2, blockA1));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockB2, blockA1));
    Assert.assertEquals(0, costs.getTransitionCost(model.crane(2), blockB2, blockA1));

    // verify blocks in between are still disallowed
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(0), blockA1, blockA2));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockA1, blockA2));
    // A2 is not in the list, so both of its directions keep the -1 fill for every crane.
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(2), blockA2, blockA1));
  }

  @Test
  public void testSetAllowedWithCost() {
    // A non-zero cost shows that the argument itself reaches the array and that the stored value
    // is not the 0 written by setAllowed.
    int cost = 5;
    YcBalancerModelBuilder model = createModel(3);
    UserConfiguredTransitionCosts costs = createCosts(model);

    costs.setNoTransitionsAllowed();

    IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
    IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
    IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");
    IYcBalancerBlock blockB2 = model.getBalancerBlock("B2");
    String[] cheNames = {model.crane(0).getCheName(), model.crane(2).getCheName()};
    String[] blockNames = {"A1", "B2"};

    costs.setAllowedWithCost(cheNames, blockNames, cost);
    Assert.assertEquals(cost, costs.getTransitionCost(model.crane(0), blockA1, blockB2));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockA1, blockB2));
    Assert.assertEquals(cost, costs.getTransitionCost(model.crane(2), blockA1, blockB2));

    Assert.assertEquals(cost, costs.getTransitionCost(model.crane(0), blockB2, blockA1));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockB2, blockA1));
    Assert.assertEquals(cost, costs.getTransitionCost(model.crane(2), blockB2, blockA1));

    // verify blocks in between are still disallowed
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(0), blockA1, blockA2));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(1), blockA1, blockA2));
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(2), blockA2, blockA1));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testSetAllowedWithCostIllegalArgument() {
    YcBalancerModelBuilder model = createModel(1);
    UserConfiguredTransitionCosts costs = createCosts(model);

    String[] cheNames = {model.crane(0).getCheName()};
    String[] blockNames = {"A1", "B2"};
    // Preconditions.checkArgument rejects -1 before any block or crane lookup, so the table is
    // never touched.
    costs.setAllowedWithCost(cheNames, blockNames, -1);
  }

  @Test
  public void testSetCostForAnyAllowedCranes() {
    // The random cost lies in 0..99. The seeded values below are far outside that range, so
    // assertValueNotPresent cannot match them by chance.
    int expectedCost = new Random().nextInt(100);
    YcBalancerModelBuilder model = createModel(3);
    UserConfiguredTransitionCosts costs = createCosts(model);
    costs.setNoTransitionsAllowed();

    IYcBalancerCrane crane = model.crane(1);
    IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
    IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
    IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");
    IYcBalancerBlock blockB2 = model.getBalancerBlock("B2");

    // Only crane 1 gets non-negative entries: A1 to A2, A2 to A1 and B1 to B2. B2 to B1 and every
    // entry of the other cranes stay at -1.
    costs.setCost(crane, blockA1, blockA2, 32490);
    costs.setCost(crane, blockA2, blockA1, 490390);
    costs.setCost(crane, blockB1, blockB2, 930932);

    // A1 to B1 is -1 in both directions for every crane, so nothing is written, and the scan
    // confirms the new cost appears nowhere.
    costs.setCostForAnyAllowedCranes("A1", "B1", expectedCost);
    Assert.assertEquals(32490, costs.getTransitionCost(crane, blockA1, blockA2));
    assertValueNotPresent(expectedCost, costs);

    // Both directions of A1 to A2 are non-negative for crane 1, so both are replaced. Crane 0
    // keeps -1 because its entries were never allowed.
    costs.setCostForAnyAllowedCranes("A1", "A2", expectedCost);
    Assert.assertEquals(expectedCost, costs.getTransitionCost(crane, blockA1, blockA2));
    Assert.assertEquals(expectedCost, costs.getTransitionCost(crane, blockA2, blockA1));
    // original value not overridden
    Assert.assertEquals(930932, costs.getTransitionCost(crane, blockB1, blockB2));
    Assert.assertEquals(-1, costs.getTransitionCost(crane, blockB2, blockB1));
    // other cranes are not affected
    Assert.assertEquals(-1, costs.getTransitionCost(model.crane(0), blockA1, blockA2));

    // a disallowed reverse direction stays disallowed
    costs.setCostForAnyAllowedCranes("B1", "B2", expectedCost);
    // Each direction is tested on its own: B1 to B2 held a value and is replaced, while B2 to B1
    // was -1 and stays -1.
    Assert.assertEquals(expectedCost, costs.getTransitionCost(crane, blockB1, blockB2));
    Assert.assertEquals(-1, costs.getTransitionCost(crane, blockB2, blockB1));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testLookupBlockIllegalArgument() {
    YcBalancerModelBuilder model = createModel(2);
    UserConfiguredTransitionCosts costs = createCosts(model);
    // An unknown block name makes lookupBlock throw IllegalArgumentException instead of returning
    // null.
    costs.lookupBlock("NOPE");
  }

  @Test
  public void testAsCranesNameNotRecognized() {
    YcBalancerModelBuilder model = createModel(2);
    UserConfiguredTransitionCosts costs = createCosts(model);
    // The unknown name maps to null and is filtered out, leaving only crane 0. getOnlyElement
    // would throw if zero or several cranes remained.
    Collection<IYcBalancerCrane> cranes = costs.asCranes(new String[] {model.crane(0).getCheName(), "CharleyTheCrane"});
    Assert.assertSame(model.crane(0), Iterables.getOnlyElement(cranes));
  }
  @Test
  public void testSetMaxTransitionCost() {
    YcBalancerModelBuilder model = createModel(2);

    UserConfiguredTransitionCosts costs = createCosts(model);
    // The field starts at 1 before any setter call, and the setter stores its argument unchanged.
    Assert.assertEquals(1, costs.getMaxTransitionCost());

    costs.setMaxTransitionCost(209);
    Assert.assertEquals(209, costs.getMaxTransitionCost());

  }

  // --------------------------------------------------------------------------------------------------------
  // Helpers
  // --------------------------------------------------------------------------------------------------------
  void assertValueNotPresent(int inValue, UserConfiguredTransitionCosts inCosts) {
    // The outer level is per crane and the next is per from block; each innermost array holds the
    // to-block costs, and Ints.contains scans one such row.
    for (int[][] blockCosts: inCosts._costs) {
      for (int[] fromCosts: blockCosts) {
        Assert.assertFalse(Ints.contains(fromCosts, inValue));
      }
    }
  }
  /**
   * Builds the yard from twoRtgLanesWithoutTzs. The tests look up blocks A1, A2, B1 and B2 by name
   * and rely on this yard having them. Every crane gets the same last known position in stack A1.
   */
  protected YcBalancerModelBuilder createModel(int inCraneCount) {
    YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
    YcBalancerModelBuilder model = new YcBalancerModelBuilder(yardModel);
    for (int i = 0; i < inCraneCount; i++) {
      model.createCrane().withLastKnownPosition(yardModel.stack("A1", 1, 1));
    }
    return model;
  }
  protected UserConfiguredTransitionCosts createCosts(YcBalancerModelBuilder model) {
    // The problem data is prepared before construction because the constructor indexes the model's
    // cranes by che name with Maps.uniqueIndex, which throws on duplicate names, and sizes its
    // array from the model.
    createYcBalancerProblemData(model);
    return new UserConfiguredTransitionCosts(model);
  }

}
