package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.InterThreadValueHandoffManager;
import com.talbero.control.eci.teams.TeamsPositionHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.emulation.BaseTeamsEmulationOrderHandlingTestCase;
import com.talbero.control.util.IMatcher;
import com.talbero.control.util.RegexpMatcher;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import junit.framework.AssertionFailedError;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Test handling of ECI MAPI table updates for all given teams equipment types.
 */
public class TeamsEmulationOrderResponsesSaTestSuite extends BaseTeamsEmulationOrderHandlingTestCase {

	public TeamsEmulationOrderResponsesSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Make sure handoff works properly when QC ECI emulation scenario includes <i>discharge</i> from the QC to an AGV.
	 */
	public void testEmulationForQcDischargeToAgv() throws TimeoutException, InterruptedException {
		// Mapping the QCTP position to the QC unit reference ID lets the AGV's receive at the QCTP
		// be matched by that reference ID.
		_eciEmulationContext
				.setEciEmulationScenario(
						createStandardEciEmulationScenario()
								.setHandoffVisitKeyToReferenceIds(TEST_CONTAINERPOSITION_QCTP_QC102, TEST_UNITREFID_QC102_TEST1234)
				)
				.completeInitialization();
		// The reference ID is passed explicitly because the handoff at the QCTP is keyed by it,
		// not by the order's container IDs.
		assertAgvEmulationSequence(8, createTestAgvOrder("RECEIVE", TEST_CONTAINERPOSITION_QCTP_QC102),
				TEST_UNITREFID_QC102_TEST1234);
	}

	/**
	 * Verifies that an AGV ECI emulation can abort its initial order and set the AGV tech status to <tt>RED</tt>.
	 */
	public void testEmulationForAbortedAgvOrder() {
		_eciEmulationContext
				.setEciEmulationScenario(
						createStandardEciEmulationScenario()
								.setInitiatingJobAbortion(true)
				)
				.completeInitialization();
		final TeamsAgvOrderEmulationResponse agvEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAgvOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				createTestAgvToAscDeliveryViaLstpOrder());
		// The order starts ENTERED at command version 1, and each advance that is delivered adds
		// one to the version.
		assertEquals("ENTERED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		assertTrue("emulation didn't advance", agvEmulationResponse.advance());
		assertTrue("emulation didn't deliver updates", agvEmulationResponse.deliver());
		assertEquals("WORKING",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(2),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		// While the order is only WORKING, no operational or technical status has been written
		// yet.
		assertNull("che operational status was updated when it was not expected to be",
				getMostRecentEciNonNullFieldValue("agv_status", "OPERATIONALSTATUS"));
		assertNull("che technical status was updated when it was not expected to be",
				getMostRecentEciNonNullFieldValue("agv_status", "TECHNICALSTATUS"));
		assertTrue("emulation didn't advance", agvEmulationResponse.advance());
		assertTrue("emulation didn't deliver updates", agvEmulationResponse.deliver());
		assertEquals("ABORTED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(3),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		// ABORTED is final: advance and deliver both return false and the version stays at 3.
		assertFalse("emulation advanced when it shouldn't have", agvEmulationResponse.advance());
		assertFalse("emulation delivered update(s) when it shouldn't have", agvEmulationResponse.deliver());
		assertEquals("ABORTED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(3),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		// The abort is also reported through the agv_status table, as OFFLINE and RED.
		assertEquals("AGV operational status was not set to OFFLINE", "OFFLINE",
				getMostRecentEciNonNullFieldValue("agv_status", "OPERATIONALSTATUS"));
		assertEquals("AGV technical status was not set to RED", "RED",
				getMostRecentEciNonNullFieldValue("agv_status", "TECHNICALSTATUS"));
	}

	/**
	 * Verifies that an AGV ECI emulation can reject its initial order.
	 */
	public void testEmulationForRejectedAgvOrder() {
		_eciEmulationContext
				.setEciEmulationScenario(
						createStandardEciEmulationScenario()
								.setInitiatingJobRejection(true)
				)
				.completeInitialization();
		final TeamsAgvOrderEmulationResponse agvEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAgvOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				createTestAgvToAscDeliveryViaLstpOrder());
		// A rejected order stays at command version 1 and never advances.
		assertEquals("REJECTED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		assertFalse("emulation advanced when it shouldn't have", agvEmulationResponse.advance());
		assertEquals("REJECTED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
	}

	/**
	 * Verifies that an AGV ECI order posted with the cancel status set is received with the <tt>CANCELED</tt>
	 * status and without any additional responses.
	 */
	public void testEmulationForInitiallyCanceledAgvOrder() {
		_eciEmulationContext
				.setEciEmulationScenario(
						createStandardEciEmulationScenario()
								.setAcceptingJobCancelRequest(true)
				)
				.completeInitialization();
		EciMessageMutator agvOrderMutator = new EciMessageMutator(createTestAgvToAscDeliveryViaLstpOrder());
		// The cancel status is set before the order is first handed to the emulation, so the very
		// first response is already CANCELED.
		agvOrderMutator.setEciMessageField("AGVORD_STATUS", "CANCELED");
		final TeamsAgvOrderEmulationResponse agvEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAgvOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				agvOrderMutator.getEciMessage());
		assertEquals("CANCELED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		assertFalse("emulation advanced when it shouldn't have", agvEmulationResponse.advance());
		assertEquals("CANCELED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
	}

	/**
	 * Verifies that an AGV ECI order cancel after acceptence is received.
	 */
	public void testEmulationForAcceptedAgvOrder() {
		_eciEmulationContext
				.setEciEmulationScenario(
						createStandardEciEmulationScenario()
								.setAcceptingJobCancelRequest(true)
				)
				.completeInitialization();
		EciMessageMutator agvOrderMutator = new EciMessageMutator(createTestAgvToAscDeliveryViaLstpOrder());
		final TeamsAgvOrderEmulationResponse agvEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAgvOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				agvOrderMutator.getEciMessage());
		assertEquals("ENTERED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(1),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		assertTrue("emulation didn't advance", agvEmulationResponse.advance());
		assertEquals("WORKING",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(2),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		// The cancel arrives as a new order version after the order reached WORKING, and the
		// emulation answers with command version 3.
		agvOrderMutator.setEciMessageField("AGVORD_STATUS", "CANCELED").
				incrementEciMessageField("AGVORD_ORDERVERSION");
		assertTrue("cancel didn't update", agvEmulationResponse.update(agvOrderMutator.getEciMessage()));
		assertEquals("CANCELED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(3),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
		// CANCELED is final: advance returns false and the version stays at 3.
		assertFalse("emulation advanced when it shouldn't have", agvEmulationResponse.advance());
		assertEquals("CANCELED",
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_STATUS"));
		assertEquals(Integer.valueOf(3),
				agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("AGVCOM_COMMANDVERSION"));
	}

	/**
	 * Verifies complete {@link TeamsAscOrderEmulationResponse} for {@link TeamsEquipmentType#ASC} for an intrablock move.
	 */
	public void testAscIntrablockOrderEmulationSequence() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		// 8 responses are expected for a yard-to-yard move with no transfer zone peer.
		assertAscEmulationSequence(8, createTestAscOrder("YARD.01ASC.1.012.1", "YARD.01ASC.1.013.1"));
	}

	/**
	 * Verifies complete {@link TeamsAscOrderEmulationResponse} for {@link TeamsEquipmentType#ASC} for an outbound WSTP move.
	 */
	public void testAscOutboundWstpOrderEmulationSequence() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		// A move through a transfer zone gives 10 responses, compared with 8 for an intrablock
		// move.
		assertAscEmulationSequence(10, createTestAscOrder("YARD.01ASC.1.012.1", "WSTP.01WS.1"));
	}

	/**
	 * Verifies complete {@link TeamsAscOrderEmulationResponse} for {@link TeamsEquipmentType#ASC} for an inbound LSTP move.
	 */
	public void testAscInboundLstpOrderEmulationSequence() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAscEmulationSequence(10, createTestAscOrder("LSTP.02WS.2", "YARD.01ASC.1.012.1"));
	}

	/**
	 * Verifies complete {@link TeamsAscOrderEmulationResponse} for {@link TeamsEquipmentType#ASC} for an outbound LSRACK move.
	 */
	public void testAscOutboundRackOrderEmulationSequence() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAscEmulationSequence(10, createTestAscOrder("YARD.01ASC.1.012.1", "LSRACK.06WS.6"));
	}

	/**
	 * Verifies complete {@link TeamsAscOrderEmulationResponse} for {@link TeamsEquipmentType#ASC} for an inbound LSRACK move.
	 */
	public void testAscInboundRackOrderEmulationSequence() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAscEmulationSequence(10, createTestAscOrder("LSRACK.06WS.6", "YARD.01ASC.1.012.1"));
	}

	/**
	 * Verifies complete {@link TeamsAgvOrderEmulationResponse} for {@link TeamsEquipmentType#AGV} for
	 * an LSTP <i>DELIVER</i>.
	 */
	public void testAgvEmulationSequenceForLstpDelivery() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAgvEmulationSequence(8, createTestAgvOrder("DELIVER", "LSTP.02WS.2"));
	}

	/**
	 * Verifies complete {@link TeamsAgvOrderEmulationResponse} for {@link TeamsEquipmentType#AGV} for
	 * a WSTP <i>RECEIVE</i>.
	 */
	public void testAgvEmulationSequenceForWstpReceival() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAgvEmulationSequence(8, createTestAgvOrder("RECEIVE", "WSTP.01WS.1"));
	}

	/**
	 * Verifies complete {@link TeamsAgvOrderEmulationResponse} for {@link TeamsEquipmentType#AGV} for
	 * a WSRACK <i>DELIVER</i>.
	 */
	public void testAgvEmulationSequenceForWsrackDelivery() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAgvEmulationSequence(8, createTestAgvOrder("DELIVER", "WSRACK.05WS.5"));
	}

	/**
	 * Verifies complete {@link TeamsAgvOrderEmulationResponse} for {@link TeamsEquipmentType#AGV} for
	 * a LSRACK <i>RECEIVE</i>.
	 */
	public void testAgvEmulationSequenceForLsrackReceival() throws TimeoutException, InterruptedException {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		assertAgvEmulationSequence(8, createTestAgvOrder("RECEIVE", "LSRACK.06WS.6"));
	}

	/**
	 * Verifies complete {@link TeamsQcOrderEmulationResponse} for {@link TeamsEquipmentType#QUAYCRANE}.
	 */
	public void testQcEmulationSequence() throws InterruptedException {
		final String qcRefId = TEST_UNITREFID_QC102_TEST1234;
		EciEmulationScenario eciEmulationScenario = createStandardEciEmulationScenario()
				.setReferenceIdToQcSteps(qcRefId,
						new EciEmulationQcStepData(TEST_CONTAINERPOSITION_QCPLATFORM_QC102_WS_L),
						new EciEmulationQcStepData(TEST_CONTAINERPOSITION_QCSPREADER_QC102_P_C_L),
						new EciEmulationQcStepData(TEST_CONTAINERPOSITION_AGV_AGV01_R_F,
								TEST_CONTAINERPOSITION_QCTP_QC102));
		_eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
		_eciEmulationContext.completeInitialization();
		// launch a separate thread which will consume the container when it's discharged to the AGV
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					LogUtils.forceLogAtInfo(LOGGER, "test agv waiting to collect container from QC");
					String handoffValue = _eciEmulationContext.getActiveObjectHandoffManager().handoff(
							"test-runnable",
							EciEmulationHandshakeUtil.getObjectHandoffKey(TEST_CONTAINERPOSITION_QCTP_QC102, qcRefId),
							qcRefId, true, "HANDOFFMODE_ALWAYS_CONSUMER");
					LogUtils.forceLogAtInfo(LOGGER, String.format("test agv received(%s)", handoffValue));
				} catch (TimeoutException | InterruptedException e) {
					LOGGER.error(String.format("caught %s(%s)", e.getClass().getSimpleName(), e.getMessage()), e);
				}
			}
		};
		Thread t = new Thread(runnable, "test-agv-thread");
		t.start();
		assertQcEmulationSequence(createTestQcOrder(qcRefId), eciEmulationScenario, qcRefId);
		// The join waits for the consumer thread to finish so its handoff ends before the test
		// returns.
		t.join();
	}

	/**
	 * Verifies that an {@link TeamsEquipmentType#ASC} order is updated when the ASC order table is updated
	 * before the response is delivered.
	 */
	public void testAscOrderUpdates() {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		final Map<String, Object> testAscOrderMessageMap = createTestAscOrder("YARD.01ASC.1.012.1", "WSTP.01WS.1");
		final TeamsAscOrderEmulationResponse teamsAscEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAscOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				testAscOrderMessageMap);
		// 91 differs from the version the test order starts with, so seeing it in
		// ASCCOM_ORDERVERSION shows the update was applied.
		final Integer testVersion = 91;
		// The order map is changed in place and then passed to update as the new order.
		new EciMessageMutator(testAscOrderMessageMap).setEciMessageField("ASCORD_ORDERVERSION", testVersion);
		assertTrue("not updated", teamsAscEmulationResponse.update(testAscOrderMessageMap));
		assertTrue("not delivered", teamsAscEmulationResponse.deliver());
		// Only one response is collected, so an update made before the first delivery is folded
		// into that delivery instead of adding another response.
		assertNumberOfCollectedResponses(1);
		assertResponseFieldMatches(getFinalResponse(), testVersion, "ASCCOM_ORDERVERSION");
	}

	/**
	 * Verifies that the first ASC command response is delivered and a subsequent delivery does nothing.
	 */
	public void testAscCommandResponseDelivery() {
		_eciEmulationContext.setEciEmulationScenario(createStandardEciEmulationScenario()).completeInitialization();
		final TeamsAscOrderEmulationResponse teamsAscEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAscOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				createTestAscOrder("YARD.01ASC.1.012.1", "WSTP.01WS.1"));
		Assert.assertTrue("response not delivered", teamsAscEmulationResponse.deliver());
		assertNumberOfCollectedResponses(1);
		// The command response is delivered only once: a second deliver returns false and adds
		// nothing.
		Assert.assertFalse("response unexpectedly delivered", teamsAscEmulationResponse.deliver());
		assertNumberOfCollectedResponses(1);
	}

	/**
	 * Creates a minimal new {@link EciEmulationScenario} suitable for
	 * any emulation test which navigates the transfer zones.
	 *
	 * @return newly created emulation scenario
	 */
	@NotNull
	private static EciEmulationScenario createStandardEciEmulationScenario() {
		// Every standard scenario uses a 5000 ms handshake timeout.
		return new EciEmulationScenario().setHandshakeTimeoutMsec(5000L);
	}

	/**
	 * Asserts the emulation response passed in advances properly until it is stalled.
	 *
	 * @param inEciEmulationResponse emulation response being tested
	 */
	private static void assertEmulationRunsOkayUntilStalled(@NotNull final IEciEmulationResponse inEciEmulationResponse) {
		// Each advance is followed by one deliver, and the loop stops at the first advance that
		// returns false. The result of deliver is not checked, so a step that produces nothing to
		// deliver does not fail here.
		while (true) {
			boolean isAdvanced = inEciEmulationResponse.advance();
			LogUtils.forceLogAtInfo(LOGGER, String.format("advanced(%s:%s)", isAdvanced, inEciEmulationResponse));
			if (!isAdvanced) {
				break;
			}
			inEciEmulationResponse.deliver();
		}
	}

	/**
	 * Asserts that the field matching expression passed in matches the actual field value of the ECI response map passed in.
	 *
	 * @param inEciMessageMap                      ECI message unflattened and converted to a {@link Map}
	 * @param inEciMessgeMapFieldMatchExpression   expected value or {@link IMatcher} to match field against
	 * @param inEciMessageMapFieldName name of field to get value for
	 * @throws AssertionFailedError if the field value doesn't match
	 */
	private static void assertResponseFieldMatches(@Nullable Map<String, Object> inEciMessageMap,
	                                               @NotNull Object inEciMessgeMapFieldMatchExpression,
	                                               @NotNull String inEciMessageMapFieldName) {
		// A null map fails here, which covers getFinalResponse returning null when no response was
		// routed.
		assertNotNull(inEciMessageMap);
		Object fieldValue = inEciMessageMap.get(inEciMessageMapFieldName);
		// An IMatcher is tested with isMatch, for example a regular expression on a location
		// prefix. Any other expected value must be equal to the field value, and a missing field
		// is read as null.
		if (inEciMessgeMapFieldMatchExpression instanceof IMatcher) {
			assertTrue(((IMatcher) inEciMessgeMapFieldMatchExpression).isMatch(fieldValue));
		} else {
			assertEquals(inEciMessgeMapFieldMatchExpression, fieldValue);
		}
	}

	/**
	 * Asserts a {@link EciEmulationScenario#setReferenceIdToQcSteps}-based QC sequences are executed properly.
	 *
	 * @param inQcOrderMessageMap        QC mission order passed to {@link TeamsEquipmentType#QUAYCRANE} simulator to execute
	 * @param inEciEmulationScenario ECI Emulation Scenario
	 * @param inQcRefId              value set on the reference ID field of the QC mission which defined the QC steps to execute
	 */
	private void assertQcEmulationSequence(final @NotNull Map<String, Object> inQcOrderMessageMap,
	                                       final @NotNull EciEmulationScenario inEciEmulationScenario,
	                                       final @NotNull String inQcRefId) {
		// The order is copied so that marking the transfer allowed and bumping the order version
		// below change only this copy, never the caller's map.
		final Map<String, Object> qcOrderMessageMap = new HashMap<String, Object>(inQcOrderMessageMap);
		final TeamsQcOrderEmulationResponse teamsQcEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsQcOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(), qcOrderMessageMap);
		// The value stored under QCCOM_REFERENCEID in the order is set on the current response, so
		// the emulation's responses carry the same reference ID that the QC steps were registered
		// under in the scenario.
		teamsQcEmulationResponse.getCurrentEciOrderAndResponseMutator().setEciMessageField("QCCOM_REFERENCEID",
				qcOrderMessageMap.get("QCCOM_REFERENCEID"));
		// The first run stalls because QCORD_TRANSFERALLOWED has not been set to YES yet, so the
		// QC stops before its steps run.
		assertEmulationRunsOkayUntilStalled(teamsQcEmulationResponse);
		//    one               for the unallowed transfer
		int numberOfExpectedInitialResponses = 1;
		// Two responses are expected at this point: the initial one plus one for the transfer that
		// is not yet allowed.
		assertNumberOfCollectedResponses(1 + numberOfExpectedInitialResponses);
		// While stalled, the QC is still WORKING and holds the container on the platform position,
		// which is the first QC step in the scenario.
		assertResponseFieldMatches(getFinalResponse(), "WORKING", "QCCOM_STATUS");
		assertResponseFieldMatches(getFinalResponse(), new RegexpMatcher(
						Pattern.compile(String.format("%s.*", "QCPLATFORM"))),
				"QCCOM_CONTAINERCURRLOCATION");
		// Allowing the transfer and incrementing the order version makes this a newer order than
		// the one the emulation already holds.
		new EciMessageMutator(qcOrderMessageMap)
				.setEciMessageField("QCORD_TRANSFERALLOWED", "YES")
				.incrementEciMessageField("QCORD_ORDERVERSION");

		teamsQcEmulationResponse.update(qcOrderMessageMap);
		// This second run needs the test AGV thread to be waiting as consumer at the QCTP, or the
		// discharge step has no peer to hand off to.
		assertEmulationRunsOkayUntilStalled(teamsQcEmulationResponse);
		EciEmulationQcStepData[] dischargeSteps = inEciEmulationScenario.getQcSteps(inQcRefId);
		assertNotNull(dischargeSteps);
		// After the transfer, one response per QC step plus the initial one is expected; with the
		// three steps used in testQcEmulationSequence that is 1 + 3 = 4.
		assertNumberOfCollectedResponses(1 + dischargeSteps.length);
		assertResponseFieldMatches(getFinalResponse(), "COMPLETE", "QCCOM_STATUS");
	}

	/**
	 * Launches a separate thread to perform a <tt>handoff</tt> of one of the objects defined in the
	 * ECI emulation scenario passed in.
	 *
	 * @param inHandoffLocation              block name or <i>ESB</i> queue name
	 * @param inContainerHandoffReferenceId container reference ID
	 * @param inPeerHandoffMode     mode to use in <tt>object handoff</tt>
	 * @return {@link SimpleFuture<String>} used to return the handout result when it is available
	 */
	@NotNull
	private SimpleFuture<String> getHandoffResults(@NotNull final String inHandoffLocation,
	                                               @NotNull final String inContainerHandoffReferenceId,
	                                               @NotNull final String inPeerHandoffMode) {
		final SimpleFuture<String> handoffFuture = new SimpleFuture<String>();
		final String handoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(inHandoffLocation,
				inContainerHandoffReferenceId);
		Runnable handoffRunner = new Runnable() {
			@Override
			public void run() {
				InterThreadValueHandoffManager<String, String> handoffManager =
						_eciEmulationContext.getActiveObjectHandoffManager();
				try {
					// Transfer zones that TeamsPositionHelper reports as asynchronous pass true
					// for the asynchronous flag, so the handoff mode depends on the location as
					// well as on the peer mode.
					String handedOffContainerId = handoffManager.handoff("test-handoffRunner", handoffKey,
							inContainerHandoffReferenceId, TeamsPositionHelper.isAsynchronousTransferZone(inHandoffLocation),
							inPeerHandoffMode);
					handoffFuture.setValue(handedOffContainerId);
				} catch (InterruptedException | TimeoutException exception) {
					String complaint = String.format("caught %s(%s) while waiting for handoff of(%s) key(%s) mode(%s)",
							exception.getClass().getSimpleName(), exception.getMessage(),
							inContainerHandoffReferenceId, handoffKey, inPeerHandoffMode);
					LOGGER.error(complaint, exception);
					// On failure the future is still completed, with null, so the thread waiting
					// on it gets a result instead of waiting out its timeout.
					handoffFuture.setValue(null);
				}
			}
		};
		LOGGER.debug(String.format("launching thread to do handoff of(%s) key(%s) mode(%s)",
				inContainerHandoffReferenceId, handoffKey, inPeerHandoffMode));
		// The thread is started only after the key is computed and the runnable is built, so the
		// future exists before any value can be set on it.
		new Thread(handoffRunner, "test-handoff-runner").start();
		return handoffFuture;
	}

	/**
	 * Runs the ASC order until it stalls, adding a peer handoff thread when the origin or the
	 * planned destination is a transfer zone. It then checks the response count and that the final
	 * response is a COMPLETE asc_commands message.
	 */
	private void assertAscEmulationSequence(int inExpectedTotalNumberOfResponses,
	                                        @NotNull final Map<String, Object> inTestAscOrder)
			throws TimeoutException, InterruptedException {
		TeamsAscOrderEmulationResponse teamsAscEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAscOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(),
				inTestAscOrder);
		EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTestAscOrder);
		String origin = eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCORD_ORIGIN");
		String destination = eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
				"ASCORD_PLANNEDDESTINATION");
		final String peerHandoffMode;
		final String handoffLocation;
		// An origin transfer zone means the peer hands the container to the ASC, so the peer is
		// the producer. If both ends are transfer zones, the origin wins.
		if (TeamsPositionHelper.isTransferZone(origin)) {
			peerHandoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
			handoffLocation = origin;
		} else if (TeamsPositionHelper.isTransferZone(destination)) {
			peerHandoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
			handoffLocation = destination;
		} else {
			peerHandoffMode = null;
			handoffLocation = null;
		}
		String containerId = eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
				"ASCORD_CONTAINERID");
		if (peerHandoffMode != null) {
			assertEmulationWithHandoffRunsOkayUntilStalled(teamsAscEmulationResponse, handoffLocation, peerHandoffMode,
					containerId);
		} else {
			assertEmulationRunsOkayUntilStalled(teamsAscEmulationResponse);
		}
		assertNumberOfCollectedResponses(inExpectedTotalNumberOfResponses);
		Map<String, Object> finalAscCommandResponse = getFinalResponse();
		assertResponseFieldMatches(finalAscCommandResponse, "asc_commands", "ECIMESSAGETYPE");
		assertResponseFieldMatches(finalAscCommandResponse, "COMPLETE", "ASCCOM_STATUS");
	}

	/**
	 * Asserts that the AGV emulation of an AGV order with the parameters passed in completes successfully.
	 *
	 * @param inTotalNumberOfExpectedResponses number of expected complete {@link TeamsAgvOrderEmulationResponse}s
	 * @param inTestAgvOrderMessageMap         Test AGV order to emulate
	 * @param inContainerHandoffIds            optional container handoff ids
	 * @throws TimeoutException if timed out waiting for a container pick/place from/to another ECI emulation
	 * @throws InterruptedException if interrupted waiting for a container pick/place from/to another ECI emulation
	 */
	private void assertAgvEmulationSequence(final int inTotalNumberOfExpectedResponses,
	                                        @NotNull final Map<String, Object> inTestAgvOrderMessageMap,
	                                        @NotNull final String... inContainerHandoffIds)
			throws TimeoutException, InterruptedException {
		TeamsAgvOrderEmulationResponse teamsAgvEmulationResponse = getInitialTeamsEmulationResponse(
				TeamsAgvOrderEmulationResponse.class, getTeamsEciEmulationResponseFactory(), inTestAgvOrderMessageMap);
		EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTestAgvOrderMessageMap);
		String plannedDestination = eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
				"AGVORD_PLANNEDDESTINATION");
		String agvOrderType = eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
				"AGVORD_AGVORDERTYPE");
		List<String> agvOrderContainerIdList = new ArrayList<String>(2);
		// Explicit handoff IDs replace the order's container ID fields, because the QCTP receive
		// hands off by unit reference ID rather than by container ID.
		if (inContainerHandoffIds.length != 0) {
			Collections.addAll(agvOrderContainerIdList, inContainerHandoffIds);
		} else {
			// An AGV order carries at most two containers, so the list is sized for two. Container
			// fields that are null are skipped.
			String[] agvOrdersContainerIdFieldNames = { "AGVORD_CONTAINERID1", "AGVORD_CONTAINERID2" };
			for (String agvOrderContainerIdFieldName : agvOrdersContainerIdFieldNames) {
				String agvOrderContainerId = eciMessageAccessor.getEciMessageFieldValue(String.class,
						agvOrderContainerIdFieldName);
				if (agvOrderContainerId != null) {
					agvOrderContainerIdList.add(agvOrderContainerId);
				}
			}
		}
		assertTrue("no container handoff reference id(s) available for test AGV order",
				!agvOrderContainerIdList.isEmpty());
		String peerHandoffMode = null;
		// For DELIVER the peer takes the container (consumer); for RECEIVE it supplies one
		// (producer). Any other order type runs with no peer threads.
		switch (agvOrderType) {
			case ("DELIVER"):
				peerHandoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
				break;
			case ("RECEIVE"):
				peerHandoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
				break;
		}
		if (peerHandoffMode != null) {
			// The planned destination is used as the handoff location for both DELIVER and
			// RECEIVE.
			assertEmulationWithHandoffRunsOkayUntilStalled(teamsAgvEmulationResponse, plannedDestination,
					peerHandoffMode, agvOrderContainerIdList.toArray(new String[agvOrderContainerIdList.size()]));
		} else {
			assertEmulationRunsOkayUntilStalled(teamsAgvEmulationResponse);
		}
		assertNumberOfCollectedResponses(inTotalNumberOfExpectedResponses);
		Map<String, Object> finalAgvCommandResponse = getFinalResponse();
		assertResponseFieldMatches(finalAgvCommandResponse, "agv_commands", "ECIMESSAGETYPE");
		assertResponseFieldMatches(finalAgvCommandResponse, "COMPLETE", "AGVCOM_STATUS");
		assertResponseFieldMatches(finalAgvCommandResponse, plannedDestination, "AGVCOM_ACTUALDESTINATION");
		assert finalAgvCommandResponse != null;
		String actualDestination = new EciMessageAccessor(finalAgvCommandResponse).getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION");
		// Besides the command response, the AGV status table must report the same location as
		// AGVCOM_ACTUALDESTINATION.
		assertEquals("AGV location was not properly updated via AGV_STATUS table", actualDestination,
				getMostRecentEciNonNullFieldValue("agv_status", "LOCATION"));
	}

	/**
	 * Performs the same assert as {@link #assertEmulationRunsOkayUntilStalled}, but launches threads in advance
	 * to perform a matching <tt>handoff</tt> of each container associated with the ECI emulation passed in,
	 * then verifies that all of them were handed off.
	 *
	 * @param inEciEmulationResponse         ECI Emulation being tested
	 * @param inContainerHandoffReferenceIds ids to hand off separate threads to be handed
	 *                                       off
	 * @throws TimeoutException if handoff timed out
	 */
	private void assertEmulationWithHandoffRunsOkayUntilStalled(final @NotNull IEciEmulationResponse inEciEmulationResponse,
	                                                            final @NotNull String inHandoffLocation,
	                                                            final @NotNull String inPeerHandoffMode,
	                                                            final @NotNull String... inContainerHandoffReferenceIds)
			throws TimeoutException, InterruptedException {
		// All peer threads are started before the emulation runs, so that every handoff the
		// emulation reaches already has a counterpart waiting.
		Collection<SimpleFuture<String>> containerHandoffFutures = new ArrayList<SimpleFuture<String>>(
				inContainerHandoffReferenceIds.length);
		for (String containerHandoffReferenceId : inContainerHandoffReferenceIds) {
			containerHandoffFutures.add(
					getHandoffResults(inHandoffLocation, containerHandoffReferenceId, inPeerHandoffMode));
		}
		assertEmulationRunsOkayUntilStalled(inEciEmulationResponse);
		List<String> receivedContainerHandoffReferenceIds = new ArrayList<String>(inContainerHandoffReferenceIds.length);
		//  collect the container ids handed off by the launched threads
		for (SimpleFuture<String> containerHandoffFuture : containerHandoffFutures) {
			try {
				// Each future gets at most 1000 ms after the emulation stalls. A TimeoutException
				// is passed on to the test, and an ExecutionException is wrapped as an EciFailure.
				receivedContainerHandoffReferenceIds.add(
						containerHandoffFuture.get(1000, TimeUnit.MILLISECONDS));
			} catch (ExecutionException executionException) {
				String complaint = String.format("caught %s(%s); rethrowing as BizFailure",
						executionException.getClass().getSimpleName(), executionException.getMessage());
				LOGGER.error(complaint, executionException);
				throw EciFailure.wrap(executionException);
			}
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("container(%s) handed off",
				receivedContainerHandoffReferenceIds));
		// Comparing sorted sets ignores the order in which the threads finished and ignores
		// duplicate IDs.
		Set<String> sortedExpectedContainerIds =
				new TreeSet<String>(Arrays.asList(inContainerHandoffReferenceIds));
		Set<String> sortedActualContainerIds =
				new TreeSet<String>(receivedContainerHandoffReferenceIds);
		assertEquals("container handoff failed", sortedExpectedContainerIds, sortedActualContainerIds);
	}

	/**
	 * Verifies that the expected number of ECI command responses were collected from an emulation scenario.
	 *
	 * @param inExpectedNumberOfResponses number of expected responses
	 * @throws AssertionFailedError if actual number of responses differs from number above
	 */
	private void assertNumberOfCollectedResponses(int inExpectedNumberOfResponses)
			throws AssertionFailedError {
		// Each routed call on the collecting router counts as one command response.
		List<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
		int nActualNumberOfResponses = results.size();
		assertEquals(String.format("collectingResponseMapRouter(%s)", _collectingResponseMapRouter),
				inExpectedNumberOfResponses, nActualNumberOfResponses);
	}

	/**
	 * Returns the most recent ECI command response map. Will return a <tt>null</tt>
	 * if there were no calls to {@link CollectingResponseMapRouter#route}.
	 *
	 * @return most recent ECI command response map collected
	 */
	@Nullable
	private Map<String, Object> getFinalResponse() {
		List<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
		if (results.isEmpty()) {
			return null;
		} else {
			int nActualNumberOfResponses = results.size();
			// The last routed call is the most recent response, for example index 1 when two calls
			// were collected.
			return _collectingResponseMapRouter.getResponseMap(nActualNumberOfResponses - 1);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(TeamsEmulationOrderResponsesSaTestSuite.class);
}
