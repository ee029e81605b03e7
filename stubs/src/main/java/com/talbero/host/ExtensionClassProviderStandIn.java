package com.talbero.host;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;

/**
 * Stand-in for the host platform's provider of code extension instances (bean {@code extensionClassProvider}):
 * compiling and instantiating an extension's class needs the host platform and fails here.
 */
public class ExtensionClassProviderStandIn implements IExtensionClassProvider {

    @Override
    public Object getExtensionClassInstance(final IExtension inExtension) {
        throw new UnsupportedOperationException("getExtensionClassInstance needs the host platform");
    }
}
