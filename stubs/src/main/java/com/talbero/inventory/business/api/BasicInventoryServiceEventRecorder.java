/*
 * Hands each call to InventoryServicesUtils, so its duplicate check and event list apply here too.
 */
package com.talbero.inventory.business.api;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.framework.util.BizViolation;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's recorder of inventory service events: only what this module calls. */
public class BasicInventoryServiceEventRecorder {

    /** @return the recorded event of the type about the entity, related to the other, with the note; made when there is none */
    public Event recordServiceEventAfterCheckingForDuplicates(@NotNull final Serviceable inAppliedTo, @Nullable final Object inRelated,
                                                              @NotNull final EventType inEventType, @Nullable final String inNote) throws BizViolation {
        return InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inAppliedTo, inRelated, inEventType, inNote);
    }
}
