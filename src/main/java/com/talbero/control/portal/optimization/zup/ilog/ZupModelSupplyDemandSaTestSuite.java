/*
 * Runs the zone use planner light solver on small models from ZupModelFactory where demand and
 * supply are deliberately unbalanced, then checks how visits and excess supply come out. Each test
 * builds a model and takes a config provider from the base test case. It swaps in a test global
 * supply or zone capacity calculator with fixed limits, solves, asserts success and inspects the
 * results model. Demand tests count visits whose assigned period equals their preferred one;
 * supply tests sum getExcessSupplyCount over every resource group, zone and period. The one-time
 * setup loads the solver libraries before any test builds a solver.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.ZoneUsePlannerLightSolver;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerTestResults;
import com.talbero.control.portal.optimization.zup.calculators.DefaultGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.DefaultZoneCapacityCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IZoneCapacityCalculator;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.control.portal.optimization.zup.model.IZupAllocations;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases for Zone use planner model.
 */
public class ZupModelSupplyDemandSaTestSuite extends ZupModelBaseTestCase {
    /**
     * Test case of three period, four visit and one zone.
     */
    @Test
    public void excessDemandMid() throws Exception {
        // Create excess demand with 2 slots
        IZupModel model = ZupModelFactory.excessDemandMid();
        // The provider comes from the base test case and is passed into getLightSolver below, so
        // every calculator change has to be made on it before the solver is built.
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        // A maximum global supply of 2 is set against the four visits this model is asserted to
        // have, so only two slots are available; the final assertion expects exactly 2 visits in
        // their preferred period.
        globalSupplyCalculator.setMaxGlobalSupply(2);
        // Passes the interface name as the key, together with the default calculator class and the
        // test instance; this runs before getLightSolver so the solver is created from the
        // provider with the capped supply in place.
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        // Checked before any inspection, so a failed solve ends the test before the size and count
        // assertions run.
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        // These four size checks confirm the results model has the expected shape (1 resource
        // group, 1 zone, 3 periods, 4 visits), so the allocation count below is measured against
        // known inputs.
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
        // Counts visits placed in their preferred period; the two assertNotNull checks in the loop
        // also require that every visit, including those outside the supply, still receives a
        // period and a resource group.
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        // With 4 visits and supply capped at 2, the expected count is 2; the other two visits must
        // still have assignments, but not in their preferred period.
        Assert.assertEquals("Allocation in preferred period should be 2 ", 2, allocated);
    }

    /**
     * Test case of three period, four visit and one zone.
     */
    @Test
    public void excessDemandFirst() throws Exception {
        // Create excess demand with 2 slots
        IZupModel model = ZupModelFactory.excessDemandFirst();
        // Same supply cap of 2 as excessDemandMid; only the factory model differs, and the same
        // count of 2 preferred placements is expected from it.
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        globalSupplyCalculator.setMaxGlobalSupply(2);
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        Assert.assertEquals("Allocation in preferred period should be 2 ", 2, allocated);
    }

    /**
     * Test case of three period, four visit and one zone.
     */
    @Test
    public void excessDemandLast() throws Exception {
        // Create excess demand with 2 slots
        IZupModel model = ZupModelFactory.excessDemandLast();
        // Same supply cap of 2 again, applied to the excessDemandLast model; the assertions match
        // the other two global-supply tests exactly.
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        globalSupplyCalculator.setMaxGlobalSupply(2);
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        Assert.assertEquals("Allocation in preferred period should be 2 ", 2, allocated);
    }

    /**
     * Test case of excess demand due to zone capacity being less. In this case, we set zone capacity to 2.
     */
    @Test
    public void excessDemandZone() throws Exception {
        // Limits demand by zone capacity instead of global supply; the global supply calculator is
        // not configured in this test.
        IZupModel model = ZupModelFactory.excessDemandZone();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestZoneCapacityCalculator zoneCapacityCalculator = new ZupTestZoneCapacityCalculator();
        // Sets one capacity of 2 through the single-argument setter; the multiple-zones test
        // instead uses the overload that takes a zone and a resource group.
        zoneCapacityCalculator.setZoneCapacity(2);
        // Keyed by the zone capacity interface name, so this registration concerns the zone
        // capacity calculator rather than the global supply one.
        configProvider.replaceCalculator(IZoneCapacityCalculator.class.getName(), DefaultZoneCapacityCalculator.class, zoneCapacityCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        // A capacity of 2 with four visits is expected to yield two preferred placements, the same
        // count as the global-supply cap of 2 in the earlier tests.
        Assert.assertEquals("Allocation in preferred period should be 2 ", 2, allocated);
    }

    /**
     * Test case of excess demand with two resource groups, one zone and six visits, with zone capacity set to 2. Four visits are
     * expected in their preferred periods.
     */
    @Test
    public void excessDemandZoneWithMultipleResourceGroups() throws Exception {
        // Two resource groups share the single zone in this model, and the capacity of 2 is set
        // without naming either group.
        IZupModel model = ZupModelFactory.excessDemandZoneWithMultipleResourceGroups();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestZoneCapacityCalculator zoneCapacityCalculator = new ZupTestZoneCapacityCalculator();
        zoneCapacityCalculator.setZoneCapacity(2);
        configProvider.replaceCalculator(IZoneCapacityCalculator.class.getName(), DefaultZoneCapacityCalculator.class, zoneCapacityCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        // The results model must keep both resource groups and all six visits; the preferred count
        // below is judged against these totals.
        Assert.assertEquals("Model should have 2 Resource Group ", 2, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 6 Visits ", 6, resultsModel.getVisits().size());
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        // Expects 4 of the 6 visits in their preferred period, twice the count excessDemandZone
        // expects under the same capacity of 2 with one resource group.
        Assert.assertEquals("Allocation in preferred period should be 4 ", 4, allocated);
    }

    /**
     * Test case of excess demand with one resource group, two zones with capacities 2 and 3 and six visits. Five visits are
     * expected in their preferred periods.
     */
    @Test
    public void excessDemandMultipleZones() throws Exception {
        IZupModel model = ZupModelFactory.excessDemandMultipleZones();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestZoneCapacityCalculator zoneCapacityCalculator = new ZupTestZoneCapacityCalculator();
        // Capacities are given only for the resource group at the base index of the input model's
        // resource groups; the results model is asserted to have just one resource group.
        IZupResourceGroup resourceGroup = model.getResourceGroups().getByIndex(model.getResourceGroups().getBaseIndex());
        // Starts one below the first value because the counter is incremented before each use: the
        // first zone iterated gets capacity 2 and the second gets 3.
        int capacity = 1;
        for (IZupZone zone : model.getZones()) {
            capacity++;
            // Set on the input model's zone and resource group objects before solving; the two
            // capacities add up to 2 + 3 = 5, the preferred count expected at the end.
            zoneCapacityCalculator.setZoneCapacity(zone, resourceGroup, capacity);
        }
        configProvider.replaceCalculator(IZoneCapacityCalculator.class.getName(), DefaultZoneCapacityCalculator.class, zoneCapacityCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zone ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 6 Visits ", 6, resultsModel.getVisits().size());
        int allocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            if (visit.getAssignedPeriod().equals(visit.getPreferredPeriod())) {
                allocated++;
            }
            Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
            Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
        }
        // Five of the six visits are expected in their preferred period, leaving 6 − 5 = 1 visit
        // assigned elsewhere.
        Assert.assertEquals("Allocation in preferred period should be 5 ", 5, allocated);
    }

    /**
     * Test case where a zone capacity of 1 leaves one of the four visits unallocated.
     */
    @Test
    public void excessDemandUnallocatedVisit() throws Exception {
        // Uses the same model as excessDemandZone but tightens capacity to 1, which the assertions
        // expect to leave one of the four visits with no assigned period.
        IZupModel model = ZupModelFactory.excessDemandZone();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestZoneCapacityCalculator zoneCapacityCalculator = new ZupTestZoneCapacityCalculator();
        zoneCapacityCalculator.setZoneCapacity(1);
        configProvider.replaceCalculator(IZoneCapacityCalculator.class.getName(), DefaultZoneCapacityCalculator.class, zoneCapacityCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
        // Three separate counters: preferred placements, visits with a period and visits without
        // one. Each visit increments exactly one of the last two, so allocated + unallocated
        // equals the visit count, 4 here.
        int preferred = 0;
        int allocated = 0;
        int unallocated = 0;
        for (IZupVisit visit : resultsModel.getVisits()) {
            LOGGER.debug("Period assigned " + visit.getAssignedPeriod() + " preferred " + visit.getPreferredPeriod());
            LOGGER.debug("Resource Group assigned " + visit.getAssignedResourceGroup() + " preferred " + visit.getPreferredResourceGroup());
            // The preferred period is the receiver here, unlike in the other tests, because this
            // test expects one visit whose assigned period is null, and calling equals on that
            // null would throw.
            if (visit.getPreferredPeriod().equals(visit.getAssignedPeriod())) {
                preferred++;
            }
            // This loop has no assertNotNull on the assigned period, because a null here is the
            // outcome being counted.
            if (visit.getAssignedPeriod() == null) {
                unallocated++;
            } else {
                allocated++;
            }
        }
        // Expected totals are 1 preferred, 3 allocated and 1 unallocated, with 3 + 1 = 4 matching
        // the visit count asserted above.
        Assert.assertEquals("Allocated visit in preferred period should be 1 ", 1, preferred);
        Assert.assertEquals("Allocated visits should be 3 ", 3, allocated);
        Assert.assertEquals("Unallocated visits should be 1 ", 1, unallocated);
    }

    /**
     * Test case where there is no demand.
     * 
     */
    @Test
    public void excessSupplyNoVisit() throws Exception {
        // A model with no visits, asserted to have two zones and one period, so no demand can
        // absorb any supply.
        IZupModel model = ZupModelFactory.noVisit();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        // Sets a minimum global supply of 3 rather than a maximum; the final assertion expects all
        // 3 units to show up as excess.
        globalSupplyCalculator.setMinGlobalSupply(3);
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zones ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 0 Visit ", 0, resultsModel.getVisits().size());
        resultsModel.getPeriods();
        // The allocations object holds the per resource group, zone and period excess supply
        // counts that the nested loops read.
        IZupAllocations allocations = resultsModel.getAllocations();
        int excessSupply = 0;
        // Visits every resource group, zone and period combination, 1 × 2 × 1 = 2 here, and adds
        // only positive excess; the test checks the total, not which zone holds it.
        for (IZupResourceGroup resourceGroup : resultsModel.getResourceGroups()) {
            for (IZupZone zone : resultsModel.getZones()) {
                for (IZupPeriod period : resultsModel.getPeriods()) {
                    int excess = allocations.getExcessSupplyCount(resourceGroup, zone, period);
                    if (excess > 0) {
                        excessSupply += excess;
                        LOGGER.debug("Excess supply " + resourceGroup + " " + zone + " " + period + " found " + excess);
                    }
                }
            }
        }
        // With no visits, the whole minimum supply of 3 is expected as excess.
        Assert.assertEquals("Excess supply be 3 ", 3, excessSupply);
    }

    /**
     * Test case where there is one visit.
     */
    @Test
    public void excessSupplyOneVisit() throws Exception {
        // A model with one resource group, zone, period and visit, so the excess total comes from
        // a single combination.
        IZupModel model = ZupModelFactory.oneVisit();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        // A minimum supply of 2 against one visit; the final assertion expects 2 − 1 = 1 unit left
        // as excess.
        globalSupplyCalculator.setMinGlobalSupply(2);
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 1 Visits ", 1, resultsModel.getVisits().size());
        resultsModel.getPeriods();
        IZupAllocations allocations = resultsModel.getAllocations();
        int excessSupply = 0;
        for (IZupResourceGroup resourceGroup : resultsModel.getResourceGroups()) {
            for (IZupZone zone : resultsModel.getZones()) {
                for (IZupPeriod period : resultsModel.getPeriods()) {
                    int excess = allocations.getExcessSupplyCount(resourceGroup, zone, period);
                    if (excess > 0) {
                        excessSupply += excess;
                        LOGGER.debug("Excess supply " + resourceGroup + " " + zone + " " + period + " found " + excess);
                    }
                }
            }
        }
        // One visit uses one unit of the minimum supply of 2, so excess supply of 1 is expected.
        Assert.assertEquals("Excess supply be 1 ", 1, excessSupply);
    }

    /**
     * Test case where there is no visit and zone delivery overflow.
     * 
     */
    @Test
    public void excessSupplyNoVisitOverflowZone() throws Exception {
        // Same no-visit model and minimum supply of 3 as excessSupplyNoVisit, now combined with a
        // zone capacity of 2.
        IZupModel model = ZupModelFactory.noVisit();
        ZupTestConfigProvider configProvider = getConfigProvider();
        ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
        globalSupplyCalculator.setMinGlobalSupply(3);
        configProvider.replaceCalculator(IGlobalSupplyCalculator.class.getName(), DefaultGlobalSupplyCalculator.class, globalSupplyCalculator);
        // Both calculators are replaced on the same provider, each under its own interface name,
        // so the supply minimum and the zone capacity apply to the same solve.
        ZupTestZoneCapacityCalculator zoneCapacityCalculator = new ZupTestZoneCapacityCalculator();
        zoneCapacityCalculator.setZoneCapacity(2);
        configProvider.replaceCalculator(IZoneCapacityCalculator.class.getName(), DefaultZoneCapacityCalculator.class, zoneCapacityCalculator);
        ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);
        ZoneUsePlannerTestResults result = solver.solve();
        result.assertSuccess();
        IZupModel resultsModel = result.getResultsModel();
        Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
        Assert.assertEquals("Model should have 2 Zones ", 2, resultsModel.getZones().size());
        Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
        Assert.assertEquals("Model should have 0 Visit ", 0, resultsModel.getVisits().size());
        resultsModel.getPeriods();
        IZupAllocations allocations = resultsModel.getAllocations();
        int excessSupply = 0;
        // Counts combinations with positive excess; with one resource group and one period, each
        // such combination is a single zone, so the count is the number of zones holding excess.
        int numberOfZones = 0;
        for (IZupResourceGroup resourceGroup : resultsModel.getResourceGroups()) {
            for (IZupZone zone : resultsModel.getZones()) {
                for (IZupPeriod period : resultsModel.getPeriods()) {
                    int excess = allocations.getExcessSupplyCount(resourceGroup, zone, period);
                    if (excess > 0) {
                        excessSupply += excess;
                        ++numberOfZones;
                        LOGGER.debug("Excess supply " + resourceGroup + " " + zone + " " + period + " found " + excess);
                    }
                }
            }
        }
        Assert.assertEquals("Excess supply be 3 ", 3, excessSupply);
        // The assertions expect the 3 units of excess to be split over both zones, since each zone
        // is limited to 2; for example 2 + 1 gives a total of 3 across 2 zones.
        Assert.assertEquals("Excess supply zones should be 2 ", 2, numberOfZones);
    }

    /**
     * Runs once before any test in this class, loading the libraries CplexTestUtil lists as needed
     * before any solver is built. It then assigns _ct a new CodeTimer built on LOGGER at DEBUG
     * level; LOGGER is a static final set when the class initializes, so it already holds a value
     * here.
     */
    @BeforeClass
    public static void setUpOneTime() {
        CplexTestUtil.loadNeededLibraries();
        _ct = new CodeTimer(LOGGER, Level.DEBUG);
    }

    // ////////////////////////////////////////////////////////////////////////
    // // Members
    // ////////////////////////////////////////////////////////////////////////

    private static final Logger LOGGER = Logger.getLogger(ZupModelSupplyDemandSaTestSuite.class);

}
