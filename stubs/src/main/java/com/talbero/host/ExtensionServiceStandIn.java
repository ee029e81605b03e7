package com.talbero.host;

import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's extension service: the stand-in host has no code extensions or libraries
 * installed, so every lookup finds none.
 */
public class ExtensionServiceStandIn implements IExtensionService<IExtensionContext, Object, IExtensionResponse> {

    @Override
    @Nullable
    public IExtension findLibraryByName(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                        final String inName) {
        return null;
    }

    @Override
    @Nullable
    public IExtension findEffectiveScopedCodeExtensionByNameAndType(final UserContext inUserContext,
                                                                    final MessageCollector inMessageCollector,
                                                                    final String inName, final IExtensionTypeId inType,
                                                                    @Nullable final Object inUnused) {
        return null;
    }

    @Override
    @Nullable
    public IExtension findCodeExtensionByGKey(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                              final Serializable inKey) {
        return null;
    }

    @Override
    public void updateExtension(final Serializable inKey, final String inEntityName) {
        // no extension is installed, so none is cached
    }
}
