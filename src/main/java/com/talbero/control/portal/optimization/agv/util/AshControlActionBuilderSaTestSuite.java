/*
 * Checks that the AGV control-action builder returns the expected number of "Dispatch"/"Busy"
 * control actions for a carrier that is already on a laden load job. Each test builds load-job
 * test data at yard 1111, dispatches the carrier and takes it through loading at the ASC, then
 * starts its laden dispatch. A separate session then asserts the action count. Another session
 * moves the work assignment on to travelling to the QC to unload, and a final session asserts
 * again. Every phase runs between its own startHibernateAtYard1111 and endHibernate calls. The
 * shared helper builds a one-worker snapshot from the given work instructions and compares only
 * the count of actions returned.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AshControlActionBuilderSaTestSuite extends BaseControlTestCase {

	private static final Logger LOGGER = Logger.getLogger(AshControlActionBuilderSaTestSuite.class);

	public AshControlActionBuilderSaTestSuite(@NotNull final String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Only this class's logger is raised to DEBUG; other loggers keep their configured levels.
		LOGGER.setLevel(Level.DEBUG);

		//Clear live positionable cache for the yard
		sessionForYard1111().invokeRunnable(
				() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())
		).throwIfError();
	}

	/**
	 * Expects 0 actions right after the laden dispatch and 2 after the travel-to-QC step, with the
	 * twin order flag off.
	 */
	public void testTwinButSingleCarryD2B() throws BizViolation {
		startHibernateAtYard1111();
		TlsVesselTwinLoadJobTestData loadTwin = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadTwin.reset();
		// The door directions are set only in this test; testDispatchTwinToBusy leaves the reset
		// values in place.
		loadTwin.updateDoorDirections(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT);
		TlsVesselLoadJobTestData loadSingle = TlsVesselLoadJobTestData.getTestData();
		// The single job is initialised with the twin job's fetch, carry and put CHE keys, so the
		// single and twin work instructions are built on the same CHE keys.
		loadSingle.initUnits(loadTwin.getFetchChe1Gkey(), loadTwin.getCarryCheGkey(), loadTwin.getPutChe1Gkey());
		AgvTestUtils.positionAhtAtTz(loadSingle.getCarryChe(), loadSingle.getOriginTzName());
		// The order matters: dispatching the carry WI yields the unladen work assignment, which
		// must then arrive at the ASC and be marked loaded before the laden dispatch is attempted.
		WorkAssignment unladenWa = loadSingle.dispatchCarryWi();
		loadSingle.arriveAgvAtAscToLoad(unladenWa);
		loadSingle.completeAgvLoadedAtAsc(unladenWa);
		// Start laden
		getControlDispatcher().attemptLadenItvDispatch(loadSingle.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(loadSingle.getCarryWaFromWi(), 0, false, loadSingle.getCarryWi(), loadTwin.getCarryWi1(), loadTwin.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		AshTasks ashTasks = (AshTasks) Roastery.getBean("ashTasks");
		// This moves the carry work assignment into travelling to the QC, which is the state the
		// next assertion checks.
		ashTasks.processAhtTravelToQcToUnload(loadSingle.getCarryWaFromWi(), new Date());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(loadSingle.getCarryWaFromWi(), 2, false, loadSingle.getCarryWi(), loadTwin.getCarryWi1(), loadTwin.getCarryWi2());
		endHibernate();

	}

	/**
	 * Same flow as testTwinButSingleCarryD2B without the door-direction update, but with inIsTwin
	 * true, so ORDER=FirstTwin is added; the expected counts stay 0 and 2.
	 */
	public void testDispatchTwinToBusy() throws BizViolation {
		startHibernateAtYard1111();
		TlsVesselTwinLoadJobTestData loadTwin = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadTwin.reset();
		TlsVesselLoadJobTestData loadSingle = TlsVesselLoadJobTestData.getTestData();
		loadSingle.initUnits(loadTwin.getFetchChe1Gkey(), loadTwin.getCarryCheGkey(), loadTwin.getPutChe1Gkey());
		AgvTestUtils.positionAhtAtTz(loadSingle.getCarryChe(), loadSingle.getOriginTzName());
		WorkAssignment unladenWa = loadSingle.dispatchCarryWi();
		loadSingle.arriveAgvAtAscToLoad(unladenWa);
		loadSingle.completeAgvLoadedAtAsc(unladenWa);
		// Start laden
		getControlDispatcher().attemptLadenItvDispatch(loadSingle.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(loadSingle.getCarryWaFromWi(), 0, true, loadSingle.getCarryWi(), loadTwin.getCarryWi1(), loadTwin.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		AshTasks ashTasks = (AshTasks) Roastery.getBean("ashTasks");
		ashTasks.processAhtTravelToQcToUnload(loadSingle.getCarryWaFromWi(), new Date());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(loadSingle.getCarryWaFromWi(), 2, true, loadSingle.getCarryWi(), loadTwin.getCarryWi1(), loadTwin.getCarryWi2());
		endHibernate();
	}

	/**
	 * Two single load jobs share load1's fetch, carry and put CHE keys; the second has its own
	 * unit id. Expects 0 actions, then 1 after travel to QC.
	 */
	public void testDispatchSingleToBusy() throws BizViolation {
		startHibernateAtYard1111();
		TlsVesselLoadJobTestData load1 = TlsVesselLoadJobTestData.getTestData();
		load1.reset();
		TlsVesselLoadJobTestData load2 = TlsVesselLoadJobTestData.getTestData();
		load2.setUnitId("TEST1281342");
		load2.initUnits(load1.getFetchCheGkey(), load1.getCarryCheGkey(), load1.getPutCheGkey());
		AgvTestUtils.positionAhtAtTz(load2.getCarryChe(), load2.getOriginTzName());
		WorkAssignment unladenWa = load1.dispatchCarryWi();
		load1.arriveAgvAtAscToLoad(unladenWa);
		load1.completeAgvLoadedAtAsc(unladenWa);
		// Start laden
		getControlDispatcher().attemptLadenItvDispatch(load1.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(load1.getCarryWaFromWi(), 0, false, load1.getCarryWi(), load2.getCarryWi());
		endHibernate();

		startHibernateAtYard1111();
		AshTasks ashTasks = (AshTasks) Roastery.getBean("ashTasks");
		ashTasks.processAhtTravelToQcToUnload(load1.getCarryWaFromWi(), new Date());
		endHibernate();

		startHibernateAtYard1111();
		assertD2BControlAction(load1.getCarryWaFromWi(), 1, false, load1.getCarryWi(), load2.getCarryWi());
		endHibernate();
	}

	//Helper method to assemble everything for calling AgvControlActionBuilder and to do comparison after.
	private void assertD2BControlAction(WorkAssignment inActiveWa, int inExpectedActionCount, boolean inIsTwin, WorkInstruction... inWis) throws BizViolation {
		// One move is made per work instruction, in argument order, all with the same flags and an
		// asynchronous transfer request.
		List<IAhtMove> moves = new ArrayList<>();
		for (WorkInstruction wi : inWis) {
			IAhtMove ahtMove = AgvModelHelper.createAhtMove(wi, false, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, true, true);
			moves.add(ahtMove);
		}
		// The single worker comes from the CHE of the active work assignment.
		IAhtWorker worker = AgvModelHelper.createAgvWorker(inActiveWa.getWorkassignmentChe());
		//Set up a snapshot holding the moves and the worker
		AhtProblemSnapshot snapshot = new AhtProblemSnapshot();
		// The snapshot gets an empty job-step set; only the moves and the one worker are filled
		// in.
		snapshot.setJobStepModels(new IndexSet<>());
		snapshot.getMoves().addAll(moves);
		snapshot.getWorkers().add(worker);
		// This runs only after the worker and moves are already in the snapshot.
		AgvModelHelper.processWorkerAssignment(inActiveWa, snapshot);
		AgvControlActionBuilder controlActionBuilder = new AgvControlActionBuilder(snapshot);
		// For example, with inIsTwin false the map holds ACTION=Dispatch and STATUS=Busy; with
		// true it also holds ORDER=FirstTwin.
		Map<ControlActionTypeCategory, String> actionType = new HashMap<>();
		actionType.put(ControlActionTypeCategory.ACTION, "Dispatch");
		actionType.put(ControlActionTypeCategory.STATUS, "Busy");
		if (inIsTwin) {
			actionType.put(ControlActionTypeCategory.ORDER, "FirstTwin");
		}
		Collection<IAhtControlAction> controlActions = controlActionBuilder.buildControlActions(
				moves,
				Collections.singletonList(worker),
				new AhtControlActionType(actionType)
		);
		// Only the size is compared, not which moves or actions were produced.
		assertEquals("Control action count must be: ", inExpectedActionCount, controlActions.size());
	}
}
