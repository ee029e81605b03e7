/*
 * Answers a refinement request bus event with a single ContainerMoveRefinementResponse, which the
 * base response transformer converts and sends to each "dtls" adapter.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerMoveRefinementResponse;
import com.talbero.control.beans.dtls.ContainerMoveRefinementStatusEnum;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContainerMoveRefinementResponseTransformer extends AbstractResponseTransformer {

  @Nullable
  @Override
  protected List<Response> generateDtlsResponse(@NotNull IBusEvent inBusEvent,
                                                @NotNull UserContext inUserContext,
                                                @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {
    // Meant only for ECI_REFINEMENT_REQUEST_RESPONSE events; this check runs only when Java
    // assertions are enabled.
    assert (BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getKey().equals(inBusEvent.getEventType())) :
            String.format("wrong bus event type(%s)", inBusEvent.getEventType());

    ContainerMoveRefinementResponse refResponse = new ContainerMoveRefinementResponse();
    refResponse.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
    // The response echoes the event's command identifier as its request ID, which ties it to the
    // original request.
    refResponse.setRequestID((String) inBusEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER));
    // Only an exact Boolean.TRUE counts as success; a missing value, null or Boolean.FALSE all
    // give FAILURE.
    boolean refinementSucceeded = Boolean.TRUE.equals(inBusEvent.getFieldValue(EciBizMetafield.ECI_REQUEST_RESULT));
    refResponse.setStatus(refinementSucceeded ? ContainerMoveRefinementStatusEnum.SUCCESS : ContainerMoveRefinementStatusEnum.FAILURE);
    // Always exactly one response, so the base class emits one message per matching adapter.
    return Collections.singletonList(refResponse);
  }
}
