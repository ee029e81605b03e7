package com.talbero.framework.presentation.ui.table;

import com.talbero.framework.presentation.command.IBaseCommand;

/** Stand-in for the host's table controller helpers: only what this module calls. */
public class TableControllerHelper {

    private TableControllerHelper() {
    }

    /** Reloads the table of the command's "sourceTableController" attribute, when it has one. */
    public static void refreshTableFromCommand(final IBaseCommand inCommand) {
        Object controller = inCommand.getAttribute("sourceTableController");
        if (controller instanceof ITableController) {
            ((ITableController) controller).refresh();
        }
    }
}
