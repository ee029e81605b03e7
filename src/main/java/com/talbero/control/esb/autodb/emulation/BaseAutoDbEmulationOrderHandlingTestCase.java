/*
 * Supplies AutoDb emulation tests with fixture order maps for ASC, AGV and QC orders, plus helpers
 * that read back what the collecting response router received. Each order builder draws its gkey
 * from a per-instance counter and derives its WAREF, WIREF and command gkeys by adding fixed
 * offsets, so the keys of one order are linked by arithmetic. Routed messages are read from
 * _collectingResponseMapRouter by call index, the same router that
 * getAutoDbEciEmulationResponseFactory wraps for outbound delivery. The Runnable factories build
 * callbacks that tests hook into emulation steps, either recording a marker string or pausing for
 * a fixed delay.
 */
package com.talbero.control.esb.autodb.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.autodb.DefaultAutoDbEciMessageEvaluatorTemplates;
import com.talbero.control.eci.autodb.emulation.AutoDbEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.BaseEciEmulationOrderHandlingTestCase;
import com.talbero.control.eci.emulation.FixedDelayPauseProvider;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.control.esb.autodb.routers.AutoDbEmulationEciMessageRouter;
import com.talbero.control.esb.standard.routers.EciEsbMessageRouter;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Base test case for AutoDb emulation order handling.
 * <p/>
 *
 */
public class BaseAutoDbEmulationOrderHandlingTestCase extends BaseEciEmulationOrderHandlingTestCase {

    /**
     * Constructor that accepts a name param
     *
     * @param inTestName - String, name of test
     */
    public BaseAutoDbEmulationOrderHandlingTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    // test container ids
    public static final String TEST_CONTAINER_ID_S = "TEST%s";
    /**
     * Filling the container-id template gives "TEST1234", the container that the canned AGV and QC
     * orders refer to.
     */
    public static final String TEST_CONTAINER_ID_TEST1234 = String.format(TEST_CONTAINER_ID_S, "1234");

    /**
     * Equipment-id templates, filled with a two-digit number such as "01" to give "ASC01" or
     * "AGV01".
     */
    public static final String TEST_CHEID_ASC_S = "ASC%s";
    public static final String TEST_CHEID_AGV_S = "AGV%s";

    public static final String TEST_CHEID_ASC01 = String.format(TEST_CHEID_ASC_S, "01");
    public static final String TEST_CHEID_AGV01 = String.format(TEST_CHEID_AGV_S, "01");

    public static final String TEST_CHEID_QC102 = "QC102";

    // for an eci position constant, a specific zone/block/row/column combination
    public static final String TEST_CONTAINERPOSITION_S_ASC_1_012_1 = "YARD.%sASC.1.012.1";
    /**
     * Position templates take one %s; for example the WSTP template with "01" gives "WSTP.01WS.1".
     */
    public static final String TEST_CONTAINERPOSITION_S_ASC_1_013_1 = "YARD.%sASC.1.013.1";
    public static final String TEST_CONTAINERPOSITION_WSTP_S_WS_1 = "WSTP.%sWS.1";
    public static final String TEST_CONTAINERPOSITION_LSTP_S_WS_2 = "LSTP.%sWS.2";
    public static final String TEST_CONTAINERPOSITION_WSRACK_S_WS_5 = "WSRACK.%sWS.5";
    public static final String TEST_CONTAINERPOSITION_LSRACK_S_WS_6 = "LSRACK.%sWS.6";

    // for an eci position constant, a specific zone/block/row/column combination
    public static final String TEST_CONTAINERPOSITION_01ASC_1_012_1 = String.format(TEST_CONTAINERPOSITION_S_ASC_1_012_1, "01");
    /**
     * Filling the template with "01" gives "YARD.01ASC.1.013.1", which neighbours the 012 position
     * above for ASC moves within one row.
     */
    public static final String TEST_CONTAINERPOSITION_01ASC_1_013_1 = String.format(TEST_CONTAINERPOSITION_S_ASC_1_013_1, "01");
    public static final String TEST_CONTAINERPOSITION_WSTP_01_WS_1 = String.format(TEST_CONTAINERPOSITION_WSTP_S_WS_1, "01");
    public static final String TEST_CONTAINERPOSITION_LSTP_02_WS_2 = String.format(TEST_CONTAINERPOSITION_LSTP_S_WS_2, "02");
    public static final String TEST_CONTAINERPOSITION_WSRACK_05_WS_5 = String.format(TEST_CONTAINERPOSITION_WSRACK_S_WS_5, "05");
    public static final String TEST_CONTAINERPOSITION_LSRACK_06_WS_6 = String.format(TEST_CONTAINERPOSITION_LSRACK_S_WS_6, "06");
    /**
     * Resolves to "QCTP.QC102"; the two QC positions that follow resolve to
     * "QCPLATFORM.QC102.WS.L" and "QCSPREADER.QC102.P.C.L".
     */
    public static final String TEST_CONTAINERPOSITION_QCTP_QC102 = String.format("QCTP.%s", TEST_CHEID_QC102);
    public static final String TEST_CONTAINERPOSITION_QCPLATFORM_QC102_WS_L = String.format("%s.%s.WS.L", "QCPLATFORM", TEST_CHEID_QC102);
    public static final String TEST_CONTAINERPOSITION_QCSPREADER_QC102_P_C_L = String.format("%s.%s.P.C.L", "QCSPREADER", TEST_CHEID_QC102);

    /**
     * Resolves to "AGV.AGV01.R.F".
     */
    public static final String TEST_CONTAINERPOSITION_AGV_AGV01_R_F = String.format("%s.%s.R.F", "AGV", TEST_CHEID_AGV01);

    // unit reference id combining the above
    public static final String TEST_UNITREFID_QC102_TEST1234 = String.format("%s_%s_REF", TEST_CHEID_QC102, TEST_CONTAINER_ID_TEST1234);

    /**
     * Fails the test through the assertion when the factory returns a response of another class,
     * so the unchecked cast below can only run on an instance of T.
     */
    @NotNull
    protected static <T extends IEciEmulationResponse> T getInitialAutoDbEmulationResponse(@NotNull Class<T> inExpectedResponseClass, @NotNull IEciEmulationResponseFactory inEciEmulationResponseFactory,
                                                                                           @NotNull Map<String, Object> inAutoDbEciOrderMessageMap) {
        // The factory both creates the response and registers it, so later emulation steps can
        // find it for this order map.
        IEciEmulationResponse autodbEciEmulationResponse = inEciEmulationResponseFactory.createAndRegisterEmulationResponse(inAutoDbEciOrderMessageMap);
        Assert.assertTrue(inExpectedResponseClass.isInstance(autodbEciEmulationResponse));

        LogUtils.forceLogAtInfo(LOGGER, String.format("initial(%s)", autodbEciEmulationResponse));
        @SuppressWarnings("unchecked") T initialAutoDbEmulationResponse = (T) autodbEciEmulationResponse;
        return initialAutoDbEmulationResponse;
    }

    /**
     * Synchronized lazy creation, so concurrent callers share one evaluator built from the default
     * AutoDb templates instead of each building its own.
     */
    @NotNull
    protected synchronized EciMessageNameEvaluator getEciMessageNameEvaluator() {
        if (_eciMessageNameEvaluator == null) {
            _eciMessageNameEvaluator = new EciMessageNameEvaluator(new DefaultAutoDbEciMessageEvaluatorTemplates());
        }
        return _eciMessageNameEvaluator;
    }

    /**
     * getStringCollectorCallback
     *
     * @param inStringValue
     * @param inOutStringCollection
     * @param inCompletionTestCallback
     * @return Runnable
     */
    @NotNull
    protected Runnable getStringCollectorCallback(@NotNull final String inStringValue, @NotNull final Collection<String> inOutStringCollection, @Nullable final Runnable inCompletionTestCallback) {
        // Each run adds inStringValue once, so running it N times leaves N copies in the
        // collection, and tests can count or order the steps that fired.
        return new Runnable() {
            @Override
            public void run() {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("run(%s)", this));
                }

                // Locks on the collection itself, so every callback sharing it adds one at a time;
                // code that reads the collection while callbacks may still run should lock the
                // same object.
                synchronized (inOutStringCollection) {
                    inOutStringCollection.add(inStringValue);
                }

                // if provided, run the completion test callback
                if (inCompletionTestCallback != null) {
                    // Runs only after the value has been added, so the completion test sees the
                    // collection including this step's value.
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
     * getPausingCallback
     *
     * @param inPauseDelayMs
     * @param inMatchingEciMessageFilter
     * @return Runnable
     */
    @NotNull
    protected Runnable getPausingCallback(final long inPauseDelayMs, @NotNull final Map<String, Object> inMatchingEciMessageFilter) {
        // One pause provider is built per callback and reused on each run, so every run waits the
        // same inPauseDelayMs.
        final IPauseProvider fixedDelayPauseProvider = new FixedDelayPauseProvider(inPauseDelayMs);
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.forceLogAtInfo(LOGGER, String.format("run(%s)", this));
                // Passes a read-only view of the filter, so the pause provider cannot change the
                // caller's map.
                fixedDelayPauseProvider.pause(Collections.unmodifiableMap(inMatchingEciMessageFilter));
            }

            @Override
            public String toString() {
                return String.format("pausingCallback(%s,%s)", inPauseDelayMs, inMatchingEciMessageFilter);
            }
        };
    }

    /**
     * getMostRecentEciNonNullFieldValue
     *
     * @param inEciMessageType
     * @param inEciStatusMessageField
     * @return String
     */
    @Nullable
    protected String getMostRecentEciNonNullFieldValue(@NotNull String inEciMessageType, @NotNull String inEciStatusMessageField) {
        // Scans every routed call from the first to the last and keeps the latest non-null match,
        // so a higher index wins. For example, if calls 0 and 2 are of the type with values "A"
        // and "B" and call 3 has a null field, the result is "B"; with no match the result is
        // null.
        final int nMaps = _collectingResponseMapRouter.getRouterCallsSize();
        String mostRecentFieldValue = null;
        for (int i = 0; i < nMaps; i++) {
            final EciMessageAccessor routedEciMessageAccessor = new EciMessageAccessor(_collectingResponseMapRouter.getResponseMap(i));
            if (inEciMessageType.equals(routedEciMessageAccessor.getEciMessageType())) {
                String fieldValue = routedEciMessageAccessor.getEciMessageFieldValue(String.class, inEciStatusMessageField);
                if (fieldValue != null) {
                    mostRecentFieldValue = fieldValue;
                }
            }
        }
        return mostRecentFieldValue;
    }

    /**
     * getCommandResponse
     *
     * @param inResponseIndex
     * @return Map<String, Object>
     */
    @NotNull
    protected Map<String, Object> getCommandResponse(int inResponseIndex) {
        final List<List<Object>> results = _collectingResponseMapRouter.getRouterCalls();
        int nResults = results.size();
        // Needs at least inResponseIndex + 1 recorded calls; asking for index 2 after two calls
        // fails here with a message that gives both numbers.
        assertTrue(String.format("can't get(%s) from nResults(%s)", inResponseIndex, nResults), nResults > inResponseIndex);
        // Element 1 of each recorded router call is taken to be the response map; the cast is
        // unchecked.
        return (Map<String, Object>) results.get(inResponseIndex).get(1);
    }

    /**
     * getAutoDbEciEmulationResponseFactory
     *
     * @return AutoDbEmulationOrderResponseFactory
     */
    @NotNull
    protected AutoDbEmulationOrderResponseFactory getAutoDbEciEmulationResponseFactory() {
        // Wraps the collecting router with the AutoDb emulation delivery strategies, so responses
        // the factory produces land in _collectingResponseMapRouter, where the helpers above can
        // inspect them.
        IEciMapProcessor<Object> eciEsbMessageRouter = new EciEsbMessageRouter(_collectingResponseMapRouter, AutoDbEmulationEciMessageRouter.getAutoDbEmulationEciMessageDeliveryStrategyMap());
        return new AutoDbEmulationOrderResponseFactory(_eciEmulationContext, eciEsbMessageRouter);
    }

    /**
     * createTestAgvToAscDeliveryViaLstpOrder
     *
     * @return Map<String, Object>
     */
    @NotNull
    protected Map<String, Object> createTestAgvToAscDeliveryViaLstpOrder() {
        // A DELIVER order for container TEST1234 on AGV01 whose planned destination is the LSTP
        // position "LSTP.02WS.2".
        return createTestAgvOrderByOrderTypeDestination(TEST_CONTAINER_ID_TEST1234, TEST_CHEID_AGV01, "DELIVER", TEST_CONTAINERPOSITION_LSTP_02_WS_2);
    }

    /**
     * createTestAscOrder
     *
     * @param inContainerId
     * @param inAscId
     * @param inOrigin
     * @param inPlannedDestination
     * @return Map<String, Object>
     */
    @NotNull
    protected Map<String, Object> createTestAscOrder(@NotNull String inContainerId, @NotNull String inAscId, @NotNull String inOrigin, @NotNull String inPlannedDestination) {
        // Post-increment: the first ASC order in a test instance gets gkey 20000, WAREF 21000 and
        // WIREF 22000; the next gets 20001, 21001 and 22001.
        long ascOrderGkey = _ascOrderGkey++;

        return new EciMessageMutator("asc_orders")
                .setEciMessageField("eciAdapterId", getTestEciAdapterId())
                .setEciMessageField("ASCORD_ORDERGKEY", ascOrderGkey)
                .setEciMessageField("ASCORD_ORDERVERSION", 1)
                .setEciMessageField("ASCORD_COMMANDVERSION", 0)
                        // ascOrder
                .setEciMessageField("ASCORD_CHEID", inAscId)
                .setEciMessageField("ASCORD_ORIGVEHICLETYPE", getAscVehicleType(inOrigin))
                .setEciMessageField("ASCORD_DESTVEHICLETYPE", getAscVehicleType(inPlannedDestination))
                .setEciMessageField("ASCORD_STATUS", "ENTERED")
                .setEciMessageField("ASCORD_CONTAINERID", inContainerId)
                .setEciMessageField("ASCORD_WAREF", ascOrderGkey + WAREF_ORDER_OFFSET)
                .setEciMessageField("ASCORD_CONTAINERWIREF", ascOrderGkey + WIREF1_ORDER_OFFSET)
                .setEciMessageField("ASCORD_ORIGIN", inOrigin)
                .setEciMessageField("ASCORD_PLANNEDDESTINATION", inPlannedDestination)
                .getEciMessage();
    }

    /**
     * getAscVehicleType
     *
     * @param inAscMovePosition
     * @return 1 for a transfer zone position, 0 otherwise
     */
    private static short getAscVehicleType(@NotNull String inAscMovePosition) {
        // The same position test fills both vehicle-type fields, so an order from a transfer-zone
        // origin to a yard destination has origin type 1 and destination type 0.
        return AutoDbPositionHelper.isTransferZone(inAscMovePosition) ? (short) 1 : (short) 0;
    }

    /**
     * createTestAscOrderByOriginDestination
     *
     * @param inContainerId
     * @param inAscId
     * @param inOrigin
     * @param inPlannedDestination
     * @return Map<String, Object>
     */
    @Nullable
    protected Map<String, Object> createTestAscOrderByOriginDestination(@NotNull String inContainerId, @NotNull String inAscId, @NotNull String inOrigin, @NotNull String inPlannedDestination) {
        // to create AscOrder, must involve an ASC position
        final boolean isAscOriginPosition = AutoDbPositionHelper.isAscPosition(inOrigin);
        // Returns null when neither end is an ASC position, so callers must handle a missing ASC
        // order for moves that never touch an ASC.
        final boolean isAscDestinationPosition = AutoDbPositionHelper.isAscPosition(inPlannedDestination);
        if (!isAscOriginPosition && !isAscDestinationPosition) {
            return null;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(CREATING_ORDER4CONTAINER_S_ON_S_FROM_S_TO_S, inContainerId, inAscId, inOrigin, inPlannedDestination));
            }
            return createTestAscOrder(inContainerId, inAscId, inOrigin, inPlannedDestination);
        }
    }

    @Nullable
    protected Map<String, Object> createTestAgvOrderByOriginDestination(@NotNull String inContainerId, @NotNull String inAgvId, @NotNull String inOrigin, @NotNull String inPlannedDestination) {
        // The transfer-zone and ASC-position flags of both ends together decide whether an AGV
        // order is needed and which order type it gets.
        final boolean isOriginTransferZone = AutoDbPositionHelper.isTransferZone(inOrigin);
        final boolean isDestinationTransferZone = AutoDbPositionHelper.isTransferZone(inPlannedDestination);
        final boolean isAscOriginPosition = AutoDbPositionHelper.isAscPosition(inOrigin);
        final boolean isAscDestinationPosition = AutoDbPositionHelper.isAscPosition(inPlannedDestination);

        // no AgvOrder for a move between two ASC positions outside the transfer zones
        if (isAscOriginPosition && !isOriginTransferZone && isAscDestinationPosition && !isDestinationTransferZone) {
            // A move with both ends at ASC positions outside the transfer zones yields no AGV
            // order, and the caller receives null.
            return null;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(CREATING_ORDER4CONTAINER_S_ON_S_FROM_S_TO_S, inContainerId, inAgvId, inOrigin, inPlannedDestination));
            }
            // determine if "inbound" or "outbound" operation
            boolean isAscJobInbound;
            boolean isAscJobOutbound;
            // Inbound means the ASC job starts at an ASC transfer-zone position and outbound means
            // it ends at one; a move can meet both tests, in which case inbound wins below.
            isAscJobInbound = isAscOriginPosition && isOriginTransferZone;
            isAscJobOutbound = isAscDestinationPosition && isDestinationTransferZone;
            if (!isAscJobInbound && !isAscJobOutbound) {
                // With neither an inbound nor an outbound ASC job, the AGV simply repositions to
                // the planned destination.
                final String agvOrderType = "REPOSITION";
                return createTestAgvOrderByOrderTypeDestination(inContainerId, inAgvId, agvOrderType, inPlannedDestination);
            } else {
                final String agvOrderType = isAscJobInbound ? "DELIVER" : "RECEIVE";
                // For DELIVER the AGV's destination is the origin transfer-zone position, and for
                // RECEIVE it is the planned destination, so the AGV is always sent to the ASC
                // transfer zone.
                return createTestAgvOrderByOrderTypeDestination(inContainerId, inAgvId, agvOrderType, isAscJobInbound ? inOrigin : inPlannedDestination);
            }
        }
    }

    @NotNull
    protected Map<String, Object> createTestAgvOrderByOrderTypeDestination(@NotNull String inContainerId, @NotNull String inAgvId, @NotNull String inAgvOrderType, @NotNull String inPlannedDestination) {
        // The first AGV order gets gkey 10000, WAREF 11000 and WIREF1 12000, and each later order
        // adds one to all three.
        long agvOrderGkey = _agvOrderGkey++;

        return new EciMessageMutator("agv_orders")
                .setEciMessageField("eciAdapterId", getTestEciAdapterId())
                .setEciMessageField("AGVORD_ORDERGKEY", agvOrderGkey)
                .setEciMessageField("AGVORD_ORDERVERSION", 1)
                .setEciMessageField("AGVORD_COMMANDVERSION", 0)

                        // agvOrder
                .setEciMessageField("AGVORD_CHEID", inAgvId)
                .setEciMessageField("AGVORD_STATUS", "ENTERED")
                .setEciMessageField("AGVORD_CONTAINERID1", inContainerId)
                .setEciMessageField("AGVORD_WAREF", agvOrderGkey + WAREF_ORDER_OFFSET)
                .setEciMessageField("AGVORD_CONTAINERWIREF1", agvOrderGkey + WIREF1_ORDER_OFFSET)
                .setEciMessageField("AGVORD_PLANNEDDESTINATION", inPlannedDestination)
                .setEciMessageField("AGVORD_AGVORDERTYPE", inAgvOrderType)
                .getEciMessage();
    }

    /**
     * createTestQcOrder
     *
     * @param inQcRefId
     * @return Map<String, Object>
     */
    @NotNull
    protected Map<String, Object> createTestQcOrder(@NotNull String inQcRefId) {
        // The first QC order gets order gkey 30000, command gkey 30010, WAREF 31000 and WIREF
        // 32000.
        long qcOrderGkey = _qcOrderGkey++;
        // The QCCOM fields must be set before the QCORD copies below, because copyEciMessageField
        // reads the value already stored under the source field.
        return new EciMessageMutator("qc_orders")
                .setEciMessageField("eciAdapterId", getTestEciAdapterId())
                        // quayCraneComplete
                .setEciMessageField("QCCOM_REFERENCEID", inQcRefId)
                .setEciMessageField("QCCOM_COMMANDVERSION", 1)
                .setEciMessageField("QCCOM_PRESUMEDCONTAINERID", TEST_CONTAINER_ID_TEST1234)
                .setEciMessageField("QCCOM_STATUS", "WORKING")
                .setEciMessageField("QCCOM_QCID", "qc1")
                .setEciMessageField("QCCOM_TRANSACTIONREF", "TrRef")
                .setEciMessageField("QCCOM_COMMANDGKEY", qcOrderGkey + COMMANDGKEY_ORDER_OFFSET)
                        // quayCraneOrder
                .setEciMessageField("QCORD_ORDERGKEY", qcOrderGkey)
                .setEciMessageField("QCORD_ORDERVERSION", 1)
                .copyEciMessageField("QCORD_QCID", "QCCOM_QCID")
                .copyEciMessageField("QCORD_COMMANDGKEY", "QCCOM_COMMANDGKEY")
                .copyEciMessageField("QCORD_COMMANDVERSION", "QCCOM_COMMANDVERSION")
                .copyEciMessageField("QCORD_STATUS", "QCCOM_STATUS")
                .setEciMessageField("QCORD_WAREF", qcOrderGkey + WAREF_ORDER_OFFSET)
                .setEciMessageField("QCORD_CONTAINERWIREF", qcOrderGkey + WIREF1_ORDER_OFFSET)
                .setEciMessageField("QCORD_TRANSFERALLOWED", "NO")
                .getEciMessage();
    }

    //--------------------------------------------------------------------------
    // PRIVATE CONSTANTS
    //--------------------------------------------------------------------------

    // logger
    private static final Logger LOGGER = Logger.getLogger(BaseAutoDbEmulationOrderHandlingTestCase.class);

    /**
     * Takes four arguments in order: container, equipment id, origin and destination.
     */
    private static final String CREATING_ORDER4CONTAINER_S_ON_S_FROM_S_TO_S = "creating test order for container(%s) on(%s) from(%s) to(%s)";

    /**
     * Added to an order gkey to give its WAREF; for example AGV order 10000 gets 11000.
     */
    private static final long WAREF_ORDER_OFFSET = 1000L;
    /**
     * Added to an order gkey to give its container WIREF; for example ASC order 20000 gets 22000.
     */
    private static final long WIREF1_ORDER_OFFSET = 2000L;
    /**
     * Added to a QC order gkey to give its command gkey, which the QCORD command gkey then copies.
     */
    private static final long COMMANDGKEY_ORDER_OFFSET = 10L;

    /**
     * Stays null until getEciMessageNameEvaluator first runs.
     */
    private EciMessageNameEvaluator _eciMessageNameEvaluator = null;

    /**
     * Per-instance counters that only go up and never reset within a test instance; the separate
     * starting values keep AGV, ASC and QC gkeys in distinct ranges.
     */
    private long _agvOrderGkey = 10000L;
    private long _ascOrderGkey = 20000L;
    private long _qcOrderGkey = 30000L;

}
