package com.talbero.security.authorization;

/** Stand-in for the host platform's privilege id; the module only declares privileges. */
public interface IPrivilege {
}
