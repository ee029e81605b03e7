/*
 * Checks `ScriptEvaluator` by evaluating expressions in Groovy and JavaScript and comparing each
 * result by `equals`, and checks `ScriptExpressionMatcher` by running a Groovy script file against
 * a table of key/value payloads. Every expression test goes through
 * `assertScriptExpressionEvaluation`, which builds a new evaluator per language and fails with a
 * message naming the language, expression, bindings and both result types. The full-script test
 * instead shares one matcher and one context map across all rows, so its rows are evaluated in
 * table order against the same context objects.
 */
package com.talbero.control.util;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.util.LogUtils;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each case offered for testing successful evaluation of a <code>ScriptEvaluator</code> instance has a unique
 * <code>String</code> expression that is evaluated with one or more script languages (e.g. <code>groovy</code>).
 * 
 */
public class ScriptExpressionEvaluatorTest extends TestCase {

	public void testBasicExpressions() throws ScriptException {
		// minimal script-agnostic tests
		assertScriptExpressionEvaluation(2, "1 + 1", SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
		assertScriptExpressionEvaluation(2, "(1 + 1)", SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
		assertScriptExpressionEvaluation("ab", "'a' + 'b'", SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
		assertScriptExpressionEvaluation("ab", "('a' + 'b')", SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
		// Java computes 5 + 12 - 3 = 14 as an int, which boxes to an Integer, so each engine must
		// return a value equal to Integer 14; a Double 14.0 would not be equal.
		int complexExpressionExpectedResult = 5 + ((1 + 2) * 4) - 3;
		assertScriptExpressionEvaluation(complexExpressionExpectedResult, "5 + ((1 + 2) * 4) - 3", SCRIPTLANG_GROOVY,
				SCRIPTLANG_JAVASCRIPT);
		assertScriptExpressionEvaluation(complexExpressionExpectedResult, "(5 + ((1 + 2) * 4) - 3)",
				SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
	}

	public void testAbilityToTestPresenceOfVariable() throws ScriptException {
		// a missing property of a bound map yields null, while an unbound variable makes evaluation throw
		String somePropValue = "yes";
		// The nested map bound as `m` lets the test look up both present and absent keys through
		// property syntax, separately from top-level variables.
		Map<String, Object> propertyMap = MapBuilder.of("varPresent", somePropValue, "varNull", (Object) null, "m",
				(Object) MapBuilder.of("foundProp", somePropValue));
		String[] allScriptLangs = { SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT };

		assertScriptExpressionEvaluation(somePropValue, "m.foundProp", propertyMap, allScriptLangs);
		assertScriptExpressionEvaluation(true, "m.foundProp ? true : false", propertyMap, allScriptLangs);
		assertScriptExpressionEvaluation(null, "m.notFoundProp", propertyMap, allScriptLangs); // returns null
		assertScriptExpressionEvaluation(false, "m.notFoundProp ? true : false", propertyMap, allScriptLangs); // no NPE

		assertScriptExpressionEvaluation(somePropValue, "varPresent", propertyMap, allScriptLangs);
		assertScriptExpressionEvaluation(true, "varPresent ? true : false", propertyMap, allScriptLangs);
		// Each language is tried on its own so that one throwing does not hide whether the other
		// does. `fail` throws an `Error`, not an `Exception`, so the catch below never swallows
		// it.
		for (String scriptLang : allScriptLangs) {
			// referencing an unbound variable is expected to throw in every script language
			try {
				assertScriptExpressionEvaluation(null, "notVarPresent", propertyMap, scriptLang);
				fail(String.format("case 1 unexpectedly returns for(%s)", scriptLang));
			} catch (Exception expectedMissingPropertyException) {
				ExceptionUtils.traceIgnoredException(LOGGER, expectedMissingPropertyException);
				LogUtils.forceLogAtInfo(LOGGER, String.format("case 1 scriptLang(%s) throws(%s)", scriptLang,
						expectedMissingPropertyException));
			}

			try {
				assertScriptExpressionEvaluation(false, "notVarPresent ? true : false", propertyMap, scriptLang);
				fail(String.format("case 2 unexpectedly returns for(%s)", scriptLang));
			} catch (Exception expectedMissingPropertyException) {
				ExceptionUtils.traceIgnoredException(LOGGER, expectedMissingPropertyException);
				LogUtils.forceLogAtInfo(LOGGER, String.format("case 2 scriptLang(%s) throws(%s)", scriptLang,
						expectedMissingPropertyException));
			}
		}
	}

	public void testExpressionsWithVariables() throws ScriptException {
		// script-agnostic tests
		String strVar1Name = "strvar1";
		String strVar1Value = "value for var1";
		String numVar1Name = "numvar1";
		int numVar1Value = 1234;
		int numV2Value = 4321;
		String numV2Name = "numv2";

		Map<String, Object> propertyMap = MapBuilder.of(strVar1Name, strVar1Value, numVar1Name, numVar1Value, numV2Name,
				numV2Value);
		assertScriptExpressionEvaluation(strVar1Value, strVar1Name, propertyMap, SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);
		assertScriptExpressionEvaluation(numVar1Value, numVar1Name, propertyMap, SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);

		// arithmetic combinations differentiate script languages (Groovy returns int while JavaScript returns double)
		assertScriptExpressionEvaluation(numVar1Value + numV2Value, String.format("%s + %s", numVar1Name, numV2Name),
				propertyMap, SCRIPTLANG_GROOVY);
		// JavaScript's sum is compared against a double, 1234 + 4321 = 5555.0, which boxes to a
		// `Double`; the int form used for Groovy would not be `equals` to it.
		double expectedResult = numVar1Value + numV2Value;
		assertScriptExpressionEvaluation(expectedResult, String.format("%s + %s", numVar1Name, numV2Name),
				propertyMap, SCRIPTLANG_JAVASCRIPT);
	}

	public void testExpressionsWithBeans() throws ScriptException {
		// script-agnostic tests
		String dateVar1Name = "datevar1";
		Date dateVar1Value = new Date();

		Map<String, Object> propertyMap = MapBuilder.of(dateVar1Name, (Object) dateVar1Value);
		// The bound `Date` must come back equal to the instance supplied.
		assertScriptExpressionEvaluation(dateVar1Value, dateVar1Name, propertyMap, SCRIPTLANG_GROOVY, SCRIPTLANG_JAVASCRIPT);

		// Groovy only below
		assertScriptExpressionEvaluation(dateVar1Value.getSeconds(), String.format("%s.getSeconds()", dateVar1Name),
				propertyMap, SCRIPTLANG_GROOVY);
	}

	public void testFullScriptExpressions() throws ScriptException, FileNotFoundException {
		String fullScriptExpression2 = ArgoUtils.loadFileAsString("/testdata/groovy/util/FullScriptExample.groovy");
		// This one `HashMap` instance is bound as `s` for every `isMatch` call, because the
		// matcher copies context entries by reference into each evaluation's bindings.
		Map<String, Object> contextMap = MapBuilder.of("s", (Object) new HashMap(1));
		ScriptExpressionMatcher scriptExpressionMatcher = new ScriptExpressionMatcher(SCRIPTLANG_GROOVY,
				fullScriptExpression2, "m", contextMap);
		for (Object[] testDataEntry : FSE_TESTDATA) {
			Object key = testDataEntry[0];
			Object value = testDataEntry[1];
			// The third column is unboxed from `Boolean`, so every row must supply a non-null
			// boolean there.
			boolean expectedResult = (Boolean) testDataEntry[2];
			Map<String, Object> newMap = ImmutableMap.of("key", key, "value", value);
			boolean actualResult = scriptExpressionMatcher.isMatch(newMap);
			LogUtils.forceLogAtInfo(LOGGER,
					String.format("m(%s) => expected(%s) vs. actual(%s)", newMap, expectedResult, actualResult));
			// Only the first mismatching row is reported, since `fail` ends the test.
			if (expectedResult != actualResult) {
				failDueToUnexpectedResult(String.format("%s(%s)", scriptExpressionMatcher, contextMap), expectedResult,
						actualResult);
			}
		}
	}

	/**
	 * `executeScript` is called without arguments, so `javax.script.argv` is bound to an empty
	 * array. Any `ScriptException` propagates, and `testAbilityToTestPresenceOfVariable` relies on
	 * this for unbound variables.
	 */
	private static void assertScriptExpressionEvaluation(@Nullable Object inExpectedResult,
			@NotNull String inStringExpression, @NotNull Map<String, Object> inPropertyMap,
			@NotNull String... inScriptLanguages) throws ScriptException {
		for (String scriptLanguage : inScriptLanguages) {
			ScriptEvaluator scriptExpressionEvaluator = new ScriptEvaluator(scriptLanguage);
			Object actualResult = scriptExpressionEvaluator.executeScript(inStringExpression, inPropertyMap);
			LogUtils.forceLogAtInfo(LOGGER, String.format("%s(%s) => %s", scriptLanguage, inStringExpression, actualResult));
			// A null expectation requires a null result. Otherwise `equals` decides, so a result
			// of a different numeric type fails even when the values are equal.
			if (inExpectedResult == null ? actualResult != null : !inExpectedResult.equals(actualResult)) {
				failDueToUnexpectedResult(String.format("%s(%s) supplied with propertyMap(%s)",
						scriptLanguage, inStringExpression, inPropertyMap), inExpectedResult, actualResult);
			}
		}
	}

	/**
	 * Used for expressions that reference no variables; each language sees an empty property map.
	 */
	private static void assertScriptExpressionEvaluation(@Nullable Object inExpectedResult,
			@NotNull String inStringExpression, @NotNull String... inScriptLanguages) throws ScriptException {
		assertScriptExpressionEvaluation(inExpectedResult, inStringExpression, Collections.<String, Object>emptyMap(),
				inScriptLanguages);
	}

	/**
	 * The classes are printed beside the values so that a type mismatch, such as Integer 2 versus
	 * Double 2.0, can be read from the message; "?" stands for null.
	 */
	private static void failDueToUnexpectedResult(@NotNull String inMessage, @Nullable Object inExpected, @Nullable Object inActual) {
		fail(String.format("%s produced actual(%s:%s) != expected(%s:%s)", inMessage, inActual == null ? "?" : inActual.getClass(),
				inActual, inExpected == null ? "?" : inExpected.getClass(), inExpected));
	}

	/**
	 * Identical inputs such as {1, 2} appear with both true and false expectations. Correct
	 * outcomes therefore depend on row order and on what earlier rows left in the shared context,
	 * so reordering or removing rows changes what is expected.
	 */
	private static final Object[][] FSE_TESTDATA = { // key, value, result
			{ 1, 1, true },
			{ 1, 2, true },
			{ 2, 1, true },
			{ 1, 2, false },
			{ 2, 2, true },
			{ 1, 2, false },
			{ 1, 1, true },
			{ 1, 1, false },
			{ 1, 2, true },
			{ 2, 3, true },
	};

	private static final Logger LOGGER = Logger.getLogger(ScriptExpressionEvaluatorTest.class);
	/**
	 * These names are passed to `ScriptEngineManager.getEngineByName`. An unknown name makes
	 * `ScriptEvaluator` throw `ScriptException`.
	 */
	private static final String SCRIPTLANG_JAVASCRIPT = "javascript";
	private static final String SCRIPTLANG_GROOVY = "groovy";
}
