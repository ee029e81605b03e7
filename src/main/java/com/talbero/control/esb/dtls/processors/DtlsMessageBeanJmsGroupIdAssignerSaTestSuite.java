/*
 * Checks that each supported DTLS bean type, built by the inbound test message factory and wrapped
 * in a dtls_request ECI message, gets the expected group id from
 * DtlsMessageBeanJmsGroupIdAssigner. Every test goes through assertGroupId, which builds the
 * message, runs the assigner and compares the string form of the result.
 */
package com.talbero.control.esb.dtls.processors;

import com.talbero.control.beans.dtls.CHEModeEnum;
import com.talbero.control.beans.dtls.CHEOperationalStatusEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerMoveRejectedEnum;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.framework.util.BizViolation;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

public class DtlsMessageBeanJmsGroupIdAssignerSaTestSuite extends TestCase {

    /**
     * A CHE status event for ASTR001 must map to che:ASTR001; the assigner reads only the CHE id,
     * not the status or mode.
     */
    public void testCheStatusEventGroupId() {
        assertGroupId(DtlsInboundTestMessageFactory.createCHEStatusEvent(TEST_CHE_ID,
                CHEOperationalStatusEnum.OPERATIONAL,
                CHEModeEnum.AUTOMATIC),
                "che:" + TEST_CHE_ID);
    }

    /**
     * Responses use the same che: prefix as events, so both land in one group per CHE.
     */
    public void testCheStatusResponseGroupId() {
        assertGroupId(DtlsInboundTestMessageFactory.createCHEStatusResponse(TEST_CHE_ID,
                CHEOperationalStatusEnum.OPERATIONAL,
                CHEModeEnum.AUTOMATIC),
                "che:" + TEST_CHE_ID);
    }

    /**
     * Container events map to cheCntr: plus the CHE id however many containers they carry; the
     * second call adds a second unit and still expects cheCntr:ASTR001.
     */
    public void testContainerEventGroupId() {
        assertGroupId(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.PICKED,
                TEST_CHE_ID,
                DtlsInboundTestMessageFactory.createContainerWithIsoId(TEST_UNIT_ID1), null),
                "cheCntr:" + TEST_CHE_ID);
        assertGroupId(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.PICKED,
                TEST_CHE_ID,
                DtlsInboundTestMessageFactory.createContainerWithIsoId(TEST_UNIT_ID1), null,
                DtlsInboundTestMessageFactory.createContainerWithIsoId(TEST_UNIT_ID2), null),
                "cheCntr:" + TEST_CHE_ID);
    }

    /**
     * Covers move status, interrupted and rejected events; all are expected to map to cheCntr:
     * plus the CHE id taken from the move status.
     */
    public void testContainerMoveEventGroupId() {
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_ID,
                ContainerMoveStatusEnum.PROCESSING,
                TEST_WI_GKEY1,
                DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)),
                "cheCntr:" + TEST_CHE_ID);
        // A completed move with two work items and two units still yields a single group for the
        // CHE.
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_ID,
                ContainerMoveStatusEnum.COMPLETED,
                TEST_WI_GKEY1,
                DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2,
                DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                "cheCntr:" + TEST_CHE_ID);
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveInterruptedEvent(TEST_CHE_ID,
                TEST_WI_GKEY1, null, null), "cheCntr:" + TEST_CHE_ID);
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveInterruptedEvent(TEST_CHE_ID,
                TEST_WI_GKEY1, TEST_WI_GKEY2, null), "cheCntr:" + TEST_CHE_ID);
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_ID,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE,
                TEST_WI_GKEY1, null, null), "cheCntr:" + TEST_CHE_ID);
        assertGroupId(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_ID,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE,
                TEST_WI_GKEY1, TEST_WI_GKEY2, null), "cheCntr:" + TEST_CHE_ID);
    }

    /**
     * Builds a dtls_request ECI message with adapter id dtls1 and the bean under
     * dtls_request_message, then asserts a non-null result whose toString equals the expected id.
     */
    private void assertGroupId(@NotNull Object inInboundEciMsg,
                               @NotNull String inExpectedGroupId) {
        EciMessageMutator eciMessageMutator = new EciMessageMutator("dtls_request")
                .setEciMessageField("eciAdapterId", "dtls1");
        eciMessageMutator.setEciMessageField("dtls_request_message", inInboundEciMsg);
        try {
            DtlsMessageBeanJmsGroupIdAssigner groupIdAssigner = new DtlsMessageBeanJmsGroupIdAssigner();
            Object jmsGroupId = groupIdAssigner.getJmsGroupIdObject(eciMessageMutator.getEciMessage(), null);
            assertNotNull(jmsGroupId);
            assertEquals(inExpectedGroupId, jmsGroupId.toString());
        } catch (BizViolation inBizViolation) {
            fail(inBizViolation.getLocalizedMessage());
        }
    }

    /**
     * CHE id behind every expected group id, as in che:ASTR001 or cheCntr:ASTR001.
     */
    private static final String TEST_CHE_ID = "ASTR001";
    private static final String TEST_WI_GKEY1 = "1";
    private static final String TEST_WI_GKEY2 = "2";
    private static final String TEST_UNIT_ID1 = "TSTU1111111";
    private static final String TEST_UNIT_ID2 = "TSTU2222222";
}
