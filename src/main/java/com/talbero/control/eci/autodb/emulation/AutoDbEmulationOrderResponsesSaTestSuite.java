/*
 * Tests the AutoDB emulation of AGV, ASC and QC orders by driving emulation responses step by step
 * and checking what they emit. Each test first installs a scenario on the shared
 * _eciEmulationContext and calls completeInitialization. Only then does it ask the factory for an
 * initial response to a test order. The response is then pushed along with advance, deliver and
 * update, and every delivered message is counted and read back through
 * _collectingResponseMapRouter. When an order touches a transfer position, a background thread
 * plays the other side of the container handoff, so the emulation finds a peer waiting. Futures
 * return the handed-off ids for comparison.
 */
package com.talbero.control.eci.autodb.emulation;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IValueHandoffManager;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.emulation.BaseAutoDbEmulationOrderHandlingTestCase;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import junit.framework.AssertionFailedError;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Emulation tests.
 */
public class AutoDbEmulationOrderResponsesSaTestSuite extends BaseAutoDbEmulationOrderHandlingTestCase {

    /**
     * Takes the test name and hands it to the base test case; no fixture is built here, because
     * each test sets up its own scenario.
     */
    public AutoDbEmulationOrderResponsesSaTestSuite(
        @NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs a QC-to-AGV discharge. The scenario binds the QCTP handoff visit key to a unit
     * reference id. That reference id is then passed explicitly, so the AGV helper hands off that
     * id instead of the container ids found in the order. A RECEIVE order makes the test thread
     * the producing peer, and the whole run must emit 9 responses.
     */
    public void testEmulationForQcDischargeToAgv()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario().setHandoffVisitKeyToReferenceIds(
                TEST_CONTAINERPOSITION_QCTP_QC102,
                TEST_UNITREFID_QC102_TEST1234)
        ).completeInitialization();
        assertAgvEmulationSequence(
            9,
            createTestAgvOrderByOrderTypeDestination(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_AGV01,
                "RECEIVE",
                TEST_CONTAINERPOSITION_QCTP_QC102),
            TEST_UNITREFID_QC102_TEST1234);
    }

    /**
     * Checks the abortion path step by step. The order starts at ENTERED with version 1. After one
     * advance and deliver it is WORKING with version 2. The next pair gives ABORTED with version
     * 3, after which it is terminal. The command version goes up by one on each status change.
     */
    public void testEmulationForAbortedAgvOrder() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario().setInitiatingJobAbortion(
                true)
        ).completeInitialization();
        final AutoDbAgvOrderEmulationResponse agvEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAgvOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                createTestAgvToAscDeliveryViaLstpOrder());
        assertEquals(
            "ENTERED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        assertTrue("emulation didn't advance",
            agvEmulationResponse.advance());
        assertTrue("emulation didn't deliver updates",
            agvEmulationResponse.deliver());
        assertEquals(
            "WORKING",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            2,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        // No non-null operational or technical status may exist in agv_status yet. The AGV status
        // side effects must belong to the abort step, not to the WORKING step.
        assertNull(
            "che operational status was updated when it was not expected to be",
            getMostRecentEciNonNullFieldValue(
                "agv_status",
                "OPERATIONALSTATUS"));
        assertNull(
            "che technical status was updated when it was not expected to be",
            getMostRecentEciNonNullFieldValue(
                "agv_status",
                "TECHNICALSTATUS"));
        assertTrue("emulation didn't advance",
            agvEmulationResponse.advance());
        assertTrue("emulation didn't deliver updates",
            agvEmulationResponse.deliver());
        assertEquals(
            "ABORTED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            3,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        // Once the order is ABORTED, advance and deliver both return false, and the status and
        // version stay the same.
        assertFalse("emulation advanced when it shouldn't have",
            agvEmulationResponse.advance());
        assertFalse("emulation delivered update(s) when it shouldn't have",
            agvEmulationResponse.deliver());
        assertEquals(
            "ABORTED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            3,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        // The abort has to leave the AGV OFFLINE with technical status RED in agv_status, which
        // was not the case before the abort step.
        assertEquals(
            "AGV operational status was not set to OFFLINE",
            "OFFLINE",
            getMostRecentEciNonNullFieldValue(
                "agv_status",
                "OPERATIONALSTATUS"));
        assertEquals(
            "AGV technical status was not set to RED",
            "RED",
            getMostRecentEciNonNullFieldValue(
                "agv_status",
                "TECHNICALSTATUS"));
    }

    /**
     * With job rejection turned on, the very first response is already REJECTED with version 1.
     * Nothing follows it: advance returns false and the version does not move.
     */
    public void testEmulationForRejectedAgvOrder() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario().setInitiatingJobRejection(
                true)
        ).completeInitialization();
        final AutoDbAgvOrderEmulationResponse agvEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAgvOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                createTestAgvToAscDeliveryViaLstpOrder());
        assertEquals(
            "REJECTED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        assertFalse("emulation advanced when it shouldn't have",
            agvEmulationResponse.advance());
        assertEquals(
            "REJECTED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
    }

    /**
     * The order is marked CANCELED before the initial response is built. The response therefore
     * starts as CANCELED with version 1 and never advances.
     */
    public void testEmulationForInitiallyCanceledAgvOrder() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario().setAcceptingJobCancelRequest(
                true)
        ).completeInitialization();
        // The mutator wraps the test order so fields can be set on it before the order is handed
        // to the factory.
        final EciMessageMutator agvOrderMutator =
            new EciMessageMutator(createTestAgvToAscDeliveryViaLstpOrder());
        agvOrderMutator.setEciMessageField(
            "AGVORD_STATUS",
            "CANCELED");
        final AutoDbAgvOrderEmulationResponse agvEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAgvOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                agvOrderMutator.getEciMessage());
        assertEquals(
            "CANCELED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        assertFalse("emulation advanced when it shouldn't have",
            agvEmulationResponse.advance());
        assertEquals(
            "CANCELED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
    }

    /**
     * Cancels an order while it is running. It goes ENTERED v1, then WORKING v2 after advance,
     * which is not delivered here. The order is then updated to CANCELED and the command reaches
     * CANCELED v3. After that, advance returns false.
     */
    public void testEmulationForAcceptedAgvOrder() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario().setAcceptingJobCancelRequest(
                true)
        ).completeInitialization();
        final EciMessageMutator agvOrderMutator =
            new EciMessageMutator(createTestAgvToAscDeliveryViaLstpOrder());
        final AutoDbAgvOrderEmulationResponse agvEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAgvOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                agvOrderMutator.getEciMessage());
        assertEquals(
            "ENTERED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            1,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        assertTrue("emulation didn't advance",
            agvEmulationResponse.advance());
        assertEquals(
            "WORKING",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            2,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        // The status change and the bump of AGVORD_ORDERVERSION are made together on the same
        // mutator before update is called. update has to return true for the cancel to count as
        // accepted.
        agvOrderMutator.setEciMessageField(
            "AGVORD_STATUS",
            "CANCELED").incrementEciMessageField("AGVORD_ORDERVERSION");
        assertTrue("cancel didn't update", agvEmulationResponse.update(agvOrderMutator.getEciMessage()));
        assertEquals(
            "CANCELED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        // The version goes from 2 to 3 because the cancel is one more status change on top of
        // WORKING.
        assertEquals(
            3,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
        assertFalse("emulation advanced when it shouldn't have",
            agvEmulationResponse.advance());
        assertEquals(
            "CANCELED",
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_STATUS"));
        assertEquals(
            3,
            agvEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get(
                "AGVCOM_COMMANDVERSION"));
    }

    /**
     * Moves a container inside the block, from one block position to another. Neither endpoint is
     * expected to be a transfer zone, so the helper runs without a handoff thread and expects 8
     * responses, against 10 for the transfer-zone cases below.
     */
    public void testAscIntrablockOrderEmulationSequence()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAscEmulationSequence(
            8,
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_01ASC_1_012_1,
                TEST_CONTAINERPOSITION_01ASC_1_013_1));
    }

    /**
     * A block-to-WSTP move, where the destination is the transfer point. The test thread consumes
     * the container there, and 10 responses are expected.
     */
    public void testAscOutboundWstpOrderEmulationSequence()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAscEmulationSequence(
            10,
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_01ASC_1_012_1,
                TEST_CONTAINERPOSITION_WSTP_01_WS_1));
    }

    /**
     * An LSTP-to-block move, where the origin is the transfer point. The test thread produces the
     * container there, and 10 responses are expected.
     */
    public void testAscInboundLstpOrderEmulationSequence()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAscEmulationSequence(
            10,
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_LSTP_02_WS_2,
                TEST_CONTAINERPOSITION_01ASC_1_012_1));
    }

    /**
     * A block-to-LS-rack move. The rack position is the destination, so it decides the handoff
     * mode, and 10 responses are expected.
     */
    public void testAscOutboundRackOrderEmulationSequence()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAscEmulationSequence(
            10,
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_01ASC_1_012_1,
                TEST_CONTAINERPOSITION_LSRACK_06_WS_6));
    }

    /**
     * An LS-rack-to-block move. The rack position is the origin, so the test thread acts as
     * producer, and 10 responses are expected.
     */
    public void testAscInboundRackOrderEmulationSequence()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAscEmulationSequence(
            10,
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_LSRACK_06_WS_6,
                TEST_CONTAINERPOSITION_01ASC_1_012_1));
    }

    /**
     * An AGV DELIVER to LSTP with no explicit handoff ids. The container ids come from
     * AGVORD_CONTAINERID1/2, the test thread consumes them at the planned destination, and 9
     * responses are expected.
     */
    public void testAgvEmulationSequenceForLstpDelivery()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAgvEmulationSequence(
            9,
            createTestAgvOrderByOrderTypeDestination(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_AGV01,
                "DELIVER",
                TEST_CONTAINERPOSITION_LSTP_02_WS_2));
    }

    /**
     * An AGV RECEIVE at WSTP. The test thread produces the container at the planned destination,
     * and 9 responses are expected.
     */
    public void testAgvEmulationSequenceForWstpReceival()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAgvEmulationSequence(
            9,
            createTestAgvOrderByOrderTypeDestination(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_AGV01,
                "RECEIVE",
                TEST_CONTAINERPOSITION_WSTP_01_WS_1));
    }

    /**
     * An AGV DELIVER to a WS rack position. The test thread is the consumer there, and 9 responses
     * are expected.
     */
    public void testAgvEmulationSequenceForWsrackDelivery()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAgvEmulationSequence(
            9,
            createTestAgvOrderByOrderTypeDestination(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_AGV01,
                "DELIVER",
                TEST_CONTAINERPOSITION_WSRACK_05_WS_5));
    }

    /**
     * An AGV RECEIVE at an LS rack position. The test thread is the producer there, and 9
     * responses are expected.
     */
    public void testAgvEmulationSequenceForLsrackReceival()
        throws TimeoutException, InterruptedException {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        assertAgvEmulationSequence(
            9,
            createTestAgvOrderByOrderTypeDestination(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_AGV01,
                "RECEIVE",
                TEST_CONTAINERPOSITION_LSRACK_06_WS_6));
    }

    /**
     * Runs a QC order through a scenario with three discharge steps for one reference id:
     * platform, spreader, and the AGV position at QCTP. The QC emulation needs an AGV on the far
     * side of the QCTP handoff. A thread stands in for that AGV before the sequence starts.
     */
    public void testQcEmulationSequence() throws InterruptedException {
        final String qcRefId = TEST_UNITREFID_QC102_TEST1234;
        // Three steps are defined here. assertQcEmulationSequence derives its expected final
        // response count from their number: 1 + 3 = 4.
        final EciEmulationScenario eciEmulationScenario =
            createStandardEciEmulationScenario().setReferenceIdToQcSteps(
                qcRefId,
                new EciEmulationQcStepData(TEST_CONTAINERPOSITION_QCPLATFORM_QC102_WS_L),
                new EciEmulationQcStepData(TEST_CONTAINERPOSITION_QCSPREADER_QC102_P_C_L),
                new EciEmulationQcStepData(TEST_CONTAINERPOSITION_AGV_AGV01_R_F,
                    TEST_CONTAINERPOSITION_QCTP_QC102));
        _eciEmulationContext.setEciEmulationScenario(
            eciEmulationScenario
        );
        _eciEmulationContext.completeInitialization();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.forceLogAtInfo(
                        LOGGER,
                        "test agv waiting to collect container from QC");
                    // The key is built from the QCTP position and the reference id. This is the
                    // same pairing the emulation uses for this discharge, so both sides meet on
                    // one key.
                    final String handoffValue =
                        _eciEmulationContext.getActiveObjectHandoffManager().handoff(
                            "test-runnable",
                            EciEmulationHandshakeUtil.getObjectHandoffKey(
                                TEST_CONTAINERPOSITION_QCTP_QC102,
                                qcRefId),
                            qcRefId,
                            true,
                            "HANDOFFMODE_ALWAYS_CONSUMER");
                    LogUtils.forceLogAtInfo(
                        LOGGER,
                        String.format(
                            "test agv received(%s)",
                            handoffValue));
                } catch (TimeoutException | InterruptedException exception) {
                    // Timeouts and interrupts are only logged here. A failed handoff therefore
                    // shows up through the QC sequence assertions or the response counts, not as
                    // an exception from this thread.
                    LOGGER.error(
                        String.format(
                            "caught %s(%s)",
                            exception.getClass().getSimpleName(),
                            exception.getMessage()),
                        exception);
                }
            }
        };
        // The thread is started before the sequence is driven, so the consumer is already waiting
        // when the emulation reaches the QCTP step.
        final Thread thread = new Thread(runnable, "test-agv-thread");
        thread.start();
        assertQcEmulationSequence(
            createTestQcOrder(qcRefId),
            eciEmulationScenario,
            qcRefId);
        thread.join();
    }

    /**
     * Updates an ASC order before any advance. The order map is given ASCORD_ORDERVERSION 91 and
     * passed to update. The single response then delivered must echo 91 as ASCCOM_ORDERVERSION.
     */
    public void testAscOrderUpdates() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        final Map<String, Object> testAscOrderMessageMap =
            createTestAscOrder(
                TEST_CONTAINER_ID_TEST1234,
                TEST_CHEID_ASC01,
                TEST_CONTAINERPOSITION_01ASC_1_012_1,
                TEST_CONTAINERPOSITION_WSTP_01_WS_1);
        final IEciEmulationResponse autodbAscEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAscOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                testAscOrderMessageMap);
        // 91 is used only as a value that clearly differs from the order's initial version. That
        // way the assertion proves the update reached the delivered command.
        final Integer testVersion = 91;
        new EciMessageMutator(testAscOrderMessageMap).setEciMessageField(
            "ASCORD_ORDERVERSION",
            testVersion);
        assertTrue("not updated", autodbAscEmulationResponse.update(testAscOrderMessageMap));
        assertTrue("not delivered", autodbAscEmulationResponse.deliver());
        // Exactly one response is collected because nothing was advanced. The only delivery is the
        // initial command carrying the update.
        assertNumberOfCollectedResponses(1);
        assertResponseFieldMatches(
            getFinalResponse(),
            testVersion,
            "ASCCOM_ORDERVERSION");
    }

    /**
     * Shows that delivery is one-shot. The first deliver returns true and adds one collected
     * response. A second deliver with nothing new pending returns false and leaves the count at 1.
     */
    public void testAscCommandResponseDelivery() {
        _eciEmulationContext.setEciEmulationScenario(
            createStandardEciEmulationScenario()
        ).completeInitialization();
        final IEciEmulationResponse autodbAscEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAscOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                createTestAscOrder(
                    TEST_CONTAINER_ID_TEST1234,
                    TEST_CHEID_ASC01,
                    TEST_CONTAINERPOSITION_01ASC_1_012_1,
                    TEST_CONTAINERPOSITION_WSTP_01_WS_1));
        Assert.assertTrue("response not delivered", autodbAscEmulationResponse.deliver());
        assertNumberOfCollectedResponses(1);
        Assert.assertFalse("response unexpectedly delivered", autodbAscEmulationResponse.deliver());
        assertNumberOfCollectedResponses(1);
    }

    /**
     * Create {@link EciEmulationScenario} with test-friendly handshake timeout.
     *
     * @return the new scenario
     */
    @NotNull
    private static EciEmulationScenario createStandardEciEmulationScenario() {
        // A 5000 ms handshake timeout keeps a handoff that never finds its peer from stalling a
        // test for long.
        return new EciEmulationScenario().setHandshakeTimeoutMsec(5000L);
    }

    /**
     * Alternates advance and deliver until advance returns false. The helper asserts nothing
     * itself: failures come from exceptions inside advance or deliver, or from the later count
     * checks. It depends on the emulation eventually stalling.
     */
    private static void assertEmulationRunsOkayUntilStalled(
        @NotNull final IEciEmulationResponse inEciEmulationResponse) {
        do {
            final boolean isAdvanced = inEciEmulationResponse.advance();
            LogUtils.forceLogAtInfo(
                LOGGER,
                String.format(
                    "advanced(%s:%s)",
                    isAdvanced,
                    inEciEmulationResponse));
            // The loop stops on the first false advance. Nothing is delivered for that final
            // attempt, so the response count only covers steps that did advance.
            if (!isAdvanced) {
                break;
            }
            // Each advance is delivered right away, so every intermediate state reaches the
            // collecting router. This is what makes the response counts equal to the number of
            // steps. The return value of deliver is not checked.
            inEciEmulationResponse.deliver();
        } while (true);
    }

    /**
     * Fails if the map is null. If the expectation is an IMatcher, it must match the field value.
     * Otherwise the value must be equal to the expectation. For example, RegexpMatcher
     * "QCPLATFORM.*" accepts any location that starts with QCPLATFORM.
     */
    private static void assertResponseFieldMatches(
        @Nullable final Map<String, Object> inEciMessageMap,
        @NotNull final Object inEciMessgeMapFieldMatchExpression,
        @NotNull final String inEciMessageMapFieldName) {
        assertNotNull(inEciMessageMap);
        final Object fieldValue = inEciMessageMap.get(inEciMessageMapFieldName);
        if (inEciMessgeMapFieldMatchExpression instanceof IMatcher) {
            assertTrue(((IMatcher)inEciMessgeMapFieldMatchExpression).isMatch(fieldValue));
        } else {
            assertEquals(
                inEciMessgeMapFieldMatchExpression,
                fieldValue);
        }
    }

    /**
     * Drives a QC order in two phases. First it runs until the emulation stalls with the container
     * at the platform. Then it grants transfer and runs to completion. The incoming map is copied
     * first so the mutations below never touch the caller's order.
     */
    private void assertQcEmulationSequence(
        @NotNull final Map<String, Object> inQcOrderMessageMap,
        @NotNull final EciEmulationScenario inEciEmulationScenario,
        @NotNull final String inQcRefId) {
        final Map<String, Object> qcOrderMessageMap = new HashMap<>(inQcOrderMessageMap);
        final AutoDbQcOrderEmulationResponse autodbQcEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbQcOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                qcOrderMessageMap);
        // The command reference id is taken from QCCOM_REFERENCEID in the order map. This ties the
        // response to the scenario's QC steps and handoff keys.
        autodbQcEmulationResponse.setQcCommandsReferenceId(qcOrderMessageMap.get("QCCOM_REFERENCEID"));
        assertEmulationRunsOkayUntilStalled(autodbQcEmulationResponse);
        final int numberOfExpectedInitialResponses = 1;
        // After the first phase, two responses must have been collected. The last one must be
        // WORKING with the container location starting with QCPLATFORM.
        assertNumberOfCollectedResponses(2);
        assertResponseFieldMatches(
            getFinalResponse(),
            "WORKING",
            "QCCOM_STATUS");
        assertResponseFieldMatches(
            getFinalResponse(),
            new RegexpMatcher(Pattern.compile(String.format("%s.*", "QCPLATFORM"))),
            "QCCOM_CONTAINERCURRLOCATION");
        // The emulation is allowed to proceed by setting QCORD_TRANSFERALLOWED to YES.
        // QCORD_ORDERVERSION is bumped in the same change before update.
        new EciMessageMutator(qcOrderMessageMap).setEciMessageField(
            "QCORD_TRANSFERALLOWED",
            "YES").incrementEciMessageField("QCORD_ORDERVERSION");
        autodbQcEmulationResponse.update(qcOrderMessageMap);
        assertEmulationRunsOkayUntilStalled(autodbQcEmulationResponse);
        final EciEmulationQcStepData[] dischargeSteps =
            inEciEmulationScenario.getQcSteps(inQcRefId);
        assertNotNull(dischargeSteps);
        // With the three steps of testQcEmulationSequence, this expects 4 collected responses,
        // against 2 after the first phase. The last one must be COMPLETE.
        assertNumberOfCollectedResponses(
            1//container discharge feedback
                + dischargeSteps.length//one feedback per discharge step
        );
        assertResponseFieldMatches(
            getFinalResponse(),
            "COMPLETE",
            "QCCOM_STATUS");
    }

    /**
     * Starts one background handoff for a single reference id and returns its future at once. The
     * future holds the id received from the peer, or null if the handoff timed out or was
     * interrupted. Whether the handoff is asynchronous is decided by AutoDbPositionHelper from the
     * location.
     */
    @NotNull
    private SimpleFuture<String> getHandoffResults(
        @NotNull final String inHandoffLocation,
        @NotNull final String inContainerHandoffReferenceId,
        @NotNull final String inPeerHandoffMode) {
        final SimpleFuture<String> handoffFuture = new SimpleFuture<>();
        final String handoffKey =
            EciEmulationHandshakeUtil.getObjectHandoffKey(
                inHandoffLocation,
                inContainerHandoffReferenceId);
        final Runnable handoffRunner = new Runnable() {
            @Override
            public void run() {
                // The manager is looked up inside the thread, at run time, from the active
                // emulation context.
                final IValueHandoffManager<String, String> handoffManager =
                    _eciEmulationContext.getActiveObjectHandoffManager();
                try {
                    final String handedOffContainerId =
                        handoffManager.handoff(
                            "test-handoffRunner",
                            handoffKey,
                            inContainerHandoffReferenceId,
                            AutoDbPositionHelper.isAsynchronousTransferZone(inHandoffLocation),
                            inPeerHandoffMode);
                    // On success, the future carries the container id handed over by the emulation
                    // side. This id is compared with the expected ids later.
                    handoffFuture.setValue(handedOffContainerId);
                } catch (InterruptedException | TimeoutException exception) {
                    final String complaint =
                        String.format(
                            "caught %s(%s) while waiting for handoff of(%s) key(%s) mode(%s)",
                            exception.getClass().getSimpleName(),
                            exception.getMessage(),
                            inContainerHandoffReferenceId,
                            handoffKey,
                            inPeerHandoffMode);
                    LOGGER.error(
                        complaint,
                        exception);
                    // null is set on failure so the waiting caller is not blocked until its own
                    // timeout. The failure then appears when the ids are compared.
                    handoffFuture.setValue(null);
                }
            }
        };
        LOGGER.debug(
            String.format(
                "launching thread to do handoff of(%s) key(%s) mode(%s)",
                inContainerHandoffReferenceId,
                handoffKey,
                inPeerHandoffMode));
        // The thread starts before the caller runs the emulation, and the future is returned while
        // the handoff may still be waiting.
        new Thread(
            handoffRunner,
            "test-handoff-runner").start();
        return handoffFuture;
    }

    /**
     * Runs an ASC order and checks the final command. The origin is checked first. A transfer-zone
     * origin makes the test thread the producer there; otherwise a transfer-zone destination makes
     * it the consumer there. With neither, no handoff peer is started.
     */
    private void assertAscEmulationSequence(
        final int inExpectedTotalNumberOfResponses,
        @NotNull final Map<String, Object> inTestAscOrder)
        throws TimeoutException, InterruptedException {
        final IEciEmulationResponse autodbAscEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAscOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                inTestAscOrder);
        final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTestAscOrder);
        String peerHandoffMode;
        String handoffLocation;
        final String origin =
            eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCORD_ORIGIN");
        final String destination =
            eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCORD_PLANNEDDESTINATION");
        if (AutoDbPositionHelper.isTransferZone(origin)) {
            peerHandoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
            handoffLocation = origin;
        } else if (AutoDbPositionHelper.isTransferZone(destination)) {
            peerHandoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
            handoffLocation = destination;
        } else {
            peerHandoffMode = null;
            handoffLocation = null;
        }
        // The container id doubles as the handoff reference id. It is the only id the peer thread
        // exchanges for an ASC order.
        final String containerId =
            eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCORD_CONTAINERID");
        if (peerHandoffMode != null) {
            assertEmulationWithHandoffRunsOkayUntilStalled(
                autodbAscEmulationResponse,
                handoffLocation,
                peerHandoffMode,
                containerId);
        } else {
            assertEmulationRunsOkayUntilStalled(autodbAscEmulationResponse);
        }
        // The total covers every delivered response, including the initial command. The last one
        // must be an asc_commands message with status COMPLETE.
        assertNumberOfCollectedResponses(inExpectedTotalNumberOfResponses);
        final Map<String, Object> finalAscCommandResponse = getFinalResponse();
        assertResponseFieldMatches(
            finalAscCommandResponse,
            "asc_commands",
            "ECIMESSAGETYPE");
        assertResponseFieldMatches(
            finalAscCommandResponse,
            "COMPLETE",
            "ASCCOM_STATUS");
    }

    /**
     * Runs an AGV order and checks its final command. Explicit handoff ids take priority.
     * Otherwise the non-null AGVORD_CONTAINERID1 and AGVORD_CONTAINERID2 values are used, and at
     * least one id is required. The handoff always happens at the planned destination.
     */
    private void assertAgvEmulationSequence(
        final int inTotalNumberOfExpectedResponses,
        @NotNull final Map<String, Object> inTestAgvOrderMessageMap,
        @NotNull final String... inContainerHandoffIds)
        throws TimeoutException, InterruptedException {
        final IEciEmulationResponse autodbAgvEmulationResponse =
            getInitialAutoDbEmulationResponse(
                AutoDbAgvOrderEmulationResponse.class,
                getAutoDbEciEmulationResponseFactory(),
                inTestAgvOrderMessageMap);
        final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTestAgvOrderMessageMap);
        final String plannedDestination =
            eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION");
        final String agvOrderType =
            eciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "AGVORD_AGVORDERTYPE");
        final List<String> agvOrderContainerIdList = new ArrayList<>(2);
        if (inContainerHandoffIds.length != 0) {
            Collections.addAll(
                agvOrderContainerIdList,
                inContainerHandoffIds);
        } else {
            final String[] agvOrdersContainerIdFieldNames =
                new String[] { "AGVORD_CONTAINERID1", "AGVORD_CONTAINERID2" };
            for (final String agvOrderContainerIdFieldName : agvOrdersContainerIdFieldNames) {
                final String agvOrderContainerId =
                    eciMessageAccessor.getEciMessageFieldValue(String.class, agvOrderContainerIdFieldName);
                if (agvOrderContainerId != null) {
                    agvOrderContainerIdList.add(agvOrderContainerId);
                }
            }
        }
        assertTrue(
            "no container handoff reference id(s) available for test AGV order",
            !agvOrderContainerIdList.isEmpty());
        String peerHandoffMode;
        // DELIVER makes the test thread consume at the destination, and RECEIVE makes it produce
        // there. Any other order type runs without a handoff peer.
        switch (agvOrderType) {
            case "DELIVER":
                peerHandoffMode = "HANDOFFMODE_ALWAYS_CONSUMER";
                break;
            case "RECEIVE":
                peerHandoffMode = "HANDOFFMODE_ALWAYS_PRODUCER";
                break;
            default:
                peerHandoffMode = null;
                break;
        }
        if (peerHandoffMode != null) {
            assertEmulationWithHandoffRunsOkayUntilStalled(
                autodbAgvEmulationResponse,
                plannedDestination,
                peerHandoffMode,
                agvOrderContainerIdList.toArray(new String[agvOrderContainerIdList.size()]));
        } else {
            assertEmulationRunsOkayUntilStalled(autodbAgvEmulationResponse);
        }
        assertNumberOfCollectedResponses(inTotalNumberOfExpectedResponses);
        final Map<String, Object> finalAgvCommandResponse = getFinalResponse();
        assertResponseFieldMatches(
            finalAgvCommandResponse,
            "agv_commands",
            "ECIMESSAGETYPE");
        assertResponseFieldMatches(
            finalAgvCommandResponse,
            "COMPLETE",
            "AGVCOM_STATUS");
        // The command must report as its actual destination exactly the planned destination.
        assertResponseFieldMatches(
            finalAgvCommandResponse,
            plannedDestination,
            "AGVCOM_ACTUALDESTINATION");
        //assert AGV location was properly updated via AGV_STATUS
        assert finalAgvCommandResponse != null;
        // The reported destination must also be the most recent non-null LOCATION in agv_status.
        // This ties the command result to the AGV status table.
        final String actualDestination =
            new EciMessageAccessor(finalAgvCommandResponse).getRequiredNonNullEciMessageFieldValue(
                String.class,
                "AGVCOM_ACTUALDESTINATION");
        assertEquals(
            "AGV location was not properly updated via AGV_STATUS table",
            actualDestination,
            getMostRecentEciNonNullFieldValue("agv_status", "LOCATION"));
    }

    /**
     * Starts one peer handoff thread per reference id before running the emulation, so a peer is
     * waiting at each handoff. It then collects each result with a 1000 ms wait. TimeoutException
     * propagates out of this method, and ExecutionException is wrapped in EciFailure.
     */
    private void assertEmulationWithHandoffRunsOkayUntilStalled(
        @NotNull final IEciEmulationResponse inEciEmulationResponse,
        @NotNull final String inHandoffLocation,
        @NotNull final String inPeerHandoffMode,
        @NotNull final String... inContainerHandoffReferenceIds)
        throws TimeoutException, InterruptedException {
        final Collection<SimpleFuture<String>> containerHandoffFutures =
            new ArrayList<>(inContainerHandoffReferenceIds.length);
        for (final String containerHandoffReferenceId : inContainerHandoffReferenceIds) {
            containerHandoffFutures.add(
                getHandoffResults(
                    inHandoffLocation,
                    containerHandoffReferenceId,
                    inPeerHandoffMode));
        }
        // The emulation runs only after all peer threads have been launched. Launching them
        // afterwards would leave the emulation's handshakes without a partner until the scenario
        // timeout.
        assertEmulationRunsOkayUntilStalled(inEciEmulationResponse);
        final List<String> receivedContainerHandoffReferenceIds =
            new ArrayList<>(inContainerHandoffReferenceIds.length);
        for (final Future<String> containerHandoffFuture : containerHandoffFutures) {
            try {
                receivedContainerHandoffReferenceIds.add(
                    containerHandoffFuture.get(
                        1000L,
                        TimeUnit.MILLISECONDS));
            } catch (ExecutionException executionException) {
                final String complaint =
                    String.format(
                        "caught %s(%s); rethrowing as BizFailure",
                        executionException.getClass().getSimpleName(),
                        executionException.getMessage());
                LOGGER.error(
                    complaint,
                    executionException);
                throw EciFailure.wrap(executionException);
            }
        }
        LogUtils.forceLogAtInfo(
            LOGGER,
            String.format(
                "container(%s) handed off",
                receivedContainerHandoffReferenceIds));
        // The ids are compared as sorted sets, so the order of arrival does not matter and
        // duplicates collapse. A null from a failed handoff makes the TreeSet constructor throw
        // NullPointerException, which also fails the test.
        final Set<String> sortedExpectedContainerIds = new TreeSet<>(Arrays.asList(inContainerHandoffReferenceIds));
        final Set<String> sortedActualContainerIds = new TreeSet<>(receivedContainerHandoffReferenceIds);
        assertEquals(
            "container handoff failed",
            sortedExpectedContainerIds,
            sortedActualContainerIds);
    }

    /**
     * Counts every call the collecting router has recorded. The count therefore includes the
     * initial command as well as each later delivery.
     */
    private void assertNumberOfCollectedResponses(int inExpectedNumberOfResponses) throws AssertionFailedError {
        final Collection<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
        final int nActualNumberOfResponses = results.size();
        assertEquals(
            String.format(
                "collectingResponseMapRouter(%s)",
                _collectingResponseMapRouter),
            inExpectedNumberOfResponses,
            nActualNumberOfResponses);
    }

    /**
     * Returns the map of the last recorded router call, or null if none was recorded. For example,
     * 9 recorded calls give the map at index 8.
     */
    @Nullable
    private Map<String, Object> getFinalResponse() {
        final Collection<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
        if (results.isEmpty()) {
            return null;
        }
        final int nActualNumberOfResponses = results.size();
        return _collectingResponseMapRouter.getResponseMap(nActualNumberOfResponses - 1);
    }

    /**
     * The logger is shared by the test methods and by the handoff runner threads.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoDbEmulationOrderResponsesSaTestSuite.class);
}
