package com.talbero.extension.invocation.dynamiccode;

/** Stand-in for the host platform's IExtension: skeleton only, its members belong to the extension stand-ins. */
public interface IExtension {
}
