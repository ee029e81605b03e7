package com.talbero.framework.util.context.factory;

import org.springframework.beans.factory.ListableBeanFactory;

/** Stand-in for the host platform's hook that runs once a bean factory is set up. */
public abstract class AbstractBeanFactoryPostInitializer {
    /** Runs after the factory is set up. */
    public abstract void postInitialize(ListableBeanFactory inFactory);
}
