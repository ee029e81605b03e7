package com.talbero.services.business.event;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.ValueObject;
import com.talbero.services.business.rules.EventType;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's service event entity: only what this module calls. */
public class Event extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _evntGkey;
    private EventType _evntEventType;
    private Date _evntAppliedDate;
    private String _evntAppliedBy;
    private LogicalEntityEnum _evntAppliedToClass;
    private Long _evntAppliedToPrimaryKey;
    private String _evntAppliedToNaturalKey;
    private Long _evntRelatedEntityGkey;
    private String _evntRelatedEntityClass;
    private String _evntRelatedEntityId;
    private String _evntNote;
    private Complex _evntComplex;
    private Serializable _evntYard;
    private Date _evntAcknowledged;
    private String _evntAcknowledgedBy;
    private Set<EventFieldChange> _evntFieldChanges = new HashSet<>();
    private Set<EventEcAlarm> _evntEventEcAlarmSet = new HashSet<>();

    /** Creates an empty event. */
    public Event() {
    }

    /** @return the stored event with the given key, or null */
    @Nullable
    public static Event hydrate(final Serializable inPrimaryKey) {
        return HibernateApi.getInstance().get(Event.class, inPrimaryKey);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _evntGkey;
    }

    /** @return the key of this event */
    public Long getEvntGkey() {
        return _evntGkey;
    }

    /** Sets the key of this event. */
    public void setEvntGkey(final Long inEvntGkey) {
        _evntGkey = inEvntGkey;
    }

    /** Sets the key of this event. */
    public void updateEvntGkey(final Long inEvntGkey) {
        _evntGkey = inEvntGkey;
    }

    /** @return the key of this event */
    public Serializable getEventGKey() {
        return _evntGkey;
    }

    /** @return the type of this event */
    public EventType getEvntEventType() {
        return _evntEventType;
    }

    /** Sets the type of this event. */
    public void setEvntEventType(final EventType inEvntEventType) {
        _evntEventType = inEvntEventType;
    }

    /** Sets the type of this event. */
    public void updateEvntEventType(final EventType inEvntEventType) {
        _evntEventType = inEvntEventType;
    }

    /** @return the id of the type of this event, or null without a type */
    @Nullable
    public String getEventTypeId() {
        return _evntEventType == null ? null : _evntEventType.getId();
    }

    /** @return the external id of the type of this event, or null without a type */
    @Nullable
    public String getEventTypeExternalId() {
        return _evntEventType == null ? null : _evntEventType.getEvnttypeExternalId();
    }

    /** @return when the event was applied */
    public Date getEvntAppliedDate() {
        return _evntAppliedDate;
    }

    /** Sets when the event was applied. */
    public void setEvntAppliedDate(final Date inEvntAppliedDate) {
        _evntAppliedDate = inEvntAppliedDate;
    }

    /** Sets when the event was applied. */
    public void updateEvenApplied(final Date inEvntAppliedDate) {
        _evntAppliedDate = inEvntAppliedDate;
    }

    /** @return when the event was applied */
    public Date getEventTime() {
        return _evntAppliedDate;
    }

    /** @return who applied the event */
    public String getEvntAppliedBy() {
        return _evntAppliedBy;
    }

    /** Sets who applied the event. */
    public void setEvntAppliedBy(final String inEvntAppliedBy) {
        _evntAppliedBy = inEvntAppliedBy;
    }

    /** Sets who applied the event. */
    public void updateEvntAppliedBy(final String inEvntAppliedBy) {
        _evntAppliedBy = inEvntAppliedBy;
    }

    /** @return the kind of entity the event is applied to */
    public LogicalEntityEnum getEvntAppliedToClass() {
        return _evntAppliedToClass;
    }

    /** Sets the kind of entity the event is applied to. */
    public void setEvntAppliedToClass(final LogicalEntityEnum inEvntAppliedToClass) {
        _evntAppliedToClass = inEvntAppliedToClass;
    }

    /** Sets the kind of entity the event is applied to. */
    public void updateEvntAppliedToClass(final LogicalEntityEnum inEvntAppliedToClass) {
        _evntAppliedToClass = inEvntAppliedToClass;
    }

    /** @return the kind of entity the event is applied to */
    public LogicalEntityEnum getEventAppliedToClass() {
        return _evntAppliedToClass;
    }

    /** @return the key of the entity the event is applied to */
    public Long getEvntAppliedToPrimaryKey() {
        return _evntAppliedToPrimaryKey;
    }

    /** Sets the key of the entity the event is applied to. */
    public void setEvntAppliedToPrimaryKey(final Long inEvntAppliedToPrimaryKey) {
        _evntAppliedToPrimaryKey = inEvntAppliedToPrimaryKey;
    }

    /** Sets the key of the entity the event is applied to. */
    public void updateEvntAppliedToPrimaryKey(final Long inEvntAppliedToPrimaryKey) {
        _evntAppliedToPrimaryKey = inEvntAppliedToPrimaryKey;
    }

    /** @return the key of the entity the event is applied to */
    public Serializable getEventAppliedToGkey() {
        return _evntAppliedToPrimaryKey;
    }

    /** @return the natural key of the entity the event is applied to */
    public String getEvntAppliedToNaturalKey() {
        return _evntAppliedToNaturalKey;
    }

    /** Sets the natural key of the entity the event is applied to. */
    public void setEvntAppliedToNaturalKey(final String inEvntAppliedToNaturalKey) {
        _evntAppliedToNaturalKey = inEvntAppliedToNaturalKey;
    }

    /** Sets the natural key of the entity the event is applied to. */
    public void updateEvntAppliedToNaturalKey(final String inEvntAppliedToNaturalKey) {
        _evntAppliedToNaturalKey = inEvntAppliedToNaturalKey;
    }

    /** @return the natural key of the entity the event is applied to */
    public String getEventAppliedToNaturalKey() {
        return _evntAppliedToNaturalKey;
    }

    /** @return the key of the related entity */
    public Long getEvntRelatedEntityGkey() {
        return _evntRelatedEntityGkey;
    }

    /** Sets the key of the related entity. */
    public void setEvntRelatedEntityGkey(final Long inEvntRelatedEntityGkey) {
        _evntRelatedEntityGkey = inEvntRelatedEntityGkey;
    }

    /** Sets the key of the related entity. */
    public void updateEvntRelatedEntityGkey(final Long inEvntRelatedEntityGkey) {
        _evntRelatedEntityGkey = inEvntRelatedEntityGkey;
    }

    /** @return the entity name of the related entity */
    public String getEvntRelatedEntityClass() {
        return _evntRelatedEntityClass;
    }

    /** Sets the entity name of the related entity. */
    public void setEvntRelatedEntityClass(final String inEvntRelatedEntityClass) {
        _evntRelatedEntityClass = inEvntRelatedEntityClass;
    }

    /** Sets the entity name of the related entity. */
    public void updateEvntRelatedEntityClass(final String inEvntRelatedEntityClass) {
        _evntRelatedEntityClass = inEvntRelatedEntityClass;
    }

    /** @return the id of the related entity */
    public String getEvntRelatedEntityId() {
        return _evntRelatedEntityId;
    }

    /** Sets the id of the related entity. */
    public void setEvntRelatedEntityId(final String inEvntRelatedEntityId) {
        _evntRelatedEntityId = inEvntRelatedEntityId;
    }

    /** @return the note of this event */
    public String getEvntNote() {
        return _evntNote;
    }

    /** Sets the note of this event. */
    public void setEvntNote(final String inEvntNote) {
        _evntNote = inEvntNote;
    }

    /** @return the note of this event */
    public String getEventNote() {
        return _evntNote;
    }

    /** @return the complex of this event */
    public Complex getEvntComplex() {
        return _evntComplex;
    }

    /** Sets the complex of this event. */
    public void setEvntComplex(final Complex inEvntComplex) {
        _evntComplex = inEvntComplex;
    }

    /** Sets the complex of this event. */
    public void updateEvntComplex(final Complex inEvntComplex) {
        _evntComplex = inEvntComplex;
    }

    /** @return the yard of this event */
    public Serializable getEvntYard() {
        return _evntYard;
    }

    /** Sets the yard of this event. */
    public void setEvntYard(final Serializable inEvntYard) {
        _evntYard = inEvntYard;
    }

    /** @return when the event was acknowledged; null while it is not */
    public Date getEvntAcknowledged() {
        return _evntAcknowledged;
    }

    /** Sets when the event was acknowledged. */
    public void setEvntAcknowledged(final Date inEvntAcknowledged) {
        _evntAcknowledged = inEvntAcknowledged;
    }

    /** @return who acknowledged the event */
    public String getEvntAcknowledgedBy() {
        return _evntAcknowledgedBy;
    }

    /** Sets who acknowledged the event. */
    public void setEvntAcknowledgedBy(final String inEvntAcknowledgedBy) {
        _evntAcknowledgedBy = inEvntAcknowledgedBy;
    }

    /** Acknowledges the event now, by the given user. */
    public void updateEventAcknowledged(final String inAcknowledgedBy) {
        _evntAcknowledged = new Date();
        _evntAcknowledgedBy = inAcknowledgedBy;
    }

    /** @return the field changes of this event */
    public Set<EventFieldChange> getEvntFieldChanges() {
        return _evntFieldChanges;
    }

    /** Sets the field changes of this event. */
    public void setEvntFieldChanges(final Set<EventFieldChange> inEvntFieldChanges) {
        _evntFieldChanges = inEvntFieldChanges;
    }

    /** @return the field changes of this event */
    public Set<EventFieldChange> getFieldChanges() {
        return _evntFieldChanges;
    }

    /** @return the field changes of this event, each as values of the field id, the prior and the new value */
    public List<ValueObject> getEventFieldChanges() {
        List<ValueObject> changes = new ArrayList<>();
        if (_evntFieldChanges != null) {
            for (EventFieldChange change : _evntFieldChanges) {
                ValueObject values = new ValueObject("EventFieldChange");
                values.setFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID, change.getEvntfcMetafieldId());
                values.setFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_PREV_VALUE, change.getEvntfcPrevVal());
                values.setFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE, change.getEvntfcNewVal());
                changes.add(values);
            }
        }
        return changes;
    }

    /** @return the alarms raised for this event */
    public Set<EventEcAlarm> getEvntEventEcAlarmSet() {
        return _evntEventEcAlarmSet;
    }
}
