/*
 * Integration tests that build yard-crane transport order message maps from work assignments and
 * check selected fields in them. The inbound tests use BaseTranstainerTestData inside two separate
 * yard sessions: the first creates an inbound WI and a transfer-plan WI, and the second attaches a
 * crane WA to it. The other tests describe an RTG lane with RtgModelBuilder, write it through a
 * TestHarness, run the RTG sequencer and dispatcher, and take the WA gkey from a dispatch request.
 * Every path then calls getWaValues and getCraneOrderMessageMap, and asserts on keys of the
 * returned map. The _data field is shared state: resetTestData must run before setUpInboundWi or
 * setUpCraneWa use it.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.N4TestAdapter;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.control.eci.yardcrane.util.YardCraneTransportOrderGenerator;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.mule.api.MuleMessage;

public class YardCraneRtgTransportOrderGeneratorSaTestSuite extends BaseAutoJobExecutionTestCase {

	/**
	 * Operator, complex, facility and yard names passed together to setScopeCoordinate, so each
	 * harness test reads and writes within that scope.
	 */
	private static final String OPERATOR = "OPR1";
	private static final String COMPLEX = "CPX11";
	private static final String FACILITY = "FCY111";
	private static final String YARD = "YRD1111";

	/**
	 * The inbound tests raise this logger to DEBUG so the LOGGER.debug call in
	 * getCraneOrderMessageMap is actually written.
	 */
	private static final Logger LOGGER = Logger.getLogger(YardCraneRtgTransportOrderGeneratorSaTestSuite.class);

	/**
	 * Null until resetTestData stores it through setTestData, which asserts it is still null, so
	 * it can be set only once per instance.
	 */
	private BaseTranstainerTestData _data;

	public YardCraneRtgTransportOrderGeneratorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * RTG run of the shared inbound check; the crane kind is applied to the test data's crane in
	 * setUpCraneWa.
	 */
	public void testRtgInboundMoveHasOriginTruckTypeAndPos() throws BizViolation {
		LOGGER.setLevel(Level.DEBUG);
		initiateTestInboundMoveHasOriginTruckTypeAndPos(CheKindEnum.RTG);
	}

	/**
	 * Same check as the RTG test, run with the crane switched to RMG, so both kinds must give the
	 * same origin fields.
	 */
	public void testRmgInboundMoveHasOriginTruckTypeAndPos() throws BizViolation {
		LOGGER.setLevel(Level.DEBUG);
		initiateTestInboundMoveHasOriginTruckTypeAndPos(CheKindEnum.RMG);
	}

	/**
	 * Entities are created in one session and reloaded by gkey in the next, so only Long keys
	 * cross session boundaries. The expected values tie back to the setup: origin truck position 3
	 * matches the slot on carriage "3" set in setUpInboundWi, and vehicle type UTR and UTR id come
	 * from the ITV work assignment and carry CHE attached there.
	 */
	private void initiateTestInboundMoveHasOriginTruckTypeAndPos(CheKindEnum inCheKindEnum) throws BizViolation {
		failIfNoYcEci();
		resetTestData();

		final Long rtgWiGkey = (Long) sessionForYard1111().
				throwIfError().
				invokeCallable(() -> {
					WorkInstruction inboundWi = setUpInboundWi();
					// The inbound WI is put into the carry-underway stage before the transfer plan
					// is created from it.
					inboundWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

					// The transfer work queue for this yard is reused if it exists, so repeated
					// runs do not create a second one.
					WorkQueue xferQ = WorkQueue.findOrCreateWorkQueue(getYrd1111().getYrdGkey(), WorkQueue.getTransferWqName());

					// Target position for the crane WI, given with a null tier and a 20-foot basic
					// length.
					LocPosition posWithoutTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "230051", null, EquipBasicLengthEnum.BASIC20, true);

					// Builds the crane-side WI from the inbound WI, in the transfer queue, at the
					// tierless position; only its gkey is returned because the session ends here.
					WorkInstruction rtgWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(inboundWi, xferQ, posWithoutTier, false);
					assertNotNull(rtgWi);
					return rtgWi.getWiGkey();
				}).
				throwIfError().
				getResult();


		// Reloads the crane WI in a fresh session and returns the WA gkey that setUpCraneWa
		// creates for it.
		final Long waGkey = (Long) sessionForYard1111().
				throwIfError().
				invokeCallable(() -> {
					WorkInstruction rtgWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, rtgWiGkey);
					return setUpCraneWa(rtgWi, inCheKindEnum);
				}).
				throwIfError().
				getResult();

		// Order generation runs as the yardcrane ECI adapter's user, not as the test user.
		final String adapterId = EciConfigurationHelper.getAdapterIdForType("yardcrane");
		final UserContext eciUserContext = EciAdapterHelper.getUserContext(adapterId);

		// Requests the WA key, CHE kind, CHE, move purpose and status, which are the WA fields
		// handed on to the order generator.
		ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(eciUserContext, waGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		Map<String, Object> ycCraneEciAscOrdersMessageMap = getCraneOrderMessageMap(eciUserContext, waValues);
		// Logs every message entry so a failed assertion below can be compared with the full map.
		for (Map.Entry<String, Object> entry : ycCraneEciAscOrdersMessageMap.entrySet()) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("key: [%s], value: [%s]", entry.getKey(), entry.getValue()));
		}

		// YCTRO_ORIG_POS_TRUCK
		assertEquals(Short.valueOf((short)3), ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_POS_TRUCK"));
		// YCTRO_ORIG_VEHICLE_TYPE
		assertEquals("UTR", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_VEHICLE_TYPE"));
		// The test expects the UTR id from the ITV side set up in setUpInboundWi.
		assertEquals("UTR01", ycCraneEciAscOrdersMessageMap.get("YCTRO_UTR_ID"));
	}

	/**
	 * Outbound delivery from yard block A1 to transfer block T1 in the same exchange bay, with the
	 * truck already in the transfer zone; the order must carry OTR destination fields.
	 */
	public void testRtgOutboundOtrMoveInTzHasTpDest() throws Exception {
		failIfNoYcEci();

		// Both ends of the move use this bay, so the stack and the transfer-zone slot line up.
		int exchangeBay = 5;
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		ICoordinate rtgPosition = modelBuilder.coordinate("A1", exchangeBay, 1, 1);
		IRtgMove move = modelBuilder
				.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(rtgPosition)
				.to(modelBuilder.coordinate("T1", exchangeBay, 1, 1))
				.withTruckInTz(modelBuilder.block("T1"));

		// Tells the RTG sequencer that a truck counts as arrived when it is in the transfer zone.
		ConfigModel configModel = new ConfigModel().
				withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		TestHarness harness = N4TestAdapter.
				create(RtgFixture.INSTANCE).
				harness();

		harness.setScopeCoordinate(OPERATOR, COMPLEX, FACILITY, YARD);

		RtgMixin rtgMixin = RtgMixin.create(harness);
		// The config and the lane model must be persisted before the sequencer runs, because it
		// works only on stored data.
		harness.writeModels(configModel, modelBuilder);

		// EXECUTE RTG SEQUENCING AND ASSERT NUMBER OF TRANSFER OUT MOVES
		rtgMixin.
				runRtgSequencer(modelBuilder.getLaneName()).
				assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Place the carry work instruction in the transfer zone
		harness.session().openAndRun(() -> {
			// Moves the carry WI to a tierless T1 position in its own session, which finishes
			// before the dispatcher is run.
			LocPosition tzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T1", null, EquipBasicLengthEnum.BASIC20, true);
			WorkInstruction carryWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, move.getCarryWiGkey());
			carryWi.updatePosition(tzPos);
		});


		// Only the first dispatch request is used; its WA gkey drives order generation.
		IDispatchRequest dispatchRequest = rtgMixin.runRtgDispatcher().getFirstDispatchRequest();
		ValueSource wavs = YardCraneTransportOrderGenerator.getWaValues(harness.getUserForYard(), dispatchRequest.getWaGkey(), ArgoField.WORKASSIGNMENT_GKEY,
				ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", wavs));
		// Here the harness yard user builds the map instead of the ECI adapter user.
		Map<String, Object> ycCraneEciAscOrdersMessageMap = getCraneOrderMessageMap(harness.getUserForYard(), wavs);

		// For the outbound move the planned destination holds the OTR type, a truck id, and bay,
		// cell and tier as strings.
		assertEquals("OTR", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_VEHICLE_TYPE"));
		assertNotNull("expected non-null YC_TRANSPORT_ORDERS_TRK_ID", ycCraneEciAscOrdersMessageMap.get("YCTRO_TRK_ID"));
		assertEquals("009", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_BAY"));
		assertEquals("1", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_CELL"));
		assertEquals("1", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_TIER"));

	}
	/**
	 * Mirror of the outbound test: a receival from T1 into A1, where the origin fields must
	 * describe the OTR in the transfer zone.
	 */
	public void testRtgInboundOtrMoveInTzHasTpDest() throws Exception {
		failIfNoYcEci();

		int exchangeBay = 5;
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		ICoordinate rtgPosition = modelBuilder.coordinate("A1", exchangeBay, 1, 1);
		IRtgMove move = modelBuilder
				.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.from(modelBuilder.coordinate("T1", exchangeBay, 1, 1))
				.to(rtgPosition)
				.withTruckInTz(modelBuilder.block("T1"));

		ConfigModel configModel = new ConfigModel().
				withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		TestHarness harness = N4TestAdapter.
				create(RtgFixture.INSTANCE).
				harness();

		harness.setScopeCoordinate(OPERATOR, COMPLEX, FACILITY, YARD);

		RtgMixin rtgMixin = RtgMixin.create(harness);
		harness.writeModels(configModel, modelBuilder);

		// EXECUTE RTG SEQUENCING AND ASSERT NUMBER OF TRANSFER IN MOVES
		rtgMixin.
				runRtgSequencer(modelBuilder.getLaneName()).
				assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// Simulate arrival event
		harness.session().openAndRun(() -> {
			LocPosition tzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T1", null, EquipBasicLengthEnum.BASIC20, true);
			// Arrival is simulated by setting the unit visit's last known position to T1 at the
			// current time, not by moving the carry WI.
			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, move.getUfvGkey());
			ufv.updateLastKnownPosition(tzPos, new Date());
		});


		IDispatchRequest dispatchRequest = rtgMixin.runRtgDispatcher().getFirstDispatchRequest();
		ValueSource wavs = YardCraneTransportOrderGenerator.getWaValues(harness.getUserForYard(), dispatchRequest.getWaGkey(), ArgoField.WORKASSIGNMENT_GKEY,
				ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", wavs));
		Map<String, Object> ycCraneEciAscOrdersMessageMap = getCraneOrderMessageMap(harness.getUserForYard(), wavs);

		// For the inbound move the OTR data appears in the origin fields rather than in the
		// planned destination.
		assertEquals("OTR", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_VEHICLE_TYPE"));
		assertNotNull("expected non-null YC_TRANSPORT_ORDERS_TRK_ID", ycCraneEciAscOrdersMessageMap.get("YCTRO_TRK_ID"));
		assertEquals("009", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_BAY"));
		assertEquals("1", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_CELL"));
		assertEquals("1", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_TIER"));
	}

	/**
	 * Opens Hibernate as the ECI user, resets the shared transtainer data and stores it; a second
	 * call on the same instance fails the assertNull in setTestData.
	 */
	private void resetTestData() throws BizViolation {
		//initialize hibernate for set up actions
		startHibernateWithEciUser();
		final BaseTranstainerTestData data = BaseTranstainerTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		// Returns no checklist items for this suite.
		return null;
	}

	/**
	 * Event messages are not checked in this suite.
	 */
	@Override
	protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {
		// nop
	}

	/**
	 * Enforces that the test data is assigned only once.
	 */
	private void setTestData(@NotNull final BaseTranstainerTestData inData) {
		assertNull(_data);
		_data = inData;
	}

	@NotNull
	private Map<String, Object> getCraneOrderMessageMap(final UserContext inEciUserContext, ValueSource inWaValues) throws BizViolation {
		// loadWiOrDiValuesForWa fills this collection in place, and the filled collection is then
		// passed with the WA values to build the message map.
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);


		YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(inEciUserContext, wiOrDiValuesCollection, inWaValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		// Builds the map from the WA values and the loaded WI or DI values, passing false as the
		// final flag.
		return YardCraneTransportOrderGenerator.createNewAscOrdersMessageMap(inEciUserContext, inWaValues, wiOrDiValuesCollection, false);

	}

	private long setUpCraneWa(WorkInstruction inCraneWi, CheKindEnum inCraneKind) throws BizViolation {
		// Finds or creates a WA for the test data's ASC CHE and the crane WI, then sets that CHE's
		// kind to the requested value, so one data set serves both RTG and RMG.
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(_data.getAscChe(), inCraneWi);
		assertNotNull(wa);
		_data.getAscChe().updateCheKindEnum(inCraneKind);

		final long waGkey = wa.getWorkassignmentGkey();
		// Links the WI to the crane WA, so the WA's WI can be found when the order is generated.
		inCraneWi.updateWiCheWorkAssignment(wa);
		// Adds a single-order job step in the to-row-to-collect-container state and gives it an
		// end time of now.
		JobStepProjection jsp = JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		return waGkey;

	}

	@NotNull
	private WorkInstruction setUpInboundWi() throws BizViolation {
		// Reuses the ASC WI from the test data; it must already have a unit facility visit.
		WorkInstruction inboundWi = _data.getAscWi();
		assertNotNull(inboundWi);
		UnitFacilityVisit ufv = inboundWi.getWiUfv();
		assertNotNull(ufv);

		// The cargo's last known position is a tierless yard position with slot on carriage "3",
		// which the RTG and RMG tests read back as origin truck position 3.
		LocPosition posWithoutTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "230101", null, EquipBasicLengthEnum.BASIC20, true);
		posWithoutTier.updatePosSlotOnCarriage("3");
		ufv.updateLastKnownPositionForCargo(posWithoutTier);

		// Creates a UTR work assignment with unknown status and move purpose and attaches it as
		// the WI's ITV assignment, together with the carry CHE id.
		WorkAssignment utrWa = WorkAssignment.create(_data.getItvChe());
		assertNotNull(utrWa);
		utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
		utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
		inboundWi.updateWiItvWorkAssignment(utrWa);
		inboundWi.updateMvhsCarryCheId(_data.getCarryCheName());
		return inboundWi;
	}

	@Test
	public void testAbortUtrSwapAfterLiftForRtg() throws BizViolation {
		failIfNoYcEci();

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Extension caching is turned off for this test alongside the transfer-zone arrival
		// setting.
		ConfigModel configModel = new ConfigModel().
				withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE").
				withConfig(FrameworkConfig.ENABLE_EXTENSION_CACHING, false);

		// create a move that is already in transfer zone:
		builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.VeslLoad).
				from(builder.coordinate("A1", 5, 1, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				withTruckInTz(builder.findBlockByName("T1")).
				assignTo(builder.lastCrane()).
				writeRtgMoveEntity();

		// create a move that is en route to transfer zone:
		IRtgMove otherMove = builder.createOutboundMove().
				withMoveKind(WiMoveKindEnum.VeslLoad).
				from(builder.coordinate("A1", 5, 3, 1)).
				to(builder.coordinate("T1", 5, 1, 1)).
				assignTo(builder.lastCrane()).
				withTruckInTransit().
				writeRtgMoveEntity();


		TestHarness harness = N4TestAdapter.create(RtgFixture.INSTANCE).harness();
		harness.setScopeCoordinate(OPERATOR, COMPLEX, FACILITY, YARD);
		harness.writeModels(configModel, builder);


		RtgMixin rtgMixin = RtgMixin.create(harness);

		// save the UTR WA GKey assigned to the second move:
		Long otherUtrWaGkey = harness.session().openAndGet(() -> {
			// Loads the second move's carry WI and reads the gkey of its ITV work assignment.
			WorkInstruction otherUtrWi = (WorkInstruction) rtgMixin.getEntity(WorkInstruction.class, otherMove.getCarryWiGkey());
			return otherUtrWi.getWiItvWorkAssignment().getWorkassignmentGkey();
		});

		// execute a lift and abort due to wrong UTR:
		IDispatchRequest dispatch = rtgMixin.runRtgDispatcher().assertOneDispatchSuccess();
		// Runs the workflow only until the container-lifted handler has finished, so the abort
		// happens with the container already lifted.
		WorkflowExecution execution = rtgMixin.execute(dispatch.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);
		// Aborts with code 05 for the wrong truck, naming the in-transit move.
		rtgMixin.abort05WrongTruck(execution, otherMove);

		// get the redirect WA GKey:
		Long redirectWaGkey = harness.session().openAndGet(() -> {
			// After the abort the crane must have exactly one active WA, which is taken as the
			// redirect.
			List<WorkAssignment> was = getControlFinder().findActiveWAsForChe(hibernateGetOrThrow(Che.class, builder.lastCrane().getCheGkey()));
			assertEquals(1, was.size());
			return was.get(0).getWorkassignmentGkey();
		});

		// build the YC transport order for the redirect:
		ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(harness.getUserForYard(), redirectWaGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));
		Map<String, Object> ycCraneEciAscOrdersMessageMap = getCraneOrderMessageMap(harness.getUserForYard(), waValues);

		// assert the YC transport order is a laden redirect to a UTR:
		assertEquals(Short.valueOf((short)1), ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_POS_TRUCK"));
		assertEquals("UTR", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_VEHICLE_TYPE"));
		assertEquals(WaMovePurposeEnum.LADEN_REDIRECT.getName(), ycCraneEciAscOrdersMessageMap.get("YCTRO_MOVE_TYPE"));
		// The origin vehicle type of the redirect is UNK.
		assertEquals("UNK", ycCraneEciAscOrdersMessageMap.get("YCTRO_ORIG_VEHICLE_TYPE"));
		assertEquals("UTR", ycCraneEciAscOrdersMessageMap.get("YCTRO_PLANNED_DEST_VEHICLE_TYPE"));

	}

}
