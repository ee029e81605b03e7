/*
 * Integration test of a truck receival job run against the TLS ECI interface: the container rides
 * on a road-truck chassis, a pick-then-ground job order goes out, and the test checks the requests
 * TLS received, the unit's final yard state and the work assignment's error text. The class
 * overrides the base test case's hooks for test data, reset, transfer equipment, scenario and
 * checks. The hooks share three fields: the request collector, the error details captured in
 * performScenario and asserted in checkWorkAssignments, and the cancel flag that changes how many
 * requests checkEciRequests expects.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddContainerRequest;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobInterruptionReasonEnum;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.RemoveContainerRequest;
import com.talbero.control.beans.tls.RemoveSingleContainer;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicTruckReceivalTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.data.tls.TlsReceivalWithTvAndTranTestData;
import com.talbero.control.integration.BaseTruckJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsTruckReceivalJobExecutionSaTestSuite extends BaseTruckJobExecutionTestCase implements TlsXmlNames {

  public TlsTruckReceivalJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testCancelTruckJobExecution() throws BizViolation {

    failIfNoTlsEci();

    // Cancels the truck transaction once the job has been sent; a RemoveContainerRequest is then expected
    // as the third request, carrying the chassis position the container was originally fetched from.

    _cancelTest = true;
    // The cancel flag is set before this reset so that checkEciRequests, called later in this
    // test, expects three requests instead of two.
    resetTestData();
    // replace the test component with the mule tls test component
    useMuleTestComponent(this, true);
    // start ASC AutoDispatchJob
    startAscAutoDispatchJob();
    // The finally block stops the dispatch job and restores the real component even when a wait or
    // assertion throws, so later tests start from the normal setup.
    try {
      // wait job to be sent
      waitForCheckListItem(CheckListItem.JOB_SENT, 300L);

      // canceling transaction should generate a remove container request
      startHibernateWithEciUser();
      // The cast only works because getLocalTestData builds a TruckReceivalWithTvAndTranTestData,
      // which carries cancelTransaction.
      TruckReceivalWithTvAndTranTestData data = (TruckReceivalWithTvAndTranTestData) _data;

      LOGGER.info("Cancelling truck transaction should generate a RemoveContainerRequest...");
      // cancel the transaction
      data.cancelTransaction(data.getUnitId());
      endHibernate();

      // Post-decrement makes at most 60 passes (countDown 60 down to 1); the loop stops early once
      // three requests are recorded, and a timeout shows up as a failed request count in
      // checkEciRequests.
      int countDown = 60;
      // wait until the third request has arrived
      while (countDown-- > 0 && _tlsRequests.getRequestCount() < 3) {
        LOGGER.debug("Waiting for CancelContainerRequest...");
        sleep(1);
      }

      // check the requests arrived to tls-eci so far
      checkEciRequests();

      // assert the RemoveContainerRequest
      _tlsRequests
                .assertRequestSent(2).assertRootType(RemoveContainerRequest.class)
                .assertTypeInstance("ContainerInformation", RemoveSingleContainer.class)
                  .assertElement("ContainerID").assertAttribute("Name", data.getUnitId())
                  .up()
                .assertTypeInstance("Location", ChassisPosition.class)
                    .assertElement("Lane")
                    .assertElement("AreaID").assertValue(data.getDestinationAscLsTzName())
                    .up()
                    .assertElement("LaneID").assertValue(data.getDestinationLsTzPosPart(1))
                    .up()
                  .up()
                .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.SOUTH.value())
                .up()
                .assertElement("Chassis").assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value())
                    .assertElement("Type").assertValue(ChassisTypeEnum.ROAD_TRUCK.value())
                    .up()
                ;

    } finally {
      // stop ASC AutoDispatchJob
      stopAscAutoDispatchJob();
      // restore the real tls test component
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Builds receival data for one fixed truck slot through an anonymous ITruckContainerPosition
   * that returns the class constants, here position 5 and 1235 mm.
   */
  @Override
  protected BaseSingleCntrMoveTestData getLocalTestData() {
    // receival test data with the container at a fixed position on the truck
    TruckReceivalWithTvAndTranTestData data = TlsReceivalWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
      @Override
      public int getPositionOnTruck() {
        return POSITION_ON_TRUCK;
      }

      @Override
      public long getCtrCenterToChassisBackMm() {
        return CENTER_TO_CHASSIS_BACK_MM;
      }
    });
    return data;
  }

  @Override
  protected void resetTestData() throws BizViolation {
    super.resetTestData();
    _tlsRequests = TlsAssertRequests.getNewInstance();
    // arrive truck at transfer point
    getReceivalData().arriveTruckAtTp();
  }

  /**
   * In a receival the transfer work instruction is the put side, so the transfer getters below all
   * delegate to the put values of the receival data.
   */
  @Override
  protected Serializable getTransferWiGkey() {
    return getReceivalData().getPutWiGkey();
  }

  @Override
  protected Che getTransferChe() {
    return getReceivalData().getPutChe();
  }

  @Override
  protected String getTransferCheName() {
    return getReceivalData().getPutCheName();
  }

  @Override
  protected void performScenario() {

    // Error details can only be read once the job has been lifted, so this wait comes before
    // hydrating the work assignment; the base scenario then runs afterwards.
    waitForCheckListItem(CheckListItem.JOB_LIFTED, 60L);

    startHibernateWithEciUser();

    WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    // When no work assignment is found, _errorDetails stays null and the string comparison in
    // checkWorkAssignments fails.
    if (wa != null) {
      _errorDetails = wa.getWorkassignmentErrorDetails();
    }
    endHibernate();

    super.performScenario();
  }

  /**
   * Passes only if the unit ended in the destination slot, is no longer carried by the chassis
   * unit and is in transit state S40_YARD.
   */
  @Override
  protected void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    UnitFacilityVisit ufv = getReceivalData().getUfv();
    LocPosition lastYardPosition = ufv.getLastYardPosition();
    if (lastYardPosition == null) {
      fail(String.format("null last yard position for UFV(%s)", ufv));
      return;
    }
    assertEquals(getReceivalData().getDestination(), lastYardPosition.getPosSlot());

    assertNull(
            "Unit should be detached from the chassis equipment ",
            ufv.getUfvUnit().thisUnit().getUnitCarriageUnit());
    assertEquals("Unit facility visit's transit state should be ",
            UfvTransitStateEnum.S40_YARD, getReceivalData().getUfv().getUfvTransitState());

    endHibernate();
  }

  @Override
  protected void checkWorkAssignments() {
    super.checkWorkAssignments();

    // The expected text is the prefix "TLS-interrupted:" followed by the UNKNOWN_REASON enum
    // value, matching what performScenario read from the work assignment.
    assertEquals("JobEvent received with JobInterruptedInformation.reasonCode",
            "TLS-interrupted:" + JobInterruptionReasonEnum.UNKNOWN_REASON.value(), _errorDetails);
  }

  @Override
  protected void checkEciRequests() {
    BasicTruckReceivalTestData data = getReceivalData();

    // A normal run expects exactly AddContainerRequest then AddJobOrderRequest; the cancel test
    // adds a third RemoveContainerRequest at index 2.
    _tlsRequests
            .log()
            .assertRequestCount(_cancelTest ? 3 : 2);

    // Request 0 places the container, named by the unit id, on a chassis position whose first Type
    // element anywhere in the location must be ROAD_TRUCK.
    _tlsRequests
            .assertRequestSent(0).assertRootType(AddContainerRequest.class)
              .assertTypeInstance("ContainerInformation", SingleContainer.class)
                .assertElement("Container").assertElement("Name").assertAttribute("Name", data.getUnitId())
                .up().up()
              .assertTypeInstance("Location", ChassisPosition.class)
                .assertElementAnywhere("Type", 0).assertValue(ChassisTypeEnum.ROAD_TRUCK.value())
            ;

    // Request 1 is the job order for the fetch CHE; save() remembers the job-steps node so
    // restore() can return to it after the PICK step and then assert the GROUND step.
    _tlsRequests
            .assertRequestSent(1).assertRootType(AddJobOrderRequest.class)
              .assertJob()
                .assertElement("CHEID").assertValue(data.getFetchCheName())
                .up()
              .assertJobSteps().save()
            .assertJobStep(JobTypeEnum.PICK.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", ChassisPosition.class)
                .assertElement("Lane")
                  .assertElement("AreaID").assertValue(data.getDestinationAscLsTzName())
                  .up()
                  .assertElement("LaneID").assertValue(data.getDestinationLsTzPosPart(1))
                  .up()
                .up()
                .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.SOUTH.value())
                .up().assertElement("Chassis").assertAttribute("RelativePosition",ChassisRelativePositionEnum.FRONT.value())
                  .assertElement("Type").assertValue(ChassisTypeEnum.ROAD_TRUCK.value())
                .up()
            .restore()
            .assertJobStep(JobTypeEnum.GROUND.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                     .assertElement("AreaID").assertValue(data.getDestinationAscBlock())
                  .up().assertElement("LaneID").assertValue(data.getDestinationPart(1))
                  .up().assertElement("BayID").assertValue(data.getDestinationPart(2))
                  .up().up().assertElement("Tier").assertValue(data.getDestinationPart(3))
                .up()
              .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.SOUTH.value())
              .up().up().assertElement("ContainerID").assertAttribute("Name", data.getUnitId())
              .up()
            ;
  }

  /**
   * Shared cast for hooks that need only the basic receival accessors; it holds for both plain and
   * cancel runs.
   */
  private BasicTruckReceivalTestData getReceivalData() {
    return (BasicTruckReceivalTestData) _data;
  }


  /**
   * Replaced on each resetTestData, so assertions only see requests from the current run.
   */
  private TlsAssertRequests _tlsRequests;
  /**
   * Set by performScenario and read by checkWorkAssignments, so that order of calls is needed.
   */
  private String _errorDetails = null;
  /**
   * Only testCancelTruckJobExecution sets this to true.
   */
  private boolean _cancelTest = false;
  /**
   * Truck slot and the distance from the container center to the chassis back that
   * getLocalTestData passes to the test data.
   */
  private static final int POSITION_ON_TRUCK = 5;
  private static final long CENTER_TO_CHASSIS_BACK_MM = 1235L;

  private static final Logger LOGGER = Logger.getLogger(TlsTruckReceivalJobExecutionSaTestSuite.class);

}
