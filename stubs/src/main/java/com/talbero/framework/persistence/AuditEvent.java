package com.talbero.framework.persistence;

/** Stand-in for the host platform's audit event: only what this module calls (the module passes it through). */
public class AuditEvent {
}
