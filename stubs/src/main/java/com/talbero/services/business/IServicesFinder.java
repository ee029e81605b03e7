package com.talbero.services.business;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's services finder: only what this module calls. */
public interface IServicesFinder {

    /** @return the unacknowledged events of the type whose related entity is the named entity with the given key */
    @NotNull
    List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull String inRelatedEntityClass, @Nullable Serializable inRelatedEntityGkey,
                                                       @NotNull EventType inEventType);

    /**
     * @return the unacknowledged events of the type applied to the entity with the given key whose related entity is
     * the named entity with the given key (keys are unique across entities, so the applied-to entity name is not read)
     */
    @NotNull
    List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull String inAppliedToEntityName, @Nullable Serializable inAppliedToGkey,
                                                       @NotNull String inRelatedEntityClass, @Nullable Serializable inRelatedEntityGkey,
                                                       @NotNull EventType inEventType);

    /** @return the unacknowledged events of one of the types with the keys whose related entity is the named entity with the given key */
    @NotNull
    List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull String inRelatedEntityClass, @Nullable Serializable inRelatedEntityGkey,
                                                       @NotNull List<Long> inEventTypeGkeys);

    /** @return the events of the type whose related entity is the given entity */
    @NotNull
    List<Event> findServiceEventsByRelatedEntity(@NotNull Entity inRelatedEntity, @NotNull IEventType inEventType);

    /** @return the latest event of the type recorded against the entity, or null */
    @Nullable
    Event findLatestEventAppliedToEntity(@NotNull Serviceable inAppliedTo, @NotNull IEventType inEventType);

    /** @return a query of the unacknowledged events of the type recorded against the entity of the class (its key) and key */
    @NotNull
    DomainQuery findUnacknowledgedEventsByPrimaryEntityDq(@NotNull String inAppliedToClassKey, @Nullable Serializable inAppliedToGkey,
                                                          @NotNull EventType inEventType);
}
