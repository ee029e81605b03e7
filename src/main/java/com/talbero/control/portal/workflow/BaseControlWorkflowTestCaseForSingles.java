package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eventbus.processors.ControlWorkflowEventBusProcessor;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.eventbus.api.IEventBusAsyncReplyCallback;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * BaseControlWorkflowTestCaseForSingles
 *   A base class for more specific test cases involving WorkAssignments that concentrate on single-container moves.
 *   The basic mechanism is to call publishEvent and provide a map of in parameters. The basic map built here includes
 *   only workAssignment.gkey and workAssignment.status. For standard workAssignment events, this is all that's needed.
 *   Additional fields can either be added to the map provided by derived classes, or a derived class can call a
 *   publishEvent that takes an additional map of event fields.
 *
 */
public class BaseControlWorkflowTestCaseForSingles extends BaseMockEciControlTestCase {
  private ControlWorkflowEventBusProcessor _eventBusProcessor;
  private Long _processIdOfLaunchedWorkflow;
  protected BaseSingleCntrMoveTestData _data;

  /**
   * Constructor. Gets the workflow event bus processor bean from the portal application context.
   *
   * @param inS String name for this run
   */
  public BaseControlWorkflowTestCaseForSingles(String inS) {
    super(inS);
    _eventBusProcessor = (ControlWorkflowEventBusProcessor)
        PortalApplicationContext.getBean("controlWorkflowEventBusProcessor");
    // Initialized in the constructor, so each test instance initializes the shared processor bean
    // again.
    _eventBusProcessor.initialize();
  }


  protected void setUp() throws Exception {
    super.setUp();
    // Static flag: bootstrapping the workflow lifecycle service, loading problem solutions and
    // raising log levels happen once per JVM, not once per test.
    if (!_testEnvInitialized) {
      _testEnvInitialized = true;
      LOGGER.setLevel(Level.DEBUG);
      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
      ILifecycleService workflowLifecycleService =
          (ILifecycleService) PortalApplicationContext.getBean("workflowLifecycleService");

      // For workflow to run we have to bootstrap
      workflowLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));

      Logger.getLogger(TASK_HANDLERS).setLevel(Level.DEBUG);
      Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(ControlWorkflowEventBusProcessor.class.getName()).setLevel(Level.DEBUG);
    }

    // The steps below run before every test, because each test may change event distribution, the
    // yard model or the caching setting.
    EventBusTestUtils.setEventDistribution(false);
    changeModelForYard1111(YARD_MODEL_CODE);
    FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);

    // Reset so that assertions in this test never act on a process id left over from an earlier
    // test. The callback sets it again when a workflow launches.
    _processIdOfLaunchedWorkflow = null;

  }


  /**
   * Creates and returns a map with work assignment gkey and status. Derived method build on this basic map.
   *
   * @param inWorkAssignmentGkey Serializable gkey of WorkAssignment
   * @return Map created Map
   */
  public Map<MetafieldId, Serializable> handlerInputMap(Serializable inWorkAssignmentGkey) {
    Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();
    eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
    // Status is always UNKNOWN here. Derived builders may overwrite it or add keys to the returned
    // map.
    eventMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);
    return eventMap;
  }


  /**
   * Build an event map that includes WorkAssignment gkey and the provided ETA.
   *
   * @param inWorkAssignmentGkey Serializable the gkey of the WorkAssignment that has changed
   * @param inEta Date the updated ETA
   * @return Map a map with WA gkey and ETA keys/values
   */
  protected Map<MetafieldId, Serializable> handlerInputMapWithEtaUpdate(@NotNull Serializable inWorkAssignmentGkey, @Nullable Date inEta) {
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(inWorkAssignmentGkey);
    // inEta may be null, in which case the ECI_ETA key is present with a null value.
    eventMap.put(EciBizMetafield.ECI_ETA, inEta);
    return eventMap;
  }


  /**
   * Build an event map with the provided text at ArgoField.WORKASSIGNMENT_ERROR_DETAILS.
   *
   * @param inWorkAssignmentGkey Serializable the gkey of the WorkAssignment that has changed
   * @param inProblemDetail String the updated error message
   * @return Map a map with WA gkey and details key/value
   */
  protected Map<MetafieldId, Serializable> handlerInputMapWithErrorDetail(@NotNull Serializable inWorkAssignmentGkey,
                                                                          String inProblemDetail) {
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(inWorkAssignmentGkey);
    eventMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, inProblemDetail);
    return eventMap;
  }


  /**
   * Build an event field map for when a WorkAssignment's progress is updated by ASC.
   *
   * @param inWaGkey Serializable the gkey of the ASC WorkAssignment
   * @param inProgress String the progress message at WA
   * @return Map the map with event field key/values
   */
  protected Map<MetafieldId, Serializable> eventFieldMapForAscProgress(@NotNull Serializable inWaGkey, String inProgress) {
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();

    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    eventFieldMap.put(EciBizMetafield.ECI_COMMAND_PROGRESS, inProgress);

    return eventFieldMap;
  }


  /**
   * Publish the indicated event on the bus with the indicated field map. Requires success; uses the given callback
   * timeout.
   *
   * @param inEventType BusEventTypeEnum type of event to publish, such as work assignment updated
   * @param inMap Map of event field keys and values
   */
  protected void publishEvent(BusEventTypeEnum inEventType, Map<MetafieldId, Serializable> inMap, @Nullable Long inCustomTimoutMs) {
    publishEvent(inEventType, inMap, true, inCustomTimoutMs);
  }

  public void publishEvent(BusEventTypeEnum inEventType, Map<MetafieldId, Serializable> inMap) {
    publishEvent(inEventType, inMap, true, null);
  }

  public void assertWorkflowLaunched(Map<MetafieldId, Serializable> inMap, String inExpectedNewWorkflowName) {
    // Always published as DB_ENTITY_CREATED and expected to succeed. Passing also requires the
    // callback to have found a process id, not just a name.
    String workflowName = publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, inMap, true, null);
    assertEquals(inExpectedNewWorkflowName, workflowName);
    assertNotNull(_processIdOfLaunchedWorkflow);
  }


  /**
   * Returns name of the workflow that will handle the indicated move purpose.
   *
   * @param inWaMovePurposeEnum the WorkAssignmentMovePurposeEnum of the WorkAssignment that needs a handling plan
   * @return String the name of the workflow, e.g. com.talbero.control.business.bpmn.AscInboundMove
   */
  protected String resolveAscWorkflow(WaMovePurposeEnum inWaMovePurposeEnum) {
    // Any move purpose other than these four yields null, so callers comparing names get null for
    // them.
    if (inWaMovePurposeEnum == WaMovePurposeEnum.TRANSFER_IN) {
      return "com.talbero.control.business.bpmn.AscInboundMove";
    }
    else if (inWaMovePurposeEnum == WaMovePurposeEnum.TRANSFER_OUT) {
      return "com.talbero.control.business.bpmn.AscOutboundMove";
    }
    else if (inWaMovePurposeEnum == WaMovePurposeEnum.INTRASTACK) {
      return "com.talbero.control.business.bpmn.AscIntraMove";
    }
    else if (inWaMovePurposeEnum == WaMovePurposeEnum.ASC_UNORDERED) {
      return "com.talbero.control.business.bpmn.AscUnorderedMove";
    }
    return null;
  }


  /**
   * Publish the indicated event on the bus with the indicated field map, using the default callback timeout.
   *
   * @param inEventType BusEventTypeEnum type of event to publish, such as work assignment updated
   * @param inMap Map of event field keys and values
   * @param inExpectSuccess boolean if the attempt to publish the event should succeed
   */
  protected void publishEvent(BusEventTypeEnum inEventType, Map<MetafieldId,
      Serializable> inMap, boolean inExpectSuccess) {
    publishEvent(inEventType, inMap, inExpectSuccess, null);
  }

  protected String publishEvent(BusEventTypeEnum inEventType, Map<MetafieldId,
      Serializable> inMap, boolean inExpectSuccess, @Nullable Long inCustomTimoutMs) {
    return publishEvent(inEventType, inMap, inExpectSuccess, inCustomTimoutMs, new EventBusAsyncCallBack());
  }



  /**
   * Workhorse for publishing an event on the bus and asserting the result. Uses a callback object to asynchronously
   * detect the launched workflow's identity.
   *
   * @param inEventType BusEventTypeEnum type of event to publish, such as work assignment updated
   * @param inMap Map of event field keys and values
   * @param inExpectSuccess boolean if the attempt to publish the event should succeed
   * @param inCustomTimoutMs an alternative time to wait for the callback, typically needed when expecting no new workflow
   * @param inCallBack a call back implementation. This allows derived classes to provide their own variation.
   * @return String the workflow name returned by the callback or "<no_new_wf>" if no new workflow was launched
   */
  protected String publishEvent(BusEventTypeEnum inEventType, Map<MetafieldId,
      Serializable> inMap, boolean inExpectSuccess, @Nullable Long inCustomTimoutMs,
                                @NotNull EventBusAsyncCallBack inCallBack) {
    LOGGER.debug("ECI Event " + inEventType + " published.");
    // Every event is built with the yard 1111 test user context, entity "WorkAssignment", and
    // WORKASSIGNMENT_GKEY as the key field, so the map must hold that gkey.
    BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
        inEventType.getKey(),
        "WorkAssignment",
        ArgoField.WORKASSIGNMENT_GKEY,
        inMap
    );

    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
    // The processor is handed the callback through this map under the key
    // "eventBusAsyncReplyCallback", and the callback is invoked when the event is processed.
    Map<String, IEventBusAsyncReplyCallback> properties =
        Collections.singletonMap("eventBusAsyncReplyCallback", inCallBack);

    _eventBusProcessor.process(event, properties, messageCollector);

    // wait for workflow name from the callback
    String workflowName = inCallBack.getWorkflowName(inCustomTimoutMs);
    // This passes both for a launched workflow and for NO_NEW_WF. It fails only when the callback
    // produced no value within the wait.
    assertTrue(workflowName != null);
    // inExpectSuccess must match the absence of errors in the processor's collector. Expecting
    // failure therefore requires at least one error.
    assertEquals(inExpectSuccess, !messageCollector.hasError());
    LOGGER.debug("Event Bus Callback successful");
    return workflowName;
  }


  /**
   * Creates an event field map that can be used in a publish event for QC_CONTAINER_HANDLED event.
   *
   * @param inQcWaGkey Long gkey of QC WorkAssignment handling the move
   * @param inQcCheGkey Serializable gkey of QC handling the move
   * @param inQcUnitRef String the unit reference
   * @param inQcCntrOriginPos String equipment originating position, e.g. block
   * @param inQcCntrPrevEciPos String equipment previous eci position
   * @param inQcCntrCurEciPos String equipment current eci position
   * @param inQcLiftMode EciCraneLiftMode lift mode
   * @return Map map with event field keys and values
   */
  protected Map<MetafieldId, Serializable> qcEventFieldMapForCntrHandled(
    Long inQcWaGkey,
    Serializable inQcCheGkey,
    String inQcUnitRef,
    String inQcCntrOriginPos,
    String inQcCntrPrevEciPos,
    String inQcCntrCurEciPos,
    EciCraneLiftMode inQcLiftMode) {
    // Delegates with a null transaction id.
    return qcEventFieldMapForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, null, inQcCntrOriginPos, inQcCntrPrevEciPos, inQcCntrCurEciPos, inQcLiftMode);
  }

  protected Map<MetafieldId, Serializable> qcEventFieldMapForCntrHandled(
    Long inQcWaGkey,
    Serializable inQcCheGkey,
    String inQcUnitRef,
    String inTranId,
    String inQcCntrOriginPos,
    String inQcCntrPrevEciPos,
    String inQcCntrCurEciPos,
    EciCraneLiftMode inQcLiftMode) {
    UserContext userContext = getTestUserContextAtYrd1111();
    Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<MetafieldId, Serializable>();
    qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
    qcEventFieldMap.put(ArgoField.CHE_GKEY, inQcCheGkey);
    qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcUnitRef);
    qcEventFieldMap.put(EciBizMetafield.ECI_TRANSACTION_ID, inTranId);
    // The three positions are converted to ECI positions in the yard 1111 user context before
    // being put in the map.
    qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrOriginPos));
    qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrPrevEciPos));
    qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrCurEciPos));
    qcEventFieldMap.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, inQcLiftMode);
    return qcEventFieldMap;
  }


/**
 * Creates an event field map that can be used in a publish event for QC_CONTAINER_IDENTIFIED event.
 *
 * @param inQcWaGkey Long gkey of QC WorkAssignment handling the move
 * @param inQcCheGkey Serializable gkey of QC handling the move
 * @param inQcUnitRef String the unit reference
 * @param inQcIdentifiedStr String the identified unit id
 * @return Map map with event field keys and values
 */
protected Map<MetafieldId, Serializable> qcEventFieldMapForCntrIdentified(
    Long inQcWaGkey,
    Serializable inQcCheGkey,
    String inQcUnitRef,
    String inQcIdentifiedStr) {
  Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<MetafieldId, Serializable>();
  qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
  qcEventFieldMap.put(ArgoField.CHE_GKEY, inQcCheGkey);
  qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcUnitRef);
  qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_ID, inQcIdentifiedStr);
  return qcEventFieldMap;
}


  /**
   * Creates an event field map that can be used in a publish event for an unknown container lifted by a CHE.
   *
   * @param inQcWaGkey Long gkey of QC WorkAssignment handling the move
   * @param inCheId String the QC handling the move
   * @param inQcUnitRef String the unit reference
   * @return Map map with event field keys and values
   */
  protected Map<MetafieldId, Serializable> qcEventFieldMapForUnknownCntrLiftedByChe(
      Long inQcWaGkey,
      String inCheId,
      String inQcUnitRef) {
    Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<MetafieldId, Serializable>();
    qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
    qcEventFieldMap.put(EciBizMetafield.ECI_CHE_ID, inCheId);
    qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCES, inQcUnitRef);
    // Stamped with the current time at map creation, not at publish time.
    qcEventFieldMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, new Date());
    return qcEventFieldMap;
  }
  

  /**
   * Verify if the workflow, launched to handle a WA move, is currently shelved and waiting,
   * vs. being expired and done.
   *
   * @param inProcessId Long the process id of the launched workflow
   * @return boolean true if process is active and shelved
   */
  protected boolean verifyWorkflowProcessIsActive(Long inProcessId) {
    List<Long> processIds = Arrays.asList(inProcessId);
    Boolean active = null;
    try {
      // A BizFailure is recorded in the shared _mc and treated as inactive. A null result also
      // counts as inactive.
      active = _wf.verifyWorkflowProcessesAreActive(_uc, _mc, processIds);
    } catch (BizFailure bf) {
      _mc.registerExceptions(bf);
      active = false;
    }

    return (active == null) ? false : active.booleanValue();
  }


  /**
   * Verify that the workflow for the WA under test is shelved and waiting
   */
  protected void assertWorkflowIsActive() {
    // When the launched process is not active and its id is known, the id one higher is tried
    // before failing.
    boolean active = verifyWorkflowProcessIsActive(_processIdOfLaunchedWorkflow);
    if (!active) {
      if (_processIdOfLaunchedWorkflow != null) {
        // also check the next process id up
        active = verifyWorkflowProcessIsActive(_processIdOfLaunchedWorkflow + 1);
      }
    }
    assertTrue(active);
  }


  /**
   * Utility to check that the workflow launched for this test case is not awaiting the indicated event.
   *
   * @param inEventType BusEventTypeEnum enum for the event to check
   */
  protected void assertWfIsNotWaitingForEvent(BusEventTypeEnum inEventType) {
    isWfWaitingForEvent(inEventType, false);
  }

  
  /**
   * Utility to check that the workflow launched for this test case is awaiting the indicated event.
   *
   * @param inEventType BusEventTypeEnum enum for the event to check
   */
  public void assertWfIsWaitingForEvent(BusEventTypeEnum inEventType) {
    isWfWaitingForEvent(inEventType, true);
    LOGGER.info("...found the workflow waiting for " + inEventType.getName());
  }

  
  /**
   * Utility that performs the heaving lifting for either asserting if a workflow is waiting for or NOT waiting for an
   * event.
   *
   * @param inEventType BusEventTypeEnum enum for the event to check
   * @param inIsWaiting boolean if the process and event in question should expect workflow still waiting for event
   */
  private void isWfWaitingForEvent(BusEventTypeEnum inEventType, boolean inIsWaiting) {
    // Starts as false, so any BizFailure caught below leaves the result at "not waiting".
    boolean isWaiting = false;
    // The field map is null here because only the event type matters for the waiting check.
    BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
        inEventType.getKey(),
        "WorkAssignment",
        ArgoField.WORKASSIGNMENT_GKEY,
        null
    );

    startHibernateAtYard1111();
    IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
    try {
      isWaiting = workflowManager.isProcessWaitingForEvent(event, _processIdOfLaunchedWorkflow);
    } catch (BizFailure inBizFailure) {
      // An unsupported-event failure is the expected outcome when asserting not waiting. It fails
      // the test only when waiting was expected. Other BizFailures are swallowed and also read as
      // not waiting.
      if (WorkflowPropertyKeys.WORKFLOW_CANNOT_SEND_UNSUPPORTED_EVENT.equals(inBizFailure.getMessageKey())) {
        if (inIsWaiting) {
          failOnException("Workflow expected to wait for event, but failed with ", inBizFailure);
        }
      }
    }

    endHibernate();
    assertEquals("workflow is expecting " + inEventType.getName(), inIsWaiting, isWaiting);
  }


  /**
   * Asserts that the workflow process with the indicated id is waiting for the indicated events.
   *
   * @param inEventTypes BusEventTypeEnum[] array of events we expect the process to be waiting for
   * @throws BizViolation unlikely
   */
  protected void assertWfActiveEvents(BusEventTypeEnum... inEventTypes) throws BizViolation {
    startHibernateAtYard1111();
    IWorkflowManager workflowManager = (IWorkflowManager) Roastery.getBean("workflowManager");
    List<String> wfEvents = workflowManager.getActiveEventsForProcess(_processIdOfLaunchedWorkflow);
    endHibernate();

    StringBuilder expectedEvents = new StringBuilder();
    for (BusEventTypeEnum eventType : inEventTypes) {
      String eventName = eventType.getName();
      // Builds the expected list for the message, e.g. "A, B" for two events.
      expectedEvents.append((expectedEvents.length() == 0 ? "" : ", ") + eventName);
      assertTrue(wfEvents.toString() + " contains " + eventName, wfEvents.contains(eventName));
    }

    // Every expected event must be present and the counts must be equal, so order does not matter
    // but extra active events fail.
    assertEquals(wfEvents.toString() + " matches the expected [" + expectedEvents + "]",
        inEventTypes.length, wfEvents.size());

    LOGGER.info("active events for workflow process " + _processIdOfLaunchedWorkflow +
        " are " + wfEvents.toString() + ", as expected");
  }


  /**
   * Utility to check that the workflow launched for this test case is now complete
   */
  public void assertWorkflowIsComplete() {
    List<Long> processIds = Arrays.asList(_processIdOfLaunchedWorkflow);
    // Uses the system user context and the shared collector. A null result fails the assertion
    // just like false.
    Boolean isComplete = _wf.verifyWorkflowProcessesAreComplete(_uc, _mc, processIds);
    assertNotNull(isComplete);
    assertTrue(isComplete.booleanValue());
  }



  protected void handleQcLiftedOffAgv() {
    startHibernateAtYard1111();
    try {
      // The QC is the put CHE when that CHE is a QC, and otherwise the fetch CHE.
      Che qcChe = _data.getPutChe().getCheKindEnum() == CheKindEnum.QC ? _data.getPutChe() : _data.getFetchChe();
      WorkAssignment qcWa = _data.dispatchCarryWiTo(qcChe);
      _data.qcLiftContainerOffAgv(qcWa);
    } catch (BizViolation bv) {
      // The return still runs the finally block, so the Hibernate session is always ended.
      failOnException("QC unloaded AGV", bv);
      return;
    } finally {
      endHibernate();
    }
  }


  protected void handleQcUnloadedToAgv() {
    startHibernateAtYard1111();
    try {
      WorkAssignment fetchWa = _data.dispatchQcMove();
      _data.completeQcMoveCtrFromVesselToItv(fetchWa, true);
    } catch (BizViolation bv) {
      failOnException("QC unloaded", bv);
      return;
    } finally {
      endHibernate();
    }
  }


  protected void handleRgcUnloadedToAgv() {
    startHibernateAtYard1111();
    try {
      _data.completeRgcMoveCtrFromRailToAgv(_data.getCarryWaFromWi());
      WorkInstruction fetchWi = _data.getCarryWi().getPreviousWorkInstruction();
      // After the RGC move, the carry WI's previous (fetch) WI is marked COMPLETE and saved
      // explicitly within the same session.
      fetchWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      _hibernateApi.saveOrUpdate(fetchWi);

    } catch (BizViolation bv) {
      failOnException("RGC unloaded", bv);
      return;
    } finally {
      endHibernate();
    }
  }

  protected boolean isCarryCheLaden() {
    startHibernateAtYard1111();
    // The result is read while the session is open and returned after it ends.
    boolean isLaden = ControlUtils.isTheCheLaden(_data.getCarryChe());
    endHibernate();
    return isLaden;
  }


  void assertWaWiStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus,
                        WiMoveStageEnum inExpectedWiMoveStage) {
    startHibernateAtYard1111();
    _data.assertWaWiStates(inWaGkey, inExpectedWaStatus, inExpectedWiMoveStage);
    endHibernate();
  }



  void assertWaWiCheStates( WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
                            CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedCheJobStepState);
    endHibernate();
  }


  /**
   * As above, but also validates the DriveInstruction status.
   * @param inExpectedWaStatus
   * @param inExpectedWiMoveStage
   * @param inExpectedDiStatus
   * @param inExpectedCheJobStepState
   */
  void assertWaWiDiCheStates( WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
                            DriveInstructionStatusEnum inExpectedDiStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaWiDiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedDiStatus, inExpectedCheJobStepState);
    endHibernate();
  }

  void assertWaWiCheStates( WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
                            WiSuspendStateEnum inExpectedWiSuspendStateEnum,
                            CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedWiSuspendStateEnum, inExpectedCheJobStepState);
    endHibernate();
  }

  void assertCarryWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
    startHibernateAtYard1111();
    _data.assertCarryWaCheStates(inExpectedWaStatus, inExpectedCheJobStepState);
    endHibernate();
  }

  void assertCarryWaProgress(String inProgress) {
    startHibernateAtYard1111();
    _data.assertCarryWaProgress(inProgress);
    endHibernate();
  }



  protected void assertLadenItvDispatched() {
    assertLadenItvDispatched(true);
  }

  protected void assertLadenItvDispatched(boolean inExpectSuccess) {
    startHibernateAtYard1111();
    try {
      // When inExpectSuccess is false, either a null WA or a BizViolation counts as the expected
      // outcome.
      WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(_data.getCarryChe());
      if (inExpectSuccess) {
        assertNotNull("LadenItvDispatched of " + _data.getCarryWi().describeWi() + " should have resulted in new WA", newWa);
      } else {
        assertEquals("LadenItvDispatched of " + _data.getCarryWi().describeWi() + " should have resulted in no new WA", null, newWa);
      }
    } catch (BizViolation bv) {
      if (inExpectSuccess) {
        failOnException("assertLadenItvDispatches saw " + bv.getLocalizedMessage(), bv);
        return;
      }
      LOGGER.info("LadenItvDispatched of " + _data.getCarryWi().describeWi() + " failed as expected with " +
          bv.getLocalizedMessage());
    } finally {
      endHibernate();
    }
  }


  protected void assertEcEvent(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId,
                               String inUnitRef, String inLocSlot, boolean inExists) {
    startHibernateAtYard1111();
    // The two trailing arguments passed to the base check are always null here.
    super.assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot,
        null, null, inExists);
    endHibernate();
  }

  protected void assertTransferAllowedEcEventCount(String inCheName, String inUnitRef, int inExpectedCount) {
    startHibernateAtYard1111();
    // Counts EcEvents of type "TROK" for this CHE and unit, leaving out those with sub type 44.
    DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "TROK"))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
        .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L))
    ;
    assertEquals("Expected count of transfer allowed EcEvent(s)", inExpectedCount,
        HibernateApi.getInstance().findCountByDomainQuery(ecEventsDq));
    endHibernate();
  }

  /**
   * completeAscTransferContainerOnAgv
   *
   * Convenience method that performs the move to the first transfer zone and asserts that the unit's last known
   * position is a transfer point.
   *
   */
  protected void completeAscTransferContainerOnAgv() {
    try {
      startHibernateAtYard1111();
      _data.performMoveTo1stTz();
      ControlTestUtils.assertPosIsTp(_data.getUfv().getUfvLastKnownPosition());
    } catch (BizViolation bv) {
      failOnException("completeAscTransferContainerOnAgv", bv);
    } finally {
      endHibernate();
    }
    startHibernateAtYard1111();
    // The position is checked again in a new Hibernate session after the first one has ended.
    ControlTestUtils.assertPosIsTp(_data.getUfv().getUfvLastKnownPosition());
    endHibernate();

  }


  /**
   * IEventBusAsyncReplyCallback allows us to pass this implementation to the bus processor and have it be
   * called when the event is processed. We use this callback to (1) get the newly launched workflow process id, and
   * (2) continue the test execution on intermediate steps instead of waiting until the new workflow completes.
   */
  private class EventBusAsyncCallBack implements IEventBusAsyncReplyCallback {
    // we either expect a workflowName, or NO_NEW_WF
    public void onCall(@NotNull MessageCollector inMessageCollector) {
      // Errors are only logged here. Success or failure of the publish is judged in publishEvent
      // from the processor's own message collector.
      if (inMessageCollector.hasError()) {
        LOGGER.error (inMessageCollector.getMessages());
      }

      String workflowName = null;
      // Only INFO-level UserMessages keyed TEST_LAUNCHED_WORKFLOW_PROCESS_IDS count. The loop
      // stops at the first such message, so any later ones are ignored.
      for (Object o : inMessageCollector.getMessages(MessageLevel.INFO)) {
        if (!(o instanceof UserMessage)) {
          continue;
        }

        UserMessage msg = (UserMessage) o;
        if (!ControlPropertyKeys.TEST_LAUNCHED_WORKFLOW_PROCESS_IDS.equals(msg.getMessageKey())) {
          continue;
        }

        List<Long> processIds = new ArrayList<Long>();
        // Each Long parameter overwrites the process id and each String overwrites the name, so if
        // a message carries several of either, the last one wins.
        for (Object o1 : msg.getParms()) {
          if (o1 instanceof Long) {
            // Written straight into the test's field, so assertions that run after publishEvent
            // returns see the launched process id.
            _processIdOfLaunchedWorkflow = (Long) o1;
          } else if (o1 instanceof String) {
            workflowName = (String) o1;
          }
        }
        break;
      }

      // A named workflow completes the future with its name. Otherwise NO_NEW_WF is used, so the
      // waiting test gets a non-null answer instead of waiting out the timeout.
      if (workflowName != null) {
        LOGGER.debug("Launched workflow: " + workflowName + " " + _processIdOfLaunchedWorkflow);
        _callBackFlag.setValue(workflowName);

      } else if (_callBackFlag != null) {
        LOGGER.debug("Event Bus Callback...");
        _callBackFlag.setValue(NO_NEW_WF);
      }
    }

    public String getWorkflowName(Long inCustomTimoutMs) {
      // With no custom timeout this waits up to MAX_WAIT, 300000 ms (five minutes). Callers that
      // expect no new workflow pass a shorter timeout so the test does not sit out the full wait.
      String workflowName = _callBackFlag.getValue(
          inCustomTimoutMs == null ? MAX_WAIT : inCustomTimoutMs, TimeUnit.MILLISECONDS);
      // Cleared after the read, so a later onCall that finds no workflow name skips setting
      // NO_NEW_WF because of the null check.
      _callBackFlag = null;
      return workflowName;
    }


    /**
     * The future is created once per callback object, and getWorkflowName sets it to null after
     * reading it. A callback therefore serves only one publish, which is why each publish builds a
     * new EventBusAsyncCallBack.
     */
    private SimpleFuture<String> _callBackFlag = new SimpleFuture<String>();
  }


  /**
   * These are instance fields created per test object. _mc accumulates BizFailures from
   * verifyWorkflowProcessIsActive across calls.
   */
  protected IWorkflowBizFacade _wf = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
  protected UserContext _uc = UserContextUtils.getSystemUserContext();
  protected MessageCollector _mc = MessageCollectorFactory.createMessageCollector();

  /**
   * 300000 ms, i.e. five minutes, the default wait for the callback.
   */
  protected static final long MAX_WAIT = 300000;
  /**
   * Returned by publishEvent when the event launched no new workflow.
   */
  protected static final String NO_NEW_WF = "<no_new_wf>";
  private static final String YARD_MODEL_CODE = "40286";
  private static final Logger LOGGER = Logger.getLogger(BaseControlWorkflowTestCaseForSingles.class);
  /**
   * Static so the one-time setup in setUp is skipped for every later test instance in the same
   * JVM.
   */
  private static boolean _testEnvInitialized = false;
  private static final String TASK_HANDLERS = "com.talbero.control.business.taskhandlers";

}
