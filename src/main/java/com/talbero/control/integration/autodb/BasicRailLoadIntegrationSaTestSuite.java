/*
 * Runs one rail load job end to end and checks the result: resetTestData builds the pool, job data
 * and rail yard, then performScenario runs the AGV scheduler, the CHE dispatcher and the ASC
 * scheduler per block, and waits for checklist items. While the scenario runs, bus messages reach
 * evaluateEventChecklist, which filters them, records which work assignment plays which role
 * (unladen carry, fetch, laden carry, put) and marks checklist items. Several check methods store
 * WA and WI keys in fields that the final assertions read, so performScenario's call order
 * matters. Every database step sits between a startHibernate… call and endHibernate.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.agv.AgvQaTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.services.ServicesField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 * Cases run against a named test through the String constructor; the name also labels the hand-off
 * in handleAgvUnloadedAtRgc through getName().
 */
@Ignore
public class BasicRailLoadIntegrationSaTestSuite extends SchedulerIntegrationTestCase {

	public BasicRailLoadIntegrationSaTestSuite( String inS ) {
		super( inS );
	}

	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, then log levels are raised so that ECI, ESB and event bus
		// traffic shows in the output while the flow log is limited to warnings.
		super.setUp();
		AgvQaTestUtils.setLogsMoreVerbose();
		Logger.getLogger("com.talbero.control.eci").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.control.esb").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.control.eventbus").setLevel(Level.DEBUG);
		Logger.getLogger("dev.com.navis.control.flowlog").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.framework.AbstractExtensionCallback").setLevel(Level.DEBUG);
		
		// The temporary TZ decker is created in its own Facility session; the assertion stops the
		// run before any scenario step if no key came back.
		startHibernateAtFcy111();
	 	Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker("78RM", DeckingTestUtils.TransferPointTypeEnum.ANY);
	 	assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);
	 	endHibernate();
	}

	/**
	 * Registers this instance as the event callback of the Mule test component, so bus messages
	 * are evaluated during performScenario; the finally block detaches and deactivates the
	 * component even when an assertion or a timeout ends the scenario early.
	 */
	public void fixmetestRailLoad( ) throws BizViolation, DeleteJobException, TimeoutException, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		// Must run before the component is activated: isEventOfInterest and processDispatchEvent
		// look up each job's DispatchCheckList without a null check, so events arriving before the
		// map is filled would fail.
		resetTestData();
		
		final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);
    	try {
    		performScenario();
      	} finally {
        	muleComponent.removeEventCallback(this);
        	muleComponent.setActive(false);
      	}

	}
	
	/**
	 * Each waitForCheckListItem call is given MAX_TESTCOMPLETION_TIME_SECS (150) and declares
	 * TimeoutException; the items it waits for are marked only by evaluateEventChecklist and
	 * checkForPutJobsCompletedAck from incoming events.
	 */
	private void performScenario() throws BizViolation, TimeoutException, InterruptedException {
		runBasicAgvScheduler();
		checkPendingWorkAssignmentsForAgvs();
		runCheDispatcher();
		
		// Stores the key of an active ITV_RECEIVE assignment in _unladenAgvLoadWaGkey;
		// assertCarryCheTimeFields compares against it later.
		checkActiveWorkAssignmentsForAgvs();

		// One ASC scheduler run per distinct origin block, as collected by getAscBlocksToSchedule.
		List<Serializable> blockGkeys = getAscBlocksToSchedule();
		for ( Serializable blockGkey : blockGkeys) {
			runAscScheduler(blockGkey);
		}
		runCheDispatcher();
		// Stores the fetch WA key and its first WI key, which checkWorkInstructions and the fetch
		// time assertions read at the very end.
		checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);
		waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED ,MAX_TESTCOMPLETION_TIME_SECS);		
		waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);		
		// A second dispatcher run after the unladen and fetch jobs complete is what lets the laden
		// AGV job be dispatched and sent.
		runCheDispatcher();
		waitForCheckListItem(CheckListItem.LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);		
		
		startHibernateAtYard1111();
		// This second pass finds the ITV_DELIVER assignment and sets _ladenWaGkey, which the order
		// assertion below and assertCarryCheTimeFields depend on.
		checkActiveWorkAssignmentsForAgvs();
		// Expects a DELIVER order for the carry CHE with the unit, the carry WI key and the
		// TRACKSIDE destination; the remaining optional values are left null.
		getEciAssertionHelper().assertAgvOrderEntered(
				_ladenWaGkey, _data.getCarryCheName(), "DELIVER", _data.getUnitId(),
				(Long) _data.getCarryWiGkey(), DEST_DOOR_TRACKSIDE, null, null, null, null, getWqNameFromWiGkey(_data.getCarryWiGkey()));
		endHibernate();
		
		waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		// The container is handed off and the put CHE written into move history before waiting for
		// laden completion.
		handleAgvUnloadedAtRgc();
		waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		checkWorkInstructions();

	}

	/**
	 * Returns true when any job claims the event. Work assignment events in PENDING_DISPATCH or
	 * UNKNOWN status always pass, because their keys are not yet known to any checklist; other WA
	 * events pass only when their key equals one of the four role keys recorded for the job, e.g.
	 * a SENT event whose key equals the LADEN_CARRY key. CHE events pass when the entity is the
	 * job's carry CHE; anything else falls back to isEventForTestUnit with the unit's key.
	 */
	private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
		boolean isOfInterest = false;
		for ( BaseCntrMoveTestData data : getDataList() ) {
			BasicRailLoadJobTestData testData = ( BasicRailLoadJobTestData )data;
			DispatchCheckList dispatchCheckList = getDispatchMap().get(testData);
			// The event's primary entity name is compared as a plain string.
			if ( "WorkAssignment".equals(inEvent.getPrimaryEntityName()) ) {
				if ( WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ||
						WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ) {
					isOfInterest = true;
				}
				if ( ! isOfInterest ) {
					Serializable waGkey = inEvent.getEntityPrimaryKey();
					isOfInterest = waGkey != null && ( waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
								waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
								waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
								waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT)) );
				}

			} else if ( "Che".equals(inEvent.getPrimaryEntityName()) ) {
				isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
				
			}
			// Returns on the first job that claims the event, so isOfInterest is never carried
			// into the next loop pass as true.
			if ( isOfInterest || isEventForTestUnit(inEvent, testData.getUyvGkey()) ) {
				return true;
			}
		} 
		return false;
	}

	@Override
	protected List<Serializable> getAscBlocksToSchedule()  {
		// Get the origin ASC block of each job and schedule each block once
		List<Serializable> blockGkeys = new ArrayList<Serializable>();
		startHibernateAtYard1111();

		BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
		List<String> blocksAlreadyHandled = new ArrayList<String>();
		for ( BaseCntrMoveTestData data : getDataList() ) {
			BasicRailLoadJobTestData testData = ( BasicRailLoadJobTestData )data;
			String originAscBlockName = testData.getOriginAscBlockName();
			if ( ! blocksAlreadyHandled.contains(originAscBlockName) ) {
				
				// The name is resolved in the STOWAGE_CONTAINERS bin context of the thread's yard
				// model, which is why the Yard1111 session is opened above.
				AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
				blockGkeys.add(originAscBlock.getAbnGkey());
				blocksAlreadyHandled.add(originAscBlockName);
			}
		}
		endHibernate();
		return blockGkeys;
	}
	
	@Override
	protected Serializable getAhtPoolToSchedule() {
		return _agvPoolGkey;
	}
	
	/**
	 * Only logs: for each job it reports the first pending WA of the carry CHE, or an UNASSIGNED
	 * line when none is found; nothing is asserted.
	 */
	private void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
		startHibernateAtYard1111();
		for ( BaseCntrMoveTestData data : getDataList() ) {
			Che che = data.getCarryChe();
			List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
			if ( was != null && ! was.isEmpty()) {
				WorkAssignment wa  = was.get(0);
				LOGGER.info(String.format(
						"Verified [WA=%s:%s:%s CHE=%s:%s]",
						wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
						wa.getWorkassignmentMovePurposeEnum().getKey(), che,
						che.getCheShortName()));

				continue;
			}
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", che,
					che.getCheShortName()));
		}
		endHibernate();

	}

	/**
	 * Logs the carry CHE's active WA and its first WI, and records keys by move purpose:
	 * ITV_DELIVER sets _ladenWaGkey only when the WA has work instructions, while ITV_RECEIVE sets
	 * _unladenAgvLoadWaGkey whether or not it has any. With no active WA it logs the carry WI's
	 * previous WI instead.
	 */
	private void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
		startHibernateAtYard1111();
		for ( BaseCntrMoveTestData data : getDataList() ) {
			BasicRailLoadJobTestData testData = (BasicRailLoadJobTestData) data;
			Che che = data.getCarryChe(); 
		  	WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
		  	if ( wa != null ) {
		  	    List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
		  	    WaMovePurposeEnum workassignmentMovePurposeEnum = wa.getWorkassignmentMovePurposeEnum();
		  	    if (wis != null && !wis.isEmpty()) {
		  	        LOGGER.info(String.format(
		  	                "Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]"
		  	                , wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey()
		  	                , wa.getWorkassignmentMovePurposeEnum().getKey(), che
		  	                , che.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));

		  	        if (WaMovePurposeEnum.ITV_DELIVER.equals(workassignmentMovePurposeEnum)) {
		  	        	_ladenWaGkey = wa.getWorkassignmentGkey();
		  	        }
		  	    } else {
		  	        LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
		  	                wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che,
		  	                che.getCheShortName(), "NONE", "NONE"));
		  	    }
				if (WaMovePurposeEnum.ITV_RECEIVE.equals(workassignmentMovePurposeEnum)) {
					_unladenAgvLoadWaGkey = wa.getWorkassignmentGkey();
				}
		  	    continue;
		  	}
		  	LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN",
		  			che, che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction() != null ? testData.getCarryWi().getPreviousWorkInstruction().describeWi() : "null previous work instruction", testData.getCarryWi().getWiUfv().getPrimaryEqId()));
		}
		endHibernate();

	}

	/**
	 * Chooses the fetch CHE for FETCH and the put CHE for any other role, then looks for its
	 * active WA with the given move purpose. A match is always stored in the _fetchAscLoad fields,
	 * taking the first WI key of that WA.
	 */
	private void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
		startHibernateAtYard1111();
		for ( BaseCntrMoveTestData data : getDataList() ) {
			BasicRailLoadJobTestData testData = (BasicRailLoadJobTestData) data;
			Che che = CheRole.FETCH.equals(inRole) ? testData.getFetchChe() : testData.getPutChe();
		  	WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);
		  	if ( wa != null ) {
		  		LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
						wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),che,
						che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction() != null ? testData.getCarryWi().getPreviousWorkInstruction().describeWi() : "null previous work instruction", testData.getCarryWi().getWiUfv().getPrimaryEqId()));
		  		_fetchAscLoadWaGkey = wa.getWorkassignmentGkey();
		  		_fetchAscLoadWiGkey = getControlFinder().findWorkInstructionKeysForWorkAssignment(wa)[0];
		      
		  		continue;
		  	}
		  	LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN",
		  			che, che.getCheShortName(), testData.getCarryWi().getPreviousWorkInstruction() != null ? testData.getCarryWi().getPreviousWorkInstruction().describeWi() : "null previous work instruction", testData.getCarryWi().getWiUfv().getPrimaryEqId()));
		}
		endHibernate();

	}

	/**
	 * Builds all state the scenario reads: the AGV pool and its key, the default job data (reset
	 * under the ECI user), a one-item data list, a fresh DispatchCheckList for each job, the ASC
	 * point of work owned by the pool in dispatch mode A4, and the rail yard layout.
	 */
	private void resetTestData() throws BizViolation {
		changeModelForYard1111("");
		
		startHibernateAtYard1111();
		ChePool agvPool = ControlTestUtils.findOrCreateChePool(CHE_POOL_NAME);
		_agvPoolGkey = agvPool.getPoolGkey();
		endHibernate();
		ControlTestUtils.setAhtPoolName(CHE_POOL_NAME);
		
		startHibernateWithEciUser();
		BasicRailLoadJobTestData data = BasicRailLoadJobTestData.getDefaultData();
		data.reset();
		// setTestData asserts that no data is set yet, so this method can only succeed once per
		// test instance.
		setTestData(data);
		endHibernate();

		startHibernateAtYard1111();
		List<BasicRailLoadJobTestData> dataList = new ArrayList<BasicRailLoadJobTestData>();
		dataList.add(data);
		setDataList(dataList);
		// Every data item gets its own empty checklist here; the event handlers rely on the map
		// holding an entry for each job.
		resetDispachMap();
		for( BaseCntrMoveTestData testData : getDataList() ) {
			getDispatchMap().put(testData, new DispatchCheckList());
		}
		PointOfWork ascPow = ControlTestUtils.findOrCreatePow("ASC", null);
		ascPow.updatePointofworkOwnerPool(agvPool);
		ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		endHibernate();

		startHibernateAtYard1111();
		ControlRailTestUtils.layoutRailYard();
		endHibernate();

	}

	/**
	 * For each job the unit is handed off at the carry AGV's last known position, then the put
	 * CHE's id and short name are written as put CHE on the carry WI and as fetch, carry and put
	 * CHE on the next WI; both WIs are saved so assertWiMvhsCheIdFields finds the put CHE on the
	 * carry WI.
	 */
	private void handleAgvUnloadedAtRgc() throws BizViolation, TimeoutException, InterruptedException {
		startHibernateAtYard1111();
		for ( BaseCntrMoveTestData data : getDataList() ) {
			BasicRailLoadJobTestData testData = (BasicRailLoadJobTestData) data;
			Che agv = testData.getCarryChe();
			LocPosition handOffPosition = agv.getCheLastKnownLocPos();
			Unit unit = testData.getCarryWi().getWiUfv().getUfvUnit();
			ControlRailTestUtils.handOffContainer(getName(), unit, handOffPosition, false, false);
			WorkInstruction carryWi = testData.getCarryWi();
			Che putChe = testData.getPutChe();
			// Record the put CHE in the move history of the carry and put WIs
			carryWi.updateMvhsPutCheIndex(putChe.getCheId());
			carryWi.updateMvhsPutCheId(putChe.getCheShortName());
			WorkInstruction putWi = testData.getCarryWi().getNextWorkInstruction();
			putWi.updateMvhsFetchCheIndex(putChe.getCheId());
			putWi.updateMvhsFetchCheId(putChe.getCheShortName());
			putWi.updateMvhsCarryCheIndex(putChe.getCheId());
			putWi.updateMvhsCarryCheId(putChe.getCheShortName());
			putWi.updateMvhsPutCheIndex(putChe.getCheId());
			putWi.updateMvhsPutCheId(putChe.getCheShortName());
			_hibernateApi.saveOrUpdate(carryWi);
			_hibernateApi.saveOrUpdate(putWi);
		}
		endHibernate();

	}

	/**
	 * The fetch and carry WIs must both be COMPLETE and the next WI's fetch EC state
	 * IMMINENT_MOVE; the fetch CHE name is read while the session is still open and passed to the
	 * time-field checks, which open their own ECI-user sessions.
	 */
	private void checkWorkInstructions() {
		startHibernateAtYard1111();
		WorkInstruction fetchWi = WorkInstruction.hydrate(_fetchAscLoadWiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, fetchWi.getWiMoveStage());
		WorkInstruction carryWi = _data.getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, carryWi.getWiMoveStage());
		WorkInstruction putWi = carryWi.getNextWorkInstruction();
		assertEquals(WiEcStateEnum.IMMINENT_MOVE, putWi.getWiEcStateFetch());
		String fetchCheName = _data.getFetchChe().getCheShortName();
		endHibernate();
		
		assertFetchCheTimeFields(fetchCheName, _fetchAscLoadWiGkey, _fetchAscLoadWaGkey);
		assertCarryCheTimeFields();
		assertWiMvhsCheIdFields();
		
	}
	
	@Override
	protected void assertFetchCheTimeFields(@NotNull String inFetchCheName, @NotNull Serializable inFetchWiGkey, @NotNull Serializable inFetchCheWaGkey) {
		startHibernateWithEciUser();
		WorkInstruction fetchWi = WorkInstruction.hydrate(inFetchWiGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		endHibernate();
	}
	
	/**
	 * Arrival and fetch-ready times are expected against the unladen AGV assignment, dispatch,
	 * completion and put-ready times against the laden assignment, and the fetch dispatch time
	 * against the fetch CHE and its WA. Each key comes from an earlier check step and is still -1
	 * if that step found no assignment.
	 */
	private void assertCarryCheTimeFields() {
		startHibernateWithEciUser();
		WorkInstruction carryWi = _data.getCarryWi();
		String fetchChe = _data.getFetchChe().getCheShortName();
		String carryChe = _data.getCarryChe().getCheShortName();
		
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryChe, 
				"AYCO", _unladenAgvLoadWaGkey);
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryChe, 
				"AYCO", _unladenAgvLoadWaGkey);
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryChe, 
				"DSPT", _ladenWaGkey);
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, ServicesMovesField.MVE_TIME_CARRY_CHE_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryChe, 
				"ARDR", _ladenWaGkey);
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryChe, 
				"ARDR", _ladenWaGkey);
		assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
		assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchChe, 
				"DSPT", _fetchAscLoadWaGkey);
				
		endHibernate();
	}
	
	/**
	 * The carry WI must name three CHEs (the fetch CHE, the carrying AGV and the put CHE written
	 * in handleAgvUnloadedAtRgc), while the fetch WI names the fetch CHE in all three roles.
	 */
	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction fetchWi = WorkInstruction.hydrate(_fetchAscLoadWiGkey);
		WorkInstruction carryWi = _data.getCarryWi();
		String fetchCheName = _data.getFetchChe().getCheShortName();
		String carryCheName = _data.getCarryChe().getCheShortName();
		String putCheName = _data.getPutChe().getCheShortName();
		
		assertMoveHistoryCheId(carryWi, fetchCheName, carryCheName, putCheName);
		assertMoveHistoryCheId(fetchWi, fetchCheName, fetchCheName, fetchCheName);
		
		endHibernate();
	}
	
	/**
	 * Stages of each role's job, in the order the scenario expects them. markEventReceived is
	 * given one item per role in the order unladen carry, fetch, laden carry, put, with null where
	 * a role has no such stage.
	 */
	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		UNLADEN_JOBS_PREDISPATCHED_TO_AGV,
		UNLADEN_JOBS_DISPATCHED_TO_AGV,
		UNLADEN_JOBS_INITIALIZED,
		UNLADEN_JOBS_SENT,
		UNLADEN_JOBS_ACCEPTED,
		UNLADEN_JOBS_ARRIVED,
		UNLADEN_JOBS_COMPLETED,
		FETCH_JOBS_DISPATCHED_TO_ASC,
		FETCH_JOBS_INITIALIZED,
		FETCH_JOBS_SENT,
		FETCH_JOBS_ACCEPTED,
		FETCH_JOBS_LIFTED,
		FETCH_JOBS_COMPLETED,
		LADEN_JOBS_DISPATCHED_TO_AGV,
		LADEN_JOBS_INITIALIZED,
		LADEN_JOBS_SENT,
		LADEN_JOBS_ACCEPTED,
		LADEN_JOBS_ARRIVED,
		LADEN_JOBS_COMPLETED,
		PUT_JOBS_DISPATCHED_TO_ASC,
		PUT_JOBS_INITIALIZED,
		PUT_JOBS_SENT,
		PUT_JOBS_ACCEPTED,
		PUT_JOBS_LIFTED,
		PUT_JOBS_COMPLETED,
		PUT_JOBS_COMPLETED_ACK
	}

	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
		// Written at debug level, so it is suppressed while the static block keeps this logger at
		// INFO.
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		if (!isEventOfInterest(inEvent)) {
			return;
		}

		ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

		// A job step state field is what marks an event as coming from a CHE.
		boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
		Serializable cheActiveWaKey = null;
		if ( isEventForChe ) {
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			// Without the CHE's active WA there is no key to attribute an arrival to, so the event
			// is dropped on a lookup error or a null result.
			cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
            if ( messageCollector.hasError() ) {
                return;
            }
            if ( cheActiveWaKey == null ) {
                return;
            }
        }
        // Only PENDING_DISPATCH and UNKNOWN events get past its first check; these carry no status
        // stage below.
        checkForDispatchEvent(inEvent);
		// Example: a COMPLETED event for the key recorded as FETCH is passed with the four
		// COMPLETED items, one per role.
		WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if ( WaStatusEnum.SENDING.equals(statusChange) ) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_INITIALIZED, CheckListItem.FETCH_JOBS_INITIALIZED, CheckListItem.LADEN_JOBS_INITIALIZED, CheckListItem.PUT_JOBS_INITIALIZED);
        } else if (WaStatusEnum.SENT.equals(statusChange)) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_SENT, CheckListItem.FETCH_JOBS_SENT, CheckListItem.LADEN_JOBS_SENT, CheckListItem.PUT_JOBS_SENT);
        } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_ACCEPTED, CheckListItem.FETCH_JOBS_ACCEPTED, CheckListItem.LADEN_JOBS_ACCEPTED, CheckListItem.PUT_JOBS_ACCEPTED);
        } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
			markEventReceived(inEvent.getEntityPrimaryKey(), CheckListItem.UNLADEN_JOBS_COMPLETED, CheckListItem.FETCH_JOBS_COMPLETED, CheckListItem.LADEN_JOBS_COMPLETED, CheckListItem.PUT_JOBS_COMPLETED);
        }
		// CARRY_UNDERWAY on a WI is reported against the WI's work assignment as lifted, for the
		// fetch and put roles only.
		if ( wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
			markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, CheckListItem.FETCH_JOBS_LIFTED, null, CheckListItem.PUT_JOBS_LIFTED);
		}
		if ( cheActiveWaKey != null ) {
			// ATROWTOCOLLECTCNTR counts as the unladen arrival and ATRAILTODROPCNTR as the laden
			// arrival, both keyed by the CHE's active WA.
			if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
			} else if (CheJobStepStateEnum.ATRAILTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, null, null, CheckListItem.LADEN_JOBS_ARRIVED, null);
			}
		}
		checkForPutJobsCompletedAck(inEvent);
	}
	
	/**
	 * Only an acknowledged ECS update whose ECI event type is ASC order completed counts. A job's
	 * PUT item is marked when the event key equals its put WA key and the item is not yet marked;
	 * the overall item is set only when something new was marked and every job has it. With one
	 * job, the first matching ack sets both, and a repeated ack marks nothing.
	 */
	private void checkForPutJobsCompletedAck(BaseBusEvent inEvent) {
		Serializable primaryKey = inEvent.getEntityPrimaryKey();
		if ( primaryKey == null ) {
			return;
		}
		if ( BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && 
				BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)) ) {
			CheRole role = CheRole.PUT;
			BaseAutoJobExecutionTestCase.ICheckListItem item = CheckListItem.PUT_JOBS_COMPLETED_ACK;
			boolean needCheckJobs = false;
			for ( BaseCntrMoveTestData data : getDataList() ) {
				DispatchCheckList checklist = getDispatchMap().get(data);
				if ( primaryKey.equals(checklist.getWaKey(role)) && ! checklist.isMarked(role, item) ) {
					checklist.markItem(role, item);
					needCheckJobs = true;
				}
				LOGGER.info(
						"JobEvent: Item State["
								+ "key=" + checklist.getWaKey(role)
								+ " role=" + role
								+ " item=" + item
								+ " value=" + checklist.isMarked(role, item)
								+ "]");
	
			}
			if ( needCheckJobs && itemMarkedForAllJobs(role, item) ) {
				markCheckListItem(item);
			}
				
		}
	}
	/**
	 * Reads the WA's status, move purpose and CHE gkey, attaches the WA's WI keys under a local
	 * metafield and lets each job claim the assignment by role.
	 */
	private void checkForDispatchEvent(@NotNull BaseBusEvent inEvent) {
		if ( ! WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) && 
				! WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))
			return;

		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(), 
				new String[] { 
					ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(), 
					ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
					ControlCompoundField.WA_CHE_GKEY.getQualifiedId() 
					});
		// No value object means the assignment could not be read, so no role is recorded.
		if ( waVao == null ) {
			return;
		}
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
		waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
		
		for ( BaseCntrMoveTestData data : getDataList() ) {
			processDispatchEvent(waVao, (BasicRailLoadJobTestData) data);
		}
	}

	/**
	 * Role rules: a TRANSFER_OUT WA on the job's fetch CHE becomes FETCH and a TRANSFER_IN WA on
	 * its put CHE becomes PUT. A WA whose WIs include the carry WI becomes UNLADEN_CARRY for
	 * ITV_RECEIVE or LADEN_CARRY for ITV_DELIVER; an empty WI list ends the method before any rule
	 * is applied.
	 */
	private void processDispatchEvent(@NotNull ValueObject inWaVao, BasicRailLoadJobTestData inData) {
		List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
		if ( wiGkeys == null || wiGkeys.isEmpty() ) {
			return;
		}
		DispatchCheckList dispatchCheckList = getDispatchMap().get(inData);

		Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
		if ( inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey) && WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose) ) {
			dispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
			dispatchCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED_TO_ASC);
		}
		if ( inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey) && WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose) ) {
			dispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
			dispatchCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED_TO_ASC);
		}
		if ( wiGkeys.contains(inData.getCarryWiGkey()) ) {
			if ( WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose) ) {
				dispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
				// PENDING_DISPATCH marks the pre-dispatch stage and UNKNOWN the dispatch stage;
				// any other status records the key without marking.
				if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
					dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED_TO_AGV);
				} else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
					dispatchCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED_TO_AGV);
				}
				// Fetch, laden carry and put get the TBD_GKEY placeholder here, so each
				// ITV_RECEIVE event for the carry WI replaces any key those roles already held.
				dispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
				dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
				dispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
	
			} else if ( WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose) ) {
				dispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
				dispatchCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED_TO_AGV);
			}
		}
		for ( CheRole role : CheRole.values() ) {
			LOGGER.info(
					"DispatchEvent: Item State["
							+ "key=" + dispatchCheckList.getWaKey(role)
							+ " role=" + role
							+ "]");
		}
		
	}

	/**
	 * Accepts data only once per instance, clears the stand-alone flag, resets the checklist and
	 * starts a timer interval at the moment the data is set.
	 */
	public void setTestData(BasicRailLoadJobTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	public BasicRailLoadJobTestData getTestData() {
		return _data;
	}
	
	@Override
	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}

	private BasicRailLoadJobTestData _data;
	/**
	 * Work assignment and WI keys captured during the check steps; each stays -1 until its step
	 * finds a match, and the final assertions then look up -1.
	 */
	private Serializable _ladenWaGkey = -1;
	private Serializable _unladenAgvLoadWaGkey = -1;
	private Serializable _fetchAscLoadWaGkey = -1;
	private Serializable _fetchAscLoadWiGkey = -1;
	private Serializable _agvPoolGkey;

	private static final String YARD_MODEL_CODE = "45002F";

	private static final String CHE_POOL_NAME = "AGVRAIL";
	private static final String DEST_DOOR_TRACKSIDE = "TRACKSIDE";
    /**
     * Seconds allowed for each checklist wait.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 150;
	/**
	 * Metafield that carries the WI key list inside the WA value object from checkForDispatchEvent
	 * to processDispatchEvent.
	 */
	private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
	
	private static final Logger LOGGER = Logger.getLogger( BasicRailLoadIntegrationSaTestSuite.class );
	static {
		// INFO is forced when the class loads, so the class's own debug line stays silent while
		// its info lines are written.
		LOGGER.setLevel( Level.INFO );
	}

}
