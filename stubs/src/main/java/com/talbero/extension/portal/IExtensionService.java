package com.talbero.extension.portal;

import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's extension service: only what this module calls.
 *
 * @param <C> the context type
 * @param <B> the callback type
 * @param <R> the response type
 */
public interface IExtensionService<C extends IExtensionContext, B, R extends IExtensionResponse> {

    /** @return the library with the name that applies at the user's scope, or null; problems go to the collector */
    @Nullable
    IExtension findLibraryByName(UserContext inUserContext, MessageCollector inMessageCollector, String inName);

    /**
     * @return the code extension with the name and type that applies at the user's scope, or null; problems go to the
     * collector. The last argument, which this module always leaves null, is not used.
     */
    @Nullable
    IExtension findEffectiveScopedCodeExtensionByNameAndType(UserContext inUserContext, MessageCollector inMessageCollector, String inName,
                                                             IExtensionTypeId inType, @Nullable Object inUnused);

    /** @return the code extension with the key, or null; problems go to the collector */
    @Nullable
    IExtension findCodeExtensionByGKey(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inKey);

    /** Tells the service that the extension with the key (of the named entity) was created or changed. */
    void updateExtension(Serializable inKey, String inEntityName);
}
