package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's transaction template that joins a running transaction: only what this module calls.
 * With the in-memory store there is no transaction to join, so it runs work as its parent does.
 */
public class PersistenceTemplatePropagationRequired<T> extends PersistenceTemplate<T> {

    /** Creates a template that runs work for the given user context. */
    public PersistenceTemplatePropagationRequired(@Nullable final UserContext inUserContext) {
        super(inUserContext);
    }
}
