/*
 * Exercises the yard-crane emulation abort path end to end. Each test first puts a scenario on the
 * shared emulation context that requests job abortion with a given problem code. It then builds a
 * fresh response factory whose router delivers yc_command_queue messages to a dummy endpoint, and
 * creates an initial emulation response from a standard ASC message. That response is stepped
 * through advance-and-deliver pairs up to a per-case limit. Finally the test checks that the order
 * map reports status ABORT, with the code repeated as both problem code and description.
 */
package com.talbero.control.eci.yardcrane.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.BaseEciEmulationOrderHandlingTestCase;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.yardcrane.util.YcTestUtils;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.standard.routers.EciEsbMessageRouter;
import com.talbero.control.esb.standard.routers.SingleEndpointDeliveryStrategy;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public class YcAscOrderEmulationResponseSaTestSuite extends BaseEciEmulationOrderHandlingTestCase {

    public YcAscOrderEmulationResponseSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * ABORT_01 is the only case started from the standard command-queue message; the other three
     * start from the standard transport-order message.
     */
    public void testYardCraneEmulationForAbort01() {
        initializeAbortCase("ABORT_01");
        YcAscOrderEmulationResponse ycEmulationResponse = getInitialYardCraneEmulationResponse(
                YcAscOrderEmulationResponse.class, getYcEciEmulationResponseFactory(),
                YcTestUtils.getStandardAscCommandsResponseMutator(getTestEciAdapterId()).getEciMessage());

        // Runs up to ADVANCE_STEPS_FOR_ABORT01 (8) pairs, fewer if the job starts terminating
        // first.
        advance(ycEmulationResponse,ADVANCE_STEPS_FOR_ABORT01);
        // A fresh copy of the order-and-response map is fetched for each assertion, so each check
        // reads the state left after the last delivery.
        assertEquals("ABORT", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_CQ_STATUS"));
        assertEquals("ABORT_01", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_CODE"));
        assertEquals("ABORT_01", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_DESCRIPTION"));
    }

    /**
     * Runs at most inNumOfTimes advance/deliver pairs and checks isJobTerminating before each one.
     * With a limit of 8 and termination reported after the fifth pair, only 5 pairs run. Both
     * calls must return true in every pair or the test fails with the matching message.
     */
    private static void advance(YcAscOrderEmulationResponse inYcEmulationResponse, int inNumOfTimes)
    {
        for(int i = 0; i < inNumOfTimes && !inYcEmulationResponse.isJobTerminating(); ++i)
        {
            assertTrue( "emulation didn't advance", inYcEmulationResponse.advance() );
            assertTrue( "emulation didn't deliver updates", inYcEmulationResponse.deliver() );
        }
    }

    public void testYardCraneEmulationForAbort02() {
        initializeAbortCase("ABORT_02");
        YcAscOrderEmulationResponse ycEmulationResponse = getInitialYardCraneEmulationResponse(
                YcAscOrderEmulationResponse.class, getYcEciEmulationResponseFactory(),
                YcTestUtils.getStandardAscTransportOrderResponseMutator(getTestEciAdapterId()).getEciMessage());

        advance(ycEmulationResponse,ADVANCE_STEPS_FOR_ABORT02);
        assertEquals("ABORT", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_CQ_STATUS"));
        assertEquals("ABORT_02", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_CODE"));
        assertEquals("ABORT_02", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_DESCRIPTION"));
    }

    public void testYardCraneEmulationForAbort03() {
        initializeAbortCase("ABORT_03");
        YcAscOrderEmulationResponse ycEmulationResponse = getInitialYardCraneEmulationResponse(
                YcAscOrderEmulationResponse.class, getYcEciEmulationResponseFactory(),
                YcTestUtils.getStandardAscTransportOrderResponseMutator(getTestEciAdapterId()).getEciMessage());

        advance(ycEmulationResponse, ADVANCE_STEPS_FOR_ABORT03);
        assertEquals("ABORT", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_CQ_STATUS"));
        assertEquals("ABORT_03", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_CODE"));
        assertEquals("ABORT_03", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_DESCRIPTION"));
    }

    public void testYardCraneEmulationForAbort04() {
        initializeAbortCase("ABORT_04");
        YcAscOrderEmulationResponse ycEmulationResponse = getInitialYardCraneEmulationResponse(
                YcAscOrderEmulationResponse.class, getYcEciEmulationResponseFactory(),
                YcTestUtils.getStandardAscTransportOrderResponseMutator(getTestEciAdapterId()).getEciMessage());

        // With a limit of 1, a single advance/deliver pair must already leave the order in the
        // ABORT state.
        advance(ycEmulationResponse, ADVANCE_STEPS_FOR_ABORT04);
        assertEquals("ABORT", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_CQ_STATUS"));
        assertEquals("ABORT_04", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_CODE"));
        assertEquals("ABORT_04", ycEmulationResponse.getCopyOfCurrentEciOrderAndResponseMap().get("YCCOQ_PROBLEM_DESCRIPTION"));
    }

    /**
     * Puts the scenario on the context before the factory and response are created, so both are
     * handed a context that already carries it. The abort code goes in as the YCCOQ_PROBLEM_CODE
     * scenario property, which the tests later expect echoed in the problem code and description
     * fields.
     */
    private void initializeAbortCase(String inAbortCode) {
        _eciEmulationContext.setEciEmulationScenario(
                createStandardEciEmulationScenario()
                        .setInitiatingJobAbortion(true)
                        .setPropertyValue("YCCOQ_PROBLEM_CODE",inAbortCode))
                .completeInitialization();
    }

    /**
     * Builds a yc_command_queue message for the test adapter whose YCCOQ_CQ_STATUS holds the given
     * code, and returns its message map.
     */
    @NotNull
    protected Map<String, Object> createTestAscCommandsResponseMutatorMap(String inAbortCode) {
        EciMessageMutator eciMessageMutator = new EciMessageMutator("yc_command_queue")
                .setEciMessageField("eciAdapterId", getTestEciAdapterId())
                .setEciMessageField("YCCOQ_CQ_STATUS", inAbortCode);
        return eciMessageMutator.getEciMessage();
    }

    /**
     * Creates and registers a response through the given factory, then checks it against the
     * expected class.
     */
    @NotNull
    protected static <T extends IEciEmulationResponse> T getInitialYardCraneEmulationResponse(
        @NotNull final Class<T> inExpectedResponseClass,
        @NotNull final IEciEmulationResponseFactory inEciEmulationResponseFactory,
        @NotNull final Map<String, Object> inYardCraneEciAscOrderMessageMap) {
        IEciEmulationResponse yardCraneEciEmulationResponse =
                inEciEmulationResponseFactory.createAndRegisterEmulationResponse(inYardCraneEciAscOrderMessageMap);

        // This assertion guards the unchecked cast below, so a wrong response type fails here
        // instead of surfacing as a ClassCastException at the caller.
        Assert.assertTrue(inExpectedResponseClass.isInstance(yardCraneEciEmulationResponse));

        LogUtils.forceLogAtInfo(LOGGER, String.format("initial(%s)", yardCraneEciEmulationResponse));

        return (T) yardCraneEciEmulationResponse;
    }
    /**
     * A new factory and router are built on every call. They wrap the inherited collecting router
     * and the shared emulation context.
     */
    @NotNull
    protected YcEmulationOrderResponseFactory getYcEciEmulationResponseFactory() {

        Map<String, IEciEsbMessageDeliveryStrategy> yardCraneEmulationEciMessageDeliveryStrategyMap = new HashMap<>();
        // Only the yc_command_queue message type gets a delivery strategy, pointing at
        // DUMMY_END_POINT.
        yardCraneEmulationEciMessageDeliveryStrategyMap.put("yc_command_queue", new SingleEndpointDeliveryStrategy(DUMMY_END_POINT));

        final IEciMapProcessor<Object> eciEsbMessageRouter = new EciEsbMessageRouter(
                _collectingResponseMapRouter,
                yardCraneEmulationEciMessageDeliveryStrategyMap );

        return new YcEmulationOrderResponseFactory(_eciEmulationContext, eciEsbMessageRouter);
    }
    /**
     * Standard scenario with a 5000 ms handshake timeout, onto which each abort case adds its own
     * settings.
     */
    @NotNull
    private static EciEmulationScenario createStandardEciEmulationScenario() {
        return new EciEmulationScenario()
                .setHandshakeTimeoutMsec(5000L);
    }
    private static final Logger LOGGER = Logger.getLogger(YcAscOrderEmulationResponseSaTestSuite.class);

    private static final String DUMMY_END_POINT = "vm://dummyEndPoint";

    /**
     * Upper bounds on the advance/deliver pairs for each abort case; the loop in advance can stop
     * earlier on job termination.
     */
    private static final int ADVANCE_STEPS_FOR_ABORT01 = 8;
    private static final int ADVANCE_STEPS_FOR_ABORT02 = 4;
    private static final int ADVANCE_STEPS_FOR_ABORT03 = 9;
    private static final int ADVANCE_STEPS_FOR_ABORT04 = 1;
}
