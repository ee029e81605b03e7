package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.KeyValuePair;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's predicate junction (AND of its predicates): only what this module calls. */
public class Junction implements PredicateIntf {

    private final List<PredicateIntf> _predicates = new ArrayList<>();

    /** Creates an empty junction. */
    public Junction() {
    }

    /** Adds a predicate. @return this junction */
    @NotNull
    public Junction add(@NotNull final PredicateIntf inPredicate) {
        _predicates.add(inPredicate);
        return this;
    }

    /** @return the number of predicates joined */
    public int getPredicateCount() {
        return _predicates.size();
    }

    /** @return the predicates joined */
    @NotNull
    public List<PredicateIntf> getPredicates() {
        return new ArrayList<>(_predicates);
    }

    @NotNull
    @Override
    public KeyValuePair[] getFieldValues() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (PredicateIntf predicate : _predicates) {
            pairs.addAll(java.util.Arrays.asList(predicate.getFieldValues()));
        }
        return pairs.toArray(new KeyValuePair[0]);
    }

    @NotNull
    @Override
    public String toHqlString(@NotNull final String inAlias) {
        StringBuilder hql = new StringBuilder("(");
        for (PredicateIntf predicate : _predicates) {
            if (hql.length() > 1) {
                hql.append(' ').append(getJoiningWord()).append(' ');
            }
            hql.append(predicate.toHqlString(inAlias));
        }
        return hql.append(')').toString();
    }

    /** @return whether the source satisfies all the predicates joined */
    @Override
    public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
        for (PredicateIntf predicate : _predicates) {
            if (!predicate.isSatisfiedBy(inValueSource)) {
                return false;
            }
        }
        return true;
    }

    /** @return the word that joins the predicates in HQL */
    @NotNull
    protected String getJoiningWord() {
        return "and";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + _predicates;
    }
}
