/*
 * Checks that EciServiceInvoker.enqueueWaCancelRequest sends one ESB notification to the CHE
 * cancel endpoint. The notification is grouped by work assignment gkey, and its payload carries
 * that gkey and the reset event matching the hard-reset flag. Each test method runs the shared
 * assertion for one CHE kind with the flag false, then true. Every run swaps a new recording
 * EasyMock client into a new invoker.
 */
package com.talbero.control.portal.eci;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.portal.UserContext;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Extends plain TestCase; every call made here passes a null user context.
 */
public class WaCancellationRequestSaTestSuite extends TestCase {

    public void testAgvWaCancellationRequests() {
        // Each pass builds a new invoker and mock, so the false and true runs never see each
        // other's captured calls.
        for (boolean resetTypeFlag : java.util.Arrays.asList(false, true)) {
            assertWaCancellationServiceRequest(null, 1L, CheKindEnum.AGV, "agv_commands", resetTypeFlag);
        }
    }

    public void testAscWaCancellationRequests() {
        for (boolean resetTypeFlag : java.util.Arrays.asList(false, true)) {
            assertWaCancellationServiceRequest(null, 2L, CheKindEnum.ASC, "asc_commands", resetTypeFlag);
        }
    }

    public void testAstrWaCancellationRequests() {
        for (boolean resetTypeFlag : java.util.Arrays.asList(false, true)) {
            // The gkeys 1, 2 and 3 only change the expected group id and payload value; the
            // asserted destination is the same for each kind.
            assertWaCancellationServiceRequest(null, 3L, CheKindEnum.SC, "agv_commands", resetTypeFlag);
        }
    }

    @SuppressWarnings("unchecked")
    private static void assertWaCancellationServiceRequest(final UserContext inUserContext,
                                                           @NotNull Long inWaGkey,
                                                           @NotNull CheKindEnum inCheKindEnum,
                                                           @NotNull String inExpectedServiceQueueName,
                                                           boolean inHardResetFlag) {
        EciServiceInvoker eciServiceInvoker = new EciServiceInvoker();
        Capture<EsbConfigurationTypeEnum> capturedEsbContext = new Capture<EsbConfigurationTypeEnum>();
        Capture<String> capturedDestination = new Capture<String>();
        Capture<Object> capturedPayload = new Capture<Object>();
        Capture<Map> capturedProperties = new Capture<Map>();
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        // Expects exactly one send, captures all four arguments and returns a fixed string; replay
        // then switches the mock from recording to answering.
        EasyMock.expect(esbClient.sendSynchronousNotification(
                EasyMock.capture(capturedEsbContext),
                EasyMock.capture(capturedDestination),
                EasyMock.capture(capturedPayload),
                EasyMock.capture(capturedProperties)))
                .andReturn("success!");
        EasyMock.replay(esbClient);
        eciServiceInvoker.setEsbClient(esbClient);
        eciServiceInvoker.enqueueWaCancelRequest(inUserContext, inWaGkey, inCheKindEnum, "testing", inHardResetFlag);
        // Capture.getValue fails if no send happened, which stops the test before any assertion.
        String actualJmsDestination = capturedDestination.getValue();
        EsbConfigurationTypeEnum actualEsbConfigurationTypeEnum = capturedEsbContext.getValue();
        Map actualProperties = capturedProperties.getValue();
        Object actualPayload = capturedPayload.getValue();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("capturedEsbContext(%s), capturedDestination(%s), capturedPayload(%s), " +
                    "capturedProperties(%s)",
                    actualEsbConfigurationTypeEnum,
                    actualJmsDestination,
                    actualPayload,
                    actualProperties));
        }
        assertEquals("vm://enqueueCheCancelEciServiceFlowEndPoint",
                actualJmsDestination);
        assertEquals(EsbConfigurationTypeEnum.CONTROL, actualEsbConfigurationTypeEnum);
        // The group id is the gkey as text, so 2L is expected as "2".
        assertEquals(String.valueOf(inWaGkey), actualProperties.get("JMSXGroupID"));
        assertEquals("performCheCancelEciServiceFlowEndPoint",
                actualProperties.get("paramDestinationService"));
        if (!(actualPayload instanceof Map)) {
            fail(String.format("actual payload is of unexpected type(%s) != Map",
                    actualPayload == null ? null : actualPayload.getClass()));
        }
        Map actualPayloadMap = (Map) actualPayload;
        // Compared as a Long: Long.equals is false for an Integer or String with the same digits,
        // so the payload must hold the gkey as a Long.
        assertEquals(inWaGkey, actualPayloadMap.get(EciBizMetafield.ECI_WORK_ASSIGNMENT));
        // true expects ECI_CHE_HARD_RESET's name and false expects ECI_CHE_RESET's; the payload
        // holds the enum's name string, not the enum.
        String expectedBusEventTypeName = inHardResetFlag ?
                BusEventTypeEnum.ECI_CHE_HARD_RESET.getName()
                : BusEventTypeEnum.ECI_CHE_RESET.getName();
        assertEquals(expectedBusEventTypeName, actualPayloadMap.get(EciBizMetafield.ECI_BUS_EVENT_TYPE));
    }

    private static final Logger LOGGER = Logger.getLogger(WaCancellationRequestSaTestSuite.class);
}
