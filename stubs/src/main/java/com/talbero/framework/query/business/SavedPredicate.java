package com.talbero.framework.query.business;

import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the host platform's saved predicate: only what this module calls.
 * The predicate is held as a value holder (field, verb, value, children, ...) and turned into an executable predicate.
 */
public class SavedPredicate {

    private static final String ENTITY_NAME = "SavedPredicate";
    private static final MetafieldId FIELD = MetafieldIdFactory.valueOf("predicateMetafield");
    private static final MetafieldId VERB = MetafieldIdFactory.valueOf("predicateVerb");
    private static final MetafieldId VALUE = MetafieldIdFactory.valueOf("predicateValue");
    private static final MetafieldId UI_VALUE = MetafieldIdFactory.valueOf("predicateUiValue");
    private static final MetafieldId ORDER = MetafieldIdFactory.valueOf("predicateOrder");
    private static final MetafieldId NEGATED = MetafieldIdFactory.valueOf("predicateNegated");
    private static final MetafieldId PARM_TYPE = MetafieldIdFactory.valueOf("predicateParmType");
    private static final MetafieldId PARM_LABEL = MetafieldIdFactory.valueOf("predicateParmLabel");
    private static final MetafieldId CHILDREN = MetafieldIdFactory.valueOf("predicateChildren");

    private final ValueHolder _predicateVao;

    /** Creates a saved predicate from its value holder. */
    public SavedPredicate(@NotNull final ValueHolder inPredicateVao) {
        _predicateVao = inPredicateVao;
    }

    /** Creates a copy of the given saved predicate. */
    public SavedPredicate(@NotNull final SavedPredicate inPredicate) {
        this(new ValueObject(ENTITY_NAME, inPredicate._predicateVao));
    }

    /** @return the value holder of a predicate with the given parts (children for AND / OR) */
    @NotNull
    public static ValueHolder createPredicateValueHolder(@Nullable final MetafieldId inField, @NotNull final PredicateVerbEnum inVerb,
                                                         @Nullable final Object inValue, @Nullable final Object inUiValue, final int inOrder,
                                                         final boolean inNegated, @Nullable final PredicateParmEnum inParmType,
                                                         @Nullable final String inParmLabel, @Nullable final ValueHolder[] inChildren) {
        ValueObject vao = new ValueObject(ENTITY_NAME);
        vao.setFieldValue(FIELD, inField);
        vao.setFieldValue(VERB, inVerb);
        vao.setFieldValue(VALUE, inValue);
        vao.setFieldValue(UI_VALUE, inUiValue);
        vao.setFieldValue(ORDER, inOrder);
        vao.setFieldValue(NEGATED, inNegated);
        vao.setFieldValue(PARM_TYPE, inParmType);
        vao.setFieldValue(PARM_LABEL, inParmLabel);
        vao.setFieldValue(CHILDREN, inChildren);
        return vao;
    }

    /** @return the value holder of this predicate */
    @NotNull
    public ValueHolder getPredicateVao() {
        return _predicateVao;
    }

    /** @return the predicate to run in a query */
    @NotNull
    public PredicateIntf getExecutablePredicate() {
        return getExecutablePredicate(null, Collections.emptyMap());
    }

    /** @return the predicate to run in a query, for the given user and parameter values */
    @NotNull
    public PredicateIntf getExecutablePredicate(@Nullable final UserContext inUserContext, @NotNull final Map inParameters) {
        return toPredicate(_predicateVao, inUserContext);
    }

    private static PredicateIntf toPredicate(final ValueHolder inVao, final UserContext inUserContext) {
        PredicateVerbEnum verb = (PredicateVerbEnum) inVao.getFieldValue(VERB);
        MetafieldId field = (MetafieldId) inVao.getFieldValue(FIELD);
        Object value = inVao.getFieldValue(VALUE);
        PredicateIntf predicate;
        if (verb == PredicateVerbEnum.AND || verb == PredicateVerbEnum.OR) {
            Junction junction = verb == PredicateVerbEnum.AND ? PredicateFactory.conjunction() : PredicateFactory.disjunction();
            ValueHolder[] children = (ValueHolder[]) inVao.getFieldValue(CHILDREN);
            if (children != null) {
                for (ValueHolder child : children) {
                    junction.add(toPredicate(child, inUserContext));
                }
            }
            predicate = junction;
        } else if (verb == PredicateVerbEnum.EQ) {
            predicate = PredicateFactory.eq(field, value);
        } else if (verb == PredicateVerbEnum.IN && value instanceof Collection) {
            predicate = PredicateFactory.in(field, (Collection<?>) value);
        } else if (verb == PredicateVerbEnum.IN && value instanceof Object[]) {
            predicate = PredicateFactory.in(field, (Object[]) value);
        } else if (verb == PredicateVerbEnum.NULL) {
            predicate = PredicateFactory.isNull(field);
        } else {
            predicate = PredicateFactory.createPredicate(inUserContext, field, verb, value);
        }
        return Boolean.TRUE.equals(inVao.getFieldValue(NEGATED)) ? PredicateFactory.not(predicate) : predicate;
    }
}
