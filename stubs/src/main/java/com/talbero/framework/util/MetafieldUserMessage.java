package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.UserMessage;

/** Stand-in for the host platform's user message about one field: only what this module calls. */
public interface MetafieldUserMessage extends UserMessage {
    /** @return the field the message is about, or null */
    MetafieldId getMetafieldId();
}
