package com.talbero.host;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorSupplier;

/** Stand-in for the host platform's message collector supplier: a new collector from the factory on each call. */
public class MessageCollectorSupplierStandIn implements MessageCollectorSupplier {

    @Override
    public MessageCollector get() {
        return MessageCollectorFactory.createMessageCollector();
    }
}
