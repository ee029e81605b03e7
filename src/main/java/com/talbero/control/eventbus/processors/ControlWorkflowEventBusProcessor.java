/*
 * Filters event-bus events about work assignments and runs the matching workflow action on a keyed
 * thread pool. process() runs on the bus thread: it checks licensing, logs the event and submits a
 * task keyed by entity name and primary key, then returns. The task signals any active workflow
 * instances for an ECI event, or, for a work assignment event with UNKNOWN status, picks a BPMN
 * process from the equipment kind, move purpose and first work instruction and starts it if none
 * exists. Results reach the caller through the async reply callback passed in the properties. The
 * pool exists only between initialize() and shutdown().
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusAsyncReplyCallback;
import com.talbero.framework.eventbus.api.IEventBusAsyncReplyProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.util.concurrent.OrderedRunnable;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.WorkflowUtils;
import com.talbero.workflow.portal.IWorkflowEventSender;
import com.talbero.workflow.portal.RetryingWorkflowEventSender;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control Workflow EventBus Processor.
 */
public class ControlWorkflowEventBusProcessor extends AbstractEventBusProcessor implements IEventBusAsyncReplyProcessor {

	public static final String BEAN_ID = "controlWorkflowEventBusProcessor";
	public static final String TEST_COMPONENT = "controlWorkflowEventBusTestComponent";
	/**
	 * First wait lets queued tasks finish after a graceful shutdown; the second bounds the wait
	 * after a forced one, so disposeExecutor blocks for at most about 5000 + 5000 = 10000 ms.
	 */
	private static final long DEFUALT_SHUTDOWN_TIMEOUT = 5000L;
	private static final long FORCED_SHUTDOWN_TIMEOUT = 5000L;


	@NotNull
	public static ControlWorkflowEventBusProcessor create() {
		// Factory with a core pool of five threads.
		return new ControlWorkflowEventBusProcessor(5);
	}

	public ControlWorkflowEventBusProcessor(int inExecutorCorePoolSize) {
		// Only records the size; the pool is built in initExecutor, so process() before
		// initialize() throws the BizFailure below, which the RejectedExecutionException handler
		// does not catch.
		_executorCorePoolSize = inExecutorCorePoolSize;
	}

	@Override
	public void process(@NotNull final IBusEvent inEvent,
	                    final Map inProperties,
	                    @NotNull final MessageCollector inOutMessageCollector) {

		// An unlicensed event returns here without invoking any callback, as does an event with a
		// null type.
		if (!isWorkflowLicensed(inEvent)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Workflow is not licensed, will not proceed with ControlWorkflowEventBusProcessor for user: " + inEvent.getUserContext());
			}
			return;
		}

		if (inEvent.getEventType() != null) {
			// May be null; the result is then only logged as an error once the task has run.
			final IEventBusAsyncReplyCallback callback = (IEventBusAsyncReplyCallback) inProperties.get("eventBusAsyncReplyCallback");

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("process(%s, %s, %s)", inEvent.toCompactString(), inEvent.getFields(), inOutMessageCollector));
			}
			final String eventId = inEvent.getEventId();
			// For example a created work assignment with key 42 gives a descriptor like
			// DB_ENTITY_CREATED(WorkAssignment[42]), used in every log line for this event.
			final String eventDescriptor = String.format("%s(%s[%s])", inEvent.getEventType(), inEvent.getPrimaryEntityName(),
					inEvent.getEntityPrimaryKey());
			final String classSimpleName = getClass().getSimpleName();
			// Records that the event reached the bus stage; the task records the "workflow" stage
			// when it starts.
			FLOW_LOGGER.log(classSimpleName, eventId, eventDescriptor, "eventBus");

			try {
				final ExecutorService executor = getExecutorService();
				// Null before initialize() or after shutdown(), since disposeExecutor clears the
				// reference.
				if (executor == null) {
					throw BizFailure.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE,
							null,
							"ControlWorkflowEventBusProcessor thread pool not initialized"
					);
				}
				// The task is given a key from getKey(), so the pool can group work for the same
				// entity.
				executor.execute(new OrderedRunnable() {
					                 @Override
					                 public void run() {
						                 // Timing is only taken when debug is on; the finally
						                 // block reads it only under the same check.
						                 long startTimeMillis = 0L;
						                 final Object key = getKey();
						                 if (LOGGER.isDebugEnabled()) {
							                 startTimeMillis = ArgoUtils.timeNowMillis();
							                 LOGGER.debug("Starting processing Key: " + key + " run of event: " + eventId + " description: " + eventDescriptor);
						                 }
						                 try {
							                 FLOW_LOGGER.log(classSimpleName, eventId, eventDescriptor, "workflow");
							                 try {
								                 // RuntimeExceptions are caught into the collector so
								                 // the callback below still runs and reports them as
								                 // errors; other Throwables skip the callback.
								                 processEventByWorkflow(inEvent, inProperties, inOutMessageCollector);
							                 } catch (RuntimeException e) {
								                 LOGGER.error("Failed processing event: " + eventId + " description: " + eventDescriptor + ", " + e.getLocalizedMessage());
								                 inOutMessageCollector.registerExceptions(e);
							                 }
							                 if (LOGGER.isDebugEnabled()) {
								                 LOGGER.debug("Calling callback " + callback + " for event: " + eventId + " Errors: " + inOutMessageCollector.hasError());
							                 }
							                 // The callback gets the same collector the caller
							                 // passed in, holding both errors and the INFO
							                 // messages listing process ids.
							                 if (callback != null) {
								                 callback.onCall(inOutMessageCollector);
							                 } else {
								                 LOGGER.error(String.format("%s not specified for event: %s - %s", "eventBusAsyncReplyCallback", inEvent.getEventType(), inEvent.getFields()));
							                 }
						                 } finally {
							                 // Runs even when the callback throws, so the
							                 // completion line is always logged in debug mode.
							                 if (LOGGER.isDebugEnabled()) {
								                 final long elapsedWorkflowTimeMsec = ArgoUtils.timeNowMillis() - startTimeMillis;
								                 LOGGER.debug("Completed processing Key: " + key + " run of event: " + eventId + " description: " + eventDescriptor + " duration of run: " + elapsedWorkflowTimeMsec + " ms");
							                 }
						                 }

					                 }

					                 @Override
					                 public Object getKey() {
						                 // Entity name plus primary key value, e.g.
						                 // "WorkAssignment_42", so every event about one work
						                 // assignment shares a key.
						                 return inEvent.getPrimaryEntityName() + "_" + inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					                 }
				                 }

				);
			} catch (RejectedExecutionException e) {
				// The thread pool doesn't take any more work, either because it's loaded to the max or
				// because we're shutting down.  Register the error and move along.
				LOGGER.error("Got RejectedExecutionException trying to signal workflow "
								+ inEvent.getEventType() + "," + inEvent.getFields() + ", " + e.getLocalizedMessage());
				// The rejection is reported through the callback on the caller's thread, so the
				// caller receives a reply whether the task failed in the pool or could not be
				// queued.
				inOutMessageCollector.registerExceptions(e);
				if (callback != null) {
					callback.onCall(inOutMessageCollector);
				}
			}
		}
	}

	protected boolean isWorkflowLicensed(final IBusEvent inEvent) {
		// Overridable hook; delegates the licence check to the event's user context.
		return WorkflowUtils.isWorkflowLicensed(inEvent.getUserContext());
	}

	public String getBeforeTestComponentBeanId() {
		// Bean id of the companion test component.
		return TEST_COMPONENT;
	}

	public boolean inhibitDynamicMuleFlowGeneration() {
		// True while processing is disabled, which makes filter() reject every event.
		final boolean isOn = isEventProcessingEnabled();
		return !isOn;
	}

	/* PRIVATE FIELDS */

	private static final String POOL_NAME = ControlWorkflowEventBusProcessor.class.getSimpleName();
	/**
	 * Held in an AtomicReference so initExecutor and disposeExecutor install and remove the pool
	 * with compareAndSet and getAndSet.
	 */
	private final AtomicReference<OrderedThreadPoolExecutor> _executor = new AtomicReference<OrderedThreadPoolExecutor>();
	/**
	 * Only filter() reads this flag; process() does not.
	 */
	private boolean _eventProcessingEnabled = true;
	private final int _executorCorePoolSize;


	@Override
	public boolean filter(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties) {
		if (inhibitDynamicMuleFlowGeneration()) {
			return false;
		}
		// these 2 are the only events we are interested in
		return isStartingEvent(inEvent) || isEciEventOfInterest(inEvent);
	}

	private boolean isEciEventOfInterest(@NotNull final IBusEvent inEvent) {
		// Requires both that the type is registered in the inherited getEvents() map and that it
		// carries the ECI_ prefix.
		return getEvents().containsKey(inEvent.getEventType()) && inEvent.getEventType().startsWith("ECI_");
	}

	// Generic starting event for bpmn workflows
	private static boolean isStartingEvent(@NotNull final IBusEvent inEvent) {
		final String eventType = inEvent.getEventType();
		// Created or updated WorkAssignment rows whose status field is UNKNOWN; types are compared
		// by enum name here, while handleSpecialCasesWithoutActiveWorkflow compares by key.
		return (BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(eventType) || BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(eventType)) && "WorkAssignment".equals(inEvent.getPrimaryEntityName())
				&& WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
	}

	protected void processEventByWorkflow(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		boolean signalledAtLeastOneWorkFlow = false;
		// ECI events go first; a start is attempted only when no instance received the event.
		if (isEciEventOfInterest(inEvent)) {
			signalledAtLeastOneWorkFlow = lookupAndSignalEvent(inEvent, inProperties, inOutMessageCollector) > 0;
		}
		if (!signalledAtLeastOneWorkFlow && isStartingEvent(inEvent)) {
			// Null when the CHE kind is unsupported or the autostrad feature is off; nothing is
			// started then.
			final String processName = determineWorkflowProcessToStart(inEvent);
			if (processName != null) {
				startWorkFlowIfNotPresent(processName, inEvent, inOutMessageCollector);
			}
		}
	}

	private static void startWorkFlowIfNotPresent(@NotNull final String inProcessName, @NotNull final IBusEvent inEvent, @NotNull final MessageCollector inOutMessageCollector) {

		final String entityName = inEvent.getPrimaryEntityName();
		// The primary key must be a Long, or the cast throws ClassCastException.
		final Long entityGkey = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		assert (entityGkey != null);

		final IWorkflowBizFacade wfFacade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
		final List<Serializable> existingWfInstances = wfFacade.lookupNamedWorkflowInstancesBy(inEvent.getUserContext(), inOutMessageCollector, inEvent.getPrimaryEntityName(), entityGkey, inProcessName);
		// Any instance already recorded under this process name and entity stops the start, and no
		// message is added.
		if (!existingWfInstances.isEmpty()) {
			return;
		}

		// The built name is used only in log text here.
		final String wfProcessInstanceName = WorkflowProcessInstance.makeWorkflowProcessInstanceName(inProcessName, entityName, entityGkey);

		if (LOGGER.isDebugEnabled()) {
			// Pool threads synchronize on the shared logger around each log call in this method.
			synchronized (LOGGER) {
				LOGGER.debug("No " + wfProcessInstanceName + " workflow present, starting one");
			}
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		// These parameters are handed to the new process instance, including the triggering event
		// and its user context.
		params.put("WORKFLOW_EVENT", inEvent);
		params.put("WORKFLOW_ENTITY_TYPE", entityName);
		params.put("WORKFLOW_ENTITY_GKEY", entityGkey);
		params.put("WORKFLOW_USER_CONTEXT", inEvent.getUserContext());
		params.put("WORKFLOW_PROCESS_NAME", inProcessName);

		final Serializable processId = wfFacade.startProcessInstance(inEvent.getUserContext(), inOutMessageCollector, (IResources) Roastery.getBean("controlWorkflowResources"), inProcessName, params);
		// A null id is only logged; the method carries on and reports the null id below.
		if (processId == null) {
			synchronized (LOGGER) {
				LOGGER.error("something has gone awry in startWorkFlowIfNotPresent for " + wfProcessInstanceName);
			}
		}

		if (inOutMessageCollector.hasError()) {
			String errMsg = "Work flow couldn't start:" + inOutMessageCollector.getMessages().toString();
			if (errMsg.length() > 255) {
				// Keeps the text within the limit, e.g. a 300-character message is cut to its
				// first 254 characters before it is stored on the work assignment.
				errMsg = errMsg.substring(0, 254);
			}
			ControlUtils.setAsyncWaErrorDetails(entityGkey, errMsg, inEvent.getUserContext());
			synchronized (LOGGER) {
				LOGGER.error(inOutMessageCollector.getMessages());
			}
			// Adds a SEVERE message after the facade's own messages, so the callback sees the
			// start failure as an error.
			inOutMessageCollector.appendMessage(MessageLevel.SEVERE, WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, null, null);
		}
		if (LOGGER.isDebugEnabled()) {
			synchronized (LOGGER) {
				LOGGER.debug("Started workflow " + wfProcessInstanceName + " with ID " + processId);
			}
		}
		// Added even when the start failed, with the id possibly null.
		inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.TEST_LAUNCHED_WORKFLOW_PROCESS_IDS, null, new Object[]{processId, inProcessName});
	}

	/**
	 * Runs the choice inside a persistence transaction and passes the id out through setResult and
	 * getResult. Any error collected by the transaction becomes a BizFailure.
	 */
	String determineWorkflowProcessToStart(@NotNull final IBusEvent inEvent) {
		final Serializable waGkey = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		assert (waGkey != null);
		final PersistenceTemplate pt = new PersistenceTemplate(inEvent.getUserContext());
		final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {

				String workflowId = null;
				final WorkAssignment workAssignment = WorkAssignment.hydrate(waGkey);
				// The CHE kind checks below run in order, so a CHE that matches several tests
				// takes the first branch.
				final Che waChe = workAssignment.getWorkassignmentChe();

                //populating work instructions in all the cases - it's needed in some ASC scenarios to detect unordered ones
                final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                final List<WorkInstruction> workInstructions = controlFinder.findWorkInstructionsForWorkAssignment(workAssignment);

				if (waChe.isAutomatedItv()) {
                    workflowId = resolveAhtWorkflow(workAssignment, workInstructions);

				} else if (waChe.isAutomatedYardCrane()) {
                    workflowId = resolveAscWorkflow(workAssignment, workInstructions);

				} else if (CheKindEnum.QC.equals(waChe.getCheKindEnum())) {
                    // A QC move with no work instructions uses the unknown-container process; any
                    // instructions select the known-container one.
                    if (workInstructions.isEmpty()) {
                        workflowId = "com.talbero.control.business.bpmn.QcUnknownCntrMove";
                    } else {
                        workflowId = "com.talbero.control.business.bpmn.QcKnownCntrMove";
                    }
                } else if (waChe.isAutoStrad()) {
                    // Autostrad work needs the feature flag; without it the result stays null and
                    // only an error is logged.
                    if (ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled()) {
                        workflowId = "com.talbero.control.business.bpmn.EcsdAstrMove";
                    } else {
                        LOGGER.error("Not creating a workflow for " + waChe + ", KALMAR_EAI_AUTOSTRAD license is missing.");
                    }
				} else {
					// Unsupported kinds return null, so processEventByWorkflow starts nothing.
					LOGGER.info("Not creating a workflow, unsupported CHE kind of " + ControlUtils.describeWaInclWi(workAssignment) + ": " + waChe.getCheKindEnum() + ", isAutomated = " + waChe.isAutomatedChe());
				}
				setResult(workflowId);
			}
		});

		if (mc.hasError()) {
			LOGGER.error(mc.getMessages());
			// The collector's messages are logged before the failure is thrown, so the details are
			// kept in the log.
			throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, new Exception("Unable to determine workflow process instance type to start"));
		}
		// The value stored by setResult; null when no branch chose a process.
		return (String) pt.getResult();
	}

	@Nullable
	private static String resolveAscWorkflow(WorkAssignment inWorkAssignment, List<WorkInstruction> inWorkInstructions) {
		String workflowId;
		// With no WIs, reposition comes first, then unordered work; any other WA without WIs
		// fails. With WIs, only the move purpose decides, e.g. purpose TRANSFER_IN gives
		// AscInboundMove.
		if (inWorkInstructions.isEmpty()) {
			if (inWorkAssignment.isRepositionWorkAssignment()) {
				workflowId = "com.talbero.control.business.bpmn.AscReposition";
			} else if (inWorkAssignment.isUnorderedWorkAssignment()) {
				workflowId = resolveAscWorkflow(inWorkAssignment);
			} else {
				throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, new Exception("Unable to determine the ASC workflow type for " + ControlUtils.describeWaInclWi(inWorkAssignment) + ", no WIs"));
			}
		} else {
			workflowId = resolveAscWorkflow(inWorkAssignment);
			if (workflowId == null) {
				final WorkInstruction wi = inWorkInstructions.get(0);
				// The first WI's move kind is named in the failure so the unmatched purpose can be
				// traced.
				throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, new Exception("Unable to determine the ASC workflow type for " + ControlUtils.describeWaInclWi(inWorkAssignment) + ", " + wi.getWiMoveKind()));
			}
		}
		return workflowId;
	}

	@NotNull
	private static String resolveAhtWorkflow(WorkAssignment inWorkAssignment, List<WorkInstruction> inWorkInstructions) {
		String workflowId = null;
		// Auto shuttles get the ASH process variants; other automated ITVs get the AGV ones,
		// except where one id is used for both.
		boolean isAsh = inWorkAssignment.getWorkassignmentChe().isAutoShuttle();

		if (inWorkInstructions.isEmpty()) {
			if (inWorkAssignment.isRepositionWorkAssignment()) {
				workflowId = isAsh ? "com.talbero.control.business.bpmn.AshReposition" : "com.talbero.control.business.bpmn.AgvReposition";
			} else if (inWorkAssignment.isServicingWorkAssignment()) {
				workflowId = isAsh ? "com.talbero.control.business.bpmn.AshServicing" : "com.talbero.control.business.bpmn.AgvServicing";
			} else if (inWorkAssignment.isUnorderedWorkAssignment()) {
                // Unordered work has a process only for ASH; for AGV the null reaches the failure
                // below.
                workflowId = isAsh ? "com.talbero.control.business.bpmn.AshUnorderedMove" : null;
            } else {
				// Without WIs, a drive instruction to a vessel position is treated as a receive from the QC
				final DriveInstruction di = DriveInstruction.findBy(inWorkAssignment);
				// Only a drive instruction whose position is a vessel position qualifies, and this
				// branch yields the AGV process whether or not the CHE is an ASH.
				if (di != null && di.getDiPosition() != null && di.getDiPosition().isVesselPosition()) {
					workflowId = "com.talbero.control.business.bpmn.AgvReceiveFromQc";
				}
			}
			if (workflowId == null) {
				throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, new Exception(String.format("Unable to determine the %s workflow type for %s, no WIs", isAsh ? "ASH" : "AGV", ControlUtils.describeWaInclWi(inWorkAssignment))));
			}
		} else {
			// Only the first work instruction decides the process; later ones are not read.
			final WorkInstruction wi = inWorkInstructions.get(0);
			if (WaMovePurposeEnum.ITV_DELIVER == inWorkAssignment.getWorkassignmentMovePurposeEnum()) {
				assert (wi != null);
				LocPosition wiToPosition = wi.getWiToPosition();
				assert (wiToPosition != null);
				// Checks run in order xray, vessel load, rail load, apron, then the default. For
				// example an AGV deliver whose first WI is a VeslLoad to a non-xray position gives
				// AgvDeliverToQc.
				if (wiToPosition.isXray()) {
					workflowId = isAsh ? "com.talbero.control.business.bpmn.AshDeliverToAsc" : "com.talbero.control.business.bpmn.AgvDeliverToXray";
				} else if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()))
				{
					workflowId = isAsh ? "com.talbero.control.business.bpmn.AshDeliverToQc" : "com.talbero.control.business.bpmn.AgvDeliverToQc";
				} else if (WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
					// Rail loads map to the AGV process even for an ASH.
					workflowId = "com.talbero.control.business.bpmn.AgvDeliverToRgc";
				} else if (wiToPosition.isApron()) {
					workflowId = isAsh ? "com.talbero.control.business.bpmn.AshDeliverToQc" : "com.talbero.control.business.bpmn.AgvDeliverToQc";
				} else {
					workflowId = isAsh ? "com.talbero.control.business.bpmn.AshDeliverToAsc" : "com.talbero.control.business.bpmn.AgvDeliverToAsc";
				}
			} else if (WaMovePurposeEnum.ITV_RECEIVE == inWorkAssignment.getWorkassignmentMovePurposeEnum()) {
				if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
					if (isAsh) {
						// For an ASH vessel discharge, a pick-up from a QC-accessible position
						// selects the QC receive process; any other position selects the ASC
						// receive.
						if (wi.getWiFromPosition().isQcAccessiblePosition()) {
							workflowId = "com.talbero.control.business.bpmn.AshReceiveFromQc";
						} else {
							workflowId = "com.talbero.control.business.bpmn.AshReceiveFromAsc";
						}
					} else {
						workflowId = "com.talbero.control.business.bpmn.AgvReceiveFromQc";
					}
				} else if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind())) {
					// Rail discharges map to the AGV process even for an ASH.
					workflowId = "com.talbero.control.business.bpmn.AgvReceiveFromRgc";
				}else {
                    workflowId = isAsh ? "com.talbero.control.business.bpmn.AshReceiveFromAsc" : "com.talbero.control.business.bpmn.AgvReceiveFromAsc";
				}
			} else {
				// Work with WIs whose purpose is neither deliver nor receive cannot be mapped.
				throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_START_PROCESS_INSTANCE, new Exception("Unable to determine the AHT workflow type for " + ControlUtils.describeWaInclWi(inWorkAssignment) + ", " + wi.getWiMoveKind()));
			}
		}
		return workflowId;
	}

    /**
     * For applicable ASC WA return appropriate workflow name
     */
    @Nullable
    private static String resolveAscWorkflow(@NotNull WorkAssignment inWorkAssignment) {
        // Purpose checks run before the unordered check, so an unordered WA with purpose
        // TRANSFER_OUT gets AscOutboundMove; a WA matching none of the branches returns null.
        String workflowId = null;
        final WaMovePurposeEnum purpose = inWorkAssignment.getWorkassignmentMovePurposeEnum();
        if (isInbound(purpose)) {
            workflowId = "com.talbero.control.business.bpmn.AscInboundMove";
        } else if (isOutbound(purpose)) {
            workflowId = "com.talbero.control.business.bpmn.AscOutboundMove";
        } else if (isIntrastack(purpose)) {
            workflowId = "com.talbero.control.business.bpmn.AscIntraMove";
        } else if (inWorkAssignment.isUnorderedWorkAssignment()) {
            workflowId = "com.talbero.control.business.bpmn.AscUnorderedMove";
        } else if (WaMovePurposeEnum.LADEN_REDIRECT.equals(purpose)) {
            workflowId = "com.talbero.control.business.bpmn.AscRedirectedLadenMove";
        }
        return workflowId;
    }

    /**
     * Signals every active instance for the event's entity and returns how many were signalled;
     * processEventByWorkflow treats zero as a cue to try a start.
     */
    private static long lookupAndSignalEvent(@NotNull final IBusEvent inEvent, @Nullable final Map<?, ?> inProperties, @NotNull final MessageCollector inOutMessageCollector) {
		final IWorkflowBizFacade wf = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
		final List<Serializable> pids = wf.lookupActiveWorkflowInstancesBy(inEvent.getUserContext(), inOutMessageCollector, inEvent.getPrimaryEntityName(), (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
		final Collection<Long> processIdsSignalled = new ArrayList<Long>();
		if (!pids.isEmpty()) {
			final ScopeCoordinates sc = inEvent.getUserContext().getScopeCoordinate();
			// Each event is sent under the system user context of the event's scope, not the
			// event's own user.
			final UserContext context = UserContextUtils.getSystemUserContext(sc);
			for (final Serializable pid : pids) {
				LOGGER.debug("Sending " + inEvent.toCompactString() + " to process " + pid);
				// Each instance gets its own retrying sender, and its messages are merged into the
				// caller's collector.
				final IWorkflowEventSender sender = new RetryingWorkflowEventSender(context, inEvent.getEventType(), inEvent, pid);
				MessageCollectorUtils.appendMessages(inOutMessageCollector, sender.send());
				// Process ids must be Longs for this cast.
				processIdsSignalled.add((Long) pid);
			}
		} else {
			LOGGER.warn("No active workflow to send event: " + inEvent);
			handleSpecialCasesWithoutActiveWorkflow(inEvent);
		}
		// Always added, with an empty array when no instance was signalled.
		inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.TEST_LAUNCHED_WORKFLOW_PROCESS_IDS, null, processIdsSignalled.toArray());
		return processIdsSignalled.size();
	}

	private static void handleSpecialCasesWithoutActiveWorkflow(IBusEvent inEvent) {
		final Serializable waGkey = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		// Only CHE reset and hard reset events get handling without a workflow; every other type
		// is just logged.
		if (!BusEventTypeEnum.ECI_CHE_RESET.getKey().equals(inEvent.getEventType()) &&
				!BusEventTypeEnum.ECI_CHE_HARD_RESET.getKey().equals(inEvent.getEventType())) {
			LOGGER.warn(inEvent.getEventType() + "(" + waGkey +
					") will not be handled outside the workflow");
			return;
		}
		final UserContext userContext = inEvent.getUserContext();
		final MessageCollector msgCollector = MessageCollectorFactory.createMessageCollector();
		// The error details field of the event becomes the cancel reason.
		String reason = (String) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
		assert (waGkey != null);
		LOGGER.warn("Handling " + inEvent.getEventType() + "(" + waGkey +
				") without an active workflow");
		IControlBizFacade bizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		// Cancels the dispatch of the work assignment; its messages stay in the local collector
		// and are not added to the event's collector.
		bizFacade.cancelDispatch(userContext, msgCollector, waGkey, reason);
	}

	ExecutorService getExecutorService() {
		// Null outside the initialize()/shutdown() window.
		return _executor.get();
	}

	@Override
	public void initialize() {
		// The pool is created after the inherited initialization.
		super.initialize();
		initExecutor();
	}

	@Override
	public void shutdown() {
		// The inherited shutdown runs before the pool is drained.
		super.shutdown();
		disposeExecutor();
	}

	/**
	 * Allow clients to turn event processing back on.
	 */
	public void enableEventProcessing() {
		_eventProcessingEnabled = true;
	}

	/**
	 * Allow clients to turn off event processing if necessary.
	 */
	public void disableEventProcessing() {
		// Only future filter() calls are affected; tasks already queued in the pool still run.
		_eventProcessingEnabled = false;
	}

	/**
	 * Report whether the processor is configured to accept new or changed events for processing.
	 *
	 * @return true iff event processing is enabled.
	 */
	public boolean isEventProcessingEnabled() {
		return _eventProcessingEnabled;
	}

	/**
	 * Create the executor for dispatching work.  This is done during <code>initialize()</code>.
	 */
	private void initExecutor() {
		// compareAndSet installs the new pool only while the slot is empty, so a repeated
		// initialize() keeps the existing pool.
		if (_executor.get() == null) {
			_executor.compareAndSet(null,
					new OrderedThreadPoolExecutor.Builder()
							.setName(POOL_NAME)
							.setCoreThreads(_executorCorePoolSize) .build());
		}
	}

	/**
	 * Shut down the executor.  Allow some small amount of time for it to dispose of pending work, then force it down
	 * and cancel any remaining work.  Called during <code>shutdown()</code>.
	 */
	private void disposeExecutor() {
		// getAndSet clears the slot first, so later process() calls see null and fail fast instead
		// of queuing onto a stopping pool.
		final OrderedThreadPoolExecutor executor = _executor.getAndSet(null);
		if (executor != null) {
			// After this, execute() on a reference obtained earlier is rejected, which process()
			// reports through its RejectedExecutionException handler.
			executor.shutdown();
			try {
				// Can't wait infinitely.  Eventually we have to shut down.
				if (!executor.awaitTermination(DEFUALT_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
					// Note we shut down forcefully, then wait again for a relatively small amount of time.
					// This is so catastrophic shutdown takes a bounded amount of time.
					final List<Runnable> outstanding = executor.shutdownNow();
					// For example three cancelled tasks log "3 work items were cancelled", and
					// none logs "No"; cancelled tasks never run, so their callbacks are never
					// called.
					LOGGER.warn(MessageFormat.format("Pool {0} is forcefully terminating; {1} work items were cancelled.",
							POOL_NAME, outstanding.isEmpty() ? "No" : Integer.toString(outstanding.size())));

					if (!executor.awaitTermination(FORCED_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {
						// This should not ordinarily happen.
						LOGGER.warn(MessageFormat.format("Pool {0} did not terminate in time", POOL_NAME));
					} else {
						LOGGER.warn(MessageFormat.format("Pool {0} terminated", POOL_NAME));
					}
				}
			} catch (InterruptedException ie) {
				// On interruption, force the shutdown and give up the wait altogether.
				executor.shutdownNow();
				// Restores the interrupt flag cleared by awaitTermination so callers can still see
				// the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Return true iff the move purpose is inbound, false otherwise
	 *
	 * @param inMovePurpose a <code>WaMovePurposeEnum</code>, must not be null.
	 * @return true iff the move purpose is inbound, false otherwise
	 */
	private static boolean isInbound(@NotNull final WaMovePurposeEnum inMovePurpose) {
		// Inbound purposes route ASC work to AscInboundMove.
		return WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose) ||
				WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inMovePurpose);
	}

	/**
	 * Return true iff the move purpose is outbound, false otherwise
	 *
	 * @param inMovePurpose a <code>WaMovePurposeEnum</code>, must not be null.
	 * @return true iff the move purpose is outbound, false otherwise
	 */
	private static boolean isOutbound(@NotNull final WaMovePurposeEnum inMovePurpose) {
		// Outbound purposes route ASC work to AscOutboundMove.
		return WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose) ||
				WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inMovePurpose);
	}

	/**
	 * Return true iff the move purpose is intrastack, false otherwise
	 *
	 * @param inMovePurpose a <code>WaMovePurposeEnum</code>, must not be null.
	 * @return true iff the move purpose is intrastack, false otherwise
	 */
	private static boolean isIntrastack(@NotNull final WaMovePurposeEnum inMovePurpose) {
		// These five purposes route ASC work to AscIntraMove.
		return WaMovePurposeEnum.SPLIT_INTRASTACK.equals(inMovePurpose) ||
				WaMovePurposeEnum.REHANDLE.equals(inMovePurpose) ||
				WaMovePurposeEnum.PREPOSITION.equals(inMovePurpose) ||
				WaMovePurposeEnum.INTRASTACK.equals(inMovePurpose) ||
				WaMovePurposeEnum.HOUSEKEEPING.equals(inMovePurpose);
	}

	/**
	 * Log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ControlWorkflowEventBusProcessor.class);
	/**
	 * Shared by all threads; records the "eventBus" and "workflow" stages of each event under its
	 * event id.
	 */
	private static final FlowLogger FLOW_LOGGER = new FlowLogger();
}
