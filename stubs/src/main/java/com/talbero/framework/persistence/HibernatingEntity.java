package com.talbero.framework.persistence;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.persistence.uniqueness.IEntityUniquenessAware;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host platform's persisted-entity base class: only what this module calls.
 * Field access by metafield id goes to the entity's bean property of the same name (a compound id
 * follows the path of properties).
 */
public abstract class HibernatingEntity implements Entity, ValueSource {

    private static final PropertyKey NOT_UNIQUE = new PropertyKeyImpl("ENTITY_NOT_UNIQUE", "another {0} has the same {1}");

    @Override
    public abstract Serializable getPrimaryKey();

    /** @return the entity name: the simple class name */
    @Override
    public String getEntityName() {
        return getClass().getSimpleName();
    }

    /** @return a key that a person reads: the entity name and primary key */
    public String getHumanReadableKey() {
        return getEntityName() + ":" + getPrimaryKey();
    }

    /** @return the value of the given field (null along a path that meets a null) */
    @Nullable
    @Override
    public Object getFieldValue(@NotNull final MetafieldId inMetafieldId) {
        Object target = this;
        for (String name : inMetafieldId.getQualifiedId().split("\\.")) {
            if (target == null) {
                return null;
            }
            target = invoke(findProperty(target.getClass(), name).getReadMethod(), target);
        }
        return target;
    }

    /** @return the value of the given field */
    @Nullable
    public Object getField(@NotNull final MetafieldId inMetafieldId) {
        return getFieldValue(inMetafieldId);
    }

    /** @return the values of the given fields, with this entity's name and primary key */
    @NotNull
    @Override
    public ValueObject getValueObject(@NotNull final MetafieldIdList inFields) {
        ValueObject values = new ValueObject(getEntityName());
        values.setEntityPrimaryKey(getPrimaryKey());
        for (MetafieldId field : inFields) {
            values.setFieldValue(field, getFieldValue(field));
        }
        return values;
    }

    /** @return the value of the given field as a Long */
    @Nullable
    public Long getFieldLong(@NotNull final MetafieldId inMetafieldId) {
        Object value = getFieldValue(inMetafieldId);
        return value == null ? null : ((Number) value).longValue();
    }

    /** @return the value of the given field as a String */
    @Nullable
    public String getFieldString(@NotNull final MetafieldId inMetafieldId) {
        Object value = getFieldValue(inMetafieldId);
        return value == null ? null : value.toString();
    }

    /** Sets the given field of this entity. */
    @Override
    public void setFieldValue(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inValue) {
        String path = inMetafieldId.getQualifiedId();
        int dot = path.lastIndexOf('.');
        Object target = this;
        if (dot >= 0) {
            for (String name : path.substring(0, dot).split("\\.")) {
                target = invoke(findProperty(target.getClass(), name).getReadMethod(), target);
                if (target == null) {
                    throw BizFailure.create("no value along the path " + path);
                }
            }
        }
        Method setter = findWriteMethod(target.getClass(), path.substring(dot + 1));
        Object value = inValue;
        Class<?> type = setter == null ? null : setter.getParameterTypes()[0];
        if (value instanceof String && (type == Long.class || type == Double.class)) {
            // a number field takes its value's text, as an event's field change records it
            value = type == Long.class ? (Object) Long.valueOf((String) value) : Double.valueOf((String) value);
        }
        invoke(setter, target, value);
    }

    /** @return the setter of the named property, also where it is protected, as the generated entity bases have them */
    @Nullable
    private static Method findWriteMethod(final Class inClass, final String inName) {
        String setter = "set" + Character.toUpperCase(inName.charAt(0)) + inName.substring(1);
        for (Class type = inClass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /** Sets every field of the given changes. */
    public void applyFieldChanges(@NotNull final FieldChanges inChanges) {
        for (FieldChange change : inChanges.getFieldChanges()) {
            setFieldValue(change.getMetafieldId(), change.getNewValue());
        }
    }

    /** Hook before insert; the base adds no changes. */
    public void preProcessInsert(final FieldChanges inOutMoreChanges) {
    }

    /** Hook before update; the base adds no changes. */
    public void preProcessUpdate(final FieldChanges inFieldChanges, final FieldChanges inOutMoreChanges) {
    }

    /** Hook before delete; the base adds no changes. */
    public void preProcessDelete(final FieldChanges inOutMoreChanges) {
    }

    /** Removes this entity from the store. */
    public void purge() {
        HibernateApi.getInstance().delete(this);
    }

    /** @return the violations of the given changes; the base finds none */
    @Nullable
    public BizViolation validateChanges(final FieldChanges inChanges) {
        return null;
    }

    /** @return the violations of deleting this entity; the base finds none */
    @Nullable
    public BizViolation validateDeletion() {
        return null;
    }

    /**
     * For an entity that names its unique key fields, adds a violation to the chain when another stored entity of
     * its class has the same values in those fields. @return the chain (null if it was null and nothing was found)
     */
    @Nullable
    public BizViolation validateUniqueKeys(@Nullable final BizViolation inViolationChain) {
        if (!(this instanceof IEntityUniquenessAware)) {
            return inViolationChain;
        }
        MetafieldId[] keyFields = ((IEntityUniquenessAware) this).getUniqueKeyFieldIds();
        for (HibernatingEntity other : HibernateApi.getInstance().findAllOfClass(getClass())) {
            if (other == this || (getPrimaryKey() != null && getPrimaryKey().equals(other.getPrimaryKey()))) {
                continue;
            }
            boolean same = true;
            for (MetafieldId field : keyFields) {
                same &= java.util.Objects.equals(getFieldValue(field), other.getFieldValue(field));
            }
            if (same) {
                return BizViolation.appendViolations(inViolationChain, BizViolation.create(NOT_UNIQUE, null, getEntityName(),
                                                                                          java.util.Arrays.toString(keyFields)));
            }
        }
        return inViolationChain;
    }

    private static PropertyDescriptor findProperty(final Class inClass, final String inName) {
        try {
            BeanInfo info = Introspector.getBeanInfo(inClass);
            for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
                if (descriptor.getName().equals(inName)) {
                    return descriptor;
                }
            }
        } catch (IntrospectionException e) {
            throw BizFailure.create("cannot inspect " + inClass.getName() + ": " + e);
        }
        throw BizFailure.create("no property " + inName + " on " + inClass.getName());
    }

    private static Object invoke(final Method inMethod, final Object inTarget, final Object... inArgs) {
        if (inMethod == null) {
            throw BizFailure.create("no accessor on " + inTarget.getClass().getName());
        }
        try {
            return inMethod.invoke(inTarget, inArgs);
        } catch (IllegalAccessException e) {
            throw BizFailure.create("cannot call " + inMethod + ": " + e);
        } catch (InvocationTargetException e) {
            throw BizFailure.create("call failed " + inMethod + ": " + e.getCause());
        }
    }
}
