package com.talbero.framework;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's framework user interface message keys: the ones this module uses. */
public final class FrameworkUiPropertyKeys {

    /** Message key FAILURE__UPDATE_VERBOSE. */
    public static final PropertyKey FAILURE__UPDATE_VERBOSE = PropertyKeyFactory.valueOf("FAILURE__UPDATE_VERBOSE");

    /** Message key ERROR__APPLICATION_ERROR. */
    public static final PropertyKey ERROR__APPLICATION_ERROR = PropertyKeyFactory.valueOf("ERROR__APPLICATION_ERROR");

    /** Message key LABEL__EXPORT_FILE. */
    public static final PropertyKey LABEL__EXPORT_FILE = PropertyKeyFactory.valueOf("LABEL__EXPORT_FILE");

    /** Message key FAILURE__UPDATE_ERROR. */
    public static final PropertyKey FAILURE__UPDATE_ERROR = PropertyKeyFactory.valueOf("FAILURE__UPDATE_ERROR");

    /** Message key PROMPT__UNDO_COMPLETE. */
    public static final PropertyKey PROMPT__UNDO_COMPLETE = PropertyKeyFactory.valueOf("PROMPT__UNDO_COMPLETE");

    /** Message key WARN_LIVE_UPDATING_VIEW_OBSOLETE. */
    public static final PropertyKey WARN_LIVE_UPDATING_VIEW_OBSOLETE = PropertyKeyFactory.valueOf("WARN_LIVE_UPDATING_VIEW_OBSOLETE");

    private FrameworkUiPropertyKeys() {
    }
}
