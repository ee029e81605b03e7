package com.talbero.framework.persistence;

/** Stand-in for the host platform's audit marker: only what this module calls. */
public interface Auditable {

    /** @return the event to record for a change of this entity (the given one, changed or not), or null for none */
    AuditEvent vetAuditEvent(AuditEvent inAuditEvent);
}
