package com.talbero.framework.presentation;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.util.internationalization.PropertyKey;
import org.apache.log4j.Logger;

/**
 * Stand-in for the host's presentation helper: only what this module calls.
 * The user comes from the current request context; there is no status bar, so the message is logged.
 */
public class PresentationHelper implements IPresentationHelper {

    private static final Logger LOGGER = Logger.getLogger(PresentationHelper.class);

    @Override
    public UserContext getUserContext() {
        RequestContext context = PresentationContextUtils.getRequestContext();
        return context == null ? null : context.getUserContext();
    }

    @Override
    public void setStatusBarMessage(final PropertyKey inMessageKey) {
        LOGGER.info("status bar message: " + inMessageKey);
    }
}
