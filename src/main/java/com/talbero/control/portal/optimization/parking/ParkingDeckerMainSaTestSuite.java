/*
 * Runs scenario tests of parking-spot selection on yard model 45661, always building test data for
 * the group "ABCD". Each test opens a session at yard 1111 and places the test AGV and the other
 * AGV, or clears the other AGV's last known position. It may also set stack statuses or create
 * drive or work instructions. It then ends the session and runs the solver, either checking the
 * result against an expected stack name or asserting on the returned completion event. Tests that
 * change stack statuses open a second session after the solver run to set those stacks to fixed
 * statuses again.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Parking decker tests; setUp clears the live positionable caches of the thread's yard.
 */
public class ParkingDeckerMainSaTestSuite extends ParkingDeckerBaseTestCase {

	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerMainSaTestSuite.class);

	/**
	 * Passes the test name straight to the base test case.
	 */
	public ParkingDeckerMainSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// Base setup runs first, so the thread's yard key is available when the cache clear reads
		// it inside the yard 1111 session.
		super.setUp();

		// Clear the live positionable caches of the thread's yard
		sessionForYard1111()
				.invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey()))
				.throwIfError();
	}

	/**
	 * The other AGV stands at D001001 but holds a drive instruction to B001001; compared with
	 * test11, where B001001 is expected, the expected stack moves to C001001.
	 */
	public void testDirectTpUnavailableDueToDriveInstruction() {
		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "D001001");

		createDriveInstruction(_otherAgvGkey, "B001001");
		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");
	}
		
	/**
	 * Same layout as the test above, but the drive instruction targets B001003 in the B001 lane,
	 * and C001001 is still the expected stack.
	 */
	public void testLaneUnavailableDueToDriveInstructionToRack() {
		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "D001001");

		createDriveInstruction(_otherAgvGkey, "B001003");
		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");
	}

	/**
	 * Baseline case: the other AGV has no last known position, the test AGV is at A001001, and
	 * B001001 is expected with TP prepositioning on.
	 */
	public void test11() {
		LOGGER.debug("test1_1");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("B001001");
	}

	public void test12() {
		LOGGER.debug("test1_2");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

        // The other AGV occupies B001001 itself, which moves the expected stack from B001001 to
        // C001001.
        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "B001001");

		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");
	}

	public void test13() {
		LOGGER.debug("test1_3");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

		getOtherAgv().setCheLastKnownLocPos(null);

		// B001001 is set to blocked direct while the other AGV's position is cleared, so the
		// expected stack becomes C001001.
		setStackStatusBlockedDirect("B001001");
		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");

		// Sets B001001 back to direct after the check, so it does not stay blocked for later
		// tests.
		startHibernateAtYard1111();
		setStackStatusDirect("B001001");
		endHibernate();
	}

	public void test14() {
		LOGGER.debug("test1_4");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

        // The other AGV stands at B001003, another stack of the B001 lane, and C001001 is
        // expected.
        DriveTimeTestUtils.placeAgvInPosition(_otherAgvGkey, "B001003");

		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");
	}	

	public void test18MenWorking() {
		LOGGER.debug("test1_3");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

		getOtherAgv().setCheLastKnownLocPos(null);

		// Like test13, but the B001001 status is men working instead of blocked; it is set back to
		// direct afterwards.
		setStackStatusMenWorkingDirect("B001001");
		endHibernate();

		runSolverWithTpPrepositioningOnAndAnalyzeResult("C001001");

		startHibernateAtYard1111();
		setStackStatusDirect("B001001");
		endHibernate();
	}


	public void test21() {
		LOGGER.debug("test2_1");

		startHibernateAtYard1111();

		// Both AGVs lose their last known position, and the solver runs without the TP
		// prepositioning variant; B001001 is expected.
		getTestAgv().setCheLastKnownLocPos(null);
		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverAndAnalyzeResult("B001001");
	}

	
	public void test31() {
		LOGGER.debug("test3_1");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "C001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		// Runs the solver directly and inspects the completion event, because the AGV already
		// stands at C001001: its current position is expected to be kept and decking is expected
		// not to fail.
		final ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(_solveContext);
		 assertTrue(solveCompletionEvent.isCurrentPositionOK());
         assertFalse(solveCompletionEvent.isFailedToDeck());
	}

	public void testAgvSentFromRackToDirectTpInSameLane() {
		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B002003");

		getOtherAgv().setCheLastKnownLocPos(null);

		// The AGV is at the rack stack B002003, and B002001 in the same lane is opened as direct
		// and expected as the result; afterwards it is set to blocked direct.
		setStackStatusDirect("B002001");
		endHibernate();

		runSolverAndAnalyzeResult("B002001");

		startHibernateAtYard1111();
		setStackStatusBlockedDirect("B002001");
		endHibernate();
	}

	public void testAgvSentOutFromDirectTpWithInboundWiToRack() {
		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001001");

		getOtherAgv().setCheLastKnownLocPos(null);

		// Opens the B002 and B003 lanes as direct and rack stacks, and then creates a work
		// instruction that moves unit TESTDTOB001 from D001003.1 into B001003.1, the rack behind
		// the AGV's stack B001001.
		setStackStatusDirect("B002001");
		setStackStatusRack("B002003");
		setStackStatusDirect("B003001");
		setStackStatusRack("B003003");

		endHibernate();

		createWiFromSlotToSlotForUnit("D001003.1", "B001003.1", "TESTDTOB001");

		runSolverAndAnalyzeResult("C001001");

		startHibernateAtYard1111();
		// The four lane stacks opened above are set to blocked direct and blocked rack after the
		// check.
		setStackStatusBlockedDirect("B002001");
		setStackStatusBlockedRack("B002003");
		setStackStatusBlockedDirect("B003001");
		setStackStatusBlockedRack("B003003");
		endHibernate();
	}

	public void testAgvSentFromRackToDirectTpInSameLaneWithInboundWiFromRackIntoStowageBlock() {
		// The work instruction moves unit TESTBTOBS11 out of the AGV's rack B002003 into BS0011.1,
		// and it is created before the session is opened; B002001 in the same lane is still
		// expected.
		createWiFromSlotToSlotForUnit("B002003.1", "BS0011.1", "TESTBTOBS11");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B002003");

		getOtherAgv().setCheLastKnownLocPos(null);

		setStackStatusDirect("B002001");
		setStackStatusRack("B002003");
		setStackStatusDirect("B003001");
		setStackStatusRack("B003003");
		endHibernate();

		runSolverAndAnalyzeResult("B002001");

		startHibernateAtYard1111();
		setStackStatusBlockedDirect("B002001");
		setStackStatusBlockedRack("B002003");
		setStackStatusBlockedDirect("B003001");
		setStackStatusBlockedRack("B003003");
		endHibernate();			
	}

	public void testAgvSentFromRackToDifferentLaneWithOutboundWiFromRack() {
		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B002003");

		getOtherAgv().setCheLastKnownLocPos(null);

		setStackStatusDirect("B002001");
		setStackStatusRack("B002003");
		setStackStatusDirect("B003001");
		setStackStatusRack("B003003");
		endHibernate();

		// The other AGV gets a work instruction and assignment that take a unit out of rack
		// B002003, where the test AGV stands; the expected stack is C001001 in a different lane.
		createWiAndWaBetweenSlots(_otherAgvGkey, "B002003.1", "D001001.1");

		runSolverAndAnalyzeResult("C001001");

		startHibernateAtYard1111();
		setStackStatusBlockedDirect("B002001");
		setStackStatusBlockedRack("B002003");
		setStackStatusBlockedDirect("B003001");
		setStackStatusBlockedRack("B003003");
		endHibernate();			
	}

	public void test33() {
		LOGGER.debug("test3_3");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		// The AGV's own stack B001001 is blocked direct, so C001001 is expected; B001001 is set
		// back to direct afterwards.
		setStackStatusBlockedDirect("B001001");
		endHibernate();

		runSolverAndAnalyzeResult("C001001");

		startHibernateAtYard1111();
		setStackStatusDirect("B001001");
		endHibernate();
	}

	public void test41() {
		LOGGER.debug("test4_1");
	
		// The other AGV gets a work instruction and assignment from D001001.1 into B001001.1,
		// where the test AGV stands; C001001 is expected.
		createWiAndWaBetweenSlots(_otherAgvGkey, "D001001.1", "B001001.1");

		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverAndAnalyzeResult("C001001");
	}

	public void test42() {
		LOGGER.debug("test4_2");
			
		// Same work instruction as test41, but the test AGV starts at the source stack D001001.
		createWiAndWaBetweenSlots(_otherAgvGkey, "D001001.1", "B001001.1");

		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "D001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverAndAnalyzeResult("C001001");
	}

	public void test43() {
		LOGGER.debug("test4_3");
		
		// The other AGV's destination is the rack slot B001003.1 behind the test AGV at B001001.
		createWiAndWaBetweenSlots(_otherAgvGkey, "D001001.1", "B001003.1");
		
		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "B001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverAndAnalyzeResult("C001001");
	}

	public void test44() {
		LOGGER.debug("test4_4");
		
		// The other AGV's source is D001003.1 and its destination is B001001.1, while the test AGV
		// is at D001001.
		createWiAndWaBetweenSlots(_otherAgvGkey, "D001003.1", "B001001.1");
		
		startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "D001001");

		getOtherAgv().setCheLastKnownLocPos(null);
		endHibernate();

		runSolverAndAnalyzeResult("C001001");
	}

	public void test51() {
		LOGGER.debug("test5_1");
		
		startHibernateAtYard1111();

		DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey,"A001001");
        getOtherAgv().setCheLastKnownLocPos(null);

		// Leaves only B001001 open, as a rack stack, and blocks the C001 and D001 stacks; the
		// AGV's current stack A001001 is still expected to be accepted.
		setStackStatusRack("B001001");
		setStackStatusBlockedDirect("C001001");
		setStackStatusBlockedRack("C001003");
		setStackStatusBlockedDirect("D001001");
		setStackStatusBlockedRack("D001003");

		endHibernate();

		final ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(_solveContext);
        assertTrue(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());

		startHibernateAtYard1111();

		// Sets the changed stacks to direct and rack statuses after the assertions.
		setStackStatusDirect("B001001");
		setStackStatusDirect("C001001");
		setStackStatusRack("C001003");
		setStackStatusDirect("D001001");
		setStackStatusRack("D001003");

		endHibernate();
	}

	public void test52() {
		LOGGER.debug("test5_2");

		startHibernateAtYard1111();

        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");

		// Same as test51 except that A001001, the AGV's own stack, is also blocked direct, so the
		// current position is expected to be rejected and decking to fail.
		setStackStatusBlockedDirect("A001001");
		getOtherAgv().setCheLastKnownLocPos(null);

		setStackStatusRack("B001001");
		setStackStatusBlockedDirect("C001001");
		setStackStatusBlockedRack("C001003");
		setStackStatusBlockedDirect("D001001");
		setStackStatusBlockedRack("D001003");

		endHibernate();

		final ParkingSpotCompletionEvent solveCompletionEvent = runSolverWithDefaultConfigProvider(_solveContext);
        assertFalse(solveCompletionEvent.isCurrentPositionOK());
        assertTrue(solveCompletionEvent.isFailedToDeck());

		startHibernateAtYard1111();

		setStackStatusDirect("A001001");
		setStackStatusDirect("B001001");
		setStackStatusDirect("C001001");
		setStackStatusRack("C001003");
		setStackStatusDirect("D001001");
		setStackStatusRack("D001003");

		endHibernate();
	}

	@Override
	protected String getYardModelCode() {
		return "45661";
	}

	@Override
	protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
		// Ignores inTzaGroupName and always passes "ABCD" to the base data setup.
		super.createTestData("ABCD");
	}
}
