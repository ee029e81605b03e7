package com.talbero.framework.presentation.command;

/** Stand-in for the host's delete-form-data command: only what this module calls. */
public interface IDeleteFormDataCommand extends IEntityCommand {
}
