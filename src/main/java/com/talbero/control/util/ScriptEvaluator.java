package com.talbero.control.util;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance of this class wraps a <code>ScriptEngine</code> yet offers no direct access to it and can be used
 * repeatedly to evaluate scripts.
 * 
 */
public class ScriptEvaluator {

	/**
	 * Acquires a <code>ScriptEngine</code> using the specified script language name and makes it accessible to all
	 * subsequent calls to <code>executeScript</code>.
	 * 
	 * @param inScriptLanguageName a value that can be used when calling <code>ScriptEngineManager.getEngineByName</code>
	 */
	public ScriptEvaluator(@NotNull String inScriptLanguageName) throws IllegalStateException, ScriptException {
		// getEngineByName returns null for an unknown name rather than throwing, hence the
		// explicit check below.
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(inScriptLanguageName);
		if (scriptEngine == null) {
			throw new ScriptException(String.format("no scriptEngine found for(%s)", inScriptLanguageName));
		}
		_scriptEngine = scriptEngine;
	}

	/**
	 * Executes the specified <code>String</code> using the <code>ScriptEngine</code> associated with this instance and
	 * returns the result of the <b>last</b> expression evaluated. Any <code>ScriptException</code> thrown by the
	 * <code>ScriptEngine</code> is passed through as is.
	 * 
	 * @param inScriptText  a <code>String</code> of code that presumably makes sense in the scripting language 
	 *                      associated with the underlying <code>ScriptEngine</code>
	 * @param inPropertyMap variables made available within the <code>ScriptEngine</code> context during 
	 *                      execution, generally intended to be used in the expression supplied by the 
	 *                      caller, although this is not enforced
	 * @param inArguments   String objects passed in as an argument list into the script; bound as
	 *                      <code>javax.script.argv</code> in the script context 
	 */
	@Nullable
	public Object executeScript(@NotNull String inScriptText, @NotNull Map<String, ?> inPropertyMap,
			@NotNull String... inArguments) throws ScriptException {
		// Fresh bindings per call keep variables from one script out of the next. Passing them to
		// eval makes them the engine scope for this evaluation only.
		Bindings bindings = _scriptEngine.createBindings();
		bindings.putAll(inPropertyMap);
		// argv is put after the map entries, so a map entry with this key is replaced. With no
		// arguments, an empty String[] is bound.
		bindings.put("javax.script.argv", inArguments);
		return _scriptEngine.eval(inScriptText, bindings);
	}

	@NotNull
	@Override
	public String toString() {
		return String.format("%s: scriptEngine=(%s)", super.toString(), _scriptEngine);
	}

	@NotNull
	private final ScriptEngine _scriptEngine;
}
