/*
 * Derives a JMS group id for an inbound DTLS message from the message bean returned by the
 * superclass, so messages about one CHE share a group. The helper picks a prefix by the bean's
 * type and appends that bean's CHE id; other types or a null along the way yield no group id.
 */
package com.talbero.control.esb.dtls.processors;

import com.talbero.control.beans.dtls.CHEStatusEvent;
import com.talbero.control.beans.dtls.CHEStatusResponse;
import com.talbero.control.beans.dtls.ContainerEvent;
import com.talbero.control.beans.dtls.ContainerMoveEvent;
import com.talbero.control.beans.dtls.ContainerMoveStatusBase;
import com.talbero.control.esb.standard.processors.BasicGroupIdAssigner;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtlsMessageBeanJmsGroupIdAssigner extends BasicGroupIdAssigner {

    public DtlsMessageBeanJmsGroupIdAssigner() {
        // Field name handed to the superclass; the test suite stores the DTLS bean in the ECI
        // message under this same name.
        super("dtls_request_message");
    }

    @Override
    @Nullable
    protected Object getJmsGroupIdObject(@Nullable Object inPayload,
                                         @Nullable String inMessageId) throws BizViolation {
        // A group id is derived only when both the superclass result and the payload are non-null;
        // otherwise null is returned.
        Object tlsMessageBean = super.getJmsGroupIdObject(inPayload, inMessageId);
        if ((tlsMessageBean != null) && (inPayload != null)) {
            try {
                return getJmsGroupIdForDtlsMessageBean(tlsMessageBean,
                        (Map) inPayload);
            } catch (NullPointerException npe) {
                LOGGER.error(String.format("expected value for JMS groupId not found for DTLS message bean(%s)",
                        tlsMessageBean),
                        npe);
            }
        }
        return null;
    }

    @Nullable
    private static Object getJmsGroupIdForDtlsMessageBean(@NotNull Object inDtlsMessageBean,
                                                          @NotNull Map inOutEciMessageMap) {
        // For CHE id ASTR001, status events and responses give che:ASTR001 while container and
        // move events give cheCntr:ASTR001, so each CHE has two separate groups.
        if (inDtlsMessageBean instanceof CHEStatusEvent) {
            CHEStatusEvent cheStatusEvent = (CHEStatusEvent) inDtlsMessageBean;
            return CHE_PREFIX + cheStatusEvent.getCHEStatus().getCHEID();
        } else if (inDtlsMessageBean instanceof CHEStatusResponse) {
            CHEStatusResponse cheStatusResponse = (CHEStatusResponse) inDtlsMessageBean;
            return CHE_PREFIX + cheStatusResponse.getCHEStatus().getCHEID();
        } else if (inDtlsMessageBean instanceof ContainerEvent) {
            ContainerEvent containerEvent = (ContainerEvent) inDtlsMessageBean;
            return CHE_CNTR_PREFIX + containerEvent.getCHEID();
        } else if (inDtlsMessageBean instanceof ContainerMoveEvent) { // This covers all container move types
            ContainerMoveEvent moveEvent = (ContainerMoveEvent) inDtlsMessageBean;
            // For move events the CHE id is read from the nested move status, not from the event
            // itself.
            ContainerMoveStatusBase moveStatusBase = moveEvent.getMoveStatus();
            return CHE_CNTR_PREFIX + moveStatusBase.getCHEID();
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(DtlsMessageBeanJmsGroupIdAssigner.class);
    private static final String CHE_PREFIX = "che:";
    private static final String CHE_CNTR_PREFIX = "cheCntr:";
}
