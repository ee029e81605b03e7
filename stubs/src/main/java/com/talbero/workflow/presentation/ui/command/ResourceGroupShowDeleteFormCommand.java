package com.talbero.workflow.presentation.ui.command;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.workflow.business.model.ResourceGroup;

import java.io.Serializable;

/**
 * Stand-in for the host platform's command that shows the delete form of resource groups: only what this module
 * calls. Its delete command deletes each group with its associated artifacts.
 */
public class ResourceGroupShowDeleteFormCommand extends ShowDeleteFormCommand {

    /** Creates the command for the delete form of the given id. */
    public ResourceGroupShowDeleteFormCommand(final String inFormId) {
        super(inFormId);
        DeleteFormDataCommand deleteCommand = new DeleteFormDataCommand();
        deleteCommand.setSubmitter(ResourceGroupShowDeleteFormCommand::deleteResourceGroups);
        setDeleteCommand(deleteCommand);
    }

    private static BizResponse[] deleteResourceGroups(final String inEntityName, final Serializable[] inPrimaryKeys) {
        BizResponse[] responses = new BizResponse[inPrimaryKeys.length];
        for (int i = 0; i < inPrimaryKeys.length; i++) {
            ResourceGroup group = HibernateApi.getInstance().get(ResourceGroup.class, inPrimaryKeys[i]);
            if (group != null) {
                group.deleteWithAssociatedArtifacts();
            }
            responses[i] = new BizResponse();
        }
        return responses;
    }
}
