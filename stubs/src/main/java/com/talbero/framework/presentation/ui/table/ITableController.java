package com.talbero.framework.presentation.ui.table;

import com.talbero.external.framework.ui.ECommand;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.util.UserAction;
import java.util.Date;
import java.util.List;

/** Stand-in for the host's table controller: only what this module calls and implements. */
public interface ITableController {

    /** @return the command of the given action, or null */
    IEntityCommand getCommand(UserAction inAction);

    /** @return the command of the given action id, or null */
    ECommand getCommand(String inUserActionId);

    /** Reloads the table; @return whether it was reloaded */
    boolean refresh();

    /** Enables or disables the UI elements of the given action. */
    void enableActionElements(UserAction inUserAction, boolean inEnable);

    /** Clears the selected rows. */
    void clearRowsSelection();

    /** @return when the table was last reloaded */
    Date getLastRefreshTimestamp();

    /** Sets when the table was last reloaded. */
    void setLastRefreshTimestamp(Date inDate);

    /** @return the action commands enabled for the selected rows */
    List<IBaseCommand> getEnabledActionCommandsForCurrentSelection();

    /** Releases the table. */
    void dispose();
}
