package com.talbero.framework.business;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Stand-in for the host platform's bean-factory access point: only what this module calls.
 * Lookups go to the one Spring bean factory held by {@link PortalApplicationContext}.
 */
public class Roastery {

    /** Bean id under which the metafield dictionary is registered. */
    private static final String METAFIELD_DICTIONARY_BEAN_ID = "metafieldDictionary";

    /** Not instantiated: the factory is reached through the static members. */
    protected Roastery() {
    }

    /** @return the bean factory */
    @NotNull
    public static ConfigurableListableBeanFactory getBeanFactory() {
        return PortalApplicationContext.getBeanFactory();
    }

    /** @return the bean registered under the given id, as the type the caller expects */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(@NotNull final String inBeanId) {
        return (T) getBeanFactory().getBean(inBeanId);
    }

    /** @return the bean registered under the given id, of the given type */
    public static <T> T getBean(@NotNull final String inBeanId, @NotNull final Class<T> inRequiredType) {
        return getBeanFactory().getBean(inBeanId, inRequiredType);
    }

    /** @return the persistence API */
    @NotNull
    public static HibernateApi getHibernateApi() {
        return HibernateApi.getInstance();
    }

    /** @return the metafield dictionary registered in the bean factory */
    @NotNull
    public static IMetafieldDictionary getMetafieldDictionary() {
        return (IMetafieldDictionary) getBean(METAFIELD_DICTIONARY_BEAN_ID);
    }
}
