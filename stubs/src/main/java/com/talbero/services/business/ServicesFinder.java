package com.talbero.services.business;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Stand-in for the host platform's services finder bean: events are read from the persistence stand-in. */
public class ServicesFinder implements IServicesFinder {

    @NotNull
    @Override
    public List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull final String inRelatedEntityClass,
                                                              @Nullable final Serializable inRelatedEntityGkey,
                                                              @NotNull final EventType inEventType) {
        DomainQuery dq = relatedEventsQuery(inRelatedEntityClass, inRelatedEntityGkey, inEventType)
                .addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
    }

    @NotNull
    @Override
    public List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull final String inAppliedToEntityName, @Nullable final Serializable inAppliedToGkey,
                                                              @NotNull final String inRelatedEntityClass,
                                                              @Nullable final Serializable inRelatedEntityGkey, @NotNull final EventType inEventType) {
        List<Event> found = new ArrayList<>();
        for (Event event : findUnacknowledgedEventByRelatedEntity(inRelatedEntityClass, inRelatedEntityGkey, inEventType)) {
            if (Objects.equals(event.getEvntAppliedToPrimaryKey(), inAppliedToGkey)) {
                found.add(event);
            }
        }
        return found;
    }

    @NotNull
    @Override
    public List<Event> findUnacknowledgedEventByRelatedEntity(@NotNull final String inRelatedEntityClass, @Nullable final Serializable inRelatedEntityGkey,
                                                              @NotNull final List<Long> inEventTypeGkeys) {
        List<Event> found = new ArrayList<>();
        for (Long eventTypeGkey : inEventTypeGkeys) {
            EventType eventType = EventType.hydrate(eventTypeGkey);
            if (eventType != null) {
                found.addAll(findUnacknowledgedEventByRelatedEntity(inRelatedEntityClass, inRelatedEntityGkey, eventType));
            }
        }
        return found;
    }

    @NotNull
    @Override
    public List<Event> findServiceEventsByRelatedEntity(@NotNull final Entity inRelatedEntity, @NotNull final IEventType inEventType) {
        DomainQuery dq = relatedEventsQuery(inRelatedEntity.getEntityName(), inRelatedEntity.getPrimaryKey(), EventType.resolveIEventType(inEventType));
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
    }

    /** @return whether an unacknowledged event of the type has the given entity as its related entity */
    public boolean doesUnacknowledgedEventByRelatedEntityExist(@NotNull final Entity inRelatedEntity, @NotNull final IEventType inEventType) {
        return !findUnacknowledgedEventByRelatedEntity(inRelatedEntity.getEntityName(), inRelatedEntity.getPrimaryKey(),
                                                       EventType.resolveIEventType(inEventType)).isEmpty();
    }

    /**
     * @return the events of one of the types recorded against the entity whose related entity is one of the given ones
     * (entity class and key); only unacknowledged ones when so asked
     */
    @NotNull
    public List<Event> findEventsWithRelatedEntities(@NotNull final Serviceable inAppliedTo, @NotNull final Map<Class, Long> inRelatedEntities,
                                                     @NotNull final List<EventType> inEventTypes, final boolean inUnacknowledgedOnly) {
        DomainQuery dq = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inAppliedTo.getLogicalEntityType()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inAppliedTo.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.in(ServicesField.EVNT_EVENT_TYPE, inEventTypes));
        if (inUnacknowledgedOnly) {
            dq.addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
        }
        List<Event> found = new ArrayList<>();
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(dq)) {
            Event event = (Event) candidate;
            for (Map.Entry<Class, Long> related : inRelatedEntities.entrySet()) {
                if (related.getKey().getSimpleName().equals(event.getEvntRelatedEntityClass())
                    && Objects.equals(related.getValue(), event.getEvntRelatedEntityGkey())) {
                    found.add(event);
                    break;
                }
            }
        }
        return found;
    }

    private static DomainQuery relatedEventsQuery(final String inRelatedEntityClass, final Serializable inRelatedEntityGkey,
                                                  final EventType inEventType) {
        return QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, inEventType))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, inRelatedEntityClass))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, inRelatedEntityGkey));
    }
}
