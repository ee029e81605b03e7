/*
 * Reverts selected complete crane instructions to planned after the user confirms. execute only
 * opens a yes/no dialog and returns; the callback does the work on Yes. It first looks up the slot
 * loc gkeys of the selected instructions, then checks that each distinct loc has a valid vessel
 * visit. It then sends one update that sets the status to PLANNED and clears the work assignment,
 * shows any severe messages, and refreshes the table only when none were shown. Each failed check
 * logs or warns and stops before any update is sent.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.presentation.model.CraneInstructionsSharedUiTableManager;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractNoUiCommand;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaOptionCommand;
import com.talbero.framework.presentation.ui.message.ButtonType;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.presentation.ui.message.OptionDialog;
import com.talbero.framework.presentation.ui.table.TableControllerHelper;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.message.MessageLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Undo complete Crane instructions.
 */
public class UndoCompleteCraneInstructionCommand extends AbstractNoUiCommand {

  private static final Logger LOGGER = Logger.getLogger(UndoCompleteCraneInstructionCommand.class);

  /**
   * Returns null straight after showing the dialog; the answer is handled later in the callback,
   * not in this call.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object execute(Map<String, Object> inAttributes) {
    OptionDialog.showQuestion(FrameworkUiPropertyKeys.PROMPT__UNDO_COMPLETE, FrameworkPropertyKeys.LABEL_UNDO_COMPLETE,
            ButtonTypes.YES_NO, new AbstractCarinaOptionCommand() {
      @Override
      protected void safeExecute(final ButtonType inOption) {
        // Any answer other than YES, including No or closing the dialog, changes nothing.
        if (ButtonType.YES.equals(inOption)) {
          // The source holds the gkeys of the rows selected in the table; an empty selection stops
          // here with only a log entry.
          if (UndoCompleteCraneInstructionCommand.this.getSource().isEmpty()) {
            LOGGER.error("No Crane Instruction Gkeys found.");
            return;
          }

          // The manager builds the queries below; without it the callback logs and stops.
          CraneInstructionsSharedUiTableManager craneInstructionsSharedUiTableManager = (CraneInstructionsSharedUiTableManager) inAttributes.get("sourceTableSharedUiManager");
          if (craneInstructionsSharedUiTableManager == null) {
            LOGGER.error("Crane Instructions UI manager not found. Undo complete action cannot be performed..");
            return;
          }

          // Query crane instruction locs for the selected Crane Instructions.
          DomainQuery ciDq = craneInstructionsSharedUiTableManager.getDqCraneInstructionLocGkeys(UndoCompleteCraneInstructionCommand.this.getSourceAsArray(), CraneInstructionStatusEnum.COMPLETE);
          QueryResult ciQr = FrameworkPresentationUtils.processQuery(ciDq);
          Set<Long> locGkeys = new HashSet<Long>();
          // With zero rows nothing is sent. Otherwise rows with a null loc gkey are skipped and
          // repeated ones collapse in the set, so three rows sharing two locs give a set of two.
          if (ciQr.getTotalResultCount() == 0) {
            LOGGER.error("Loc Gkey not found for crane instructions");
            return;
          } else {
            for (int i = 0; i < ciQr.getTotalResultCount(); i++) {
              Long locGkey = (Long) ciQr.getValue(i, ControlField.CI_SLOT_LOC_GKEY);
              if (locGkey != null) {
                locGkeys.add(locGkey);
              }
            }
          }

          // Validate the vessel visits for the crane instruction locs. If not all are valid, show a warning and abort.
          DomainQuery cvDq = craneInstructionsSharedUiTableManager.getDqValidVesselVisitsForCraneInstructions(locGkeys);
          QueryResult cvQr = FrameworkPresentationUtils.processQuery(cvDq);
          // The check expects one valid vessel visit row per distinct loc: with three locs and two
          // rows the warning is shown and nothing is updated.
          if (cvQr.getTotalResultCount() != locGkeys.size()) {
            OptionDialog.showWarning(ControlPropertyKeys.CANNOT_UNDO_COMPLETE_CRANE_INSTRUCTION, FrameworkPropertyKeys.LABEL_FRAME_WARNING, ButtonTypes.OK, null);
            return;
          }

          BizRequest request = new BizRequest(UndoCompleteCraneInstructionCommand.this.getRequestContext().getUserContext());
          // Update the CI status.
          FieldChanges fcs = new FieldChanges();
          fcs.setFieldChange(ControlField.CI_STATUS, CraneInstructionStatusEnum.PLANNED);
          // Clearing the work assignment gkey detaches the instruction from its QC work assignment
          // along with the status change.
          fcs.setFieldChange(ControlField.CI_QC_WORK_ASSIGNMENT_GKEY, null);
          // One operation covers every selected gkey, so all of them get the same two field
          // changes.
          CrudOperation crud = new CrudOperation(null, 2, "CraneInstruction", fcs, UndoCompleteCraneInstructionCommand.this.getSourceAsArray());
          request.addCrudOperation(crud);

          // Process the BizRequest
          BizResponse bizResponse = CrudDelegate.executeBizRequest(request, "processCrud");
          // When this reports true, messages at severe level were shown and the table is left
          // unrefreshed.
          if (FrameworkPresentationUtils.displayMessagesIfNeeded(bizResponse, MessageLevel.SEVERE, FrameworkUiPropertyKeys.FAILURE__UPDATE_VERBOSE,
                  FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR)) {
            return;
          }
          // Reached only after a successful update, so the table shows the new PLANNED status.
          TableControllerHelper.refreshTableFromCommand(UndoCompleteCraneInstructionCommand.this);
        }
      }
    });
    return null;
  }

}
