package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.entity.EntityId;
import com.talbero.framework.portal.Ordering;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's domain query implementation: a plain holder of what is set. */
public class DomainQueryImpl implements DomainQuery {

    private final EntityId _entityId;
    private final List<PredicateIntf> _predicates = new ArrayList<>();
    private final MetafieldIdList _fields = new MetafieldIdList();
    private final Map<MetafieldId, AggregateFunctionType> _aggregateFields = new LinkedHashMap<>();
    private final List<Ordering> _orderings = new ArrayList<>();
    private int _maxResults;
    private boolean _fieldsDistinct;
    private boolean _scopingEnabled = true;
    private boolean _requireTotalCount = true;
    private boolean _fullLeftOuterJoin;
    private boolean _selectForUpdate;
    private int _selectForUpdateWaitSeconds = -1;
    private PredicateIntf _filter;

    /** Creates a query of the named entity. */
    public DomainQueryImpl(@NotNull final String inEntityName) {
        _entityId = new EntityId(inEntityName);
    }

    @NotNull
    @Override
    public EntityId getEntityId() {
        return _entityId;
    }

    @Override
    public DomainQuery addDqPredicate(@NotNull final PredicateIntf inPredicate) {
        _predicates.add(inPredicate);
        return this;
    }

    @Override
    public DomainQuery addDqField(@NotNull final MetafieldId inField) {
        _fields.add(inField);
        return this;
    }

    @Override
    public DomainQuery addDqFields(@NotNull final Collection<? extends MetafieldId> inFields) {
        _fields.addAll(inFields);
        return this;
    }

    @Override
    public DomainQuery setDqFields(@NotNull final Collection<? extends MetafieldId> inFields) {
        _fields.clear();
        _fields.addAll(inFields);
        return this;
    }

    @Override
    public DomainQuery addDqAggregateField(@NotNull final AggregateFunctionType inFunction, @NotNull final MetafieldId inField) {
        _aggregateFields.put(inField, inFunction);
        return this;
    }

    @Override
    public DomainQuery addDqOrdering(@NotNull final Ordering inOrdering) {
        _orderings.add(inOrdering);
        return this;
    }

    @Override
    public DomainQuery addDqOrderings(@NotNull final Ordering... inOrderings) {
        _orderings.addAll(Arrays.asList(inOrderings));
        return this;
    }

    @Override
    public DomainQuery setDqMaxResults(final int inMaxResults) {
        _maxResults = inMaxResults;
        return this;
    }

    @Override
    public void setMaxResults(final int inMaxResults) {
        _maxResults = inMaxResults;
    }

    @Override
    public void setOrderings(@NotNull final Ordering[] inOrderings) {
        _orderings.clear();
        _orderings.addAll(Arrays.asList(inOrderings));
    }

    @NotNull
    @Override
    public DomainQuery createEnhanceableClone() {
        DomainQueryImpl clone = new DomainQueryImpl(_entityId.getEntityName());
        clone._predicates.addAll(_predicates);
        clone._fields.addAll(_fields);
        clone._aggregateFields.putAll(_aggregateFields);
        clone._orderings.addAll(_orderings);
        clone._maxResults = _maxResults;
        clone._fieldsDistinct = _fieldsDistinct;
        clone._scopingEnabled = _scopingEnabled;
        clone._requireTotalCount = _requireTotalCount;
        clone._fullLeftOuterJoin = _fullLeftOuterJoin;
        clone._selectForUpdate = _selectForUpdate;
        clone._selectForUpdateWaitSeconds = _selectForUpdateWaitSeconds;
        clone._filter = _filter;
        return clone;
    }

    @Override
    public DomainQuery setDqFieldsDistinct(final boolean inDistinct) {
        _fieldsDistinct = inDistinct;
        return this;
    }

    @Override
    public DomainQuery setScopingEnabled(final boolean inScopingEnabled) {
        _scopingEnabled = inScopingEnabled;
        return this;
    }

    @Override
    public DomainQuery setRequireTotalCount(final boolean inRequireTotalCount) {
        _requireTotalCount = inRequireTotalCount;
        return this;
    }

    @Override
    public DomainQuery setFullLeftOuterJoin(final boolean inFullLeftOuterJoin) {
        _fullLeftOuterJoin = inFullLeftOuterJoin;
        return this;
    }

    @Override
    public DomainQuery setSelectForUpdate(final boolean inSelectForUpdate) {
        _selectForUpdate = inSelectForUpdate;
        return this;
    }

    @Override
    public DomainQuery setSelectForUpdate(final boolean inSelectForUpdate, final int inWaitSeconds) {
        _selectForUpdate = inSelectForUpdate;
        _selectForUpdateWaitSeconds = inWaitSeconds;
        return this;
    }

    @Override
    public DomainQuery setFilter(@NotNull final PredicateIntf inFilter) {
        _filter = inFilter;
        return this;
    }

    /** @return the predicates added */
    @NotNull
    public List<PredicateIntf> getPredicates() {
        return new ArrayList<>(_predicates);
    }

    /** @return the fields to retrieve */
    @NotNull
    public MetafieldIdList getFields() {
        return new MetafieldIdList(_fields);
    }

    /** @return the orderings added */
    @NotNull
    public List<Ordering> getOrderings() {
        return new ArrayList<>(_orderings);
    }

    /** @return the largest number of rows to retrieve (0 for no limit) */
    public int getMaxResults() {
        return _maxResults;
    }

    /** @return the life-cycle filter, or null */
    @Nullable
    public PredicateIntf getFilter() {
        return _filter;
    }

    @Override
    public String toString() {
        return "DomainQuery[" + _entityId + " where " + _predicates + (_filter == null ? "" : " filter " + _filter)
               + " fields " + _fields + (_aggregateFields.isEmpty() ? "" : " aggregates " + _aggregateFields)
               + " order " + _orderings + (_maxResults > 0 ? " max " + _maxResults : "")
               + (_fieldsDistinct ? " distinct" : "") + (_scopingEnabled ? "" : " unscoped")
               + (_requireTotalCount ? "" : " no-total") + (_fullLeftOuterJoin ? " outer" : "")
               + (_selectForUpdate ? " for-update" + (_selectForUpdateWaitSeconds >= 0 ? " wait " + _selectForUpdateWaitSeconds : "") : "") + "]";
    }
}
