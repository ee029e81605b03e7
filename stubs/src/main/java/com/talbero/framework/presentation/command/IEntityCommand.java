package com.talbero.framework.presentation.command;

/** Stand-in for the host's entity command: only what this module calls. */
public interface IEntityCommand extends IBaseCommand {
}
