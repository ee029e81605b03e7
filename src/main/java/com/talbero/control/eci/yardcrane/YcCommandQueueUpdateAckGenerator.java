package com.talbero.control.eci.yardcrane;

import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class which generates the acknowledgement message for EXTERNAL (SPARCS) ASC order updates.
 *
 */
public class YcCommandQueueUpdateAckGenerator implements IEciUpdateAcknowledgementGenerator {

    /**
     * Constructs a YcCommandQueueUpdateAckGenerator.
     *
     * @param inEciMessageMapToAcknowledge The ECI message map to acknowledge.
     * @param inProblemDescription         The problem description, or null if no problem occurred.
     */
    public YcCommandQueueUpdateAckGenerator(@NotNull final Map<String, Object> inEciMessageMapToAcknowledge, @Nullable final String inProblemDescription) {
        // The unmodifiable map is a view, not a copy. It blocks writes through this class, but
        // changes the caller makes to the map still show through.
        _eciMessageToAcknowledge = Collections.unmodifiableMap(inEciMessageMapToAcknowledge);
        _problemDescription = inProblemDescription;
    }

    /**
     * Builds the acknowledgement message for EXTERNAL (SPARCS) ASC order updates.
     *
     * @return the acknowledgement message for EXTERNAL (SPARCS) ASC order updates.
     */
    @Override
    @NotNull
    public Map<String, Object> getUpdateAcknowledgementMessageMap() {
        final EciMessageMutator ackEciMessageMutator =
                new EciMessageMutator(
                        new HashMap<String, Object>(_eciMessageToAcknowledge.size()),
                        _eciMessageToAcknowledge);

        // fields from the mainline ECI message
        //
        ackEciMessageMutator.copyAllEciMessageFieldsExcept("ECIMESSAGETYPE", "eciMessageId")

                // fields from the yard crane transport orders ECI update message.
                // change the mainline ECI message type to indicate it is the update
                // message type.  Map the internal yc transport order problem description to
                // the external namespace.
                //
                .setEciMessageType("yc_transport_orders")
                .copyEciMessageFields(
                        "YCTRO_PROBLEM_DESCRIPTION",
                        "YCCOQ_PROBLEM_DESCRIPTION")
                .copyEciMessageFields(
                        "YCTRO_TO_GKEY")
                .copyEciMessageField(
                        "YCTRO_CQ_GKEY", "YCCOQ_CQ_GKEY")
                .copyEciMessageField(
                        "YCTRO_CQ_VERSION", "YCCOQ_CQ_VERSION")
                .copyEciMessageField(
                        "YCTRO_CHE_ID", "YCCOQ_CHE_ID");

        // map the internal yc transport order's current status to the external ASCOrder's STATUS field.
        //
        final String toStatus = (String) _eciMessageToAcknowledge.get("YCTRO_TO_STATUS");
        // Either status may be null. A null toStatus never equals "CANCEL", and a null cqStatus
        // counts as non-terminal.
        final String cqStatus = (String) _eciMessageToAcknowledge.get("YCCOQ_CQ_STATUS");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Acknowledging (%s)", _eciMessageToAcknowledge));
        }
        // With toStatus "CANCEL" and cqStatus null, the old YCTRO_TO_STATUS is carried forward.
        // With toStatus "CANCEL" and cqStatus "COMPLETE", or with any other toStatus, STATUS is
        // taken from YCCOQ_CQ_STATUS.
        if ("CANCEL".equals(toStatus) && !isTerminalCommandQueueStatus(cqStatus)) {
            // the transport order is canceled but its command queue is not terminal: don't echo the canceled status.
            ackEciMessageMutator.copyEciMessageFields("YCTRO_TO_STATUS"); // just carry forward the old status field
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("suppressing echo of STATUS because ORDER is canceled or COMMAND is terminal");
            }
        } else {
            ackEciMessageMutator.copyEciMessageField("YCTRO_TO_STATUS", "YCCOQ_CQ_STATUS");
            ackEciMessageMutator.copyEciMessageField("YCTRO_PROBLEM_DESCRIPTION", "YCCOQ_PROBLEM_DESCRIPTION");
        }
        return ackEciMessageMutator.getEciMessage();
    }

    /**
     * Sends the acknowledgement for the ECI update message.
     *
     * @param inScope        The scope.
     * @param inMessageMap   The message map to acknowledge.
     */
    @Override
    public void sendAcknowledgement(@NotNull final String inScope, @NotNull final Map<String, Object> inMessageMap) {
        final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
        // The map passed in is what gets sent, under the caller's scope, not the map this
        // generator was built from.
        eciFacade.acknowledgeYardCraneTransportOrder(inScope, inMessageMap);
    }

    @Override
    @NotNull
    public String getAcknowledgementEndpoint() {
        return "vm://updateYCTransportOrderAckSparcsFlowEndpoint";
    }

    /**
     * Returns the internal version number from the specified ECI update message.
     *
     * @return the internal yard crane version associated with this update message.
     */
    @Override
    @Nullable
    public Serializable getInternalVersion() {
        // The value is null when the key is absent. A stored value that is not Serializable makes
        // this cast throw ClassCastException.
        return (Serializable) _eciMessageToAcknowledge.get("YCCOQ_TO_VERSION");
    }

    /**
     * Returns the external version number from the specified ECI update message.
     *
     * @return the external version associated with this update message.
     */
    @Override
    @Nullable
    public Serializable getExternalVersion() {
        // The external version is read from the same command queue version key that the
        // acknowledgement copies into YCTRO_CQ_VERSION.
        return (Serializable) _eciMessageToAcknowledge.get("YCCOQ_CQ_VERSION");
    }

    /**
     * Only the exact values "ABORT", "CANCEL" and "COMPLETE" are terminal. Null and any other
     * value, including other letter cases, are not.
     */
    private static boolean isTerminalCommandQueueStatus(@Nullable final String inCommandQueueStatus) {
        if (inCommandQueueStatus == null) {
            return false;
        }
        return ("ABORT".equals(inCommandQueueStatus)
                || "CANCEL".equals(inCommandQueueStatus)
                || "COMPLETE".equals(inCommandQueueStatus));
    }

    private static final Logger LOGGER = Logger.getLogger(YcCommandQueueUpdateAckGenerator.class);

    @NotNull
    private final Map<String, Object> _eciMessageToAcknowledge;
    @Nullable
    private final String _problemDescription;
}
