/*
 * Answers event lookups by building Event domain queries with QueryUtils and PredicateFactory,
 * running them through HibernateApi, and then filtering or picking among the results in Java. The
 * related-entity lookups share relatedEventsQuery, which matches on type, related entity name and
 * key. The overload that takes an applied-to key calls the three-argument one and keeps only
 * events with that key. The overload that takes type keys hydrates each key, skips keys that give
 * null, and merges the results for each type. The latest-event lookup keeps the event with the
 * later applied date, prefers a dated event over an undated one, and otherwise takes the larger
 * key.
 */
package com.talbero.services.business;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.KeyValuePair;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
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

    @Nullable
    @Override
    public Event findLatestEventAppliedToEntity(@NotNull final Serviceable inAppliedTo, @NotNull final IEventType inEventType) {
        DomainQuery dq = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inAppliedTo.getLogicalEntityType()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inAppliedTo.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, EventType.resolveIEventType(inEventType)));
        Event latest = null;
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(dq)) {
            Event event = (Event) candidate;
            if (latest == null || isLater(event, latest)) {
                latest = event;
            }
        }
        return latest;
    }

    @NotNull
    @Override
    public DomainQuery findUnacknowledgedEventsByPrimaryEntityDq(@NotNull final String inAppliedToClassKey, @Nullable final Serializable inAppliedToGkey,
                                                                 @NotNull final EventType inEventType) {
        return QueryUtils.createDomainQuery("Event")
                .addDqPredicate(new AppliedToClassKeyPredicate(inAppliedToClassKey))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inAppliedToGkey))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, inEventType))
                .addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
    }

    /** @return whether the first event was applied after the second (by applied date, then by key) */
    private static boolean isLater(@NotNull final Event inFirst, @NotNull final Event inSecond) {
        Date first = inFirst.getEvntAppliedDate();
        Date second = inSecond.getEvntAppliedDate();
        if (first != null && second != null && !first.equals(second)) {
            return first.after(second);
        }
        if (first != null && second == null) {
            return true;
        }
        if (first == null && second != null) {
            return false;
        }
        Long firstKey = inFirst.getEvntGkey();
        Long secondKey = inSecond.getEvntGkey();
        return firstKey != null && (secondKey == null || firstKey > secondKey);
    }

    private static DomainQuery relatedEventsQuery(final String inRelatedEntityClass, final Serializable inRelatedEntityGkey,
                                                  final EventType inEventType) {
        return QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, inEventType))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, inRelatedEntityClass))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, inRelatedEntityGkey));
    }

    /** Holds for the events recorded against an entity whose class has the given key. */
    private static final class AppliedToClassKeyPredicate implements PredicateIntf {

        private final String _classKey;

        AppliedToClassKeyPredicate(@NotNull final String inClassKey) {
            _classKey = inClassKey;
        }

        @NotNull
        @Override
        public KeyValuePair[] getFieldValues() {
            return new KeyValuePair[]{new KeyValuePair(ServicesField.EVNT_APPLIED_TO_CLASS, _classKey)};
        }

        @NotNull
        @Override
        public String toHqlString(@NotNull final String inAlias) {
            return inAlias + "." + ServicesField.EVNT_APPLIED_TO_CLASS.getQualifiedId() + " = ?";
        }

        @Override
        public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
            Object value = inValueSource.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
            return value instanceof AtomizedEnum ? _classKey.equals(((AtomizedEnum) value).getKey()) : _classKey.equals(value);
        }
    }
}
