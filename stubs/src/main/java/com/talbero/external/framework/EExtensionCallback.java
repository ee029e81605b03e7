package com.talbero.external.framework;

/** Stand-in for the host platform's marker of code extensions; the module only names it. */
public interface EExtensionCallback {
}
