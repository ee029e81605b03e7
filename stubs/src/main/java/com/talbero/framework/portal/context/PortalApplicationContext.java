package com.talbero.framework.portal.context;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in for the host platform's application context: only what this module calls.
 * It holds one real Spring application context; a lookup returns the bean registered under that id.
 */
public class PortalApplicationContext {

    private static GenericApplicationContext _applicationContext;

    /** Not instantiated: the context is reached through the static members. */
    protected PortalApplicationContext() {
    }

    /**
     * @return the one application context of the process (created and refreshed on first use; beans may be
     * registered into its bean factory afterwards)
     */
    @NotNull
    public static synchronized ApplicationContext getApplicationContext() {
        if (_applicationContext == null) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.refresh();
            _applicationContext = context;
        }
        return _applicationContext;
    }

    /** @return the bean factory of the application context */
    @NotNull
    public static ConfigurableListableBeanFactory getBeanFactory() {
        return ((GenericApplicationContext) getApplicationContext()).getBeanFactory();
    }

    /** @return the bean registered under the given id, as the type the caller expects (fails when there is none) */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(@NotNull final String inBeanId) {
        return (T) getApplicationContext().getBean(inBeanId);
    }

    /** @return the bean registered under the given id, of the given type */
    public static <T> T getBean(@NotNull final String inBeanId, @NotNull final Class<T> inRequiredType) {
        return getApplicationContext().getBean(inBeanId, inRequiredType);
    }

    /** @return whether a bean is registered under the given id */
    public static boolean containsBean(@NotNull final String inBeanId) {
        return getApplicationContext().containsBean(inBeanId);
    }
}
