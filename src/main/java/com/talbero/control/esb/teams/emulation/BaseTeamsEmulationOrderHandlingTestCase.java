/*
 * Shared base for tests of the Teams order emulation: it builds sample AGV, ASC and QC order
 * messages as field maps and feeds them to a response factory. That factory's ECI router forwards
 * every outgoing message into one collecting router, which tests then query by index or by message
 * type and field. setUp clears the collector and turns on detached failure mode before the parent
 * setup runs, and tearDown logs the collected message sequence before the parent teardown. The
 * collector and emulation context are per-instance fields shared by every factory this class
 * builds, and the helper Runnables either record a string into a caller-owned collection or pause
 * for a fixed delay.
 */
package com.talbero.control.esb.teams.emulation;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.CollectingResponseMapRouter;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.FixedDelayPauseProvider;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.teams.TeamsEmulationEciMessageRouter;
import com.talbero.control.eci.teams.emulation.TeamsEmulationOrderResponseFactory;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.standard.routers.EciEsbMessageRouter;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class BaseTeamsEmulationOrderHandlingTestCase extends BaseTestCase {
    public BaseTeamsEmulationOrderHandlingTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }

    public static final String TEST_CONTAINER_ID = "TEST1234";
    public static final String TEST_CHEID_AGV01 = "AGV01";
    public static final String TEST_CHEID_QC102 = "QC102";

    public static final String TEST_CONTAINERPOSITION_01ASC_1_012_1 = "YARD.01ASC.1.012.1";
    public static final String TEST_CONTAINERPOSITION_01ASC_1_013_1 = "YARD.01ASC.1.013.1";
    public static final String TEST_CONTAINERPOSITION_WSTP_01_WS_1 = "WSTP.01WS.1";
    public static final String TEST_CONTAINERPOSITION_LSTP_02_WS_2 = "LSTP.02WS.2";
    public static final String TEST_CONTAINERPOSITION_CLTP_03_WS_3 = "CLTP.03WS.3";
    public static final String TEST_CONTAINERPOSITION_CLRACK_04_WS_4 = "CLRACK.04WS.4";
    public static final String TEST_CONTAINERPOSITION_WSRACK_05_WS_5 = "WSRACK.05WS.5";
    public static final String TEST_CONTAINERPOSITION_LSRACK_06_WS_6 = "LSRACK.06WS.6";
    /**
     * Expands to "QCTP.QC102", so it follows any change to the QC id constant.
     */
    public static final String TEST_CONTAINERPOSITION_QCTP_QC102 = String.format("QCTP.%s", TEST_CHEID_QC102);
    /**
     * Expands to "QCPLATFORM.QC102.WS.L".
     */
    public static final String TEST_CONTAINERPOSITION_QCPLATFORM_QC102_WS_L = String.format("%s.%s.WS.L", "QCPLATFORM", TEST_CHEID_QC102);
    public static final String TEST_CONTAINERPOSITION_QCSPREADER_QC102_P_C_L =
            String.format("%s.%s.P.C.L", "QCSPREADER", TEST_CHEID_QC102);
    public static final String TEST_CONTAINERPOSITION_AGV_AGV01_R_F = String.format("%s.%s.R.F", "AGV", TEST_CHEID_AGV01);
    /**
     * Expands to "QC102_TEST1234_REF", built from the QC id and the container id.
     */
    public static final String TEST_UNITREFID_QC102_TEST1234 = String.format("%s_%s_REF", TEST_CHEID_QC102, TEST_CONTAINER_ID);

    public static final int MAXWAIT_STALLABLE_EVENT_SECONDS = 20;
    private static final Logger LOGGER = Logger.getLogger(BaseTeamsEmulationOrderHandlingTestCase.class);

    @Override
    protected void setUp() throws Exception {
        // Set before the parent setup, so anything done during that setup already runs in detached
        // failure mode.
        EciFailure.setDetachedMode(true);
        // Each test starts with an empty collection, so routed-message indexes used by
        // getCommandResponse begin at zero for that test.
        _collectingResponseMapRouter.clearResults();
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        // Logged before the parent teardown, while the collector still holds this test's messages.
        displayCollectedResponses();
        super.tearDown();
    }

    /**
     * The add happens under a lock on the collection itself, so readers that lock the same object
     * see a consistent state when callbacks run on other threads. The completion callback runs
     * after the add and outside the lock, so it can check a collection that already holds the new
     * value. A null completion callback is simply skipped.
     */
    @NotNull
    protected Runnable getStringCollectorCallback(@NotNull final String inStringValue, @NotNull final Collection<String> inOutStringCollection,
                                                  @Nullable final Runnable inCompletionTestCallback) {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.forceLogAtInfo(LOGGER, String.format("run(%s)", this));
                synchronized (inOutStringCollection) {
                    inOutStringCollection.add(inStringValue);
                }
                if (inCompletionTestCallback != null) {
                    inCompletionTestCallback.run();
                }
            }

            @Override
            public String toString() {
                return String.format("getStringCollectorCallback(%s)", inStringValue);
            }
        };
    }

    /**
     * One pause provider is created per callback and reused on every run. Each run passes an
     * unmodifiable view of the filter, so the provider cannot change the caller's map, but later
     * changes the caller makes are still seen.
     */
    @NotNull
    protected Runnable getPausingCallback(final long inPauseDelayMs, @NotNull final Map<String, Object> inMatchingEciMessageFilter) {
        // create a callback that pauses for a fixed delay, passing the matching message filter to the pause provider.
        final FixedDelayPauseProvider fixedDelayPauseProvider = new FixedDelayPauseProvider(inPauseDelayMs);
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.forceLogAtInfo(LOGGER, String.format("run(%s)", this));
                fixedDelayPauseProvider.pause(Collections.unmodifiableMap(inMatchingEciMessageFilter));
            }

            @Override
            public String toString() {
                return String.format("pausingCallback(%s,%s)", inPauseDelayMs, inMatchingEciMessageFilter);
            }
        };
    }

    /**
     * Scans the collected messages from oldest to newest and overwrites the result whenever a
     * message of the given type has a non-null value for the field. The last non-null value wins,
     * and nulls never clear an earlier hit. For matching values "A", null, "B" the result is "B";
     * for "A", null it is "A". It returns null when no matching message has a value.
     */
    @Nullable
    protected String getMostRecentEciNonNullFieldValue(@NotNull final String inEciMessageType, @NotNull final String inEciStatusMessageField) {
        final int nMaps = _collectingResponseMapRouter.getRouterCallsSize();
        String mostRecentFieldValue = null;

        // iterate through all routed messages, setting the field value whenever a non-null field value is found.
        for (int i = 0; i < nMaps; i++) {
            // get the routed map from the specified index in the list of collected routed ECI messages
            final EciMessageAccessor routedEciMessageAccessor = new EciMessageAccessor(_collectingResponseMapRouter.getResponseMap(i));
            // check whether the routed ECI message matches the parameter 'union' type
            if (inEciMessageType.equals(routedEciMessageAccessor.getEciMessageType())) {
                // get the value from the routed message for parameter field name.
                final String fieldValue = routedEciMessageAccessor.getEciMessageFieldValue(String.class, inEciStatusMessageField);
                if (fieldValue != null) {
                    // as fieldValue is non-null, set the field value
                    mostRecentFieldValue = fieldValue;
                }
            }
        }
        return mostRecentFieldValue;
    }

    @NotNull
    protected Map<String, Object> getCommandResponse(final int inResponseIndex) {
        // Each recorded router call is a list whose element at index 1 is the routed message map.
        final List<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
        final int nResults = results.size();
        // Guards against reading past the end: with 2 results, index 2 fails here with a message
        // that shows both numbers. A negative index passes this check and fails in the list lookup
        // instead.
        assertTrue(String.format("can't get(%s) from nResults(%s)", inResponseIndex, nResults), nResults > inResponseIndex);
        return (Map<String, Object>) results.get(inResponseIndex).get(1);
    }

    protected void displayCollectedResponses() throws IOException {
        // The raw call list is only formatted when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("routerCalls(%s)", _collectingResponseMapRouter.getRouterCalls()));
        }
        // The pattern uses positional arguments 1, 3 and 2, so each line shows the message first,
        // then its time in ms, then its destination.
        final String formattedMessageSequence = _collectingResponseMapRouter.formatMessageSequence("\t\"%1$s\",\t// at(%3$sms), to(%2$s)\n");
        LogUtils.forceLogAtInfo(LOGGER, String.format("collectedResponses(\n%s)", formattedMessageSequence));
    }

    /**
     * Every call builds a new router and factory, but all of them write into the same collector
     * field and share the same context. Messages from every factory built in one test therefore
     * end up in one sequence.
     */
    @NotNull
    protected TeamsEmulationOrderResponseFactory getTeamsEciEmulationResponseFactory() {
        // create an eci message router which routes to the message router that does the collecting.
        final IEciMapProcessor<Object> eciEsbMessageRouter = new EciEsbMessageRouter(_collectingResponseMapRouter,
                TeamsEmulationEciMessageRouter.getTeamsEmulationEciMessageDeliveryStrategyMap());
        return new TeamsEmulationOrderResponseFactory(_eciEmulationContext, eciEsbMessageRouter);
    }

    @NotNull
    protected <T extends IEciEmulationResponse> T getInitialTeamsEmulationResponse(@NotNull final Class<T> inExpectedResponseClass,
                                                                                   @NotNull final IEciEmulationResponseFactory inEciEmulationResponseFactory,
                                                                                   @NotNull final Map<String, Object> inTeamsEciOrderMessageMap) {
        // create the appropriate emulator to handle the order message.
        final IEciEmulationResponse teamsEciEmulationResponse = inEciEmulationResponseFactory.createAndRegisterEmulationResponse(inTeamsEciOrderMessageMap);
        // Checked before the unchecked cast below, so a wrong emulator type shows up as a test
        // assertion failure rather than a ClassCastException in the caller.
        Assert.assertTrue(inExpectedResponseClass.isInstance(teamsEciEmulationResponse));
        LogUtils.forceLogAtInfo(LOGGER, String.format("initial(%s)", teamsEciEmulationResponse));
        return (T) teamsEciEmulationResponse;
    }

    @NotNull
    protected Map<String, Object> createTestAgvToAscDeliveryViaLstpOrder() {
        // The literal is the same value as TEST_CONTAINERPOSITION_LSTP_02_WS_2.
        return createTestAgvOrder("DELIVER", "LSTP.02WS.2");
    }

    @NotNull
    protected Map<String, Object> createTestAscOrder(@NotNull final String inOrigin, @NotNull final String inPlannedDestination) {
        // build a test ASC order message.
        return new EciMessageMutator("asc_orders")
                .setEciMessageField("ASCORD_ORDERGKEY", 2L)
                .setEciMessageField("ASCORD_ORDERVERSION", 1)
                .setEciMessageField("ASCORD_COMMANDVERSION", 0)
                .setEciMessageField("ASCORD_CHEID", "asc1")
                .setEciMessageField("ASCORD_STATUS", "ENTERED")
                .setEciMessageField("ASCORD_CONTAINERID", "TEST1234")
                .setEciMessageField("ASCORD_WAREF", 3L)
                .setEciMessageField("ASCORD_CONTAINERWIREF", 4L)
                .setEciMessageField("ASCORD_ORIGIN", inOrigin)
                .setEciMessageField("ASCORD_PLANNEDDESTINATION", inPlannedDestination)
                .getEciMessage();
    }

    @NotNull
    protected Map<String, Object> createTestAgvOrder(@NotNull final String inAgvOrderType, @NotNull final String inPlannedDestination) {
        // build a test AGV order message.
        return new EciMessageMutator("agv_orders")
                .setEciMessageField("AGVORD_ORDERGKEY", 2L)
                .setEciMessageField("AGVORD_ORDERVERSION", 1)
                .setEciMessageField("AGVORD_COMMANDVERSION", 0)
                .setEciMessageField("AGVORD_CHEID", TEST_CHEID_AGV01)
                .setEciMessageField("AGVORD_STATUS", "ENTERED")
                .setEciMessageField("AGVORD_CONTAINERID1", TEST_CONTAINER_ID)
                .setEciMessageField("AGVORD_WAREF", 3L)
                .setEciMessageField("AGVORD_CONTAINERWIREF1", 4L)
                .setEciMessageField("AGVORD_PLANNEDDESTINATION", inPlannedDestination)
                .setEciMessageField("AGVORD_AGVORDERTYPE", inAgvOrderType)
                .getEciMessage();
    }

    @NotNull
    protected Map<String, Object> createTestQcOrder(@NotNull final String inQcRefId) {
        // build a test QC command and order message.
        return new EciMessageMutator("qc_orders")
                .setEciMessageField("QCCOM_REFERENCEID", inQcRefId)
                .setEciMessageField("QCCOM_COMMANDVERSION", 1)
                .setEciMessageField("QCCOM_PRESUMEDCONTAINERID", TEST_CONTAINER_ID)
                .setEciMessageField("QCCOM_STATUS", "WORKING")
                .setEciMessageField("QCCOM_QCID", "qc1")
                .setEciMessageField("QCCOM_COMMANDGKEY", 5L)

                // QC order specific fields.
                .setEciMessageField("QCORD_ORDERGKEY", 2L)
                .setEciMessageField("QCORD_ORDERVERSION", 1)
                .copyEciMessageField("QCORD_QCID", "QCCOM_QCID")
                .copyEciMessageField("QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY")
                .copyEciMessageField("QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION")
                .copyEciMessageField("QCORD_STATUS", "QCCOM_STATUS")
                .setEciMessageField("QCORD_WAREF", 3L)
                .setEciMessageField("QCORD_CONTAINERWIREF", 4L)
                .setEciMessageField("QCORD_TRANSFERALLOWED", "NO")
                .getEciMessage();
    }

    /**
     * The single sink for every message routed by factories from
     * getTeamsEciEmulationResponseFactory, and the source that all the query and display methods
     * read.
     */
    protected final CollectingResponseMapRouter _collectingResponseMapRouter = new CollectingResponseMapRouter();
    /**
     * Passed to every response factory built here, so their emulators share one context within a
     * test instance.
     */
    protected final EciEmulationContext _eciEmulationContext = new EciEmulationContext();
}
