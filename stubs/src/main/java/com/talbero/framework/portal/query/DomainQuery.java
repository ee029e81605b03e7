package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.entity.EntityId;
import com.talbero.framework.portal.Ordering;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** Stand-in for the host platform's domain query (an entity, predicates, fields, orderings): only what this module calls. */
public interface DomainQuery extends DataQuery {

    /** @return the id of the queried entity */
    @NotNull
    EntityId getEntityId();

    /** Adds a predicate (all predicates must hold). @return this query */
    DomainQuery addDqPredicate(@NotNull PredicateIntf inPredicate);

    /** Adds a field to retrieve. @return this query */
    DomainQuery addDqField(@NotNull MetafieldId inField);

    /** Adds fields to retrieve. @return this query */
    DomainQuery addDqFields(@NotNull Collection<? extends MetafieldId> inFields);

    /** Sets the fields to retrieve. @return this query */
    DomainQuery setDqFields(@NotNull Collection<? extends MetafieldId> inFields);

    /** Adds an aggregate of a field to retrieve. @return this query */
    DomainQuery addDqAggregateField(@NotNull AggregateFunctionType inFunction, @NotNull MetafieldId inField);

    /** Adds an ordering. @return this query */
    DomainQuery addDqOrdering(@NotNull Ordering inOrdering);

    /** Adds orderings. @return this query */
    DomainQuery addDqOrderings(@NotNull Ordering... inOrderings);

    /** Sets the largest number of rows to retrieve. @return this query */
    DomainQuery setDqMaxResults(int inMaxResults);

    /** Sets the largest number of rows to retrieve. */
    void setMaxResults(int inMaxResults);

    /** @return a copy of this query that can be changed without changing this one */
    @NotNull
    DomainQuery createEnhanceableClone();

    /** Sets whether retrieved values are distinct. @return this query */
    DomainQuery setDqFieldsDistinct(boolean inDistinct);

    /** Sets whether the query is limited to the user's scope. @return this query */
    DomainQuery setScopingEnabled(boolean inScopingEnabled);

    /** Sets whether the total count is computed. @return this query */
    DomainQuery setRequireTotalCount(boolean inRequireTotalCount);

    /** Sets whether joins are full left outer joins. @return this query */
    DomainQuery setFullLeftOuterJoin(boolean inFullLeftOuterJoin);

    /** Sets whether the rows are locked for update. @return this query */
    DomainQuery setSelectForUpdate(boolean inSelectForUpdate);

    /** Sets whether the rows are locked for update, waiting at most the given seconds. @return this query */
    DomainQuery setSelectForUpdate(boolean inSelectForUpdate, int inWaitSeconds);

    /** Sets the life-cycle filter. @return this query */
    DomainQuery setFilter(@NotNull PredicateIntf inFilter);
}
