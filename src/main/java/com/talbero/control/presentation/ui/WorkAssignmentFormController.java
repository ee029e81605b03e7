/*
 * Shortens long raw status values in the WorkAssignment form and, in an inspector form, lets the
 * user click the raw status field to read the full value in a text dialog. setWidgetValue keeps
 * the untruncated value in _rawStatusValue each time the raw status widget is filled. The click
 * listener added in configure() reads that field when it fires. configure() wires the listener
 * only when the form's "inspectorForm" attribute and the field usage's
 * "appearAsALinkInInspectorView" attribute are both true.
 */
package com.talbero.control.presentation.ui;

import com.talbero.argo.ArgoField;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.presentation.ui.TextDialog;
import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaEventListener;
import com.talbero.framework.presentation.ui.text.DefaultTextDialogConfig;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/**
 *
 * Form controller for WorkAssignment forms: shortens long raw status values and, in the inspector view,
 * shows the full raw status in a text dialog when the field is clicked.
 */
public class WorkAssignmentFormController extends FormController {

    @Override
    protected void configure() {
        super.configure();
        ICarinaWidget rawStatusWidget;
        // A missing or unparsable "inspectorForm" attribute counts as false, so ordinary forms get
        // no click behaviour.
        Boolean isInspectorForm = AttributeUtils.getAttributeAsBooleanOrDefault(getAttribute("inspectorForm"), false);
        if (isInspectorForm) {
            rawStatusWidget = this.getFormWidget(ArgoField.WORKASSIGNMENT_RAW_STATUS);
            if(rawStatusWidget!= null){
                // The link behaviour is opt-in per field usage; without this attribute the raw
                // status shows as plain text even in the inspector.
                Object linkLabelAttribute = rawStatusWidget.getFieldUsage().getAttribute("appearAsALinkInInspectorView");
                boolean isLink =  AttributeUtils.getAttributeAsBooleanOrDefault(linkLabelAttribute,false);
                if(isLink) {
                    rawStatusWidget.addEventListener(new AbstractCarinaEventListener() {
                        @Override
                        protected void safeActionPerformed(CarinaUIEvent inCarinaUIEvent) {
                            // The widget's value is read at click time, so a field that was never
                            // filled opens no dialog.
                            Object rawStatusValue = rawStatusWidget.getValue();
                            if (rawStatusValue != null) {
                                DefaultTextDialogConfig config = new DefaultTextDialogConfig();
                                config.setAllowsRefresh(false);
                                config.setAppendCaptureContext(false);
                                // The dialog shows the full string saved by setWidgetValue, not
                                // the shortened text in the widget.
                                TextDialog.show(PropertyKeyFactory.valueOf("Raw Status"), _rawStatusValue, config);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setWidgetValue(ICarinaWidget inWidget, Object inValue) {
        if (ArgoField.WORKASSIGNMENT_RAW_STATUS.equals(inWidget.getMetafieldId())) {
            // Strings over 25 characters are cut to their first 24 characters plus "...", e.g. a
            // 30-character status displays as 27 characters; this path sets the widget directly
            // instead of going through the superclass.
            if (inValue instanceof String && ((String) inValue).length() > 25) {
                inWidget.setValue(((String) inValue).substring(0,24) + "...");
            }
            else {
                super.setWidgetValue(inWidget, inValue);
            }
            // Saved after either branch so the click dialog always has the full, unshortened
            // value.
            _rawStatusValue = (String)inValue;

        } else {
            super.setWidgetValue(inWidget, inValue);
        }
    }

    private String _rawStatusValue;
}
