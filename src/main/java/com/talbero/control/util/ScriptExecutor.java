package com.talbero.control.util;

import java.util.Collections;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance of this class wraps a <code>CompiledScript</code> (yet offers no direct access to it) and can be used
 * repeatedly to evaluate that script with various bindings.
 * 
 */
public class ScriptExecutor {

	/**
	 * Acquires a <code>ScriptEngine</code> using the specified script language name, compiles the specified script
	 * text and makes the resulting artifact accessible to all subsequent calls to <code>executeScript</code>.
	 * 
	 * @param inScriptLanguageName a value that can be used when calling <code>ScriptEngineManager.getEngineByName</code>
	 * @param inScriptText         what will be compiled into the <code>_compiledScript</code>
	 */
	public ScriptExecutor(@NotNull String inScriptLanguageName, @NotNull String inScriptText) throws ScriptException {
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(inScriptLanguageName);
		// Only engines implementing Compilable are accepted, because the script is compiled once
		// here.
		if (scriptEngine == null) {
			throw new ScriptException(String.format("no scriptEngine found for(%s)", inScriptLanguageName));
		} else if (!(scriptEngine instanceof Compilable)) {
			throw new ScriptException(String.format("scriptEngine(%s) is not(%s)", scriptEngine, Compilable.class));
		}
		// Syntax errors surface here as ScriptException, not on each executeScript call. Every
		// later call reuses this compiled form.
		_compiledScript = ((Compilable) scriptEngine).compile(inScriptText);
	}

	/**
	 * Calls the <code>executeScript</code> overloading having <b>empty</b> <code>Map</code> and <code>String[]</code>
	 * arguments which is the appropriate call when none of those <code>executeScript</code> calls' parameters are to 
	 * be used.
	 * 
	 * @see #executeScript(Map, String...)
	 */
	@Nullable
	public Object executeScript() throws ScriptException {
		// The varargs parameter receives an empty array, so argv is bound to a zero-length
		// String[].
		return executeScript(Collections.<String, Object>emptyMap());
	}

	/**
	 * Executes the compiled script associated with this instance and returns the result of the <b>last</b> expression
	 * evaluated. Any <code>ScriptException</code> thrown by the script is passed through as is.
	 * 
	 * @param inPropertyMap variables made available within the <code>ScriptEngine</code> context during execution
	 * 
	 * @param inArguments   String objects passed in as an argument list into the script; bound as
	 *                      <code>javax.script.argv</code> in the script context 
	 */
	@Nullable
	public Object executeScript(@NotNull Map<String, Object> inPropertyMap, @NotNull String... inArguments)
			throws ScriptException {
		// The bindings come from the engine that compiled the script.
		Bindings bindings = _compiledScript.getEngine().createBindings();
		bindings.putAll(inPropertyMap);
		// argv is put after the map entries, so it overrides any map entry with the same key.
		bindings.put("javax.script.argv", inArguments);
		// each execution gets its own Bindings
		return _compiledScript.eval(bindings);
	}

	@NotNull
	@Override
	public String toString() {
		return String.format("%s: compiledScript(%s)", super.toString(), _compiledScript);
	}

	@NotNull
	private final CompiledScript _compiledScript;
}
