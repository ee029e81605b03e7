/*
 * Integration tests that build AutoDB ECI "agv_orders" and "asc_orders" message maps for work
 * assignments (WAs) and check chosen fields of the result. Each test sets up yard data in short
 * yard-1111 Hibernate sessions, opened with startHibernateAtYard1111/endHibernate or
 * sessionForYard1111, and closes them before the generator runs. The generator is then driven in a
 * fixed order: getWaValues reads the WA fields, loadWiOrDiValuesForWa fills a collection of WI/DI
 * value sources from those values, and createNewAgvOrdersMessageMap or
 * createNewAscOrdersMessageMap turns them into the message map. Results are checked with plain
 * assertions, with a StringObjectMapMatcher built from an EciMessageMutator filter, or with
 * asserter functions that report through the shared _assertionCollector. setUp switches the yard
 * model and reloads solver, workflow and job step configuration before every test. Every test
 * except testGetMoveDirection first calls failIfNoAutoDbOrTeamsEci.
 */
package com.talbero.control.integration.autodb.eci;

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
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.AscTestData;
import com.talbero.control.data.AscUtrTestData;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbOrderGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.CapturingAppender;
import com.talbero.control.util.HasValueMatcher;
import com.talbero.control.util.IMatcher;
import com.talbero.control.util.log.ILogEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inherits the Hibernate session helpers, _hibernateApi, _assertionCollector,
 * assertCollectedFailure and the dispatcher access used below from the AutoDbTestCase hierarchy.
 */
public class AutoDbOrderGeneratorSaTestSuite extends AutoDbTestCase
{
	/**
	 * JUnit 3 style constructor: the test name passed in selects which test method the runner
	 * invokes.
	 */
	public AutoDbOrderGeneratorSaTestSuite(@NotNull final String inTestName)
	{
		super(inTestName);
	}

	/**
	 * Vessel-load WA that has reached the first transfer zone and has its purpose changed to
	 * ITV_DELIVER, with carriage slot "1" set by setUpTestDataForItvDeliver. The AGV order must
	 * name the QC TP AutoDB position of the test data as planned destination and report "F" for
	 * the first position on the AGV.
	 */
	public void testAgvDestinationForLadenAgv() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		resetCntrMoveTestData(testData);
		// Returns the gkey of the dispatched carry WA after it has been committed with purpose
		// ITV_DELIVER and the WI in CARRY_UNDERWAY.
		long agvVslLoadWa = setUpTestDataForItvDeliver(testData);

		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(agvVslLoadWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		assertEquals("planned destination is not correct", autodbEciAgvOrdersMessageMap.get("AGVORD_PLANNEDDESTINATION"), testData.getAutoDbPosQcTp());
		assertEquals("the pos on che did not match", "F", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV1")); // for non-twin, always use position 1
	}

	/**
	 * Twin vessel load where the first unit's carriage slot is set to "1" and the second to "3".
	 * Worked example: slot "1" must come out as AGVORD_POSONAGV1 "F" and slot "3" as
	 * AGVORD_POSONAGV2 "R".
	 */
	public void testPosOnAgvForTwinVesselLoad() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		resetCntrMoveTestData(testData);
		setUpTwinTestDataForItvDeliver(testData);

		// getCarryWaGkey is cast to Long and unboxed to long, so a null gkey would throw
		// NullPointerException here instead of reaching the generator.
		long agvVslLoadWa = (Long)testData.getCarryWaGkey();
		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(agvVslLoadWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		assertEquals("the pos on che did not match", "F", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV1"));
		assertEquals("the pos on che did not match", "R", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV2"));
	}

	/**
	 * Vessel-load WA with purpose ITV_RECEIVE, where the previous WI position has carriage slot
	 * "1". Only the first AGV position is checked, and it must be "F".
	 */
	public void testAgvDestinationForItvReceive() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		resetCntrMoveTestData(testData);
		setUpTestDataForItvReceive(testData);

		// The WA gkey is read from the test data after setUpTestDataForItvReceive has dispatched
		// the carry WI.
		long carryWaGkey = (Long)testData.getCarryWaGkey();
		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(carryWaGkey);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		assertEquals("the pos on che did not match", "F", autodbEciAgvOrdersMessageMap.get("AGVORD_POSONAGV1"));
	}

	/**
	 * Twin vessel discharge whose two WIs have opposite door directions, AFT on the first and FWD
	 * on the second. The expected mapping is HIGHROW for door 1 and LOWROW for door 2.
	 */
	public void testTwinAgvOrderDoorDirections() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		long agvTwinVesselDischargeWa = getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey();
		LOGGER.debug(String.format("agvTwinVesselDischargeWa(%s)", agvTwinVesselDischargeWa));

		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(agvTwinVesselDischargeWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));

		// String.valueOf turns a missing or null map value into the text "null", so an absent door
		// field fails the comparison below instead of throwing.
		String doorDirection1 = String.valueOf(
				autodbEciAgvOrdersMessageMap.get("AGVORD_DESTDOOR1"));
		String doorDirection2 = String.valueOf(
				autodbEciAgvOrdersMessageMap.get("AGVORD_DESTDOOR2"));

		// Both checks go through the assertion collector, so a wrong first door does not stop the
		// second door from being checked.
		_assertionCollector.assertEquals("HIGHROW", doorDirection1);
		_assertionCollector.assertEquals("LOWROW", doorDirection2);

		// assertTested has an empty body; it only marks that the checks above were made through
		// the collector.
		assertTested();
	}

	/**
	 * Single-container rail discharge: AGVORD_CONTAINERID1 and AGVORD_CONTAINERWIREF1 must both be
	 * present and non-null in the AGV order.
	 */
	public void testRailDischargeNotNullContainerIdAndWiRef() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		assertNewAgvOrdersEciMessageMapValues(
				getRailDischargeWaGkey(),
				new EciMessageMapNotNullValuesAsserter(_assertionCollector, AGVORDER_SINGLE_NULLCHECK_FIELDNAMES));
	}

	/**
	 * Twin vessel discharge: both container id fields and both container WI ref fields must be
	 * null or absent in the AGV order.
	 */
	public void testVesselDischargeNullContainerIdAndWiRef() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		assertNewAgvOrdersEciMessageMapValues(
				getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey(),
				new EciMessageMapNullValuesAsserter(_assertionCollector, AGVORDER_TWIN_NULLCHECK_FIELDNAMES));
	}
	/**
	 * Calls createNewAgvOrdersMessageMap directly with WA gkey 1 and an empty WI/DI collection,
	 * skipping getWaValues and loadWiOrDiValuesForWa. Only AGVORD_WAREF, which must equal 1, and
	 * AGVORD_STATUS, which must be "ENTERED", are named in the filter.
	 */
	public void testCreateAgvOrder() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		// Looks up the one adapter id configured for the "autodb"/"teams" type and takes its user
		// context; every generator call in this file runs under such a context.
		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));
		assertNotNull("eciUserContext is null", eciUserContext);
		// The same Long is passed as the WA gkey and expected back unchanged in AGVORD_WAREF.
		Long agvWa = 1L;
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		Map<String, Object> autodbEciAgvOrdersMessageMap =
				AutoDbOrderGenerator.createNewAgvOrdersMessageMap(
						eciUserContext,
						agvWa,
						wiOrDiValuesCollection,
						false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));
		Map<String, Object> expectedEciMessageFilter =
				new EciMessageMutator("agv_orders").
						setEciMessageField("AGVORD_WAREF", agvWa).
						setEciMessageField("AGVORD_STATUS", "ENTERED").
						getEciMessage();
		IMatcher matcher = new StringObjectMapMatcher(expectedEciMessageFilter);
		// On a mismatch the expected filter and the generated map are both put in the failure text
		// given to assertCollectedFailure.
		if (!matcher.isMatch(autodbEciAgvOrdersMessageMap))
		{
			assertCollectedFailure(
					String.format("does not match(%s,%s)",
							expectedEciMessageFilter,
							autodbEciAgvOrdersMessageMap));
		}
	}

	/**
	 * Builds a transfer-in UTR ASC WI and sets carriage slot "1" on its from-position. It then
	 * creates a LADEN_REDIRECT WA for that WI and generates an ASC order. The filter expects
	 * ASCORD_ORIGPOSTRUCK null and ASCORD_STATUS "ENTERED".
	 */
	public void testCreateAscOrder() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));
		assertNotNull("eciUserContext is null", eciUserContext);
		// createAscWiForUtrMove opens and ends its own session, so a new session is started to
		// change the hydrated WI.
		long ascWiGkey = createAscWiForUtrMove(WaMovePurposeEnum.TRANSFER_IN);
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(ascWiGkey);
		assertNotNull(wi);
		LocPosition pos = wi.getWiFromPosition();
		assertNotNull(pos);
		// Sets slot "1" on the WI's from-position.
		pos.updatePosSlotOnCarriage(String.valueOf(1));
		// The session ends before createWaForAsc opens its own, as every setup step in this file
		// does before the generator is called.
		endHibernate();

		// The WA purpose is LADEN_REDIRECT even though the WI was built for a transfer in.
		long waGkey = createWaForAsc(WaMovePurposeEnum.LADEN_REDIRECT, ascWiGkey);

		// Reads the listed WA fields into a ValueSource; the same values object is then passed
		// both to loadWiOrDiValuesForWa and to the ASC order builder.
		ValueSource waValues =
				AutoDbOrderGenerator.getWaValues(eciUserContext,
						waGkey,
						ArgoField.WORKASSIGNMENT_GKEY,
						ControlCompoundField.WA_CHE_KIND_ENUM,
						ArgoField.WORKASSIGNMENT_CHE,
						ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
						ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		// Fills the empty collection with the WI or DI value sources that belong to the WA in
		// waValues.
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		Map<String, Object> autodbEciAgvOrdersMessageMap =
				AutoDbOrderGenerator.createNewAscOrdersMessageMap(
						eciUserContext,
						waValues,
						wiOrDiValuesCollection,
						false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));
		// Setting ASCORD_ORIGPOSTRUCK to null in the filter makes null the expected value for that
		// field.
		Map<String, Object> expectedEciMessageFilter =
				new EciMessageMutator("asc_orders").
						setEciMessageField("ASCORD_ORIGPOSTRUCK", null).
						setEciMessageField("ASCORD_STATUS", "ENTERED").
						getEciMessage();
		IMatcher matcher = new StringObjectMapMatcher(expectedEciMessageFilter);
		if (!matcher.isMatch(autodbEciAgvOrdersMessageMap))
		{
			assertCollectedFailure(
					String.format("does not match(%s,%s)",
							expectedEciMessageFilter,
							autodbEciAgvOrdersMessageMap));
		}
	}

	/**
	 * Pure check of getMoveDirection with no ECI or database access, taking two location strings
	 * and an optional move purpose. Worked cases: ("PB","PB",null) is UNSUPPORTED, and
	 * (null,null,TRANSFER_IN) is INBOUND. "YARD" followed by an ASC TP or rack prefix is INBOUND,
	 * and the reverse order is OUTBOUND. RCTP, QCTP and RCRACK on either side of "YARD" are
	 * UNSUPPORTED, and ("YARD","YARD") with an intra-move purpose is INTRASTACK.
	 */
	public void testGetMoveDirection()
	{
		assertEquals("testGetMoveDirection()",
				AutoDbOrderGenerator.MoveDirection.UNSUPPORTED,
				AutoDbOrderGenerator.getMoveDirection("PB", "PB", null));
		// Prefixes the cases below treat as ASC transfer points and racks, against the three
		// non-ASC prefixes in the next array.
		String[] ascTpPrefixes = { "WSTP", "LSTP", "CLTP", "WSRACK", "LSRACK", "CLRACK" };
		String[] nonAscTpPrefixes = { "RCTP", "QCTP", "RCRACK" };
		// With both strings null, the TRANSFER_IN purpose alone must give INBOUND.
		assertEquals("testGetMoveDirection()",
				AutoDbOrderGenerator.MoveDirection.INBOUND,
				AutoDbOrderGenerator.getMoveDirection(null, null, WaMovePurposeEnum.TRANSFER_IN));
		for (String tpPrefix : ascTpPrefixes)
		{
			assertEquals("testGetMoveDirection()",
					AutoDbOrderGenerator.MoveDirection.INBOUND,
					AutoDbOrderGenerator.getMoveDirection("YARD", tpPrefix, null));
		}
		for (String tpPrefix : nonAscTpPrefixes)
		{
			assertEquals("testGetMoveDirection()",
					AutoDbOrderGenerator.MoveDirection.UNSUPPORTED,
					AutoDbOrderGenerator.getMoveDirection("YARD", tpPrefix, null));
		}
		// WSTP to YARD with TRANSFER_OUT must give OUTBOUND, the mirror of the null-string
		// TRANSFER_IN case.
		assertEquals("testGetMoveDirection()",
				AutoDbOrderGenerator.MoveDirection.OUTBOUND,
				AutoDbOrderGenerator.getMoveDirection("WSTP", "YARD", WaMovePurposeEnum.TRANSFER_OUT));
		for (String tpPrefix : ascTpPrefixes)
		{
			assertEquals("testGetMoveDirection()",
					AutoDbOrderGenerator.MoveDirection.OUTBOUND,
					AutoDbOrderGenerator.getMoveDirection(tpPrefix, "YARD", null));
		}
		for (String tpPrefix : nonAscTpPrefixes)
		{
			assertEquals("testGetMoveDirection()",
					AutoDbOrderGenerator.MoveDirection.UNSUPPORTED,
					AutoDbOrderGenerator.getMoveDirection(tpPrefix, "YARD", null));
		}
		// Every purpose listed in AscMove.INTRA_MOVE_PURPOSES must give INTRASTACK for a
		// YARD-to-YARD move.
		for (WaMovePurposeEnum intraPurpose : AscMove.INTRA_MOVE_PURPOSES)
		{
			assertEquals("testGetMoveDirection()",
					AutoDbOrderGenerator.MoveDirection.INTRASTACK,
					AutoDbOrderGenerator.getMoveDirection("YARD", "YARD", intraPurpose));
		}
	}

	/**
	 * The AGV WA is set to PENDING_REJECTION after its container was placed on a railcar position.
	 * Generating the order with the boolean flag false must throw a BizViolation saying the
	 * destination could not be determined. With the flag true it must instead return an order with
	 * status CANCELED for the same WA.
	 */
	public void testAgvOrderPendingRejectionForRailcarDestination() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		// the AGV work assignment is set to pending rejection
		long agvWaGkey = getAgvWaForMoveToRailcarPosition();

		// The collection and agvWaGkey are captured by the anonymous thrower below, so neither may
		// be reassigned.
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<>(16);
		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));
		// Reads the same five WA fields as the other callers, only in a different order.
		ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, agvWaGkey,
             ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LogUtils.forceLogAtInfo(LOGGER, String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		// Exactly one WI or DI value source is expected for this WA; the single entry is then
		// logged for diagnosis.
		assertEquals(1, wiOrDiValuesCollection.size());
		ValueSource valueSource = wiOrDiValuesCollection.iterator().next();
		// Logging only: prints the ECI destination and origin values of that entry so a failure
		// can be traced.
		for (MetafieldId field : new MetafieldId[]{
				 EciBizMetafield.ECI_WI_DESTINATION, EciBizMetafield.ECI_WI_ORIGIN
		})
		{
			LogUtils.forceLogAtInfo(LOGGER, String.format("%s=%s", field, valueSource.getFieldValue(field)));
		}

		// the railcar position we are moving to can not be determined
		assertBizViolationThrown(
				"AGV destination could not be determined",
				new IBizViolationThrower()
				{
					@Override
					public void invoke() throws BizViolation
					{
						// The call runs inside assertBizViolationThrown, which fails the test if
						// this returns normally.
						AutoDbOrderGenerator.createNewAgvOrdersMessageMap(eciUserContext, agvWaGkey,
								wiOrDiValuesCollection,
								false);
					}
				});

		// with the fix-on-rejection flag set, the AGV order is cancelled instead
		Map<String, Object> autodbEciAgvOrdersMessageMap =
				AutoDbOrderGenerator.createNewAgvOrdersMessageMap(eciUserContext, agvWaGkey,
						wiOrDiValuesCollection, true);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAgvOrdersMessageMap));
		// Expects the same WA ref, status CANCELED, and a HasValueMatcher(false) in place of a
		// literal planned destination value.
		Map<String, Object> expectedEciMessageFilter =
				new EciMessageMutator("agv_orders").
						setEciMessageField("AGVORD_WAREF", Long.valueOf(agvWaGkey)).
						setEciMessageField("AGVORD_PLANNEDDESTINATION", new HasValueMatcher(false)).
						setEciMessageField("AGVORD_STATUS", "CANCELED").getEciMessage();
		IMatcher matcher = new StringObjectMapMatcher(expectedEciMessageFilter);
		if (!matcher.isMatch(autodbEciAgvOrdersMessageMap))
		{
			assertCollectedFailure(
					String.format("does not match(%s,%s)",
							expectedEciMessageFilter, autodbEciAgvOrdersMessageMap));
		}
	}

	/**
	 * Inbound UTR move with purpose TRANSFER_IN: the ASC order's truck origin position must be 2.
	 */
	public void testGetAscPosOnTruckForInboundUtrWi() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		assertAscOrderPosOnTruckForUTR(WaMovePurposeEnum.TRANSFER_IN, "ASCORD_ORIGPOSTRUCK");
	}

	/**
	 * Outbound UTR move with purpose TRANSFER_OUT: the ASC order's truck destination position must
	 * be 2.
	 */
	public void testGetAscPosOnTruckForOutboundUtrWi() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		assertAscOrderPosOnTruckForUTR(WaMovePurposeEnum.TRANSFER_OUT, "ASCORD_DESTPOSTRUCK");
	}

	/**
	 * Reuses one transfer-out WA and changes only the carriage slot of the WI's to-position
	 * between runs. Worked example: slots 1, 2 and 3 give ASCORD_DESTPOSTRUCK 1, 2 and 3, and slot
	 * 5 gives 2.
	 */
	public void testDestPosOnTruckForOutboundUtrWi() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		// Each later round rehydrates the WI in a fresh session, changes the slot, and ends the
		// session before regenerating the order.
		long ascWiGkey = createAscWiForUtrMove(WaMovePurposeEnum.TRANSFER_OUT);
		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos1 = wi1.getWiToPosition();
		pos1.updatePosSlotOnCarriage(String.valueOf(1));
		endHibernate();

		long waGkey = createWaForAsc(WaMovePurposeEnum.TRANSFER_OUT, ascWiGkey);
		// The expected value is a Short, because Short.equals is false for an Integer or Long with
		// the same number.
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 1), "ASCORD_DESTPOSTRUCK", waGkey);

		startHibernateAtYard1111();
		WorkInstruction wi2 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos2 = wi2.getWiToPosition();
		pos2.updatePosSlotOnCarriage(String.valueOf(2));
		endHibernate();
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 2), "ASCORD_DESTPOSTRUCK", waGkey);

		startHibernateAtYard1111();
		WorkInstruction wi3 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos3 = wi3.getWiToPosition();
		pos3.updatePosSlotOnCarriage(String.valueOf(3));
		endHibernate();
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 3), "ASCORD_DESTPOSTRUCK", waGkey);

		// slot 5 is expected to be reported as position 2
		startHibernateAtYard1111();
		WorkInstruction wi4 = WorkInstruction.hydrate(ascWiGkey);
		LocPosition pos4 = wi4.getWiToPosition();
		pos4.updatePosSlotOnCarriage(String.valueOf(5));
		endHibernate();
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 2), "ASCORD_DESTPOSTRUCK", waGkey);
	}

	/**
	 * Outbound shared-truck ASC yard move toward an LSTP, with a chassis unit placed at the WI's
	 * to-position. Expects the planned completion time to equal the job step manager's projected
	 * end time, and ASCORD_DESTVEHICLETYPE and ASCORD_DESTPOSTRUCK both to be 2.
	 */
	public void testGetAscPosOnTruckForOutboundToLSTP() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		WorkInstruction ascWi = null;
		try
		{
			// Clears any unit with equipment id UTRCHS0001 before the chassis is created again
			// under that id.
			InventoryTestUtils.purgeUnitsByEqId("UTRCHS0001");
			ascWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.YardMove, true);
			assertNotNull(ascWi);

			UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard("UTRCHS0001", "010381.1");
			// Moves the new chassis visit onto the ASC WI's to-position.
			chsUyv.getUyvUfv().correctPosition(ascWi.getWiToPosition(), false);

			// Flushes pending inserts and updates to the database inside the open session before
			// the WA is built on them.
			_hibernateApi.flush();
		}
		catch (BizViolation inBizViolation)
		{
			// failOnException turns a failed setup into a test failure carrying the BizViolation.
			failOnException("Ufv creation failed!", inBizViolation);
		}

		// Still inside the session opened at the top: the WA is created on the WI's ASC, linked to
		// the WI, and given a job step projection before the session ends.
		Che ascChe = ascWi.getWiChe();
		WorkAssignment wa = WorkAssignment.create(ascChe, WaStatusEnum.SENDING, WaMovePurposeEnum.TRANSFER_OUT);
		long waGkey = wa.getWorkassignmentGkey();
		ascWi.updateWiCheWorkAssignment(wa);

		JobStepProjection jsp =
				JobStepProjection.
						createJobStepProjection(
								wa,
								CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
								JobExecutionOrderEnum.SINGLE);
		// Gives the projection an end time of now, so a projected end time exists for the WA.
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();

		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));

		ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, waGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		startHibernateAtYard1111();
		// The expected time is read in its own session and rewrapped as a Timestamp. assertEquals
		// calls Timestamp.equals, which is false for a plain Date even with the same millisecond
		// value.
		Date endTime = ((IJobStepManager)Roastery.getBean("jobStepManager")).findProjectedEndTime(wa);
		endTime = new Timestamp(endTime.getTime());
		endHibernate();
		// The planned completion time comes from the WA values read before, not from the generated
		// order map.
		assertEquals(endTime, waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));

		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		Map<String, Object> autodbEciAscOrdersMessageMap =
				AutoDbOrderGenerator.createNewAscOrdersMessageMap(eciUserContext, waValues, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAscOrdersMessageMap));
		Map<String, Object> expectedEciMessageFilter =
				new EciMessageMutator("asc_orders").
						setEciMessageField("ASCORD_WAREF", Long.valueOf(waGkey)).
						setEciMessageField("ASCORD_DESTVEHICLETYPE", Short.valueOf((short) 2)).
						setEciMessageField("ASCORD_DESTPOSTRUCK", Short.valueOf((short) 2)).
						getEciMessage();
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(autodbEciAscOrdersMessageMap))
		{
			assertCollectedFailure(
					String.format("does not match(%s,%s)",
							expectedEciMessageFilter,
							autodbEciAscOrdersMessageMap));
		}
	}

	/**
	 * Move-to-LSTP data whose carry WI is turned into a Delivery in CARRY_UNDERWAY and then
	 * dispatched to the ASC. The dispatcher must give LADEN_REDIRECT, and the generated order must
	 * have ASCORD_DESTVEHICLETYPE 3.
	 */
	public void testDestVehicleTypeForRedispatchAscOfAbortedDeliverWi() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		AscTestData ascTestData = new AscTestData();

		ascTestData.createMoveToLstpTestData();
		Long ascGkey = ascTestData.getAscCheGkey();
		assertNotNull(ascGkey);
		WorkInstruction ascWi = ascTestData.getCarryWi();
		assertNotNull(ascWi);
		ascWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Delivery);
		ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// Dispatches the WI to the ASC identified by its gkey as a string; the WA comes back
		// within the same session.
		WorkAssignment wa = getControlDispatcher().dispatch(ascGkey.toString(), ascWi);
		assertNotNull(wa);
		assertEquals("Expected the move purpose to be ", WaMovePurposeEnum.LADEN_REDIRECT,
				wa.getWorkassignmentMovePurposeEnum());
		long waGkey = wa.getWorkassignmentGkey();

		// The projection uses TOROWTODROPCNTR, unlike the TOROWTOCOLLECTCNTR used elsewhere in
		// this file.
		JobStepProjection jsp =
				JobStepProjection.
						createJobStepProjection(
								wa,
								CheJobStepStateEnum.TOROWTODROPCNTR,
								JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 3), "ASCORD_DESTVEHICLETYPE", waGkey);
	}

	/**
	 * Intra-block YardShift that the dispatcher turns into an INTRASTACK WA, whose purpose is then
	 * changed to REHANDLE. The order must carry ASCORD_DESTVEHICLETYPE 0, and the log must contain
	 * "cannot determine move direction for WA(".
	 */
	public void testDestVehicleTypeForAscRehandle() throws BizViolation
	{
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		AscTestData ascTestData = new AscTestData();

		ascTestData.createIntraBlockTestData();
		Long ascGkey = ascTestData.getAscCheGkey();
		assertNotNull(ascGkey);
		WorkInstruction ascWi = ascTestData.getCarryWi();
		assertNotNull(ascWi);
		ascWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.YardShift);
		ascWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);

		WorkAssignment wa = getControlDispatcher().dispatch(ascGkey.toString(), ascWi);
		assertNotNull(wa);
		assertEquals("Expected the move purpose to be ", WaMovePurposeEnum.INTRASTACK,
				wa.getWorkassignmentMovePurposeEnum());
		// The purpose is changed after dispatch and before the session ends.
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.REHANDLE);
		long waGkey = wa.getWorkassignmentGkey();

		JobStepProjection jsp =
				JobStepProjection.
						createJobStepProjection(
								wa,
								CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
								JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();
		// Buffer that collects the text of every log event the capturing appender receives while
		// attached.
		final StringBuffer collectedLogMessages = new StringBuffer(4096);
		Appender capturingAppender =
				new CapturingAppender(
						new Function<ILogEvent, Void>()
						{
							@Nullable
							@Override
							public Void apply(@Nullable final ILogEvent inLogEvent)
							{
								// A Java assert, checked only when assertions are enabled in the
								// JVM.
								assert (inLogEvent != null);
								collectedLogMessages.append(inLogEvent.getText());
								return null;
							}
						});
		try
		{
			// Attached to the root logger so it receives events that propagate to the root from
			// the generator's loggers during the call.
			Logger.getRootLogger().addAppender(capturingAppender);
			assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 0), "ASCORD_DESTVEHICLETYPE", waGkey);
		}
		finally
		{
			// Removing the appender in finally stops it collecting for later tests even when the
			// field assertion fails. The log text check below also runs in that case.
			Logger.getRootLogger().removeAppender(capturingAppender);
			LogUtils.forceLogAtDebug(LOGGER, String.format("collected(%s)", collectedLogMessages));
			String expectedString = "cannot determine move direction for WA(";
			// A plain substring check; the WA gkey that follows the opening parenthesis is not
			// checked.
			if (!collectedLogMessages.toString().contains(expectedString))
			{
				fail(String.format("did not see expected string(%s) in the collected log fragment", expectedString));
			}
		}
	}

	/**
	 * Twin vessel load whose WI sequence numbers are swapped before twinning. Worked example:
	 * carry WI1 and WI2 start at 1 and 2, become 2 and 1, and are twinned as (WI2, WI1). Container
	 * id 1 must then be unit 2 and container id 2 unit 1.
	 */
	public void testContainerIdValuesInAgvOrderForTwinnedLoads() throws Exception
	{
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		// Reset runs in its own session so the sequence checks below start from committed data.
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		assertEquals("WI Sequence is different", 1L, testData.getCarryWi1().getWiSequence().longValue());
		assertEquals("WI Sequence is different", 2L, testData.getCarryWi2().getWiSequence().longValue());
		// Swaps the two WIs' sequence numbers, checked in the next session to be 2 and 1.
		testData.getCarryWi1().swapWqSequenceNums(testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		assertEquals("WI Sequence is different", 2L, testData.getCarryWi1().getWiSequence().longValue());
		assertEquals("WI Sequence is different", 1L, testData.getCarryWi2().getWiSequence().longValue());
		ControlTestUtils.twinUpPlans(testData.getCarryWi2(), testData.getCarryWi1()); // update any plans.

		endHibernate();

		startHibernateAtYard1111();

		// The twinned dispatch happens in its own session, after the swap and the twinning have
		// been committed.
		WorkAssignment wa = testData.dispatchTwinnedCarryWi();
		Long ladenTwinWaGkey = wa.getWorkassignmentGkey();
		assertNotNull("Receive WorkAssignment is not found", ladenTwinWaGkey);
		endHibernate();

		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(ladenTwinWaGkey);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));
		
		// Cast to String, so a non-string value here would throw ClassCastException.
		String containerId1 = (String) autodbEciAgvOrdersMessageMap.get("AGVORD_CONTAINERID1");
		String containerId2 = (String) autodbEciAgvOrdersMessageMap.get("AGVORD_CONTAINERID2");
		assertEquals(testData.getUnit2Id(), containerId1);
		assertEquals(testData.getUnit1Id(), containerId2);
	}

	// checks the asc order origin vehicle type for an inbound ground wi created during an intrablock move
    public void testGetOriginVehicleTypeForInboundGroundWi() throws BizViolation
    {
        failIfNoAutoDbOrTeamsEci();
        startHibernateAtYard1111();

        // Intra-block data for unit TEST00001 on ASC01 from 010364.1 to 010021.1, with earlier
        // moves and history purged first.
        BasicIntraBlockJobTestData testData = new BasicIntraBlockJobTestData();
        testData.setUnitId("TEST00001");
        testData.setCarryCheName("ASC01");
        testData.setOrigin("010364.1");
        testData.setDestination("010021.1");
        testData.purgeMovesAndHistory();

        // Sets up the ASC block and its CHE; the returned CHE supplies the from-CHE id of the
        // ground WI created below.
        Che asc = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "ASC01");
        testData.initUnits();
        endHibernate();

        // Declared outside the try so the WA gkey is still in scope for the assertion after the
        // finally block.
        long waGkey;
        try
        {
            startHibernateAtYard1111();
            // The unit's next WI must be an outbound ASC move; it is then marked PUT_COMPLETE so
            // the ground WI added next follows it.
            WorkInstruction ascWi = testData.getUyv().getNextWorkInstruction();
            assertNotNull(ascWi);
            assertTrue("Expecting outbound Asc wi ", ControlUtils.isOutboundAscMove(ascWi.getWiFromPosition(), ascWi.getWiToPosition()));

            // complete truck wi
            ascWi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);

            // add ground wi to move unit within block
            WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ascWi.getWiUyv(),
                ascWi.getWiWorkQueue(),
                WiMoveKindEnum.YardMove,
                WiMoveStageEnum.PLANNED,
                "010362.2");
            wi.setCheFromCheId(asc.getCheId());
            wi.updateWiMoveNumber(1.5);
            // Saved through the HibernateApi singleton before its gkey is given to createWaForAsc.
            HibernateApi.getInstance().save(wi);
            waGkey = createWaForAsc(WaMovePurposeEnum.TRANSFER_IN, wi.getWiGkey());
        }
        finally
        {
            // The session ends in finally even when setup fails, so a later test does not start
            // inside an open session.
            endHibernate();
        }
        // The ground WI's ASC order must report ASCORD_ORIGVEHICLETYPE 0.
        assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 0), "ASCORD_ORIGVEHICLETYPE", waGkey);
    }

	private static final Logger LOGGER = Logger.getLogger(AutoDbOrderGeneratorSaTestSuite.class);
	/**
	 * Fields that must all be null for the twin vessel discharge order, covering both container
	 * positions.
	 */
	private static final String[] AGVORDER_TWIN_NULLCHECK_FIELDNAMES = new String[]{
			"AGVORD_CONTAINERID1",
			"AGVORD_CONTAINERWIREF1",
			"AGVORD_CONTAINERID2",
			"AGVORD_CONTAINERWIREF2",
	};
	/**
	 * Fields that must all be non-null for the single rail discharge order, covering only the
	 * first container position.
	 */
	private static final String[] AGVORDER_SINGLE_NULLCHECK_FIELDNAMES = new String[]{
			"AGVORD_CONTAINERID1",
			"AGVORD_CONTAINERWIREF1",
	};

	// Test suite checks
	private interface IBizViolationThrower
	{
		/**
		 * Wraps a call that must throw BizViolation; a custom interface is needed because
		 * Runnable.run cannot throw a checked exception.
		 */
		void invoke() throws BizViolation;
	}


	//----------------------------------------------------------------------------

	private static final String YARD_MODEL_CODE = "A4TOGenTs";

	/**
	 * Runs before each test: super.setUp first, then the yard model switch to YARD_MODEL_CODE,
	 * then solver solutions, workflow rule artifacts and job step configurations are reloaded.
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
	}

	/**
	 * Generates the AGV order map for the WA and hands it to the asserter function; the function's
	 * Void result is ignored.
	 */
	private static void assertNewAgvOrdersEciMessageMapValues(final long inAgvWa, @NotNull final Function<Map<String, Object>, Void> inNewAgvOrdersForWaAsserter) throws BizViolation
	{
		LOGGER.debug(String.format("assertNewAgvOrdersEciMessageMapValues received inAgvWa(%s)", inAgvWa));
		Map<String, Object> autodbEciAgvOrdersMessageMap = generateEciMessageMapForAgvOrders(inAgvWa);
		LOGGER.debug(String.format("autodbEciAgvOrdersMessageMap(%s)", autodbEciAgvOrdersMessageMap));
		inNewAgvOrdersForWaAsserter.apply(autodbEciAgvOrdersMessageMap);
	}

	// marks that the test's checks were made through the assertion collector
	private static void assertTested()
	{
	}

	/**
	 * If invoke returns normally, fail throws an AssertionFailedError; that is not a BizViolation,
	 * so it passes the catch and fails the test.
	 */
	private static void assertBizViolationThrown(@NotNull final String inExpectedBizViolationMessageText,
												 @NotNull final IBizViolationThrower inBizViolationThrower)
	{
		try
		{
			inBizViolationThrower.invoke();
			fail("expected BizViolation was not generated");
		}
		catch (BizViolation expectedBizViolation)
		{
			LogUtils.forceLogAtInfo(LOGGER, String.format("received a (possibly expected) BizViolation(%s)", expectedBizViolation));
			// The expected text only needs to appear somewhere in the message. A BizViolation with
			// a null message would throw NullPointerException here.
			if (!expectedBizViolation.getMessage().contains(inExpectedBizViolationMessageText))
			{
				fail(String.format("BizViolation message(%s) did not contain expected text(%s)",
						expectedBizViolation.getMessage(), inExpectedBizViolationMessageText));
			}
		}
	}

	/**
	 * Asserter for fields that must be null: each listed field that holds a value adds a failure
	 * to the collector. Nothing is thrown, so every offending field is reported in one run.
	 */
	private static class EciMessageMapNullValuesAsserter implements Function<Map<String, Object>, Void>
	{
		private final AssertionCollector _assertionCollector;
		private final String[] _nullCheckFieldNames;

		private EciMessageMapNullValuesAsserter(@NotNull final AssertionCollector inAssertionCollector,
												@NotNull final String... inNullCheckFieldNames)
		{
			_assertionCollector = inAssertionCollector;
			// The varargs array is cloned, so later changes to the caller's array do not change
			// which fields are checked.
			_nullCheckFieldNames = inNullCheckFieldNames.clone();
		}

        @Nullable
        @Override
        public Void apply(@Nullable final Map<String, Object> inEciMessageMap)
        {
			TestCase.assertNotNull(inEciMessageMap);
			for (String eciMessageFieldName : _nullCheckFieldNames)
			{
				// Map.get returns null both for an absent key and for a key mapped to null, so
				// either case passes.
				Object eciMessageFieldValue = inEciMessageMap.get(eciMessageFieldName);
				if (eciMessageFieldValue != null)
				{
					_assertionCollector.fail(String.format("eciMessageFieldValue(%s) should be null",
							eciMessageFieldName));
				}
			}
			return null;
        }
    }

	/**
	 * Mirror of the null asserter: each listed field that is absent or null adds a failure to the
	 * collector.
	 */
	private static class EciMessageMapNotNullValuesAsserter implements Function<Map<String, Object>, Void>
	{
		private final AssertionCollector _assertionCollector;
		private final String[] _notNullCheckFieldNames;

		private EciMessageMapNotNullValuesAsserter(@NotNull final AssertionCollector inAssertionCollector,
												   @NotNull final String... inNotNullCheckFieldNames)
		{
			_assertionCollector = inAssertionCollector;
			_notNullCheckFieldNames = inNotNullCheckFieldNames.clone();
		}

        @Nullable
        @Override
        public Void apply(@Nullable final Map<String, Object> inEciMessageMap)
        {
			TestCase.assertNotNull(inEciMessageMap);
			for (String eciMessageFieldName : _notNullCheckFieldNames)
			{
				// An absent key also gives null here, so a field missing from the map is reported
				// as a failure.
				Object eciMessageFieldValue = inEciMessageMap.get(eciMessageFieldName);
				if (eciMessageFieldValue == null)
				{
					_assertionCollector.fail(String.format("eciMessageFieldValue(%s) should not be null",
							eciMessageFieldName));
				}
			}
			return null;
        }
    }

	/**
	 * Builds a UTR ASC WA for the given purpose and expects the named truck position field to be
	 * 2.
	 */
	private void assertAscOrderPosOnTruckForUTR(@NotNull WaMovePurposeEnum inWaMovePurposeEnum,
	                                            @NotNull String inTestField) throws BizViolation
	{
		long waGkey = createAscWorkAssignmentForUtrMove(inWaMovePurposeEnum);
		assertAutoDbOrderGeneratedFieldValue(Short.valueOf((short) 2), inTestField, waGkey);
	}

	/**
	 * Chains the WI and WA helpers; each one runs its own session.
	 */
	private long createAscWorkAssignmentForUtrMove(@NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation
	{
		long ascWiGkey = createAscWiForUtrMove(inWaMovePurposeEnum);
		return createWaForAsc(inWaMovePurposeEnum, ascWiGkey);
	}

	/**
	 * Only TRANSFER_IN and TRANSFER_OUT are accepted; any other purpose makes
	 * Preconditions.checkArgument throw IllegalArgumentException.
	 */
	private long createAscWiForUtrMove(@NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation
	{
		Preconditions.checkArgument(
				WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum)
						|| WaMovePurposeEnum.TRANSFER_OUT.equals(inWaMovePurposeEnum), String.format("(%s) not supported", inWaMovePurposeEnum));
		startHibernateAtYard1111();
		WorkInstruction ascWi;
		// TRANSFER_IN uses the shared truck ASC WI for a rail discharge; TRANSFER_OUT uses the
		// outbound UTR ASC WI for a rail load.
		if (WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum))
		{
			ascWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.RailDisch, true);
		}
		else
		{
			ascWi = AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.RailLoad);
		}
		endHibernate();
		// The gkey is read from the WI object after its session has ended.
		return ascWi.getWiGkey();
	}

	/**
	 * Creates, in its own session, a SENDING WA with the given purpose on the WI's CHE and links
	 * the WI to it. It also adds a single-order TOROWTOCOLLECTCNTR projection ending now, so the
	 * WA has a projected end time.
	 */
	private long createWaForAsc(@NotNull WaMovePurposeEnum inWaMovePurposeEnum, Long inAscWiGkey)
	{
		startHibernateAtYard1111();
		// checkNotNull throws NullPointerException when no WI exists for the gkey.
		WorkInstruction wi = Preconditions.checkNotNull( (WorkInstruction) WorkInstruction.hydrate(inAscWiGkey));
		Che ascChe = wi.getWiChe();
		WorkAssignment wa = WorkAssignment.create(ascChe, WaStatusEnum.SENDING, inWaMovePurposeEnum);
		long waGkey = wa.getWorkassignmentGkey();
		wi.updateWiCheWorkAssignment(wa);

		JobStepProjection jsp =
				JobStepProjection.
						createJobStepProjection(
								wa,
								CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
								JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		endHibernate();
		return waGkey;
	}

	/**
	 * Shared ASC check: reads the WA values and compares their planned completion time with the
	 * job step manager's projection. It then runs the remaining generator steps with the boolean
	 * flag false and expects ASCORD_WAREF plus one named field to match.
	 */
	private void assertAutoDbOrderGeneratedFieldValue(@NotNull Object inExpectedFieldValue,
													  @NotNull String inTestField,
													  long inWaGkey) throws BizViolation
	{
		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));
		// getWaValues is called with no session open; the completion time is computed afterwards
		// in a session of its own.
		ValueSource waValues = AutoDbOrderGenerator.getWaValues(eciUserContext, inWaGkey,
				ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		startHibernateAtYard1111();
		WorkAssignment hydratedWa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(hydratedWa);
		Date endTimeDate = ((IJobStepManager)Roastery.getBean("jobStepManager")).findProjectedEndTime(hydratedWa);
		// Rewrapped as a Timestamp because Timestamp.equals is false for a plain Date even with
		// the same milliseconds.
		Date endTimeTimestamp = new Timestamp(endTimeDate.getTime());
		endHibernate();
		assertEquals(endTimeTimestamp, waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));

		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		Map<String, Object> autodbEciAscOrdersMessageMap =
				AutoDbOrderGenerator.createNewAscOrdersMessageMap(eciUserContext, waValues, wiOrDiValuesCollection, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", autodbEciAscOrdersMessageMap));
		// The filter names only the WA ref and the one field under test.
		Map<String, Object> expectedEciMessageFilter =
				new EciMessageMutator("asc_orders").
						setEciMessageField("ASCORD_WAREF", Long.valueOf(inWaGkey)).
						setEciMessageField(inTestField, inExpectedFieldValue).
						getEciMessage();
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(autodbEciAscOrdersMessageMap))
		{
			assertCollectedFailure(
					String.format("does not match(%s,%s)",
							expectedEciMessageFilter,
							autodbEciAscOrdersMessageMap));
		}
	}

	/**
	 * Builds a dispatched twin vessel discharge WA in three sessions: reset the data, set the door
	 * directions, then dispatch. Worked example: AFT on the first WI and FWD on the second are the
	 * inputs that testTwinAgvOrderDoorDirections expects as HIGHROW and LOWROW.
	 */
	private long getTwinVesselDischargeWithDifferentDoorDirectionsWaGkey() throws BizViolation
	{
		startHibernateAtYard1111();
		BaseTwinCntrMoveTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();

		// update door directions first
		startHibernateAtYard1111();

		testData.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.AFT);
		testData.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.FWD);
		endHibernate();

		startHibernateAtYard1111();

		// header dispatches the twin
		WorkAssignment wa = testData.dispatchTwinnedCarryWi();
		Long ladenTwinOppositeDoorsWaGkey = wa.getWorkassignmentGkey();
		assertNotNull(ladenTwinOppositeDoorsWaGkey);
		endHibernate();
		return ladenTwinOppositeDoorsWaGkey;
	}

	/**
	 * Resets the default rail discharge data and dispatches its carry WI, in two separate
	 * sessions, returning the new WA gkey.
	 */
	private long getRailDischargeWaGkey() throws BizViolation
	{
		// in a transaction, reset the test data
		startHibernateAtYard1111();
		BaseSingleCntrMoveTestData testData = BasicRailDschJobTestData.getDefaultData();
		testData.reset();
		endHibernate();

		// in another transaction, dispatch the header
		startHibernateAtYard1111();
		WorkAssignment wa = testData.dispatchCarryWi();
		Long waGkey = wa.getWorkassignmentGkey();
		assertNotNull(waGkey);
		endHibernate();
		return waGkey;
	}

	/**
	 * Dispatches the rail discharge carry WI, then moves the previous WI onto its own
	 * from-position, the railcar slot. The resulting WA is set to PENDING_REJECTION before the
	 * session ends.
	 */
	private long getAgvWaForMoveToRailcarPosition() throws BizViolation
	{
		// in a transaction, reset the test data
		final BaseSingleCntrMoveTestData data = resetRailDschTestData();

		startHibernateAtYard1111();
		WorkAssignment workAssignment = data.dispatchCarryWi();
		LogUtils.forceLogAtInfo(LOGGER, String.format("dispatched(%s)", workAssignment));

		// move the container to the railcar
		WorkInstruction previousWorkInstruction = data.getCarryWi().getPreviousWorkInstruction();
		assertNotNull(previousWorkInstruction);
		LocPosition railcarPosition = previousWorkInstruction.getWiFromPosition();
		assertNotNull(railcarPosition);
		LogUtils.forceLogAtInfo(LOGGER, String.format("the railcar position is(%s)", railcarPosition));
		// Sets the previous WI's position to its own from-position, so the container is placed
		// back on the railcar.
		previousWorkInstruction.updateWiPosition(railcarPosition);
		// artificially bring the AGV work assignment to pending rejection

		workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		long agvWaGkey = workAssignment.getWorkassignmentGkey();

		endHibernate();
		return agvWaGkey;
	}

	/**
	 * Resets the default rail discharge data in its own session and returns it for later dispatch.
	 */
	@NotNull
	private BaseSingleCntrMoveTestData resetRailDschTestData() throws BizViolation
	{
		startHibernateAtYard1111();
		BaseSingleCntrMoveTestData data = BasicRailDschJobTestData.getDefaultData();
		data.reset();
		endHibernate();
		return data;
	}

	/**
	 * Runs reset inside a yard-1111 session; throwIfError is called on the result so a failure in
	 * reset surfaces to the caller.
	 */
	private void resetCntrMoveTestData(@NotNull final BaseCntrMoveTestData inData)
	{
		sessionForYard1111().invokeRunnable(() -> inData.reset()).throwIfError();
	}

	/**
	 * Dispatches the vessel-load carry WI and moves it to the first transfer zone. It then sets
	 * the WA purpose to ITV_DELIVER, gives the unit's last known position carriage slot "1", and
	 * saves the WA and WI.
	 */
	private long setUpTestDataForItvDeliver(@NotNull final BasicVesselLoadJobTestData inTestData) throws BizViolation
	{
		startHibernateAtYard1111();
		WorkAssignment workAssignment = inTestData.dispatchCarryWi();
		assertNotNull("workAssignment is null", workAssignment);
		// checkNotNull stops the setup with a message if the dispatched WA has no gkey.
		long agvVslLoadWa =
				Preconditions.checkNotNull(
						workAssignment.getWorkassignmentGkey(),
						"agvVslLoadWa is null");

		inTestData.performMoveTo1stTz();

		WorkInstruction wi = inTestData.getCarryWi();
		workAssignment.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
		UnitFacilityVisit ufv = wi.getWiUfv();
		assertNotNull(ufv );
		// Slot "1" here is what the laden AGV test expects to see as "F" in AGVORD_POSONAGV1.
		updateUfvPosSlotOnCarriage(ufv, "1");
		// set the carriage slot before moving the wi to CARRY_UNDERWAY
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		// Both entities are saved explicitly before the session ends.
		_hibernateApi.save(workAssignment);
		_hibernateApi.save(wi);
		endHibernate();
		return agvVslLoadWa;
	}

	/**
	 * Dispatches the twin carry WIs and runs both ASC moves. It sets purpose ITV_DELIVER, gives
	 * each unit a carriage slot, and moves each WI to CARRY_UNDERWAY.
	 */
	private void setUpTwinTestDataForItvDeliver(@NotNull final BasicVesselTwinLoadJobTestData inTestData)
	{
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = inTestData.dispatchTwinnedCarryWi();

			// dispatch header then asc
			inTestData.performAscMove(inTestData.getUyv1(), inTestData.getFetchChe1());
			inTestData.performAscMove(inTestData.getUyv2(), inTestData.getFetchChe2());

			wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

			WorkInstruction wi1 = inTestData.getCarryWi1();
			WorkInstruction wi2 = inTestData.getCarryWi2();
			assertNotNull(wi1);
			assertNotNull(wi2);

			// set the carriage slot before moving each wi to CARRY_UNDERWAY
			UnitFacilityVisit ufv1 = wi1.getWiUfv();
			assertNotNull(ufv1);
			updateUfvPosSlotOnCarriage(ufv1, "1");
			wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			UnitFacilityVisit ufv2 = wi2.getWiUfv();
			assertNotNull(ufv2);
			// Slot "3" on the second unit is what the twin test expects as "R" in
			// AGVORD_POSONAGV2.
			updateUfvPosSlotOnCarriage(ufv2, "3");
			wi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		}).throwIfError();
	}

	/**
	 * Dispatches the vessel-load carry WI, sets carriage slot "1" on the previous WI's position if
	 * there is one, and sets purpose ITV_RECEIVE.
	 */
	private void setUpTestDataForItvReceive(BasicVesselLoadJobTestData inTestData)
	{
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = inTestData.dispatchCarryWi();
			assertNotNull("workAssignment is null", wa);
			WorkInstruction wi = inTestData.getCarryWi();
			LocPosition prevWiPosition = wi.getPreviousWiPosition();
			// With no previous WI position, no slot is set and only the purpose changes.
			if (prevWiPosition != null)
			{
				prevWiPosition.setPosSlotOnCarriage("1");
			}
			wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
		});
	}

	/**
	 * Sets the carriage slot on the visit's last known position; the assertion makes a missing
	 * position fail the test instead of throwing NullPointerException.
	 */
	private void updateUfvPosSlotOnCarriage(@NotNull final UnitFacilityVisit inUfv, @NotNull final String inSlotOnPos){
		assertNotNull(inUfv.getUfvLastKnownPosition());
		inUfv.getUfvLastKnownPosition().setPosSlotOnCarriage(inSlotOnPos);
	}

	/**
	 * Runs the whole AGV pipeline for one WA under the autodb/teams user context: WA values, then
	 * WI/DI values, then the order map with the boolean flag false.
	 */
	@NotNull
	private static Map<String, Object> generateEciMessageMapForAgvOrders(final long inWaGkey) throws BizViolation
	{
		final UserContext eciUserContext =
				EciAdapterHelper.getUserContext(
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
								"autodb",
								"teams"));
		ValueSource waValues =
				AutoDbOrderGenerator.getWaValues(eciUserContext, inWaGkey,
						ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));
		// The AGV builder takes the raw WA gkey; waValues is used here only to load the WI/DI
		// collection.
		return AutoDbOrderGenerator.createNewAgvOrdersMessageMap(eciUserContext, inWaGkey, wiOrDiValuesCollection, false);
	}
}
