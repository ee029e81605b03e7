package com.talbero.yard.cache;

/** Stand-in for the host platform's IWorkAssignmentCache: only what this module calls. */
public interface IWorkAssignmentCache {
}
