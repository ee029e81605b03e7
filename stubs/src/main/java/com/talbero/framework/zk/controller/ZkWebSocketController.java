package com.talbero.framework.zk.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.graphic.IGraphicWsView;
import com.talbero.framework.zk.view.ZkScriptWrapper;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import rx.Observer;

/**
 * Stand-in for the host's ZK web-socket controller: only what this module calls and overrides.
 * It composes a {@link ZkScriptWrapper} and keeps its attributes and realized state. Outbound data is
 * written as JSON-RPC messages; the stand-in has no client widget to send them to, so they are logged.
 */
public class ZkWebSocketController extends GenericForwardComposer<ZkScriptWrapper> implements IGraphicWsView {

    private static final Logger LOGGER = Logger.getLogger(ZkWebSocketController.class);

    /** The JSON writer of outbound data, made by {@link #getGson()}. */
    protected Gson _gson;

    /** The request context the controller was created in. */
    protected RequestContext _requestContext = PresentationContextUtils.getRequestContext();

    private final Map<String, Object> _initialAttributes = new HashMap<>();
    private final Map<String, Object> _exposedAttributes = new HashMap<>();
    private boolean _realized;

    /** @return the composed view */
    public ZkScriptWrapper getView() {
        return self;
    }

    @Override
    public void setHeight(final String inHeight) {
        getView().setHeight(inHeight);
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

    /** Releases the controller: the client widget is no longer ready. */
    public void dispose() {
        _realized = false;
    }

    /** @return the JSON writer of outbound data (a plain one unless overridden) */
    protected Gson getGson() {
        if (_gson == null) {
            _gson = new Gson();
        }
        return _gson;
    }

    /** Sends the given data to the client widget as a message of the given type. */
    protected void sendData(final String inMessageType, final Object inData) {
        send(createJsonRpcMessage(inMessageType, inData));
    }

    /** @return a JSON-RPC 2.0 notification of the given method with the given data as its parameters */
    protected String createJsonRpcMessage(final String inMethod, final Object inParams) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", inMethod);
        message.add("params", getGson().toJsonTree(inParams));
        return getGson().toJson(message);
    }

    /** @return an observer that sends each message it gets to the client widget and logs errors */
    protected Observer<String> getObserver() {
        return new Observer<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable inThrowable) {
                LOGGER.error(inThrowable);
            }

            @Override
            public void onNext(final String inMessage) {
                send(inMessage);
            }
        };
    }

    private void send(final String inMessage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("no client widget in the stand-in, message not sent: " + inMessage);
        }
    }
}
