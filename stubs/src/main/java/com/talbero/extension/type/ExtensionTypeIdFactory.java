package com.talbero.extension.type;

/** Stand-in for the host platform's ExtensionTypeIdFactory: skeleton only, its members belong to the extension stand-ins. */
public class ExtensionTypeIdFactory {
}
