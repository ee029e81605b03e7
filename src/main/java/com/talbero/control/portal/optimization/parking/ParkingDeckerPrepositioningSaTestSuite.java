/*
 * Tests the parking decker solver against yard model 117829 with the TP prepositioning setting
 * switched on and off. Before each test, setUp places the test AGV at A001001 and clears the other
 * AGV's last known position inside one hibernate session. Each test may first change stack status
 * or the AGV's job step state in its own session. It then runs the solver with the setting true
 * and again with it false, and checks the two events. Where a test changed shared state, it sets
 * that state back at the end so later tests start from the setUp baseline.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerPrepositioningSaTestSuite extends ParkingDeckerBaseTestCase {

  public ParkingDeckerPrepositioningSaTestSuite (String inS) {
    super(inS);
  }

  public void testAgvTpPrepositioningIdleLocationOk() {
    ParkingSpotCompletionEvent event1 = runSolverWithTpPrepositioningOnOff(true);
    assertEventIsForRepositioning(event1);

    ParkingSpotCompletionEvent event2 = runSolverWithTpPrepositioningOnOff(false);
    assertTrue(event2.isCurrentPositionOK()); // won't come here if exception was triggered
  }

  public void testAgvTpPrepositioningIdleLocationNotOk() {
    // A001001 is where setUp parked the test AGV, so its stack status is changed before both
    // solver runs; the end of the test calls setStackStatusDirect on it again.
    startHibernateAtYard1111();
    setStackStatusBlockedDirect("A001001");
    endHibernate();

    ParkingSpotCompletionEvent event1 = runSolverWithTpPrepositioningOnOff(true);
    assertEventIsForRepositioning(event1);

    ParkingSpotCompletionEvent event2 = runSolverWithTpPrepositioningOnOff(false);
    assertEventIsForRepositioning(event2);

    startHibernateAtYard1111();
    setStackStatusDirect("A001001");
    endHibernate();
  }

  public void testAgvTpPrepositioningNotIdle() {
    startHibernateAtYard1111();
    // The AGV stays at A001001 but leaves IDLE for both runs; the end of the test puts it back to
    // IDLE.
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
    endHibernate();

    ParkingSpotCompletionEvent event1 = runSolverWithTpPrepositioningOnOff(true);
    assertEventIsForRepositioning(event1);

    ParkingSpotCompletionEvent event2 = runSolverWithTpPrepositioningOnOff(false);
    assertTrue(event2.isCurrentPositionOK());

    startHibernateAtYard1111();
    getTestAgv().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
    endHibernate();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    startHibernateAtYard1111();
    DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");
    // Clearing the other AGV's last known position leaves the test AGV as the only AGV that still
    // has a recorded position.
    getOtherAgv().setCheLastKnownLocPos(null);
    endHibernate();
  }

  @Override
  protected String getYardModelCode() {
    return "117829";
  }

  @Override
  protected void createTestData(@NotNull String inTzaGroupName) throws BizViolation {
    // The incoming group name is ignored; every test in this suite uses TZ group "ABCD".
    super.createTestData("ABCD");
  }

  private static final Logger LOGGER = Logger.getLogger(ParkingDeckerPrepositioningSaTestSuite.class);
}
