package com.talbero.framework;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;

/** Stand-in for the host platform's framework message keys: the ones this module uses. */
public final class FrameworkPropertyKeys {

    /** Message key ERROR__NULL_MESSAGE: its text is the message passed as its parameter. */
    public static final PropertyKey ERROR__NULL_MESSAGE = new PropertyKeyImpl("ERROR__NULL_MESSAGE", "{0}");

    /** Message key FRAMEWORK__NO_QUERY_RESULTS. */
    public static final PropertyKey FRAMEWORK__NO_QUERY_RESULTS = PropertyKeyFactory.valueOf("FRAMEWORK__NO_QUERY_RESULTS");

    /** Message key FRAMEWORK__NON_UNIQUE_RESULT. */
    public static final PropertyKey FRAMEWORK__NON_UNIQUE_RESULT = PropertyKeyFactory.valueOf("FRAMEWORK__NON_UNIQUE_RESULT");

    /** Message key FAILURE__FIND_BY_PK. */
    public static final PropertyKey FAILURE__FIND_BY_PK = PropertyKeyFactory.valueOf("FAILURE__FIND_BY_PK");

    /** Message key FAILURE__UPDATE_STALE. */
    public static final PropertyKey FAILURE__UPDATE_STALE = PropertyKeyFactory.valueOf("FAILURE__UPDATE_STALE");

    /** Message key LABEL_FRAME_DOWNLOADING_FILE_TITLE. */
    public static final PropertyKey LABEL_FRAME_DOWNLOADING_FILE_TITLE = PropertyKeyFactory.valueOf("LABEL_FRAME_DOWNLOADING_FILE_TITLE");

    /** Message key FAILURE__NAVIS. */
    public static final PropertyKey FAILURE__NAVIS = PropertyKeyFactory.valueOf("FAILURE__NAVIS");

    /** Message key VALIDATION__REQUIRED_FIELD. */
    public static final PropertyKey VALIDATION__REQUIRED_FIELD = PropertyKeyFactory.valueOf("VALIDATION__REQUIRED_FIELD");

    /** Message key FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH. */
    public static final PropertyKey FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH = PropertyKeyFactory.valueOf("FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH");

    /** Message key CRUD__INVALID_FIELD_VALUE. */
    public static final PropertyKey CRUD__INVALID_FIELD_VALUE = PropertyKeyFactory.valueOf("CRUD__INVALID_FIELD_VALUE");

    /** Message key LABEL_UNDO_COMPLETE. */
    public static final PropertyKey LABEL_UNDO_COMPLETE = PropertyKeyFactory.valueOf("LABEL_UNDO_COMPLETE");

    /** Message key LABEL_FRAME_WARNING. */
    public static final PropertyKey LABEL_FRAME_WARNING = PropertyKeyFactory.valueOf("LABEL_FRAME_WARNING");

    /** Message key CONSTRAINT_VIOLATION_AT_DELETION. */
    public static final PropertyKey CONSTRAINT_VIOLATION_AT_DELETION = PropertyKeyFactory.valueOf("CONSTRAINT_VIOLATION_AT_DELETION");

    private FrameworkPropertyKeys() {
    }
}
