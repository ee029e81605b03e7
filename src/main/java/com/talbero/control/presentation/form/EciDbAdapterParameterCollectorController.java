/*
 * Collects the parameters of a start/end date form. initForm sets the enableTheEnablers attribute
 * before the base setup runs. validate gathers base-class violations and a date-order check into
 * one chain and throws it at the end.
 */
package com.talbero.control.presentation.form;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.presentation.form.SimpleWidgetValueCollectorController;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

public class EciDbAdapterParameterCollectorController extends SimpleWidgetValueCollectorController {

    /**
     * Enables the enablers.
     */
    @Override
    public boolean initForm() {
        // Set before super.initForm, so the attribute is already present when the base setup runs.
        setAttribute("enableTheEnablers", Boolean.TRUE);
        return super.initForm();
    }

    @Override
    public void validate() throws BizViolation {
        BizViolation bizViolation = null;

        try {
            // A base violation is caught instead of propagating, so the date check still runs and
            // both errors are reported in one chain.
            super.validate();
        } catch (BizViolation bViol) {
            bizViolation = bViol.appendToChain(bizViolation);
        }

        ICarinaWidget startDate = getFormWidget(ControlGuiMetafield.START_DATE_TIME);
        ICarinaWidget endDate = getFormWidget(ControlGuiMetafield.END_DATE_TIME);

        Date currentStartDate = (Date) startDate.getValue();
        assert endDate != null;
        Date currentEndDate = (Date) endDate.getValue();

        // The end must be strictly after the start, so equal times, such as both at 10:00, also
        // fail. If either date is empty, the check is skipped.
        if (currentEndDate != null && currentStartDate != null && !currentEndDate.after(currentStartDate)) {
            BizViolation startDateViolation = BizViolation.create(ControlPropertyKeys.DB_DUMP_START_DATE_LESS_THAN_END_DATE, null, startDate);
            bizViolation = startDateViolation.appendToChain(bizViolation);
        }

        if (bizViolation != null) {
            throw bizViolation;
        }
    }
}
