package com.talbero.host;

import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import groovy.lang.GroovyClassLoader;
import org.codehaus.groovy.control.CompilationFailedException;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host platform's provider of code extension instances (bean {@code extensionClassProvider}): it
 * compiles a stored code extension's Groovy source and makes an instance of the class the source declares.
 */
public class ExtensionClassProviderStandIn implements IExtensionClassProvider {

    private static final PropertyKey EXTENSION_NOT_INSTANTIATED =
            new PropertyKeyImpl("EXTENSION_NOT_INSTANTIATED", "Code extension {0} cannot be instantiated: {1}");

    /**
     * @return a new instance of the class declared by the Groovy source of the extension (the stored one of its key
     * when it is not itself stored)
     * @throws BizViolation when there is no stored source, it does not compile or its class cannot be instantiated
     */
    @Override
    public Object getExtensionClassInstance(final IExtension inExtension) throws BizViolation {
        final Extension extension = inExtension instanceof Extension ? (Extension) inExtension
                : HibernateApi.getInstance().get(Extension.class, inExtension.getUniqueKey());
        if (extension == null || extension.getContents() == null) {
            throw BizViolation.create(EXTENSION_NOT_INSTANTIATED, null, inExtension.getExtensionName(), "no stored source");
        }
        final String fileName = extension.getExtFileName() != null ? extension.getExtFileName() : extension.getExtName() + ".groovy";
        try {
            final Class<?> extensionClass = new GroovyClassLoader(ExtensionClassProviderStandIn.class.getClassLoader())
                    .parseClass(new String(extension.getContents(), StandardCharsets.UTF_8), fileName);
            return extensionClass.getDeclaredConstructor().newInstance();
        } catch (CompilationFailedException | ReflectiveOperationException e) {
            throw BizViolation.create(EXTENSION_NOT_INSTANTIATED, e, extension.getExtName(), e.getMessage());
        }
    }
}
