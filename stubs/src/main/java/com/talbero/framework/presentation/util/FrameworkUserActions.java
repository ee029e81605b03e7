package com.talbero.framework.presentation.util;

/** Stand-in for the host's standard user actions: only what this module calls. */
public class FrameworkUserActions {

    /** Create an entity. */
    public static final UserAction CREATE = UserAction.valueOf("CREATE");
    /** Update an entity. */
    public static final UserAction UPDATE = UserAction.valueOf("UPDATE");
    /** Delete an entity. */
    public static final UserAction DELETE = UserAction.valueOf("DELETE");

    private FrameworkUserActions() {
    }
}
