package com.talbero.framework.presentation.view;

/** Stand-in for the host's finder-query table manager: only what this module calls. */
public class FinderQuerySharedUiTableManager extends DefaultSharedUiTableManager {

    /** Creates a manager of the current request context. */
    public FinderQuerySharedUiTableManager() {
    }
}
