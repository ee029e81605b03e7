package com.talbero.framework.util;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/** Stand-in for the host platform's bean factory helpers: only what this module calls. */
public final class BeanFactoryUtil {
    private BeanFactoryUtil() {
    }

    /** @return the names of the beans of the given type in the factory and its ancestors */
    public static String[] beanNamesIncludingAncestors(final ListableBeanFactory inFactory, final Class<?> inType) {
        return BeanFactoryUtils.beanNamesForTypeIncludingAncestors(inFactory, inType);
    }

    /** @return the names of the beans of the given type in the factory and its ancestors, with the given options */
    public static String[] beanNamesForTypeIncludingAncestors(final ListableBeanFactory inFactory, final Class<?> inType,
                                                              final boolean inIncludeNonSingletons, final boolean inAllowEagerInit) {
        return BeanFactoryUtils.beanNamesForTypeIncludingAncestors(inFactory, inType, inIncludeNonSingletons, inAllowEagerInit);
    }
}
