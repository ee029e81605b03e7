/*
 * Records service events by saving each one through HibernateApi and adding it to a static list
 * that all callers share. The duplicate-checked entry points scan that list first, and store a new
 * event only when no match is found. The position and priority overloads drop those arguments and
 * delegate. The exception recorders always store a new event.
 */
package com.talbero.inventory.business.api;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.EcAlarmPriorityEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.Unit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventEcAlarm;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's helpers that record service events about inventory: only what this module calls.
 * Events are stored through the host's persistence API and kept in the order recorded, so that duplicates are found.
 */
public final class InventoryServicesUtils {

    private static final List<Event> RECORDED = new ArrayList<>();

    private InventoryServicesUtils() {
    }

    /** @return a new alarm of the event */
    public static EventEcAlarm createEventEcAlarm(@NotNull final Event inEvent) {
        return EventEcAlarm.createEventEcAlarm(inEvent);
    }

    /** Resolves the alarms of the event: they are removed. */
    public static void resolveEventEcAlarm(@NotNull final Event inEvent) {
        for (EventEcAlarm alarm : new ArrayList<>(inEvent.getEvntEventEcAlarmSet())) {
            HibernateApi.getInstance().delete(alarm);
            inEvent.getEvntEventEcAlarmSet().remove(alarm);
        }
    }

    /** @return the recorded event of the type about the entity, related to the other, with the note; made when there is none */
    public static Event recordServiceEventAfterCheckingForDuplicates(@NotNull final Serviceable inAppliedTo, @Nullable final Object inRelated,
                                                                     @NotNull final EventType inEventType, @Nullable final String inNote) throws BizViolation {
        synchronized (RECORDED) {
            for (Event event : RECORDED) {
                // A listed event counts only if the persistence layer returns that very instance
                // for its key; an equal but different instance does not match.
                if (isSame(event, inAppliedTo, inRelated, inEventType, inNote) && HibernateApi.getInstance().get(Event.class, event.getPrimaryKey()) == event) {
                    return event;
                }
            }
        }
        return record(inAppliedTo, inRelated, inEventType, inNote);
    }

    /** @return the event as above; the position is not kept here */
    public static Event recordServiceEventAfterCheckingForDuplicates(@NotNull final Serviceable inAppliedTo, @Nullable final Object inRelated,
                                                                     @NotNull final EventType inEventType, @Nullable final LocPosition inPosition,
                                                                     @Nullable final String inNote) throws BizViolation {
        return recordServiceEventAfterCheckingForDuplicates(inAppliedTo, inRelated, inEventType, inNote);
    }

    /** @return the event as above; the alarm priority is not kept here */
    public static Event recordServiceEventAfterCheckingForDuplicates(@NotNull final Serviceable inAppliedTo, @Nullable final Object inRelated,
                                                                     @NotNull final EventType inEventType, @Nullable final EcAlarmPriorityEnum inPriority,
                                                                     @Nullable final String inNote) throws BizViolation {
        return recordServiceEventAfterCheckingForDuplicates(inAppliedTo, inRelated, inEventType, inNote);
    }

    /** @return a new event of the type about the unit, related to the instruction; the position is not kept here */
    public static Event recordServiceEventForUnitException(@NotNull final Unit inUnit, @Nullable final WorkInstruction inWi,
                                                           @NotNull final EventType inEventType, @Nullable final LocPosition inPosition,
                                                           @Nullable final String inNote) {
        return record(inUnit, inWi, inEventType, inNote);
    }

    /** @return a new event of the type about the unit to be determined, related to the instruction; the position is not kept here */
    public static Event recordServiceEventForTbduException(@NotNull final TbdUnit inTbdUnit, @Nullable final WorkInstruction inWi,
                                                           @NotNull final EventType inEventType, @Nullable final LocPosition inPosition,
                                                           @Nullable final String inNote) {
        Event event = newEvent(inWi, inEventType, inNote);
        event.setEvntAppliedToPrimaryKey(inTbdUnit.getTbduGkey());
        return store(event);
    }

    /** @return a new event of the type about the CHE, related to the other entity */
    public static Event recordServiceEventOnCheException(@NotNull final Serviceable inChe, @Nullable final Object inRelated,
                                                         @NotNull final EventType inEventType, @Nullable final String inNote) throws BizViolation {
        return record(inChe, inRelated, inEventType, inNote);
    }

    private static Event record(final Serviceable inAppliedTo, final Object inRelated, final EventType inEventType, final String inNote) {
        Event event = newEvent(inRelated, inEventType, inNote);
        event.setEvntAppliedToClass(inAppliedTo.getLogicalEntityType());
        Serializable key = inAppliedTo.getPrimaryKey();
        // A key that is not a Long is stored as null, and isSame then compares null with the
        // original key, so such events are never returned as duplicates.
        event.setEvntAppliedToPrimaryKey(key instanceof Long ? (Long) key : null);
        return store(event);
    }

    private static Event newEvent(final Object inRelated, final EventType inEventType, final String inNote) {
        Event event = new Event();
        event.setEvntEventType(inEventType);
        event.setEvntAppliedDate(new Date());
        event.setEvntNote(inNote);
        if (inRelated instanceof Entity) {
            Serializable key = ((Entity) inRelated).getPrimaryKey();
            event.setEvntRelatedEntityGkey(key instanceof Long ? (Long) key : null);
            event.setEvntRelatedEntityClass(inRelated.getClass().getSimpleName());
        }
        return event;
    }

    private static Event store(final Event inEvent) {
        HibernateApi.getInstance().save(inEvent);
        synchronized (RECORDED) {
            RECORDED.add(inEvent);
        }
        return inEvent;
    }

    private static boolean isSame(final Event inEvent, final Serviceable inAppliedTo, final Object inRelated, final EventType inEventType,
                                  final String inNote) {
        Serializable relatedKey = inRelated instanceof Entity ? ((Entity) inRelated).getPrimaryKey() : null;
        return inEvent.getEvntEventType() == inEventType
                && Objects.equals(inEvent.getEvntAppliedToClass(), inAppliedTo.getLogicalEntityType())
                && Objects.equals(inEvent.getEvntAppliedToPrimaryKey(), inAppliedTo.getPrimaryKey())
                && Objects.equals(inEvent.getEvntRelatedEntityGkey(), relatedKey)
                && Objects.equals(inEvent.getEvntNote(), inNote);
    }
}
