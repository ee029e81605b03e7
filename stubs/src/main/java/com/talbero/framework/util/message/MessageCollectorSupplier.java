package com.talbero.framework.util.message;

import java.util.function.Supplier;

/** Stand-in for the host platform's message collector supplier. */
public interface MessageCollectorSupplier extends Supplier<MessageCollector> {
}
