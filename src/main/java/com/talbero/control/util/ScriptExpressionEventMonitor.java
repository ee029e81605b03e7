package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A <code>MatchingEventMonitor</code> whose event matchers are <code>ScriptExpressionMatcher</code> instances.
 * 
 */
public class ScriptExpressionEventMonitor<E> extends MatchingEventMonitor<E> {

	/**
	 * Registers a <code>ScriptExpressionMatcher</code> for each of the specified expressions. Each imported class is
	 * made available to the expressions under its simple name, and the event under the name <code>event</code>.
	 * Each registered expression is reported at info level.
	 */
	public void registerScriptExpressionFilters(@NotNull String inScriptLanguage, @NotNull String... inScriptExpressions)
			throws ScriptException {
		// An empty list is rejected with an unchecked IllegalArgumentException, so it never
		// registers silently as nothing.
		if (inScriptExpressions.length == 0) {
			throw new IllegalArgumentException("no filter expression(s) specified");
		}
		Map<String, Object> preloadPropertyMap = new HashMap<String, Object>();
		// Iterating a synchronized list requires holding its lock. The imports are copied here
		// once, so later addImports or clearImports calls do not affect matchers registered by
		// this call.
		synchronized (_imports) {
			for (Class<?> importClass : _imports) {
				// Two imports with the same simple name keep only the later one. An import named
				// "event" is hidden by the payload in every isMatch call.
				preloadPropertyMap.put(importClass.getSimpleName(), importClass);
			}
		}
		for (String scriptFilterExpression : inScriptExpressions) {
			// If a later expression fails to compile, the matchers registered before it stay
			// registered.
			registerEventMatcher(new ScriptExpressionMatcher(inScriptLanguage, scriptFilterExpression, "event",
					preloadPropertyMap));
			LogUtils.forceLogAtInfo(LOGGER, String.format("registered(%s:%s)", inScriptLanguage, scriptFilterExpression));
		}
	}

	/**
	 * Removes all classes added using <code>addImports(Class<?>...)</code>; matchers registered afterwards with
	 * <code>registerScriptExpressionFilters(String, String...)</code> no longer see them.
	 */
	public void clearImports() {
		_imports.clear();
	}

	public void addImports(@NotNull Class<?>... inImportClasses) {
		_imports.addAll(Arrays.asList(inImportClasses));
	}

	private static final Logger LOGGER = Logger.getLogger(ScriptExpressionEventMonitor.class);

	/**
	 * Interaction synchronized to support thread safety in <code>registerScriptExpressionFilters</code>.
	 */
	@NotNull
	private final Collection<Class<?>> _imports = Collections.synchronizedList(new ArrayList<Class<?>>());
}
