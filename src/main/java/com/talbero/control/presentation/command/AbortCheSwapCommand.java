/*
 * Aborts the CheSwap records selected in a table, with no UI of its own. It sets their status to
 * ABORTED and their note to a fixed text in one CRUD operation sent through processCrud. Severe
 * failures are shown to the user, and the table is refreshed only when the update succeeds.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractNoUiCommand;
import com.talbero.framework.presentation.ui.table.TableControllerHelper;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AbortCheSwapCommand extends AbstractNoUiCommand {

    /**
     * Executes the command.
     *
     * @param inAttributes additional attributes.
     * @return Any object or null.
     */
    @Override
    @Nullable
    public Object execute(@Nullable Map<String, Object> inAttributes) {

        // With nothing selected, the command only logs and returns, and no request is built.
        if (getSource().isEmpty()) {
            LOGGER.error("No CheSwaps found.");
            return null;
        }

        // The request runs under the user context of the current request.
        BizRequest request = new BizRequest(getRequestContext().getUserContext());

        FieldChanges fcs = new FieldChanges();

        UserAction userAction = inAttributes == null ? null : (UserAction) inAttributes.get("userAction");
        fcs.setFieldChange(ControlField.CSW_STATUS, CheSwapStatusEnum.ABORTED);
        fcs.setFieldChange(ControlField.CSW_NOTE, "Aborted by user");

        // One operation carries every selected key, so all selected records receive the same two
        // field changes.
        CrudOperation crud = new CrudOperation(null, 2, "CheSwap", fcs, getSourceAsArray());
        request.addCrudOperation(crud);
        BizResponse bizResponse = CrudDelegate.executeBizRequest(request, "processCrud");
        // When this reports that severe messages were shown, the method returns before the
        // refresh, so the table keeps its old rows.
        if (FrameworkPresentationUtils.displayMessagesIfNeeded(bizResponse, MessageLevel.SEVERE, FrameworkUiPropertyKeys.FAILURE__UPDATE_VERBOSE,
                FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR)) {
            return null;
        }

        // Reloads the source table so the rows show the new status and note.
        TableControllerHelper.refreshTableFromCommand(this);

        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(AbortCheSwapCommand.class);
}
