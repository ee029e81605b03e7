package com.talbero.control.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance of this class evaluates an supplied expression against input, returning whether or not the expression
 * evaluates <code>true</code>.
 * 
 */
public class ScriptExpressionMatcher implements IMatcher {

	/**
	 * Specifies the the complete <code>String</code> representation of the expression to be <i>evaluated</i> or 
	 * <i>executed</i> (depending on the underlying scripting technology) and the name under which the event payload
	 * is made available to that script; does *not* allow for context map entries to be used by that script.
	 */
	public ScriptExpressionMatcher(@NotNull String inScriptLanguage, @NotNull String inScriptText,
			@NotNull String inEventPayloadPropertyName) throws ScriptException {
		// The context map is empty, so the script sees only the payload.
		this(inScriptLanguage, inScriptText, inEventPayloadPropertyName, Collections.<String, Object>emptyMap());
	}

	/**
	 * Specifies the complete <code>String</code> representation of an event filter expression to be <i>evaluated</i> 
	 * or <i>executed</i> (depending on the underlying scripting technology), the name under which the event payload
	 * is made available to that script and a <code>Map</code> of further entries made available to that script. The
	 * expression result will be interpreted by <code>isMatch</code> as <code>true</code> if non-null and, in the case
	 * of <code>Boolean</code>, <code>Number</code> and <code>String</code> values, if evaluating as true, non-zero or
	 * non-empty.  
	 * 
	 * @param inScriptLanguage                 a value that can be used when calling <code>ScriptEngineManager.
	 *                                         getEngineByName(String)</code>;
	 * @param inScriptText                     a <code>String</code> that presumably makes sense in the scripting 
	 *                                         language designated;
	 * @param inEventPayloadPropertyName       the name to allocate for a provided object that is to be matched 
	 *                                         against this filter's expression; an example is the parameter 
	 *                                         <code>m</code> in the expression <code>m / 2 == 5</code>;
	 * @param inContextMap                     entries made available to every execution of the expression.
	 */
	public ScriptExpressionMatcher(@NotNull String inScriptLanguage, @NotNull String inScriptText, @NotNull String inEventPayloadPropertyName,
			@NotNull Map<String, Object> inContextMap) throws ScriptException {
		_scriptExecutor = new ScriptExecutor(inScriptLanguage, inScriptText);
		_eventPayloadPropertyName = inEventPayloadPropertyName;
		// This is a read-only view, not a copy. Later changes the caller makes to inContextMap are
		// visible to isMatch.
		_contextMap = Collections.<String, Object>unmodifiableMap(inContextMap); 
	}

	/**
	 * Evaluates the expression supplied with this instance against the provided <code>Object</code>.
	 */
	@Override
	public boolean isMatch(@Nullable Object inEventPayload) {
		// A fresh map is built on each call. The payload is put after the context entries, so it
		// wins over a context entry with the same name.
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.putAll(_contextMap);
		propertyMap.put(_eventPayloadPropertyName, inEventPayload);
		Object scriptExecutionResult;
		try {
			// Only ScriptException is caught. Runtime exceptions thrown by the engine propagate to
			// the caller.
			scriptExecutionResult = _scriptExecutor.executeScript(propertyMap);
		} catch (ScriptException scriptException) {
			LOGGER.error(String.format("caught(%s(%s)) while executing(%s) with(%s)",
					scriptException.getClass().getSimpleName(), scriptException.getMessage(), _scriptExecutor, propertyMap),
					scriptException);
			// A failing evaluation is logged and counted as no match.
			return false;
		}
		if (scriptExecutionResult instanceof Boolean) {
			return (Boolean) scriptExecutionResult;
		} else if (scriptExecutionResult instanceof Number) {
			// longValue truncates, so 0.5 gives 0 and does not match, while 2.7 gives 2 and
			// matches. NaN gives 0 and does not match.
			return ((Number) scriptExecutionResult).longValue() != 0;
		} else if (scriptExecutionResult instanceof String) {
			// Any non-empty string matches, including "false".
			return !((String) scriptExecutionResult).isEmpty();
		} else {
			// Any other non-null result matches, including an empty collection.
			return scriptExecutionResult != null;
		}
	}

	@NotNull
	@Override
	public String toString() {
		return String.format("%s: scriptExecutor(%s), eventPayloadPropertyName(%s), contextMap(%s)", super.toString(),
				_scriptExecutor, _eventPayloadPropertyName, _contextMap);

	}

	private static final Logger LOGGER = Logger.getLogger(ScriptExpressionMatcher.class);

	@NotNull
	private final ScriptExecutor _scriptExecutor;
	@NotNull
	private final String _eventPayloadPropertyName;
	@NotNull
	private final Map<String, Object> _contextMap;
}
