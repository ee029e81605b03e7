package com.talbero.framework.presentation;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.internationalization.PropertyKey;

/** Stand-in for the host's presentation helper: only what this module calls. */
public interface IPresentationHelper {

    /** @return the user of the current request */
    UserContext getUserContext();

    /** Shows the given message in the status bar. */
    void setStatusBarMessage(PropertyKey inMessageKey);
}
