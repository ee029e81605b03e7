package com.talbero.control.esb.autodb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.AscUtrTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.DispatchedAscTruckWiBuilder;
import com.talbero.control.data.IChassisProfileData;
import com.talbero.control.data.ImmutableChassisProfileData;
import com.talbero.control.data.WiTruckTransUtil;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.NonStackBlock;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test cases for AutoDbWorkInstructionUtil.
 *
 */
public class AutoDbWorkInstructionUtilSaTestSuite extends BaseMockEciControlTestCase {
	public AutoDbWorkInstructionUtilSaTestSuite(@NotNull final String inTestName) {
		super (inTestName);
	}



	public void testDoubleBankingValidVirtualPowName() throws Exception {
		// need metafield updater, i.e. hibernate session to test
		startHibernateAtYard1111();

		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData(); // do it yourself lazy initialization

		// reset test data so it may be used for more than just its locally declared purpose
		testData.reset();

		final Yard threadYard = ContextHelper.getThreadYard();
		// checkNotNull throws NullPointerException when no yard is bound to the thread, before the
		// lookup runs.
		final PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(testData.getPutChe().getCheId(), Preconditions.checkNotNull(threadYard));

		final String powName = pow.getPointofworkName();
		assertTrue("POW name was empty", StringUtils.isNotEmpty(powName));
		// A POW named P1, for example, becomes "P1~Virtual".
		String virtualPowName = powName.concat("~".concat("Virtual"));
		pow.setPointofworkName(virtualPowName);

		// need to commit hibernate updates immediately
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "initial pow name: " + powName);
		LogUtils.forceLogAtInfo(LOGGER, "virtual pow name: " + virtualPowName);

		final Map<String,Object> eciMessageMap = new HashMap(16);
		// A new session is opened so that loadWisUpdateEciMessageMap sees the committed rename.
		startHibernateAtYard1111();
		final WorkInstruction wi = testData.getCarryWi(); // i can't think of a better WI at this point
		final WorkQueue wq = wi.getWiWorkQueue();
		assertNotNull("workqueue cannot be null", wq);

		AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(eciMessageMap, wi, wq, false);
		// The message must carry the POW name without the "~Virtual" suffix; the assertion below
		// compares it to the name read before the rename.
		String autoDbWiGeneratedPowName = (String) eciMessageMap.get("POINTOFWORK");

		// shut down the session, we are done
		endHibernate();

		// verify pow name matches real pow name
		assertEquals("pow name should match autoDbWiGeneratedPowName", powName, autoDbWiGeneratedPowName);
	}

	public void testNextQcLocationType() throws BizViolation {
		// set up test data
		startHibernateAtYard1111();

		final String containerId = "TESTQCLOC";
		// The unit is purged first so a rerun does not meet the unit left by the previous run.
		ControlTestUtils.purgeUnit(containerId);
		final UnitYardVisit uyv = ControlTestUtils.createUnitInYard(containerId, "2200", null);

		final Yard threadYard = ContextHelper.getThreadYard();
		// This uses the same queue name as the truck-move test, so both tests find and share one
		// work queue in this yard.
		final WorkQueue workQueue = WorkQueue.findOrCreateWorkQueue(Preconditions.checkNotNull(threadYard).getYrdGkey(), UTR_WQ_NAME);


		final NonStackBlock eqpcBlock = YardTestUtils.findOrCreateLogicalBlock("ABC", YardBlockPurposeEnum.EQPC);
		final LocPosition eqpcPos = LocPosition.createYardPosition(getYrd1111(), eqpcBlock, "", EquipBasicLengthEnum.BASIC20, null);
		final WorkInstruction wiEqpc = InventoryTestUtils.createWorkInstruction(uyv, workQueue, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, eqpcPos);

		// The WI is committed before transformN4ToEci, which receives only its gkey and runs here
		// with no session open.
		endHibernate();
		// TEST CASE 1: ECI Location destination is EQPC -> "AGV"
		String transformationResult = (String)EciExtensionUtils.transformN4ToEci(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"), EciBizMetafield.ECI_UNIT_NEXT_LOC_TYPE, wiEqpc.getWiGkey());
		assertEquals("AGV", transformationResult);

		// TEST CASE 2: ECI Location destination is other than EQPC -> "TRUCK"
		startHibernateAtYard1111();
		// The block is named "EQPC" but has purpose TRCK, so the expected "TRUCK" shows that the
		// block purpose decides the result, not the block name.
		final NonStackBlock nonEqpcBlock = YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.TRCK);
		final LocPosition nonEqpcPos = LocPosition.createYardPosition(getYrd1111(), nonEqpcBlock, "", EquipBasicLengthEnum.BASIC20, null);
		// The same unit and work queue as in the EQPC case are reused; only the destination block
		// differs.
		final WorkInstruction wiNonEqpc = InventoryTestUtils.createWorkInstruction(uyv, workQueue, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, nonEqpcPos);

		endHibernate();
		// TEST CASE 2: ECI Location destination is other than EQPC -> "TRUCK"
		transformationResult = (String)EciExtensionUtils.transformN4ToEci(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"), EciBizMetafield.ECI_UNIT_NEXT_LOC_TYPE, wiNonEqpc.getWiGkey());
		assertEquals("TRUCK", transformationResult);
	}


	// unit tests relating to "eci work instructions"
	// could potentially be moved out to new class EciWorkInstructionUtilTestSuite,
	// but keeping it with AutoDbWorkInstructionUtilSaTestSuite to take advantage of its numerous utility methods for now


	/**
	 * Assertions about <code>eci work instruction</code> usage of AutoDb
	 * vehicle chassis configurations.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehTypeUnknownChassisConfigs() throws BizViolation {
		// Each of the three cases starts with initTestData and its own session, so the cases never
		// share a session.
		initTestData();

		startHibernateAtYard1111();

		// LEFT_BANK inbound 1 chassis
		assertAscPeerVehicleChassisType("inbound 1, 0, 0, 1", (short) 3,
				AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Receival, false),
				false, null, ImmutableChassisProfileData.builder()
						.withTeus(1, 0, 0, 1).build()
		);
		endHibernate();

		initTestData();
		startHibernateAtYard1111();

		// 1 chassis with main slot 3 outbound! "shared truck"
		assertAscPeerVehicleChassisType("outbound 3", (short) 3,
				AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Delivery, false),
				true, null, ImmutableChassisProfileData.builder()
						.withTeus(3).build()
		);
		endHibernate();

		initTestData();
		startHibernateAtYard1111();

		// LEFT_BANK inbound 1 chassis with main slot 3 inbound! "shared truck"
		assertAscPeerVehicleChassisType("inbound 1, 3", (short) 3,
				AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Delivery, false),
				false, null, ImmutableChassisProfileData.builder()
						.withTeus(1, 3).build()
		);

		endHibernate();
	}

	/**
	 * Assertions about <code>eci work instruction</code> usage of AutoDb vehicle
	 * type and chassis configuration enumeration composition (which is
	 * insufficient.)
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerOtrVehChassisTypes() throws BizViolation {
		// Keys are the expected types. Types 5 and 6 share withTeus(2) and differ only by
		// withLength(9.0d), so the length alone is expected to pick between them.
		Map<Short, IChassisProfileData> supportedVehicleTypeConfigs = ImmutableMap.<Short, IChassisProfileData>builder()
				.put((short) 4, ImmutableChassisProfileData.builder()
						.withTeus(1).build())
				.put((short) 5, ImmutableChassisProfileData.builder()
						.withTeus(2).withLength(9.0d).build())
				.put((short) 6, ImmutableChassisProfileData.builder()
						.withTeus(2).build())
				.put((short) 7, ImmutableChassisProfileData.builder()
						.withTeus(1, 1).build())
				.put((short) 8, ImmutableChassisProfileData.builder()
						.withTeus(1, 2).build())
				.put((short) 9, ImmutableChassisProfileData.builder()
						.withTeus(2, 1).build())
				.build();

		initTestData();

		startHibernateAtYard1111();

		// Each profile is checked in both directions, 6 profiles × 2 = 12 assertions, all within
		// the one session opened above.
		for (boolean outboundFlag : new boolean[]{true, false}) {
			for (Map.Entry<Short, IChassisProfileData> vehicleTypeConfigEntry : supportedVehicleTypeConfigs.entrySet()) {
				final Short expectedVehicleType = vehicleTypeConfigEntry.getKey();
				final IChassisProfileData chassisProfileData = vehicleTypeConfigEntry.getValue();
				// The label relies on the profile's toString to show which chassis configuration
				// failed.
				String caseDescription = String.format("assertAscPeerVehicleChassisType(%s,%s,%s)",
						expectedVehicleType, outboundFlag ? "outbound" : "inbound", chassisProfileData);
				LogUtils.forceLogAtDebug(LOGGER, caseDescription);

				// The move kind follows the flag: Delivery when outbound and Receival when
				// inbound.
				WorkInstruction ascWi = outboundFlag ?
						AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Delivery, false)
						:
						AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Receival, false);

				assertAscPeerVehicleChassisType(caseDescription, expectedVehicleType.shortValue(), ascWi, outboundFlag, null, chassisProfileData);

			}
		}

		endHibernate();
	}




	/**
	 * Truck transaction GKEY is expected to refer to an extant<?> truck
	 * transaction.
	 *
	 * @throws BizViolation if test case is broken
	 */
	public void testAscPeerOtrVehTypeForForInvalidWiTranGkey() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		WorkInstruction ascReceivalWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Receival, false);

		// set TRAN_GKEY to a value that can't reference a truck transaction
		ascReceivalWi.setFieldValue(MovesField.WI_TRAN_GKEY, 0);
		// A gkey of 0 is expected to give type 3, the same type the "inbound 1, 0, 0, 1" chassis
		// case expects.
		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 3,
				getAutoDbAscPeerVehicleType(ascReceivalWi, false));

		endHibernate();
	}

	/**
	 * Tests usage of AutoDb vehicle type value used when UTR does RAIL_LOAD.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehTypeForOutboundUtrRailLoad() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		// for ASC with UTR peer to do a RAIL_LOAD the "outbound" direction flag must be true,
		// as must be ASC move kind and the UTR move kind
		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 2,
				getAutoDbAscPeerVehicleType(AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.RailLoad), true));

		endHibernate();
	}


	/**
	 * Tests usage of AutoDb vehicle type value used when UTR does RAIL_DISCH.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehTypeForOutboundUtrRailDisch() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		// for ASC with UTR peer to do a RAIL_DISCH the "outbound" direction flag must be false
		// (probably should be false as well)
		// as must be be ASC move kind and the UTR move kind
		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 2,
				getAutoDbAscPeerVehicleType(AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.RailDisch, true), false));

		endHibernate();
	}


	/**
	 * Test field group "truck".
	 *
	 * @throws BizViolation
	 * @throws AssertionCollectorException
	 */
	public void testAscPeerVehTypeForTruckMoves() throws BizViolation, AssertionCollectorException {
		initTestData();

		startHibernateAtYard1111();

		final Yard threadYard = ContextHelper.getThreadYard();
		// The CHE is forced to ASC kind even if ASC_01 already existed with another kind.
		final Che asc = Che.findOrCreateChe(ASC_01, Preconditions.checkNotNull(threadYard), true);
		asc.updateCheKindEnum(CheKindEnum.ASC);
		final WorkQueue workQueue = WorkQueue.findOrCreateWorkQueue(threadYard.getYrdGkey(), UTR_WQ_NAME);

		// The ASC and the work queue stay fixed for every sub-case; each sub-case supplies its own
		// unit and configuration.
		final DispatchedAscTruckWiBuilder eciAscWiBuilder = new DispatchedAscTruckWiBuilder()
				.withAscGkey(asc.getCheGkey())
				.withWorkQueueGkey(workQueue.getWqGkey())
		;

		int nCompletedSubtests = 0;
		final AssertionCollector assertionCollector = new AssertionCollector();
		for (Map.Entry<String, Map<String,Object>> multiTestCase : ASC_TRUCK_CASES.entrySet()) {
			final String multiCaseDescription = multiTestCase.getKey();
			Map<String,Object> multiCaseConfiguration = multiTestCase.getValue();
			LOGGER.debug(String.format("testing(%s) with(%s)", multiCaseDescription, multiCaseConfiguration));

			Collection<Map<String,Object>> testCaseConfigurations = new LinkedList<>();
			expandMultiValues(multiCaseConfiguration, testCaseConfigurations);

			// This counter resets per case and only feeds the label, e.g.
			// "INBOUND_NOFLIP_DECOUPLED_UTR[3 of 12]".
			int subCaseNumber = 0;
			for (Map<String,Object> testCaseConfiguration : testCaseConfigurations) {
				// Each sub-case ends the previous session and opens its own below. The first pass
				// ends the session that created the ASC and the work queue, before any WI is
				// built.
				endHibernate();

				final String testCaseDescription = String.format("%s[%s of %s]", multiCaseDescription, ++subCaseNumber, testCaseConfigurations.size());
				LogUtils.forceLogAtInfo(LOGGER, String.format("testing(%s) with(%s)", testCaseDescription, testCaseConfiguration));

				// The counter runs across all cases and is never reset, so every sub-case gets its
				// own container: the first is ABCD0000001 and the 38th is ABCD0000038.
				final String containerId = String.format(TEST_CONTAINERID_ABCD_S, nCompletedSubtests+1);
				startHibernateAtYard1111();
				// The unit is purged before it is created so a rerun builds each numbered
				// container afresh.
				ControlTestUtils.purgeUnit(containerId);
				final UnitYardVisit unitYardVisit = ControlTestUtils.createUnitInYard(containerId, "4200", "UNKNOWN");
				final WorkInstruction eciAscWi = eciAscWiBuilder
						.withUnitYardVisitGkey(unitYardVisit.getUyvGkey())
						.withConfiguration(testCaseConfiguration)
						.build();
				LogUtils.forceLogAtInfo(LOGGER, String.format("eciAscWi(%s) for containerId(%s)", eciAscWi, containerId));

				// This value is unboxed when passed on. Every case map needs this key with a
				// Boolean value, or the sub-case throws NullPointerException.
				final Boolean outboundFlag = (Boolean)testCaseConfiguration.get(TESTOPTION_ASCMOVE_OUTBOUND_FLAG);
				final short reportedTruckType = getAutoDbAscPeerVehicleType(eciAscWi, outboundFlag);
				LogUtils.forceLogAtInfo(LOGGER, String.format("reportedTruckType(%s) for eciAscWi(%s)", reportedTruckType, eciAscWi));
				// Cases must put this value as a short so that it boxes to Short. An int literal
				// would throw ClassCastException here.
				final short expectedTruckType = ((Short)testCaseConfiguration.get(TESTVALUE_EXPECTED_TRUCK_TYPE)).shortValue();
				if (expectedTruckType != reportedTruckType) {
					String complaint = String.format("unexpected AutoDb ASC vehicle type value(%s); expected(%s) for(%s)", reportedTruckType, expectedTruckType, testCaseDescription);
					LOGGER.error(complaint);
					// Mismatches are collected instead of failing at once, so every sub-case still
					// runs and the log lists every wrong type.
					assertionCollector.fail(complaint);
				}

				++nCompletedSubtests;
			}
		}

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, String.format("completed(%s) subtests", nCompletedSubtests));

		// This runs only after the last session has ended, so a collected failure surfaces with no
		// session left open.
		assertionCollector.doAssert(LOGGER);
	assertTrue("the test passed!", true);
	}

	public void testAscPeerVehTypeForOutboundUtrReceival() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		// A Receival built with the true option is expected to give 2, while the false option with
		// a gkey of 0 gives 3.
		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 2,
				getAutoDbAscPeerVehicleType(AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Receival, true), false));

		endHibernate();

	}

	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForOutboundUtr() throws BizViolation {
		initTestData();

		// The assertion runs inside the session, and throwIfError passes whatever the runnable
		// raised back to the test.
		sessionForYard1111().invokeRunnable(() -> {
			// Outbound cases use getOutboundUtrAscWi with flag true, and inbound cases use
			// getSharedTruckAscWi(..., true) with flag false. All of them expect "UTR01".
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.YardMove), true
					)

			);
		}).throwIfError();
	}


	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForInboundUtr() throws BizViolation {
		initTestData();

		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.YardMove, true), false
					)

			);
		}).throwIfError();
	}

	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForOutboundUtrVesselLoad() throws BizViolation {
		initTestData();

		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.VeslLoad), true
					)

			);
		}).throwIfError();
	}



	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForInboundUtrVesselDisch() throws BizViolation {
		initTestData();

		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.VeslDisch, true), false
					)

			);
		}).throwIfError();
	}


	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForOutboundUtrRailLoad() throws BizViolation {
		initTestData();

		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getOutboundUtrAscWi(WiMoveKindEnum.RailLoad), true
					)

			);
		}).throwIfError();
	}




	/**
	 * ASC peer ASC vehicle ID expected to have value equal to UTR CHE Name, at
	 * least when wait flag is true.
	 *
	 * @throws BizViolation only if test case is broken
	 */
	public void testAscPeerVehicleIdForInboundUtrRailDisch() throws BizViolation {
		initTestData();

		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("unexpected AutoDb ASC peer vehicle id value", "UTR01",
					AutoDbWorkInstructionUtil.getAscPeerVehicleIdForWiAndTransferDirection(
							AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.RailDisch, true), false
					)

			);
		}).throwIfError();
	}



	/**
	 * When the source is the LSTP, then what should have been an initiating UTR
	 * WI ASC move is instead a non-initiating UTR WI delivery move, and the
	 * value from the <code>workInstructionDelivery</code> settings branch rule
	 * should be used.
	 *
	 * @throws BizViolation only if a test case is broken (Exception thrown)
	 */
	public void testAscPeerVehTypeForOutboundToLSTP() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		WorkInstruction outboundWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.YardMove, true);

		// place a chassis at the WI to-position
		InventoryTestUtils.purgeUnitsByEqId(UTRCHS0001);
		// The purge just above lets the chassis be created afresh on every run.
		UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(UTRCHS0001, "010381.1");
		final LocPosition wiToPosition = Preconditions.checkNotNull(outboundWi.getWiToPosition(), "can't get wiToPosition for(%s)", outboundWi);
		chsUyv.getUyvUfv().correctPosition(wiToPosition, false);
		// The session is flushed so the vehicle type lookup in this same session sees the chassis
		// at its new position.
		_hibernateApi.flush();

		// With a chassis at the to-position, a YardMove is expected to give 2. The same setup with
		// a Delivery WI in testAscPeerDestVehTypeForOutboundToLSTP expects 3.
		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 2,
				getAutoDbAscPeerVehicleType(outboundWi, true));

		endHibernate();

		// The chassis is removed in a separate session after the first session ends, so later
		// tests do not find it at the to-position.
		startHibernateAtYard1111();
		InventoryTestUtils.purgeUnitsByEqId(UTRCHS0001);
		endHibernate();
	}

	/**
	 * When the destination position is to the QCTP, then the destination value
	 * is the QC LSTP logical barcode.
	 *
	 * @throws BizViolation only if a test case is broken (Exception thrown)
	 */
	public void testAgvDestinationsConvertToQctp() throws BizViolation {
		initTestData();
		startHibernateAtYard1111(); // set up ContextHelper

		final BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
		// The yard and CHE setup must come before the positions below, which use this data's slots
		// and its fetch CHE name.
		data.initYardAndChes();

		final Complex threadComplex = ContextHelper.getThreadComplex();
		assertNotNull(threadComplex);
		LocPosition pos1 = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(threadComplex), "010182", null, false);

		// Both the from-slot and to-slot fields are checked, so the QcTp mapping must hold in
		// either role.
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos1, InventoryBizMetafield.WI_FROM_POS_SLOT));
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos1, InventoryBizMetafield.WI_TO_POS_SLOT));

		final Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull(threadYard);
		LocPosition pos2 = LocPosition.createYardPosition(threadYard, data.getLocSlotQcPlatform(), null, EquipBasicLengthEnum.BASIC20, true);
		// A yard position on the QC platform slot must map to the same QcTp value as the vessel
		// position does.
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos2, InventoryBizMetafield.WI_FROM_POS_SLOT));
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos2, InventoryBizMetafield.WI_TO_POS_SLOT));

		LocPosition pos3 = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
		// Any position in the APRN logical block also maps to QcTp.
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos3, InventoryBizMetafield.WI_FROM_POS_SLOT));
		assertEquals(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos3, InventoryBizMetafield.WI_TO_POS_SLOT));

		LocPosition pos4 = LocPosition.createYardPosition(threadYard, data.getDestinationTzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
		assertNotSame(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos4, InventoryBizMetafield.WI_FROM_POS_SLOT));
		assertNotSame(data.getAutoDbPosQcTp(), getAutoDbPosAsString(data, pos4, InventoryBizMetafield.WI_TO_POS_SLOT));

		endHibernate();
	}


	/**
	 * When delivering to LSTP, then what should have been an initiating UTR
	 * WI ASC move is instead a non-initiating UTR WI delivery move, and the
	 * value from the <code>workInstructionDelivery</code> settings branch rule
	 * should be used.
	 *
	 * @throws BizViolation only if a test case is broken (Exception thrown)
	 */
	public void testAscPeerDestVehTypeForOutboundToLSTP() throws BizViolation {
		initTestData();

		startHibernateAtYard1111();

		WorkInstruction outboundWi = AscUtrTestData.getSharedTruckAscWi(WiMoveKindEnum.Delivery, true);

		// place a chassis at the WI to-position
		InventoryTestUtils.purgeUnitsByEqId(UTRCHS0001);
		UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(UTRCHS0001, "010381.1");
		final LocPosition wiToPosition = Preconditions.checkNotNull(outboundWi.getWiToPosition(), "can't get wiToPosition for(%s)", outboundWi);
		chsUyv.getUyvUfv().correctPosition(wiToPosition, false);
		_hibernateApi.flush();

		assertEquals("unexpected AutoDb ASC vehicle type value", (short) 3,
				getAutoDbAscPeerVehicleType(outboundWi, true));

		endHibernate();

		// The chassis placed for this case is removed in its own session so it does not linger
		// into other tests.
		startHibernateAtYard1111();
		InventoryTestUtils.purgeUnitsByEqId(UTRCHS0001);
		endHibernate();
	}

	public void testFindTwinLiftRefForStaleTwinWi() throws BizViolation {
		final BasicVesselTwinLoadJobTestData testData1 = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		final BasicVesselTwinDschJobTestData testData2 = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData2.setUnit1Id("KRKW6916124");
		testData2.setUnit2Id("KRKW6916134");


		// WI scenario of non-twin UNIT1, WI1 and UNIT2, WI2
		//              twin UNIT3, WI3 and UNIT4, WI4
		// CHE grabs WI1 and WI3
		// CHE swaps out WI1 for WI2 and WI3 for WI4
		// CHE refires the old WI2 and WI4

		final AtomicReference<WorkInstruction> oldWi2 = new AtomicReference<>();
		// AtomicReference serves only as a final holder that the lambdas can write. The references
		// are set in the first session and read in the third.
		final AtomicReference<WorkInstruction> oldWi4 = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			testData1.reset();
			testData2.reset(false);

			// The second pair gets sequences 3 and 4 and moves into the first pair's work queue,
			// so the swaps below trade sequence numbers within one queue.
			testData2.getCarryWi1().updateWiSequence(3l);;
			testData2.getCarryWi2().updateWiSequence(4l);;

			testData2.getCarryWi1().updateWiWorkQueue(testData1.getCarryWi1().getWiWorkQueue());
			testData2.getCarryWi2().updateWiWorkQueue(testData1.getCarryWi1().getWiWorkQueue());

			// These WIs are captured before the swap and used afterwards as the stale WIs.
			oldWi2.set(testData1.getCarryWi2());
			oldWi4.set(testData2.getCarryWi2());
		}).throwIfError();

		// now swap!

		sessionForYard1111().invokeRunnable(() -> {
			// The swap runs in its own session, which ends before the lookups in the next session.
			testData1.getCarryWi1().swapWqSequenceNums(testData2.getCarryWi1());
			testData1.getCarryWi2().swapWqSequenceNums(testData2.getCarryWi2());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// old WI2
			Map<String, Object> wiMessageMap = new HashMap<>();
			// A stale WI2 is expected to resolve to WI1 of its own pair as lift reference, with
			// exactly one entry under "WIS_GKEYS_LIFT".
			assertEquals(testData1.getCarryWi1().getWiGkey(), AutoDbWorkInstructionUtil.findLiftReferenceForThisWiAndOthersInSpreader(oldWi2.get(), wiMessageMap));
			// The unchecked cast requires "WIS_GKEYS_LIFT" to hold a Collection. If the key is
			// absent, size() throws NullPointerException.
			Collection<Map<String, Object>> wiGkeysLift = (Collection<Map<String, Object>>)wiMessageMap.get("WIS_GKEYS_LIFT");
			assertEquals("Expecting the size of lift reference map to be ", 1, wiGkeysLift.size());

			// old WI4

			assertEquals(testData2.getCarryWi1().getWiGkey(), AutoDbWorkInstructionUtil.findLiftReferenceForThisWiAndOthersInSpreader(oldWi4.get(), wiMessageMap));
			wiGkeysLift = (Collection<Map<String, Object>>)wiMessageMap.get("WIS_GKEYS_LIFT");
			assertEquals("Expecting the size of lift reference map to be ", 1, wiGkeysLift.size());

		}).throwIfError();
	}




	/**
	 * Asserts that when getting the AutoDb ASC vehicle type for the work instruction,
	 * that the expected value was obtained.
	 *
	 * @param inCaseDescription text describing the nature of this specific case
	 * @param inExpectedAutoDbAscVehicleType expected AutoDb ASC vehicle type
	 *                                       enumeration value for the specified
	 *                                       work instruction
	 * @param inAscWorkInstruction definition of which work instruction to
	 *                             check the vehicle type for
	 * @param inOutboundFlag determines whether the outbound variant of AutoDb
	 *                       records should be checked
	 * @throws BizViolation if test case is broken
	 */
	private static void assertAscPeerVehicleChassisType(
			@NotNull final String inCaseDescription,
			final short inExpectedAutoDbAscVehicleType,
			@NotNull final WorkInstruction inAscWorkInstruction,
			final boolean inOutboundFlag,
			@Nullable final Double inTvdtlsChassisLengthOverall,
			@NotNull final IChassisProfileData inChassisProfileData
	) throws BizViolation {
		// The truck transaction is set on the WI first, so the type read next reflects this
		// chassis profile. Every caller here passes a null overall length.
		WiTruckTransUtil.setTruckTransactionForWi(inAscWorkInstruction, inTvdtlsChassisLengthOverall, inChassisProfileData);
		final short actualAutoDbAscVehicleType = AutoDbWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(inAscWorkInstruction, inOutboundFlag);
		if (inExpectedAutoDbAscVehicleType != actualAutoDbAscVehicleType) {
			// The message reads, for example, "unexpected AutoDb ASC vehicle type value(4);
			// expected(3) for(inbound 1, 3)".
			fail(String.format(WRONG_VEHICLE_TYPE_S_EXPECTED_S_FOR_S, actualAutoDbAscVehicleType, inExpectedAutoDbAscVehicleType, inCaseDescription));
		}
	}



	@Nullable
	private static String getAutoDbPosAsString(
			@NotNull final BaseSingleCntrMoveTestData inData,
			@NotNull final LocPosition inPosition,
			@NotNull final MetafieldId inTargetMetafieldId
	) {
		final CheKindEnum agvKind = CheKindEnum.AGV;

		ValueObject toPosVao = new ValueObject(org.apache.commons.lang.StringUtils.EMPTY);
		toPosVao.setFieldValue(inTargetMetafieldId, inPosition);
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, agvKind); // 'AGV'
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		toPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, inData.getFetchCheName()); // for 'LORND_SCRN_TO_PARK' translation of nice name to eci name

		toPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		// A ValueObject is passed instead of a WI gkey, so no WI has to exist. Only the target
		// metafield is transformed, and the other fields set above go along with it.
		return (String)EciExtensionUtils.transformN4ToEci(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"), inTargetMetafieldId, toPosVao);
	}

	/**
	 * Gets the short value corresponding to the AutoDb ASC peer vehicle
	 * type.
	 *
	 * @param inWorkInstruction work instruction used to check the vehicle type
	 *                          value
	 * @param inOutboundFlag determines whether the outbound variant of AutoDb
	 *                       records should be checked
	 * @return AutoDb ASC peer vehicle type enumeration as a short value
	 */
	private static short getAutoDbAscPeerVehicleType(@NotNull WorkInstruction inWorkInstruction, boolean inOutboundFlag) {
		return AutoDbWorkInstructionUtil.getAscPeerVehicleTypeForWiAndTransferDirection(inWorkInstruction, inOutboundFlag);
	}

	/**
	 * Expands all values of inMultiValuedMap and adds results to
	 * inOutSingleValuedMaps. If inMultiValuedMap contains any values that are
	 * Sets, those values are treated as multiple orthogonal variations. Values
	 * in Sets are expressed as single values in each resultant map. All other
	 * types of values are treated as duplicate sets of values.
	 *
	 * @param inMultiValuedMap Map which may contain Sets as values of its keys
	 * @param inOutSingleValuedMaps Collection in which all results will be added
	 */
	private static void expandMultiValues(@NotNull final Map<String,Object> inMultiValuedMap, @NotNull Collection<Map<String,Object>> inOutSingleValuedMaps) {
		// filter out all keys that have Set values
		// force all map entries at the edge of the source map so results are orthogonal
		List<Set<Map<String,Object>>> multiValueEntrySets = new LinkedList<>();
		for (Map.Entry<String,Object> multiValuedMapEntry : inMultiValuedMap.entrySet()) {
			Object entryValue = multiValuedMapEntry.getValue();
			// Only Set values are expanded. A List, or any other value including other
			// collections, goes into every result unchanged.
			if (entryValue instanceof Set) {
				String entryKey = multiValuedMapEntry.getKey();
				Collection<?> rawValueSet = (Collection<?>)entryValue;
				Set<Map<String, Object>> comboSet = new HashSet<>(rawValueSet.size());
				for (Object comboValue : rawValueSet) {
					comboSet.add(Collections.singletonMap(entryKey, comboValue));
				}
				multiValueEntrySets.add(comboSet);
			}
		}
		// With no Set values, the input map itself is added rather than a copy, and it yields
		// exactly one sub-case.
		if (multiValueEntrySets.isEmpty()) {
			inOutSingleValuedMaps.add(inMultiValuedMap);
		} else {
			// by magic we turn collections of sets of maps (each containing one of the duplicate options for one key) into a collection containing all combinations of those maps
			Iterable<List<Map<String, Object>>> singleValueCombosSet = Sets.cartesianProduct(multiValueEntrySets);
			for (Iterable<Map<String, Object>> singleValueComboEntries : singleValueCombosSet) {
				// all combinations are applied to copy of transient map
				final Map<String, Object> singleValuedMap = new HashMap(inMultiValuedMap);
				// all orthogonal single value combos are applied to single results
				for (Map<String, Object> singleValueComboEntry : singleValueComboEntries) {
					singleValuedMap.putAll(singleValueComboEntry);
				}
				inOutSingleValuedMaps.add(singleValuedMap);
			}
		}

	}


	/**
	 * Inits test data for tests that follow.
	 */
	private void initTestData() {
		// Every caller invokes this outside an open session, before startHibernateAtYard1111 or
		// sessionForYard1111.
		final String swash12879 = "12879";
		changeModelForYard1111(swash12879);
	}



	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------

	// other properties
	private static final Logger LOGGER = Logger.getLogger(AutoDbWorkInstructionUtilSaTestSuite.class);

	// error messages
	private static final String WRONG_VEHICLE_TYPE = "unexpected AutoDb ASC vehicle type value";
	/**
	 * The three %s take, in order, the reported type, the expected type and the case description.
	 */
	private static final String WRONG_VEHICLE_TYPE_S_EXPECTED_S_FOR_S = WRONG_VEHICLE_TYPE + "(%s); expected(%s) for(%s)";
	private static final String WRONG_VEHICLE_ID = "unexpected AutoDb ASC peer vehicle id value";
	// test values
	private static final String TEST_CONTAINERID_ABCD_S = "ABCD%07d";
	// entity names
	private static final String ASC_01 = "ASC_01";
	private static final String UTRCHS0001 = "UTRCHS0001";
	private static final String UTR_WQ_NAME = "UTR_WQ_NAME";
	// test options
	private static final String TESTVALUE_EXPECTED_TRUCK_TYPE = "TESTOPTION_EXPECTED_TRUCK_TYPE";
	private static final String TESTOPTION_ASCMOVE_OUTBOUND_FLAG = "TESTOPTION_ASCMOVE_OUTBOUND_FLAG";
	/**
	 * ImmutableSet values become separate sub-cases, while plain values hold for all of them. Here
	 * that gives 2 × 3 = 6 sub-cases.
	 */
	private static final Map<String, Object> INBOUND_NOFLIP_COUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// non-flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, false)
			.put("truck WI is next", false)
			// UTR WI does not carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", ImmutableSet.<Boolean>of(true, false))
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", false)
			// when ITV has an ITV WA the UTR wiFrom CHE should get a "chassis only" AutoDb vehicle type
			.put("UTR ITV WA CHE", true) // must be true for coupled chassis
			.put("move kind", ImmutableSet.of(
					WiMoveKindEnum.RailDisch,
					WiMoveKindEnum.VeslDisch,
					WiMoveKindEnum.YardMove
			))
			.build();
	/**
	 * This case varies three keys, giving 2 × 2 × 3 = 12 sub-cases, the largest of the cases.
	 */
	private static final Map<String, Object> INBOUND_NOFLIP_DECOUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// non-flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, false)
			.put("truck WI is next", false)
			// UTR WI expected to carry a chassis
			.put("WI assigned chassis", ImmutableSet.<Boolean>of(true, false))
			// UFVs never carry decoupled chassis
			.put("UFV currently attached chassis", true) // must be true for decoupled chassis
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", false)
			// decoupled chassis cannot have ITV WA, thus UTR wiFrom CHE
			.put("UTR ITV WA CHE", ImmutableSet.<Boolean>of(true, false)) // can be anything for decoupled chassis
			.put("move kind", ImmutableSet.of(
					WiMoveKindEnum.RailDisch,
					WiMoveKindEnum.VeslDisch,
					WiMoveKindEnum.YardMove
			))
			.build();
	// doesn't really matter if it's coupled or decoupled
	private static final Map<String, Object> INBOUND_FLIP_COUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, false)
			.put("truck WI is next", false)
			// UTR WI will never carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", ImmutableSet.<Boolean>of(true, false))
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// UTR wiFrom CHE is irrelevant
			.put("truck transaction", true)
			// faking ITV with ITV WA for this one to prove it makes no difference
			// UTR wiFrom CHE is irrelevant
			.put("UTR ITV WA CHE", true)
			.put("move kind", WiMoveKindEnum.Receival)
			.build();
	/**
	 * Only "UTR ITV WA CHE" varies, giving 2 sub-cases.
	 */
	private static final Map<String, Object> INBOUND_FLIP_DECOUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, false)
			.put("truck WI is next", false)
			// UTR WI expected to carry a chassis
			.put("WI assigned chassis", true)
			// UFV never has a chassis with present (ignored)
			.put("UFV currently attached chassis", true)
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			// UTR wiFrom CHE is irrelevant
			.put("truck transaction", true)
			// UTR wiFrom CHE is irrelevant
			.put("UTR ITV WA CHE", ImmutableSet.<Boolean>of(true, false)) // true, false, whatever
			.put("move kind", WiMoveKindEnum.Receival)
			.build();
	/**
	 * Only "move kind" varies, giving 3 sub-cases.
	 */
	private static final Map<String, Object> OUTBOUND_NOFLIP_COUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// non-flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, true)
			.put("truck WI is next", true) // not checked, truck WI always assumed to be next
			// UTR WI does not carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", false)
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", false)
			// when ITV has an ITV WA the UTR wiFrom CHE should get a "chassis only" AutoDb vehicle type
			.put("UTR ITV WA CHE", true) // must be true for coupled chassis
			.put("move kind", ImmutableSet.of(WiMoveKindEnum.RailLoad, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove))
			.build();
	// should always expect to see the same AutoDb vehicle type
	// unless:
	// * UFV currently has chassis
	private static final Map<String, Object> OUTBOUND_NOFLIP_DECOUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// non-flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, true)
			.put("truck WI is next", true)
			// UTR WI expected to carry a chassis
			.put("WI assigned chassis", true)
			// UFVs never carry decoupled chassis
			.put("UFV currently attached chassis", false)
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", false)
			// this value is irrelevant, uncoupled chassis are never ITV WAs
			.put("UTR ITV WA CHE", ImmutableSet.<Boolean>of(true, false)) // can be anything for decoupled chassis
			.put("move kind", ImmutableSet.of(WiMoveKindEnum.RailLoad, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove))
			.build();
	// doesn't really matter if it's coupled or decoupled?
	private static final Map<String, Object> OUTBOUND_FLIP_COUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, true)
			.put("truck WI is next", true)
			// UTR WI will never carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", false)
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// UTR wiFrom CHE is irrelevant
			.put("truck transaction", true)
			// faking ITV with ITV WA for this one to prove it makes no difference
			// UTR wiFrom CHE is irrelevant
			.put("UTR ITV WA CHE", true)
			// considered to be a truck transaction
			.put("move kind", WiMoveKindEnum.Delivery)
			.build();
	// should always expect to see the same AutoDb vehicle type
	private static final Map<String, Object> OUTBOUND_FLIP_DECOUPLED_UTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 2)
			// flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, true)
			.put("truck WI is next", true)
			// UTR WI expected to carry a chassis
			.put("WI assigned chassis", true)
			// UFV never has a chassis when present (ignored)
			.put("UFV currently attached chassis", false)
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			// UTR wiFrom CHE is irrelevant
			.put("truck transaction", true)
			// UTR wiFrom CHE is irrelevant
			.put("UTR ITV WA CHE", ImmutableSet.<Boolean>of(true, false)) // true, false, whatever
			.put("move kind", WiMoveKindEnum.Delivery)
			.build();
	/**
	 * This case has a truck transaction and no ITV WA CHE, and it expects 4 where the UTR cases
	 * expect 2. The chassis flag gives 2 sub-cases.
	 */
	private static final Map<String, Object> INBOUND_NOFLIP_COUPLED_OTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 4)
			// non-flip
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, false)
			.put("truck WI is next", false)
			// UTR WI does not carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", ImmutableSet.<Boolean>of(true, false))
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", true)
			// not useful with coupled chassis
			.put("UTR ITV WA CHE", false)
			// doesn't really matter
			.put("move kind", WiMoveKindEnum.Receival)
			.build();
	/**
	 * This matches the inbound OTR case except for the direction flag and the move kind, and it
	 * also gives 2 sub-cases.
	 */
	private static final Map<String, Object> OUTBOUND_NOFLIP_COUPLED_OTR = new ImmutableMap.Builder<String, Object>()
			.put(TESTVALUE_EXPECTED_TRUCK_TYPE, (short) 4)
			.put(TESTOPTION_ASCMOVE_OUTBOUND_FLAG, true)
			.put("truck WI is next", false)
			// UTR WI does not carry a chassis
			.put("WI assigned chassis", false)
			// if UFV has a chassis (ignored)
			.put("UFV currently attached chassis", ImmutableSet.<Boolean>of(true, false))
			// combinations of the following determine whether should AutoDb vehicle type for "chassis only" should be emitted
			// since a chassis exists the following entries are irrelevant
			.put("truck transaction", true)
			// not usefully used for coupled chassis
			.put("UTR ITV WA CHE", false)
			// irrelevant
			.put("move kind", WiMoveKindEnum.Delivery)
			.build();
	/**
	 * ImmutableMap keeps insertion order, so cases run in this order and container numbers are
	 * handed out in this order. The expanded sizes are 6, 12, 2, 2, 3, 6, 1, 2, 2 and 2, which
	 * makes 38 sub-cases in all.
	 */
	private static final Map<String, Map<String, Object>> ASC_TRUCK_CASES = new ImmutableMap.Builder<String, Map<String, Object>>()
			.put("INBOUND_NOFLIP_COUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.INBOUND_NOFLIP_COUPLED_UTR)
			.put("INBOUND_NOFLIP_DECOUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.INBOUND_NOFLIP_DECOUPLED_UTR)
			.put("INBOUND_FLIP_COUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.INBOUND_FLIP_COUPLED_UTR)
			.put("INBOUND_FLIP_DECOUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.INBOUND_FLIP_DECOUPLED_UTR)
			.put("OUTBOUND_NOFLIP_COUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.OUTBOUND_NOFLIP_COUPLED_UTR)
			.put("OUTBOUND_NOFLIP_DECOUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.OUTBOUND_NOFLIP_DECOUPLED_UTR)
			.put("OUTBOUND_FLIP_COUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.OUTBOUND_FLIP_COUPLED_UTR)
			.put("OUTBOUND_FLIP_DECOUPLED_UTR", AutoDbWorkInstructionUtilSaTestSuite.OUTBOUND_FLIP_DECOUPLED_UTR)
			.put("INBOUND_NOFLIP_COUPLED_OTR", AutoDbWorkInstructionUtilSaTestSuite.INBOUND_NOFLIP_COUPLED_OTR)
			.put("OUTBOUND_NOFLIP_COUPLED_OTR", AutoDbWorkInstructionUtilSaTestSuite.OUTBOUND_NOFLIP_COUPLED_OTR)
			.build();
}
