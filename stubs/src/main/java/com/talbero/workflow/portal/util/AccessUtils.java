package com.talbero.workflow.portal.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.PredicateFactory;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's access checks of scoped entities: only what this module calls. */
public final class AccessUtils {

    /** The answer whether a scoped entity may be changed. */
    public enum AccessReturnType {
        /** The user may change it. */
        MODIFIABLE,
        /** It is kept at a scope narrower than the user's. */
        OUT_OF_SCOPE,
        /** It came with the system. */
        SYSTEM_PROVIDED,
        /** It is not stored (any more). */
        POSSIBLY_DELETED
    }

    private AccessUtils() {
    }

    /**
     * @return whether the user may change the named entity with the key: not if it is not stored, came with the system
     * (its system-provided field is true) or is kept at a scope level narrower than the user's
     */
    @NotNull
    public static AccessReturnType checkIfScopedEntityIsModifiable(@NotNull final MetafieldId inSystemProvidedField, @NotNull final UserContext inUserContext,
                                                                   @NotNull final String inEntityName, @NotNull final Serializable inPrimaryKey,
                                                                   @NotNull final MetafieldId inScopeLevelField) {
        List found = HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery(inEntityName).addDqPredicate(PredicateFactory.eq(MetafieldId.PRIMARY_KEY, inPrimaryKey)));
        if (found.isEmpty()) {
            return AccessReturnType.POSSIBLY_DELETED;
        }
        HibernatingEntity entity = (HibernatingEntity) found.get(0);
        if (Boolean.TRUE.equals(entity.getFieldValue(inSystemProvidedField))) {
            return AccessReturnType.SYSTEM_PROVIDED;
        }
        Object level = entity.getFieldValue(inScopeLevelField);
        long entityLevel = level == null ? 0L : ((Number) level).longValue();
        long userLevel = inUserContext.getScopeCoordinate() == null ? 0L : inUserContext.getScopeCoordinate().getMostSpecificScopeLevel();
        return entityLevel < userLevel ? AccessReturnType.OUT_OF_SCOPE : AccessReturnType.MODIFIABLE;
    }
}
