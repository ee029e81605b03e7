/*
 * Runs one inter-block container move through the TLS equipment control interface and checks the
 * result, filling in the shared base test case's hooks with TLS-specific test data and checks. It
 * checks the carry CHE's park slot, the events tied to the two AGV work assignments and to the
 * fetch and put ASC assignments, the time and CHE-id fields of the work instructions, and the four
 * AddJobOrderRequest messages in the order they were sent. The TlsAssertRequests view that
 * checkEciRequests reads is created only when the mule test component is engaged, so that
 * engagement must happen before the request checks run. Incoming bus events first mark AGV arrival
 * checklist items from their job-step state, then go on to the base evaluation.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.integration.BaseInterBlockJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.ServicesField;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class TlsInterBlockJobExecutionSaTestSuite extends BaseInterBlockJobExecutionTestCase implements TlsXmlNames {

  // --------------------------------------------------------------------------
  /**
   * Construct for tests.
   */
  public TlsInterBlockJobExecutionSaTestSuite(String inTestName) {
    super(inTestName);
    // DEBUG is set both for the runtime class's package and for the base test case's logger, so
    // the base class's own logging is raised as well as this package's.
    Logger.getLogger(getClass().getPackage().getName()).setLevel(Level.DEBUG);
    Logger.getLogger(BaseInterBlockJobExecutionTestCase.class.getName()).setLevel(Level.DEBUG);
  }

  // --------------------------------------------------------------------------
  //
  // create hierarchical view for eci-request evaluation
  //
  private TlsAssertRequests _tlsRequests;

  // --------------------------------------------------------------------------
  /**
   * Uses the mule test component and creates a fresh view for the eci requests.
   */
  @Override
  protected void useMuleTestComponent(@NotNull final EventCallback inCallback, boolean inActivate) {
    // The base engagement runs first, and the view is replaced afterwards, so the request indices
    // that checkEciRequests asserts refer to the view made for this engagement.
    super.useMuleTestComponent(inCallback, inActivate);

    // create the hierarchical view for eci requests
    _tlsRequests = TlsAssertRequests.getNewInstance();
  }

  // --------------------------------------------------------------------------
  /**
   * @see BaseInterBlockJobExecutionTestCase#resetTestData()
   */
  @Override
  protected void resetTestData() throws BizViolation {
    // The yard model is changed before this method opens its own ECI-user session for the reset.
    changeModelForYard1111("631441");
    startHibernateWithEciUser();
    // The shared TLS test data is reset and handed to the base through setTestData inside the same
    // session, and endHibernate closes that session.
    final BasicInterBlockJobTestData testData = TlsInterblockJobTestData.getTestData();
    testData.reset();
    setTestData(testData);
    endHibernate();
  }

  // --------------------------------------------------------------------------
  /**
   * @see BaseInterBlockJobExecutionTestCase#checkChes()
   */
  @Override
  protected void checkChes() {
    // The base CHE checks run first; this override then opens its own session to read the carry
    // CHE's last known position.
    super.checkChes();
    startHibernateWithEciUser();
    // carry che should be at the basic emulator configured park position
    Che che = getTestData().getCarryChe();
    assertEquals("Che should be at parking position", "P001", che.getCheLastKnownLocPos().getPosSlot());
    endHibernate();
  }

  // --------------------------------------------------------------------------
  /**
   * @see BaseInterBlockJobExecutionTestCase#checkEcEvents()
   */
  @Override
  protected void checkEcEvents() {
    startHibernateWithEciUser();
    final BasicInterBlockJobTestData testData = getTestData();

    // Each of the four work-assignment keys is checked against the events of one role for the same
    // unit: AGV receive-from-ASC for the unladen assignment, AGV deliver-to-ASC for the laden one,
    // and ASC container moves for the fetch and put assignments.
    checkAgvReceiveFromAscEvents(testData.getCarryCheName(),
                                 _unladenAgvWorkAssignmentGkey, testData.getUnitId());
    checkAgvDeliverToAscEvents(testData.getCarryCheName(),
                               _ladenAgvWorkAssignmentGkey, testData.getUnitId());
    checkAscContainerMoveEvents(testData.getFetchCheName(),
                                _fetchAscWorkAssignmentGkey, testData.getUnitId());
    checkAscContainerMoveEvents(testData.getPutCheName(),
                                _putAscWorkAssignmentGkey, testData.getUnitId());

    // check for missing events or extra report.

    reportUncheckedEcEvents(testData.getUnitId());
    // reportUncheckedEcEvents runs after all four role checks, so it handles only the unit's
    // events that none of them claimed.
    endHibernate();
  }

  // --------------------------------------------------------------------------
  /**
   * @see BaseInterBlockJobExecutionTestCase#checkEciRequests()
   */
  @Override
  protected void checkEciRequests() {

    final BasicInterBlockJobTestData testData = getTestData();

    // Exactly four requests must be logged, in this order: the fetch ASC job, the carry CHE's pick
    // job, the carry CHE's ground job and the put ASC job. The container thus goes origin block,
    // origin transfer zone, destination transfer zone, destination block.
    _tlsRequests.log().assertRequestCount(4);
    // In the fetch ASC job, the PICK step targets the origin block, using origin parts 1, 2 and 3
    // as lane, bay and tier, and the GROUND step targets the origin transfer zone. save() marks
    // the job-steps level and restore() returns to it, so the second step is asserted as a sibling
    // of the first. Each up() climbs one element.
    _tlsRequests.assertRequestSent(0)
      .assertRootType(AddJobOrderRequest.class)
        .assertJob()
          .assertElement("CHEID").assertValue(testData.getFetchCheName()).up()
          .assertJobSteps().save()

          // pick ig
            .assertJobStep(JobTypeEnum.PICK.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getOriginAscBlockName()).up()
                    .assertElement("LaneID").assertValue(testData.getOriginPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getOriginPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getOriginPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up()
            .restore()
          .assertJobStep(JobTypeEnum.GROUND.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getOriginAscBlockTzName()).up()
                    .assertElement("LaneID").assertValue(testData.getOriginTzPosPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getOriginTzPosPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getOriginTzPosPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up();

    // The carry CHE's first job picks at the origin transfer zone, the same position where the
    // fetch ASC grounded the unit, and its GROUND step is asserted with false, meaning it carries
    // no task.
    _tlsRequests.assertRequestSent(1)
      .assertRootType(AddJobOrderRequest.class)
        .assertJob()
          .assertElement("CHEID").assertValue(testData.getCarryCheName()).up()
          .assertJobSteps().save()

          // pick ig
            .assertJobStep(JobTypeEnum.PICK.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getOriginAscBlockTzName()).up()
                    .assertElement("LaneID").assertValue(testData.getOriginTzPosPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getOriginTzPosPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getOriginTzPosPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up()
            .restore()
          .assertJobStep(JobTypeEnum.GROUND.value(), false); // expecting no tasks

    // The carry CHE's second job reverses the first: PICK is asserted without a task, and GROUND
    // targets the destination transfer zone using destination transfer-zone parts 1 to 3.
    _tlsRequests.assertRequestSent(2)
      .assertRootType(AddJobOrderRequest.class)
        .assertJob()
          .assertElement("CHEID").assertValue(testData.getCarryCheName()).up()
          .assertJobSteps().save()

          // pick ig
            .assertJobStep(JobTypeEnum.PICK.value(), false) // no task
            .restore()
          .assertJobStep(JobTypeEnum.GROUND.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getDestinationAscBlockTzName()).up()
                    .assertElement("LaneID").assertValue(testData.getDestinationTzPosPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getDestinationTzPosPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getDestinationTzPosPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up();

    // The put ASC job picks where the carry CHE grounded, at the destination transfer zone, and
    // grounds at the destination block. DoorOrientation must be NORTH in every target of all four
    // jobs.
    _tlsRequests.assertRequestSent(3)
      .assertRootType(AddJobOrderRequest.class)
        .assertJob()
          .assertElement("CHEID").assertValue(testData.getPutCheName()).up()
          .assertJobSteps().save()

          // pick ig
            .assertJobStep(JobTypeEnum.PICK.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getDestinationAscBlockTzName()).up()
                    .assertElement("LaneID").assertValue(testData.getDestinationTzPosPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getDestinationTzPosPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getDestinationTzPosPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up()
            .restore()
          .assertJobStep(JobTypeEnum.GROUND.value(), true)
              .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("HandlingPosition", SlotPosition.class)
                  .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(testData.getDestinationAscBlockName()).up()
                    .assertElement("LaneID").assertValue(testData.getDestinationPart(1)).up()
                    .assertElement("BayID").assertValue(testData.getDestinationPart(2)).up()
                    .up()
                  .assertElement("Tier").assertValue(testData.getDestinationPart(3)).up()
                  .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
                  .up()
              .assertElement("ContainerID").assertAttribute("Name", testData.getUnitId()).up();
  }

  // ------------------------------------------------------------------------
  /**
   * Assert carry che time fields.
   *
   * @see com.talbero.control.integration.BaseInterBlockJobExecutionTestCase#assertCarryCheTimeFields()
   */
  @Override
  protected void assertCarryCheTimeFields() {
    // The test data is fetched before the session opens, while the carry work instruction is read
    // inside it.
    BasicInterBlockJobTestData testData = getTestData();
    startHibernateWithEciUser();
    final WorkInstruction ladenWi = testData.getCarryWi();
    final String fetchCheName = testData.getFetchCheName();
    final String carryCheName = testData.getCarryCheName();
    testData.getPutCheName();

    //
    // CARRY CHE
    //
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryCheName, "AYCO", _unladenAgvWorkAssignmentGkey);
    // The fetch and put times are taken from the carry role's move events, ordered by applied date
    // ascending, rather than from an assignment key.
    assertWiMvEventTimeField(ladenWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryCheName, "DSPT", _ladenAgvWorkAssignmentGkey);
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryCheName, "AYDR", _ladenAgvWorkAssignmentGkey);
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryCheName, "AYDR", _ladenAgvWorkAssignmentGkey);
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryCheName, "AYDR", _ladenAgvWorkAssignmentGkey);
    assertWiMvEventTimeField(ladenWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

    //
    // FETCH CHE
    //
    assertWiMvhsTimeField(ladenWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchCheName, "DSPT", _fetchAscWorkAssignmentGkey);

    Che che = Che.findCheByShortNameProxy(carryCheName);
    assertNotNull(che);
    // The null check comes before longValue(), so a missing energy level fails the assertion
    // instead of throwing a NullPointerException.
    assertNotNull(che.getCheEnergyLevel());
    long energyLevel = che.getCheEnergyLevel().longValue();
    assertEquals("Same level as defined within emulation xml", 55L, energyLevel);
    endHibernate();
  }

  // ------------------------------------------------------------------------
  /**
   * @see com.talbero.control.integration.BaseInterBlockJobExecutionTestCase#assertWiMvhsCheIdFields
   */
  @Override
  protected void assertWiMvhsCheIdFields() {

    BasicInterBlockJobTestData testData = getTestData();

    startHibernateWithEciUser();
    // The fetch and put work instructions are loaded from the gkeys held in the base case, while
    // the carry one comes from the test data.
    final WorkInstruction fetchWi = WorkInstruction.hydrate(_fetchWorkInstructionGkey);
    final WorkInstruction putWi = WorkInstruction.hydrate(_putWorkInstructionGkey);

    final WorkInstruction carryWi = testData.getCarryWi();
    // check carry wi
    assertMoveHistoryCheId(carryWi, testData.getCarryCheName(), testData.getCarryCheName(), testData.getCarryCheName());
    // check put wi
    assertMoveHistoryCheId(putWi, testData.getPutCheName(), testData.getPutCheName(), testData.getPutCheName());
    // check fetch wi
    assertMoveHistoryCheId(fetchWi, testData.getFetchCheName(), testData.getFetchCheName(), testData.getFetchCheName());
    endHibernate();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast without a check, so a message whose payload is not a BaseBusEvent throws
    // ClassCastException.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

    BasicInterBlockJobTestData testData = getTestData();

    // The unladen arrival is marked only when both AGV assignment keys differ from -1L and the
    // step state is ATROWTOCOLLECTCNTR. Otherwise, the laden arrival is marked when the laden key
    // differs from -1L and the state is ATROWTODROPCNTR. For example, with the unladen key at -1L,
    // the laden key set and state ATROWTODROPCNTR, the first test fails and LADEN_JOB2_ARRIVED is
    // marked. Because of the else-if, one event marks at most one of these items.
    if (!_unladenAgvWorkAssignmentGkey.equals(-1L) &&
            !_ladenAgvWorkAssignmentGkey.equals(-1L) &&
            CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_JOB2_ARRIVED, testData.getUnitId());
    } else if (!_ladenAgvWorkAssignmentGkey.equals(-1L) &&
            CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_JOB2_ARRIVED, testData.getUnitId());
    }
    // The base evaluation runs for every event, whether or not an item was marked above.
    super.evaluateEventChecklist(inMessage);
  }
}
