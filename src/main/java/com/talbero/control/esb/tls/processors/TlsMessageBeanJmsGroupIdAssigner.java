/*
 * Computes a JMS message group id string for a TLS message bean carried in an ECI message map, so
 * that messages sharing an id land in one group. getJmsGroupIdObject gets the bean from the
 * superclass, which the constructor gives the field name tls_request_message, then hands it and
 * the payload map to a dispatcher that picks a rule by bean type. Each rule returns a prefixed id:
 * "che:" plus a CHE or QC id, "wa:" plus a job or request id, "cntrRef:" plus a container id, or
 * one constant group. Rules for CHE sequence events may also write the work assignment gkey, and
 * the CHE kind, back into the payload map. Types with no rule, and values that turn out null, give
 * a null group id.
 */
package com.talbero.control.esb.tls.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.beans.tls.CHEStatusEvent;
import com.talbero.control.beans.tls.CHEStatusResponse;
import com.talbero.control.beans.tls.ContainerEvent;
import com.talbero.control.beans.tls.ContainerInformationBase;
import com.talbero.control.beans.tls.InvalidRequestResponse;
import com.talbero.control.beans.tls.JobEvent;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobStepEvent;
import com.talbero.control.beans.tls.QCStartedOperationEvent;
import com.talbero.control.beans.tls.QCStoppedOperationEvent;
import com.talbero.control.beans.tls.QuadComposition;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.TandemComposition;
import com.talbero.control.beans.tls.TwinComposition;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.standard.processors.BasicGroupIdAssigner;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assigns the JMS group id for an incoming TLS message bean.
 */

public class TlsMessageBeanJmsGroupIdAssigner extends BasicGroupIdAssigner {
    /**
     * Splits job ids on the hyphen: "WA-12345" becomes ["WA", "12345"], and parts[1] is parsed as
     * the work assignment gkey.
     */
    private static final String JOBID_SEP_REGEX = "[-]";
    private static final String CHE_PREFIX = "che:";
    private static final String WA_PREFIX = "wa:";
    private static final String CNTR_REF_PREFIX = "cntrRef:";
    private static final String CONST_PREFIX = "const:";
    /**
     * Status messages from a CHE that reports a stack out of its working area all share this one
     * constant group, whichever CHE sent them.
     */
    private static final String CONST_OO_WORKING_AREA = "TLSCheHasStackOOWA";

    public TlsMessageBeanJmsGroupIdAssigner() {
        super("tls_request_message");
    }

    @SuppressWarnings("NullableProblems")
    @Nullable
    @Override
    public Object getJmsGroupIdObject(@Nullable final Object inPayload, @Nullable final String inMessageId) throws BizViolation {
        // A null bean or a null payload skips every rule and yields null.
        final Object tlsMessageBean = super.getJmsGroupIdObject(inPayload, inMessageId);
        if (tlsMessageBean != null && inPayload != null) {
            try {
                // The payload must be a Map. It is passed on so the CHE sequence rules can add
                // fields to it for later stages.
                return getJmsGroupIdForTlsMessageBean(tlsMessageBean, (Map) inPayload);
            } catch (NullPointerException nullPointerException) {
                LOGGER.error(String.format("expected value for JMS groupId not found for TLS message bean(%s)",
                        tlsMessageBean), nullPointerException);
            }
        }

        return null;
    }

    @Nullable
    private static Object getJmsGroupIdForTlsMessageBean(@NotNull final Object inTlsMessageBean,
                                                         @NotNull final Map inOutEciMessageMap) {
        // Checks run in this order and the first matching type wins. Some matching types can still
        // fall through to the null at the end.
        if (inTlsMessageBean instanceof JobEvent) {
            final JobEvent jobEvent = (JobEvent) inTlsMessageBean;
            final String jobIdValue = jobEvent.getJobInformation().getJobID().getValue();
            // Jobs whose id passes the N4 request id check are grouped by the job id itself, so
            // all messages for that job share a group. Other jobs are grouped by their CHE.
            if (TlsTransformerUtils.isN4GeneratedRequestId(jobIdValue))
                return WA_PREFIX + jobIdValue;
            else
                return CHE_PREFIX + jobEvent.getJobInformation().getCHEID();
        } else if (inTlsMessageBean instanceof CHESequenceEvent) {
            final CHESequenceEvent seqEvent = (CHESequenceEvent) inTlsMessageBean;
            JobIdentification jobID = seqEvent.getJobID();
            // A sequence event with a job id follows the job event rule. Without one, the active
            // work assignment is looked up for the CHE.
            if (jobID != null) {
                final String jobIdValue = jobID.getValue();
                if (TlsTransformerUtils.isN4GeneratedRequestId(jobIdValue)) {
                    // For "WA-12345" the split gives "12345", which is stored as Long 12345 under
                    // the work assignment gkey field. If that value is not a number, the failure
                    // is only logged at debug and the group is still "wa:WA-12345".
                    final String[] parts = jobIdValue.split(JOBID_SEP_REGEX);
                    if (parts.length > 1) {
                        try {
                            inOutEciMessageMap.put(ArgoField.WORKASSIGNMENT_GKEY.getFieldId(), Long.valueOf(parts[1]));
                        } catch (Exception ignored) {
                            TlsTransformerUtils.logAtDebug(
                                    LOGGER,
                                    "No WA-gkey could be extracted from jobId (%s).",
                                    jobIdValue);
                        }
                    }
                    return WA_PREFIX + jobIdValue;
                } else
                    return CHE_PREFIX + seqEvent.getCHEID();
            } else
                return determineGroupIdForCheSequenceEvent((CHESequenceEvent) inTlsMessageBean, inOutEciMessageMap);
        } else if (inTlsMessageBean instanceof CHEStatusEvent) {
            final CHEStatusEvent cheStatusEvent = (CHEStatusEvent) inTlsMessageBean;
            // With an empty out-of-working-area stack list the status is grouped per CHE. Any
            // listed stack switches it to the constant group.
            if (cheStatusEvent.getCHEStatus().getStackOutOfWorkingArea().isEmpty())
                return CHE_PREFIX + cheStatusEvent.getCHEStatus().getCHEID();
            else
                return CONST_PREFIX + CONST_OO_WORKING_AREA;
        } else if (inTlsMessageBean instanceof CHEStatusResponse) {
            final CHEStatusResponse cheStatusResponse = (CHEStatusResponse) inTlsMessageBean;
            // Same rule as for CHEStatusEvent, applied to the status carried by a response.
            if (cheStatusResponse.getCHEStatus().getStackOutOfWorkingArea().isEmpty())
                return CHE_PREFIX + cheStatusResponse.getCHEStatus().getCHEID();
            else
                return CONST_PREFIX + CONST_OO_WORKING_AREA;
        } else if (inTlsMessageBean instanceof TelemetryDataEvent) {
            final TelemetryDataEvent telemetryEvent = (TelemetryDataEvent) inTlsMessageBean;
            // Only the first telemetry entry determines the group.
            return CHE_PREFIX + telemetryEvent.getCHETelemetryData().get(0).getCHEID();
        } else if (inTlsMessageBean instanceof ContainerEvent) {
            final ContainerEvent containerEvent = (ContainerEvent) inTlsMessageBean;
            final JobIdentification jobID = containerEvent.getJobID();
            // A qualifying job id takes precedence, then the CHE id, then the first container's
            // reference. Container information of any other type returns null.
            if (jobID != null && TlsTransformerUtils.isN4GeneratedRequestId(jobID.getValue()))
                return WA_PREFIX + jobID.getValue();
            if (containerEvent.getCHEID() != null) {
                return CHE_PREFIX + containerEvent.getCHEID();
            } else {
                final ContainerInformationBase contInfo = containerEvent.getContainerInformation();
                // For twin, tandem and quad compositions only the first container's id is used, so
                // such a move groups like a single container with that id.
                if (contInfo instanceof SingleContainer)
                    return CNTR_REF_PREFIX + ((SingleContainer) contInfo).getContainer().getID().getID();
                else if (contInfo instanceof TwinComposition)
                    return CNTR_REF_PREFIX + ((TwinComposition) contInfo).getContainer1().getID().getID();
                else if (contInfo instanceof TandemComposition)
                    return CNTR_REF_PREFIX + ((TandemComposition) contInfo).getContainer1().getID().getID();
                else if (contInfo instanceof QuadComposition)
                    return CNTR_REF_PREFIX + ((QuadComposition) contInfo).getContainer1().getID().getID();
            }
        }else if (inTlsMessageBean instanceof JobStepEvent) {
            final JobStepEvent jobStepEvent = (JobStepEvent) inTlsMessageBean;
            // Job step events always take the "wa:" prefix, without the N4 check that the other
            // job rules apply.
            return WA_PREFIX + jobStepEvent.getJobStepID().getJobID().getValue();
        }else if (inTlsMessageBean instanceof InvalidRequestResponse) {
            final InvalidRequestResponse response = (InvalidRequestResponse) inTlsMessageBean;
            final String requestID = response.getRequestID();
            // Request ids that fail the N4 check get no group.
            if (TlsTransformerUtils.isN4GeneratedRequestId(requestID)) {
                // For example, "WA-7" becomes "wa:WA-7" and "UFV-3" becomes "cntrRef:UFV-3".
                final String prefix = getPrefixForRequestId(requestID);
                return prefix + requestID;
            }
        }else if (inTlsMessageBean instanceof QCStartedOperationEvent){
            // QC start and stop events use the QC id under the same "che:" prefix as CHE ids.
            return resolveGroupIdForQcStartedOperationMessage((QCStartedOperationEvent)inTlsMessageBean);
        }else if (inTlsMessageBean instanceof QCStoppedOperationEvent){
            return resolveGroupIdForQcStoppedOperationMessage((QCStoppedOperationEvent)inTlsMessageBean);
        }
        return null;
    }

    private static String resolveGroupIdForQcStartedOperationMessage(@NotNull final QCStartedOperationEvent inQCStartedOperationEvent) {
        return CHE_PREFIX + inQCStartedOperationEvent.getQCID();
    }

    private static String resolveGroupIdForQcStoppedOperationMessage(@NotNull final QCStoppedOperationEvent inQCStoppedOperationEvent) {
        return CHE_PREFIX + inQCStoppedOperationEvent.getQCID();
    }

    /**
     * Maps the request id's own prefix to a group prefix. Any other id gets an empty prefix, so
     * the group is the bare request id.
     */
    private static String getPrefixForRequestId(@NotNull final String inRequestID) {
        if (inRequestID.startsWith("UFV-"))
            return CNTR_REF_PREFIX;
        else if (inRequestID.startsWith("WA-"))
            return WA_PREFIX;
        else
            return "";
    }

    /**
     * Loads the CHE's active work assignment through the business facade, using the user context
     * of the adapter named in the message. It groups by that assignment, and falls back to the CHE
     * whenever no assignment or gkey is found.
     */
    @Nullable
    private static String determineGroupIdForCheSequenceEvent(@NotNull final CHESequenceEvent inCheSeqEvent,
                                                              @NotNull final Map inOutEciMessageMap) {
        final String cheId = inCheSeqEvent.getCHEID();
        // The adapter id comes from the "eciAdapterId" field of the message map; the test suite
        // sets it to "tls1".
        final String adapterId = (String) inOutEciMessageMap.get("eciAdapterId");
        final EciEventHelper eciEventHelper = new EciEventHelper(adapterId);
        final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        final UserContext userContext = eciEventHelper.getUserContext();
        // Without a user context the lookup cannot run, so this branch returns no group id.
        if (userContext == null)
            return null;

        final ValueSource waVao = EciConfigurationHelper.getEciBizFacade().loadActiveWaValuesForCheId(
                userContext, mc, cheId, ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // The message collector is checked for errors before any loaded value is read.
        AbstractEciEventGenerator.assertNoErrors(mc);
        if (waVao == null) {
            LogUtils.forceLogAtInfo(
                    LOGGER,
                    String.format(
                            "no active WA found for CHE %s, so grouping under CHE",
                            cheId));
            return CHE_PREFIX + cheId;
        }

        // When the move is ordered, gkey 12345 gives "wa:WA-12345", the same group that a job id
        // of "WA-12345" gets in the rules above.
        final Long waGkey = (Long) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        if (waGkey == null) {
            LogUtils.forceLogAtInfo(
                    LOGGER,
                    String.format(
                            "no active WA-gkey found for CHE %s, so grouping under CHE",
                            cheId));
            return CHE_PREFIX + cheId;
        }

        final CheKindEnum cheKind = (CheKindEnum) waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        final WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // The gkey and CHE kind are added to the map even for unordered moves. The move purpose is
        // read only to choose the group and is not stored.
        inOutEciMessageMap.put(ArgoField.WORKASSIGNMENT_GKEY.getFieldId(), waGkey);
        inOutEciMessageMap.put(ControlCompoundField.WA_CHE_KIND_ENUM.getFieldId(), cheKind);
        // Unordered moves give "che:<id>", the same group as the plain "che:<id>" used
        // elsewhere.
        if (WaMovePurposeEnum.AHT_UNORDERED.equals(movePurpose) ||
                WaMovePurposeEnum.ASC_UNORDERED.equals(movePurpose)) {
            // Unordered moves are grouped per CHE rather than per WA.
            return CHE_PREFIX + cheId;
        }else
            return WA_PREFIX + "WA-" + waGkey;
    }

    private static final Logger LOGGER = Logger.getLogger(TlsMessageBeanJmsGroupIdAssigner.class);
}
