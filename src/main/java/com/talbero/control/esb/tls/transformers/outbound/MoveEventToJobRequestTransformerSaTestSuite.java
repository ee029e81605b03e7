/*
 * Tests that a yard move event reaches the TLS transformer and yields an update job order request
 * with allowed-to-complete set, but only once the work assignment has been initialized and, for a
 * twin load, both containers have been moved. Each test builds its data in a fresh Hibernate
 * session and runs each later step in a new one, so a step reads what the earlier one committed.
 * Only gkeys cross session boundaries, never entity objects. generateEciOrderMessage runs the move
 * event transformer and checks how many messages it produced. assertJobOrderRequest then checks
 * the single message produced.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.tls.JobStepUpdateInfo;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test suite for transforming move events into job requests.
 *
 */
public class MoveEventToJobRequestTransformerSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

   /**
    * Because ORDER_TRANSFORMER is static, every test instance sets the finder and manager beans on
    * the same shared transformer again.
    */
   public MoveEventToJobRequestTransformerSaTestSuite(@NotNull String inTestName) {
      super(inTestName);
      ORDER_TRANSFORMER.setControlFinder((IControlFinder) Roastery.getBean("controlFinder"));
      ORDER_TRANSFORMER.setControlManager((IControlManager) Roastery.getBean("controlManager"));
   }

   @Override
   protected void setUp() throws Exception {
      // Problem solutions and job step configurations are loaded after the base setup, so they are
      // in place before any test creates jobs.
      super.setUp();

      ControlTestUtils.loadSystemProvidedProblemSolutions();
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();

      // Disable event distribution
      EventBusTestUtils.setEventDistribution(false);
   }


   public void testAllowedToCompleteForLongShuffle() throws BizViolation {
      // Seeds and resets the interblock job data in its own session, then commits it by ending the
      // session before any work is dispatched.
      changeModelForYard1111("918421");
      startHibernateAtYard1111();

      TlsInterblockJobTestData interblockJobTestData = TlsInterblockJobTestData.getTestData();
      interblockJobTestData.reset();
      endHibernate();

      startHibernateAtYard1111();

      // Dispatching the carry work and moving the unit to the first transfer zone records the yard
      // move event that the transformer later reads.
      WorkAssignment receiveWa = interblockJobTestData.dispatchCarryWi();
      Serializable waGkey = receiveWa.getWorkassignmentGkey();
      interblockJobTestData.performMoveTo1stTz();
      endHibernate();

      startHibernateAtYard1111();

      // The event is looked up in a fresh session so that it is the committed move, and its gkey
      // is kept for use outside the session.
      MoveEvent moveEvent = MoveEvent.getLastRecordedYardMove(interblockJobTestData.getUfv());
      assertNotNull("Move event null", moveEvent);
      Serializable moveGkey = moveEvent.getEvntGkey();
      endHibernate();

      // Before the order is initialized, the transformer must produce no messages, so the expected
      // count is 0.
      generateEciOrderMessage(moveGkey, interblockJobTestData.getUfvGkey(), 0);

      startHibernateAtYard1111();
      // Running HandleAshInitializeOrder for the work assignment is what lets the same move event
      // yield exactly one message afterwards.
      Map<String, Object> params = BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), waGkey);
      new HandleAshInitializeOrder().execute(params);
      endHibernate();

      Map<String, Object> eciMessage = generateEciOrderMessage(moveGkey, interblockJobTestData.getUfvGkey(), 1);
      assertJobOrderRequest(eciMessage, waGkey, interblockJobTestData.getCarryCheName());
   }

   /**
    * Same setup as the long shuffle test, but checks that no request is produced while the work
    * assignment is uninitialized or pending rejection.
    */
   public void testNoJobOrderRequestForPendingRejectionWA() throws BizViolation {
      changeModelForYard1111("918421");
      startHibernateAtYard1111();

      TlsInterblockJobTestData interblockJobTestData = TlsInterblockJobTestData.getTestData();
      interblockJobTestData.reset();
      endHibernate();

      startHibernateAtYard1111();

      WorkAssignment receiveWa = interblockJobTestData.dispatchCarryWi();
      Serializable waGkey = receiveWa.getWorkassignmentGkey();
      interblockJobTestData.performMoveTo1stTz();
      endHibernate();

      startHibernateAtYard1111();

      MoveEvent moveEvent = MoveEvent.getLastRecordedYardMove(interblockJobTestData.getUfv());
      assertNotNull("Move event null", moveEvent);
      Serializable moveGkey = moveEvent.getEvntGkey();
      endHibernate();

      // With zero messages, generateEciOrderMessage returns null, and this null is what the
      // assertion relies on.
      Map<String, Object> eciMessage = generateEciOrderMessage(moveGkey, interblockJobTestData.getUfvGkey(), 0);
      assertNull("should not generate eciMessage for WA with status UNKNOWN", eciMessage);

      startHibernateAtYard1111();
      Map<String, Object> params = BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), waGkey);
      new HandleAshInitializeOrder().execute(params);
      endHibernate();

      startHibernateAtYard1111();
      // The status change runs inside try/finally so the session always ends and the change is
      // committed before the transformer runs again.
      try {
         WorkAssignment theWA = WorkAssignment.hydrate(waGkey);
         assertNotNull("failed to hydrate theWA", theWA);
         // Both the raw status value and the enum are set, so the work assignment reads as
         // PENDING_REJECTION whichever one is consulted.
         theWA.setWorkassignmentStatus(new Long(6L));
         theWA.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
      } finally {
         endHibernate();
      }
      eciMessage = generateEciOrderMessage(moveGkey, interblockJobTestData.getUfvGkey(), 0);
      assertNull("should not generate eciMessage for WA with status PENDING_REJECTION", eciMessage);
   }


   /**
    * In a twin load, two units share one twinned carry work assignment, so a request is expected
    * only after both units have been moved.
    */
   public void testAllowedToCompleteForTwinLoad() throws BizViolation {
      changeModelForYard1111("918422");
      startHibernateAtYard1111();

      TlsVesselTwinLoadJobTestData twinLoadJobTestData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
      twinLoadJobTestData.reset();
      endHibernate();

      startHibernateAtYard1111();
      // The primary keys of both unit visits are read while the session is open, because later
      // calls to generateEciOrderMessage run outside any session.
      Serializable ufvGkey1 = twinLoadJobTestData.getUfv1().getPrimaryKey();
      Serializable ufvGkey2 = twinLoadJobTestData.getUfv2().getPrimaryKey();
      WorkAssignment receiveWa = twinLoadJobTestData.dispatchTwinnedCarryWi();
      Serializable waGkey = receiveWa.getWorkassignmentGkey();
      // Only the first container is moved here, so its work assignment still has a twin work
      // instruction whose container has not reached the transfer point.
      twinLoadJobTestData.performAscMove(twinLoadJobTestData.getUyv1(), twinLoadJobTestData.getFetchChe1());
      endHibernate();

      startHibernateAtYard1111();

      // Find the first move event
      MoveEvent moveEvent = MoveEvent.getLastRecordedYardMove(twinLoadJobTestData.getUfv1());
      assertNotNull("Move event null", moveEvent);
      Serializable moveGkey = moveEvent.getEvntGkey();
      endHibernate();

      // No order request expected before the order is initialized
      generateEciOrderMessage(moveGkey, ufvGkey1, 0);

      startHibernateAtYard1111();
      Map<String, Object> params = BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), waGkey);
      new HandleAshInitializeOrder().execute(params);
      endHibernate();

      // Still no order request: the second container has not been moved yet
      generateEciOrderMessage(moveGkey, ufvGkey1, 0);

      startHibernateAtYard1111();
      // Moving the second container with its own fetch CHE completes the pair, so a move event for
      // the second unit can now yield the request.
      twinLoadJobTestData.performAscMove(twinLoadJobTestData.getUyv2(), twinLoadJobTestData.getFetchChe2());
      endHibernate();

      startHibernateAtYard1111();

      // Find the second move event
      moveEvent = MoveEvent.getLastRecordedYardMove(twinLoadJobTestData.getUfv2());
      assertNotNull("Move event null", moveEvent);
      moveGkey = moveEvent.getEvntGkey();
      endHibernate();

      // Generate the second order request (final: allowed to complete, two WIs for this WA, both moved)
      Map<String, Object> eciMessage = generateEciOrderMessage(moveGkey, ufvGkey2, 1);
      // The CHE name must match the carry CHE of the twinned work assignment, because the
      // transformer takes the CHE id from the assignment's CHE.
      assertJobOrderRequest(eciMessage, waGkey, twinLoadJobTestData.getCarryCheName());
   }


   /**
    * Asserts validity of an update job order request
    */
   protected static UpdateJobOrderRequest assertJobOrderRequest(@Nullable Map<String, Object> inEciMessage,
                                                                @NotNull Serializable inWaGkey,
                                                                @Nullable String inCheId) {
      // Checks the envelope first (message type, adapter id, payload), then the fields of the
      // UpdateJobOrderRequest that the transformer fills in.
      assertNotNull("eciMessage Not Null", inEciMessage);
      assertEquals("TLS request type", "tls_request", inEciMessage.get("ECIMESSAGETYPE"));
      assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

      Object tlsObject = inEciMessage.get("tls_request_message");
      assertNotNull("tls_request_messagenot null", tlsObject);
      assertTrue("is a UpdateJobOrderRequest", tlsObject instanceof UpdateJobOrderRequest);
      UpdateJobOrderRequest tlsReq = (UpdateJobOrderRequest) tlsObject;
      assertTrue("Che id same", tlsReq.getCHEID().equals(inCheId));

      // The request id is built as "WA-" + gkey + "-UPDATE"; for example, gkey 42 gives
      // "WA-42-UPDATE".
      assertEquals("Request Id", "WA-" + inWaGkey + "-UPDATE", tlsReq.getRequestID());

      UpdateJobOrderRequest.UpdateJobSteps updateJobSteps = tlsReq.getUpdateJobSteps();
      assertNotNull("updateJobSteps not null", updateJobSteps);

      // Only the first job step is checked; the transformer adds a single step with id 1.
      JobStepUpdateInfo jobStepUpdateInfo = updateJobSteps.getJobStep().iterator().next();
      assertTrue("allowed to complete", jobStepUpdateInfo.isAllowedToComplete().booleanValue());
      return tlsReq;
   }


   /**
    * Tries to generate the ECI Request generated to TLS
    *
    * @param inMoveEventGkey   Move event Gkey
    * @param inUfvGkey         the ufv
    * @param inExpectedMsgCount expected number of generated messages
    * @return ECI message created, or null if none
    */
   @Nullable
   protected Map<String, Object> generateEciOrderMessage(@NotNull Serializable inMoveEventGkey,
                                                         @NotNull Serializable inUfvGkey,
                                                         int inExpectedMsgCount) throws BizViolation {
      // The move event transformer is run for the event and unit gkeys, and all messages it
      // produces are collected.
      Collection<Map<String, Object>> generatedEciMessages =
            TlsControlTestUtils.executeMoveEventTransformer(getTestUserContextAtYrd1111(),
                                                            inMoveEventGkey, inUfvGkey);
      // The count is checked before anything else, so a test that expects 0 fails here if any
      // message is produced, and a test that expects 1 fails if none is.
      assertEquals(inExpectedMsgCount, generatedEciMessages.size());

      Map<String, Object> eciOrdersMessage;
      // When there are several messages, only the first is returned; when there are none, the
      // method returns null.
      if (!generatedEciMessages.isEmpty()) {
         eciOrdersMessage = generatedEciMessages.iterator().next();
         assertNotNull(eciOrdersMessage);
      } else {
         eciOrdersMessage = null;
      }
      return eciOrdersMessage;
   }

   /**
    * Builds the work assignment values a mocked business facade will return (gkey, CHE short name,
    * error details) and installs that mock as the ECI facade override.
    */
   protected void setEciBizFacade(@NotNull Serializable inWaGkey,
                                @Nullable String inCheShortName,
                                @Nullable String inErrorDetails) {
      final Map<MetafieldId, Object> waValues = new HashMap<>();
      waValues.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
      waValues.put(ControlCompoundField.WA_CHE_SHORT_NAME, inCheShortName);
      waValues.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, inErrorDetails);
      final TlsMockBizFacade mockBiz = new TlsMockBizFacade();
      mockBiz.setWaValuesToReturn(waValues);
      EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);
   }

   /**
    * Shared by all instances; the constructor sets its finder and manager from beans looked up by
    * name.
    */
   protected static final MoveEventToRequestTransformer ORDER_TRANSFORMER = new MoveEventToRequestTransformer();
   private EciEmulationTestHelper _eciEmulationTestHelper;
}
