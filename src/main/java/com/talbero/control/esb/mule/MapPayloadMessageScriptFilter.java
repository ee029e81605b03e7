package com.talbero.control.esb.mule;

import com.talbero.control.util.ScriptExpressionMatcher;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.routing.filter.Filter;
import org.mule.config.i18n.MessageFactory;

/**
 * Supports filtering of map payload messages.
 * <p/>
 * Configurable properties:
 * <ul>
 * <li>{@link #setScriptLanguage(String)}</li>
 * <li>{@link #setScriptContextMap(Map)}</li>
 * <li>{@link #setScriptExpression(String)}</li>
 * <li>{@link #setMessagePropertyName(String)}</li>
 * </ul>
 */
public class MapPayloadMessageScriptFilter implements Filter, Lifecycle {
    /**
     * Filter on map payloads. initialise() builds a ScriptExpressionMatcher from the four
     * properties, and accept() asks it for a match.
     */
    public MapPayloadMessageScriptFilter() {
        LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s)", this));
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION OF: Lifecycle

    /**
     * Post-configuration hook.
     *
     * @throws org.mule.api.lifecycle.InitialisationException
     * if:
     * <ul>
     * <li>scriptLanguage,</li>
     * <li>scriptExpression,</li>
     * <li>messagePropertyName or</li>
     * <li>scriptContextMap</li>
     * </ul>
     * is null (missing property), or wrapping a ScriptException from
     * {@link ScriptExpressionMatcher#ScriptExpressionMatcher(String, String, String, Map)}
     */
    public void initialise() throws InitialisationException {
        // All four properties must be set before the matcher is built. The setters do not check
        // for null, so this is the only check.
        if (_scriptLanguage == null || _scriptExpression == null || _messagePropertyName == null || _scriptContextMap == null) {
            final String complaint = String.format("%s: required property/ies not set", this);
            LOGGER.error(complaint);
            throw new InitialisationException(MessageFactory.createStaticMessage(complaint), this);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("initializing(%s)", this));
        }

        try {
            // The matcher is built once here. Setter calls made after initialise() do not change
            // it until initialise() runs again.
            _scriptExpressionMatcher = new ScriptExpressionMatcher(_scriptLanguage, _scriptExpression, _messagePropertyName, _scriptContextMap);
        } catch (ScriptException inException) {
            final ScriptException rethrowThis = inException;

            LOGGER.error(String.format("caught; re-throwing(%s(%s))", rethrowThis.getClass().getSimpleName(), rethrowThis.getMessage()), rethrowThis);

            // The ScriptException is kept as the cause, so compile errors in the expression show
            // up at startup rather than per message.
            throw new InitialisationException(rethrowThis, this);
        }
    }

    /**
     * Life-cycle hook: nothing.
     *
     * @throws MuleException from nowhere
     */
    public void start() throws MuleException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: starting", this));
        }
    }

    /**
     * Life-cycle hook: nothing.
     *
     * @throws MuleException from nowhere.
     */
    public void stop() throws MuleException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: stopping", this));
        }
    }

    /**
     * Life-cycle hook: nothing.
     */
    public void dispose() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: disposing", this));
        }
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION OF: Object

    /**
     * @return a string rep of this
     */
    @Override
    @NotNull
    public String toString() {
        // Called from the constructor and from every setter log line, so it must cope with all
        // fields still being null.
        return String.format("%s: scriptLanguage(%s) scriptExpression(%s) scriptExpressionMatcher(%s) messagePropertyName(%s) scriptContextMap(%s)",
                super.toString(), _scriptLanguage, _scriptExpression, _scriptExpressionMatcher, _messagePropertyName, _scriptContextMap);
    }

    // ------------------------------------------------------------------------
    // BEAN PROPERTIES

    /**
     * Sets scripting language to use for match evaluation.
     *
     * @param inScriptLanguage non-null
     */
    public void setScriptLanguage(@NotNull final String inScriptLanguage) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: setScriptLanguage(%s)", this, inScriptLanguage));
        }

        _scriptLanguage = inScriptLanguage;
    }

    /**
     * @param inScriptExpression expression to use for message acceptance determination
     */
    public void setScriptExpression(@NotNull final String inScriptExpression) throws ScriptException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: setScriptExpression(%s)", this, inScriptExpression));
        }

        _scriptExpression = inScriptExpression;
    }

    /**
     * @param inMessagePropertyName a non-null String
     */
    public void setMessagePropertyName(@Nullable final String inMessagePropertyName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: setMessagePropertyName(%s)", this, inMessagePropertyName));
        }

        _messagePropertyName = inMessagePropertyName;
    }

    /**
     * @param inScriptContextMap non-null map
     */
    public void setScriptContextMap(@Nullable final Map<String, Object> inScriptContextMap) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: setScriptContextMap(%s)", this, inScriptContextMap));
        }

        // Defensive copy: the matcher works on this copy, not the caller's map.
        _scriptContextMap = new HashMap<String, Object>(inScriptContextMap);
    }

    /**
     * @param inMessage to be evaluated
     * @return <tt>true</tt> iff a{@link ScriptExpressionMatcher#isMatch(Object)} returns <tt>true</tt>
     * @throws IllegalStateException when {@link #_scriptExpressionMatcher} is null
     */
    public boolean accept(@NotNull final MuleMessage inMessage) {
        // A filter that was never initialised fails loudly rather than silently dropping every
        // message.
        if (_scriptExpressionMatcher == null) {
            throw new IllegalStateException("configuration error: filter not initialized properly");
        }

        // This trap should cover all kinds of invocation-time problems in the script evaluation system.
        try {
            // Checked first so matches return without any further logging.
            if (_scriptExpressionMatcher.isMatch(inMessage.getPayload())) {
                return true;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("discarding(%s) due to non-match(%s) using(%s)", inMessage, _scriptContextMap, _scriptExpressionMatcher));
            }
        } catch (Exception inException) {
            LOGGER.error(String.format("discarding(%s) due to expression evaluation error(%s(%s))", inMessage, inException.getClass().getSimpleName(), inException.getMessage()),
                    inException);
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER = Logger.getLogger(MapPayloadMessageScriptFilter.class);

    /**
     * Language to use for expression resolution. A non-null value via {@link #setScriptLanguage(String)}.
     */
    @Nullable
    private String _scriptLanguage;

    /**
     * Expression to use for message acceptance determination. A non-null value via {@link #setScriptExpression(String)}.
     */
    @Nullable
    private String _scriptExpression;

    /**
     * Matcher built from {@link #_scriptExpression}. A non-null value via {@link #initialise()}.
     */
    @Nullable
    private ScriptExpressionMatcher _scriptExpressionMatcher;

    /**
     * The property name of the incoming map message used by the matcher. A non-null value via
     * {@link #setMessagePropertyName(String)}.
     */
    @Nullable
    private String _messagePropertyName;

    /**
     * Properties to use for a script evaluation.
     */
    @Nullable
    private Map<String, Object> _scriptContextMap;
}
