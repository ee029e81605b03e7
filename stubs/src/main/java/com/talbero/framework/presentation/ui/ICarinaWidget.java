package com.talbero.framework.presentation.ui;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaEventListener;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;

/** Stand-in for the host's UI widget: only what this module calls. */
public interface ICarinaWidget {

    /** @return the value of the widget */
    Object getValue();

    /** Sets the value of the widget. */
    void setValue(Object inValue);

    /** @return the field the widget shows */
    MetafieldId getMetafieldId();

    /** @return how the form uses the field */
    IFieldUsage getFieldUsage();

    /** Adds a listener of UI events. */
    void addEventListener(AbstractCarinaEventListener inListener);

    /** Adds a listener of value changes. */
    void addFormValueListener(AbstractCarinaFormValueListener inListener);
}
