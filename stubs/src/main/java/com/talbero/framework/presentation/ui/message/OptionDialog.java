package com.talbero.framework.presentation.ui.message;

import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaOptionCommand;
import com.talbero.framework.util.internationalization.PropertyKey;
import java.util.Arrays;
import org.apache.log4j.Logger;

/**
 * Stand-in for the host's option dialog: only what this module calls.
 * There is no screen and no user to choose, so the dialogs are logged and no option command runs.
 */
public class OptionDialog {

    private static final Logger LOGGER = Logger.getLogger(OptionDialog.class);

    private OptionDialog() {
    }

    /** Shows a message of the given keys with the given buttons. */
    public static void showMessage(final PropertyKey inMessageKey, final PropertyKey inTitleKey, final String inIconName,
                                   final ButtonTypes inButtons, final AbstractCarinaOptionCommand inCommand) {
        LOGGER.info(inTitleKey + ": " + inMessageKey);
    }

    /** Shows the given message text with the given buttons. */
    public static void showMessage(final String inMessage, final String inTitle, final ButtonTypes inButtons, final String inIconName,
                                   final AbstractCarinaOptionCommand inCommand) {
        LOGGER.info(inTitle + ": " + inMessage);
    }

    /** Asks the question of the given keys with the given buttons. */
    public static void showQuestion(final PropertyKey inMessageKey, final PropertyKey inTitleKey, final ButtonTypes inButtons,
                                    final AbstractCarinaOptionCommand inCommand) {
        LOGGER.info(inTitleKey + ": " + inMessageKey + " (no user to answer)");
    }

    /** Shows a warning of the given keys with the given buttons. */
    public static void showWarning(final PropertyKey inMessageKey, final PropertyKey inTitleKey, final ButtonTypes inButtons,
                                   final AbstractCarinaOptionCommand inCommand) {
        LOGGER.warn(inTitleKey + ": " + inMessageKey);
    }

    /** Shows an error of the given keys. */
    public static void showError(final PropertyKey inMessageKey, final PropertyKey inTitleKey) {
        LOGGER.error(inTitleKey + ": " + inMessageKey);
    }

    /** Shows an error of the given key and parameters. */
    public static void showError(final PropertyKey inMessageKey, final Object[] inParms, final PropertyKey inTitleKey) {
        LOGGER.error(inTitleKey + ": " + inMessageKey + " " + Arrays.toString(inParms));
    }
}
