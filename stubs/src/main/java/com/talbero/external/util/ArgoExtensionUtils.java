package com.talbero.external.util;

import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.AbstractGeneralN4CodeExtension;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Stand-in for the host platform's code-extension helpers: only what this module calls. A general code extension runs
 * as the host runs it: an instance of the class its stored Groovy source declares (from the host's bean
 * {@code extensionClassProvider}) is given the parameters, and its result or failure goes into the response.
 */
public final class ArgoExtensionUtils {

    private ArgoExtensionUtils() {
    }

    /** @return the response of the general code extension of the given name that applies at the thread user's scope */
    public static GeneralN4CodeExtensionResponse invokeGeneralN4CodeExtension(@NotNull final String inExtensionName, final Map<String, Object> inParameters) {
        final UserContext userContext = UserContext.getThreadUserContext();
        return invokeGeneralN4CodeExtension(Extension.findEffectiveExtension(inExtensionName, null,
                userContext == null ? null : userContext.getScopeCoordinate()), inParameters);
    }

    /** @return the response of the given general code extension: its result, or the status NO_EXTENSION when there is none */
    public static GeneralN4CodeExtensionResponse invokeGeneralN4CodeExtension(@Nullable final IExtension inExtension, final Map<String, Object> inParameters) {
        final GeneralN4CodeExtensionResponse response = new GeneralN4CodeExtensionResponse();
        if (inExtension == null) {
            response.setStatus(ExtensionResponseStatus.NO_EXTENSION);
            return response;
        }
        try {
            final IExtensionClassProvider provider = PortalApplicationContext.getBean("extensionClassProvider");
            response.setResult(((AbstractGeneralN4CodeExtension) provider.getExtensionClassInstance(inExtension)).executeInternal(inParameters));
            response.setStatus(ExtensionResponseStatus.OK);
        } catch (Exception e) {
            response.getMessageCollector().registerExceptions(e);
        }
        return response;
    }
}
