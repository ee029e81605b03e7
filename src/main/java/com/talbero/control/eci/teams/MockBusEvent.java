/*
 * Implements IBusEvent over a ValueObject filled from metafield/value pairs given at construction.
 * Field and key queries are delegated to that object, the event type is the enum's name, and the
 * user context is always null.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bus event backed by a value object built from metafield/value pairs.
 * 
 *
 */
public class MockBusEvent implements IBusEvent {

	private final BusEventTypeEnum _busEventTypeEnum;
	private final ValueObject _valueObject;
	private final String _eventId;
	
	public MockBusEvent(@NotNull BusEventTypeEnum inBusEventTypeEnum, @NotNull String inEntityClassName, @NotNull MetafieldValuePair ... inMetafieldValuePairs) {
		_busEventTypeEnum = inBusEventTypeEnum;
		// The id is the decimal string of a random double scaled by Long.MAX_VALUE; for example, a
		// random value of 0.5 gives a string in exponent form such as 4.611686018427388E18.
		_eventId = String.valueOf(Math.random() * Long.MAX_VALUE);
		_valueObject = new ValueObject(inEntityClassName);
		
		// Pairs are applied in the order given; with no pairs, the event has the entity class name
		// but no fields.
		for(MetafieldValuePair metafieldValuePair : inMetafieldValuePairs) {
			_valueObject.setFieldValue(metafieldValuePair.getMetafieldId(), metafieldValuePair.getMetafieldValue());
		}
	}
	
	@Override
	@Nullable
	public UserContext getUserContext() {
		// The event carries no user context, so anything calling this gets null.
		return null;
	}

	@Override
	@NotNull
	public String getEventType() {
		return _busEventTypeEnum.getName();
	}

	@Override
	public String getPrimaryEntityName() {
		return _valueObject.getEntityClassName();
	}

	@Override
	@NotNull
	public String getEventId() {
		return _eventId;
	}

	@Override
	public MetafieldIdList getFields() {
		return _valueObject.getFields();
	}

	/**
	 * Index-based lookup is an extra accessor, not part of the IBusEvent overrides, and reads by
	 * position in the value object.
	 */
	public Object getFieldValue(int inIndex) {
		return _valueObject.getFieldValue(inIndex);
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
}
