package com.talbero.framework.util.resolver;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;

import java.io.Serializable;

/** Stand-in for the host platform's resolver of entities and beans; by default it asks the host. */
public interface N4Resolver {
    /** The resolver that asks the host. */
    N4Resolver SYSTEM = new N4Resolver() {
    };

    /** @return the entity of the given class and key, or null */
    @SuppressWarnings("unchecked")
    default <T> T getEntity(final Class<T> inClass, final Serializable inKey) {
        return getHibernateApi().get(inClass, inKey);
    }

    /** @return the entity of the given class and key, which must exist */
    @SuppressWarnings("unchecked")
    default <T> T loadEntity(final Class<T> inClass, final Serializable inKey) {
        return getHibernateApi().load(inClass, inKey);
    }

    /**
     * @return the entity as the given subclass; the in-memory entities here are never proxies, so this is a
     * checked cast
     */
    default <T> T downcast(final Object inEntity, final Class<T> inClass) {
        return inClass.cast(inEntity);
    }

    /** @return the business tier's bean of the given name */
    @SuppressWarnings("unchecked")
    default <T> T getRoasteryBean(final String inBeanName) {
        return (T) Roastery.getBean(inBeanName);
    }

    /** @return the portal's bean of the given name */
    @SuppressWarnings("unchecked")
    default <T> T getPortalBean(final String inBeanName) {
        return (T) PortalApplicationContext.getBean(inBeanName);
    }

    /** @return the bean of the given name from the given bean factory */
    default <T> T getBean(final BeanFactoryKeyEnum inFactory, final String inBeanName) {
        return inFactory == BeanFactoryKeyEnum.PORTAL ? getPortalBean(inBeanName) : getRoasteryBean(inBeanName);
    }

    /** @return the persistence api */
    default HibernateApi getHibernateApi() {
        return Roastery.getHibernateApi();
    }
}
