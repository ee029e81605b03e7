package com.talbero.framework.portal.cache;

/** Stand-in for the host platform's entity cache configuration: only what this module calls (it passes it on). */
public interface IEntityCacheConfiguration {
}
