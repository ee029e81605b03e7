/*
 * Runs the zone use planner's light solver against small hand-built models from ZupModelFactory
 * and checks the assignments it writes back. Each test follows the same path: build a model, get a
 * solver for it from the base test case, call solve, require success, then read the results model.
 * In two tests, the solver is built from a config provider whose global supply calculator has been
 * swapped for a test one with a fixed cap. The size checks on resource groups, zones, periods and
 * visits pin down which fixture was built, so the per-visit checks that follow run against a known
 * shape. The libraries and the shared code timer are set up once, before any test runs.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerLightSolver;
import com.talbero.control.portal.optimization.zup.ZoneUsePlannerTestResults;
import com.talbero.control.portal.optimization.zup.calculators.DefaultGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.calculators.IGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.config.ZupTestConfigProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * getLightSolver, getConfigProvider and the static _ct field come from ZupModelBaseTestCase. Each
 * test builds its own model and solver.
 */
public class ZupModelBasicSaTestSuite extends ZupModelBaseTestCase {

	/**
	 * Used for the code timer created in setUpOneTime and for the debug messages in
	 * multipleAllowedResourceGroups.
	 */
	private static final Logger LOGGER = Logger.getLogger(ZupModelBasicSaTestSuite.class);

	/**
	 * JUnit runs this once before any test of the class and requires it to be static, so the
	 * libraries CplexTestUtil loads are in place before the first solve.
	 */
	@BeforeClass
	public static void setUpOneTime() {
		CplexTestUtil.loadNeededLibraries();
		// _ct is inherited, not declared here; it is set to a timer that logs through this class's
		// logger at DEBUG level.
		_ct = new CodeTimer(LOGGER, Level.DEBUG);
	}

	/**
	 * Solve testing/one visit model
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void oneVisit() throws Exception {
		// The smallest fixture, with one resource group, zone, period and visit, so the visit is
		// expected to get exactly its preferred period and resource group.
		IZupModel model = ZupModelFactory.oneVisit();

		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		// The results model is the one the solver returns. The input model is not inspected again.
		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 1 Visit ", 1, resultsModel.getVisits().size());


		// Not-null is checked before equality, so an unassigned visit fails with its own message
		// rather than as a mismatch against the preferred value.
		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
		}
	}

	/**
	 * Solve testing/two visits model with global supply = 2
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void twoVisits() throws Exception {
		IZupModel model = ZupModelFactory.twoVisits();

		ZupTestConfigProvider configProvider = getConfigProvider();
		// The test calculator caps global supply at 2, equal to the two visits in the fixture, so
		// this test expects every visit to be fully assigned.
		ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
		globalSupplyCalculator.setMaxGlobalSupply(2);

		// The calculator is keyed by the interface name and given the default implementation class
		// plus the replacement instance. The swap is made before the provider is handed to
		// getLightSolver on the next step, which builds the solver from it.
		configProvider.replaceCalculator(
				IGlobalSupplyCalculator.class.getName(),
				DefaultGlobalSupplyCalculator.class,
				globalSupplyCalculator);

		ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
		}
	}

	/**
	 * Solve testing/two visits model with global supply = 1, which require one to be not allocated
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void unallocatedVisit() throws Exception {

		// This uses the same two-visit fixture as twoVisits; only the supply cap differs.
		IZupModel model = ZupModelFactory.twoVisits();

		ZupTestConfigProvider configProvider = getConfigProvider();
		ZupTestGlobalSupplyCalculator globalSupplyCalculator = new ZupTestGlobalSupplyCalculator();
		// A cap of 1 against 2 visits means the counters below must end with 1 allocated and 1
		// unallocated, for both period and resource group.
		globalSupplyCalculator.setMaxGlobalSupply(1);

		configProvider.replaceCalculator(
				IGlobalSupplyCalculator.class.getName(),
				DefaultGlobalSupplyCalculator.class,
				globalSupplyCalculator);

		ZoneUsePlannerLightSolver solver = getLightSolver(model, configProvider);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		// These counters split visits by whether a period or resource group was assigned. A null
		// assignment is counted as unallocated and is not an error in this test.
		int allocatedPeriod = 0;
		int allocatedResourceGroup = 0;
		int unallocatedPeriod = 0;
		int unallocatedResourceGroup = 0;

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Zone ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());

		IndexSet<IZupPeriod> periods = resultsModel.getPeriods();
		for (IZupVisit visit : resultsModel.getVisits()) {
			if (visit.getAssignedPeriod() == null) {
				unallocatedPeriod++;
			} else {
				// Only allocated visits are held to the preferred-period rule; the unallocated one
				// is just counted.
				allocatedPeriod++;
				Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
				Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			}
			if (visit.getAssignedResourceGroup() == null) {
				unallocatedResourceGroup++;
			} else {
				// The resource group is tallied independently of the period, so each of the two
				// counter pairs is built from its own null check.
				allocatedResourceGroup++;
				Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
				Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
			}
		}
		// Trace for the cap of 1: one visit assigned gives allocated 1, the other left null gives
		// unallocated 1, so all four counts come out as 1.
		Assert.assertEquals("Unallocated Period should be 1 ", 1, unallocatedPeriod);
		Assert.assertEquals("Unallocated Resource Group should be 1 ", 1, unallocatedResourceGroup);
		Assert.assertEquals("Allocated Period should be 1 ", 1, allocatedPeriod);
		Assert.assertEquals("Allocated Resource Group should be 1 ", 1, allocatedResourceGroup);
	}

	/**
	 * Solve testing/multiple zones model with 4 zones
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void multipleZones() throws Exception {
		// Four zones with four visits; every visit must still get its preferred period and
		// resource group, not merely some valid one.
		IZupModel model = ZupModelFactory.multipleZones();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 4 ", 4, resultsModel.getZones().size());

		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
		}
	}

	/**
	 * Solve testing/multiple resource group model with 4 resource groups
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void multipleResourceGroups() throws Exception {
		// With four resource groups, the per-visit checks require each visit to land on its own
		// preferred group, not just any of the four.
		IZupModel model = ZupModelFactory.multipleResourceGroups();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Number of Resource Groups should be 4 ", 4, resultsModel.getResourceGroups().size());

		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
		}
	}

	/**
	 * Solve testing/multiple period model with 4 periods
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void multiplePeriods() throws Exception {
		// With four periods, each visit must be placed in its preferred period rather than merely
		// in some period.
		IZupModel model = ZupModelFactory.multiplePeriods();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Number of Periods should be 4 ", 4, resultsModel.getPeriods().size());

		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
		}
	}

	/**
	 * Solve testing/unallocatedPeriod model where last period can't have visits
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void unallocatedPeriod() throws Exception {
		// This fixture has three periods and two visits, and the last period is meant to take no
		// visits.
		IZupModel model = ZupModelFactory.unallocatedPeriod();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		int allocatedPeriod = 0;
		int allocatedResourceGroup = 0;
		int unallocatedPeriod = 0;
		int unallocatedResourceGroup = 0;

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 3 Period ", 3, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());

		IndexSet<IZupPeriod> periods = resultsModel.getPeriods();
		// getByIndex is used as 1-based here: index 3 picks the last of the three periods, just as
		// index 1 picks the first in emptyFirstPeriod.
		IZupPeriod lastPeriod = periods.getByIndex(3);
		for (IZupVisit visit : resultsModel.getVisits()) {
			if (visit.getAssignedPeriod() == null) {
				unallocatedPeriod++;
			} else {
				allocatedPeriod++;
				Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
				Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			}
			if (visit.getAssignedResourceGroup() == null) {
				unallocatedResourceGroup++;
			} else {
				allocatedResourceGroup++;
				Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
				Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
			}
			// assertNotSame compares references, so this check depends on the visit's assigned
			// period being one of the same objects the results model's period set holds. A visit
			// with no assigned period, whose value is null, also passes.
			Assert.assertNotSame("Last Period should be assigned ", lastPeriod, visit.getAssignedPeriod());
		}

		// With two visits and none unallocated, both allocated counters must be 2. assertTrue on a
		// comparison reports only the message on failure, not the actual counts, unlike the
		// assertEquals calls in unallocatedVisit.
		Assert.assertTrue("Unallocated Period should be 0 ", unallocatedPeriod == 0);
		Assert.assertTrue("Unallocated Resource Group should be 0 ", unallocatedResourceGroup == 0);
		Assert.assertTrue("Allocated Period should be 2 ", allocatedPeriod == 2);
		Assert.assertTrue("Allocated Resource Group should be 2 ", allocatedResourceGroup == 2);
	}

	/**
	 * Solve testing/emptyfirstPeriod model where first period can't have visits
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void emptyFirstPeriod() throws Exception {
		// This fixture has two periods and one visit, and the first period is meant to take no
		// visits.
		IZupModel model = ZupModelFactory.emptyFirstPeriod();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		int allocatedPeriod = 0;
		int allocatedResourceGroup = 0;
		int unallocatedPeriod = 0;
		int unallocatedResourceGroup = 0;

		IZupModel resultsModel = result.getResultsModel();
		IndexSet<IZupPeriod> periods = resultsModel.getPeriods();

		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 2 Period ", 2, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 1 Visits ", 1, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());

		// Index 1 is taken as the first period, matching the 1-based use of getByIndex elsewhere
		// in this class.
		IZupPeriod firstPeriod = periods.getByIndex(1);
		for (IZupVisit visit : resultsModel.getVisits()) {
			if (visit.getAssignedPeriod() == null) {
				unallocatedPeriod++;
			} else {
				allocatedPeriod++;
				Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
				Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			}
			if (visit.getAssignedResourceGroup() == null) {
				unallocatedResourceGroup++;
			} else {
				allocatedResourceGroup++;
				Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
				Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
			}
			// This runs for every visit, allocated or not. A null assigned period passes because
			// it is never the same reference as the first period.
			Assert.assertNotSame("First Period should not be assigned ", firstPeriod, visit.getAssignedPeriod());
		}

		Assert.assertTrue("Unallocated Period should be 0 ", unallocatedPeriod == 0);
		Assert.assertTrue("Unallocated Resource Group should be 0 ", unallocatedResourceGroup == 0);
		Assert.assertTrue("Allocated Period should be 1 ", allocatedPeriod == 1);
		Assert.assertTrue("Allocated Resource Group should be 1 ", allocatedResourceGroup == 1);
	}

	/**
	 * Solve testing/one visit one committed model which has visit already committed
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void oneVisitOneCommitted() throws Exception {
		// A fixture whose single visit is already committed, so the result is checked against the
		// committed worker as well as the preferred values.
		IZupModel model = ZupModelFactory.oneVisitOneCommitted();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		int allocatedPeriod = 0;
		int allocatedResourceGroup = 0;
		int unallocatedPeriod = 0;
		int unallocatedResourceGroup = 0;

		IZupModel resultsModel = result.getResultsModel();
		// Workers are read from the results model, so the worker compared below is the one the
		// solver's output refers to.
		IndexSet<IZupWorker> workers = resultsModel.getWorkers();

		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 1 Visits ", 1, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());

		// Index 1 is the first worker, and its resource group is the one every assigned visit is
		// compared with.
		IZupWorker worker = workers.getByIndex(1);
		for (IZupVisit visit : resultsModel.getVisits()) {
			if (visit.getAssignedPeriod() == null) {
				unallocatedPeriod++;
			} else {
				allocatedPeriod++;
				Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
				Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			}
			if (visit.getAssignedResourceGroup() == null) {
				unallocatedResourceGroup++;
			} else {
				allocatedResourceGroup++;
				Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
				Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
				// Only visits with an assigned resource group are checked for a known worker. The
				// group comparison on the next line uses the worker fetched above, not
				// visit.getWorkerIfKnown(), so with more workers it would compare against
				// whichever one sits at index 1.
				Assert.assertNotNull("Worker should not be null ", visit.getWorkerIfKnown());
				Assert.assertEquals("Resource assigned different from worker ", worker.getResourceGroup(), visit.getAssignedResourceGroup());
			}
		}

		Assert.assertTrue("Unallocated Period should be 0 ", unallocatedPeriod == 0);
		Assert.assertTrue("Unallocated Resource Group should be 0 ", unallocatedResourceGroup == 0);
		Assert.assertTrue("Allocated Period should be 1 ", allocatedPeriod == 1);
		Assert.assertTrue("Allocated Resource Group should be 1 ", allocatedResourceGroup == 1);
	}

	/**
	 * Solve testing/two visit one committed model which has one visit committed
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void twoVisitsOneCommitted() throws Exception {
		// Two visits share one period and one resource group, and one of them is committed to a
		// worker.
		IZupModel model = ZupModelFactory.twoVisitsOneCommitted();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		int allocatedPeriod = 0;
		int allocatedResourceGroup = 0;
		int unallocatedPeriod = 0;
		int unallocatedResourceGroup = 0;
		// Counts allocated visits whose worker is known. Because both visits must be allocated and
		// this must end at 1, exactly one visit has no known worker.
		int committed = 0;

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Resource Group ", 1, resultsModel.getResourceGroups().size());
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 2 Visits ", 2, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());

		IndexSet<IZupWorker> workers = resultsModel.getWorkers();
		IZupWorker worker = workers.getByIndex(1);
		for (IZupVisit visit : resultsModel.getVisits()) {
			if (visit.getAssignedPeriod() == null) {
				unallocatedPeriod++;
			} else {
				allocatedPeriod++;
				Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
				Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			}
			if (visit.getAssignedResourceGroup() == null) {
				unallocatedResourceGroup++;
			} else {
				allocatedResourceGroup++;
				// The count is only taken inside the resource-group branch, so a committed visit
				// left without a resource group would not add to it.
				if (visit.getWorkerIfKnown() != null) committed++;
				Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
				Assert.assertEquals("Resource assigned different from preferred ", visit.getPreferredResourceGroup(), visit.getAssignedResourceGroup());
				// This applies to both visits, the uncommitted one included: each assigned group
				// must equal the resource group of the worker at index 1.
				Assert.assertEquals("Resource assigned different from worker ", worker.getResourceGroup(), visit.getAssignedResourceGroup());
			}
		}
		// Trace: two allocated visits, one of them with a known worker, gives 0 unallocated for
		// each, 2 allocated for each, and 1 committed.
		Assert.assertEquals("Unallocated Period should be 0 ", 0, unallocatedPeriod);
		Assert.assertEquals("Unallocated Resource Group should be 0 ", 0, unallocatedResourceGroup);
		Assert.assertEquals("Allocated Period should be 2 ", 2, allocatedPeriod);
		Assert.assertEquals("Allocated Resource Group should be 2 ", 2, allocatedResourceGroup);
		Assert.assertEquals("Committed visit should be 1 ", 1, committed);
	}

	/**
	 * Solve testing/multipleResource model with visits having a set of Resource Groups
	 *
	 * @throws Exception if solves or asserts fail
	 */
	@Test
	public void multipleAllowedResourceGroups() throws Exception {
		// Visits here carry a set of allowed resource groups, so, unlike in
		// multipleResourceGroups, the assigned group may differ from the preferred one.
		IZupModel model = ZupModelFactory.multipleAllowedResourceGroups();
		ZoneUsePlannerLightSolver solver = getLightSolver(model);

		ZoneUsePlannerTestResults result = solver.solve();
		result.assertSuccess();

		IZupModel resultsModel = result.getResultsModel();
		Assert.assertEquals("Model should have 1 Period ", 1, resultsModel.getPeriods().size());
		Assert.assertEquals("Model should have 4 Visits ", 4, resultsModel.getVisits().size());
		Assert.assertEquals("Number of Zones should be 1 ", 1, resultsModel.getZones().size());
		Assert.assertEquals("Number of Resource Groups should be 4 ", 4, resultsModel.getResourceGroups().size());

		for (IZupVisit visit : resultsModel.getVisits()) {
			Assert.assertNotNull("Period not assigned ", visit.getAssignedPeriod());
			Assert.assertEquals("Period assigned different from preferred ", visit.getPreferredPeriod(), visit.getAssignedPeriod());
			Assert.assertNotNull("Resource Group not assigned ", visit.getAssignedResourceGroup());
			// equals is called on the assigned group, which the assertion just above has shown to
			// be non-null. A difference from the preferred group is only logged at debug level and
			// does not fail the test.
			if (!visit.getAssignedResourceGroup().equals(visit.getPreferredResourceGroup())) {
				LOGGER.debug("Assigned Resource Group " + visit.getAssignedResourceGroup() + " is different from Perferred " + visit.getPreferredResourceGroup());
			}
			// This is the hard rule for this fixture: whatever group the solver chose must be one
			// the visit allows.
			Assert.assertTrue("Resource Group assigned not in allowed list ", visit.isResourceGroupAllowed(visit.getAssignedResourceGroup()));
		}
	}
}
