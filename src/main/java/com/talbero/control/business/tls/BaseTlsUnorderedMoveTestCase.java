/*
 * Enables a mock ECI configuration around each test and gives subclasses helpers that run the
 * move-event and work-assignment transformers and check the TLS request messages they produce. A
 * generation helper opens a Hibernate session at yard 1111 only to read keys or status, closes it,
 * then runs the transformer with those plain values and fails unless at least one message map
 * comes back. The caller then passes one map to assertUpdateJobOrderRequest or
 * assertAddJobOrderRequest to get the typed request, and may check its allowed-to-complete flag
 * with an assertAllowedToComplete overload.
 */
package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobStepUpdateInfo;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BaseTlsUnorderedMoveTestCase extends BaseControlTestCase {

  //---------------------------------------------
  /**
   * Public constructor
   *
   * @param inTestName
   */
  public BaseTlsUnorderedMoveTestCase(@NotNull String inTestName) {
    super(inTestName);
  }
  //------------------------------------------------------------

  /**
   * Set up for testing.
   *
   * @throws Exception
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after super.setUp so the base setup is complete before the mock ECI configuration is
    // switched on; tearDown reverses the order and disables it after super.tearDown.
    ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111",
            "YRD1111"), "tls", "tls1", null);
  }

  /**
   * Tear down after testing.
   *
   * @throws Exception
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    ControlTestUtils.disableMockEciConfiguration();
  }
  //------------------------------------------------------------

  /**
   * Helper to assert for update job order request by executing transformer
   *
   * @param inUfvGkey
   *
   * @return the generated messages
   */
  protected Collection<Map<String, Object>> assertUpdateJobOrderRequestGeneration(@NotNull Serializable inUfvGkey) throws BizViolation {
    // The session is held only long enough to find the last recorded yard move and read its gkey;
    // the transformer then gets the gkeys, not entities, and runs after endHibernate.
    startHibernateAtYard1111();
    //latest move of ufv
    MoveEvent moveEvent = MoveEvent.getLastRecordedYardMove(UnitFacilityVisit.hydrate(inUfvGkey));
    assertNotNull("Move event null", moveEvent);
    Serializable moveGkey = moveEvent.getEvntGkey();
    endHibernate();

    // A null or empty result fails the test here, so callers can always take at least one message
    // from the returned collection.
    Collection<Map<String, Object>> messages = TlsControlTestUtils.executeMoveEventTransformer(getTestUserContextAtYrd1111(),
            moveGkey, inUfvGkey);
    assertTrue("No UpdateJobOrderRequest generated", (messages != null && !messages.isEmpty()));
    return messages;
  }

  /**
   * Asserts UpdateOrderRequest
   * @param inEciOrderMessage
   *
   * @return UpdateJobOrderRequest
   */
  protected static UpdateJobOrderRequest assertUpdateJobOrderRequest(@NotNull Map<String, Object> inEciOrderMessage) {
    //gets the request
    Object tlsObject = inEciOrderMessage.get("tls_request_message");
    assertNotNull("tls_request_messagenot null", tlsObject);
    // The type is checked before the cast so a wrong message object fails with this assertion
    // message instead of a ClassCastException.
    assertTrue("is a UpdateJobOrderRequest", tlsObject instanceof UpdateJobOrderRequest);

    return (UpdateJobOrderRequest) tlsObject;
  }

  /**
   * Asserts whether or not a job step is "allowed to complete"
   *
   * @param inOrderRequest
   * @param inAllowedToComplete
   */
  protected static void assertAllowedToComplete(@NotNull UpdateJobOrderRequest inOrderRequest, @NotNull Boolean inAllowedToComplete) {
    UpdateJobOrderRequest.UpdateJobSteps updateJobSteps =
            inOrderRequest.getUpdateJobSteps();
    assertNotNull("updateJobSteps not null", updateJobSteps);
    //extract first job step
    JobStepUpdateInfo jobStepUpdateInfo =
            updateJobSteps.getJobStep().iterator().next();
    // inAllowedToComplete must not be null because equals is called on it.
    assertTrue("allowed to complete", (inAllowedToComplete.equals(jobStepUpdateInfo.isAllowedToComplete())));
  }

  /**
   * Asserts whether or not a job step is "allowed to complete"
   *
   * @param inOrderRequest
   * @param inIsAllowedToComplete
   */
  protected static void assertAllowedToComplete(@NotNull AddJobOrderRequest inOrderRequest, @NotNull Boolean inIsAllowedToComplete) {
    Job job = inOrderRequest.getJob();
    assertNotNull("updateJobSteps not null", job);
    // Only steps of type PICK are compared; a job with no PICK step passes without any check.
    for (JobStep step : job.getJobSteps().getJobStep()) {
      if (JobTypeEnum.PICK.equals(step.getType())) {
        assertTrue("allowed to complete", (inIsAllowedToComplete.equals(step.isAllowedToComplete())));
      }
    }
  }

  /**
   * Asserts for add job order request by executing transformer
   *
   * @param inWaGkey
   *
   * @return the generated messages
   */
  protected Collection<Map<String, Object>> assertAddJobOrderRequestGeneration(Serializable inWaGkey) throws BizViolation {
    startHibernateAtYard1111();
    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
    assertNotNull("null wa", wa);
    Serializable waGkey = wa.getPrimaryKey();
    // Primary key and status are copied out inside the session so the transformer call after
    // endHibernate needs no live entity.
    WaStatusEnum waStatus = wa.getWorkassignmentStatusEnum();
    endHibernate();

    Collection<Map<String, Object>> messages = TlsControlTestUtils.executeWaEventTransformer(getTestUserContextAtYrd1111(),
            waGkey, waStatus);
    assertTrue("No AddJobOrderRequest generated", (messages != null && !messages.isEmpty()));
    return messages;
  }

  /**
   * Asserts AddOrderRequest
   *
   * @param inEciOrderMessage
   *
   * @return AddJobOrderRequest
   */
  protected static AddJobOrderRequest assertAddJobOrderRequest(@NotNull Map<String, Object> inEciOrderMessage) {
    //gets the request
    Object tlsObject = inEciOrderMessage.get("tls_request_message");
    assertNotNull("tls_request_messagenot null", tlsObject);
    assertTrue("is a AddJobOrderRequest", tlsObject instanceof AddJobOrderRequest);

    return (AddJobOrderRequest) tlsObject;
  }

  /**
   * finds the work instruction for a unordered work assignment
   *
   * @param inWaGkey
   *
   * @return WorkInstruction
   */
  protected static WorkInstruction findWiForUnorderedMove(Serializable inWaGkey) {
    List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(
            WorkAssignment.hydrate(inWaGkey));
    // Returns the first work instruction, or null when the assignment has none, so callers must
    // handle null.
    return !wiList.isEmpty() ? wiList.get(0) : null;
  }

  //------------------------------------------------------------

  /**
   * Returns unsolicited wa identifier
   *
   * @param inAction
   * @param inUnitId
   *
   * @return String
   */
  protected static String getunorderedWaIdentifier(ContainerActionEnum inAction, String inUnitId) {
    // For unit id "TEST001" the result is "unsolicited:", then the action's string form, then
    // "-TEST001".
    return String.format(UNSOLICITED_S_S, inAction, inUnitId);
  }


  //--------------------------------------------------------------
  private static final String UNSOLICITED_S_S = "unsolicited:%s-%s";
  /**
   * Joins two values with a dot, for example "A" and "B" give "A.B"; the boolean constants below
   * give call sites named values for dispatch flags.
   */
  protected static final String SPREADER_S_S = "%s.%s";
  protected static final boolean DISPATCH_ASC = true;
  protected static final boolean DO_NOT_DISPATCH_ASC = false;
  protected static final boolean DISPATCH_SHUTTLE = true;
  protected static final boolean DO_NOT_DISPATCH_SHUTTLE = false;

}
