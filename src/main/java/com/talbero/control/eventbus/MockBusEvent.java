/*
 * Builds a bus event from an event type, an entity class name, an optional user context and
 * metafield/value pairs, all held in one ValueObject. Field, primary key and entity name queries
 * are passed to that ValueObject, and each instance is given its own random event id.
 */
package com.talbero.control.eventbus;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test helper class for implementing mock bus events.
 */


public class MockBusEvent implements IBusEvent {

    /**
     * Leaves the user context null, so getUserContext logs a warning and returns null.
     */
    public MockBusEvent(@NotNull BusEventTypeEnum inBusEventTypeEnum,
                        @NotNull String inEntityClassName, @NotNull MetafieldValuePair... inMetafieldValuePairs) {
        this(inBusEventTypeEnum, inEntityClassName, null, inMetafieldValuePairs);
    }

    public MockBusEvent(@NotNull BusEventTypeEnum inBusEventTypeEnum,
                        @NotNull String inEntityClassName, @Nullable UserContext inUserContext,
                        @NotNull MetafieldValuePair... inMetafieldValuePairs) {
        _busEventTypeEnum = inBusEventTypeEnum;
        // A new random UUID string is created per instance, so two events built from identical
        // arguments still have different ids.
        _eventId = UUID.randomUUID().toString();
        _valueObject = new ValueObject(inEntityClassName);
        _userContext = inUserContext;
        // Pairs are applied in order, so a later pair for the same metafield presumably overwrites
        // the earlier value; null entries in the varargs are skipped.
        for (MetafieldValuePair metafieldValuePair : inMetafieldValuePairs) {
            if (metafieldValuePair != null) {
                _valueObject.setFieldValue(metafieldValuePair.getMetafieldId(), metafieldValuePair.getMetafieldValue());
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @NotNull
    public String toString() {
        return toCompactString();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @Nullable
    public UserContext getUserContext() {
        // A null context is allowed here and is returned to the caller, with only a warning
        // logged.
        if (_userContext == null) {
            LOGGER.warn("MockBusEvent is returning a null user context");
        }
        return _userContext;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @NotNull
    public String getEventType() {
        // Returns the enum's name, not its key, and this is the value shown by toString.
        return _busEventTypeEnum.getName();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public String getPrimaryEntityName() {
        return _valueObject.getEntityClassName();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @NotNull
    public String getEventId() {
        return _eventId;
    }

    @Override
    public MetafieldIdList getFields() {
        return _valueObject.getFields();
    }

    public Object getFieldValue(int inIndex) {
        return _valueObject.getFieldValue(inIndex);
    }

    @Nullable
    @Override
    public Object getFieldPriorValue(MetafieldId inMetafieldId) {
        // TODO: we should store both field values and prior values so that both get returned
        return null;
    }

    @Override
    public boolean isFieldPresent(@NotNull MetafieldId inMetafieldId) {
        return _valueObject.isFieldPresent(inMetafieldId);
    }

    @Override
    public Serializable getEntityPrimaryKey() {
        return _valueObject.getEntityPrimaryKey();
    }

    @Override
    public MetafieldId getPrimaryKeyField() {
        return _valueObject.getPrimaryKeyField();
    }

    public int getFieldCount() {
        return _valueObject.getFieldCount();
    }

    @Override
    public Object getFieldValue(@NotNull MetafieldId inMetafieldId) {
        return _valueObject.getFieldValue(inMetafieldId);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public String toCompactString() {
        // Gives the type and primary key, for example DB_ENTITY_CREATED(300); the key is null if
        // no pair set it.
        return getEventType() + "(" + getEntityPrimaryKey() + ")";
    }

    //
    // Private members.
    //

    private final BusEventTypeEnum _busEventTypeEnum;
    private final ValueObject _valueObject;    // field values included in the payload object
    private final String _eventId;             // ID of the event
    /**
     * May be null when the three-argument constructor was used.
     */
    private final UserContext _userContext;    // may be null

    private static final Logger LOGGER = Logger.getLogger(MockBusEvent.class);
}
