package com.talbero.external.framework.request;

import com.talbero.external.framework.AbstractExtensionCallback;

/** Stand-in for the host platform's base of simple request extensions. */
public abstract class AbstractSimpleRequest extends AbstractExtensionCallback implements ESimpleReadRequest {
}
