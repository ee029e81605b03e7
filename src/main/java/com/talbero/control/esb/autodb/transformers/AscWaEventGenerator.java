/*
 * Emits work-assignment events for ASC messages, keyed on the ASCORD_WAREF field. An order-entered
 * event is always added first, with no extra attributes. When the message is a completed unordered
 * command, meaning the status is COMPLETE and both origin and actual destination are present, one
 * shared attribute map is built. It holds the lift and set times, the container ids and the CHE
 * and container positions. Lifted, landed and completed events are then added in that order and
 * their names are logged.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscWaEventGenerator extends WorkAssignmentEventGenerator {
    private static final Logger LOGGER = Logger.getLogger(AscWaEventGenerator.class );

    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor)  {
        // This event is added for every message, before the completion check, so incomplete
        // commands still produce it.
        addWaEvent(inOutEvents, inEciMessageAccessor, null, BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "ASCORD_WAREF");

        // Only a command that has finished and has both its origin and its actual destination
        // carries the data needed for the lift, land and complete events.
        if (! isCompleteAscUnorderedCommand(inEciMessageAccessor)) {
            return;
        }

        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        EciEventHelper eciEventHelper = getEciEventHelper(eciAdapterId);

        Map<MetafieldId, Serializable> liftAndSetAttributes = MapBuilder.of(
                EciBizMetafield.ECI_LIFT_TIME,
                        inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "ASCCOM_LIFTTIME"),
                EciBizMetafield.ECI_SET_TIME,
                        inEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "ASCCOM_SETTIME"));

        // The command's container id takes precedence. When ASCCOM_CONTAINERID is null, the
        // ASCORD_CONTAINERID value is used, and the result is null if both are missing.
        liftAndSetAttributes.put(EciBizMetafield.ECI_CTR1_ID, getContainerIdField(inEciMessageAccessor, "ASCCOM_CONTAINERID", "ASCORD_CONTAINERID"));
        liftAndSetAttributes.put(EciBizMetafield.ECI_CTR2_ID, getContainerIdField(inEciMessageAccessor, "ASCCOM_CONTAINERID2", "ASCORD_CONTAINERID2"));

        // The CHE and the first container share one origin and one actual destination, so the same
        // two message fields feed all four position attributes.
        eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ORIGIN"));
        eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION"));
        eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ORIGIN"));
        eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION"));

        // Second-container positions are loaded only when present, so single-container moves carry
        // no container-2 position attributes.
        String ctr2OriginEciPos = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_ORIGIN2");
        if (ctr2OriginEciPos != null) {
            eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION, ctr2OriginEciPos);
        }

        String ctr2ActualEciPos = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_ACTUALDESTINATION2");
        if (ctr2ActualEciPos != null) {
            eciEventHelper.loadEciPositionAttributes(liftAndSetAttributes, EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, ctr2ActualEciPos);
        }

        // All three events receive the same attribute map instance.
        IBusEvent containerLiftedEvent = addWaEvent(inOutEvents,
                                                    inEciMessageAccessor,
                                                    liftAndSetAttributes,
                                                    BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED,
                                                    "ASCORD_WAREF");
        IBusEvent containerLandedEvent = addWaEvent(inOutEvents,
                                                    inEciMessageAccessor,
                                                    liftAndSetAttributes,
                                                    BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED,
                                                    "ASCORD_WAREF");
        IBusEvent orderCompletedEvent = addWaEvent(inOutEvents,
                                                   inEciMessageAccessor,
                                                   liftAndSetAttributes,
                                                   BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED,
                                                   "ASCORD_WAREF");

        // The names of the three generated events are logged together as one line.
        LogUtils.forceLogAtInfo(LOGGER,"generating " + new EciMessageNameEvaluator().apply(containerLiftedEvent) + " and "
                                       + new EciMessageNameEvaluator().apply(containerLandedEvent) + " and "
                                       + new EciMessageNameEvaluator().apply(orderCompletedEvent)
                                       + " for a completed ASC unordered move");
    }

    /**
     * Returns the value at inKeyFieldId, or the value at inDefaultKeyFieldId when the first is
     * null.
     */
    private static String getContainerIdField(@NotNull EciMessageAccessor inEciMessageAccessor, @NotNull String inKeyFieldId, @NotNull String inDefaultKeyFieldId) {
        String commandsContainerId = inEciMessageAccessor.getEciMessageFieldValue(String.class, inKeyFieldId);
        if(commandsContainerId != null) {
            return commandsContainerId;
        } else {
            return inEciMessageAccessor.getEciMessageFieldValue(String.class, inDefaultKeyFieldId);
        }
    }

    /**
     * The status must equal "COMPLETE" exactly, so a null status also fails the check.
     */
    private static boolean isCompleteAscUnorderedCommand(@NotNull EciMessageAccessor inEciMessageAccessor) {
        String ascCommandStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_STATUS");
        return "COMPLETE".equals(ascCommandStatus)
               && inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_ORIGIN") != null
               && inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_ACTUALDESTINATION") != null;
    }
}
