package com.talbero.framework.presentation.form;

import com.talbero.framework.presentation.ui.FormController;

/** Stand-in for the host's widget value collector form: only what this module extends. */
public class SimpleWidgetValueCollectorController extends FormController {
}
