/*
 * JUnit checks of an Excel-backed drive time manager, built from one AGV model workbook. setUp
 * reads AGV velocities from the workbook into two fields. Each test then copies them onto a fresh
 * test worker, but only when both are non-negative. Each test calls getDriveTime with valid and
 * invalid waypoint names and time windows. Each catch block checks that the BizViolation message
 * names the expected problem.
 */
package com.talbero.control.portal.dtm.agv;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.excel.ExcelHandlerInternal;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Each test method runs after its own setUp call, so the velocity fields are freshly reset and
 * re-read for every test.
 */
public class AgvDriveTimeManagerBasicSaTestSuite extends TestCase {

	private static final Logger LOGGER 				= Logger.getLogger(AgvDriveTimeManagerBasicSaTestSuite.class);

	/**
	 * Used as the laden velocity of the test AGVs.  Any value < 0 leaves the AGV's own
	 * kinematic velocity settings unchanged.
	 */
	private Double 		_agvLadenVelocity;
	/**
	 * Used as the unladen velocity of test AGVs.  Any value < 0 leaves the AGV's own
	 * kinematic velocity settings unchanged.
	 */
	private Double		_agvUnladenVelocity;

	/**
	 * Relative path, so the tests must run with the project root as the working directory.
	 */
	public static final File AGV_MODEL_SPREADSHEET 	= new File("testdata/ilog/AGV_Scheduler/AGV_Data_Input.xlsm");

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		Logger.getLogger(ExcelHandlerInternal.class).setLevel(Level.DEBUG);
		Logger.getLogger(ExcelHandler.class).setLevel(Level.INFO);
		LOGGER.setLevel(Level.INFO);

		// The -1.0 defaults stay in place when no operation name starts with "Drive", and the
		// tests then keep the worker's own velocities.
		_agvUnladenVelocity 		= -1.0;
		_agvLadenVelocity			= -1.0;

		ExcelHandler handler = ExcelHandler.open(AGV_MODEL_SPREADSHEET.getPath());
		// The three named ranges are read in parallel: a DriveOperations entry's position is used
		// as the row index into the SpeedCharacteristics matrix.
		CellRangeIterator opIter = handler.readRange("DriveOperations");
		CellRangeIterator stgIter = handler.readRange("CarryStages");
		CellRangeIterator valIter = handler.readRange("SpeedCharacteristics");
		int row = 0;
		// Column 0 of each matrix row is used as the unladen velocity and column 1 as the laden
		// velocity.
		Double[][] maneuverValues = valIter.createDoubleMatrix();
		stgIter.nextString().equalsIgnoreCase("empty");
		// Take the velocities from the row of the first "Drive" operation.
		while (opIter.hasNext()) {
			String opName = opIter.nextString();
			if (opName.startsWith("Drive")) {
				_agvUnladenVelocity = maneuverValues[row][0];
				_agvLadenVelocity = maneuverValues[row][1];
				break;
			}
			else {
				// Counts only the names passed before the first "Drive" match; for example, two
				// non-Drive names followed by a Drive name read matrix row 2.
				row++;
			}
		}
	}

	public void testDTMgrInterfaceExists() throws Exception {

		final Date DUMMY_STARTTIME = new Date(106, 11, 9, 14, 0);
		final Date DUMMY_ENDTIME = new Date(106, 11, 9, 14, 5);
		Double driveTime = 0.0;
		// The regex accepts names such as "A026-WS" and "A026-WS-4", but not "A026WS-4", which
		// lacks the hyphen before WS.
		IDriveTimeManager mgr = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider(AGV_MODEL_SPREADSHEET, "A0[0-9][0-9]-WS(-[0-9])?");
		AhtWorker agv = new AhtWorker(1,"AGV1");
		if (_agvUnladenVelocity >= 0.0
			&& _agvLadenVelocity >= 0.0) {
				agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
				agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
		}
		// This origin fails the pattern above, so the first call is expected to raise a violation
		// that mentions "Origin".
		IAhtWaypoint wpOrig = new ExcelBackedAhtWaypoint(1, "A026WS-4");
		IAhtWaypoint wpDest = new ExcelBackedAhtWaypoint(2,"FOO");
		CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
		// The two fixed times are five minutes apart.
		Date timeAtOrig = DUMMY_STARTTIME;
		Date timeAtDest = DUMMY_ENDTIME;

		try {
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
		}
		catch (BizViolation e) {
			assertTrue("Exception message should complain about 'Origin' waypoint", e.getMessage().indexOf("Origin") >= 0);
		}
		// "A026-WS" matches the pattern, so only the destination "FOO" should now be rejected.
		wpOrig = new ExcelBackedAhtWaypoint(3,"A026-WS");
		try {
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
		}
		catch (BizViolation e) {
			assertTrue(
					  new StringBuffer("Exception message should complain about ")
					  .append("'Destination' waypoint")
					  .toString(),
					  e.getMessage().indexOf("Destination") >= 0
			);
		}

		// With both names accepted, any BizViolation here fails the test, and the returned time is
		// only logged.
		wpDest = new ExcelBackedAhtWaypoint(4,"189");
		try {
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
			LOGGER.log(Priority.INFO, new String(
					  			new StringBuffer("Drive Time Manager returned: ").append(driveTime.toString())
					  		)
					  );
		}
		catch (BizViolation e) {
			fail(e.getMessage());
		}
	}

	public void testDTMgrDynamicWaypoints() throws Exception {

		Double driveTime = 0.0;
		// Uses the same workbook and pattern as the interface test, so static waypoint handling is
		// shared and this test covers time-dependent lookups.
		IDriveTimeManager mgr = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider(AGV_MODEL_SPREADSHEET, "A0[0-9][0-9]-WS(-[0-9])?");
		AhtWorker agv = new AhtWorker(1,"AGV1");
		if (_agvUnladenVelocity >= 0.0
				&& _agvLadenVelocity >= 0.0) {
					agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
					agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
			}
		IAhtWaypoint wpOrig = new ExcelBackedAhtWaypoint(1, "A026-WS");
		IAhtWaypoint wpDest = new ExcelBackedAhtWaypoint(2,"QC31");
		CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTODROPCNTR;
		GregorianCalendar gc = new GregorianCalendar();
		// Calendar.set leaves the millisecond field from construction untouched, so both times
		// carry the same milliseconds and stay exactly ten minutes apart.
		gc.set(2009, 2, 3, 8, 30, 0);
		Date timeAtOrig = gc.getTime();
		gc.set(2009, 2, 3, 8, 40, 0);
		Date timeAtDest = gc.getTime();
		// A ten-minute window is expected to find no dynamic waypoint, and the message must say
		// so.
		try {
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
		}
		catch (BizViolation e) {
			assertTrue(
					  new StringBuffer("Exception message should complain about ")
					  .append("'Dynamic' waypoint at given time")
					  .toString(),
					  e.getMessage().indexOf("Dynamic waypoint not found for given time") >= 0
			);
		}
		try {  // Now flip the waypoints and try again
			// Swapping origin and destination checks that the same lookup failure is reported from
			// the other end of the drive.
			driveTime = mgr.getDriveTime(agv, wpDest, wpOrig, state, timeAtOrig, timeAtDest);
		}
		catch (BizViolation e) {
			assertTrue(
					  new StringBuffer("Exception message should complain about ")
					  .append("'Dynamic' waypoint at given time")
					  .toString(),
					  e.getMessage().indexOf("Dynamic waypoint not found for given time") >= 0
			);
		}
		// Widening the window to nineteen minutes is expected to reach a drive the lookup can
		// attach to, so a violation here fails the test.
		gc.set(2009, 2, 3, 8, 49, 0);
		timeAtDest = gc.getTime();
		try {  // See if we can find a drive we can hook onto
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
			LOGGER.log(Priority.INFO, new String(
					  new StringBuffer("Drive Time Manager returned: ").append(driveTime.toString())
			   	)
			  );
		}
		catch (BizViolation e) {
			fail(e.getMessage());
		}
		// The start is moved fifteen minutes later, leaving four minutes before the arrival time.
		gc.set(2009, 2, 3, 8, 45, 0);
		timeAtOrig = gc.getTime();
		//Assign a waypoint after the target waypoint start time, but within the valid waypoint range.
		wpOrig = new ExcelBackedAhtWaypoint(1, "EXEC");
		try {  // See if we can find a drive we can hook onto
			// With origin "EXEC" and the later start, a violation must report that the dynamic
			// waypoint has no valid location at that time, not that it is missing.
			driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
		}
		catch (BizViolation e) {
			assertTrue(
					  new StringBuffer("Exception message should complain about ")
					  .append("'Dynamic' waypoint at given time")
					  .toString(),
					  e.getMessage().indexOf("Dynamic waypoint has no valid location at given time") >= 0
			);
		}

	}



}
