package com.talbero.framework.util.context;

/** Stand-in for the host platform's names of its bean factories: only the ones this module uses. */
public enum BeanFactoryKeyEnum {
    /** The business tier's bean factory. */
    ROASTERY,
    /** The portal's bean factory. */
    PORTAL
}
