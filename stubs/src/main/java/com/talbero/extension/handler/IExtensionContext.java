package com.talbero.extension.handler;

import com.talbero.framework.portal.UserContext;

/** Stand-in for the host platform's context passed to a code extension: only what this module calls and implements. */
public interface IExtensionContext {

    /** @return the user context the extension runs in */
    UserContext getUserContext();

    /** @return a short description of this context for messages */
    String getBriefDescription();
}
