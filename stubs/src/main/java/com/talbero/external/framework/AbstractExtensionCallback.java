package com.talbero.external.framework;

import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's base of code extensions: only what this module calls. */
public abstract class AbstractExtensionCallback implements EExtensionCallback {

    /** @return the user context the extension runs in */
    protected UserContext getUserContext() {
        return UserContext.getThreadUserContext();
    }

    /** @return an instance of the library extension of the given name */
    protected Object getLibrary(@NotNull final String inLibraryName) throws BizViolation {
        return ExtensionUtils.getLibrary(getUserContext(), inLibraryName);
    }

    /** Logs a message at the given level in the extension's own logger. */
    protected void log(@NotNull final Level inLevel, final String inMessage) {
        Logger.getLogger(getClass()).log(inLevel, inMessage);
    }
}
