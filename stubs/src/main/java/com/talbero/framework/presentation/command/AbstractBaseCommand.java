package com.talbero.framework.presentation.command;

import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's base UI command: only what this module calls.
 * Attributes are kept in a map; the source is the "source" attribute (a list of primary keys) and
 * the user action the "userAction" attribute.
 */
public abstract class AbstractBaseCommand implements IBaseCommand {

    private final Map<String, Object> _attributes = new HashMap<>();

    @Override
    public Object getAttribute(final String inName) {
        return _attributes.get(inName);
    }

    @Override
    public void setAttribute(final String inName, final Object inValue) {
        _attributes.put(inName, inValue);
    }

    /** @return the primary keys the command works on (the "source" attribute; empty when unset) */
    @SuppressWarnings("unchecked")
    public List<Serializable> getSource() {
        Object source = getAttribute("source");
        return source == null ? new ArrayList<>() : (List<Serializable>) source;
    }

    /** @return {@link #getSource()} as an array */
    public Serializable[] getSourceAsArray() {
        return getSource().toArray(new Serializable[0]);
    }

    /** @return the id of the user action that started the command (the "userAction" attribute), or null */
    public String getUserAction() {
        Object action = getAttribute("userAction");
        return action == null ? null : action.toString();
    }

    /** @return the current request context */
    public RequestContext getRequestContext() {
        return PresentationContextUtils.getRequestContext();
    }
}
