package com.talbero.extension.handler;

/** Stand-in for the host platform's handler that runs a code extension: only what this module calls. */
public interface ICodeExtensionHandler<C extends IExtensionContext, E, R extends IExtensionResponse> {

    /** @return the response of the extension run for the context */
    R invoke(C inContext);
}
