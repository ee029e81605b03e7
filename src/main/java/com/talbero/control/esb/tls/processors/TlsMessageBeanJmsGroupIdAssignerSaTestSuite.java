/*
 * JUnit tests put a TLS bean into an ECI message under "tls_request_message", with adapter "tls1",
 * run the assigner and compare the resulting group id string. They cover a sequence event with a
 * job id, one with a job id that fails the N4 check, and a status event with and without a stack
 * out of its working area.
 */
package com.talbero.control.esb.tls.processors;

import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.beans.tls.CHEStatus;
import com.talbero.control.beans.tls.CHEStatusEvent;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.util.BizViolation;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsMessageBeanJmsGroupIdAssignerSaTestSuite extends TestCase {
    /**
     * "WA-12345" passes the N4 check, so the group is the job id under the "wa:" prefix.
     */
    public void testCHESequenceEventGroupId() {
        assertGroupId(
                createCHESequenceEvent("ACC01", "WA-12345"),
                "wa:WA-12345");
    }

    public void testCheStatusEventGroupId() {
        // The same event is checked twice: first with no out-of-working-area stacks, then after
        // one is added.
        CHEStatusEvent cheStatusEvent = createCheStatusEvent("ASC01L", "WA-12345");
        assertGroupId(cheStatusEvent,
                "che:ASC01L");
        // One FixedStack makes the list non-empty, which switches the group to the shared
        // constant.
        cheStatusEvent.getCHEStatus().getStackOutOfWorkingArea().add(new FixedStack());
        assertGroupId(cheStatusEvent, "const:TLSCheHasStackOOWA");
    }

    /**
     * This job id fails the N4 check, so the event is grouped by its CHE id.
     */
    public void testUnsolicitedCHESequenceEventGroupId() {
        assertGroupId(
                createCHESequenceEvent("ACC01", "kmwurzvx_1484015470"),
                "che:ACC01");
    }

    /**
     * Sets only the timestamp, job id and CHE id, the fields the sequence event rules read.
     */
    @NotNull
    private static CHESequenceEvent createCHESequenceEvent(@Nullable String inCheId,
                                                           @Nullable String inJobId) {
        final CHESequenceEvent cheSequenceEvent = new CHESequenceEvent();
        cheSequenceEvent.setTimestamp(TlsTransformerUtils.getTimestamp());
        final JobIdentification jobIdentification = new JobIdentification();
        jobIdentification.setValue(inJobId);
        cheSequenceEvent.setJobID(jobIdentification);
        cheSequenceEvent.setCHEID(inCheId);
        return cheSequenceEvent;
    }

    @NotNull
    private static CHEStatusEvent createCheStatusEvent(@Nullable String inCheId,
                                                       @Nullable String inJobId) {
        final CHEStatusEvent cheStatusEvent = new CHEStatusEvent();
        cheStatusEvent.setTimestamp(TlsTransformerUtils.getTimestamp());
        final JobIdentification jobIdentification = new JobIdentification();
        jobIdentification.setValue(inJobId);
        final CHEStatus cheStatus = new CHEStatus();
        cheStatus.setJobID(jobIdentification);
        cheStatus.setCHEID(inCheId);
        cheStatusEvent.setCHEStatus(cheStatus);
        return cheStatusEvent;
    }

    /**
     * Wraps the bean in an ECI message, runs the assigner and requires a non-null id equal to the
     * expected string. A BizViolation is reported as a test failure.
     */
    private void assertGroupId(@NotNull Object inInboundEciMsg,
                               @NotNull String inExpectedGroupId) {

        final EciMessageMutator eciMessageMutator = new EciMessageMutator("tls_request").
                setEciMessageField("eciAdapterId", "tls1");
        eciMessageMutator.setEciMessageField("tls_request_message", inInboundEciMsg);
        try {
            final TlsMessageBeanJmsGroupIdAssigner groupIdAssigner = new TlsMessageBeanJmsGroupIdAssigner();
            // No message id is passed; the grouping rules read only the payload.
            final Object jmsGroupId = groupIdAssigner.getJmsGroupIdObject(eciMessageMutator.getEciMessage(), null);
            assertNotNull(jmsGroupId);
            assertEquals(inExpectedGroupId, jmsGroupId.toString());
        } catch (BizViolation inBizViolation) {
            fail(inBizViolation.getLocalizedMessage());
        }
    }
}
