package com.talbero.framework.presentation.command;

import java.util.Map;

/**
 * Stand-in for the host's show-delete-form command: only what this module calls.
 * It holds the form id and the delete command the form runs; there is no form to show.
 */
public class ShowDeleteFormCommand extends AbstractBaseCommand implements IEntityCommand {

    private final String _formId;
    private IDeleteFormDataCommand _deleteCommand;

    /** Creates the command for the delete form of the given id. */
    public ShowDeleteFormCommand(final String inFormId) {
        _formId = inFormId;
    }

    /** Sets the command that deletes the data of the form. */
    public void setDeleteCommand(final IDeleteFormDataCommand inDeleteCommand) {
        _deleteCommand = inDeleteCommand;
    }

    /** @return the command that deletes the data of the form */
    public IDeleteFormDataCommand getDeleteCommand() {
        return _deleteCommand;
    }

    /** Runs the delete command with the given arguments (the stand-in shows no form first). */
    @Override
    public Object execute(final Map<String, Object> inArguments) {
        return _deleteCommand == null ? null : _deleteCommand.execute(inArguments);
    }
}
