package com.talbero.framework.persistence.scope;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/**
 * Stand-in for the host platform's scoped query helpers: only what this module calls.
 * A scoped entity stores its scope as a level and the key of the scope node at that level.
 */
public class ScopedQueryUtils {

    private ScopedQueryUtils() {
    }

    /** @return a query of the entities stored at exactly the given scope */
    @NotNull
    public static DomainQuery getEntityQueryForScope(@NotNull final ScopeCoordinates inScope, @NotNull final String inEntityName,
                                                     @NotNull final MetafieldId inScopeLevelField, @NotNull final MetafieldId inScopeGkeyField) {
        int level = inScope.getMaxScopeLevel();
        return QueryUtils.createDomainQuery(inEntityName)
                .setScopingEnabled(false)
                .addDqPredicate(atLevel(inScope, level, inScopeLevelField, inScopeGkeyField));
    }

    /** @return a predicate for the entities stored at the given scope or at any scope above it */
    @NotNull
    public static PredicateIntf getEntityPredicateForEffectiveScope(@NotNull final ScopeCoordinates inScope,
                                                                    @NotNull final MetafieldId inScopeLevelField,
                                                                    @NotNull final MetafieldId inScopeGkeyField) {
        Disjunction disjunction = PredicateFactory.disjunction();
        for (int level = ScopeCoordinates.GLOBAL_SCOPE.getMaxScopeLevel(); level <= inScope.getMaxScopeLevel(); level++) {
            disjunction.add(atLevel(inScope, level, inScopeLevelField, inScopeGkeyField));
        }
        return disjunction;
    }

    /** @return a query of the entities the user can view: those at the user's scope or above */
    @NotNull
    public static DomainQuery getEntityQueryForBroadestViewableScope(@NotNull final UserContext inUserContext, @NotNull final String inEntityName,
                                                                     @NotNull final MetafieldId inScopeLevelField,
                                                                     @NotNull final MetafieldId inScopeGkeyField) {
        return QueryUtils.createDomainQuery(inEntityName)
                .setScopingEnabled(false)
                .addDqPredicate(getEntityPredicateForEffectiveScope(inUserContext.getScopeCoordinate(), inScopeLevelField, inScopeGkeyField));
    }

    private static PredicateIntf atLevel(final ScopeCoordinates inScope, final int inLevel, final MetafieldId inScopeLevelField,
                                         final MetafieldId inScopeGkeyField) {
        Serializable key = inScope.getScopeLevelCoord(inLevel);
        return PredicateFactory.conjunction()
                .add(PredicateFactory.eq(inScopeLevelField, (long) inLevel))
                .add(key == null ? PredicateFactory.isNull(inScopeGkeyField) : PredicateFactory.eq(inScopeGkeyField, key));
    }
}
