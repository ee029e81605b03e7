/*
 * Runs the zone use planner agent once against a world model loaded from a spreadsheet and a
 * mocked controller. It checks that a result model is produced, then feeds that model to the
 * monitor agent and checks that a report comes back.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.monitor.ZupMonitorAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.Date;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZoneUsePlannerServiceAgentSaTestSuite {

	@BeforeClass
	public static void setUp() {
		// Runs once before any test to load the libraries that CplexTestUtil provides.
		CplexTestUtil.loadNeededLibraries();
	}

	@Test
	public void testPlanner() {
		ZoneUsePlannerServiceAgent agent = new ZoneUsePlannerServiceAgent();
		ZupMonitorAgent zupAgent = new ZupMonitorAgent();
		AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("testPlanner", "testdata/simulation/AutomationModel Zone Use Planner.xlsx");
		try {
			ISimulationController controller = getMockController(model);
			agent.setController(controller);
			agent.schedule();
			IZupModel zupModel = agent.getResultModel();
			Assert.assertNotNull("Zone Use Planner Agent Did not Return a Result ", zupModel);
			zupAgent.setController(controller);
			zupAgent.updateResult(zupModel);
			String result = zupAgent.report();
			Assert.assertNotNull("Zone Use Planner Agent Did not Return a Report ", result);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			Assert.fail(ex.getMessage());
		}
	}

	/**
	 * Records the world model, a fixed start time, simulation time 0 and the same Date as relative
	 * time, each allowed any number of times. replay switches the mock from recording to answering
	 * with those values.
	 */
	private static ISimulationController getMockController(AutomationWorldModel inWorldModel) {
		Date timeNow = new Date();
		ISimulationController mock = EasyMock.createMock(ISimulationController.class);
		EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
		EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
		EasyMock.expect(mock.getSimulationTime()).andReturn(0l).anyTimes();
		EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
		EasyMock.replay(mock);
		return mock;
	}

	private static final Logger LOGGER = Logger.getLogger(ZoneUsePlannerServiceAgentSaTestSuite.class);

}
