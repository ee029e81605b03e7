package com.talbero.framework.portal.query;

import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.vividsolutions.jts.geom.Geometry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Collection;

/** Stand-in for the host platform's predicate factory base: only what this module calls. Predicates are plain holders. */
public class PredicateFactoryBase {

    /** Not instantiated: the factory methods are static. */
    protected PredicateFactoryBase() {
    }

    /** @return field equals value */
    @NotNull
    public static PredicateIntf eq(@NotNull final MetafieldId inField, @Nullable final Object inValue) {
        return new Predicate("eq", inField, inValue);
    }

    /** @return field differs from value */
    @NotNull
    public static PredicateIntf ne(@NotNull final MetafieldId inField, @Nullable final Object inValue) {
        return new Predicate("ne", inField, inValue);
    }

    /** @return field less than value */
    @NotNull
    public static PredicateIntf lt(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        return new Predicate("lt", inField, inValue);
    }

    /** @return field less than or equal to value */
    @NotNull
    public static PredicateIntf le(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        return new Predicate("le", inField, inValue);
    }

    /** @return field greater than value */
    @NotNull
    public static PredicateIntf gt(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        return new Predicate("gt", inField, inValue);
    }

    /** @return field greater than or equal to value */
    @NotNull
    public static PredicateIntf ge(@NotNull final MetafieldId inField, @NotNull final Object inValue) {
        return new Predicate("ge", inField, inValue);
    }

    /** @return field between the two values (inclusive) */
    @NotNull
    public static PredicateIntf between(@NotNull final MetafieldId inField, @NotNull final Object inLow, @NotNull final Object inHigh) {
        return new Predicate("between", inField, inLow, inHigh);
    }

    /** @return field one of the values */
    @NotNull
    public static PredicateIntf in(@NotNull final MetafieldId inField, @NotNull final Collection<?> inValues) {
        return new Predicate("in", inField, inValues.toArray());
    }

    /** @return field one of the values */
    @NotNull
    public static PredicateIntf in(@NotNull final MetafieldId inField, @NotNull final Object... inValues) {
        return new Predicate("in", inField, inValues.clone());
    }

    /** @return field is null */
    @NotNull
    public static PredicateIntf isNull(@NotNull final MetafieldId inField) {
        return new Predicate("isNull", inField);
    }

    /** @return field is not null */
    @NotNull
    public static PredicateIntf isNotNull(@NotNull final MetafieldId inField) {
        return new Predicate("isNotNull", inField);
    }

    /** @return field matches the SQL-like pattern */
    @NotNull
    public static PredicateIntf like(@NotNull final MetafieldId inField, @NotNull final String inPattern) {
        return new Predicate("like", inField, inPattern);
    }

    /** @return field (a time) within the given number of milliseconds before now */
    @NotNull
    public static PredicateIntf newerThan(@NotNull final MetafieldId inField, final long inAgeMillis) {
        return new Predicate("newerThan", inField, inAgeMillis);
    }

    /** @return field (a geometry) within the given geometry */
    @NotNull
    public static PredicateIntf geoWithin(@NotNull final MetafieldId inField, @NotNull final Geometry inGeometry) {
        return new Predicate("geoWithin", inField, inGeometry);
    }

    /** @return primary key equals the given key */
    @NotNull
    public static PredicateIntf pkEq(@NotNull final Serializable inPrimaryKey) {
        return new Predicate("pkEq", null, inPrimaryKey);
    }

    /** @return a predicate that no row satisfies (the field names the query's entity) */
    @NotNull
    public static PredicateIntf alwaysFalse(@NotNull final MetafieldId inField) {
        return new Predicate("alwaysFalse", inField);
    }

    /** @return the negation of the given predicate */
    @NotNull
    public static PredicateIntf not(@NotNull final PredicateIntf inPredicate) {
        return new Predicate("not", inPredicate);
    }

    /** @return an empty AND junction */
    @NotNull
    public static Junction conjunction() {
        return new Junction();
    }

    /** @return an empty OR junction */
    @NotNull
    public static Disjunction disjunction() {
        return new Disjunction();
    }

    /** @return the sub-query finds a row */
    @NotNull
    public static PredicateIntf subQueryExists(@NotNull final DomainQuery inSubQuery) {
        return new Predicate("subQueryExists", inSubQuery);
    }

    /** @return the field is among the sub-query's values */
    @NotNull
    public static PredicateIntf subQueryIn(@NotNull final DomainQuery inSubQuery, @NotNull final MetafieldId inField) {
        return new Predicate("subQueryIn", inSubQuery, inField);
    }

    /** @return the sub-query finds the given number of rows */
    @NotNull
    public static PredicateIntf subQueryCountEq(@NotNull final DomainQuery inSubQuery, final long inCount) {
        return new Predicate("subQueryCountEq", inSubQuery, inCount);
    }

    /** @return the predicate named by the verb on the field and value */
    @NotNull
    public static PredicateIntf createPredicate(@Nullable final UserContext inUserContext, @NotNull final MetafieldId inField,
                                                @NotNull final PredicateVerbEnum inVerb, @Nullable final Object inValue) {
        return new Predicate("verb", inField, inVerb, inValue);
    }
}
