/*
 * Enables or disables the Abort CHE Swap action whenever the table selection changes. The action
 * is enabled when at least one selected row has a status in
 * CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.presentation.util.ControlUserActions;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.util.ValueHolder;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CheSwapSharedUiTableManager extends DefaultSharedUiTableManager {
    /**
     * Constructor
    */
    public CheSwapSharedUiTableManager() {
        super();
    }

    /**
     * Constructor
     */
    public CheSwapSharedUiTableManager(@NotNull final RequestContext inRequestContext, @NotNull final IPresentationHelper inPresentationHelper) {
        super(inRequestContext, inPresentationHelper);
    }


   /**
     * On user selection of CHE swaps enable or disable the Abort CHE Swap action accordingly.
     *
     * @param inSerializableList A list of the rows selected in the table
     */
    @Override
    public void onSelectionChanged(List<Serializable> inSerializableList) {
        // Reads getCurrentSelection rather than the passed key list, because the check needs each
        // row's status field.
        enableActionElements(ControlUserActions.CTL_ABORT_CHE_SWAP, shouldEnableSwapAbort(getCurrentSelection()));


    }

    /**
     * Package-private; the stand-alone test suite calls it directly. It returns true at the first
     * row whose status is in the incomplete set. A null or empty selection gives false. For
     * example, a selection of COMPLETE and ACCEPTED gives true in the tests.
     */
    boolean shouldEnableSwapAbort(final List<ValueHolder> inCurrentSelection ) {
        CheSwapStatusEnum swapStatus;

        if (inCurrentSelection != null) {
            for (ValueHolder valueHolder : inCurrentSelection) {
                // Rows without a status field are skipped rather than blocking the action.
                if (valueHolder.isFieldPresent(ControlField.CSW_STATUS)) {
                    swapStatus = (CheSwapStatusEnum) valueHolder.getFieldValue(ControlField.CSW_STATUS);
                    if (CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET.contains(swapStatus)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

}
