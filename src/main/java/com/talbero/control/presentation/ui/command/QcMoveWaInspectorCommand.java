/*
 * Opens the WorkAssignment inspector dialog from a QC move table. The table manager comes from the
 * command attribute, or failing that from the arguments, and its first selected row supplies the
 * QC work assignment key. For the CTL_INSPECT_WORK_ASSIGNMENT action, the QC move key from the
 * command source is looked up to find its transport (ITV) work assignment. An error dialog is
 * shown when none exists. Every other action opens the QC work assignment of the selected row.
 */
package com.talbero.control.presentation.ui.command;

import com.google.common.base.Optional;
import com.talbero.argo.presentation.util.ArgoUserActions;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.presentation.ui.message.OptionDialog;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the work assignment inspector for the selected QC move, showing either its ITV or its QC work assignment.
 */

public class QcMoveWaInspectorCommand extends AbstractBaseCommand {

    /**
     * Executes the command and returns the result as an object.
     *
     * @param inArguments the arguments
     * @return the result
     */

    @Override
    public Object execute(@Nullable Map<String,Object> inArguments) {

        // Ensures there is a map to carry "entityname" and "source" into the inspector command.
        if(inArguments == null){
            inArguments = new HashMap<String, Object>();
        }

        VariformUiCommand command =  new VariformUiCommand("INSPECTOR_WORK_ASSIGNMENT");

        command.setDestination(DestinationEnum.DIALOG);
        // The command attribute takes precedence; the argument map is only a fallback.
        ISharedUiTableManager tableManager = (ISharedUiTableManager) getAttribute("sourceTableSharedUiManager");
        if(tableManager == null) {
            tableManager = (ISharedUiTableManager) inArguments.get("sourceTableSharedUiManager");

        }
        // Only the first selected row is used, and only the non-ITV branch reads it.
        ValueHolder vh = (ValueHolder)tableManager.getCurrentSelection().get(0);



        // An unknown action name yields null, and the command then opens nothing.
        UserAction action = UserAction.valueOf(getUserAction());

        if (action == null) {
            return null;
        }

        // Both branches open the inspector on a WorkAssignment entity; only the key in "source"
        // differs.
        inArguments.put("entityname", "WorkAssignment");

        if(action.equals(ArgoUserActions.CTL_INSPECT_WORK_ASSIGNMENT)) {
            // The ITV path works from the command's own source, not from the selected row.
            Serializable qcMoveKey = (Serializable) getSource().get(0);
            //No ITV work assignment exists for the QC move
            Optional<Serializable> itvWorkAssignmentGkey =  extractItvWaGkey(qcMoveKey);
            // No ITV work assignment was found, so the user gets an error dialog and no inspector
            // opens.
            if (!itvWorkAssignmentGkey.isPresent()) {
                OptionDialog.showMessage(ControlPropertyKeys.ERROR_NO_ITV_EXISTS_FOR_QC_MOVE,
                                         ControlPropertyKeys.ERROR_NO_ITV_EXISTS_FOR_QC_MOVE,
                                         "errorMessage",
                                         ButtonTypes.OK,
                                         null);
                return null;
            } else {
                // The inspector expects "source" as a list, so the single key is wrapped.
                inArguments.put("source", Collections.singletonList(itvWorkAssignmentGkey.get()));
                command.execute(inArguments);
            }
        } else { // any other action shows the QC work assignment of the selected row
            // The selected row already holds the QC work assignment key, so no extra lookup is
            // needed.
            Object qcMove40Gkey = vh.getFieldValue(ControlGuiMetafield.QCMOVE_QC_WORK_ASSIGNMENT_GKEY);
            inArguments.put("source", Collections.singletonList((Serializable) qcMove40Gkey));
            command.execute(inArguments);
        }

        return null;

    }

    /**
     * Returns absent in three cases: a null move key, no QcMove found for that key (null holder or
     * null primary key), or a move with no transport work assignment key; otherwise it returns
     * that key.
     */
    private static Optional<Serializable> extractItvWaGkey(@Nullable Serializable inQcMoveGkey) {
        if (inQcMoveGkey == null) {
            return (Optional.absent());
        }
        // Fetches only the transport work assignment key field of the QcMove entity.
        ValueHolder metafieldValues = FrameworkPresentationUtils.getEntityFieldValues(ENTITY_NAME, inQcMoveGkey, getMetafieldsToFetch(), false);
        if (metafieldValues == null || metafieldValues.getEntityPrimaryKey() == null) {
            return Optional.absent();
        }
        Object itvWaGkey = metafieldValues.getFieldValue(ControlGuiMetafield.QCMOVE_TRANSPORT_WORK_ASSIGNMENT_GKEY);
        if (itvWaGkey == null) {
            return (Optional.absent());
        }

        return Optional.of((Serializable) itvWaGkey);
    }


    @Nullable
    private static ValueHolder fetchCurrentValues(Serializable inEntityGkey) throws BizViolation {

        if (inEntityGkey != null) {
            ValueObject ret = FrameworkPresentationUtils.getEntityFieldValues(ENTITY_NAME, inEntityGkey, getMetafieldsToFetch(), false);
            if ((ret != null) && (ret.getEntityPrimaryKey() == null)) {
                throw BizViolation.create(ControlPropertyKeys.ERROR_NO_ITV_EXISTS_FOR_QC_MOVE, null);
            }
            return ret;
        }

        return null;
    }

    private static MetafieldIdList getMetafieldsToFetch() {
        // The single field read by the lookup in extractItvWaGkey.
        MetafieldId[] arr = {ControlGuiMetafield.QCMOVE_TRANSPORT_WORK_ASSIGNMENT_GKEY };
        return new MetafieldIdList(arr);
    }

    /**
     * Entity queried for the transport work assignment lookup.
     */
    private static final String ENTITY_NAME = "QcMove";
    private static final Logger LOGGER = Logger.getLogger(QcMoveWaInspectorCommand.class);
}
