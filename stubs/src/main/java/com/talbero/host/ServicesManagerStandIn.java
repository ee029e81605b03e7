/*
 * Of the four recordEvent overloads, only the one taking field changes, an applied date and a
 * related entity builds and saves an Event. That overload ignores its quantity, unit and related
 * entity, and stores a primary key that is not a Number as null. Each of its field changes becomes
 * an EventFieldChange linked back to the event. getEventHistory reads those stored events back by
 * the entity's logical type and primary key, and getEventType delegates to
 * EventType.findEventType. The other recordEvent overloads and the hold, permission, allowance and
 * impediment methods throw the UnsupportedOperationException that needsHost builds, naming the
 * method.
 */
package com.talbero.host;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.IImpediment;
import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.ServiceRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's services manager (bean {@code servicesManager}): event types and the events
 * recorded against an entity are looked up in the persistence stand-in's in-memory store, where an event recorded with its field
 * changes and date is stored; the other ways of recording events, applying holds and permissions and judging them follow
 * the host's service rules and fail here, as they need the host platform.
 */
public class ServicesManagerStandIn implements ServicesManager {

    @Override
    public Event recordEvent(@NotNull final IEventType inEventType, @Nullable final String inNote, @Nullable final Double inQuantity,
                             @Nullable final String inQuantityUnit, @Nullable final Date inAppliedDate, @NotNull final Serviceable inAppliedTo,
                             @Nullable final String inAppliedBy, @Nullable final FieldChanges inFieldChanges, @Nullable final Date inPerformedDate,
                             @Nullable final Object inRelatedEntity, @Nullable final Map<MetafieldId, Serializable> inEventFields) {
        throw needsHost("recordEvent");
    }

    /**
     * Records the event in the in-memory store: its type, note, the entity it applies to, its date (now when none is
     * given) and the field changes, their values as text (an entity's as its key).
     */
    @Override
    public Event recordEvent(@NotNull final IEventType inEventType, @Nullable final String inNote, @Nullable final Double inQuantity,
                             @Nullable final String inQuantityUnit, @NotNull final Serviceable inAppliedTo, @Nullable final FieldChanges inFieldChanges,
                             @Nullable final Date inAppliedDate, @Nullable final Object inRelatedEntity) {
        final Event event = new Event();
        event.setEvntEventType(EventType.resolveIEventType(inEventType));
        event.setEvntNote(inNote);
        event.setEvntAppliedToClass(inAppliedTo.getLogicalEntityType());
        event.setEvntAppliedToPrimaryKey(inAppliedTo.getPrimaryKey() instanceof Number ? ((Number) inAppliedTo.getPrimaryKey()).longValue() : null);
        event.setEvntAppliedDate(inAppliedDate == null ? new Date() : inAppliedDate);
        if (inFieldChanges != null) {
            for (FieldChange change : inFieldChanges.getFieldChanges()) {
                final EventFieldChange fieldChange = new EventFieldChange();
                fieldChange.setEvntfcEvent(event);
                fieldChange.setEvntfcMetafieldId(change.getMetafieldId().getFieldId());
                fieldChange.setEvntfcPrevVal(asText(change.getPriorValue()));
                fieldChange.setEvntfcNewVal(asText(change.getNewValue()));
                event.getEvntFieldChanges().add(fieldChange);
            }
        }
        HibernateApi.getInstance().save(event);
        return event;
    }

    @Nullable
    private static String asText(@Nullable final Object inValue) {
        if (inValue == null) {
            return null;
        }
        return String.valueOf(inValue instanceof HibernatingEntity ? ((HibernatingEntity) inValue).getPrimaryKey() : inValue);
    }

    @Override
    public Event recordEvent(@NotNull final IEventType inEventType, @Nullable final String inNote, @Nullable final Double inQuantity,
                             @Nullable final String inQuantityUnit, @NotNull final Serviceable inAppliedTo,
                             @Nullable final Map<MetafieldId, Serializable> inEventFields) {
        throw needsHost("recordEvent");
    }

    @Override
    public Event recordEvent(@NotNull final IEventType inEventType, @Nullable final String inNote, @Nullable final Double inQuantity,
                             @Nullable final String inQuantityUnit, @NotNull final Serviceable inAppliedTo, @Nullable final FieldChanges inFieldChanges) {
        throw needsHost("recordEvent");
    }

    @Override
    public Serializable applyHold(@NotNull final String inFlagTypeId, @NotNull final Serviceable inEntity, @Nullable final Object inReference,
                                  @Nullable final Object inSecondEntity, @Nullable final String inNote) {
        throw needsHost("applyHold");
    }

    @Override
    public Serializable applyHold(@NotNull final String inFlagTypeId, @NotNull final Serviceable inEntity, @Nullable final Object inReference,
                                  @Nullable final Object inSecondEntity, final boolean inFlag) {
        throw needsHost("applyHold");
    }

    @Override
    public Serializable applyPermission(@NotNull final String inFlagTypeId, @NotNull final Serviceable inEntity, @Nullable final Object inReference,
                                        @Nullable final Object inSecondEntity, @Nullable final String inNote) {
        throw needsHost("applyPermission");
    }

    @Override
    public Serializable applyPermission(@NotNull final String inFlagTypeId, @NotNull final Serviceable inEntity, @Nullable final Object inReference,
                                        @Nullable final Object inSecondEntity, final boolean inFlag) {
        throw needsHost("applyPermission");
    }

    @Override
    public boolean isEventAllowed(@NotNull final IEventType inEventType, @NotNull final Serviceable inEntity) {
        throw needsHost("isEventAllowed");
    }

    @Override
    @Nullable
    public BizViolation verifyEventAllowed(@NotNull final IEventType inEventType, @NotNull final Serviceable inEntity) {
        throw needsHost("verifyEventAllowed");
    }

    /** @return the stored events applied to the entity, oldest first */
    @Override
    public List getEventHistory(@NotNull final Serviceable inEntity) {
        return HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("Event")
                        .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_CLASS, inEntity.getLogicalEntityType()))
                        .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, inEntity.getPrimaryKey()))
                        .addDqOrdering(Ordering.asc(ServicesField.EVNT_APPLIED_DATE)));
    }

    /** @return the stored event type with the id, or null */
    @Override
    @Nullable
    public IEventType getEventType(@NotNull final String inEventTypeId) {
        return EventType.findEventType(inEventTypeId);
    }

    @Override
    public Collection<IImpediment> getImpedimentsForEntity(@NotNull final Serviceable inEntity, @NotNull final Collection<ServiceRule> inServiceRules,
                                                           final boolean inIncludeInactive) {
        throw needsHost("getImpedimentsForEntity");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
