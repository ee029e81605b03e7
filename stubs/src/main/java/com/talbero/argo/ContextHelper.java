package com.talbero.argo;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's thread context helper: only what this module calls. The thread's user context
 * (and its scope) is the framework's; the yard, facility, complex and operator are those of that scope. The data
 * source, message collector, external user and notice suppression are held per thread.
 */
public final class ContextHelper {

    private static final ThreadLocal<DataSourceEnum> DATA_SOURCE = new ThreadLocal<>();
    private static final ThreadLocal<MessageCollector> MESSAGE_COLLECTOR = new ThreadLocal<>();
    private static final ThreadLocal<String> EXTERNAL_USER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SUPPRESS_NOTICES = new ThreadLocal<>();

    private ContextHelper() {
    }

    /** @return the user context of the current thread, or null */
    @Nullable
    public static UserContext getThreadUserContext() {
        return UserContext.getThreadUserContext();
    }

    /** @return the id of the current thread's user, or null */
    @Nullable
    public static String getThreadUserId() {
        final UserContext uc = getThreadUserContext();
        return uc == null ? null : uc.getUserId();
    }

    /**
     * A context of the system user at the given scope.
     *
     * @param inScope the scope level
     * @param inScopeKey the key of the entity at that level
     * @return the context
     */
    public static UserContext getSystemUserContextForScope(final ScopeEnum inScope, final Serializable inScopeKey) {
        final int level = inScope.getScopeLevel().intValue();
        final Serializable[] coords = new Serializable[level];
        if (level > 0) {
            coords[level - 1] = inScopeKey;
        }
        return new UserContext(null, null, new ScopeCoordinates(coords));
    }

    /**
     * The key of the yard of the given context.
     *
     * @param inUserContext the context
     * @return the yard key, or null
     */
    @Nullable
    public static Serializable getYardKey(@Nullable final UserContext inUserContext) {
        return scopeKey(inUserContext, ScopeCoordinates.SCOPE_LEVEL_4);
    }

    /**
     * The key of the yard of the request's user.
     *
     * @param inRequestContext the request
     * @return the yard key, or null
     */
    @Nullable
    public static Serializable getYardKey(@Nullable final com.talbero.framework.presentation.context.RequestContext inRequestContext) {
        return inRequestContext == null ? null : getYardKey(inRequestContext.getUserContext());
    }

    /**
     * The key of the facility of the given context.
     *
     * @param inUserContext the context
     * @return the facility key, or null
     */
    @Nullable
    public static Serializable getFacilityKey(@Nullable final UserContext inUserContext) {
        return scopeKey(inUserContext, ScopeCoordinates.SCOPE_LEVEL_3);
    }

    /** @return the key of the current thread's yard, or null */
    @Nullable
    public static Serializable getThreadYardKey() {
        return getYardKey(getThreadUserContext());
    }

    /** @return the key of the current thread's facility, or null */
    @Nullable
    public static Serializable getThreadFacilityKey() {
        return getFacilityKey(getThreadUserContext());
    }

    /** @return the current thread's yard, or null */
    @Nullable
    public static Yard getThreadYard() {
        final Serializable key = getThreadYardKey();
        return key == null ? null : Yard.hydrate(key);
    }

    /** @return the current thread's yard, or null when the thread is not at a yard */
    @Nullable
    public static Yard getThreadDefaultYard() {
        return getThreadYard();
    }

    /** @return the id of the current thread's yard, or null */
    @Nullable
    public static String getThreadYardId() {
        final Yard yard = getThreadYard();
        if (yard != null) {
            return yard.getYrdId();
        }
        final ScopeCoordinates scope = threadScope();
        return scope == null ? null : scope.getYardId();
    }

    /** @return the current thread's facility: that of its scope, or of its yard; or null */
    @Nullable
    public static Facility getThreadFacility() {
        final Serializable key = getThreadFacilityKey();
        if (key != null) {
            return Facility.hydrate(key);
        }
        final Yard yard = getThreadYard();
        return yard == null ? null : yard.getYrdFacility();
    }

    /** @return the id of the current thread's facility, or null */
    @Nullable
    public static String getThreadFacilityId() {
        final Facility facility = getThreadFacility();
        if (facility != null) {
            return facility.getFcyId();
        }
        final ScopeCoordinates scope = threadScope();
        return scope == null ? null : scope.getFacilityId();
    }

    /** @return the current thread's complex, or null */
    @Nullable
    public static Complex getThreadComplex() {
        final Facility facility = getThreadFacility();
        if (facility != null) {
            return facility.getFcyComplex();
        }
        final ScopeCoordinates scope = threadScope();
        return scope == null || scope.getComplexId() == null ? null : Complex.findComplex(scope.getComplexId(), getThreadOperator());
    }

    /** @return the current thread's operator, or null */
    @Nullable
    public static Operator getThreadOperator() {
        final ScopeCoordinates scope = threadScope();
        return scope == null || scope.getOperatorId() == null ? null : Operator.findOperator(scope.getOperatorId());
    }

    /** @return the business address of the current thread's scope, or null */
    @Nullable
    public static String getScopeName() {
        final ScopeCoordinates scope = threadScope();
        return scope == null ? null : scope.getBusinessCoords();
    }

    /** @return the source of the data the current thread writes, or null */
    @Nullable
    public static DataSourceEnum getThreadDataSource() {
        return DATA_SOURCE.get();
    }

    /**
     * Sets the source of the data the current thread writes.
     *
     * @param inDataSource the data source
     */
    public static void setThreadDataSource(@Nullable final DataSourceEnum inDataSource) {
        DATA_SOURCE.set(inDataSource);
    }

    /** Sets (or, with null, clears) the current thread's message collector; the persistence template sets its own. */
    public static void setThreadMessageCollector(@Nullable final MessageCollector inMessageCollector) {
        MESSAGE_COLLECTOR.set(inMessageCollector);
    }

    /** @return the current thread's message collector, created on first use */
    public static MessageCollector getThreadMessageCollector() {
        MessageCollector collector = MESSAGE_COLLECTOR.get();
        if (collector == null) {
            collector = MessageCollectorFactory.createMessageCollector();
            MESSAGE_COLLECTOR.set(collector);
        }
        return collector;
    }

    /**
     * Sets (or, with null, clears) the external user the current thread acts for.
     *
     * @param inExternalUser the external user id
     */
    public static void setThreadExternalUser(@Nullable final String inExternalUser) {
        EXTERNAL_USER.set(inExternalUser);
    }

    /**
     * Sets whether notices are suppressed on the current thread.
     *
     * @param inSuppress true to suppress them
     */
    public static void setThreadSuppressNotices(final boolean inSuppress) {
        SUPPRESS_NOTICES.set(inSuppress);
    }

    @Nullable
    private static ScopeCoordinates threadScope() {
        final UserContext uc = getThreadUserContext();
        return uc == null ? null : uc.getScopeCoordinate();
    }

    @Nullable
    private static Serializable scopeKey(@Nullable final UserContext inUserContext, final Long inLevel) {
        if (inUserContext == null || inUserContext.getScopeCoordinate() == null) {
            return null;
        }
        return inUserContext.getScopeCoordinate().getScopeLevelCoord(inLevel);
    }
}
