package com.talbero.extension.invocation.dynamiccode;

import com.talbero.framework.util.BizViolation;

/** Stand-in for the host platform's provider of code extension instances: only what this module calls. */
public interface IExtensionClassProvider {

    /**
     * @return an instance of the class the extension defines
     * @throws BizViolation when the extension cannot be compiled or instantiated
     */
    Object getExtensionClassInstance(IExtension inExtension) throws BizViolation;
}
