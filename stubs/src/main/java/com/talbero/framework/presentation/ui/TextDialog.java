package com.talbero.framework.presentation.ui;

import com.talbero.framework.presentation.ui.text.DefaultTextDialogConfig;
import com.talbero.framework.util.internationalization.PropertyKey;
import org.apache.log4j.Logger;

/** Stand-in for the host's text dialog: only what this module calls. There is no screen, so the text is logged. */
public class TextDialog {

    private static final Logger LOGGER = Logger.getLogger(TextDialog.class);

    private TextDialog() {
    }

    /** Shows the given text under the given title. */
    public static void show(final PropertyKey inTitleKey, final String inText, final DefaultTextDialogConfig inConfig) {
        LOGGER.info(inTitleKey + ": " + inText);
    }
}
