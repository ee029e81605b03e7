/*
 * Suspends or resumes the selected crane instructions, chosen by the user action passed in the
 * attributes. The suspend action sets the suspend state to SUSPEND and the resume action sets it
 * to NONE. Any other action, or an empty selection, is logged and no request is sent. The change
 * goes out as one CRUD update over all selected gkeys through processCrud. Severe messages are
 * shown to the user, and the table is refreshed only when none were. Every path returns null.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.ControlField;
import com.talbero.control.presentation.util.ControlUserActions;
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
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A command to Suspend or Resume a crane instruction.
 */
public class UpdateSuspendStateCraneInstructionCommand extends AbstractNoUiCommand {

  private static final Logger LOGGER = Logger.getLogger(UpdateSuspendStateCraneInstructionCommand.class);

  @Override
  public Object execute(Map<String, Object> inAttributes) {
    // An empty selection is only logged; no request is built or sent.
    if (getSource().isEmpty()) {
      LOGGER.error("No Crane Instruction found.");
      return null;
    }

    BizRequest request = new BizRequest(getRequestContext().getUserContext());
    FieldChanges fcs = new FieldChanges();

    // A missing action gives null, which matches neither constant and falls through to the error
    // branch.
    UserAction userAction = (UserAction) inAttributes.get("userAction");
    if (ControlUserActions.CTL_SUSPEND_CRANE_INSTRUCTION.equals(userAction)) {
      // Crane Instruction is active and the new state is Suspended
      fcs.setFieldChange(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.SUSPEND);
    } else if (ControlUserActions.CTL_RESUME_CRANE_INSTRUCTION.equals(userAction)) {
      // Crane Instruction is suspended and the new state is active
      fcs.setFieldChange(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
    } else {
      LOGGER.error("Unsupported operation requested in UpdateSuspendStateCraneInstructionCommand for " + userAction);
      return null;
    }

    // The same suspend state change applies to every selected gkey in one operation.
    CrudOperation crud = new CrudOperation(null, 2, "CraneInstruction", fcs, getSourceAsArray());
    request.addCrudOperation(crud);

    // Process the BizRequest
    BizResponse bizResponse = CrudDelegate.executeBizRequest(request, "processCrud");
    // When severe messages were shown, return before refreshing so the table keeps its old rows.
    if (FrameworkPresentationUtils.displayMessagesIfNeeded(bizResponse, MessageLevel.SEVERE, FrameworkUiPropertyKeys.FAILURE__UPDATE_VERBOSE,
            FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR)) {
      return null;
    }
    TableControllerHelper.refreshTableFromCommand(this);
    return null;
  }
}
