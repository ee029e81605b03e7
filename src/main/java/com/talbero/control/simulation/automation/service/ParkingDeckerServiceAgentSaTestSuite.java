/*
 * Checks that repeated parking solves place AGVs in distinct bins of the requested kind in a model
 * from AutomationModelFactory.buildAgvParkingModel. Each test builds a fresh agent and model and
 * calls runSchedulerOnModel with a candidate id list. It then walks every AGV, asserting the flag
 * on the bin it stands in and that no bin id appears twice. runSchedulerOnModel wires both agents
 * to replaying EasyMock controllers that share one world model, so each solve sees the AGVs
 * already moved.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParkingDeckerServiceAgentSaTestSuite {

	/**
	 * Runs once before any test in the class, so it is in place before the first solver call.
	 */
	@BeforeClass
	public static void setUp() {
		CplexTestUtil.loadNeededLibraries();
	}

	@Test
	public void testParking() {
		ParkingDeckerServiceAgent agent = new ParkingDeckerServiceAgent();

		AutomationWorldModel model = AutomationModelFactory.buildAgvParkingModel();
		// Only the id TZ1 is given as the candidate list; the map keyed by bin id then catches a
		// second AGV standing in a bin already claimed.
		runSchedulerOnModel(agent, model, Arrays.<Serializable>asList("TZ1"));

		Map<String, SimChe> cheLocationMap = new HashMap<>();

		for (SimChe che : model.getChes()) {
			if (Boolean.TRUE.equals(che.getAttribute("isAgv"))) {
				SimBin cheLocation = che.getLocation();
				Assert.assertTrue("AGV parking spot must be a TZ", Boolean.TRUE.equals(cheLocation.getAttribute("isTz")));
				Assert.assertTrue("AGV must be parked at a TZ slot", cheLocation.getChildren().isEmpty());
				Assert.assertNull("Parking bin cannot be previously occupied", cheLocationMap.get(cheLocation.getId()));
				cheLocationMap.put(cheLocation.getId(), che);
			}
		}
	}

	@Test
	public void testParallelBufferParking() {
		ParkingDeckerServiceAgent agent = new ParkingDeckerServiceAgent();

		AutomationWorldModel model = AutomationModelFactory.buildAgvParkingModel();

		List<Serializable> pb = new ArrayList<>();
		// The candidates are the ids of every child bin of block PB1; the assertions below check
		// only the isPb flag and that no bin is used twice.
		for (SimBin bin : model.getBlock("PB1").getChildren().values()) {
			pb.add(bin.getId());
		}

		runSchedulerOnModel(agent, model, pb);

		Map<String, SimChe> cheLocationMap = new HashMap<>();

		for (SimChe che : model.getChes()) {
			if (Boolean.TRUE.equals(che.getAttribute("isAgv"))) {
				SimBin cheLocation = che.getLocation();
				Assert.assertTrue("AGV parking spot must be a PB", Boolean.TRUE.equals(cheLocation.getAttribute("isPb")));
				Assert.assertNull("Parking bin cannot be previously occupied", cheLocationMap.get(cheLocation.getId()));
				cheLocationMap.put(cheLocation.getId(), che);
			}
		}
	}

	/**
	 * Finds a parking spot for each AGV's pending assignment and moves the AGV there.
	 */
	private void runSchedulerOnModel(ParkingDeckerServiceAgent inAgent, AutomationWorldModel inModel, List<Serializable> inTz) {
		AhtJobStepServiceAgent agvAgent = new AhtJobStepServiceAgent( );
		inAgent.setController(getMockController(agvAgent, inModel));
		agvAgent.setController(getMockController(agvAgent, inModel));
		for (SimChe che : inModel.getChes()) {
			// One pending assignment is polled from every CHE, AGV or not, so non-AGV CHEs also
			// have their head assignment removed; each AGV needs one pending, or the assignment is
			// null.
			SimAssignment assignment = che.getPendingAssignments().poll();
			if (Boolean.TRUE.equals(che.getAttribute("isAgv"))) {
				assignment.setAttribute("repositionTzList", inTz);
				Long completionTime = inAgent.findParkingSpot(assignment);
				// Moving the AGV and completing its assignment before the next iteration updates
				// the shared world model, so the next solve sees this AGV at its new bin.
				che.setLocation(assignment.getDestination());
				assignment.setEndTime(completionTime);
				che.completeAssignment(completionTime);
			}
		}
	}

	private ISimulationController getMockController(AhtJobStepServiceAgent inAgent, AutomationWorldModel inWorldModel) {
		Date timeNow = new Date();
		ISimulationController mock = EasyMock.createMock(ISimulationController.class);
		// anyTimes lets the agents call each getter repeatedly; start and relative time return the
		// same Date, so no simulated time has elapsed.
		EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
		EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
		EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
		EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
		EasyMock.expect(mock.getAgent("AHT_JOB_STEP_SERVICE")).andReturn(inAgent).anyTimes();
		// replay switches the mock from recording expectations to answering calls; before it, the
		// getters would return defaults such as null.
		EasyMock.replay(mock);
		return mock;
	}

	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerServiceAgentSaTestSuite.class);
}
