/*
 * Wraps a persisted entity and keeps its primary key, its entity name and a value source from
 * which field values are read. At construction the value source is the entity itself, and
 * subclasses may swap it with setValueSource. Subclasses may also drop the entity with
 * clearEntity; after that getEntity fails, but getFieldValue and getValue keep working through the
 * value source. The entity field is transient, so after deserialization it is null until setEntity
 * is called, and toString then falls back to class name and gkey.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.google.common.base.Preconditions;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractCachedEntity<T extends HibernatingEntity> implements ICachedEntity<T>, Serializable {
	protected AbstractCachedEntity(T inEntity) {
		_entity = Preconditions.checkNotNull(inEntity);
		_valueSource = _entity;
		// The primary key is cast to Long, so a non-Long key throws ClassCastException here and a
		// null key fails the null check.
		_gkey = Preconditions.checkNotNull((Long) inEntity.getPrimaryKey());
		_entityName = _entity.getEntityName();
	}

	/**
	 * Should be called directly after deserialization. Otherwise this will fail.
	 */
	protected final void setEntity(final T inEntity) {
		// setEntity succeeds only while no entity is held, which is right after deserialization or
		// after clearEntity.
		Preconditions.checkState(_entity == null, "entity already present");
		_entity = Preconditions.checkNotNull(inEntity);
	}

	protected final Long getGkey() {
		return _gkey;
	}

	protected final T getEntity() {
		Preconditions.checkState(_entity != null, "entity is no longer available, use getFieldValue()");
		return _entity;
	}

	protected final void clearEntity() {
		_entity = null;
	}

	protected final void setValueSource(ValueSource inValueSource) {
		_valueSource = Preconditions.checkNotNull(inValueSource);
	}

	@Nullable
	@Override
	public final Object getFieldValue(MetafieldId inMetafieldId) {
		return _valueSource.getFieldValue(inMetafieldId);
	}

	@Override
	public final <S> S getValue(MetafieldId inMetafieldId) {
		// The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
		// caller assigns the result, not inside this method.
		return (S) _valueSource.getFieldValue(inMetafieldId);
	}

	protected final ValueSource getValueSource() {
		return _valueSource;
	}

	@Override
	public String toString() {
		// The field is read once into a local so that the null check and the later use see the
		// same value.
		T entity = _entity;
		if (entity == null) {
			return getClass().getSimpleName() + ":" + _gkey;
		}
		return "Cached" + Objects.toString(entity);
	}

	protected transient T        _entity;
	protected           ValueSource _valueSource;
	protected final     Long        _gkey;
	protected final     String      _entityName;

}
