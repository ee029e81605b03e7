package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.beans.tls.StackBlockReasonEnum;
import com.talbero.control.beans.tls.StackBlockedEvent;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ESB event generator for yard stack blockage information.
 *
 */
public class StackBlockedEventGenerator extends AbstractTlsEventGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTlsEvent(@NotNull Event inEvent,
                                  @NotNull String inAdapterId,
                                  @NotNull Collection<IBusEvent> inOutEvents)
            throws BizFailure {

        // The cast assumes inEvent is a StackBlockedEvent; any other type throws
        // ClassCastException.
        handleStackBlockedEvent((StackBlockedEvent)inEvent, inAdapterId, inOutEvents);
    }

    /**
     * Generates an event based on the inbound Stack Blocked Event info.
     *
     * @param inEvent      event to be used for event generation
     * @param inAdapterId  eci adapterId
     * @param inOutEvents  collection of outbound bus events
     */
    private void handleStackBlockedEvent(
            @NotNull StackBlockedEvent inEvent,
            @NotNull String inAdapterId,
            @NotNull Collection<IBusEvent> inOutEvents) {

        // Get ECS Stack (required)
        StackBase targetStack = inEvent.getStack();
        // A missing stack is logged and dropped; no bus event is added.
        if (targetStack == null) {
            TlsTransformerUtils.logAtError(LOGGER, "received a null Stack value for Event(%s); ignoring", inEvent);
            return;
        }

        // Get eciEventHelper (required)
        EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId");
        UserContext userContext = TlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no user context");

        // Convert ECS Stack to ECI LocPosition (required)
        LocPosition locPosition = convertEcs2EciPosition(userContext, targetStack, null, null, null);
        // If the stack maps to no yard position, the event is logged and dropped without a bus
        // event.
        if (locPosition == null) {
            TlsTransformerUtils.logAtError(LOGGER, "Couldn't determine a LocPosition for Event(%s); ignoring", inEvent);
            return;
        }

        String updateArea = locPosition.getPosBin().getAbnName();
        // Example: bin "A1.03" gives area "A1". A name with no dot, or one whose first dot is at
        // index 0, is used whole.
        final int firstDotIndex = updateArea.indexOf('.');
        if (firstDotIndex > 0) {
            // Use only the part of the bin name before the first dot
            updateArea = updateArea.substring(0, firstDotIndex);
        }

        // 'X' marks a blocked stack and a space an unblocked one.
        Character statusChar = 'X';
        if (!inEvent.isBlocked()) {
            statusChar = ' ';
        }
        // Special case for handling Stacks affected by Reefer Mechanic Moves
        if (ControlConfig.CONTROL_REEFER_MECHANIC_STACK_STATUS_MEN_WORKING.isOn(userContext)) {
            StackBlockReasonEnum reasonEnum = inEvent.getReason();
            // Only a reefer mechanic block on a stack in the block's first or last column switches
            // to 'M' (blocked) or 'W' (unblocked). Any other case keeps 'X' or space.
            if (StackBlockReasonEnum.REEFER_MECHANIC.equals(reasonEnum) &&
                isStackInEdgeColumnOfBlock(userContext, locPosition.getPosBin().getAbnGkey())) {
                //Uses a different char to represent when we are entering/exiting the stack vs. BLOCKED / UNBLOCKED
                statusChar = inEvent.isBlocked() ? 'M' : 'W';
                LOGGER.warn("Special case of Block edge Stack affected by Reefer Mechanic. " + locPosition +
                        "  Setting stack status char to: " + statusChar);
            }
        }
        // Create event attribute values
        Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(1);
        // The map carries only the status char.
        attrMap.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR,
                statusChar);

        // Each handled event adds exactly one ECI_AREA_STATUS_UPDATED event, keyed by the area
        // name.
        inOutEvents.add(eciEventHelper.createEciStackStatusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED,
                updateArea,
                attrMap));
    }

    /**
     * Checks to see whether or not the Stack is in the edge column of
     * its containing Block.
     *
     * @param inStackGkey  Stack to be checked.
     * @param inUserContext   The UserContext to use.
     * @return  true if the stack is in the edge column, false otherwise
     */
    private static boolean isStackInEdgeColumnOfBlock(UserContext inUserContext, final Serializable inStackGkey) {

        // The lookup runs in its own transaction, and its result is read only after invoke
        // returns.
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                YardStack yardStack = YardStack.hydrate(inStackGkey);

                // An unknown stack gkey counts as not on an edge.
                if (yardStack != null) {
                    Long posColumn = yardStack.getAstColIndex();
                    Long maxSectionColumn = yardStack.getOwningBlock().getMaxColumn();
                    Long minSectionColumn = yardStack.getOwningBlock().getMinColumn();

                    // Edge means the column equals the block's min or max. For example, with
                    // columns 1 to 10, only columns 1 and 10 count.
                    setResult(posColumn.equals(minSectionColumn) || posColumn.equals(maxSectionColumn));
                } else {
                    setResult(false);
                }
            }
        };

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        // A persistence error is logged and treated as not on an edge, so the caller keeps 'X' or
        // space.
        if (messageCollector.hasError()) {
            LOGGER.error(messageCollector.toLoggableString(inUserContext));
            return false;
        }

        // Both branches of doInTransaction set a result, so it is non-null once invoke reports no
        // error.
        return (Boolean) persistenceCallback.getResult();
    }


    private static final Logger LOGGER = Logger.getLogger(StackBlockedEventGenerator.class);
}
