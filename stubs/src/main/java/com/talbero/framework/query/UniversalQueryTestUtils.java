package com.talbero.framework.query;

import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's query test helpers: only what this module calls. */
public class UniversalQueryTestUtils {

    private UniversalQueryTestUtils() {
    }

    /** @return the value holder of a simple saved predicate: the field, verb and value */
    @NotNull
    public static ValueObject getTestPredicateVao(@NotNull final MetafieldId inField, @NotNull final PredicateVerbEnum inVerb,
                                                  @Nullable final Object inValue) {
        return (ValueObject) SavedPredicate.createPredicateValueHolder(inField, inVerb, inValue, inValue, 0, false,
                                                                       PredicateParmEnum.NO_PARM, null, null);
    }
}
