package com.talbero.framework.portal.query;

import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.KeyValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

/** Stand-in for the host platform's simple predicate: an operator on a field with its operands (plain holder). */
public class Predicate implements PredicateIntf {

    private final String _operator;
    private final Object _subject;
    private final Object[] _operands;

    /** Creates a predicate; the subject is the field (or sub-query) the operator applies to. */
    public Predicate(@NotNull final String inOperator, @Nullable final Object inSubject, final Object... inOperands) {
        _operator = inOperator;
        _subject = inSubject;
        _operands = inOperands;
    }

    /** @return the operator (eq, in, like, subQueryExists, ...) */
    @NotNull
    public String getOperator() {
        return _operator;
    }

    /** @return the field, when the subject is a field */
    @Nullable
    public MetafieldId getMetafieldId() {
        return _subject instanceof MetafieldId ? (MetafieldId) _subject : null;
    }

    @NotNull
    @Override
    public KeyValuePair[] getFieldValues() {
        if (_subject instanceof PredicateIntf) {
            return ((PredicateIntf) _subject).getFieldValues();
        }
        if (_subject instanceof MetafieldId) {
            return new KeyValuePair[]{new KeyValuePair((MetafieldId) _subject, _operands.length == 0 ? null : _operands[0])};
        }
        return new KeyValuePair[0];
    }

    @NotNull
    @Override
    public String toHqlString(@NotNull final String inAlias) {
        if (_subject instanceof PredicateIntf) {
            return _operator + " (" + ((PredicateIntf) _subject).toHqlString(inAlias) + ")";
        }
        StringBuilder hql = new StringBuilder(_operator).append('(');
        hql.append(_subject instanceof MetafieldId ? toHql((MetafieldId) _subject, inAlias) : String.valueOf(_subject));
        for (Object operand : _operands) {
            hql.append(", ").append(operand instanceof MetafieldId ? toHql((MetafieldId) operand, inAlias) : "?");
        }
        return hql.append(')').toString();
    }

    /** @return the field as an HQL path from the alias (a calculated field as its expression) */
    static String toHql(@NotNull final MetafieldId inField, @NotNull final String inAlias) {
        if (inField instanceof CalculatedMetafieldId) {
            return ((CalculatedMetafieldId) inField).toHql(inAlias);
        }
        return inAlias + "." + inField.getQualifiedId();
    }

    @Override
    public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
        switch (_operator) {
            case "not":
                return !((PredicateIntf) _subject).isSatisfiedBy(inValueSource);
            case "pkEq":
                return same(primaryKeyOf(inValueSource), _operands[0]);
            case "alwaysFalse":
                return false;
            case "showAll":
                return true;
            case "showActive":
                // the host's life-cycle filter: an entity is active unless its life-cycle state is OBSOLETE (the host
                // makes new entities ACTIVE, so an entity holding no state is active)
                return !LifeCycleStateEnum.OBSOLETE.equals(lifeCycleStateOf(inValueSource));
            default:
                break;
        }
        MetafieldId field = getMetafieldId();
        if (field == null || field instanceof CalculatedMetafieldId || field instanceof OuterQueryMetafieldId) {
            throw new UnsupportedOperationException("cannot evaluate in memory: " + this);
        }
        Object value = inValueSource.getFieldValue(field);
        switch (_operator) {
            case "eq":
                return same(value, _operands[0]);
            case "ne":
                return !same(value, _operands[0]);
            case "lt":
                return value != null && compare(value, _operands[0]) < 0;
            case "le":
                return value != null && compare(value, _operands[0]) <= 0;
            case "gt":
                return value != null && compare(value, _operands[0]) > 0;
            case "ge":
                return value != null && compare(value, _operands[0]) >= 0;
            case "between":
                return value != null && compare(value, _operands[0]) >= 0 && compare(value, _operands[1]) <= 0;
            case "in":
                for (Object operand : _operands) {
                    if (same(value, operand)) {
                        return true;
                    }
                }
                return false;
            case "isNull":
                return value == null;
            case "isNotNull":
                return value != null;
            case "like":
                return value != null && likePattern((String) _operands[0]).matcher(value.toString()).matches();
            case "newerThan":
                return value instanceof Date && ((Date) value).getTime() > System.currentTimeMillis() - ((Number) _operands[0]).longValue();
            default:
                // sub-queries, geometry, life-cycle filters and verb predicates need the database
                throw new UnsupportedOperationException("cannot evaluate in memory: " + this);
        }
    }

    @Nullable
    private static Object primaryKeyOf(@NotNull final ValueSource inValueSource) {
        if (inValueSource instanceof ValueHolderValueSource) {
            return ((ValueHolderValueSource) inValueSource).getValueHolder().getEntityPrimaryKey();
        }
        if (inValueSource instanceof Entity) {
            return ((Entity) inValueSource).getPrimaryKey();
        }
        throw new UnsupportedOperationException("no primary key on " + inValueSource);
    }

    /** @return the first life-cycle state the entity holds (a readable property of that type), or null */
    @Nullable
    private static Object lifeCycleStateOf(@NotNull final ValueSource inValueSource) {
        if (!(inValueSource instanceof Entity)) {
            throw new UnsupportedOperationException("cannot evaluate in memory on " + inValueSource + ": showActive");
        }
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(inValueSource.getClass()).getPropertyDescriptors()) {
                if (property.getPropertyType() == LifeCycleStateEnum.class && property.getReadMethod() != null) {
                    Object state = property.getReadMethod().invoke(inValueSource);
                    if (state != null) {
                        return state;
                    }
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new UnsupportedOperationException("cannot read the life-cycle state of " + inValueSource + ": " + e, e);
        }
        return null;
    }

    private static boolean same(@Nullable final Object inLeft, @Nullable final Object inRight) {
        if (inLeft instanceof Entity && inRight != null && !(inRight instanceof Entity)) {
            // an association compared with a key, as the database compares the foreign key
            return same(((Entity) inLeft).getPrimaryKey(), inRight);
        }
        if (inLeft instanceof Number && inRight instanceof Number) {
            return compare(inLeft, inRight) == 0;
        }
        return Objects.equals(inLeft, inRight);
    }

    @SuppressWarnings("unchecked")
    private static int compare(@NotNull final Object inLeft, @NotNull final Object inRight) {
        if (inLeft instanceof Number && inRight instanceof Number) {
            return Double.compare(((Number) inLeft).doubleValue(), ((Number) inRight).doubleValue());
        }
        return ((Comparable<Object>) inLeft).compareTo(inRight);
    }

    private static Pattern likePattern(@NotNull final String inLike) {
        StringBuilder regex = new StringBuilder();
        for (char c : inLike.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        return _operator + "(" + _subject + ", " + Arrays.toString(_operands) + ")";
    }
}
