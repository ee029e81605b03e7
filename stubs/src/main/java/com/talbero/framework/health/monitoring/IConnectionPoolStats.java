package com.talbero.framework.health.monitoring;

/** Stand-in for the host platform's IConnectionPoolStats: only what this module calls. */
public interface IConnectionPoolStats {
}
