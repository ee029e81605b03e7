package com.talbero.argo.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.ServiceRule;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's services manager (events, holds, permissions): only what this module calls. */
public interface ServicesManager {
    /** Records an event of the type against the entity; returns the event. */
    Event recordEvent(@NotNull IEventType inEventType, @Nullable String inNote, @Nullable Double inQuantity, @Nullable String inQuantityUnit,
                      @Nullable Date inAppliedDate, @NotNull Serviceable inAppliedTo, @Nullable String inAppliedBy, @Nullable FieldChanges inFieldChanges,
                      @Nullable Date inPerformedDate, @Nullable Object inRelatedEntity, @Nullable Map<MetafieldId, Serializable> inEventFields)
            throws BizViolation;

    /** Records an event of the type against the entity, with field changes, time and related entity; returns the event. */
    Event recordEvent(@NotNull IEventType inEventType, @Nullable String inNote, @Nullable Double inQuantity, @Nullable String inQuantityUnit,
                      @NotNull Serviceable inAppliedTo, @Nullable FieldChanges inFieldChanges, @Nullable Date inAppliedDate, @Nullable Object inRelatedEntity)
            throws BizViolation;

    /** Records an event of the type against the entity, with extra event fields; returns the event. */
    Event recordEvent(@NotNull IEventType inEventType, @Nullable String inNote, @Nullable Double inQuantity, @Nullable String inQuantityUnit,
                      @NotNull Serviceable inAppliedTo, @Nullable Map<MetafieldId, Serializable> inEventFields)
            throws BizViolation;

    /** Records an event of the type against the entity, with field changes; returns the event. */
    Event recordEvent(@NotNull IEventType inEventType, @Nullable String inNote, @Nullable Double inQuantity, @Nullable String inQuantityUnit,
                      @NotNull Serviceable inAppliedTo, @Nullable FieldChanges inFieldChanges)
            throws BizViolation;

    /** Applies a hold of the flag type to the entity; returns the flag's key. */
    Serializable applyHold(@NotNull String inFlagTypeId, @NotNull Serviceable inEntity, @Nullable Object inReference, @Nullable Object inSecondEntity,
                           @Nullable String inNote) throws BizViolation;

    /** Applies a hold of the flag type to the entity; returns the flag's key. */
    Serializable applyHold(@NotNull String inFlagTypeId, @NotNull Serviceable inEntity, @Nullable Object inReference, @Nullable Object inSecondEntity,
                           boolean inFlag) throws BizViolation;

    /** Grants a permission of the flag type to the entity; returns the flag's key. */
    Serializable applyPermission(@NotNull String inFlagTypeId, @NotNull Serviceable inEntity, @Nullable Object inReference, @Nullable Object inSecondEntity,
                                 @Nullable String inNote) throws BizViolation;

    /** Grants a permission of the flag type to the entity; returns the flag's key. */
    Serializable applyPermission(@NotNull String inFlagTypeId, @NotNull Serviceable inEntity, @Nullable Object inReference, @Nullable Object inSecondEntity,
                                 boolean inFlag) throws BizViolation;

    /** Whether no hold blocks the event for the entity. */
    boolean isEventAllowed(@NotNull IEventType inEventType, @NotNull Serviceable inEntity);

    /** The violation that blocks the event for the entity; null when allowed. */
    @Nullable
    BizViolation verifyEventAllowed(@NotNull IEventType inEventType, @NotNull Serviceable inEntity);

    /** The events recorded against the entity. */
    List getEventHistory(@NotNull Serviceable inEntity);

    /** The event type with the id. */
    @Nullable
    IEventType getEventType(@NotNull String inEventTypeId);

    /** The holds and permissions of the rules on the entity. */
    Collection<IImpediment> getImpedimentsForEntity(@NotNull Serviceable inEntity, @NotNull Collection<ServiceRule> inServiceRules, boolean inIncludeInactive);
}
