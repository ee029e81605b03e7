/*
 * Exercises AutoDbOrderGenerator against a real yard database: each test builds work instructions
 * and work assignments through test-data helpers inside startHibernateAtYard1111/endHibernate
 * sessions, then builds an AGV or ASC order message map and checks chosen fields. The pipeline is
 * always the same three steps: getWaValues reads the WA, loadWiOrDiValuesForWa fills a
 * caller-owned collection with WI/DI values, and createNewAgvOrdersMessageMap or
 * createNewAscOrdersMessageMap turns both into a map keyed by message field name. Expected fields
 * are built with EciMessageMutator and compared with StringObjectMapMatcher, mismatches being
 * collected through assertCollectedFailure or _assertionCollector rather than thrown. Every test
 * method returns early, passing without checks, when the autodb/teams adapter is not configured.
 */
package com.talbero.control.eci.autodb;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.AscTestData;
import com.talbero.control.data.AscUtrTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.util.CapturingAppender;
import com.talbero.control.util.HasValueMatcher;
import com.talbero.control.util.IMatcher;
import com.talbero.control.util.log.ILogEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The suppressions cover literal expected values such as (short) 2 and tests whose checks live in
 * helper methods or collectors instead of direct asserts.
 */
@SuppressWarnings({"MagicNumber", "JUnitTestMethodWithNoAssertions"})
public class AutoDbOrderGeneratorSaTestSuite extends BaseControlTestCase {

	// JUnit 3 style: the name passed here is what getName() returns, which isAutoDbNotConfigured
	// logs when a test is skipped.
	public AutoDbOrderGeneratorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}



	// Resets vessel-load data, dispatches its carry WI, moves it to the first transfer zone and
	// marks the WA ITV_DELIVER with the WI PUT_UNDERWAY; the AGV order's planned destination must
	// then equal the QC transfer-point position held by the test data.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testAgvDestinationForLadenAgv() throws BizViolation {

		// Returning here makes the test pass without any check when the adapter is missing; the
		// same guard opens every test below.
		if (isAutoDbNotConfigured()) {
			return;
		}

		final BasicVesselLoadJobTestData testData = resetBasicVesselLoadJobTestData();
		// Must follow the reset, since it dispatches the carry WI of the freshly reset data in a
		// session of its own.
		long agvVslLoadWa = setupTestDataAndGetWaGkey(testData);
		final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(agvVslLoadWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		assertEquals("planned destination is not correct", autodbEciAgvOrdersMessageMap.get("AGVORD_PLANNEDDESTINATION"),
				testData.getAutoDbPosQcTp());
	}

	// named so that it does not run automatically
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void noTestTwinAgvOrderDoorDirections() throws BizViolation {
		if (isAutoDbNotConfigured()) {
			return;
		}

		// The helper sets WI1 to AFT and WI2 to FWD, so the expectations below pin AFT to HIGHROW
		// on door 1 and FWD to LOWROW on door 2.
		final long agvTwinVesselDischargeWa = getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey();
		LOGGER.debug(String.format("agvTwinVesselDischargeWa(%s)", agvTwinVesselDischargeWa));
		final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(agvTwinVesselDischargeWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		// String.valueOf turns a missing field into the text "null", so an absent door fails the
		// comparison instead of throwing.
		final String doorDirection1 = String.valueOf(autodbEciAgvOrdersMessageMap.get("AGVORD_DESTDOOR1"));
		final String doorDirection2 = String.valueOf(autodbEciAgvOrdersMessageMap.get("AGVORD_DESTDOOR2"));

		_assertionCollector.assertEquals("HIGHROW", doorDirection1);
		_assertionCollector.assertEquals("LOWROW", doorDirection2);
		assertTested();
	}



	// Single-container rail discharge: every name in AGVORDER_SINGLE_NULLCHECK_FIELDNAMES must
	// carry a non-null value.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testRailDischargeNotNullContainerIdAndWiRef() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		assertNewAgvOrdersEciMessageMapValues(getRailDischargeWaGkey(),
				new EciMessageMapNotNullValuesAsserter(_assertionCollector,
						AGVORDER_SINGLE_NULLCHECK_FIELDNAMES));
	}

	// Twin vessel discharge is checked the opposite way: all four container id and WI reference
	// fields must be null or absent.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testVesselDischargeNullContainerIdAndWiRef() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		assertNewAgvOrdersEciMessageMapValues(getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey(),
				new EciMessageMapNullValuesAsserter(_assertionCollector,
						AGVORDER_TWIN_NULLCHECK_FIELDNAMES));
	}



	// Builds an AGV order with no database setup at all: WA key 1 and an empty WI/DI collection,
	// expecting the key echoed in AGVORD_WAREF and status ENTERED.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testCreateAgvOrder() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		assertNotNull("eciUserContext is null", eciUserContext);

		// No WA with this key is created here; the test only checks what the generator writes from
		// the key and the empty collection.
		final Long agvWa = 1L;
		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		
		final Map<String, Object> autodbEciAgvOrdersMessageMap = AutoDbOrderGenerator.createNewAgvOrdersMessageMap(
				eciUserContext, agvWa, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));

		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("agv_orders")
				.setEciMessageField("AGVORD_WAREF", agvWa)
				.setEciMessageField("AGVORD_STATUS", "ENTERED")
				.getEciMessage();
		// On mismatch the failure is recorded with both maps in the text rather than thrown, so
		// the test carries on.
		final IMatcher matcher = new StringObjectMapMatcher(expectedEciMessageFilter);
		if (!matcher.isMatch(autodbEciAgvOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter,
					autodbEciAgvOrdersMessageMap));
		}
	}

	// Creates an inbound UTR ASC WI, sets slot 1 on its from-position carriage, then builds a
	// LADEN_REDIRECT WA for it; the order must have no origin truck position and status ENTERED.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testCreateAscOrder() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		assertNotNull("eciUserContext is null", eciUserContext);


		final long ascWiGkey = createAscWiForUtrMove(WaMovePurposeEnum.TRANSFER_IN);
		// The position update runs inside its own session, before createWaForAsc, which opens and
		// closes another session itself.
		startHibernateAtYard1111();
		final WorkInstruction wi = WorkInstruction.hydrate(ascWiGkey);
		assertNotNull(wi);
		final LocPosition pos = wi.getWiFromPosition();
		assertNotNull(pos);
		pos.updatePosSlotOnCarriage(String.valueOf(1));
		endHibernate();
		// The WA purpose LADEN_REDIRECT differs from the TRANSFER_IN used to create the WI; the
		// null origin truck position is expected under that purpose.
		final long waGkey = createWaForAsc(WaMovePurposeEnum.LADEN_REDIRECT, ascWiGkey);

		// The same five WA fields are requested by every caller of getWaValues in this class, in
		// one order or another.
		final ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, waGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		// Fills wiOrDiValuesCollection in place; it must run before the order builder, which reads
		// that collection.
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);


		final Map<String, Object> autodbEciAgvOrdersMessageMap = AutoDbOrderGenerator.createNewAscOrdersMessageMap(
				eciUserContext, waValues, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));

		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("asc_orders")
				.setEciMessageField("ASCORD_ORIGPOSTRUCK", null)
				.setEciMessageField("ASCORD_STATUS", "ENTERED")
				.getEciMessage();
		final IMatcher matcher = new StringObjectMapMatcher(expectedEciMessageFilter);
		if (!matcher.isMatch(autodbEciAgvOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter,
					autodbEciAgvOrdersMessageMap));
		}
	}



	// The WA is set to PENDING_REJECTION with a railcar position as destination; building with the
	// last argument false must throw, while true must yield a CANCELED order with no planned
	// destination.
	public void testAgvOrderPendingRejectionForRailcarDestination() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		final long agvWaGkey = getAgvWaForMoveToRailcarPosition();

		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		final UserContext userContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		final ValueSource waValues = AutoDbOrderGenerator.getWaValues(userContext,
				agvWaGkey,
				ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(userContext, wiOrDiValuesCollection, waValues);

		LogUtils.forceLogAtInfo(LOGGER, String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		// A single-container move is expected to load exactly one WI/DI value source.
		assertEquals(1, wiOrDiValuesCollection.size());
		final ValueSource valueSource = wiOrDiValuesCollection.iterator().next();
		// Destination and origin are only logged, to show which positions the generator saw.
		for (final MetafieldId field : new MetafieldId[]{EciBizMetafield.ECI_WI_DESTINATION, EciBizMetafield.ECI_WI_ORIGIN}) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("%s=%s", field, valueSource.getFieldValue(field)));
		}

		// The anonymous thrower lets the helper run the call and then check both that a
		// BizViolation arose and that its message holds the text.
		assertBizViolationThrown("AGV destination could not be determined", new IBizViolationThrower() {
			@Override
			public void invoke() throws BizViolation {
				AutoDbOrderGenerator.createNewAgvOrdersMessageMap(
						userContext, agvWaGkey, wiOrDiValuesCollection, false);
			}
		});

		// Reuses the same loaded collection; only the final flag differs from the call that threw.
		final Map<String, Object> autodbEciAgvOrdersMessageMap = AutoDbOrderGenerator.createNewAgvOrdersMessageMap(
				userContext, agvWaGkey, wiOrDiValuesCollection, true);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));

		// The filter demands the WA key, CANCELED status, and a HasValueMatcher(false) entry on
		// the planned destination.
		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("agv_orders")
				.setEciMessageField("AGVORD_WAREF", agvWaGkey)
				.setEciMessageField("AGVORD_PLANNEDDESTINATION", new HasValueMatcher(false))
				.setEciMessageField("AGVORD_STATUS", "CANCELED")
				.getEciMessage();
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(autodbEciAgvOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter,
					autodbEciAgvOrdersMessageMap));
		}

	}

	// Inbound UTR move: the helper chain creates the WI and WA and expects ASCORD_ORIGPOSTRUCK to
	// be 2 without any slot being set here.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testGetAscPosOnTruckForInboundUtrWi() throws BizViolation {
		if (isAutoDbNotConfigured()) {
			return;
		}

		assertAscOrderPosOnTruckForUTR(WaMovePurposeEnum.TRANSFER_IN, "ASCORD_ORIGPOSTRUCK");
	}

	// Outbound counterpart: the destination truck position is checked, again expecting 2.
	public void testGetAscPosOnTruckForOutboundUtrWi() throws BizViolation {
		if (isAutoDbNotConfigured()) {
			return;
		}

		assertAscOrderPosOnTruckForUTR(WaMovePurposeEnum.TRANSFER_OUT, "ASCORD_DESTPOSTRUCK");
	}

	// One WA is built once and checked four times while the WI's to-position slot changes: slots
	// 1, 2 and 3 come back as 1, 2 and 3, while slot 5 comes back as 2.
	public void testDestPosOnTruckForOutboundUtrWi() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		long ascWiGkey = createAscWiForUtrMove(WaMovePurposeEnum.TRANSFER_OUT);

		// Each slot change hydrates the WI afresh in a new session, since the previous session was
		// closed before the check.
		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos1 = wi1.getWiToPosition();
		pos1.updatePosSlotOnCarriage(String.valueOf(1));
		endHibernate();

		long waGkey = createWaForAsc(WaMovePurposeEnum.TRANSFER_OUT, ascWiGkey);

		// The helper re-reads WA and WI values on each call, so every check sees the slot written
		// just before it.
		assertAutoDbOrderGeneratedFieldValue((short) 1, "ASCORD_DESTPOSTRUCK", waGkey);

		startHibernateAtYard1111();
		WorkInstruction wi2 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos2 = wi2.getWiToPosition();
		pos2.updatePosSlotOnCarriage(String.valueOf(2));
		endHibernate();

		assertAutoDbOrderGeneratedFieldValue((short) 2, "ASCORD_DESTPOSTRUCK", waGkey);

		startHibernateAtYard1111();
		WorkInstruction wi3 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos3 = wi3.getWiToPosition();
		pos3.updatePosSlotOnCarriage(String.valueOf(3));
		endHibernate();

		assertAutoDbOrderGeneratedFieldValue((short) 3, "ASCORD_DESTPOSTRUCK", waGkey);

		startHibernateAtYard1111();
		WorkInstruction wi4 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos4 = wi4.getWiToPosition();
		pos4.updatePosSlotOnCarriage(String.valueOf(5));
		endHibernate();

		assertAutoDbOrderGeneratedFieldValue((short) 2, "ASCORD_DESTPOSTRUCK", waGkey);
	}

	// Places a chassis unit at the ASC WI's to-position, then builds a TRANSFER_OUT WA with a job
	// step projection; the order must have destination vehicle type 2, truck position 2, and a
	// planned completion time equal to the projected end time.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testGetAscPosOnTruckForOutboundToLSTP() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		startHibernateAtYard1111();
		WorkInstruction ascWi = null;
		try {
			// Purging by id first keeps a chassis from an earlier run from clashing with the one
			// created below.
			InventoryTestUtils.purgeUnitsByEqId("UTRCHS0001");
			ascWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.YardMove, true);
			assertNotNull(ascWi);
			final UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard("UTRCHS0001", "010381.1");
			chsUyv.getUyvUfv().correctPosition(ascWi.getWiToPosition(), false);
			// Flushing writes the chassis position before the WA is built in the same session.
			_hibernateApi.flush();
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
		}

		// Still inside the session opened above, so the WI, the new WA and the projection are all
		// written when it ends.
		final Che ascChe = ascWi.getWiChe();

		// Create new WA
		final WorkAssignment wa = WorkAssignment.create(ascChe, WaStatusEnum.SENDING, WaMovePurposeEnum.TRANSFER_OUT);
		final long waGkey = wa.getWorkassignmentGkey();
		ascWi.updateWiCheWorkAssignment(wa);
		JobStepProjection jsp = JobStepProjection.createJobStepProjection(
				wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();


		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
			EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		final ValueSource waValues =
				AutoDbOrderGenerator.getWaValues(eciUserContext, waGkey,
						ArgoField.WORKASSIGNMENT_GKEY,
						ControlCompoundField.WA_CHE_KIND_ENUM,
						ArgoField.WORKASSIGNMENT_CHE,
						ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
						ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		startHibernateAtYard1111();
		// Read in a fresh session after the WA values were taken; converted to Timestamp because
		// Timestamp.equals only accepts another Timestamp, and the expected value's equals decides
		// the assertEquals outcome.
		Date endTime =((IJobStepManager) Roastery.getBean("jobStepManager")).findProjectedEndTime(wa);
		endTime = new Timestamp(endTime.getTime());
		endHibernate();

		assertEquals(endTime, waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));

		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

		final Map<String, Object> autodbEciAscOrdersMessageMap = AutoDbOrderGenerator.createNewAscOrdersMessageMap(
				eciUserContext, waValues, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAscOrdersMessageMap));


		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("asc_orders")
				.setEciMessageField("ASCORD_WAREF", waGkey)
				.setEciMessageField("ASCORD_DESTVEHICLETYPE", (short) 2)
				.setEciMessageField("ASCORD_DESTPOSTRUCK", (short) 2)
				.getEciMessage();
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(autodbEciAscOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter, autodbEciAscOrdersMessageMap));
		}
	}

	// A carry WI turned into a Delivery already CARRY_UNDERWAY is dispatched, which must give a
	// LADEN_REDIRECT WA; with a TOROWTODROPCNTR projection the ASC order's destination vehicle
	// type must be 3.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testDestVehicleTypeForRedispatchAscOfAbortedDeliverWi() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		startHibernateAtYard1111();

		final AscTestData ascTestData = new AscTestData();
		ascTestData.createMoveToLstpTestData();

		final Long ascGkey = ascTestData.getAscCheGkey();
		assertNotNull(ascGkey);

		final WorkInstruction ascWi = ascTestData.getCarryWi();
		assertNotNull(ascWi);

		ascWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Delivery);
		ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// The dispatcher is addressed by the ASC's gkey in text form.
		final WorkAssignment wa = getControlDispatcher().dispatch(ascGkey.toString(), ascWi);
		assertNotNull(wa);
		assertEquals("Expected the move purpose to be ", WaMovePurposeEnum.LADEN_REDIRECT,
				wa.getWorkassignmentMovePurposeEnum());
		final long waGkey = wa.getWorkassignmentGkey();

		//Create a JSP with status TOROWTODROPCNTR
		final JobStepProjection jsp = JobStepProjection.createJobStepProjection(
				wa, CheJobStepStateEnum.TOROWTODROPCNTR, JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));

		// The session closes before the check because the helper opens its own sessions.
		endHibernate();



		assertAutoDbOrderGeneratedFieldValue((short) 3, "ASCORD_DESTVEHICLETYPE", waGkey);
	}

	// An intra-block YardShift dispatches as INTRASTACK and is then forced to REHANDLE; the order
	// must give destination vehicle type 0, and the log must contain the "cannot determine move
	// direction" text.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testDestVehicleTypeForAscRehandle() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		startHibernateAtYard1111();

		final AscTestData ascTestData = new AscTestData();
		ascTestData.createIntraBlockTestData();

		final Long ascGkey = ascTestData.getAscCheGkey();
		assertNotNull(ascGkey);

		final WorkInstruction ascWi = ascTestData.getCarryWi();
		assertNotNull(ascWi);

		ascWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.YardShift);
		ascWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);

		final WorkAssignment wa = getControlDispatcher().dispatch(ascGkey.toString(), ascWi);
		assertNotNull(wa);
		assertEquals("Expected the move purpose to be ", WaMovePurposeEnum.INTRASTACK,
				wa.getWorkassignmentMovePurposeEnum());
		// The purpose is changed on the loaded WA inside the open session, after the dispatcher's
		// own result was checked.
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.REHANDLE);
		final long waGkey = wa.getWorkassignmentGkey();

		// Create a JSP with status TOROWTOCOLLECTCNTR
		final JobStepProjection jsp = JobStepProjection.createJobStepProjection(
				wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();

		final StringBuffer collectedLogMessages = new StringBuffer(4096);
		// Records the text of every event reaching the root logger while the helper runs, so the
		// expected warning can be found afterwards.
		final Appender capturingAppender = new CapturingAppender(new Function<ILogEvent, Void>() {
			@Override
			@Nullable
			public Void apply(@Nullable final ILogEvent inLogEvent) {
				// This assert only acts when the JVM runs with assertions enabled.
				assert inLogEvent != null;
				collectedLogMessages.append(inLogEvent.getText());
				return null;
			}
		});
		// The appender is removed in finally so it cannot keep capturing in later tests; the log
		// check also sits in finally, so a fail there replaces any exception thrown by the field
		// check.
		try {
			Logger.getRootLogger().addAppender(capturingAppender);
			assertAutoDbOrderGeneratedFieldValue((short) 0, "ASCORD_DESTVEHICLETYPE", waGkey);
		} finally {
			Logger.getRootLogger().removeAppender(capturingAppender);
			LogUtils.forceLogAtDebug(LOGGER, String.format("collected(%s)", collectedLogMessages));
			final String expectedString = "cannot determine move direction for WA(";
			if (!collectedLogMessages.toString().contains(expectedString)) {
				fail(String.format("did not see expected string(%s) in the collected log fragment", expectedString));
			}
		}
	}

	// Twinned load whose WI sequences are swapped before twinning: after the swap WI1 has sequence
	// 2 and WI2 sequence 1, so container slot 1 must hold unit 2 and slot 2 unit 1.
	@SuppressWarnings({"unchecked"})
	public void testContainerIdValuesInAgvOrderForTwinnedLoads() throws Exception {

		if (isAutoDbNotConfigured()) {
			return;
		}

		// Each stage runs in its own session so the next stage reads what the previous one wrote.
		startHibernateAtYard1111();

		final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		assertEquals("WI Sequence is different", 1L, testData.getCarryWi1().getWiSequence().longValue());
		assertEquals("WI Sequence is different", 2L, testData.getCarryWi2().getWiSequence().longValue());

		testData.getCarryWi1().swapWqSequenceNums(testData.getCarryWi2());

		endHibernate();

		startHibernateAtYard1111();

		assertEquals("WI Sequence is different", 2L, testData.getCarryWi1().getWiSequence().longValue());
		assertEquals("WI Sequence is different", 1L, testData.getCarryWi2().getWiSequence().longValue());

		// Both the sequence swap and this argument order put WI2 first, so the test does not tell
		// which of the two decides the slot order.
		ControlTestUtils.twinUpPlans(testData.getCarryWi2(), testData.getCarryWi1());

		endHibernate();

		startHibernateAtYard1111();

		final WorkAssignment wa = testData.dispatchTwinnedCarryWi();
		final Long ladenTwinWaGkey = wa.getWorkassignmentGkey();
		assertNotNull("Receive WorkAssignment is not found", ladenTwinWaGkey);

		endHibernate();

		final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(ladenTwinWaGkey);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		// The casts throw ClassCastException if the generator writes these fields as anything but
		// String.
		final String containerId1 = (String) autodbEciAgvOrdersMessageMap.get("AGVORD_CONTAINERID1");
		final String containerId2 = (String) autodbEciAgvOrdersMessageMap.get("AGVORD_CONTAINERID2");
		assertEquals(testData.getUnit2Id(), containerId1);
		assertEquals(testData.getUnit1Id(), containerId2);

	}

	// An outbound ASC WI is completed and a follow-on yard move for the same ASC is created; the
	// WA built for that move as TRANSFER_IN must give origin vehicle type 0.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	public void testGetOriginVehicleTypeForInboundGroundWi() throws BizViolation {

		if (isAutoDbNotConfigured()) {
			return;
		}

		startHibernateAtYard1111();

		final BasicIntraBlockJobTestData testData = new BasicIntraBlockJobTestData();
		testData.setUnitId("TEST00001");
		testData.setCarryCheName("ASC01");
		testData.setOrigin("010364.1");
		testData.setDestination("010021.1");

		// Moves and history are purged before the ASC block and units are created for this data.
		ControlTestUtils.purgeMovesAndHistory();

		final Che asc = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "ASC01");
		testData.initUnits();

		endHibernate();

		// Assigned inside try; the finally closes the session even when an assertion in between
		// fails.
		final long waGkey;
		try {
			startHibernateAtYard1111();

			final WorkInstruction ascWi = testData.getUyv().getNextWorkInstruction();
			assertNotNull(ascWi);

			assertTrue("Expecting outbound Asc wi ",
					ControlUtils.isOutboundAscMove(ascWi.getWiFromPosition(), ascWi.getWiToPosition()));
			// Change the WI to PUT_COMPLETE
			ascWi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);

			// Create the next yard move WI for the ASC
			final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
					ascWi.getWiUyv(),
					ascWi.getWiWorkQueue(),
					WiMoveKindEnum.YardMove,
					WiMoveStageEnum.PLANNED, "010362.2");
			// The new WI names the ASC as its from-CHE so the WA created below can take the ASC
			// from this WI.
			wi.setCheFromCheId(asc.getCheId());
			wi.updateWiMoveNumber(1.50);

			HibernateApi.getInstance().save(wi);


			waGkey = createWaForAsc(WaMovePurposeEnum.TRANSFER_IN, wi.getWiGkey());

		} finally {
			endHibernate();
		}

		assertAutoDbOrderGeneratedFieldValue((short) 0, "ASCORD_ORIGVEHICLETYPE", waGkey);
	}



	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs after the base setUp, then loads problem solutions, workflow rules and job step
		// configurations in this order for each test.
		changeModelForYard1111(YARD_MODEL_CODE);
		// Load the system-provided problem solutions
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		// Reset the workflow rules before the test uses them
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
	}



	// Builds the AGV order map for the WA and hands it to the given asserter; the asserter's
	// return value is ignored.
	private static void assertNewAgvOrdersEciMessageMapValues(
			final long inAgvWa,
			@NotNull final Function<Map<String, Object>, Void> inNewAgvOrdersForWaAsserter) throws BizViolation {
		LOGGER.debug(String.format("assertNewAgvOrdersEciMessageMapValues received inAgvWa(%s)", inAgvWa));
		final Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(inAgvWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));
		inNewAgvOrdersForWaAsserter.apply(autodbEciAgvOrdersMessageMap);
	}

	// Has an empty body, so a call to it checks nothing; the outcome rests on what was recorded
	// before it.
	private static void assertTested() {
	}



	// fail raises an assertion error, not a BizViolation, so the catch below does not swallow it;
	// only a BizViolation whose message contains the expected text passes.
	private static void assertBizViolationThrown(
			@NotNull final String inExpectedBizViolationMessageText,
			@NotNull final IBizViolationThrower inBizViolationThrower) {
		try {
			inBizViolationThrower.invoke();
			fail("expected BizViolation was not generated");
		}
		catch (BizViolation expectedBizViolation) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("received a (possibly expected) BizViolation(%s)", expectedBizViolation));
			if (!expectedBizViolation.getMessage().contains(inExpectedBizViolationMessageText)) {
				fail(String.format("BizViolation message(%s) did not contain expected text(%s)",
						expectedBizViolation.getMessage(), inExpectedBizViolationMessageText));
			}
		}
	}



	// Records a failure for each listed field whose value is non-null; a field absent from the map
	// reads as null and passes, and all offending fields are collected in one run.
	private static class EciMessageMapNullValuesAsserter implements Function<Map<String, Object>, Void> {

		private final AssertionCollector _assertionCollector;
		private final String[] _nullCheckFieldNames;

		private EciMessageMapNullValuesAsserter(
				@NotNull final AssertionCollector inAssertionCollector,
				@NotNull final String... inNullCheckFieldNames) {
			_assertionCollector = inAssertionCollector;
			// Cloning keeps later changes to the caller's array from altering the fields checked.
			_nullCheckFieldNames = inNullCheckFieldNames.clone();
		}

		@Override
		@Nullable
		public Void apply(@Nullable final Map<String, Object> inEciMessageMap) {
			// A null map fails at once here rather than being collected.
			assertNotNull(inEciMessageMap);
			for (final String eciMessageFieldName : _nullCheckFieldNames) {
				final Object eciMessageFieldValue = inEciMessageMap.get(eciMessageFieldName);
				if (eciMessageFieldValue != null) {
					_assertionCollector.fail(String.format("eciMessageFieldValue(%s) should be null", eciMessageFieldName));
				}
			}
			return null;
		}
	}

	// Records a failure for each listed field whose value is null, which includes a field missing
	// from the map.
	private static class EciMessageMapNotNullValuesAsserter implements Function<Map<String, Object>, Void> {

		private final AssertionCollector _assertionCollector;
		private final String[] _notNullCheckFieldNames;

		private EciMessageMapNotNullValuesAsserter(
				@NotNull final AssertionCollector inAssertionCollector,
				@NotNull final String... inNotNullCheckFieldNames) {
			_assertionCollector = inAssertionCollector;
			_notNullCheckFieldNames = inNotNullCheckFieldNames.clone();
		}

		@Override
		@Nullable
		public Void apply(@Nullable final Map<String, Object> inEciMessageMap) {
			assertNotNull(inEciMessageMap);
			for (final String eciMessageFieldName : _notNullCheckFieldNames) {
				final Object eciMessageFieldValue = inEciMessageMap.get(eciMessageFieldName);
				if (eciMessageFieldValue == null) {
					_assertionCollector.fail(String.format("eciMessageFieldValue(%s) should not be null", eciMessageFieldName));
				}
			}
			return null;
		}
	}



	// Expects the given truck-position field to be 2 for a fresh UTR move of the given purpose.
	private void assertAscOrderPosOnTruckForUTR(@NotNull final WaMovePurposeEnum inWaMovePurposeEnum, @NotNull final String inTestField) throws BizViolation {

		final long waGkey = createAscWorkAssignmentForUtrMove(inWaMovePurposeEnum);

		assertAutoDbOrderGeneratedFieldValue((short) 2, inTestField, waGkey);
	}


	// Creates the ASC WI first and then a WA carrying the same purpose for it.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private long createAscWorkAssignmentForUtrMove(@NotNull final WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
		final long ascWiGkey = createAscWiForUtrMove(inWaMovePurposeEnum);
		return createWaForAsc(inWaMovePurposeEnum, ascWiGkey);
	}


	// Only TRANSFER_IN and TRANSFER_OUT are accepted; any other purpose raises
	// IllegalArgumentException before a session opens. Inbound uses a shared-truck RailDisch WI,
	// outbound a RailLoad WI, and the key is read after the session closes.
	private long createAscWiForUtrMove(@NotNull final WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
		Preconditions.checkArgument(WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum)
				|| WaMovePurposeEnum.TRANSFER_OUT.equals(inWaMovePurposeEnum), String.format("(%s) not supported",
				inWaMovePurposeEnum));

		WorkInstruction ascWi;
		startHibernateAtYard1111();
		if (WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum)) {
			ascWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.RailDisch, true);
		} else {
			ascWi = AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.RailLoad);
		}
		endHibernate();
		return ascWi.getWiGkey();
	}

	// Opens its own session, so callers must not have one open; hydrate failing to find the WI
	// makes checkNotNull throw NullPointerException. The WA takes the WI's CHE, status SENDING and
	// the given purpose, and gets a TOROWTOCOLLECTCNTR projection ending now.
	private long createWaForAsc(@NotNull final WaMovePurposeEnum inWaMovePurposeEnum, final Long inAscWiGkey) {

		startHibernateAtYard1111();
		// Create new WA
		final WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inAscWiGkey));
		final Che ascChe = wi.getWiChe();
		final WorkAssignment wa = WorkAssignment.create(ascChe, WaStatusEnum.SENDING, inWaMovePurposeEnum);
		final long waGkey = wa.getWorkassignmentGkey();
		wi.updateWiCheWorkAssignment(wa);

		// Create the JSP
		final JobStepProjection jsp = JobStepProjection.createJobStepProjection(
				wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		// This end time is what assertAutoDbOrderGeneratedFieldValue later expects as the planned
		// completion time.
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();

		return waGkey;
	}



	// Checks one ASC order field for an existing WA. Every caller must give the WA a job step
	// projection with an end time, because the planned completion time is compared against the
	// projected end time before the order is built.
	private void assertAutoDbOrderGeneratedFieldValue(@NotNull final Object inExpectedFieldValue, @NotNull final String inTestField, final long inWaGkey) throws BizViolation {
		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

		final ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, inWaGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		startHibernateAtYard1111();
		final WorkAssignment hydratedWa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(hydratedWa);
		final Date endTimeDate = ((IJobStepManager) Roastery.getBean("jobStepManager")).findProjectedEndTime(hydratedWa);
		// Converted to Timestamp for the same reason as in the LSTP test: Timestamp.equals accepts
		// only another Timestamp.
		final Date endTimeTimestamp = new Timestamp(endTimeDate.getTime());
		endHibernate();

		assertEquals(endTimeTimestamp,
				waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));

		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

		final Map<String, Object> autodbEciAscOrdersMessageMap = AutoDbOrderGenerator.createNewAscOrdersMessageMap(
				eciUserContext, waValues, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAscOrdersMessageMap));

		// Only the WA key and the field under test are placed in the filter, with the expected
		// value passed as given, for example (short) 2.
		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("asc_orders")
				.setEciMessageField("ASCORD_WAREF", inWaGkey)
				.setEciMessageField(inTestField, inExpectedFieldValue)
				.getEciMessage();
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(autodbEciAscOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter, autodbEciAscOrdersMessageMap));
		}
	}



	// True only when the warning check reports the autodb/teams adapter types unconfigured; the
	// skip is logged with the test name.
	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	private boolean isAutoDbNotConfigured() {
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("test(%s) skipped because AutoDb is not configured", getName()));
			return true;
		}
		return false;
	}

	// Three sessions: reset the twin discharge data, set WI1 to AFT and WI2 to FWD, then dispatch
	// both as one twinned WA and return its key.
	private long getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey() throws BizViolation {
		startHibernateAtYard1111();
		final BaseTwinCntrMoveTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		testData.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.AFT);
		testData.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.FWD);
		endHibernate();
		startHibernateAtYard1111();
		final WorkAssignment wa = testData.dispatchTwinnedCarryWi();
		final Long ladenTwinOppositeDoorsWaGkey = wa.getWorkassignmentGkey();
		assertNotNull(ladenTwinOppositeDoorsWaGkey);
		endHibernate();
		return ladenTwinOppositeDoorsWaGkey;
	}

	// Resets the default rail discharge data in one session and dispatches its carry WI in the
	// next, returning the WA key.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private long getRailDischargeWaGkey() throws BizViolation {
		startHibernateAtYard1111();
		final BaseSingleCntrMoveTestData testData = BasicRailDschJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();
		final WorkAssignment wa = testData.dispatchCarryWi();
		final Long waGkey = wa.getWorkassignmentGkey();
		assertNotNull(waGkey);
		endHibernate();
		return waGkey;
	}

	// After dispatch, the previous WI's position is set to its own from-position, the railcar
	// slot, and the WA is marked PENDING_REJECTION; both changes are made in the same session
	// before it ends.
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private long getAgvWaForMoveToRailcarPosition() throws BizViolation {
		final BaseSingleCntrMoveTestData data = resetRailDschTestData();

		startHibernateAtYard1111();
		final WorkAssignment workAssignment = data.dispatchCarryWi();
		LogUtils.forceLogAtInfo(LOGGER, String.format("dispatched(%s)", workAssignment));

		final WorkInstruction previousWorkInstruction = data.getCarryWi().getPreviousWorkInstruction();
		assertNotNull(previousWorkInstruction);
		final LocPosition railcarPosition = previousWorkInstruction.getWiFromPosition();
		assertNotNull(railcarPosition);
		LogUtils.forceLogAtInfo(LOGGER, String.format("the railcar position is(%s)", railcarPosition));
		previousWorkInstruction.updateWiPosition(railcarPosition);
		workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		final long agvWaGkey = workAssignment.getWorkassignmentGkey();

		endHibernate();
		return agvWaGkey;
	}

	@NotNull
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private BaseSingleCntrMoveTestData resetRailDschTestData() throws BizViolation {
		startHibernateAtYard1111();
		final BaseSingleCntrMoveTestData data = BasicRailDschJobTestData.getDefaultData();
		data.reset();
		endHibernate();
		return data;
	}

	@NotNull
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private BasicVesselLoadJobTestData resetBasicVesselLoadJobTestData() throws BizViolation {
		startHibernateAtYard1111();
		final BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		data.reset();
		endHibernate();
		return data;
	}

	@NotNull
	private WorkInstruction getWorkInstructionFromWa(@NotNull final Long inWaGkey) {
		final List<WorkInstruction> wiList = _hibernateApi.findEntitiesByDomainQuery(QueryUtils
				.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, inWaGkey)));
		assertNotNull("wiList is null", wiList);
		assertTrue("the size of list not 1", wiList.size() == 1);
		return Preconditions.checkNotNull(wiList.get(0), "no WI for WaGkey(%s)", wiList.get(0));
	}

	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private long setupTestDataAndGetWaGkey(@NotNull final BasicVesselLoadJobTestData inTestData) throws BizViolation {
		startHibernateAtYard1111();
		final WorkAssignment workAssignment = inTestData.dispatchCarryWi();
		assertNotNull("workAssignment is null", workAssignment);
		long agvVslLoadWa = Preconditions.checkNotNull(workAssignment.getWorkassignmentGkey(), "agvVslLoadWa is null");
		inTestData.performMoveTo1stTz();
		final WorkInstruction workInstruction = getWorkInstructionFromWa(agvVslLoadWa);
		workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
		workInstruction.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_hibernateApi.save(workAssignment);
		_hibernateApi.save(workInstruction);
		endHibernate();
		return agvVslLoadWa;
	}

	// Opens no session of its own; getWaValues output is used only to load the WI/DI values, since
	// the AGV builder takes the WA key directly, with the final flag false.
	@NotNull
	@SuppressWarnings({"ProhibitedExceptionThrown"})
	private static Map<String, Object> generateEciMessageMapForAgvOrders(final long inWaGkey) throws BizViolation {
		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

		final ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, inWaGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		final Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

		return AutoDbOrderGenerator.createNewAgvOrdersMessageMap(eciUserContext, inWaGkey, wiOrDiValuesCollection, false);
	}

	// Exists because the body must throw the checked BizViolation, which Runnable cannot declare.
	private interface IBizViolationThrower {
		@SuppressWarnings({"ProhibitedExceptionDeclared"})
		void invoke() throws BizViolation;
	}



	private static final Logger LOGGER = Logger.getLogger(AutoDbOrderGeneratorSaTestSuite.class);

	// Container id and WI reference fields for both twin slots, required to be null for the twin
	// vessel discharge.
	private static final String[] AGVORDER_TWIN_NULLCHECK_FIELDNAMES = {
			"AGVORD_CONTAINERID1",
			"AGVORD_CONTAINERWIREF1",
			"AGVORD_CONTAINERID2",
			"AGVORD_CONTAINERWIREF2"
	};

	// Container id and WI reference of the first slot only, required to be non-null for the single
	// rail discharge.
	private static final String[] AGVORDER_SINGLE_NULLCHECK_FIELDNAMES = {
			"AGVORD_CONTAINERID1",
			"AGVORD_CONTAINERWIREF1"
	};

	// Yard model loaded for yard 1111 in setUp before each test.
	private static final String YARD_MODEL_CODE = "A4TOGenTs";

}
