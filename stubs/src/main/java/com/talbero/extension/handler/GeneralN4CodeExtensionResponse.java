package com.talbero.extension.handler;

/** Stand-in for the host platform's GeneralN4CodeExtensionResponse: skeleton only, its members belong to the extension stand-ins. */
public class GeneralN4CodeExtensionResponse {
}
