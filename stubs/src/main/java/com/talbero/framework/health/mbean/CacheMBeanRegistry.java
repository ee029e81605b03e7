package com.talbero.framework.health.mbean;

/** Stand-in for the host platform's CacheMBeanRegistry: only what this module calls. */
public class CacheMBeanRegistry {
}
