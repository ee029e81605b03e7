package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's transaction callback: only what this module calls.
 * A {@link PersistenceTemplate} runs {@link #doInTransaction()}; the work may set a result.
 */
public abstract class CarinaPersistenceCallback<T> {

    /** The persistence API the work uses. */
    protected final HibernateApi _hibernateApi;
    private UserContext _userContext;
    private T _result;

    /** Creates a callback that uses the shared persistence API. */
    protected CarinaPersistenceCallback() {
        this(HibernateApi.getInstance());
    }

    /** Creates a callback that uses the given persistence API. */
    protected CarinaPersistenceCallback(@NotNull final HibernateApi inHibernateApi) {
        _hibernateApi = inHibernateApi;
    }

    /** The work to run in the transaction. */
    protected abstract void doInTransaction();

    /** Sets the result of the work. */
    protected void setResult(@Nullable final T inResult) {
        _result = inResult;
    }

    /** @return the result of the work, or null if none was set */
    @Nullable
    public T getResult() {
        return _result;
    }

    /** @return the user context the work runs for (set by the template) */
    protected UserContext getUserContext() {
        return _userContext;
    }

    /** Sets the user context the work runs for. */
    void setUserContext(@Nullable final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /** @return the persistence API */
    @NotNull
    protected HibernateApi getHibernateApi() {
        return _hibernateApi;
    }
}
