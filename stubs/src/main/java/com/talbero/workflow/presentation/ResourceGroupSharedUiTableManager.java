package com.talbero.workflow.presentation;

import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.workflow.presentation.ui.command.ResourceGroupShowDeleteFormCommand;

import java.util.Map;

/** Stand-in for the host platform's table manager of resource groups: only what this module calls and extends. */
public class ResourceGroupSharedUiTableManager extends DefaultSharedUiTableManager {

    /** @return the command that shows the delete form of resource groups */
    @Override
    protected IEntityCommand getEntityDeleteCommand(final String inFormId, final Map inArgs) {
        return new ResourceGroupShowDeleteFormCommand(inFormId);
    }
}
