/*
 * JUnit-style test case that builds AGV planning data through AgvDbHelperTestUtil against yard
 * 1111. The constructor persists an Excel-based test model and looks up the AGV che pool key,
 * storing both in static fields so later instances reuse them. setUp then checks that the pool key
 * exists before any test runs. Each manual test opens its own Hibernate session, queries points of
 * work, work instructions, CHEs or the whole snapshot for that pool, asserts on the results, and
 * ends the session.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the test class for AgvDbHelperTestUtil
 *
 */
public class AgvDbHelperUtilTest extends BaseControlTestCase {

	/**
	 * The static fields are checked here so the Excel data is persisted and the pool key fetched
	 * only once per class load; each later instance sees non-null values and skips both steps.
	 */
	public AgvDbHelperUtilTest(String inS) throws Exception {
		super(inS);
		// Persist the test objects once.

		if (_workAssignmentList == null) {
			// If the persist call returns null, the field stays null and every new instance
			// persists again.
			persistAgvTestModelFromExcel();
		}
		if (_chePoolGKey == null) {
			getChePoolGKeyFromAgvTestUtils();
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// The constructor cannot fail a test, so a missing pool key is reported here, and every
		// test in the class fails with this message.
		if (_chePoolGKey == null) {
			fail("AgvTestUtils methods did not persist data correctly, ChePool GKey could not be retrieved!");
		}
	}

	public void manualTestListPointOfWorks() {
		startHibernateAtYard1111();
		List<PointOfWork> pointOfWorkList = AgvDbHelperTestUtil.listPointOfWorks(_chePoolGKey);
		// Only a null list fails this check; an empty list passes.
		assertNotNull("PointOfWork list is empty!", pointOfWorkList);

		endHibernate();
	}

	public void manualTestListWorkInstructions() {
		startHibernateAtYard1111();
		List<WorkInstruction> workInstructionList = listWorkInstructions();
		assertNotNull("WorkInstruction list is empty!", workInstructionList);

		endHibernate();
	}

	public void manualTestListChes() {
		startHibernateAtYard1111();
		// The same pool is queried once per CHE kind; each call wraps the single kind in a
		// one-element list before querying.
		List<Che> agvCheList = AgvDbHelperTestUtil.listChes(_chePoolGKey, CheKindEnum.AGV);
		assertNotNull("AGV Che list is empty!", agvCheList);
		List<Che> ascCheList = AgvDbHelperTestUtil.listChes(_chePoolGKey, CheKindEnum.ASC);
		assertNotNull("ASC Che list is empty!", ascCheList);
		List<Che> qcCheList = AgvDbHelperTestUtil.listChes(_chePoolGKey, CheKindEnum.QC);
		assertNotNull("QC Che list is empty!", qcCheList);

		endHibernate();
	}

	/**
	 * This method tests each AgvWaypoint creation call for from and to locations.
	 * @throws Exception
	 */
	public void manualTestCreateAgvWaypoints() throws Exception{
		startHibernateAtYard1111();

		List<WorkInstruction> workInstructionList = listWorkInstructions();
		assertNotNull("WorkInstruction list is empty!", workInstructionList);

		List<IAhtWaypoint> agvWaypointList = new ArrayList<IAhtWaypoint>();
		for (WorkInstruction wi : workInstructionList) {
			String fromLocation = wi.getWiFromPosition().getPosSlot();
			LogUtils.forceLogAtDebug(LOGGER, "Creating AhtWaypoint: " + fromLocation);
			if (fromLocation != null) {
				IAhtWaypoint fromAgvWaypoint = AgvModelHelper.createAgvWaypoint(fromLocation);
				// List.contains compares with equals, so a waypoint equal to one already collected
				// from an earlier from or to slot is skipped.
				if ((fromAgvWaypoint != null)
						&& (!agvWaypointList.contains(fromAgvWaypoint))) {
					agvWaypointList.add(fromAgvWaypoint);
				}
			}
			String toLocation = wi.getWiToPosition().getPosSlot();
			LogUtils.forceLogAtDebug(LOGGER, "Creating AhtWaypoint: " + toLocation);
			if (toLocation != null) {
				IAhtWaypoint toAgvWaypoint = AgvModelHelper.createAgvWaypoint(toLocation);
				if ((toAgvWaypoint != null)
						&& (!agvWaypointList.contains(toAgvWaypoint))) {
					agvWaypointList.add(toAgvWaypoint);
				}
			}
		}
		assertNotNull("AhtWaypoint List should not be empty!", agvWaypointList);
		// The not-null check above always passes for the list built here, so this assertion is the
		// one that requires at least one waypoint.
		assertFalse("AhtWaypoint List should not be empty!", agvWaypointList.isEmpty());

		endHibernate();
	}

	/**
	 * This method is used to validate the AgvModel creation from database test.
	 * @throws Exception
	 */
	public void manualTestGenerateAgvModelFromDatabase() throws Exception {
		startHibernateAtYard1111();

		// The four sets are seeded empty and indexed from 1 so the zero-size checks below hold
		// before the update replaces each set with one read from the database.
		AhtProblemSnapshot agvModel = new AhtProblemSnapshot();
		agvModel.setZones(new IndexSet<>(1));
		agvModel.setWorkers(new IndexSet<>(1));
		agvModel.setMoves(new IndexSet<>(1));
		agvModel.setWaypoints(new IndexSet<>(1));

		assertTrue("Zones should be Empty!", agvModel.getZones().size() == 0);
		assertTrue("Workers should be Empty!", agvModel.getWorkers().size() == 0);
		assertTrue("Moves should be Empty!", agvModel.getMoves().size() == 0);
		assertTrue("Waypoints should be Empty!", agvModel.getWaypoints().size() == 0);

		// Zones, moves, workers and waypoints are built in that order, because zones receive the
		// moves and the waypoints are drawn from the moves and workers.
		AgvDbHelperTestUtil.updateAgvModelFromDatabase(agvModel, _chePoolGKey);

		assertTrue("Zones should NOT be Empty!", agvModel.getZones().size() > 0);
		assertTrue("Workers should NOT be Empty!", agvModel.getWorkers().size() > 0);
		assertTrue("Moves should NOT be Empty!", agvModel.getMoves().size() > 0);
		assertTrue("Waypoints should NOT be Empty!", agvModel.getWaypoints().size() > 0);

		endHibernate();
	}

	// PRIVATE METHODS

	private List<WorkInstruction> listWorkInstructions() {
		List<PointOfWork> pointOfWorkList = AgvDbHelperTestUtil.listPointOfWorks(_chePoolGKey);
		assertNotNull("PointOfWork list is empty!", pointOfWorkList);
		// Keys are copied in list order, so an empty point-of-work list yields a zero-length array
		// for the work instruction query.
		Serializable[] gKeys = new Serializable[pointOfWorkList.size()];

		int i = 0;
		for (PointOfWork pow : pointOfWorkList) {
			gKeys[i++] = pow.getPointofworkGkey();
		}

		return AgvDbHelperTestUtil.listWorkInstructions(gKeys);
	}

	private void persistAgvTestModelFromExcel() throws Exception {
		// This method creates a test model needed to test the creation of an AgvTestModel from database call.

		startHibernateAtYard1111();

		// Runs in its own session so the persisted rows exist before any test starts its own
		// session.
		_workAssignmentList = AgvTestUtils.persistAgvModelFromExcel();

		endHibernate();
	}

	private void getChePoolGKeyFromAgvTestUtils() {
		startHibernateAtYard1111();
		_chePoolGKey = AgvTestUtils.getAgvChePool().getPoolGkey();
		endHibernate();
	}

	/**
	 * Hydrates the work assignment by key in a fresh session and compares only its status with the
	 * expected value.
	 */
	void assertWaWiCheStates(Serializable inWaGKey,
							 WaStatusEnum inExpectedWaStatus,
							 WiMoveStageEnum inExpectedWiMoveStage,
							 CheJobStepStateEnum inExpectedCheJobStepState) {
		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(inWaGKey);
		assertEquals(inExpectedWaStatus, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	// PRIVATE STATIC MEMBERS
	private static List<WorkAssignment> _workAssignmentList = null;
	/**
	 * Static so the key found by the first instance reaches every later instance and setUp.
	 */
	private static Serializable _chePoolGKey = null;

	private static final Logger LOGGER = Logger.getLogger(AgvDbHelperUtilTest.class);
}
