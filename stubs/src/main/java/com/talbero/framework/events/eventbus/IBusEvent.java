package com.talbero.framework.events.eventbus;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueMap;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's event-bus event: only what this module calls and implements. */
public interface IBusEvent extends ValueHolder {

    /** Field under which an entity-update event carries the entity's prior values. */
    MetafieldId DB_ENTITY_PRIOR_VAO = MetafieldIdFactory.valueOf("DB_ENTITY_PRIOR_VAO");

    /** @return the user context the event was raised in */
    UserContext getUserContext();

    /** @return the event type key */
    String getEventType();

    /** @return the name of the entity the event is about */
    String getPrimaryEntityName();

    /** @return the event's id */
    String getEventId();

    /** @return the fields the event carries */
    MetafieldIdList getFields();

    /** @return the prior value of a field, read from the prior values the event carries, or null */
    default Object getFieldPriorValue(final MetafieldId inMetafieldId) {
        Object prior = getFieldValue(DB_ENTITY_PRIOR_VAO);
        return prior instanceof ValueMap ? ((ValueMap) prior).getFieldValue(inMetafieldId) : null;
    }

    /** @return whether the event carries the field */
    boolean isFieldPresent(@NotNull MetafieldId inMetafieldId);

    /** @return the primary key of the entity */
    Serializable getEntityPrimaryKey();

    /** @return the entity's primary-key field */
    MetafieldId getPrimaryKeyField();

    /** @return the value of a field, or null */
    Object getFieldValue(@NotNull MetafieldId inMetafieldId);

    /** @return a short description for logs: the event type, entity name and key */
    default String toCompactString() {
        return getEventType() + " " + getPrimaryEntityName() + " " + getEntityPrimaryKey();
    }
}
