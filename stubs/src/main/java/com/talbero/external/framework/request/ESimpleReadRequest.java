package com.talbero.external.framework.request;

import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/** Stand-in for the host platform's simple request extension: only what this module calls. */
public interface ESimpleReadRequest extends EExtensionCallback {

    /** Handles a request with the given parameters. */
    void execute(@NotNull UserContext inUserContext, @NotNull Map<String, Object> inParameters);
}
