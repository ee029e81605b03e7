package com.talbero.control.portal.ec;

/**
 * The yard's side for messages sent to equipment control. The bootstrap makes one for each yard
 * scope, beside its {@link FromEcn4MsgProcessor}; the messages themselves are sent by the host's
 * message processor.
 */
public class ToEcn4MsgProcessor {
}
