package com.talbero.services.business.rules;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.services.ServicesField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's service event type entity: only what this module calls. */
public class EventType extends com.talbero.framework.persistence.HibernatingEntity implements IEventType {

    private static final com.talbero.framework.metafields.MetafieldId EVNTTYPE_ID =
            com.talbero.framework.metafields.MetafieldIdFactory.valueOf("evnttypeId");

    private Long _evnttypeGkey;
    private String _evnttypeId;
    private String _evnttypeDescription;
    private LogicalEntityEnum _evnttypeAppliesTo;
    private String _evnttypeExternalId;
    private Boolean _evnttypeIsNotifiable;
    private LifeCycleStateEnum _lifeCycleState = LifeCycleStateEnum.ACTIVE;

    /** Creates an empty event type. */
    public EventType() {
    }

    /** @return the stored event type with the given key, or null */
    @Nullable
    public static EventType hydrate(final Serializable inPrimaryKey) {
        return HibernateApi.getInstance().get(EventType.class, inPrimaryKey);
    }

    /** @return the stored event type with the given id, or null */
    @Nullable
    public static EventType findEventType(@Nullable final String inId) {
        List found = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("EventType").addDqPredicate(PredicateFactory.eq(EVNTTYPE_ID, inId)));
        return found.isEmpty() ? null : (EventType) found.get(0);
    }

    /**
     * @return the stored event type with the given id; one is created and stored with the given description and entity
     * kind when there is none. The last argument, which this module always leaves null, is not used.
     */
    @NotNull
    public static EventType findOrCreateEventType(@NotNull final String inId, @Nullable final String inDescription,
                                                  @Nullable final LogicalEntityEnum inAppliesTo, @Nullable final Object inUnused) {
        EventType eventType = findEventType(inId);
        if (eventType == null) {
            eventType = new EventType();
            eventType.setEvnttypeId(inId);
            eventType.setEvnttypeDescription(inDescription);
            eventType.setEvnttypeAppliesTo(inAppliesTo);
            HibernateApi.getInstance().save(eventType);
        }
        return eventType;
    }

    /** @return the stored event type with the id of the given one; it is created and stored when there is none */
    @NotNull
    public static EventType resolveIEventType(@NotNull final IEventType inEventType) {
        if (inEventType instanceof EventType) {
            return (EventType) inEventType;
        }
        return findOrCreateEventType(inEventType.getId(), null, null, null);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _evnttypeGkey;
    }

    /** @return the key of this event type */
    public Long getEvnttypeGkey() {
        return _evnttypeGkey;
    }

    /** Sets the key of this event type. */
    public void setEvnttypeGkey(final Long inEvnttypeGkey) {
        _evnttypeGkey = inEvnttypeGkey;
    }

    /** @return the id of this event type */
    public String getEvnttypeId() {
        return _evnttypeId;
    }

    /** Sets the id of this event type. */
    public void setEvnttypeId(final String inEvnttypeId) {
        _evnttypeId = inEvnttypeId;
    }

    @Override
    public String getId() {
        return _evnttypeId;
    }

    /** Sets the description of this event type. */
    public void setEvnttypeDescription(final String inEvnttypeDescription) {
        _evnttypeDescription = inEvnttypeDescription;
    }

    /** @return the description of this event type */
    public String getDescription() {
        return _evnttypeDescription;
    }

    /** Sets the kind of entity this event type applies to. */
    public void setEvnttypeAppliesTo(final LogicalEntityEnum inEvnttypeAppliesTo) {
        _evnttypeAppliesTo = inEvnttypeAppliesTo;
    }

    /** @return the external id of this event type */
    public String getEvnttypeExternalId() {
        return _evnttypeExternalId;
    }

    /** @return whether events of this type raise notices */
    public Boolean getEvnttypeIsNotifiable() {
        return _evnttypeIsNotifiable;
    }

    /** Sets whether events of this type raise notices. */
    public void setEvnttypeIsNotifiable(final Boolean inEvnttypeIsNotifiable) {
        _evnttypeIsNotifiable = inEvnttypeIsNotifiable;
    }

    /** @return the life cycle state of this event type */
    public LifeCycleStateEnum getLifeCycleState() {
        return _lifeCycleState;
    }

    /** Sets the life cycle state of this event type. */
    public void setLifeCycleState(final LifeCycleStateEnum inLifeCycleState) {
        _lifeCycleState = inLifeCycleState;
    }
}
