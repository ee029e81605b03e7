package com.talbero.host;

import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's extension service: lookups read the code extensions and libraries held by the
 * in-memory persistence stand-in (none unless a caller stored one), at the user's scope.
 */
public class ExtensionServiceStandIn implements IExtensionService<IExtensionContext, Object, IExtensionResponse> {

    @Override
    @Nullable
    public IExtension findLibraryByName(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                        final String inName) {
        return Extension.findLibrary(inUserContext, inName);
    }

    @Override
    @Nullable
    public IExtension findEffectiveScopedCodeExtensionByNameAndType(final UserContext inUserContext,
                                                                    final MessageCollector inMessageCollector,
                                                                    final String inName, final IExtensionTypeId inType,
                                                                    @Nullable final Object inUnused) {
        return Extension.findEffectiveExtension(inName, inType == null ? null : inType.getTypeId(), inUserContext.getScopeCoordinate());
    }

    @Override
    @Nullable
    public IExtension findCodeExtensionByGKey(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                              final Serializable inKey) {
        return inKey == null ? null : HibernateApi.getInstance().get(Extension.class, inKey);
    }

    @Override
    public void updateExtension(final Serializable inKey, final String inEntityName) {
        // the stand-in keeps no cache of extensions, so there is nothing to refresh
    }
}
