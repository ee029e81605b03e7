package com.talbero.control.util;

import com.talbero.framework.util.BizFailure;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class for {@link ScriptEngine}.
 *
 */
public class Scripter {

	/**
	 * @param inScriptLanguageName the name of script language.
	 * @throws BizFailure if no scripting engine was found for the scripting language name.
	 */
	public Scripter(@NotNull String inScriptLanguageName) throws BizFailure {
		// Each Scripter has its own manager, and the engine is looked up by name once, here.
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

		ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(inScriptLanguageName);
		if (null == scriptEngine) {
			throw BizFailure.create(String.format("no scripting engine found for: '%s'", inScriptLanguageName));
		}
		_scriptEngine = scriptEngine;
	}

	/**
	 * Executes the script code.
	 * @param inScriptText the script code.
	 * @param inPropertyMap the property map for the script.
	 * @param inArguments the "javax.script.argv" parameter is exported as an array of Strings.
	 *
	 * @return Returns the value returned by the script.
	 */
	@Nullable
	public Object executeScript(@NotNull String inScriptText,
	                            @NotNull Map<String, Object> inPropertyMap,
	                            @NotNull String... inArguments) throws BizFailure {
		// Fresh bindings on each call keep variables in these bindings from carrying over between
		// executions.
		Bindings bindings = _scriptEngine.createBindings();
		bindings.putAll(inPropertyMap);
		// Set after the property map, so a map entry with this key is overwritten.
		bindings.put("javax.script.argv", inArguments);
		try {
			return _scriptEngine.eval(inScriptText, bindings);
		} catch (ScriptException exception){
			// Script errors surface as a BizFailure wrapping the ScriptException.
			throw BizFailure.wrap(exception);
		}
	}

	@NotNull
	private final ScriptEngine _scriptEngine;
}
