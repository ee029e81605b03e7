package com.talbero.services.business.event;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the host platform's event manager bean: events are read from the persistence stand-in. */
public class EventManagerPea implements EventManager {

    @Nullable
    @Override
    public Event getFirstEventByType(@NotNull final EventType inEventType, @NotNull final Serviceable inEntity) {
        List<Event> events = getEventHistory(inEventType, inEntity);
        return events.isEmpty() ? null : events.get(0);
    }

    @Nullable
    @Override
    public Event getMostRecentEventByType(@NotNull final EventType inEventType, @NotNull final Serviceable inEntity) {
        List<Event> events = getEventHistory(inEventType, inEntity);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Nullable
    @Override
    public Event getMostRecentEventByTypeFasterVersion(@NotNull final EventType inEventType, @NotNull final Serviceable inEntity) {
        return getMostRecentEventByType(inEventType, inEntity);
    }

    @NotNull
    @Override
    public List<Event> getEventHistory(@NotNull final EventType inEventType, @NotNull final Serviceable inEntity) {
        DomainQuery dq = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, inEventType))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inEntity.getLogicalEntityType()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inEntity.getPrimaryKey()));
        List<Event> events = new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
        events.sort(Comparator.comparing(Event::getEvntAppliedDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                            .thenComparing(Event::getEvntGkey, Comparator.nullsFirst(Comparator.naturalOrder())));
        return events;
    }
}
