/*
 * Integration test that plans load work instructions for a vessel visit, swaps the sequence and
 * position of two of them, and checks both the rows written to WORK_INSTRUCTION_STATUS and the
 * batches of ECI messages caught by a Mule test component. setUp builds the vessel visit, berth,
 * quay crane and bin model only while the static flag is unset, then purges units and work
 * instructions and truncates the status tables before every test. Because ECI processing is
 * asynchronous, each test polls the table until the expected row count appears before asserting
 * anything. tearDown deactivates the registered test components and restores the logger levels
 * that setUp changed.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.IMatcher;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.business.model.Berth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class WiStatusForSwapEventSaTestSuite extends AutoDbTestCase {

	public WiStatusForSwapEventSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// When ECI is not initialized, setUp stops right after super.setUp, so no fixtures are
		// built, nothing is purged and bus event distribution is not switched on.
		if (!isEciInitialized()) {
			return;
		}

		// make sure we at least get some message rolling around ESB
		LogUtils.setLogLevel(WiStatusBusEventToEciMessageGenerator.class, Level.DEBUG);

		setUpSpecialDebugLevels();

		// allow bus events to pass to ESB (during our test only)
		EventBusTestUtils.setEventDistribution(true);

		// The static flag keeps the vessel visit, berth, crane and bin model across test
		// instances, so they are built once. It is set only after every step has passed, so a
		// failed assertion leaves it false and the next setUp builds them again. The purge steps
		// below still run for every test.
		if (!_testEnvInitialized) {
			startHibernateAtYard1111();
			final CarrierVisit cv =
				createTestVesselVisit(VV_WITH_BIN_MODEL_HANJIN, VESSEL_CLASS_ID_HANJIN, LINE_ID_HANJIN);
			final Berth berth = ControlTestUtils.createBerth();
			ControlTestUtils.placeVesselVisitOnBerth(cv, berth);
			final Che qcChe = ControlTestUtils.initQcChe(QC101, QCTP);
			assertNotNull(qcChe);
			final PointOfWork pow = PointOfWork.findPowByChe(qcChe);
			assertNotNull(pow);
			endHibernate();

			// The bin model is generated between two sessions, and the next session checks that
			// the vessel class now refers to it before changing its LCG mode.
			final Serializable binModelGkey =
				ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass(
					VESSEL_CLASS_ID_HANJIN, HANJIN_SHIP_FILE_LOCATION);
			assertNotNull(binModelGkey);

			startHibernateAtYard1111();
			final VesselClass vesselClass = VesselClass.findVesselClassById(VESSEL_CLASS_ID_HANJIN);
			assertNotNull(vesselClass);
			assertNotNull(vesselClass.getVesclassBinModel());

			// The bin model is loaded by the gkey returned from generation, and its LCG mode is
			// set to KNOWN inside the session that endHibernate then closes.
			final ShipBinModel binModel = (ShipBinModel) HibernateApi.getInstance().load(ShipBinModel.class, binModelGkey);
			binModel.setFieldValue(VesselField.LCG_MODE_ENUM, ShipLcgsModeEnum.KNOWN);
			endHibernate();

			_testEnvInitialized = true;
		}

		// Each test starts from an empty state: units on the visit, the ten fixed container ids
		// and all work instructions are purged, and both status tables are emptied, so the row
		// counts awaited later reflect only this test's writes.
		purgeAllUnitsOnVessel(VV_WITH_BIN_MODEL_HANJIN);
		purgeUnits(UNITS);
		purgeAllWorkInstructions();
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			super.tearDown();
		} finally {
			EventBusTestUtils.setEventDistribution(true);

			for (final MuleTestComponent muleTestComponent : _testComponents) {
				muleTestComponent.setActive(false);
				muleTestComponent.setEventCallback(null);
			}

			tearDownSpecialDebugLevels();
		}
	}

	// This test simulates what happens when two pos get swapped and makes sure that the
	// correct pos are logical/physical predecessor of the other
	public void testSwapUpdatesRelatedWi() throws BizViolation {
		if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) return;

		// create the WIs
		startHibernateAtYard1111();
		final Map<Serializable, Serializable> seqWiMap = planUnits(UNITS, POSITIONS);
		endHibernate();

		// Rows come back ordered by ORDER_SEQ, so index i holds the instruction with sequence i +
		// 1.
		final List wiInitialOrderings =
			submitSqlAndAwaitExpectedResultCount(
				UNITS.length,
				SQL_WIS_ORDER_BY_SEQ);
		// The logical predecessor is the container one sequence earlier. The physical predecessor
		// is set where two positions share their first four digits and the earlier one ends lower,
		// for example RMCU3000003 at 490312 after RMCU1000001 at 490310. RMCU2000002 at 490110 has
		// none.
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(0), 1, "RMCU1000001", null, null);
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(8), 9, "RMCU9000009", "RMCU7000007", "RMCU8000008");
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(1), 2, "RMCU2000002", null, "RMCU1000001");
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(2), 3, "RMCU3000003", "RMCU1000001", "RMCU2000002");
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(9), 10, "RMCU1000010", "RMCU8000008", "RMCU9000009");

		// Will now swap two WI's position and sequence. There must be at least
		// 1 physical and 1 logical predecessor that are the same WI. We expect ECI messages
		// corresponding to WI updates and will gather them in this container

		final Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<Collection<Map<String, Object>>>(64);

		// this test component catches the WI update status messages
		final MuleTestComponent testComponent =
			EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, WiStatusForSwapEventSaTestSuite.PROCESS_ECI_MESSAGES_TEST_COMPONENT);
		// Registering the component lets tearDown deactivate it and clear its callback even if an
		// assertion below fails.
		_testComponents.add(testComponent);
		testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
		testComponent.setActive(true);

		startHibernateAtYard1111();
		// The map keys come from getWiSequence as Long values, so lookups must use 1L and 9L; an
		// int literal would box to an Integer and find nothing.
		final WorkInstruction wi1 =
			Preconditions.checkNotNull(WorkInstruction.hydrate(seqWiMap.get(1L)));
			final WorkInstruction wi9 =
				Preconditions.checkNotNull(WorkInstruction.hydrate(seqWiMap.get(9L)));

			// Do the actual swap in memory. This should produce ECI messages. NOTE that the hibernate session needs to be in hibernate session,
			// Otherwise there'll be a changed collection exception
			swapSequenceAndPosition(wi1, wi9);
			endHibernate();

			// NOTE on the following: we must wait for the asynchronous processing
			// of the ECI messages to actually complete.
			final String sql =
				String.format(
					WiStatusForSwapEventSaTestSuite.SQL_WIS_C_S_S_S, "RMCU9000009", 1);
					submitSqlAndAwaitExpectedResultCount(1, sql);
					testComponent.setActive(false);
					testComponent.setEventCallback(null);

					final List wiSwappedOrderings =
						submitSqlAndAwaitExpectedResultCount(
							UNITS.length,
							SQL_WIS_ORDER_BY_SEQ);
							// After the swap RMCU9000009 is first with no predecessors.
							// RMCU3000003 at 490312 now has RMCU9000009 at 490310 as its physical
							// predecessor, and RMCU1000001 at 490812 inherits RMCU7000007 as its
							// physical predecessor and RMCU8000008 as its logical one.
							assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(0), 1, "RMCU9000009", null, null);
							assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(8), 9, "RMCU1000001", "RMCU7000007", "RMCU8000008");
							assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(1), 2, "RMCU2000002", null, "RMCU9000009");
							assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(2), 3, "RMCU3000003", "RMCU9000009", "RMCU2000002");
							assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(9), 10, "RMCU1000010", "RMCU8000008", "RMCU1000001");

							// The purpose is check what are the exact messages we are sending back and forth.
							// This might break somewhere down the line if we later on change the message
							// composition.
							assertExactlyOneMapGroupFound(
								new ArrayList<Collection<Map<String, Object>>>(eciMessagesCollection),
								new IMatcher[] {
									new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU9000009", "ORDERSEQ", 1)),
									new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU1000001", "ORDERSEQ", 9)),
									new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU2000002", "LOGICALPREDECESSOR", "RMCU9000009")),
									new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU3000003", "LOGICALPREDECESSOR", "RMCU2000002", "PHYSICALPREDECESSOR", "RMCU9000009")),
									new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU1000010", "LOGICALPREDECESSOR", "RMCU1000001", "PHYSICALPREDECESSOR", "RMCU8000008"))
								});
	}

	// Swapping WIs that all share one position without a valid bin and tier must only
	// update the order sequences and logical predecessors, never the physical ones
	public void testSwapIgnoresWiWithInvalidBinAndTier() throws BizViolation {
		if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) return;

		startHibernateAtYard1111();
		final String[] units = new String[] {"RMCU1000001", "RMCU2000002", "RMCU3000003", "RMCU4000004"};
		final String[] positions = new String[] {"49B", "49B", "49B", "49B"};
		// Every unit goes to the same position, so the initial rows below have no physical
		// predecessor at all.
		final Map<Serializable, Serializable> seqWiMap = planUnits(units, positions);
		endHibernate();

		final List wiInitialOrderings =
			submitSqlAndAwaitExpectedResultCount(
				units.length,
				SQL_WIS_ORDER_BY_SEQ);
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(0), 1, "RMCU1000001", null, null);
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(1), 2, "RMCU2000002", null, "RMCU1000001");
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(2), 3, "RMCU3000003", null, "RMCU2000002");
		assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(3), 4, "RMCU4000004", null, "RMCU3000003");

		final Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<Collection<Map<String, Object>>>(64);

		final MuleTestComponent testComponent =
			EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, WiStatusForSwapEventSaTestSuite.PROCESS_ECI_MESSAGES_TEST_COMPONENT);
		_testComponents.add(testComponent);
		testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
		testComponent.setActive(true);

		startHibernateAtYard1111();
		final WorkInstruction wi1 =
			Preconditions.checkNotNull(WorkInstruction.hydrate(seqWiMap.get(1L)));
		final WorkInstruction wi3 =
			Preconditions.checkNotNull(WorkInstruction.hydrate(seqWiMap.get(3L)));
		// The positions are identical, so the swap in effect changes only the sequences of
		// RMCU1000001 and RMCU3000003.
		swapSequenceAndPosition(wi1, wi3);
		endHibernate();

		// wait for the asynchronous processing of the ECI messages to complete
		final String sql =
			String.format(
				WiStatusForSwapEventSaTestSuite.SQL_WIS_C_S_S_S, "RMCU3000003", 1);
		submitSqlAndAwaitExpectedResultCount(1, sql);
		testComponent.setActive(false);
		testComponent.setEventCallback(null);

		final List wiSwappedOrderings =
			submitSqlAndAwaitExpectedResultCount(
				units.length,
				SQL_WIS_ORDER_BY_SEQ);
		// The new order is 3, 2, 1, 4. Each logical predecessor follows that order, and every
		// physical predecessor stays null.
		assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(0), 1, "RMCU3000003", null, null);
		assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(1), 2, "RMCU2000002", null, "RMCU3000003");
		assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(2), 3, "RMCU1000001", null, "RMCU2000002");
		assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(3), 4, "RMCU4000004", null, "RMCU1000001");

		assertExactlyOneMapGroupFound(
			new ArrayList<Collection<Map<String, Object>>>(eciMessagesCollection),
			new IMatcher[] {
				new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU3000003", "ORDERSEQ", 1)),
				new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU1000001", "ORDERSEQ", 3, "LOGICALPREDECESSOR", "RMCU2000002")),
				new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU2000002", "LOGICALPREDECESSOR", "RMCU3000003")),
				new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE", "work_instruction_status", "CONTAINERID", "RMCU4000004", "LOGICALPREDECESSOR", "RMCU1000001"))
			});
	}

	// Asserts that there is a group of ECI messages that matches each template
	// of the ECI messages that we expect.
	private static void assertExactlyOneMapGroupFound(
		@NotNull final Iterable<Collection<Map<String, Object>>> inMapGroups,
		@NotNull final IMatcher[] inMapGroupMatchers) {
		// For each batch it counts how many maps each template matches and accepts the batch only
		// when every count is exactly 1. A map that matches no template does not stop a batch from
		// being accepted, but a template that matches twice does. For example, a batch holding two
		// RMCU9000009 sequence-1 messages gets a count of 2 and is rejected.
		final int[] actualUpdatesFoundCount = new int[inMapGroupMatchers.length];
		final int[] expectedUpdatesFoundCount = new int[actualUpdatesFoundCount.length];
		Arrays.fill(expectedUpdatesFoundCount, 1);

		final Collection<Collection<Map<String, Object>>> matchedMapGroups = new LinkedList<Collection<Map<String, Object>>>();
		for (final Collection<Map<String, Object>> mapGroup : inMapGroups) {
			// A batch with fewer maps than templates is skipped without being counted.
			if (mapGroup.size() < inMapGroupMatchers.length) {
				continue;
			}

			// The count array is reused, so it is reset for each batch.
			Arrays.fill(actualUpdatesFoundCount, 0);
			for (final Map<String, Object> map : mapGroup) {
				for (int i = 0; i < inMapGroupMatchers.length; i++) {
					if (inMapGroupMatchers[i].isMatch(map)) {
						actualUpdatesFoundCount[i]++;
					}
				}
			}
			if (Arrays.equals(expectedUpdatesFoundCount, actualUpdatesFoundCount)) {
				matchedMapGroups.add(mapGroup);
			}
		}

		// Zero accepted batches fail the test, and so do two or more, for example the same batch
		// delivered twice.
		if (matchedMapGroups.size() != 1) {
			fail(
				String.format(
					"did not find exactly one group of expected ECI messages for sequence swap; found instead(%s)",
					matchedMapGroups));
		}
	}

	// Callback method to get ECI payload
	@NotNull
	private static EventCallback createEciMessagePayloadCollectorCallback(
		@NotNull final Collection<Collection<Map<String, Object>>> inEciMessagePayloadCollector) {
		// Each message received adds its whole payload as one batch. A payload that is not a
		// Collection makes checkArgument throw IllegalArgumentException inside the callback.
		return new EventCallback() {
			@Override
			public void eventReceived(
				@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) throws Exception {
				final MuleMessage message = inContext.getMessage();
				final Object payload = message.getPayload();
				Preconditions.checkArgument(
					payload instanceof Collection,
					"payload(%s) is not a Collection",
					payload);
				inEciMessagePayloadCollector.add((Collection<Map<String, Object>>) payload);
			}
		};
	}

	// Check if order seq, container id, and the respective predecessors are what
	// is expected.
	private static void assertPhysicalAndLogicalSuccessor(
		@NotNull final Object inWiStatusRecord,
		final int inExpectedOrderSeq,
		@NotNull final String inExpectedContainerId,
		@Nullable final String inExpectedPhysicalPredecessor,
		@Nullable final String inExpectedLogicalPredecessor) {
		// The record is one row map keyed by column name. ORDER_SEQ is compared through intValue,
		// so any Number type is accepted. A null expected predecessor requires the column to be
		// null.
		assertTrue(
			"Expecting the status record to be an instance of map",
			inWiStatusRecord instanceof Map);
		final Map wiStatusRecord = (Map) inWiStatusRecord;
		final Number actualSeqNum = (Number) wiStatusRecord.get("ORDER_SEQ");
		final String actualContainerId = (String) wiStatusRecord.get("CONTAINER_ID");
		final String actualPhysicalPredecessor =
			(String) wiStatusRecord.get("PHYSICAL_PREDECESSOR");
		final String actualLogicalPredecessor =
			(String) wiStatusRecord.get("LOGICAL_PREDECESSOR");
		assertNotNull(actualSeqNum);
		assertEquals(
			"Expecting sequence to match ", inExpectedOrderSeq, actualSeqNum.intValue());
		assertEquals(
			"Expecting container id to match ", inExpectedContainerId, actualContainerId);
		assertEquals(
			"Expecting logical predecessor to match ",
			inExpectedLogicalPredecessor,
			actualLogicalPredecessor);
		assertEquals(
			"Expecting physical predecessor to match ",
			inExpectedPhysicalPredecessor,
			actualPhysicalPredecessor);
	}

	// a wrapper around ControlLoadDischargeTestUtils.planSingleLoad to process multiple units at once. Note: be inside hibernate session
	@NotNull
	private static Map<Serializable, Serializable> planUnits(
		@NotNull final String[] inUnits,
		@NotNull final String[] inPositions) throws BizViolation {
		// Units and positions are paired by index. The insertion-ordered map goes from each
		// sequence, a Long, to the instruction's gkey.
		assertEquals(
			"Number of slot sequences should match the number of units",
			inUnits.length,
			inPositions.length);
		final Map<Serializable, Serializable> workInstructions =
			new LinkedHashMap<Serializable, Serializable>(inUnits.length);
		for (int i = 0; i < inUnits.length; i++) {
			final Serializable wiGkey =
				ControlLoadDischargeTestUtils.planSingleLoad(VV_WITH_BIN_MODEL_HANJIN, QC101, inUnits[i], inPositions[i]);
			final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			assertNotNull(wi);
			// The estimated move time is spaced one minute per sequence, for example sequence 3
			// gives now plus 180000 ms.
			wi.setEstimatedMoveTime(new Date(System.currentTimeMillis() + wi.getWiSequence() * 60L * 1000L));
			assertNotNull("WorkInstruction should not be null", wi);
			// Planning must hand out sequences 1 to n in call order, which the tests rely on when
			// they look up instructions by sequence.
			assertEquals(
				"Work instruction sequence should match ", new Long(i + 1), wi.getWiSequence());
			workInstructions.put(wi.getWiSequence(), wi.getWiGkey());
		}
		return workInstructions;
	}

	/**
	 * Writes the position and the sequence through setFieldValue on the instruction while a
	 * session is open.
	 */
	private static void updatePositionAndSeq(@NotNull final WorkInstruction inWorkInstruction, @NotNull final LocPosition inPosition, final long inNewSeq) {
		inWorkInstruction.setFieldValue(MovesField.WI_POSITION, inPosition);
		inWorkInstruction.setFieldValue(MovesField.WI_SEQUENCE, inNewSeq);
	}

	// Swaps sequence and position of two WI's in memory. Note: be inside of a hibernate session
	private static void swapSequenceAndPosition(
		@NotNull final WorkInstruction inWi1,
		@NotNull final WorkInstruction inWi2) {
		// Both to-positions and sequences are read before either instruction is changed, so the
		// second update still gets the first instruction's original values. If a position or
		// sequence is missing, checkNotNull throws NullPointerException before anything is
		// changed.
		final LocPosition pos1 =
			Preconditions.checkNotNull(inWi1.getWiToPosition());
		final LocPosition pos2 =
			Preconditions.checkNotNull(inWi2.getWiToPosition());
		final Long seq1 = Preconditions.checkNotNull(inWi1.getWiSequence());
		final Long seq2 = Preconditions.checkNotNull(inWi2.getWiSequence());

		LogUtils.forceLogAtInfo(
			LOGGER, String.format("Swapping positions and sequence for (%s) and (%s)", inWi1, inWi2));

		updatePositionAndSeq(inWi1, pos2, seq2);
		updatePositionAndSeq(inWi2, pos1, seq1);
	}

	// This part is used to troubleshoot the ESB events cycling in the mule test component
	// Turn on level DEBUG on a list of packages in which mule logs exceptions/general stuff.
	private void setUpSpecialDebugLevels() {
		// used to troubleshoot the ESB part of the test
		// these are the packages where messages pertaining to mule is logged.
		final String[] packagesToDebug = {
											 "org.mule.component", "org.mule.lifecycle", "org.mule.transport",
											 "org.mule.endpoint.outbound", "org.mule.tck.functional", "org.mule.exception"
		};
		// Each logger's current level is saved before it is raised to DEBUG. A null level, which
		// means the level is inherited, is saved too, so tearDown can restore exactly what was
		// there.
		for (final String packageToDebug : packagesToDebug) {
			final Logger packageLogger = Logger.getLogger(packageToDebug);
			_initialLogLevels.put(packageToDebug, packageLogger.getLevel());
			packageLogger.setLevel(Level.DEBUG);
		}
	}

	// The opposite of the stated method above
	private void tearDownSpecialDebugLevels() {
		// Restores every saved level, including null.
		for (final Map.Entry<String, Level> originalDebugLevel : _initialLogLevels.entrySet()) {
			Logger.getLogger(originalDebugLevel.getKey()).setLevel(originalDebugLevel.getValue());
		}
	}

	@NotNull
	private List submitSqlAndAwaitExpectedResultCount(
		final int inExpectedResultCount, @NotNull final String inSqlString) {
		LogUtils.forceLogAtInfo(
			LOGGER, String.format("about to fire the query (%s)", inSqlString));
		final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// The deadline is fixed once, BASIC_WAIT_ECI_RESULT_MILLIS after the first call. Each
		// attempt also passes that same wait to waitForQueryResult, so one attempt started just
		// before the deadline can run past it.
		final long timeoutTimeMillis =
			ArgoUtils.timeNowMillis() + WiStatusForSwapEventSaTestSuite.BASIC_WAIT_ECI_RESULT_MILLIS;

		while (true) {
			final List queryResult =
				autodbEciTestMethods.waitForQueryResult(
					inSqlString, WiStatusForSwapEventSaTestSuite.BASIC_WAIT_ECI_RESULT_MILLIS);
			LogUtils.forceLogAtInfo(LOGGER, String.format("queryResult(%s)", queryResult));
			final int actualResultCount = queryResult.size();

			// Only an exact count returns. Too few rows and too many rows both keep polling until
			// the deadline, and then fail throws, which ends the loop.
			if (inExpectedResultCount == actualResultCount) {
				return queryResult;
			}
			if (ArgoUtils.timeNowMillis() < timeoutTimeMillis) {
				continue;
			}
			fail(
				String.format(
					"expected(%s) but received(%s) record(s) in queryResult for(%s)",
					inExpectedResultCount,
					actualResultCount,
					inSqlString));
		}
	}

	/**
	 * Each purge helper opens and closes its own session, so it must be called while no session is
	 * open, as it is in setUp.
	 */
	private void purgeAllUnitsOnVessel(@NotNull final String inCvId) {
		startHibernateAtYard1111();
		ControlLoadDischargeTestUtils.purgeAllUnitsOnVessel(inCvId);
		endHibernate();
	}

	private void purgeAllWorkInstructions() {
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllWorkInstructions();
		endHibernate();
	}

	private void purgeUnits(@NotNull final String... inCtrs) {
		startHibernateAtYard1111();
		for (final String ctr : inCtrs ) {
			InventoryTestUtils.purgeUnitsByEqId(ctr);
		}
		endHibernate();
	}

	/**
	 * Parallel to POSITIONS: UNITS[i] is planned to POSITIONS[i] and gets sequence i + 1.
	 */
	private static final String[] UNITS = new String[] {
		"RMCU1000001", "RMCU2000002", "RMCU3000003",
		"RMCU4000004", "RMCU5000005", "RMCU6000006",
		"RMCU7000007", "RMCU8000008", "RMCU9000009",
		"RMCU1000010"
	};

	private static final String[] POSITIONS = new String[] {
		"490310", "490110", "490312",
		"490112", "490314", "490114",
		"490810", "491010", "490812",
		"491012"
	};

	private static final String VV_WITH_BIN_MODEL_HANJIN = "DLTR01";

	private static final String VESSEL_CLASS_ID_HANJIN = "HNKO";

	private static final String LINE_ID_HANJIN = "HANJIN";

	private static final String HANJIN_SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";

	/**
	 * Two minutes, used both as the overall polling deadline and as the wait passed to each query.
	 */
	private static final long BASIC_WAIT_ECI_RESULT_MILLIS = 120L * 1000L;

	private static final String SQL_WIS_ORDER_BY_SEQ =
	"select * from WORK_INSTRUCTION_STATUS order by ORDER_SEQ asc ";

	/**
	 * Filled with a container id and a sequence. The sequence is compared as a quoted literal.
	 */
	private static final String SQL_WIS_C_S_S_S =
	"select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and ORDER_SEQ = '%s')";

	private static final String PROCESS_ECI_MESSAGES_TEST_COMPONENT = "processEciMessagesTestComponent";

	private static final Logger LOGGER = Logger.getLogger(WiStatusForSwapEventSaTestSuite.class);

	/**
	 * Holds the test components that tests activate, so tearDown can switch them off.
	 */
	private final Collection<MuleTestComponent> _testComponents = new LinkedList<MuleTestComponent>();

	private final Map<String, Level> _initialLogLevels = new HashMap<String, Level>(16);

	/**
	 * Static, so it is shared by every instance of the suite and survives between tests.
	 */
	private static boolean _testEnvInitialized;

	private static final String QC101 = "QC101";

	/**
	 * Passed with QC101 to initQcChe, which creates the crane whose point of work setUp checks.
	 */
	private static final String QCTP = "QC101T";
}
