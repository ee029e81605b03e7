package com.talbero.framework.esb.eventbus;

/** Stand-in for the host platform's event-bus router; the module only names it for its logger. */
public class MuleEventBusRecipientListRouter {
}
