/*
 * Runs the CHE dispatch solve strategy Groovy script against prepared yard data and checks the
 * work assignments it leaves behind for idle and laden AGVs and for an ASH. Each test works in
 * separate Hibernate sessions. One session builds fixtures and predispatch state and flushes. A
 * second calls the script through dispatchToIdleAgvTask or dispatchToLadenAgvTask. A third reloads
 * the work instruction or work assignment by key and asserts on its status, purpose or error text.
 * getCheDispatcherGroovyHelper swaps the script's dispatcher bean for the one a test passes in.
 * That is how the two inner ControlDispatcherPea subclasses inject a thrown BizViolation or a
 * fixed work instruction into performDeckingRefinement.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A few scenarios verifying that the SoftHandler is forwarding requests and events correctly.
 */
public class CheDispatchSoftHandlerSaTestSuite extends BaseControlTestCase {
	/**
	 * Vessel-load fixture file that ContainerMoveTestDataProvider reads; only the two-AGV parallel
	 * buffer scenario uses it.
	 */
	private static final String TEST_DATA_LOAD_CONGESTION = "testdata/steadystate/VesselLoadTestDataForSmartParkingCongestion.xml";

	/**
	 * Standard JUnit 3 named-test constructor; the name selects which test method the runner
	 * invokes.
	 */
	public CheDispatchSoftHandlerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
    @Override
	public void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111("404786I1");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        setupTestData();
	    // The cache clear runs inside a yard session, using the yard key bound to the current
	    // thread; throwIfError is chained on the result of that invocation.
	    sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey()))
			.throwIfError();
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Opens its own session so the purge is flushed independently of any test session; the finally
	 * block closes the session even if the purge throws.
	 */
	protected void setupTestData() {
		startHibernateAtYard1111();
		try {
			// Completely clear the stack status records
			ControlTestUtils.purgeAllStackStatusRecords();

		} finally {
			endHibernate();
		}

	}
	@SuppressWarnings("UnusedDeclaration")
	public void notestAgvSoftHandlerWithIdleAgvRepositionParallelBuffer() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);
		// Load required data
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_DATA_LOAD_CONGESTION);

		startHibernateAtYard1111();
		try {
			// Generate test data
			testdataProvider.restMoveAndUnitData();
			// Make sure all block racks are clear
			ControlTestUtils.updateTzBlockRackStatus(YardTestUtils.findOrCreateStackBlock("01WS",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges()), false);
		} finally {
			endHibernate();
		}
		// The first two entries are used; the list must hold at least two moves or get(1) throws.
		List<BasicVesselLoadJobTestData> loadDataList = testdataProvider.getVesselLoadMoveList();
		final BasicVesselLoadJobTestData data101 = loadDataList.get(0);
		BasicVesselLoadJobTestData data102 = loadDataList.get(1);

		startHibernateAtYard1111();
		try {
			// Work instructions are rehydrated by primary key in each new session rather than
			// reused from the fixture objects.
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			final WorkInstruction wi2 = WorkInstruction.hydrate(data102.getCarryWi().getPrimaryKey());

			Che agv1 = data101.getCarryChe();
			Che agv2 = data102.getCarryChe();

			//predispatch
			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			// The assignment is created as UNKNOWN, attached to the work instruction, then moved
			// to PENDING_DISPATCH. This gives the script a pending ITV assignment to pick up for
			// an IDLE CHE.
			WorkAssignment wa1 = WorkAssignment.create(agv1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			// The projection window starts one minute after now (now + 60000 ms) and ends two
			// minutes after now (now + 120000 ms), so it spans one minute in the future.
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() + 60000), new Date(ArgoUtils.timeNow().getTime() + 120000));

			agv2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			WorkAssignment wa2 = WorkAssignment.create(agv2, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
			wi2.updateWiItvWorkAssignment(wa2);
			wa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			JobStepProjection.createOrUpdateJobStepProjection(wa2, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() + 60000), new Date(ArgoUtils.timeNow().getTime() + 120000));
			// Flushes both predispatch setups so the next session sees them.
			HibernateApi.getInstance().flush();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {

			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			final WorkInstruction wi2 = WorkInstruction.hydrate(data102.getCarryWi().getPrimaryKey());
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			// Both work instructions are planned onto this one 20-foot position taken from the
			// first move's origin transfer zone position, so the two AGVs compete for it.
			LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), data101.getOriginTzPosition(), null,
				EquipBasicLengthEnum.BASIC20, true);

			final Che agv1 = data101.getCarryChe();
			final Che agv2 = data102.getCarryChe();

			//pre flag itvs
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi1, transferQueue, tpPos, true);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi2, transferQueue, tpPos, true);
			HibernateApi.getInstance().flush();

			//dispatch to idle itv
			dispatchToIdleAgvTask(getControlDispatcher(), agv1.getCheGkey());
			HibernateApi.getInstance().flush();
			dispatchToIdleAgvTask(getControlDispatcher(), agv2.getCheGkey());
			HibernateApi.getInstance().flush();
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			WorkAssignment itvWa1 = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, wi1.getWiItvWorkAssignment().getWorkassignmentGkey());
			assertNotNull("First work assignment should exist", itvWa1);
			// The first AGV is checked for an UNKNOWN ITV_RECEIVE assignment, and the next
			// assertion checks the second AGV for ITV_REPOSITION, even though both messages say
			// reposition.
			assertTrue("The work assignment for the itv should be to reposition",
					getControlFinder().doesWaExistForChe(data101.getCarryCheGkey(), new WaStatusEnum[] {WaStatusEnum.UNKNOWN}, WaMovePurposeEnum.ITV_RECEIVE));
			assertTrue("The work assignment for the itv should be to reposition",
					getControlFinder().doesWaExistForChe(data102.getCarryCheGkey(), new WaStatusEnum[] {WaStatusEnum.UNKNOWN}, WaMovePurposeEnum.ITV_REPOSITION));
		} finally {
			endHibernate();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void fixmetestAgvSoftHandlerWithIdleAgvRepositionInParallelBuffer2() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselLoadJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			data101.reset();
			// Lays out parallel buffers before the stacks are resolved, since the positions used
			// below are looked up in that layout.
			ControlTestUtils.layoutYardWithParallelBuffers();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			Che agv1 = data101.getCarryChe();
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());

			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			WorkAssignment wa1 = WorkAssignment.create(agv1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() + 60000), new Date(ArgoUtils.timeNow().getTime() + 120000));

			//Block all the parking except 010411.1 and 010431.1 positions
			List<Serializable> excludedStackList = new ArrayList<Serializable>();
			final LocPosition positionToLeaveOpen = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "010411.1",
					null, EquipBasicLengthEnum.BASIC20);
			final LocPosition positionToLeaveOpen2 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "010431.1",
					null, EquipBasicLengthEnum.BASIC20);
			// The block call excludes the bins in this list; the bin gkeys of the two positions to
			// keep open are collected here.
			excludedStackList.add(positionToLeaveOpen.getPosBin().getAbnGkey());
			excludedStackList.add(positionToLeaveOpen2.getPosBin().getAbnGkey());
			ControlTestUtils.tempBlockStacksInBlock("01WS", excludedStackList, "Testing");

			// AGV02 is placed at 010421.1, which lies between the two open positions.
			Che che = ControlTestUtils.initAgvChe("AGV02");
			final LocPosition positionInTZToLeaveParkAgv = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "010421.1",
					null, EquipBasicLengthEnum.BASIC20);
			che.setCheLastKnownLocPos(positionInTZToLeaveParkAgv);

			HibernateApi.getInstance().flush();

		} finally {
			endHibernate();
		}


		//Now perform reposition
		startHibernateAtYard1111();
		try {
			Che agv1 = data101.getCarryChe();
			dispatchToIdleAgvTask(getControlDispatcher(), agv1.getCheGkey());
		} finally {
			endHibernate();

		}

		startHibernateAtYard1111();
		try {
			Serializable[] keys = new Serializable[0];
			// Polls the finder up to ten times and stops at the first non-empty result; nothing
			// sleeps between attempts, so each retry is an immediate re-query.
			for (int i = 0; i < 10; i++) {
				keys = getControlFinder().findWorkAssignmentKeyForChe(Che.hydrate(data101.getCarryCheGkey()),
						new WaStatusEnum[]{WaStatusEnum.UNKNOWN}, WaMovePurposeEnum.ITV_REPOSITION);
				if (keys.length > 0) {
					break;
				}
			}
			assertTrue("The work assignment for the itv should be to reposition", keys.length > 0);
		} finally {
			endHibernate();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void testAgvSoftHandlerWithLadenAgvRepositionParallelBuffer() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselDschOnAgvJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselDschOnAgvJobTestData.getDefaultData();
			data101.reset();
			ControlTestUtils.layoutYardWithParallelBuffers();
			// make sure blocking case is clear.
			ControlTestUtils.updateTzBlockRackStatus(YardTestUtils.findOrCreateStackBlock("02WS",
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges()), false);
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final Che agv1 = data101.getCarryChe();
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			// The unit is first moved to the apron position, then correctWiOnItv puts it on the
			// carrying AGV in the center slot with the door facing east, so the AGV is laden
			// before dispatch.
			wi1.getWiUfv().correctPosition(apron, false);
			getControlDispatcher().correctWiOnItv(data101.getCarryChe(), wi1, CarryPositionEnum.CENTER,
				DoorDirectionEnum.EAST);

			//Pick dispatch requested
			wi1.setLadenDispatchRequested(true);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			wi1.updateWiActualSequence(1L);

			//dispatch
			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			// The purpose is ITV_DELIVER here rather than ITV_RECEIVE, because the AGV already
			// carries the unit.
			WorkAssignment wa1 = WorkAssignment.create(agv1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_DELIVER);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() + 60000), new Date(ArgoUtils.timeNow().getTime() + 120000));

			//Block all the parking except 020411.1 and 020431.1 positions
			List<Serializable> excludedStackList = new ArrayList<Serializable>();
			final LocPosition positionToLeaveOpen = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "020411.1",
					null, EquipBasicLengthEnum.BASIC20);
			final LocPosition positionToLeaveOpen2 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "020431.1",
					null, EquipBasicLengthEnum.BASIC20);
			excludedStackList.add(positionToLeaveOpen.getPosBin().getAbnGkey());
			excludedStackList.add(positionToLeaveOpen2.getPosBin().getAbnGkey());
			ControlTestUtils.tempBlockStacksInBlock("02WS", excludedStackList, "Testing");

			Che che = ControlTestUtils.initAgvChe("AGV02");
			final LocPosition positionInTZToLeaveParkAgv = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "020421.1",
					null, EquipBasicLengthEnum.BASIC20);
			che.setCheLastKnownLocPos(positionInTZToLeaveParkAgv);

			HibernateApi.getInstance().flush();

		} finally {
			endHibernate();
		}


		//Now perform reposition
		startHibernateAtYard1111();
		try {
			final Che agv1 = data101.getCarryChe();
			dispatchToLadenAgvTask(getControlDispatcher(), agv1.getCheGkey());
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			// Both UNKNOWN and SENDING are accepted, since the assignment may already have started
			// sending by the time the assertion runs.
			assertTrue("The work assignment for the itv should be to reposition",
					getControlFinder().doesWaExistForChe(
							data101.getCarryCheGkey(),
							new WaStatusEnum[] {WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING},
							WaMovePurposeEnum.ITV_REPOSITION));
		} finally {
			endHibernate();
		}
	}

	//Fakes an AH task set to deliver to an occupied transfer point, with transfer claim dispatch validation switched off.
	@SuppressWarnings("UnusedDeclaration")
	public void testAshSoftHandlerWithLadenDispatchToOccupiedTP() throws Exception {
		// Prepares racks through the twin-load fixture in its own session before this test's own
		// data is reset.
		setupTzBlock();
		final TlsInterblockJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = TlsInterblockJobTestData.getTestData();
			data101.reset();
			ControlTestUtils.layoutYardWithParallelBuffers();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		// The current setting is read first so it can be restored at the end of the test.
		final boolean transferClaimsValidationEnabled = ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH.isOn(ContextHelper.getThreadUserContext());
		// The setting change happens in its own short session so the dispatch session below
		// already sees validation turned off.
		setSetting(ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH, false);
		endHibernate();

		startHibernateAtYard1111();

		try {
			final Che ash1 = data101.getCarryChe();
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());

			LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			wi1.getWiUfv().correctPosition(apron, false);
			getControlDispatcher().correctWiOnItv(data101.getCarryChe(), wi1, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST);

			//Pick dispatch requested
			wi1.setLadenDispatchRequested(true);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			wi1.updateWiActualSequence(1L);

			//dispatch
			ash1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			WorkAssignment wa1 = WorkAssignment.create(ash1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_DELIVER);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() + 60000), new Date(ArgoUtils.timeNow().getTime() + 120000));

			//Block all the parking except the destination transfer position
			List<Serializable> excludedStackList = new ArrayList<Serializable>();
			// Only the destination transfer zone position of the job stays unblocked in the
			// destination ASC block's transfer zone.
			final LocPosition positionToLeaveOpen = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), data101.getDestinationTzPosition(),
					null, EquipBasicLengthEnum.BASIC20);
			excludedStackList.add(positionToLeaveOpen.getPosBin().getAbnGkey());

			ControlTestUtils.tempBlockStacksInBlock(data101.getDestinationAscBlockTzName(), excludedStackList, "Testing");

			// ASH02 is put on that same destination position, so the only open transfer point is
			// occupied.
			Che che = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
			final LocPosition positionInTZToLeaveAnASH = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), data101.getDestinationTzPosition(),
					null, EquipBasicLengthEnum.BASIC20);
			che.setCheLastKnownLocPos(positionInTZToLeaveAnASH);

			HibernateApi.getInstance().flush();

		} finally {
			endHibernate();
		}

		//Now perform laden dispatch
		startHibernateAtYard1111();
		try {
			final Che ash1 = data101.getCarryChe();
			dispatchToLadenAgvTask(getControlDispatcher(), ash1.getCheGkey());
		} finally {
			endHibernate();
		}

		//Now verify the state of the wi after the operation.
		startHibernateAtYard1111();
		try {
			assertTrue("The work assignment for the itv should be to Deliver",
					getControlFinder().doesWaExistForChe(
							data101.getCarryCheGkey(),
							new WaStatusEnum[] {WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING},
							WaMovePurposeEnum.ITV_DELIVER));
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		// Restores the value captured before the test so later tests run with the original
		// validation setting.
		setSetting(ControlConfig.TRANSFER_CLAIM_MANAGER_VALIDATE_DISPATCH, transferClaimsValidationEnabled);
		endHibernate();
	}

	/**
	 * An AGV with its lift FULL is predispatched for the first of two twin-load work instructions.
	 * That instruction is marked for direct transfer and planned onto a rack transfer point.
	 * Dispatch goes through ControlDispatcherPeaOverride, which always returns that same
	 * instruction, and the test expects exactly one REJECTED assignment whose error details read
	 * "Transfer type conflict".
	 */
	public void testAgvSoftHandlerWithIdleAgvTwinTransferTypeViolation() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselTwinLoadJobTestData data101;
		startHibernateAtYard1111();
		try {
			data101 = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
			data101.reset();
			// Racks must exist in the origin transfer zone block, because findOneRackTpInTzBlock
			// below looks one up there.
			ControlTestUtils.setupRacks(data101.getOrigin1AscBlockTzName());
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final Che agv1 = data101.getCarryChe();
			agv1.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi1().getPrimaryKey());
			// Sets the unit's yard stowage type to TRANSFER_DIRECT; the next session asserts it
			// was persisted before dispatching.
			wi1.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);
			predispatchCarryWis(Arrays.asList(data101.getCarryWi1()), data101.getCarryChe());

			YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(data101.getOrigin1AscBlockTzName());
			assertNotNull("Should setup racks for TZ", rackStack);
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			// A 20-foot yard position is built from the rack stack's name and used as the transfer
			// plan target.
			LocPosition rackPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),rackStack.getAbnName(), null,
					EquipBasicLengthEnum.BASIC20, true);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(data101.getCarryWi1(), transferQueue, rackPosition, true);

			HibernateApi.getInstance().flush();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi1().getPrimaryKey());
			assertTrue("Transfer type should be direct", YardStowRqmntEnum.TRANSFER_DIRECT.equals(wi1.getWiUfv().getUfvYardStowageType()));
			//dispatch
			final Che agv1 = data101.getCarryChe();
			// The dispatcher override pins decking refinement to this work instruction's gkey.
			dispatchToIdleAgvTask(new ControlDispatcherPeaOverride(wi1.getWiGkey()), agv1.getCheGkey());
		} finally {
			endHibernate();

		}

		startHibernateAtYard1111();
		try {
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi1().getPrimaryKey());
			// Searches for REJECTED assignments of the carrying CHE that involve only this work
			// instruction; the purpose argument is null.
			Serializable[] waGkeys = getControlFinder().findWorkAssignmentKeyForCheAndWis(data101.getCarryChe(), Arrays.asList(wi1), new WaStatusEnum[]{WaStatusEnum.REJECTED}, null);
			assertEquals("Should only be one cancelled wa", 1, waGkeys.length);
			WorkAssignment wa = WorkAssignment.hydrate(waGkeys[0]);
			wa.getWorkassignmentErrorDetails();
			assertEquals("Should have thrown Transfer Conflict Violation", "Transfer type conflict", wa.getWorkassignmentErrorDetails());
		} finally {
			endHibernate();
		}
	}

	/**
	 * An idle AGV with a pending receive assignment is dispatched through
	 * ControlDispatcherPeaViolationOverride, whose decking refinement always throws. The test
	 * expects the error details on the work instruction's ITV assignment to be non-empty.
	 */
	public void testAgvSoftHandlerWithIdleAgvGenericViolation() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselLoadJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			data101.reset();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			Che agv1 = data101.getCarryChe();
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());

			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			WorkAssignment wa1 = WorkAssignment.create(agv1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			// Start and end are both the current time, giving a zero-length projection window,
			// unlike the one-to-two-minute window used in the repositioning tests.
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() ), new Date(ArgoUtils.timeNow().getTime() ));
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			//dispatch
			final Che agv1 = data101.getCarryChe();
			dispatchToIdleAgvTask(new ControlDispatcherPeaViolationOverride(), agv1.getCheGkey());
		} finally {
			endHibernate();

		}

		startHibernateAtYard1111();
		try {
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			final WorkAssignment itvWa1 = wi1.getWiItvWorkAssignment();
			assertNotNull("The work assignment should not be null", itvWa1);
			assertNotNull("The itv work assignment error details should not be null", itvWa1.getWorkassignmentErrorDetails());
			assertFalse("The work assignment should have a dispatch validation error", itvWa1.getWorkassignmentErrorDetails().isEmpty());
		} finally {
			endHibernate();
		}
	}

	/**
	 * No predispatch assignment is created here. Dispatching with the throwing override is
	 * expected to leave the work instruction with no CHE work assignment key.
	 */
	public void testAgvSoftHandlerWithIdleAgvNullDispatchResult() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselLoadJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			data101.reset();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			//dispatch
			final Che agv1 = data101.getCarryChe();
			dispatchToIdleAgvTask(new ControlDispatcherPeaViolationOverride(), agv1.getCheGkey());
		} finally {
			endHibernate();

		}
		startHibernateAtYard1111();
		try {
			// load is used instead of hydrate, then the work instruction's CHE work assignment key
			// is checked, not its ITV assignment.
			final WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data101.getCarryWi().getPrimaryKey());
			assertNotNull("The work instruction gkey should not be null", wi1);
			assertNull("The work assignment gkey should be null", wi1.getWiCheWorkAssignmentPkey());
		} finally {
			endHibernate();
		}
	}


	@SuppressWarnings("UnusedDeclaration")
	public void testAgvSoftHandlerWithLadenAgvGenericViolation() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselDschOnAgvJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselDschOnAgvJobTestData.getDefaultData();
			data101.reset();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final Che agv1 = data101.getCarryChe();
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			wi1.getWiUfv().correctPosition(apron, false);
			getControlDispatcher().correctWiOnItv(data101.getCarryChe(), wi1, CarryPositionEnum.CENTER,
				DoorDirectionEnum.EAST);

			//Pick dispatch requested
			wi1.setLadenDispatchRequested(true);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			wi1.updateWiActualSequence(1L);

			//dispatch
			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			WorkAssignment wa1 = WorkAssignment.create(agv1, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_DELIVER);
			wi1.updateWiItvWorkAssignment(wa1);
			wa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			JobStepProjection.createOrUpdateJobStepProjection(wa1, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
				new Date(ArgoUtils.timeNow().getTime() ), new Date(ArgoUtils.timeNow().getTime() ));
		} finally {
			endHibernate();
		}


		//Now perform laden dispatch
		startHibernateAtYard1111();
		try {
			final Che agv1 = data101.getCarryChe();
			// The dispatcher is kept in a local variable so its call flag can be checked after
			// dispatch.
			final ControlDispatcherPeaViolationOverride myDispatcher = new ControlDispatcherPeaViolationOverride();
			dispatchToLadenAgvTask(myDispatcher, agv1.getCheGkey());
			myDispatcher.assertViolationWasThrown();
		} finally {
			endHibernate();
		}
	}

	/**
	 * The unit is put on the AGV and laden dispatch is requested, but no work assignment or
	 * projection is created. The real dispatcher is used, and the work instruction is then
	 * expected to have no CHE work assignment key.
	 */
	public void testAgvSoftHandlerWithLadenAgvNullDispatchResult() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(true);

		final BasicVesselDschOnAgvJobTestData data101;

		startHibernateAtYard1111();
		try {
			data101 = BasicVesselDschOnAgvJobTestData.getDefaultData();
			data101.reset();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			wi1.getWiUfv().correctPosition(apron, false);
			getControlDispatcher().correctWiOnItv(data101.getCarryChe(), wi1, CarryPositionEnum.CENTER,
				DoorDirectionEnum.EAST);

			//Pick dispatch requested
			wi1.setLadenDispatchRequested(true);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			wi1.updateWiActualSequence(1L);
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			//dispatch
			final Che agv1 = data101.getCarryChe();
			dispatchToLadenAgvTask(getControlDispatcher(), agv1.getCheGkey());
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			final WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data101.getCarryWi().getPrimaryKey());
			assertNotNull("The work instruction gkey should not be null", wi1);
			assertNull("The work assignment gkey should be null", wi1.getWiCheWorkAssignmentPkey());
		} finally {
			endHibernate();
		}
	}



	/**
	 * Resets the twin-load fixture and sets up racks in its origin transfer zone block. An
	 * exception makes the method return without rethrowing, and the finally block still ends the
	 * session.
	 */
	private void setupTzBlock() throws Exception {

        try {
            startHibernateAtYard1111();
            final BasicVesselTwinLoadJobTestData setupData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            setupData.reset();

            ControlTestUtils.setupRacks(setupData.getOrigin1AscBlockTzName());
        }  catch (Exception inEx) {
          return;
        } finally {
            endHibernate();
        }
    }

	/**
	 * Unlike the inline predispatch in the tests, the assignment is created directly as
	 * PENDING_DISPATCH. Every given work instruction is attached to the one assignment, so twin
	 * moves would share it. An empty list yields an assignment with no work instructions. The
	 * projection is built through the jobStepManager bean with reason WA_PREDISPATCH and the
	 * current time, then flushed. The method must run inside an open session.
	 */
	private static WorkAssignment predispatchCarryWis(List<WorkInstruction> inWorkInstructions, Che inCarryChe) {

		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		final WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);

		for (WorkInstruction wi : inWorkInstructions) {
			wi.updateWiItvWorkAssignment(wa);

		}

		final IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
		jsm.createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
		HibernateApi.getInstance().flush();
		return wa;
	}


	private void dispatchToIdleAgvTask(@NotNull final IControlDispatcher inDispatcher, @NotNull final Long inAgvGkey) {
		final GroovyHelper groovyHelper = getCheDispatcherGroovyHelper(inDispatcher);
		// Calls the script method by name with the AGV gkey and the thread's user context; a
		// renamed script method would only fail at run time.
		groovyHelper.invokeMethod("dispatchToIdleAgvTask", new Object[] {inAgvGkey, ContextHelper.getThreadUserContext()});
	}

	private void dispatchToLadenAgvTask(@NotNull final IControlDispatcher inDispatcher, @NotNull final Long inAgvGkey) {
		final GroovyHelper groovyHelper = getCheDispatcherGroovyHelper(inDispatcher);
		// The script method is named dispatchLadenAgvTask, which differs from this wrapper's name.
		groovyHelper.invokeMethod("dispatchLadenAgvTask", new Object[] {inAgvGkey, ContextHelper.getThreadUserContext()});
	}

	@NotNull
	private GroovyHelper getCheDispatcherGroovyHelper(@NotNull final IControlDispatcher inDispatcher) {
		final GroovyHelper groovyHelper = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
		groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher", inDispatcher);
		final AbstractCheDispatchSolveStrategy cheDispatcher = (AbstractCheDispatchSolveStrategy) groovyHelper.as(AbstractCheDispatchSolveStrategy.class);
		InvokerHelper.setAttribute(cheDispatcher, "_configProvider", new TestCheDispatchConfigurationProvider());
		return groovyHelper;
	}

	/**
	 * Dispatcher whose decking refinement always throws a BizViolation keyed
	 * DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE. It also records that the method was entered, so a
	 * test can tell that dispatch reached this step.
	 */
	private class ControlDispatcherPeaViolationOverride extends ControlDispatcherPea {

		private boolean _isCalled = false;

		@Override
		@Nullable
		protected WorkInstruction performDeckingRefinement(@NotNull final Che inChe, @NotNull final CheUnitAssignment inUnitAssignment, final boolean inIsFirstAssignment)
				throws BizViolation {
			// The flag is set before the throw, so it stays true even though the method never
			// returns normally.
			_isCalled =  true;
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE, null  );
		}

		/**
		 * Checks only that performDeckingRefinement ran, not what the caller did with the
		 * violation.
		 */
		protected void assertViolationWasThrown() {
			TestCase.assertTrue("Violation should have been thrown", _isCalled);
		}
	}

	/**
	 * Dispatcher whose decking refinement ignores the CHE and unit assignment and always returns
	 * the work instruction loaded by the gkey given at construction. This lets a test force which
	 * instruction the dispatch proceeds with.
	 */
	private class ControlDispatcherPeaOverride extends  ControlDispatcherPea {
		private final Long _wiGkey;

		ControlDispatcherPeaOverride(Long inWiGkey) {
			_wiGkey = inWiGkey;
		}
		@Override
		@Nullable
		protected WorkInstruction performDeckingRefinement(@NotNull final Che inChe, @NotNull final CheUnitAssignment inUnitAssignment, final boolean inIsFirstAssignment)
				throws BizViolation {
			// Loads through the current session on each call, so it must run inside the dispatch
			// session.
			return  (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, _wiGkey);
		}
	}

}
