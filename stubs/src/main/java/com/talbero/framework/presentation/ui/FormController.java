package com.talbero.framework.presentation.ui;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's form controller: only what this module calls and overrides.
 * It keeps its attributes, widgets, action and read-only state; the entity is the "entityname"
 * attribute and the first key of the "source" attribute.
 */
public class FormController {

    private final Map<String, Object> _attributes = new HashMap<>();
    private final Map<MetafieldId, ICarinaWidget> _widgets = new HashMap<>();
    private FormAction _formAction;
    private boolean _readOnly;
    private PropertyKey _updatePrefaceDescriptionKey;

    /** Sets up the form; does nothing unless overridden. */
    protected void configure() {
    }

    /** @return whether the form may open */
    public boolean initForm() {
        return true;
    }

    /** Called after the values were put into the widgets; does nothing unless overridden. */
    public void afterValuesAssigned() {
    }

    /** Checks the values of the form; finds nothing wrong unless overridden. */
    public void validate() throws BizViolation {
    }

    /** @return the widget of the given field, or null when the form has none */
    public ICarinaWidget getFormWidget(final MetafieldId inFieldId) {
        return _widgets.get(inFieldId);
    }

    /** Puts the given value into the widget. */
    public void setWidgetValue(final ICarinaWidget inWidget, final Object inValue) {
        inWidget.setValue(inValue);
    }

    /** Puts the values of the given value object into the widgets of its fields. */
    public void setWidgetValuesFromVao(final ValueObject inValues) {
        if (inValues == null) {
            return;
        }
        for (Map.Entry<MetafieldId, ICarinaWidget> entry : _widgets.entrySet()) {
            if (inValues.isFieldPresent(entry.getKey())) {
                setWidgetValue(entry.getValue(), inValues.getFieldValue(entry.getKey()));
            }
        }
    }

    /**
     * Sets the list of values of an extension widget for the given scope, where the form has such a widget;
     * the stand-in has no lists of values of extensions, so none applies.
     */
    public void setExtensionWidgetLovKeyIfApplicable(final String inExtensionTypeId, final MetafieldId inExtensionField,
                                                     final Long inScopeLevel, final Serializable inScopeGkey) {
    }

    /** @return the attribute of the given name, or null */
    public Object getAttribute(final String inName) {
        return _attributes.get(inName);
    }

    /** Sets an attribute. */
    public void setAttribute(final String inName, final Object inValue) {
        _attributes.put(inName, inValue);
    }

    /** @return the current request context */
    public RequestContext getRequestContext() {
        return PresentationContextUtils.getRequestContext();
    }

    /** @return the entity name of the form (the "entityname" attribute) */
    public String getEntityName() {
        return (String) getAttribute("entityname");
    }

    /** @return the primary key of the entity of the form (the first key of the "source" attribute), or null */
    public Serializable getEntityGkey() {
        Object source = getAttribute("source");
        if (source instanceof List && !((List<?>) source).isEmpty()) {
            return (Serializable) ((List<?>) source).get(0);
        }
        return null;
    }

    /** @return the action of the form */
    public FormAction getFormAction() {
        return _formAction;
    }

    /** Sets the action of the form. */
    public void setFormAction(final FormAction inFormAction) {
        _formAction = inFormAction;
    }

    /** @return whether the form is read-only */
    public boolean isReadOnly() {
        return _readOnly;
    }

    /** Sets whether the form is read-only. */
    public void setReadOnly(final boolean inReadOnly) {
        _readOnly = inReadOnly;
    }

    /** Sets the key of the text that precedes update errors. */
    public void setUpdatePrefaceDescriptionKey(final PropertyKey inKey) {
        _updatePrefaceDescriptionKey = inKey;
    }
}
