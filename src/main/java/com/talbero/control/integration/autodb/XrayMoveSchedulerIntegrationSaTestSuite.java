/*
 * Integration test that runs one X-ray container job through automated scheduling, with AGVs
 * carrying the box and an ASC fetching it. Each test resets the yard and data, activates the Mule
 * test component with this test registered as its event callback, and runs the scenario: it
 * schedules AGVs, dispatches, schedules ASCs for the origin block, dispatches again, and waits for
 * checklist items. Incoming bus events arrive at evaluateEventChecklist, which filters them with
 * isEventOfInterest, records work-assignment keys per role in a DispatchCheckList, and marks
 * checklist items. resetTestData must run first, because the scheduling hooks read the data list
 * and the AGV pool key that it sets.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.esb.mule.StandardAutoDbEmulationScenarioCallback4;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Holds one piece of mutable state, _agvPoolGkey, which resetTestData sets and
 * getAhtPoolToSchedule returns to the base scheduler run.
 */
public class XrayMoveSchedulerIntegrationSaTestSuite extends SchedulerIntegrationTestCase {

	/**
	 * Initializes a new instance of the {@link XrayMoveSchedulerIntegrationSaTestSuite}.
	 *
	 * @param inTestName The test name.
	 */
	public XrayMoveSchedulerIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
		// Log4j loggers are shared by name across the JVM, so these DEBUG levels are set on every
		// construction and stay in effect after this test finishes.
		Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
		// AGV utility logging is kept quiet while the listed scheduling and dispatch classes log
		// at DEBUG.
		AgvTestUtils.setMoreVerboseLogging(false);
	}

	/**
	 * Runs the X-ray job scenario using the basic AGV scheduler.
	 */
	public void testXrayJobExecutionBasic() throws BizViolation {
		// Runs before any reset, so no yard or data changes are made when this guard does not
		// pass.
		failIfNoAutoDbOrTeamsEci();

		resetTestData();

		// The execution timer starts only after the reset, so setup time is left out of the
		// reported interval.
		_timer.reportInterval("Start Execution Timer", true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		// From here until the finally block, this test is the component's event callback; the
		// finally block removes it and deactivates the component even when the scenario or the
		// assertions throw.
		muleComponent.setEventCallback(this);
		try {
			// true selects the basic AGV scheduler branch in runScenario.
			runScenario(true);
			awaitResults();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * Runs the X-ray job scenario using the advanced AGV scheduler with drive time emulation.
	 */
	public void testXrayJobExecutionAdvanced() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		resetTestData();
		// Drive time emulation is created in its own Hibernate session after the reset and before
		// the timer starts; only the advanced variant uses it.
		startHibernateAtYard1111();
		ControlTestUtils.createAndRunAutoDbDriveTimeEmulationHelper();
		endHibernate();
		_timer.reportInterval("Start Execution Timer", true);

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);
		try {
			// false selects the advanced AGV scheduler branch.
			runScenario(false);
			awaitResults();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * Step order matters: AGV work has to be scheduled and dispatched before the ASC scheduler
	 * runs, and the laden AGV job is dispatched only after the fetch and unladen jobs are seen as
	 * completed.
	 */
	private void runScenario(boolean inIsBasic) throws BizViolation {
		// Schedule the AGVs using the AHT scheduler.
		if (inIsBasic) {
			runBasicAgvScheduler();
		} else {
			runAdvancedAgvScheduler();
		}

		// Only logs the carry CHE's first pending work assignment, so the scheduler output is
		// visible before dispatch turns it active.
		checkPendingWorkAssignmentsForAgvs();
		runCheDispatcher();
		// Logs the state after the first dispatch; nothing is asserted here.
		checkActiveWorkAssignmentsForAgvs();

		// Schedule the ASCs using the ASC scheduler.
		List<Serializable> blockGkeys = getAscBlocksToSchedule();
		for (Serializable blockGkey : blockGkeys) {
			runAscScheduler(blockGkey);
		}

		// The second dispatch picks up the ASC work created by the block scheduling above, then
		// the fetch CHE's active TRANSFER_OUT assignment is logged.
		runCheDispatcher();
		checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);
		// Both waits have to finish before the next dispatch, which is the one expected to issue
		// the laden AGV job (LADEN_JOBS_DISPATCHED_TO_AGV via an ITV_DELIVER assignment).
		waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		
		runCheDispatcher();
		
		// Acceptance and completion of the laden job come back as bus events that
		// evaluateEventChecklist marks.
		waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}
	
	private void awaitResults() {
		// Waits on the same item as the end of runScenario, then removes the callback so no
		// further events mark items while the checklist is reconciled and asserted.
		waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportDispatchMap();
		reconcileCheckList();
		reportAndAssertCheckList();
	}

	/**
	 * Gives the base class the full CheckListItem set, which defines what reconcileCheckList and
	 * reportAndAssertCheckList cover.
	 */
	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
		// The cast assumes every payload is a BaseBusEvent; any other payload type throws
		// ClassCastException here.
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		// Logged before filtering, so the debug log shows every event, including the ones ignored
		// below.
		LOGGER.debug("EventType["+inEvent.getEventType()+"] CorrelationId["+inMessage.getCorrelationId()+"] Recipients["+inMessage.getOutboundProperty("recipients")+"]");

		if (!isEventOfInterest(inEvent)) {
			return;
		}
		// Non-null only for work-instruction events; it is used for the fetch-lift check further
		// down.
		ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
		Serializable cheActiveWaKey = null;
		// A CHE event is recognised by the presence of a job step state field rather than by
		// entity name.
		boolean isEventForChe = (inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null);
		if (isEventForChe) {
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(),
					messageCollector, inEvent.getEntityPrimaryKey());
			// A CHE event with a lookup error or no active assignment returns here, so it also
			// skips the dispatch check and the status marking below.
			if (messageCollector.hasError() || cheActiveWaKey == null) {
				return;
			}
		}

		checkForDispatchEvent(inEvent);

		// Identify what the work assignment status is
		WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_ACCEPTED, CheckListItem.FETCH_JOBS_ACCEPTED, CheckListItem.LADEN_JOBS_ACCEPTED, null);
		} else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_COMPLETED, CheckListItem.FETCH_JOBS_COMPLETED, CheckListItem.LADEN_JOBS_COMPLETED, null);
		}

		// Check for fetch lift
		if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
			markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, CheckListItem.FETCH_JOBS_LIFTED, null, null);
		}

		if (cheActiveWaKey != null) {
			// The CHE step state tells arrival to collect (unladen) from arrival to drop (laden);
			// both are keyed by the CHE's active assignment found above.
			if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
			} else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, null, null, CheckListItem.LADEN_JOBS_ARRIVED, null);
			}
		}
	}

	/**
	 * Assign the waKey to the dispatch checklist if it is an event of interest.
	 *
	 * @param inEvent The event to evaluate.
	 */
	private void checkForDispatchEvent(@NotNull final BaseBusEvent inEvent) {
		// Only PENDING_DISPATCH and UNKNOWN statuses continue; every other status leaves the
		// dispatch checklist unchanged.
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) && !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			return;
		}

		// The assignment is reloaded with just status, move purpose and CHE gkey, so the match
		// below uses stored values, not the event's fields.
		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
				"WorkAssignment",
				inEvent.getEntityPrimaryKey(),
				new String[] {
						ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
						ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
						ControlCompoundField.WA_CHE_GKEY.getQualifiedId()
				});
		if (waVao == null) {
			return;
		}
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
		// The work-instruction gkeys are attached under a locally defined metafield, which is how
		// processDispatchEvent receives them with the assignment.
		waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
		// The cast assumes every entry in the data list is BasicXrayJobTestData; resetTestData
		// puts in only one such entry.
		for (BaseCntrMoveTestData data : getDataList()) {
			processDispatchEvent(waVao, (BasicXrayJobTestData) data);
		}
	}

	/**
	 * Logs the work assignment results, compares with the expected value,
	 * and sets the dispatch checklist item.
	 *
	 * @param inWaVao The work assignment.
	 * @param inData The test data
	 */
	private void processDispatchEvent(@NotNull final ValueObject inWaVao, BasicXrayJobTestData inData) {
		List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
		// An assignment without work instructions returns here before any role is checked,
		// including the fetch check.
		if (wiGkeys == null || wiGkeys.isEmpty()) {
			return;
		}
		
		// Assumes the map holds an entry for this data; resetTestData puts one in, and a missing
		// entry would make the calls below fail.
		DispatchCheckList dispatchCheckList = getDispatchMap().get(inData);

		Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

		// A fetch match needs both the fetch CHE and the TRANSFER_OUT purpose; for example, a
		// TRANSFER_OUT assignment on a different CHE is ignored.
		if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey) && WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
			dispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
			dispatchCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED_TO_ASC);
		}
		if (wiGkeys.contains(inData.getCarryWiGkey())) {
			if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
				dispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
				// UNKNOWN-status events record the unladen key but do not mark predispatch.
				if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
					dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED_TO_AGV);
				}
				// Every ITV_RECEIVE match resets the other three role keys to TBD_GKEY, so a fetch
				// key recorded by an earlier event is replaced.
				dispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
				dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
				dispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
			} else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)){
				dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
				dispatchCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED_TO_AGV);
			}
		}
		// Logs all four role keys after each dispatch event, whether or not anything matched.
		for (CheRole role : CheRole.values()) {
			LOGGER.info("DispatchEvent: Item State[key=" + dispatchCheckList.getWaKey(role) + " role=" + role + "]");
		}
	}
	/**
	 * Tells whether the event is important for this test case.
	 *
	 * @param inEvent The event to evaluate.
	 *
	 * @return Whether the event is important for this test.
	 */
	private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
		boolean isOfInterest = false;
		for (BaseCntrMoveTestData data : getDataList()) {
			BasicXrayJobTestData testData = (BasicXrayJobTestData) data;
			DispatchCheckList dispatchCheckList = getDispatchMap().get(testData);
			// Any work assignment event with PENDING_DISPATCH or UNKNOWN status is accepted before
			// its key is checked, so checkForDispatchEvent can learn new keys.
			if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
				if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) || (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))) {
					isOfInterest = true;
				}
				if (!isOfInterest) {
					Serializable waGkey = inEvent.getEntityPrimaryKey();
					// Otherwise the key has to equal one already recorded for a role; a role still
					// holding TBD_GKEY matches only an event with that same key.
					isOfInterest = (waGkey != null && (waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) || waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) || waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) || waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT))));
				}
			} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
				// CHE events count only for this data's carry or fetch CHE.
				isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) || testData.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey());
			}
			// Returns at the first data item that matches; otherwise the unit check decides, using
			// the item's unit gkey.
			if (isOfInterest || isEventForTestUnit(inEvent, testData.getUyvGkey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieve the ASC block keys manually.
	 *
	 * @return The ASC block keys.
	 */
	@Override
	protected List<Serializable> getAscBlocksToSchedule() {
		List<Serializable> blockGkeys = new ArrayList<Serializable>();
		startHibernateAtYard1111();
		// Only the first data item's origin block is scheduled; the block lookup runs in its own
		// Hibernate session.
		BasicXrayJobTestData data = (BasicXrayJobTestData) getDataList().get(0);
		StackBlock originBlock = StackBlock.findStackBlock(data.getOriginAscBlockName());
		// Fails the test when the configured origin block name does not resolve.
		assertNotNull(originBlock);
		blockGkeys.add(originBlock.getAbnGkey());
		endHibernate();
		return blockGkeys;
	}

	/**
	 * Retrieves the AGV pool gkey.
	 *
	 * @return The pool gkey.
	 */
	@Override
	protected Serializable getAhtPoolToSchedule() {
		// Is null until resetTestData has run.
		return _agvPoolGkey;
	}

	/**
	 * Logs the results for each AGV with pending work assignments.
	 */
	private void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
		startHibernateAtYard1111();
		for (BaseCntrMoveTestData data : getDataList()) {
			Che che = data.getCarryChe();
			// Only the first pending assignment is logged; placeholder text is logged when there
			// is none.
			List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
			if (was != null && !was.isEmpty()) {
				WorkAssignment wa = was.get(0);
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
						wa.describeWa(),
						wa.getWorkassignmentStatusEnum().getKey(),
						wa.getWorkassignmentMovePurposeEnum().getKey(),
						che,
						che.getCheShortName()));
			} else {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
						"NA",
						"UNASSIGNED",
						"UNKNOWN",
						che,
						che.getCheShortName()));
			}
		}
		endHibernate();
	}

	/**
	 * Logs the results for each AGV with active work assignments.
	 */
	private void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
		startHibernateAtYard1111();
		for (BaseCntrMoveTestData data : getDataList()) {
			BasicXrayJobTestData testData = (BasicXrayJobTestData) data;
			Che che = data.getCarryChe();
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
			if (wa != null) {
				List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
				// The finder's list is used without a null check; only the first instruction is
				// described.
				if (wis.isEmpty()) {
					LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
							wa.describeWa(),
							wa.getWorkassignmentStatusEnum().getKey(),
							wa.getWorkassignmentMovePurposeEnum().getKey(),
							che,
							che.getCheShortName(),
							"NONE",
							"NONE"));
				} else {
					LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
							wa.describeWa(),
							wa.getWorkassignmentStatusEnum().getKey(),
							wa.getWorkassignmentMovePurposeEnum().getKey(),
							che,
							che.getCheShortName(),
							wis.get(0).describeWi(),
							wis.get(0).getWiUfv().getPrimaryEqId()));
				}
			} else {
				// With no active assignment, the expected carry instruction from the test data is
				// logged instead.
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
						"NA",
						"UNASSIGNED",
						"UNKNOWN",
						che,
						che.getCheShortName(),
						testData.getCarryWi().describeWi(),
						testData.getCarryWi().getWiUfv().getPrimaryEqId()));
			}
		}
		endHibernate();
	}

	/**
	 * Logs the results for each ASC with active work assignments.
	 */
	private void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
		startHibernateAtYard1111();
		for (BaseCntrMoveTestData data : getDataList()) {
			BasicXrayJobTestData testData = (BasicXrayJobTestData) data;
			// FETCH selects the fetch CHE; any other role selects the put CHE.
			Che che = CheRole.FETCH.equals(inRole) ? testData.getFetchChe() : testData.getPutChe();
			// Only an active assignment with the given move purpose is found, so other assignments
			// on the same CHE log as UNASSIGNED.
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);
			// Describes the carry instruction's previous instruction, or the literal "null" when
			// there is none.
			String wiDesc = (testData.getCarryWi().getPreviousWorkInstruction() == null) ? "null" : testData.getCarryWi().getPreviousWorkInstruction().describeWi();
			if (wa != null) {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
						wa.describeWa(),
						wa.getWorkassignmentStatusEnum().getKey(),
						wa.getWorkassignmentMovePurposeEnum().getKey(),
						che,
						che.getCheShortName(),
						wiDesc,
						testData.getCarryWi().getWiUfv().getPrimaryEqId()));
			} else {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
						"NA",
						"UNASSIGNED",
						"UNKNOWN",
						che,
						che.getCheShortName(),
						wiDesc,
						testData.getCarryWi().getWiUfv().getPrimaryEqId()));
			}
		}
		endHibernate();
	}

	/**
	 * Layout the yard with the first model, create data.
	 *
	 * @throws BizViolation
	 */
	private void resetTestData() throws BizViolation {
		// Change to the first yard model.
		changeModelForYard1111("558301");
		startHibernateAtYard1111();

		// Cleanup any AHTS and ASC moves.
		ControlTestUtils.purgeAllAgvs();
		AscTestUtils.getAscMoveManager().deleteMoves();
		endHibernate();

		startHibernateAtYard1111();

		// Reset the test data.
		BasicXrayJobTestData xrayData = BasicXrayJobTestData.getTestData();
		xrayData.reset();
		endHibernate();

		startHibernateAtYard1111();
		// The cantilever transfer zone is created before the data list is set and the yard is laid
		// out.
		setupCantileverTz(xrayData);
		setDataList(Arrays.asList(xrayData));
		// One fresh DispatchCheckList per data item is needed, since isEventOfInterest and
		// processDispatchEvent read the map without a null check.
		this.resetDispachMap();
		getDispatchMap().put(xrayData, new DispatchCheckList());
		endHibernate();

		startHibernateAtYard1111();
		ControlTestUtils.layoutYardWithXray();
		positionAgvs(xrayData);
		// The AGV pool is taken from the first data item's carry CHE and kept for
		// getAhtPoolToSchedule.
		ChePool pool = getDataList().get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignTzAssociationGroup();
		endHibernate();
		// The checklist is reset last, after all yard and data changes.
		resetCheckList();
	}

	/**
	 * Setup the tz for asc.
	 */
	private void setupCantileverTz(BasicXrayJobTestData inXrayData) {
		StackBlock ascBlock = StackBlock.findStackBlock(inXrayData.getOriginAscBlockName());
		assertNotNull(ascBlock);

		// The cantilever zone is set up for vessel load, vessel discharge and yard moves next to
		// the origin ASC block.
		StackBlock clTz = ControlTestUtils.initClTz(ascBlock, CL_TZ,
				new WiMoveKindEnum[] {
						WiMoveKindEnum.VeslLoad,
						WiMoveKindEnum.VeslDisch,
						WiMoveKindEnum.YardMove
				});
		// Gives the fetch CHE a zone over a range of the cantilever zone.
		ControlTestUtils.findOrCreateCheZone(inXrayData.getFetchChe(), new BlockRange(clTz, 1, 20, 1, 1, 0, 0));
		List<YardSection> clSections = YardSection.findAllYardSectionsFromBlockGkey(clTz.getAbnGkey());
		for (YardSection ys : clSections) {
			// Every section of the cantilever zone is set to ODD lengths allowed and saved through
			// the Hibernate API.
			ys.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
			_hibernateApi.update(ys);
		}
	}

	/**
	 * Blocks the slots of the origin transfer zone and then
	 * positions the AGV at the cantilever transfer zone.
	 *
	 * @param inXrayData Test data.
	 */
	private void positionAgvs(BasicXrayJobTestData inXrayData) throws BizViolation {
		StackBlock wsTz = StackBlock.findStackBlock(inXrayData.getOriginTzName());
		assertNotNull(wsTz);
		// Temporarily blocks every ABM_STACK bin of the origin transfer zone, which leaves the
		// cantilever zone as the place to use.
		List<AbstractBin> wsTzSlots = wsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin slot : wsTzSlots) {
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), slot, "SHOULD USE CL TZ");
		}
		// Places the carry AGV at the cantilever zone created in setupCantileverTz.
		AgvTestUtils.positionAhtAtTz(inXrayData.getCarryChe(), CL_TZ);
	}

	/**
	 * Checklist items
	 */
	private static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		/**
		 * Items are grouped by role: unladen AGV, ASC fetch, then laden AGV, in the order each
		 * role passes through them.
		 */
		UNLADEN_JOBS_PREDISPATCHED_TO_AGV,
		UNLADEN_JOBS_ACCEPTED,
		UNLADEN_JOBS_ARRIVED,
		UNLADEN_JOBS_COMPLETED,
		FETCH_JOBS_DISPATCHED_TO_ASC,
		FETCH_JOBS_ACCEPTED,
		FETCH_JOBS_LIFTED,
		FETCH_JOBS_COMPLETED,
		LADEN_JOBS_DISPATCHED_TO_AGV,
		LADEN_JOBS_ACCEPTED,
		LADEN_JOBS_ARRIVED,
		LADEN_JOBS_COMPLETED
	}

	/**
	 * Used only as a key on the reloaded work assignment object, to carry work-instruction gkeys
	 * from checkForDispatchEvent to processDispatchEvent.
	 */
	private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
	/**
	 * Seconds allowed per checklist wait; a scenario run makes five such calls, counting the one
	 * in awaitResults.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
	/**
	 * The same block name is used to create the cantilever zone and to position the AGV there.
	 */
	private static final String CL_TZ = "CLTZ01";
	private static final Logger LOGGER = Logger.getLogger(XrayMoveSchedulerIntegrationSaTestSuite.class);

	/**
	 * Set by resetTestData from the carry CHE's pool; stays null until then.
	 */
	private Serializable _agvPoolGkey;
}
