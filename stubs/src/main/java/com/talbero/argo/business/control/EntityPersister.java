package com.talbero.argo.business.control;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/**
 * Stand-in for the host platform's entity persister that its control manager and test cases hold in
 * {@code _persister} (the module never names its type): only what this module calls. It works on the
 * persistence API's store.
 */
public class EntityPersister {

    private final HibernateApi _hibernateApi;

    /**
     * @param inHibernateApi the persistence API to work on
     */
    public EntityPersister(@NotNull final HibernateApi inHibernateApi) {
        _hibernateApi = inHibernateApi;
    }

    /**
     * @param inEntityName the entity's name (its class's simple name)
     * @param inKey the entity's primary key (a number key also as its text)
     * @return the entity; fails when there is none of that name and key
     */
    @NotNull
    public Object loadEntity(@NotNull final String inEntityName, @NotNull final Serializable inKey) {
        final Serializable key = HibernateApi.asKey(inKey);
        for (Object entity : _hibernateApi.findEntitiesByDomainQuery(QueryUtils.createDomainQuery(inEntityName))) {
            if (inKey.equals(((HibernatingEntity) entity).getPrimaryKey()) || key.equals(((HibernatingEntity) entity).getPrimaryKey())) {
                return entity;
            }
        }
        throw new ObjectNotFoundException(inKey, inEntityName);
    }

    /**
     * Stores the entity, new or not.
     *
     * @param inEntity the entity
     */
    public void saveOrUpdateEntity(@NotNull final Object inEntity) {
        _hibernateApi.saveOrUpdate(inEntity);
    }
}
