package com.talbero.extension.handler.business;

import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.ICodeExtensionHandler;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's base of code extension handlers: only what this module calls and extends. The
 * handler finds the extension, gets an instance of it from the host's extension class provider bean and lets the
 * subclass run it.
 *
 * @param <C> the context type
 * @param <E> the type the extension implements
 * @param <R> the response type
 */
public abstract class AbstractExtensionHandler<C extends IExtensionContext, E, R extends IExtensionResponse>
        implements ICodeExtensionHandler<C, E, R> {

    /** Runs the extension instance for the context and fills the response. */
    protected abstract void safeInvoke(C inContext, E inInterceptor, R inResponse);

    /** @return the extension to run for the context, or null if there is none */
    @Nullable
    protected abstract IExtension getCodeExtension(C inContext, R inResponse);

    /** @return a new, empty response */
    @NotNull
    protected abstract R createExtensionResponse();

    /**
     * Runs the extension for the context. The response has the status NO_EXTENSION when there is none and
     * EXTENSION_DISABLED when it is disabled; the violation of an extension that cannot be instantiated goes to the
     * response's messages.
     */
    @Override
    @SuppressWarnings("unchecked")
    public R invoke(final C inContext) {
        R response = createExtensionResponse();
        IExtension extension = getCodeExtension(inContext, response);
        if (extension == null) {
            response.setStatus(ExtensionResponseStatus.NO_EXTENSION);
            return response;
        }
        if (extension instanceof Extension && Boolean.FALSE.equals(((Extension) extension).getExtEnabled())) {
            response.setStatus(ExtensionResponseStatus.EXTENSION_DISABLED);
            return response;
        }
        try {
            IExtensionClassProvider provider = PortalApplicationContext.getBean("extensionClassProvider");
            safeInvoke(inContext, (E) provider.getExtensionClassInstance(extension), response);
        } catch (BizViolation e) {
            response.getMessageCollector().appendMessage(e);
        }
        return response;
    }

    /** @return the extension with the given name that applies at the scope of the context's user, or null */
    @Nullable
    protected IExtension findExtensionByName(@NotNull final C inContext, @Nullable final String inExtensionName, @NotNull final R inResponse) {
        return Extension.findEffectiveExtension(inExtensionName, null,
                                                inContext.getUserContext() == null ? null : inContext.getUserContext().getScopeCoordinate());
    }
}
