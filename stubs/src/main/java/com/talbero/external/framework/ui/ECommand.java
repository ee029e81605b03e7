package com.talbero.external.framework.ui;

/** Stand-in for the host platform's user-interface command extension; the module only returns it. */
public interface ECommand {
}
