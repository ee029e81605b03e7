package com.talbero.framework.zk.controller;

import com.google.gson.Gson;
import com.talbero.framework.zk.view.ZkScriptWrapper;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.util.GenericForwardComposer;

/**
 * Stand-in for the host's ZK script wrapper controller: only what this module calls and overrides.
 * It composes a {@link ZkScriptWrapper} and keeps its attributes and realized state. The stand-in has
 * no client widget, so outbound widget messages are logged and no inbound ones arrive.
 */
public class ZkScriptWrapperController extends GenericForwardComposer<ZkScriptWrapper> {

    private static final Logger LOGGER = Logger.getLogger(ZkScriptWrapperController.class);

    private final Gson _gson = new Gson();
    private final Map<String, Object> _initialAttributes = new HashMap<>();
    private final Map<String, Object> _exposedAttributes = new HashMap<>();
    private boolean _realized;

    /** @return the composed view */
    public ZkScriptWrapper getView() {
        return self;
    }

    /** @return the attributes the controller was created with */
    public Map<String, Object> getInitialAttributes() {
        return _initialAttributes;
    }

    /** @return the attributes the controller shares with its parent */
    public Map<String, Object> getExposedAttributes() {
        return _exposedAttributes;
    }

    /** Called when the client widget is ready. */
    public void realized() {
        _realized = true;
    }

    /** @return whether the client widget is ready */
    public boolean isRealized() {
        return _realized;
    }

    /** Handles a message of the client widget; does nothing unless overridden. */
    public void receiveWidgetMessage(final Map<String, Object> inMessage) {
    }

    /** Sends the given message (written as JSON) to the client widget. */
    protected void sendWidgetMessage(final Map<?, ?> inMessage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("no client widget in the stand-in, message not sent: " + _gson.toJson(inMessage));
        }
    }

    /** Releases the controller: the client widget is no longer ready. */
    public void dispose() {
        _realized = false;
    }
}
