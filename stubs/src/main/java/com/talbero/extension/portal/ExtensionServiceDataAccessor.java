package com.talbero.extension.portal;

/** Stand-in for the host platform's data accessor of the extension service: this module only names its logger. */
public class ExtensionServiceDataAccessor {
}
