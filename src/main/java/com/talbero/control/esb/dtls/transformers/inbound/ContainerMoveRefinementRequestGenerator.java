/*
 * Converts a container move refinement request into one ECI_REFINEMENT_REQUEST work-instruction
 * event, which is added to the caller's output collection. One or two numeric WI gkeys are
 * validated and stored in an attribute map. The CHE ID, request timestamp and request ID go into
 * the same map. The event is keyed on the first WI gkey. An empty, oversized or non-numeric gkey
 * list is logged and the request dropped; a missing helper or timestamp is routed through
 * failOnNull.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerMoveRefinementRequest;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ContainerMoveRefinementRequestGenerator extends AbstractDtlsRequestGenerator {
    @Override
    protected void handleTlsRequest(@NotNull Request inRequest, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
        // The cast expects only ContainerMoveRefinementRequest instances here; any other Request
        // subtype would throw ClassCastException.
        handleMoveRefinementRequest((ContainerMoveRefinementRequest) inRequest, inAdapterId, inOutEvents);
    }

    private void handleMoveRefinementRequest(
            @NotNull ContainerMoveRefinementRequest inRequest, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {

        EciEventHelper eciEventHelper = BaseTlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");
        // The timestamp is checked before the next line dereferences it and converts it to a Date
        // through GregorianCalendar.
        BaseTlsEventGeneratorUtils.failOnNull(inRequest.getTimestamp(), "no timestamp supplied in request");
        Date eventTimestamp = inRequest.getTimestamp().toGregorianCalendar().getTime();

        Map<MetafieldId, Serializable> attrMap = new HashMap<>(3);

// N4/ECS Long gkeys map to Strings in D-TLS
        List<String> wiGkeys = inRequest.getContainerMoveID();
        // The same size rule as the move-event path applies: 0 or more than 2 gkeys ends the
        // request with an error log and no event.
        if (wiGkeys.isEmpty()) {
            LOGGER.error("received no ContainerMoveID items; ignoring the message");
            return;
        } else if (wiGkeys.size() > 2) {
            LOGGER.error("received too many ContainerMoveID items: " + wiGkeys + "; ignoring the message");
            return;
        }
        // Declared outside the try so that the parsed first gkey is still in scope as the event
        // key at the end.
        Long wiGkey;
        try {
            wiGkey = Long.valueOf(wiGkeys.get(0));
            attrMap.put(EciBizMetafield.ECI_WI1_GKEY, wiGkey);
        } catch (NumberFormatException ex) {
            LOGGER.error("expecting a numeric ContainerMoveID of type Long, found " + wiGkeys.get(0) + "; ignoring the message");
            return;
        }
        if (wiGkeys.size() > 1) {
            try {
                // A second gkey is validated and stored, but the event is still keyed only on the
                // first; a bad second gkey drops the whole request.
                attrMap.put(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(wiGkeys.get(1)));
            } catch (NumberFormatException ex) {
                LOGGER.error("expecting a numeric ContainerMoveID of type Long, found " + wiGkeys.get(1) + "; ignoring the message");
                return;
            }
        }

        // Unlike the move-event generator, the CHE ID is copied as given, with no failOnNull
        // check.
        attrMap.put(EciBizMetafield.ECI_CHE_ID, inRequest.getCHEID());
        attrMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, eventTimestamp);
        attrMap.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, inRequest.getRequestID());

        // Exactly one event is added, and only when every gkey parsed.
        inOutEvents.add(eciEventHelper.createEciWorkInstructionEvent(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, wiGkey, attrMap));
    }

    private static final Logger LOGGER = Logger.getLogger(ContainerMoveRefinementRequestGenerator.class);
}
