package com.talbero.framework.business;

import com.talbero.argo.business.control.EntityPersister;
import com.talbero.framework.persistence.HibernateApi;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's session-bean base class: only what this module calls. */
public class BaseSessionPea {

    /** The persistence API the bean uses. */
    protected HibernateApi _hibernateApi = HibernateApi.getInstance();

    /** The entity persister the bean uses, working on {@link #_hibernateApi}. */
    protected EntityPersister _persister = new EntityPersister(_hibernateApi);

    /** Replaces the persistence API the bean uses (and its persister's). */
    public void setHibernateApi(@NotNull final HibernateApi inHibernateApi) {
        _hibernateApi = inHibernateApi;
        _persister = new EntityPersister(inHibernateApi);
    }

    /** @return the entity of the given class and key; fails when there is none */
    @NotNull
    public Object hydrate(@NotNull final Class<?> inClass, @NotNull final Serializable inKey) {
        return _hibernateApi.load(inClass, inKey);
    }
}
