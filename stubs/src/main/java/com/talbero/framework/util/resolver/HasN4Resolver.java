package com.talbero.framework.util.resolver;

import com.talbero.framework.persistence.HibernateApi;

import java.io.Serializable;

/** Stand-in for the host platform's holder of a resolver: its lookups go to that resolver. */
public interface HasN4Resolver extends N4Resolver {
    /** @return the resolver of this holder */
    N4Resolver getN4Resolver();

    /** Sets the resolver of this holder. */
    void setN4Resolver(N4Resolver inResolver);

    @Override
    default <T> T getEntity(final Class<T> inClass, final Serializable inKey) {
        return getN4Resolver().getEntity(inClass, inKey);
    }

    @Override
    default <T> T loadEntity(final Class<T> inClass, final Serializable inKey) {
        return getN4Resolver().loadEntity(inClass, inKey);
    }

    @Override
    default <T> T getRoasteryBean(final String inBeanName) {
        return getN4Resolver().getRoasteryBean(inBeanName);
    }

    @Override
    default <T> T getPortalBean(final String inBeanName) {
        return getN4Resolver().getPortalBean(inBeanName);
    }

    @Override
    default HibernateApi getHibernateApi() {
        return getN4Resolver().getHibernateApi();
    }
}
