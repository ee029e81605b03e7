/*
 * Runs the zone use planner's light solver on small models built by ZupModelFactory and checks
 * where each visit lands. Every test follows the same path: build a model, create a config
 * provider from the base test case, swap in test calculators (allocation penalty, global supply,
 * visit precedence or visit coincidence), build the solver from the model and provider, solve, and
 * require success. It then checks the size of the results model and each visit's assigned period
 * and resource group. Supply caps of zero or one close or narrow single periods, so the expected
 * placements follow from the penalties, precedence chains or coincidence pairs under test. The
 * CPLEX native libraries are loaded once in the class-level setup before any test solves.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.ZoneUsePlannerLightSolver;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerTestResults;
import com.talbero.control.portal.optimization.zup.calculators.DefaultAllocationPenaltyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.DefaultGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IAllocationPenaltyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IVisitCoincidenceCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IVisitPrecedenceCalculator;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inherits getConfigProvider and getLightSolver from ZupModelBaseTestCase. Each test builds its
 * own model and provider, so tests share no model state; the static logger and the field set in
 * setUpOneTime are the only class-level state.
 */
public class ZupModelAdvancedSaTestSuite extends ZupModelBaseTestCase {

    /**
     * Used only at debug level, to log each visit's assigned and preferred group or period before
     * the assertions run, so a failing test leaves the solver's actual choice in the log.
     */
    private static final Logger LOGGER = Logger.getLogger(ZupModelAdvancedSaTestSuite.class);

    /**
     * Gives the two visits mirrored rankings, so each visit's rank-1 group is a different group,
     * and expects each visit to get its preferred group and the two visits to get different
     * groups.
     */
    @Test
    public void resourceRankingPreferred() throws Exception {

        // The setup checks further down expect this model to hold 2 resource groups, 1 zone, 3
        // periods and 2 visits.
        IZupModel model = ZupModelFactory.twoVisitsThreePeriods();
        // Visits and groups are taken from the input model, because the calculators are keyed by
        // these objects; getByIndex is called with 1 and 2, matching the period indexes starting
        // at 1 that later assertions check.
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupResourceGroup resourceGroup1 = model.getResourceGroups().getByIndex(1);
        IZupResourceGroup resourceGroup2 = model.getResourceGroups().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // Visit1 ranks group1 as 1 and group2 as 2; visit2 has the reverse. With rank 1 as the
        // preferred choice, visit1 should go to group1 and visit2 to group2, which the
        // assertNotSame below also requires.
        ZupTestAllocationPenaltyCalculator calc = new ZupTestAllocationPenaltyCalculator();
        calc.setPreferredResourceRanking(visit1, resourceGroup1, 1);
        calc.setPreferredResourceRanking(visit1, resourceGroup2, 2);
        calc.setPreferredResourceRanking(visit2, resourceGroup1, 2);
        calc.setPreferredResourceRanking(visit2, resourceGroup2, 1);

        // The calculator is registered under the interface name, with the default implementation
        // class and the configured test instance. Each test does this before passing the provider
        // to getLightSolver.
        configProvider.replaceCalculator(IAllocationPenaltyCalculator.class.getName(),
                DefaultAllocationPenaltyCalculator.class, calc);

        // ==========================================================
        // Solve
        // ==========================================================
        
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        // A single solve of the configured model; the test reads every result from the returned
        // object.
        ZoneUsePlannerTestResults result = solver.solve();

        // Fails the test if the solve did not succeed. The infeasible tests further down still
        // pass this check while leaving visits unassigned, so success here does not imply that
        // every visit was placed.
        result.assertSuccess();

        // All assertions from here on read the results model, not the input model the calculators
        // were configured with.
        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 2 Resource Group ", 2, resultsModel.getResourceGroups().size());
        // These size checks pin the shape of the factory model, so a change to the factory fails
        // here with a clear message instead of as an unexplained assignment mismatch below.
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Every visit must have both a period and a group, and the group must equal the visit's
        // own preferred group as reported by the results model.
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Resource Group assigned to " + visit.getGkey() + " " + visit.getAssignedResourceGroup()
                    + " preferred " + visit.getPreferredResourceGroup());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // The expected value comes from the visit itself, so this check holds for whichever
            // group each visit reports as preferred, not for a fixed index.
            Assert.assertEquals("Resource Group preferred not assigned ", visit.getPreferredResourceGroup(), visit
                    .getAssignedResourceGroup());
        }

        // Re-fetched from the results model so that the next check compares the solver's
        // assignments, not the input objects.
        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // assertNotSame checks reference identity. It passes only if the two assigned groups are
        // different objects; together with the loop above, this means each visit got its own
        // rank-1 group.
        Assert.assertNotSame("Resource Group assigned should be different ", resultVisit1.getAssignedResourceGroup(),
                resultVisit2.getAssignedResourceGroup());
    }

    /**
     * Uses the rankings of the previous test reversed, and expects visit1 to land in group2 and
     * visit2 in group1, the groups each now ranks first.
     */
    @Test
    public void resourceRankingNotPreferred() throws Exception {

        // Same factory model as the previous test, so only the rankings differ between the two.
        IZupModel model = ZupModelFactory.twoVisitsThreePeriods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupResourceGroup resourceGroup1 = model.getResourceGroups().getByIndex(1);
        IZupResourceGroup resourceGroup2 = model.getResourceGroups().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        new ZupTestAllocationPenaltyCalculator();

        // Visit1 now ranks group2 first and visit2 ranks group1 first. The assertions at the end
        // expect exactly those rank-1 groups to be assigned.
        ZupTestAllocationPenaltyCalculator rankingCalculator = new ZupTestAllocationPenaltyCalculator();
        rankingCalculator.setPreferredResourceRanking(visit1, resourceGroup1, 2);
        rankingCalculator.setPreferredResourceRanking(visit1, resourceGroup2, 1);
        rankingCalculator.setPreferredResourceRanking(visit2, resourceGroup1, 1);
        rankingCalculator.setPreferredResourceRanking(visit2, resourceGroup2, 2);

        ZupTestConfigProvider rankingConfigProvider = getConfigProvider();
     
        rankingConfigProvider.replaceCalculator(IAllocationPenaltyCalculator.class.getName(),
                DefaultAllocationPenaltyCalculator.class, rankingCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        // Solves the model with the provider passed to getLightSolver above.
        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Unlike the first test, this loop does not compare against getPreferredResourceGroup; the
        // expected groups are checked explicitly after the loop.
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Resource Group assigned to " + visit.getGkey() + " " + visit.getAssignedResourceGroup()
                    + " preferred " + visit.getPreferredResourceGroup());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // The expected group was fetched from the input model, so this passes only if the results
        // model's assigned group is equal to it under equals.
        Assert.assertEquals("Resource Group assigned should be " + resourceGroup2, resultVisit1
                .getAssignedResourceGroup(), resourceGroup2);
        // Mirror of the previous check: visit2 must be assigned the input model's group1.
        Assert.assertEquals("Resource Group assigned should be " + resourceGroup1, resultVisit2
                .getAssignedResourceGroup(), resourceGroup1);
    }

    /**
     * Closes period 2 entirely and makes early placement free for visit1 and late placement free
     * for visit2, then expects visit1 in period 1 and visit2 in period 3.
     */
    @Test
    public void earlyLatePenalty() throws Exception {

        // Same 2-group, 1-zone, 3-period, 2-visit model as the ranking tests, per the size checks
        // below.
        IZupModel model = ZupModelFactory.twoVisitsThreePeriods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // Penalties are keyed by visit and that visit's preferred group. Visit1 gets only an early
        // penalty of 0 and visit2 only a late penalty of 0, so those are the directions each visit
        // can move at no cost.
        ZupTestAllocationPenaltyCalculator allocationPenaltyCalculator = new ZupTestAllocationPenaltyCalculator();
        allocationPenaltyCalculator.setEarlyAllocationPenalty(visit1, visit1.getPreferredResourceGroup(), 0);
        allocationPenaltyCalculator.setLateAllocationPenalty(visit2, visit2.getPreferredResourceGroup(), 0);

        // Installs the penalty calculator before the supply calculator below; both go into the
        // same provider, so the solver sees both.
        configProvider.replaceCalculator(IAllocationPenaltyCalculator.class.getName(),
                DefaultAllocationPenaltyCalculator.class, allocationPenaltyCalculator);

        // Index 2 is the middle of the three periods; the loop below shuts it for every group.
        IZupPeriod period = model.getPeriods().getByIndex(2);
        // ====================================================
        // Global Minimum Supply: Force the visits in different Periods
        // ====================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // Setting both the minimum and the maximum global supply to 0 for every group in period 2
        // leaves no capacity there, so each visit must be placed in period 1 or period 3.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMinGlobalSupply(period, resourceGroup, 0);
            globalSupplyCalculator.setMaxGlobalSupply(period, resourceGroup, 0);
        }

        // Registered under the supply interface name, separately from the allocation penalty
        // calculator.
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 2 Resource Group ", 2, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Besides requiring a period and a group, the loop requires each visit to keep its
        // preferred group, because the penalties above were set only for that group.
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            Assert.assertEquals("Resource Group preferred not assigned ", visit.getPreferredResourceGroup(), visit
                    .getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // Visit1 has a free early move and visit2 a free late move, so the expected result is
        // period 1 for visit1 and period 3 for visit2 with period 2 closed.
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        Assert.assertEquals("Period assigned should be 3 ", 3, resultVisit2.getAssignedPeriod().getIndex());
    }
    
    /**
     * Same idea as earlyLatePenalty on a five-period model, but with nonzero penalties, so the
     * test checks that each visit moves in its cheaper direction.
     */
    @Test
    public void earlyLatePenalty5Periods() throws Exception {

        // The setup checks below expect 1 resource group, 1 zone, 5 periods and 2 visits.
        IZupModel model = ZupModelFactory.twoVisits5Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // Worked numbers: visit1 has early 1 versus late 3, so early is cheaper; visit2 has early
        // 2 versus late 1, so late is cheaper. The assertions expect period 1 for visit1 and
        // period 4 for visit2.
        ZupTestAllocationPenaltyCalculator allocationPenaltyCalculator = new ZupTestAllocationPenaltyCalculator();
        allocationPenaltyCalculator.setEarlyAllocationPenalty(visit1, visit1.getPreferredResourceGroup(), 1);
        allocationPenaltyCalculator.setLateAllocationPenalty(visit1, visit1.getPreferredResourceGroup(), 3);
        allocationPenaltyCalculator.setEarlyAllocationPenalty(visit2, visit2.getPreferredResourceGroup(), 2);
        allocationPenaltyCalculator.setLateAllocationPenalty(visit2, visit2.getPreferredResourceGroup(), 1);

        configProvider.replaceCalculator(IAllocationPenaltyCalculator.class.getName(),
                DefaultAllocationPenaltyCalculator.class, allocationPenaltyCalculator);

        // Periods 2 and 3 are the ones closed below, which leaves periods 1, 4 and 5 open.
        IZupPeriod period2 = model.getPeriods().getByIndex(2);
        IZupPeriod period3 = model.getPeriods().getByIndex(3);
        
        // ====================================================
        // Global Minimum Supply: Force the visits in different Periods
        // ====================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // Minimum and maximum supply of 0 in both closed periods, for each group, remove all
        // capacity there.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMinGlobalSupply(period2, resourceGroup, 0);
            globalSupplyCalculator.setMaxGlobalSupply(period2, resourceGroup, 0);
            globalSupplyCalculator.setMinGlobalSupply(period3, resourceGroup, 0);
            globalSupplyCalculator.setMaxGlobalSupply(period3, resourceGroup, 0);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 5 Period ", 5, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // No preferred-group check here; the model has a single group, so any assigned group is
        // that one.
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // Visit1 takes its cheaper early move to period 1, the only open period before the closed
        // ones.
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        // Visit2 takes its cheaper late move to period 4, the nearest open period after the closed
        // ones, rather than period 5.
        Assert.assertEquals("Period assigned should be 4 ", 4, resultVisit2.getAssignedPeriod().getIndex());
    }

    /**
     * With no supply limits, a precedence from visit1 to visit2 still lets both share period 1, so
     * the precedence is not strict.
     */
    @Test
    public void precedenceSamePeriod() throws Exception {
        // The setup checks expect 1 group, 1 zone, 3 periods and 2 visits.
        IZupModel model = ZupModelFactory.twoVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // addPrecedenceRelation(visit1, visit2) makes visit1 the predecessor, so visit2 may not be
        // placed in an earlier period than visit1.
        ZupTestVisitPrecedenceCalculator calculator = new ZupTestVisitPrecedenceCalculator();
        calculator.addPrecedenceRelation(visit1, visit2);

        // The precedence calculator is registered with the interface class itself as the second
        // argument, in contrast to the supply and penalty calculators, which pass a default class.
        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                calculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // Both visits are expected in period 1, which satisfies the precedence because the two
        // periods are equal.
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit2.getAssignedPeriod().getIndex());
    }

    /**
     * Caps period 1 at one unit so the two ordered visits cannot share it, and expects visit1 in
     * period 1 and visit2 in period 2.
     */
    @Test
    public void precedenceDifferentPeriod() throws Exception {
        IZupModel model = ZupModelFactory.twoVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        ZupTestVisitPrecedenceCalculator calculator = new ZupTestVisitPrecedenceCalculator();
        // visit1 is the predecessor of visit2.
        calculator.addPrecedenceRelation(visit1, visit2);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                calculator);

        // ==========================================================
        // Period Maximum Supply: Force the visits in different Periods
        // ==========================================================

        IZupPeriod period = model.getPeriods().getByIndex(1);
        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // A maximum of 1 for every group in period 1 leaves room for one visit there; minimum
        // supply is not set.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMaxGlobalSupply(period, resourceGroup, 1);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // visit1 must be done before visit2
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        // Visit2 moves to the next period rather than any earlier one, because the precedence
        // keeps it at or after visit1's period 1.
        Assert.assertEquals("Period assigned should be 2 ", 2, resultVisit2.getAssignedPeriod().getIndex());
    }

    /**
     * Caps period 1 at one unit and closes period 2, so the successor visit has to skip to period
     * 3.
     */
    @Test
    public void precedence3Period() throws Exception {
        IZupModel model = ZupModelFactory.twoVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Constraints
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        ZupTestVisitPrecedenceCalculator calculator = new ZupTestVisitPrecedenceCalculator();
        calculator.addPrecedenceRelation(visit1, visit2);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                calculator);

        // ==========================================================
        // Period Maximum Supply: Force the visits in different Periods
        // ==========================================================

        IZupPeriod period1 = model.getPeriods().getByIndex(1);
        // Period 2 is given a maximum of 0 below, so it cannot take either visit.
        IZupPeriod period2 = model.getPeriods().getByIndex(2);

        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // Worked case: visit1 takes the single slot in period 1, period 2 has maximum 0, so
        // visit2, which may not come before visit1, has only period 3 left.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMaxGlobalSupply(period1, resourceGroup, 1);
            globalSupplyCalculator.setMaxGlobalSupply(period2, resourceGroup, 0);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);

        // visit1 must be done before visit2
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        // Expected result of the skip: visit2 in period 3 and not in period 2.
        Assert.assertEquals("Period assigned should be 3 ", 3, resultVisit2.getAssignedPeriod().getIndex());
    }

    /**
     * A chain visit1 before visit2 before visit3 with no supply limits; all three are expected to
     * share period 1.
     */
    @Test
    public void precedence3VisitsSamePeriod() throws Exception {
        // The setup checks expect 1 group, 1 zone, 3 periods and 3 visits.
        IZupModel model = ZupModelFactory.threeVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupVisit visit3 = model.getVisits().getByIndex(3);

        // ==========================================================
        // Precedence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // Two relations form a chain; there is no direct relation from visit1 to visit3 here,
        // unlike precedence3VisitsRedunant.
        ZupTestVisitPrecedenceCalculator precedenceCalculator = new ZupTestVisitPrecedenceCalculator();
        precedenceCalculator.addPrecedenceRelation(visit1, visit2);
        precedenceCalculator.addPrecedenceRelation(visit2, visit3);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                precedenceCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 3 Visits ", 3, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // Every visit in period 1 satisfies both relations, since each relation allows equal
            // periods.
            Assert.assertEquals("Period assigned should be 1 ", 1, visit.getAssignedPeriod().getIndex());
        }
    }

    /**
     * Same chain as the previous test, but period 1 can hold only two visits, so the last visit in
     * the chain has to move to period 2.
     */
    @Test
    public void precedence3VisitsDifferentPeriod() throws Exception {
        IZupModel model = ZupModelFactory.threeVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupVisit visit3 = model.getVisits().getByIndex(3);

        // ==========================================================
        // Precedence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // The chain is visit1 before visit2 before visit3.
        ZupTestVisitPrecedenceCalculator precedenceCalculator = new ZupTestVisitPrecedenceCalculator();
        precedenceCalculator.addPrecedenceRelation(visit1, visit2);
        precedenceCalculator.addPrecedenceRelation(visit2, visit3);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                precedenceCalculator);

        // ==========================================================
        // Period Maximum Supply: Force the visits in different Periods
        // ==========================================================

        IZupPeriod period1 = model.getPeriods().getByIndex(1);

        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // A maximum of 2 per group in period 1: the first two visits of the chain fit there and
        // the third does not.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMaxGlobalSupply(period1, resourceGroup, 2);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 3 Visits ", 3, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }

        IZupVisit resultVisit1 = resultsModel.getVisits().getByIndex(1);
        IZupVisit resultVisit2 = resultsModel.getVisits().getByIndex(2);
        IZupVisit resultVisit3 = resultsModel.getVisits().getByIndex(3);

        // visit1 must be done before visit2
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit1.getAssignedPeriod().getIndex());
        // Visit2 shares period 1 with visit1, which its precedence allows.
        Assert.assertEquals("Period assigned should be 1 ", 1, resultVisit2.getAssignedPeriod().getIndex());
        // Visit3 is the one pushed out; period 2 is the earliest period after period 1, and the
        // chain forbids any period before visit2's.
        Assert.assertEquals("Period assigned should be 2 ", 2, resultVisit3.getAssignedPeriod().getIndex());
    }

    /**
     * Adds the relation visit1 before visit3, which the chain already implies, and expects the
     * same all-in-period-1 result as precedence3VisitsSamePeriod.
     */
    @Test
    public void precedence3VisitsRedunant() throws Exception {
        IZupModel model = ZupModelFactory.threeVisits3Periods();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupVisit visit3 = model.getVisits().getByIndex(3);

        // ==========================================================
        // Precedence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        ZupTestVisitPrecedenceCalculator precedenceCalculator = new ZupTestVisitPrecedenceCalculator();
        precedenceCalculator.addPrecedenceRelation(visit1, visit2);
        precedenceCalculator.addPrecedenceRelation(visit2, visit3);
        // This third relation repeats what the first two already imply; the solver must accept it
        // without changing the result.
        precedenceCalculator.addPrecedenceRelation(visit1, visit3);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                precedenceCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 3 Visits ", 3, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // Each visit in period 1 satisfies all three relations because equal periods are
            // allowed.
            Assert.assertEquals("Period assigned should be 1 ", 1, visit.getAssignedPeriod().getIndex());
        }
    }

    /**
     * Removes all supply for resource group 1 in every period and expects neither visit of a
     * precedence pair to be placed, while the solve still reports success.
     */
    @Test
    public void precedence2VisitsCannotAllocate() throws Exception {
        // A dedicated factory model; the setup checks expect 2 groups, 1 zone, 2 periods and 2
        // visits.
        IZupModel model = ZupModelFactory.precedence2VisitsCannotAllocate();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Precedence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        ZupTestVisitPrecedenceCalculator precedenceCalculator = new ZupTestVisitPrecedenceCalculator();
        precedenceCalculator.addPrecedenceRelation(visit1, visit2);

        configProvider.replaceCalculator(IVisitPrecedenceCalculator.class.getName(), IVisitPrecedenceCalculator.class,
                precedenceCalculator);

        // ==========================================================
        // Global Maximum Supply: no supply for the first Resource Group
        // ==========================================================

        ZupTestGlobalSupplyCalculator supplyCalculator = new ZupTestGlobalSupplyCalculator();

        // Only group 1, taken by index 1, gets a maximum of 0, and it gets it in every period;
        // group 2 keeps whatever supply the default allows.
        IZupResourceGroup resourceGroup = model.getResourceGroups().getByIndex(1);
        for (IZupPeriod period : model.getPeriods()) {
            supplyCalculator.setMaxGlobalSupply(period, resourceGroup, 0);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, supplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        // The solve must succeed even though the assertions below expect no visit to be placed.
        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 2 Resource Group ", 2, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            // Both visits must end up with no period and no group, including visit2, whose only
            // direct restriction in this test is the precedence on visit1.
            Assert.assertNull("Period should not be assigned ", visit.getAssignedPeriod());
            Assert.assertNull("Resource Group should not be assigned ", visit.getAssignedResourceGroup());
        }

    }

    // ---------------------------- Coincidence ----------------------------

    @Test
    public void coincidence2Visits() throws Exception {

        // Two visits tied by a coincidence pair on a model with 2 zones, 1 group and 2 periods;
        // with no supply limits both are expected in period 1.
        IZupModel model = ZupModelFactory.coincidence2Visits();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Coincidence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // addPair ties visit1 and visit2 together; the tests below expect the two always to be
        // given the same period.
        ZupTestCoincidenceCalculator calculator = new ZupTestCoincidenceCalculator();
        calculator.addPair(visit1, visit2);

        // Registered under the coincidence interface name, with the interface class as the second
        // argument.
        configProvider.replaceCalculator(IVisitCoincidenceCalculator.class.getName(), IVisitCoincidenceCalculator.class,
                calculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zone ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // Both visits share period 1, the earliest period, when nothing restricts supply.
            Assert.assertEquals("Period assigned should be 1 ", 1, visit.getAssignedPeriod().getIndex());
        }
    }

    /**
     * Same coincidence pair, but period 1 can hold only one unit, so the pair is expected to move
     * together to period 2.
     */
    @Test
    public void coincidence2VisitsNotEnoughSupply() throws Exception {

        IZupModel model = ZupModelFactory.coincidence2Visits();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Coincidence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // The same pair as coincidence2Visits; only the supply limits differ.
        ZupTestCoincidenceCalculator calculator = new ZupTestCoincidenceCalculator();
        calculator.addPair(visit1, visit2);

        configProvider.replaceCalculator(IVisitCoincidenceCalculator.class.getName(), IVisitCoincidenceCalculator.class,
                calculator);

        // =========================================================
        // Global Maximum Supply : Not enough supply in the first Period
        // =========================================================

        IZupPeriod period = model.getPeriods().getByIndex(1);

        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // Period 1 gets a maximum of 1 for each group, too little for both coinciding visits,
        // while period 2 is left unlimited.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMaxGlobalSupply(period, resourceGroup, 1);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zone ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // Worked case: the two visits need two units in the same period, period 1 offers one,
            // so both move to period 2 together instead of splitting.
            Assert.assertEquals("Period assigned should be 2 ", 2, visit.getAssignedPeriod().getIndex());
        }
    }

    /**
     * Caps every period at one unit, so no period can take both coinciding visits; the test
     * expects both to stay unassigned while the solve reports success.
     */
    @Test
    public void coincidence2VisitsInfeasible() throws Exception {

        IZupModel model = ZupModelFactory.coincidence2Visits();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);

        // ==========================================================
        // Coincidence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // The same single pair; the infeasibility comes only from the supply limits below.
        ZupTestCoincidenceCalculator calculator = new ZupTestCoincidenceCalculator();
        calculator.addPair(visit1, visit2);

        configProvider.replaceCalculator(IVisitCoincidenceCalculator.class.getName(), IVisitCoincidenceCalculator.class,
                calculator);

        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // A maximum of 1 for every period and group pair: with 2 periods and 1 group, that is two
        // separate slots, and the pair can never share one.
        for (IZupPeriod period : model.getPeriods()) {
            for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
                globalSupplyCalculator.setMaxGlobalSupply(period, resourceGroup, 1);
            }
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        // Success is still required here; an unplaceable pair is reported through the visits, not
        // through a failed solve.
        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zone ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            // Neither visit gets a period or a group, so the solver does not place one visit of
            // the pair without the other.
            Assert.assertNull("Period should not be assigned ", visit.getAssignedPeriod());
            Assert.assertNull("Resource Group should not be assigned ", visit.getAssignedResourceGroup());
        }
    }

    /**
     * Chains coincidence through visit2 to three visits and caps period 1 at one unit, expecting
     * all three to move together to period 2.
     */
    @Test
    public void coincidence3Visits() throws Exception {

        // The setup checks expect 1 group, 2 zones, 2 periods and 3 visits.
        IZupModel model = ZupModelFactory.coincidence3Visits();
        IZupVisit visit1 = model.getVisits().getByIndex(1);
        IZupVisit visit2 = model.getVisits().getByIndex(2);
        IZupVisit visit3 = model.getVisits().getByIndex(3);

        // ==========================================================
        // Coincidence constraint
        // ==========================================================

        ZupTestConfigProvider configProvider = getConfigProvider();

        // The pairs visit1–visit2 and visit2–visit3 share visit2, so all three end up in one
        // period even though visit1 and visit3 are never paired directly.
        ZupTestCoincidenceCalculator calculator = new ZupTestCoincidenceCalculator();
        calculator.addPair(visit1, visit2);
        calculator.addPair(visit2, visit3);

        configProvider.replaceCalculator(IVisitCoincidenceCalculator.class.getName(), IVisitCoincidenceCalculator.class,
                calculator);

        // =========================================================
        // Global Maximum Supply : Not enough supply in the first Period
        // =========================================================

        IZupPeriod period = model.getPeriods().getByIndex(1);

        // =========================================================
        // Global Maximum Supply
        // =========================================================

        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();

        // One unit per group in period 1 cannot take three coinciding visits; period 2 is left
        // unlimited.
        for (IZupResourceGroup resourceGroup : model.getResourceGroups()) {
            globalSupplyCalculator.setMaxGlobalSupply(period, resourceGroup, 1);
        }

        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(),
                DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);

        // ==========================================================
        // Solve
        // ==========================================================

        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

        ZoneUsePlannerTestResults result = solver.solve();

        result.assertSuccess();

        IZupModel resultsModel = result.getResultsModel();

        // Check setup
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zone ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 3 Visits ", 3, resultsModel.getVisits().size());

        // Check problem solutions

        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned to " + visit.getGkey() + " " + visit.getAssignedPeriod() + " preferred "
                    + visit.getPreferredPeriod());
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
            // All three visits land in period 2, which shows the chained pairs acting as one group
            // of three.
            Assert.assertEquals("Period assigned should be 2 ", 2, visit.getAssignedPeriod().getIndex());
        }
    }

    /**
     * JUnit runs this once before any test of the class, so the CPLEX libraries are in place
     * before the first solve.
     */
    @BeforeClass
    public static void setUpOneTime() {
        // Load the CPLEX libraries
        CplexTestUtil.loadNeededLibraries();
        // Built with this class's logger at DEBUG level.
        _ct = new CodeTimer(LOGGER, Level.DEBUG);
    }
}
