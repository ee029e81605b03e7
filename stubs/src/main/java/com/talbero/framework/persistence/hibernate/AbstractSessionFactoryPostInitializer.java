package com.talbero.framework.persistence.hibernate;

import org.springframework.beans.factory.ListableBeanFactory;

/** Stand-in for the host platform's base of work run once the session factory is ready: only what this module implements. */
public abstract class AbstractSessionFactoryPostInitializer {

    /** Runs the work, with the bean factory at hand. */
    public abstract void postInitialize(ListableBeanFactory inBeanFactory);
}
