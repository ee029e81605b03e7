/*
 * Runs one end-to-end truck visit through a live DTLS ECI. It builds a visit with five container
 * transactions spread over an automated exchange lane and a manual one, then, for each exchange
 * area, feeds simulated inbound DTLS events per transaction and waits for checklist items that the
 * bus event callbacks mark. Afterwards it checks the units, work instructions, CHE states and the
 * ordered list of outbound DTLS requests captured during the run. `_tvData` is built in
 * `resetTestData` and read by every later step. `_currentTranData` is set by `performTestScenario`
 * and read by the event callbacks, so events are matched to the transaction being driven.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.ProgressTruckVisitRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TruckPosition;
import com.talbero.control.beans.dtls.TruckVisitCompleted;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.TestTruckTransaction;
import com.talbero.control.data.TestTruckTransactionDelivery;
import com.talbero.control.data.TestTruckTransactionReceival;
import com.talbero.control.data.TestTruckVisit;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.atoms.TranSubTypeEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DtlsTruckScenariosIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase implements DtlsXmlNames {

	public DtlsTruckScenariosIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
	
	public void testTruckJobExecution() throws Exception {
		// Called before the try block, so if this throws, the finally block that restores the
		// client object is never entered.
		failIfNoDtlsEci();
		try {
			// Setup: Remove any prior test data
			purgeTestData();
			sleep(2);
			// Setup: Install a listener for outbound DTLS messages
			startOutboundDtlsMessageCapture();
			// Setup: We don't need to capture ContainerUpdateRequests
			doNotCapture(ContainerUpdateRequest.class);
			// Setup: Start listening for the initial AddContainerMoveRequest
			listenForOutboundMsg(AddContainerMoveRequest.class);
			// Setup: Reset the test data
			resetTestData();
			// If we have an automated exchange, wait for the initial AddContainerMove DTLS message(s) and pause briefly
			if (_tvData.needsAutomatedHandling()) {
				// The listener was registered before `resetTestData` created the transactions, so
				// a request emitted during creation is still caught here; 5 is passed as the wait
				// limit.
				waitForOutboundMsg(AddContainerMoveRequest.class, 5);
				sleep(2);
			}
			// Now set DTLS client MuleTestComponent
			useMuleTestComponent(this, true);
			// Mark the "ingate" stage as done
			_tvData.stageDone("ingate");
			// Get the data for the first exchange and process it...
			_tvData.setNextExchangeArea();
			// Each pass handles the transactions of one exchange area. The loop ends when
			// `setNextExchangeArea` leaves no current lane, so the arrive-and-process steps always
			// follow a successful advance.
			while (_tvData.getCurrentExchangeAreaLane() != null) {
				// Arrive at the exchange
				_tvData.arriveTruckAtTp();
				// Process the test data, which also triggers execution of work instructions
				performTestScenario();
				// Get the data for the next exchange and process it....  
				_tvData.setNextExchangeArea();
			}
			// Submit all truck visit transactions to {outgate}
			for (TestTruckTransaction tran : _tvData.getTranDataList()) {
				// Every transaction, including the one that got no inbound events, is submitted
				// before the visit's outgate stage is marked done.
				tran.submitTransaction("outgate");
			}
			// Mark the truck visit {outgate} stage done
			_tvData.stageDone("outgate");
			// Perform final verification
			verifyTestOutcome();
		} finally {
			// Restore the virtual channel client object for default ECI operation
			useMuleTestComponent(this, false);
		}
	}
	
	/**
	 * Removes old test data, if any 
	 */
	@Override
	protected void purgeTestData() {
		// Purging runs in its own Hibernate session, which is ended before any test data is
		// created.
		startHibernateWithEciUser();
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllWorkQueues();
		// Cancel all active truck visit details
		for (com.talbero.road.business.model.TruckVisitDetails tv : com.talbero.road.business.model.TruckVisitDetails.findTVActive()) {
			// Cancels every truck visit still active from earlier runs, together with its
			// transactions, so they cannot compete with the new visit.
			tv.cancelTruckVisitAndTransactions();
		}
		endHibernate();
	}
	
	/**
	 * Reset the test data. Creates TV and transaction(s).
	 */
	protected void resetTestData() throws BizViolation {
		int testId = 200;
		// The test id seeds five container ids, one per transaction: `ctrIds[0]` to `ctrIds[3]`
		// for the receivals and deliveries, `ctrIds[4]` for the fifth transaction.
		String[] ctrIds = DtlsControlTestUtils.getCtrIds(testId, 5);
		String ctr20ftType = "2200";
		// blockId, isAutomated
		String[] astrBlockId = {"A", String.valueOf(true)};
		// Each pair holds an id and an automated flag kept as a string; the setup calls parse the
		// flag back with `Boolean.valueOf`, so "true" gives an automated block.
		String[] mstrBlockId = {"M", String.valueOf(false)};
		// The parts are read later as AreaID, LaneID, BayID and Tier. For example, this receival
		// slot gives A, 002, 005 and 1 in the expected AddContainerMoveRequest.
		PositionParts astrYardPosRE = new PositionParts(new String[] {astrBlockId[0], "002", "005", "1"});
		PositionParts astrYardPosDI = new PositionParts(new String[] {astrBlockId[0], "002", "007", "1"});
		PositionParts mstrYardPosRE = new PositionParts(new String[] {mstrBlockId[0], "001", "003", "1"});
		PositionParts mstrYardPosDI = new PositionParts(new String[] {mstrBlockId[0], "001", "001", "1"});
		String[] astrAreaLane = {"LS", "003", String.valueOf(true)};
		// Each entry holds an area, a lane number and an automated flag; the full lane id is area
		// plus lane, for example "RS" + "002" = "RS002".
		String[] mstrAreaLane = {"RS", "002", String.valueOf(false)};
		// cheName, isAutomated
		String astrChe[] = {"ASTR001", String.valueOf(true)};
		String mstrChe[] = {"MSTR001", String.valueOf(false)};
		// Create test transaction data objects -- alternate Automated/NonAutomated
		_tvData = new TestTruckVisit("DTLS" + testId, "CH60", 3, null, "set-by-other-event", "ROAD_SC_QUEUE");
		// Receivals and deliveries alternate between the manual M block on lane RS002 and the
		// automated A block on lane LS003, each with the matching CHE.
		TestTruckTransaction mstrRecvData = new TestTruckTransactionReceival(ctrIds[0],TranSubTypeEnum.RE, ctr20ftType, DoorDirectionEnum.AFT, 1, mstrYardPosRE, mstrAreaLane, mstrChe[0]);
		TestTruckTransaction astrRecvData = new TestTruckTransactionReceival(ctrIds[1], TranSubTypeEnum.RE,ctr20ftType, DoorDirectionEnum.AFT, 3, astrYardPosRE, astrAreaLane, astrChe[0]);
		TestTruckTransaction astrDlvrData = new TestTruckTransactionDelivery(ctrIds[2], TranSubTypeEnum.DI, ctr20ftType, DoorDirectionEnum.AFT, 3, astrYardPosDI, astrAreaLane, astrChe[0]);
		TestTruckTransaction mstrDlvrData = new TestTruckTransactionDelivery(ctrIds[3], TranSubTypeEnum.DI, ctr20ftType, DoorDirectionEnum.AFT, 1, mstrYardPosDI, mstrAreaLane, mstrChe[0]);
		// Unlike the other four, this transaction is built without a yard position, exchange lane
		// or CHE.
		TestTruckTransaction tcData = new TestTruckTransaction(ctrIds[4], TranSubTypeEnum.TC, ctr20ftType, DoorDirectionEnum.AFT, 5);
		_tvData.addTranData(mstrRecvData);
		_tvData.addTranData(astrRecvData);
		_tvData.addTranData(astrDlvrData);
		_tvData.addTranData(mstrDlvrData);
		_tvData.addTranData(tcData);
		// Hibernate - purge old test data and setup static test data. Note: The transaction data is setup with a separate hibernate session for each transaction.
		startHibernateWithEciUser();
		// Setup gate
		DtlsControlTestUtils.setupTestGate();
		// Configure test truck transfer points, CHEs and blocks
		DtlsControlTestUtils.setupTruckExchangeArea(astrYardPosRE.getPart(0), astrAreaLane[0], astrAreaLane[0]+astrAreaLane[1], Boolean.valueOf(astrAreaLane[2]));
		DtlsControlTestUtils.setupTruckExchangeArea(mstrYardPosRE.getPart(0), mstrAreaLane[0], mstrAreaLane[0]+mstrAreaLane[1], Boolean.valueOf(mstrAreaLane[2]));
		DtlsControlTestUtils.setupRoadChe(astrChe[0], Boolean.valueOf(astrChe[1]));
		DtlsControlTestUtils.setupRoadChe(mstrChe[0], Boolean.valueOf(mstrChe[1]));
		DtlsControlTestUtils.setBlockAutomated(astrBlockId[0], Boolean.valueOf(astrBlockId[1]));
		DtlsControlTestUtils.setBlockAutomated(mstrBlockId[0], Boolean.valueOf(mstrBlockId[1]));
		// Purge old transaction test data
		for (TestTruckTransaction tranData :_tvData.getTranDataList()) {
			// Removes any unit left with the same container id, so reruns with test id 200 do not
			// collide.
			ControlTestUtils.purgeUnit(tranData.getUnitId());
		}
		endHibernate();
		// Create truck visit instance and all transactions
		startHibernateWithEciUser();
		// The visit is created and its session ended before any transaction is created, because
		// each transaction is attached to `_tvData.getTv()`.
		_tvData.createTruckVisit();
		endHibernate();
		for (TestTruckTransaction tranData : _tvData.getTranDataList()) {
			startHibernateWithEciUser();
			tranData.createTransaction(_tvData.getTv());
			endHibernate();
		}
	}
	
	/**
	 * During Setup, all transactions for this TV were created, so now get each one in turn and run it.
	 */
	@Override
	protected void performTestScenario() throws Exception {
		// Pulls transactions one at a time for the current exchange area until none remain;
		// transactions of other areas wait for a later pass of the outer loop.
		for (TestTruckTransaction data = _tvData.getNextTransactionDataForExchangeArea(); 
				data != null; 
				data = _tvData.getNextTransactionDataForExchangeArea()) {
			LOGGER.info("Start performTestScenario for "+data);
			// Set before any event is injected, so `evaluateEventChecklist` credits the bus events
			// to this transaction. It keeps the last value after the loop ends.
			_currentTranData = data;
			if (data.isDelivery()) {
				performDeliveryScenario(data);
			} else if (data.isReceival()) {
				performReceivalScenario(data);
			}
			LOGGER.info("Finish performTestScenario for "+data);
		}
	}
	
	/**
	 * Drives a delivery: accept, pick from the yard slot, ground onto the truck chassis, complete.
	 * Each step waits up to `MAX_TESTCOMPLETION_TIME_SECS` for the checklist item raised by the
	 * matching bus event.
	 */
	private void performDeliveryScenario(TestTruckTransaction inData) throws Exception{
		// ACCEPTED
		resetCheckList();
		// A PROCESSING status with the work instruction gkey as the move id is expected to raise
		// the ACCEPTED work assignment status, which `markedSomeAhtCheckListItem` maps to
		// `AHT_JOB_ACCEPTED`.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				inData.getCheName(), 
				ContainerMoveStatusEnum.PROCESSING, 
				String.valueOf(inData.getWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(inData.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		// PICKED
		LOGGER.info("Picking from yard "+inData.getUnitId());
		// The pick is reported at the container's yard slot with SOUTH as the given direction; the
		// receival grounds with NORTH instead.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.PICKED, 
				inData.getCheName(), 
				DtlsInboundTestMessageFactory.createContainerWithIsoId(inData.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inData.getYardPosParts().getParts(), 
																			CardinalDirectionEnum.SOUTH)));
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);
		// Between pick and ground, the flag must still be unset and is then set to true, in its
		// own session so the change is committed before the grounding event arrives.
		startHibernateWithEciUser();
		WorkInstruction wi = inData.getWi();
		assertNull(wi.getWiIsN4ToCompleteMove());
		wi.updateWiIsN4ToCompleteMove(true);
		endHibernate();
		// GROUNDED
		LOGGER.info("Grounding to truck "+inData.getUnitId());
		// The grounding position is the truck chassis, built from the visit's license and chassis,
		// the transaction's lane and position on the truck, and a direction converted from
		// `EXCH_AREA_DIRECTION`.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.GROUNDED, 
				inData.getCheName(), 
				DtlsInboundTestMessageFactory.createContainerWithIsoId(inData.getUnitId()),
				DtlsInboundTestMessageFactory.createChassisPosition(_tvData.getLicenseNbr(), 
																	inData.getExchangeAreaId(),
																	inData.getExchangeLaneId(), 
																	_tvData.getChassisId(), 
																	inData.getCtrLengthFt(), 
																	inData.getPositionOnTruck(), 
																	DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))));
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);
		// COMPLETED
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				inData.getCheName(),
				ContainerMoveStatusEnum.COMPLETED,
				String.valueOf(inData.getWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(inData.getUnitId())));
		// Marked only when an ECS update acknowledgement carries the AGV order completed event
		// type.
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		// Asserts over the checklist items marked since `resetCheckList` at the start of this
		// scenario.
		reportAndAssertCheckList();
	}
	
	/**
	 * Mirror of the delivery scenario: the pick is reported on the truck chassis and the grounding
	 * at the yard slot.
	 */
	private void performReceivalScenario(TestTruckTransaction inData) throws Exception{
		// ACCEPTED
		resetCheckList();
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				inData.getCheName(), 
				ContainerMoveStatusEnum.PROCESSING, 
				String.valueOf(inData.getWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(inData.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		// PICKED
		LOGGER.info("Picking from truck "+inData.getUnitId());
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.PICKED, 
				inData.getCheName(), 
				DtlsInboundTestMessageFactory.createContainerWithIsoId(inData.getUnitId()),
				DtlsInboundTestMessageFactory.createChassisPosition(_tvData.getLicenseNbr(), 
																	inData.getExchangeAreaId(),
																	inData.getExchangeLaneId(),
																	_tvData.getChassisId(), 
																	inData.getCtrLengthFt(), 
																	inData.getPositionOnTruck(), 
																	DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))));
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);
		startHibernateWithEciUser();
		WorkInstruction wi = inData.getWi();
		// The same ordering rule as for deliveries: the flag is checked and set only after the
		// pick is confirmed.
		assertNull(wi.getWiIsN4ToCompleteMove());
		wi.updateWiIsN4ToCompleteMove(true);
		endHibernate();
		// GROUNDED
		LOGGER.info("Grounding to yard "+inData.getUnitId());
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.GROUNDED, 
				inData.getCheName(), 
				DtlsInboundTestMessageFactory.createContainerWithIsoId(inData.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
						inData.getYardPosParts().getParts(), 
						CardinalDirectionEnum.NORTH)));
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);
		// COMPLETED
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				inData.getCheName(),
				ContainerMoveStatusEnum.COMPLETED,
				String.valueOf(inData.getWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(inData.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		reportAndAssertCheckList();
	}

	/**
	 * Verify truck visit details completed with expected transactions and containers.
	 */
	@Override
	protected void verifyTestOutcome() throws BizViolation {
		// One session spans all checks because they load work assignments, work instructions, UFVs
		// and CHEs.
		startHibernateWithEciUser();
		for ( TestTruckTransaction data :  _tvData.getTranDataList()) {
			// Through transactions are skipped here, and only here; the chassis checks further on
			// still cover them.
			if (!data.isThrough()) {
				data.checkWorkAssignment();
				// The same CHE name is passed for all three CHE id arguments, since each
				// transaction has a single CHE doing the whole move.
				assertMoveHistoryCheId(data.checkWorkInstruction(), data.getCheName(), data.getCheName(), data.getCheName());
				data.checkUnitFacilityVisit();
				// If a receival, should have the ecsUnitReference == the UFV GUID, if automated
				if (data.isReceival()) {
					UnitFacilityVisit ufv = data.getUfv();
					// For an automated receival, the ECS unit reference must equal the GUID
					// derived from the UFV; for a manual one it must stay null.
					if (data.isExchangeAutomated()) {
						assertEquals(DtlsTransformerUtils.generateGuidForUfv(ufv), ufv.getUfvEcsUnitReference());
					} else {
						assertNull("EcsUnitReference not set or manual move", ufv.getUfvEcsUnitReference());
					}
				}
				checkEcEvents(data);
			}
		}
		checkChes();
		checkEciRequests();
		endHibernate();
	}

	private void checkEcEvents(TestTruckTransaction inData)	{
		// Uses the work assignment gkey that was recorded when the DISPATCHED checklist item was
		// marked.
		checkAstrEvents(inData.getCheName(), inData.getWaGkey(), inData.getUnitId(), inData.isDelivery());
		reportUncheckedEcEvents(inData.getUnitId());
	}
	
	private void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId, boolean inDlv) {
		// Every move must show the first, IDLE and CMPL events. The middle pair depends on
		// direction: ETRW and LTGD for a delivery, ETGD and LTRW for a receival.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		if (inDlv) {
			assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "LTGD", inWaGkey, inUnitId, true);
		} else {
			assertEcEvent(inCheName, "ETGD", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
		}											   
		assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
	}
	
	private void checkChes() {
		for (Che che : _tvData.getCheSet()) {
			// Every CHE used by the visit must be back in the IDLE job step state.
			assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		}
	}
	
	/**
	 * Verification of ECI to DTLS messages.
	 */
	protected void checkEciRequests() {
		_dtlsRequests.log();
		// A visit without automated handling must produce no DTLS requests at all.
		if (!_tvData.needsAutomatedHandling()) {
			_dtlsRequests.assertRequestCount(0);
			return;
		}
		// Each `assertRequestSent` uses the next index, so requests are checked in send order. For
		// example, with two automated transactions, one of them a delivery, the indices run 0
		// created, 1 and 2 add, 3 ready, 4 update, 5 completed, and the final count must be 6.
		int nextReqIndex = 0;

		// ProgressTruckVisitRequest: truck visit created
        _dtlsRequests.assertRequestSent(nextReqIndex++)
                     	.assertRootType(ProgressTruckVisitRequest.class)
                     		.assertTypeInstance("TruckVisit", TruckVisitCreated.class)
                     		.assertElement("TruckIdentification").assertValue(_tvData.getLicenseNbr()).up()
                     		.assertElement("TruckVisitID").assertValue(_tvData.getTvGkey());

		// Overwritten by each automated transaction, so the ready-for-operation check uses the
		// last one's area and lane; all automated transactions must therefore share one exchange
		// area.
		String exchAreaId = null;
		String exchLaneId = null;
		int toTruckCount = 0;
		int onTruckCount = 0;

		// Reset tran data validation flags
		_tvData.resetTranDataValidation();
		// For each automated transaction, verify the AddContainerMoveRequest message -- and tally for ProgressTruckVisitRequest handling.
		for (TestTruckTransaction data : _tvData.getTranDataList()) {
			if (!data.isExchangeAutomated()) {continue;}
			data.setNeedsValidation(true);
			// get some data...
			WorkInstruction wi = data.getWi();
			WorkQueue wq = wi.getWiWorkQueue();
			// count how many to and on truck
			toTruckCount += (data.isToTruck() ? 1 : 0);
			onTruckCount += (data.isOnTruck(true) ? 1 : 0);
			// get common exchange area
			exchAreaId = data.getExchangeAreaId();
			exchLaneId = data.getExchangeLaneId();
		        // One AddContainerMoveRequest per automated transaction, in list order, keyed by
		        // the work instruction gkey.
		        _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
		        	.assertElement("ContainerMove")
			        	.assertElement("ContainerMoveID").assertValue(wi.getWiGkey()).up()
			        	.assertTypeInstance("Target", SingleTarget.class);
		        // The helper returns positioned inside HandlingPosition; the following `up()` goes
		        // back to the ContainerMove level.
		        assertHandlingPosition(data, _dtlsRequests).up()
		        		.assertTypeInstance("ContainerID", ContainerID.class)
		        			.assertAttribute("ISOID",data.getUnitId()).up()
		        		.assertElement("SequencingInformation")
		        			.assertAttribute("Sequence",String.valueOf(wi.getWiSequence()))
		        			.assertAttribute("QueueID",wq.getWqName())
		        			.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up()
		        		.up()// up to ContainerMove
		        	.assertElement("MoveType")
		        	.assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
		        	.assertElement("MoveSequenceIdentifier")
		        	.assertValue(String.valueOf(wi.getWiMoveNumber()));
		}
		
		// ProgressTruckVisitRequest: TV is ready for operations at the xfer point
        _dtlsRequests.assertRequestSent(nextReqIndex++)
            		.assertRootType(ProgressTruckVisitRequest.class)
            		.assertTypeInstance("TruckVisit", TruckVisitReadyForOperation.class)
            		.assertElement("TruckIdentification").assertValue(_tvData.getLicenseNbr()).up()
            		.assertElement("TruckVisitID").assertValue(_tvData.getTvGkey()).up()
            		.assertTypeInstance("TransferPoint", TransferPointLane.class)
            			.assertElement("AreaID").assertValue(exchAreaId).up()
            			.assertElement("LaneID").assertValue(exchLaneId).up()
            			.up();
		// Truck has containers TO truck
		if (toTruckCount > 0) {
			// `save` marks the position inside the ready-for-operation request, and each `restore`
			// returns there, so every indexed ContainerToTruck lookup starts from the same parent.
			// `idx` counts only to-truck transactions.
			_dtlsRequests.save();
			int idx = 0;
			for (TestTruckTransaction data : _tvData.getTranDataList()) {
				if (data.isToTruck()) {
					_dtlsRequests.restore()
						.assertElement("ContainerToTruck",idx++)
							.assertElement("ContainerGUID").assertAttribute("GUID", "set-by-other-event").up()
							.assertElement("ContainerID").assertAttribute("ISOID", data.getUnitId()).up();
				}
			}
			// Leaves the last ContainerToTruck element before TruckInformation is looked up.
			_dtlsRequests.up();
		}
		// TruckInformation
		_dtlsRequests.assertElement("TruckInformation")
				.assertElement("Chassis")
					.assertAttribute("Length", DtlsTransformerUtils.convertTeuToChassisLength(Integer.valueOf(_tvData.getChassisTotalLengthTeu())).value());
		// Specific Chassis POC's
		int pocCount = _dtlsRequests.save().getChildrenCount();
		String pot;
		for (int i=0; i< pocCount; i++) {
			boolean hasContainer;
			pot = _dtlsRequests.restore().assertElement("PositionOnChassisDefinition",i).getCurrentAttributeValue("ID");
			// A definition with child elements holds a container; this flag, with the position ID,
			// picks the matching transaction.
			hasContainer = _dtlsRequests.getChildrenCount() > 0;
			TestTruckTransaction data = _tvData.findTranDataByPot(Integer.valueOf(pot), hasContainer);
			// if found test data and the test data specifies a container, verify data
			if (data == null) {
				fail("Expected to find TranData for pot = "+pot);
			} else if (hasContainer) {
				assertTrue("Expect container for receival/through", data.isReceival() || data.isThrough());
				// A through container's GUID is derived from its truck transaction, and a
				// receival's from its UFV.
				String guid = data.isThrough() ? DtlsTransformerUtils.generateGuidForTruckTransaction(data.getTransaction()) : DtlsTransformerUtils.generateGuidForUfv(data.getUfv());
	            _dtlsRequests.assertAttribute("ID", data.getPositionOnTruck())
							.assertAttribute("Length", DtlsTransformerUtils.convertNomLengthToStackLength(data.getTransaction().getTranEqoEqLength(), LOGGER).value())
						.assertElement("Container")
							.assertElement("GUID").assertAttribute("GUID", guid).up()
							.assertElement("ID").assertAttribute("ISOID", data.getUnitId()).up()
							.assertElement("ISOCode").up()
							.assertElement("Length").up()
							.assertElement("Height").up()
							.assertElement("Width").up()
							.assertElement("Weight").up();
						// Receivals must be tagged EXPORT and carry the N4UfvGkey custom
						// attribute; through containers are tagged RESTOW.
						if (data.isReceival()) {
			                _dtlsRequests.assertElement("Metadata")
			                			.assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.EXPORT.value()).up()
			                			.assertElement("CustomAttribute").assertAttribute("Key","N4UfvGkey").up();
						} else if (data.isThrough()) {
							_dtlsRequests.assertElement("Metadata")
									.assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.RESTOW.value()).up();
						}
					data.setValidated(true);
			} else {
				// An empty position is valid only for a delivery, whose container is not yet on
				// the truck.
				assertTrue("Expect no container for delivery", data.isDelivery());
					_dtlsRequests.assertAttribute("ID", data.getPositionOnTruck())
							.assertAttribute("Length", DtlsTransformerUtils.convertNomLengthToStackLength(data.getTransaction().getTranEqoEqLength(), LOGGER).value())
							.up();
					data.setValidated(true);
			}
		}
		// Fails if any transaction flagged earlier was never matched to a position definition.
		_tvData.assertAllTranDataValidated();
		_dtlsRequests.restore().up(); // out of TruckInformation

		// delivery transaction(s)
		for (TestTruckTransaction data : _tvData.getTranDataList()) {
			// UpdateContainerMoveRequests come after the ready message, one per automated
			// delivery, in list order.
			if (data.isDelivery() && data.isExchangeAutomated()) {
				// get some data...
				WorkInstruction wi = data.getWi();
				WorkQueue wq = wi.getWiWorkQueue();
                _dtlsRequests.assertRequestSent(nextReqIndex++)
                				.assertRootType(UpdateContainerMoveRequest.class)
                				.assertElement("ContainerMove")
	        						.assertElement("ContainerMoveID").assertValue(data.getWiGkey()).up()
	        						.assertTypeInstance("Target", SingleTarget.class)
                					.assertTypeInstance("HandlingPosition", ChassisPosition.class).assertNoAttribute("Tentative")
                					.assertElement(ELM_CHASSIS_COMBINATION)
		        						.assertElement(ELM_EQUIPMENT_ID).assertValue(_tvData.getLicenseNbr()).up()
		        						.assertElement("Type").assertValue(ChassisTypeEnum.ROAD_TRUCK.value()).up()
		        						.assertElement(ELM_CHASSIS_DEFINITION)
		        							.assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value())
		        							.assertElement("Length").assertValue(DtlsTransformerUtils.convertTeuToChassisLength(Integer.valueOf(_tvData.getChassisTotalLengthTeu())).value()).up()
		        							.up().up()
                                    .assertTypeInstance("TransferPoint", TransferPointLane.class)
										.assertElement("AreaID").assertValue(data.getExchangeAreaId()).up()
										.assertElement("LaneID").assertValue(data.getExchangeLaneId()).up().up()
                						.assertElement("PositionOnChassis").assertValue(Integer.valueOf(data.getPositionOnTruck())).up()
                						.up() // up out of HandlingPosition
                					.assertTypeInstance("ContainerID", ContainerID.class)
	                					.assertAttribute("ISOID",data.getUnitId()).up()
	                				.assertElement("SequencingInformation")
			        					.assertAttribute("Sequence",String.valueOf(wi.getWiSequence()))
			        					.assertAttribute("QueueID",wq.getWqName())
			        					.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up();
			}
		}
				
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ProgressTruckVisitRequest.class)
			.assertTypeInstance("TruckVisit", TruckVisitCompleted.class)
            		.assertElement("TruckIdentification").assertValue(_tvData.getLicenseNbr()).up()
            		.assertElement("TruckVisitID").assertValue(_tvData.getTvGkey());
		// Fails if any request was sent beyond those checked above.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}
	
	/**
	 * Given an element, assert the handling position information.
	 * @param inData
	 * @param inTlsAssertRequest
	 * @return the request assertion helper, positioned after the handling position
	 */
	private BaseTlsAssertRequests assertHandlingPosition(@NotNull TestTruckTransaction inData, @NotNull BaseTlsAssertRequests inTlsAssertRequest) {
		// A delivery's first position is tentative, with door direction UNKNOWN and position "1"
		// whatever the transaction's own position is.
		if (inData.isDelivery()) {
	        return inTlsAssertRequest.assertTypeInstance("HandlingPosition", TruckPosition.class)
										.assertAttribute("Tentative", true)
										.assertElement(ELM_EQUIPMENT_ID).assertValue(_tvData.getLicenseNbr()).up()
										.assertElement("DoorDirection").assertValue(CardinalDirectionEnum.UNKNOWN.value()).up()
										.assertElement("PositionOnChassis").assertValue("1").up();

		} else if (inData.isReceival()) {
	        // Receival slot values come straight from the yard position parts; for example,
	        // A/002/005/1 gives AreaID A, LaneID 002, BayID 005 and Tier 1.
	        return inTlsAssertRequest.assertTypeInstance("HandlingPosition", SlotPosition.class)
										.assertTypeInstance("Stack", FixedStack.class)
											.assertElement("AreaID").assertValue(inData.getYardPosParts().getPart(0)).up()
											.assertElement("LaneID").assertValue(inData.getYardPosParts().getPart(1)).up()
											.assertElement("BayID").assertValue(inData.getYardPosParts().getPart(2)).up()
											.up()
										.assertElement("Tier").assertValue(inData.getYardPosParts().getPart(3)).up()
										.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.STACK_BLOCK_DIRECTION).value()).up();
		} else {
			// Any other transaction asserts nothing and leaves the cursor where it was, so the
			// caller's following `up()` applies from there.
			return inTlsAssertRequest;
		}
	}

	///////////////////////
	/// Additional Classes and Enumerations
	///////

	protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		/**
		 * DISPATCHED is marked by the callback but never awaited in the scenarios; marking it also
		 * records the work assignment gkey.
		 */
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED
	}
		
	///////
	// Members
	///////
	/** Data for the truck visit under test */
	private TestTruckVisit _tvData;
	/**
	 * Null until the first transaction runs; while it is null, `evaluateEventChecklist` ignores
	 * every event.
	 */
	private TestTruckTransaction _currentTranData = null;
	
	///////
	// Constants
	///////
	protected final static int MAX_TESTCOMPLETION_TIME_SECS = 60;
	private static final Logger LOGGER = Logger.getLogger(DtlsTruckScenariosIntegrationSaTestSuite.class);
    static {
		// Set to DEBUG so the per-event "Evaluate->" lines are logged.
		LOGGER.setLevel(Level.DEBUG);
	}

	///////
	// Abstract base class required methods
	///////
    
	/**
	 * Return the values for the checklist item controller instance.
	 */
	@Override
	@NotNull
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}
	
	@Override
	protected void evaluateEventChecklist(@NotNull final org.mule.api.MuleMessage inMessage)
		throws BizViolation
	{
		// The payload is cast without a check, so any other payload type throws
		// ClassCastException.
		BaseBusEvent inEvent = (com.talbero.framework.events.eventbus.BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("Evaluate->"+inEvent);
		// The statement body is empty; the condition is evaluated only for its side effect of
		// marking items. Short-circuiting means marking is tried only when a transaction is
		// current and the event belongs to its unit.
		if (_currentTranData != null && isEventForTestUnit(inEvent, _currentTranData.getUyvGkey())
				&& markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED, 
															CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED)) 
			;
	}
	
	/**
	 * True if the parameter inEvent marked a check point item; false otherwise.
	 * 
	 * @param inEvent
	 * @param inAhtJobDispatchedItem
	 * @param inAhtJobAcceptedItem
	 * @param inAhtJobPickedItem
	 * @param inAhtJobGroundedItem
	 * @param inAhtJobCompletedItem
	 * @return true if a checklist item was marked
	 * @throws BizViolation
	 */
	@Override
	protected boolean markedSomeAhtCheckListItem(
			@NotNull BaseBusEvent inEvent,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobDispatchedItem, 
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobAcceptedItem, 
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobPickedItem, 
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobGroundedItem, 
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobCompletedItem) 
				throws BizViolation {
		
		TestTruckTransaction data = _currentTranData;
		// Branches are tried in order and the first match wins. An UNKNOWN work assignment status
		// counts as dispatched and stores the event's primary key as the work assignment gkey.
		if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			data.setWaGkey((Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
			markCheckListItem(inAhtJobDispatchedItem, data.getUnitId());
			return true;
		} else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(inAhtJobAcceptedItem, data.getUnitId());
			return true;
		} else if (data.getWiGkey() != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
				&& data.getWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListItem(inAhtJobPickedItem, data.getUnitId());
			return true;
		} else if (data.getWiGkey() != null && WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
				&& data.getWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListItem(inAhtJobGroundedItem, data.getUnitId());
			return true;
		} else if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) 
				&& BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			markCheckListItem(inAhtJobCompletedItem, data.getUnitId());
			return true;
		}
		// Any other event leaves the checklist unchanged.
		return false;
	}
}
