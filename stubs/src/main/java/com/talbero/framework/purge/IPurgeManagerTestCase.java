package com.talbero.framework.purge;

/** Stand-in for the host platform's marker of purge manager tests; the module only implements it. */
public interface IPurgeManagerTestCase {
}
