package com.talbero.framework.presentation.ui.message;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import org.apache.log4j.Logger;

/** Stand-in for the host's message dialog: only what this module calls. There is no screen, so the messages are logged. */
public class MessageDialog {

    private static final Logger LOGGER = Logger.getLogger(MessageDialog.class);

    private MessageDialog() {
    }

    /** Shows the messages of the collector under the given title and preface. */
    public static void showMessageDialog(final MessageCollector inMessages, final PropertyKey inTitleKey, final PropertyKey inPrefaceKey) {
        LOGGER.warn(inTitleKey + ": " + inPrefaceKey + ": " + inMessages);
    }
}
