/*
 * Checks that EciServiceInvoker turns a QCAS unit-captured request into a single ESB notification
 * with the expected destination, JMS group id, routing property and payload map. The test method
 * builds anonymous request parameters and a payload check, then hands both to
 * assertQcasServiceRequest. That method swaps a recording EasyMock client into a new invoker,
 * triggers the enqueue and compares the captured arguments. Payload checks are Function objects,
 * so one request can run through several map validations. The TEST_ constants feed both the
 * parameters and the expected payload values, so changing one changes both sides.
 */
package com.talbero.control.portal.eci;

import com.google.common.base.Function;
import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IQcasServiceParms;
import com.talbero.control.eci.api.IUnitCapturedParms;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ManualHibernateTestCase base supplies getTestUserContext, whose result the request
 * parameters return as-is.
 */
public class QcasServiceRequestSaTestSuite extends ManualHibernateTestCase {

    public QcasServiceRequestSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Expects queue "cntrRef" and group id "cntrRef:ref1": the queue name joined by a colon to
     * TEST_UNIT_REFERENCE_1, which the parameters report as the CAS unit reference. The same
     * service type string is sent in the parameters and expected back as CAS_SERVICE_TYPE in the
     * payload.
     */
    public void testUnitCapturedServiceRequest() {
        assertQcasServiceRequest("cntrRef", "cntrRef:ref1",
                getTestQcasUnitCapturedServiceParms(getTestUserContext(), "ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED"),
                getUnitCapturedPayloadAssertion("ECISERVICE_TYPE_QCAS_CONTAINER_IDENTIFIED")
        );
    }

    @SafeVarargs
    private static void assertQcasServiceRequest(@NotNull String inExpectedServiceQueueName,
                                                 @NotNull Serializable inExpectedJmsGroupId,
                                                 @NotNull IQcasServiceParms inQcasServiceParms,
                                                 @NotNull Function<Map, Void>... inPayloadAssertions) {
        EciServiceInvoker eciServiceInvoker = new EciServiceInvoker();
        Capture<EsbConfigurationTypeEnum> capturedEsbContext = new Capture<EsbConfigurationTypeEnum>();
        Capture<String> capturedDestination = new Capture<String>();
        Capture<Object> capturedPayload = new Capture<Object>();
        Capture<Map> capturedProperties = new Capture<Map>();
        // A default mock, so any call other than the one expected below, including a second send,
        // fails with an AssertionError.
        IESBClient esbClient = EasyMock.createMock(IESBClient.class);
        // Expects one sendSynchronousNotification call, captures all four arguments for later
        // inspection and answers with a fixed string so the invoker gets a result.
        EasyMock.expect(esbClient.sendSynchronousNotification(
                EasyMock.capture(capturedEsbContext),
                EasyMock.capture(capturedDestination),
                EasyMock.capture(capturedPayload),
                EasyMock.capture(capturedProperties)))
                .andReturn("success!");
        // Replay must precede the invoker's use of the client; before it, calls would be recorded
        // as expectations instead of being answered.
        EasyMock.replay(esbClient);
        eciServiceInvoker.setEsbClient(esbClient);
        eciServiceInvoker.enqueueQcasServiceRequest(inQcasServiceParms);
        // Capture.getValue fails when nothing was captured, so an invoker that never sends makes
        // the test fail here.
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
        final String expectedJmsDestination = String.format("jms://a4.%s?connector=jmsActiveCenter",
                inExpectedServiceQueueName);
        assertEquals(expectedJmsDestination, actualJmsDestination);
        assertEquals(EsbConfigurationTypeEnum.CONTROL, actualEsbConfigurationTypeEnum);
        assertEquals(inExpectedJmsGroupId, actualProperties.get("JMSXGroupID"));
        assertEquals("performQcasEciServiceFlowEndPoint",
                actualProperties.get("paramDestinationService"));
        // fail throws, so the cast in the loop below only ever runs on a Map; a null payload is
        // reported with type null.
        if (!(actualPayload instanceof Map)) {
            fail(String.format("actual payload is of unexpected type(%s) != Map",
                    actualPayload == null ? null : actualPayload.getClass()));
        }
        for (Function<Map, Void> payloadAssertion : inPayloadAssertions) {
            payloadAssertion.apply((Map) actualPayload);
        }
    }

    /**
     * Checks a container-position-updated payload: message type qcas_container_pos_updated plus
     * the unit, chassis, position type and truck TEST_ values. It returns null because the
     * Function is typed to Void and only its assertions matter.
     */
    @NotNull
    private static Function<Map, Void> getContainerPosUpdatedPayloadAssertion() {
        return new Function<Map, Void>() {
            @Override
            public Void apply(@NotNull Map inEciServicePayloadMap) {
                LogUtils.forceLogAtDebug(LOGGER, String.format("performing container position updated validations for(%s)",
                        inEciServicePayloadMap));
                assertEquals("qcas_container_pos_updated",
                        inEciServicePayloadMap.get("ECIMESSAGETYPE"));
                assertEquals(TEST_UNITID_1, inEciServicePayloadMap.get(EciBizMetafield.ECI_UNIT_ID));
                assertEquals(TEST_CHASSISID_1, inEciServicePayloadMap.get(EciBizMetafield.ECI_CHASSIS_ID));
                assertEquals(TEST_UNIT_POSITION_TYPE_1,
                        inEciServicePayloadMap.get(EciBizMetafield.ECI_CAS_UNIT_POSITION_TYPE));
                assertEquals(TEST_TRUCKID_1, inEciServicePayloadMap.get(EciBizMetafield.ECI_TRUCK_ID));
                return null;
            }
        };
    }

    /**
     * Checks a unit-captured payload against the values getTestQcasUnitCapturedServiceParms
     * supplies. The expected service type is passed in so it matches whatever type those
     * parameters were built with.
     */
    @NotNull
    private static Function<Map, Void> getUnitCapturedPayloadAssertion(@NotNull String inExpectedCasServiceType) {
        return new Function<Map, Void>() {
            @Override
            public Void apply(@NotNull Map inEciServicePayloadMap) {
                LogUtils.forceLogAtDebug(LOGGER, String.format("performing unit captured validations for(%s)",
                        inEciServicePayloadMap));
                assertEquals("qcas_unit_captured", inEciServicePayloadMap.get("ECIMESSAGETYPE"));
                assertEquals(TEST_UNITID_1, inEciServicePayloadMap.get(EciBizMetafield.ECI_UNIT_ID));
                assertEquals(TEST_CHE_SHORT_NAME_1, inEciServicePayloadMap.get(ArgoField.CHE_SHORT_NAME));
                assertEquals(TEST_TRANSACTION_ID_1, inEciServicePayloadMap.get(EciBizMetafield.ECI_TRANSACTION_ID));
                assertEquals(inExpectedCasServiceType, inEciServicePayloadMap.get(EciBizMetafield.CAS_SERVICE_TYPE));
                // The parameters return null for weight and length, so these keys must be absent
                // from the payload or mapped to null.
                assertNull(inEciServicePayloadMap.get(EciBizMetafield.ECI_MEASURED_WEIGHT_KG));
                assertNull(inEciServicePayloadMap.get(EciBizMetafield.ECI_CONTAINER_LENGTH_FT));
                return null;
            }
        };
    }

    /**
     * Builds request parameters whose getters return the caller's context and service type, plus
     * fixed TEST_ values; length and weight are always null.
     */
    @NotNull
    private static IUnitCapturedParms getTestQcasUnitCapturedServiceParms(@NotNull final UserContext inUserContext,
                                                                          @NotNull final String inCasEciServiceType) {
        return new IUnitCapturedParms() {
            @Override
            @NotNull
            public UserContext getUserContext() {
                return inUserContext;
            }

            @Override
            @NotNull
            public String getCasEciServiceType() {
                return inCasEciServiceType;
            }

            @Override
            @Nullable
            public String getCasTransactionId() {
                return TEST_TRANSACTION_ID_1;
            }

            @Override
            @NotNull
            public String getCasUnitReference() {
                return TEST_UNIT_REFERENCE_1;
            }

            @Override
            @NotNull
            public String getCheShortName() {
                return TEST_CHE_SHORT_NAME_1;
            }

            @Override
            @Nullable
            public String getUnitId() {
                return TEST_UNITID_1;
            }

            @Override
            @Nullable
            public Integer getContainerLengthFt() {
                return null;
            }

            @Override
            @Nullable
            public Double getCasMeasuredWeightKg() {
                return null;
            }
        };
    }

    private static final Logger LOGGER = Logger.getLogger(QcasServiceRequestSaTestSuite.class);

    /**
     * These are shared by the parameters and the payload checks; TEST_UNIT_REFERENCE_1 also forms
     * the expected group id "cntrRef:ref1".
     */
    private static final String TEST_UNIT_REFERENCE_1 = "ref1";
    private static final String TEST_UNITID_1 = "unit1";
    private static final String TEST_CHE_SHORT_NAME_1 = "che1";
    private static final String TEST_TRANSACTION_ID_1 = "1";
    private static final String TEST_UNIT_POSITION_TYPE_1 = "unitPositionType1";
    private static final String TEST_TRUCKID_1 = "truck1";
    private static final String TEST_CHASSISID_1 = "chassis1";
}
