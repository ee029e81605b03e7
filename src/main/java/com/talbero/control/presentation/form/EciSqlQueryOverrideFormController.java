package com.talbero.control.presentation.form;

import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

/**
 * The controller class for the SQL query override form.
 */
public final class EciSqlQueryOverrideFormController extends FormController {


    @Override
    public void configure() {
        // A failed update is prefaced with the generic update error message.
        setUpdatePrefaceDescriptionKey(FrameworkUiPropertyKeys.FAILURE__UPDATE_ERROR);
    }

    /**
     * Loads the selected value from request context into a value holder.
     *
     * @param inEntityGkey The primary key of the entity; not used.
     */
    public ValueHolder fetchCurrentValues(Serializable inEntityGkey)
            throws BizViolation {
        // The form shows the "selectedValue" request attribute. A null attribute returns null, and
        // any type other than ValueObject throws ClassCastException.
        return (ValueObject) getRequestContext().getAttribute("selectedValue");
    }
}
