package com.talbero.control.eci.tls.util;

import com.google.common.base.Preconditions;
import com.talbero.control.util.ScriptEvaluator;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command-line tool wrapping {@link PtafXmlRpcInvoker}.
 */
public class PtafXmlRpcCmd {

	public static final String OPTION_HELP = "help";
	public static final String OPTION_URL = "url";
	public static final String OPTION_KEYWORD = "keyword";
	public static final String OPTION_PARAMETERS = "parameters";
	public static final String OPTION_LOGLEVEL = "loglevel";

	public static final String TYPE_URL = "URL";
	public static final String TYPE_KEYWORD = "keyword";
	public static final String TYPE_EXPRESSION = "expression";
	public static final String TYPE_LOGLEVEL = "loglevel";

	private static final String NOT_INITIALIZED_PROPERLY = "not initialized properly";
	private static final String DEFAULT_SCRIPT_LANGUAGE = "groovy";
	private static final String DEFAULT_SCRIPT_LISTWRAPPER_FORMAT = "[%s]";

	/**
	 * {@link PtafXmlRpcInvoker#invoke(String, Object...) Synchronous} invocation driven by command-line arguments; the result is logged.
	 *
	 * @param inMainArgs {@link PtafXmlRpcCmd command-line arguments}.
	 * @throws IOException     if (see {@link PtafXmlRpcInvoker#invoke(String, Object...)})
	 * @throws ScriptException if the {@link #OPTION_PARAMETERS parameters list expression string} is malformed.
	 */
	public static void main(@NotNull String[] inMainArgs) throws IOException, ScriptException {
		// NOTE: remember to return rather than System.exit).
		PtafXmlRpcCmd ptafXmlRpcCmd = new PtafXmlRpcCmd();
		// False means the arguments failed to parse or help was asked for; usage has already been
		// printed.
		if (!ptafXmlRpcCmd.initializeFromCliArgs(inMainArgs)) {
			return; // => help printed.
		}
		Object result = ptafXmlRpcCmd.invoke();
		LogUtils.forceLogAtInfo(LOGGER, String.format("Result(%s)", result));
	}

	/**
	 * Invokes the configured keyword with the configured parameters.
	 *
	 * @return if (see {@link PtafXmlRpcInvoker#invoke(String, Object...)})
	 * @throws IOException          if (see {@link PtafXmlRpcInvoker#invoke(String, Object...)})
	 * @throws NullPointerException if not {@link #initializeFromCliArgs(String...) initialized}.
	 */
	@Nullable
	public Object invoke() throws IOException {
		// Fails until initializeFromCliArgs has returned true.
		Preconditions.checkNotNull(_ptafXmlRpcInvoker, NOT_INITIALIZED_PROPERLY);
		Preconditions.checkNotNull(_keyword, NOT_INITIALIZED_PROPERLY);
		Preconditions.checkNotNull(_parameters, NOT_INITIALIZED_PROPERLY);
		return _ptafXmlRpcInvoker.invoke(_keyword, _parameters);
	}

	/**
	 * Initializes this utility from command-line arguments.
	 *
	 * @param inArgs {@link PtafXmlRpcCmd command-line arguments}.
	 * @return true if successfully initialized i.e. the command-line arguments were valid; false (with help printed to the console) otherwise.
	 * @throws MalformedURLException    if the {@link #OPTION_URL URL} is malformed.
	 * @throws ScriptException          if the {@link #OPTION_PARAMETERS parameters expression} fails to evaluate.
	 * @throws IllegalArgumentException if the log level is unrecognized or the parameters expression doesn't evaluate to a list.
	 */
	public final boolean initializeFromCliArgs(@NotNull String... inArgs) throws MalformedURLException, ScriptException {
		Options commandOptions = new Options();
		commandOptions.addOption(new Option(OPTION_HELP, "print this message"));

		// OptionBuilder keeps static state that create() consumes and resets, so each builder
		// sequence must end in create() before the next option begins.
		OptionBuilder.withArgName(TYPE_URL);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("sets the URL of the remote TLS PTAF service");
		commandOptions.addOption(OptionBuilder.create(OPTION_URL));

		OptionBuilder.withArgName(TYPE_KEYWORD);
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("sets the PTAF keyword (function selector)");
		commandOptions.addOption(OptionBuilder.create(OPTION_KEYWORD));

		OptionBuilder.withArgName(TYPE_EXPRESSION);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("script expression producing a parameter list");
		commandOptions.addOption(OptionBuilder.create(OPTION_PARAMETERS));

		OptionBuilder.withArgName(TYPE_LOGLEVEL);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("sets the logging level: ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE");
		commandOptions.addOption(OptionBuilder.create(OPTION_LOGLEVEL));

		CommandLineParser commandLineParser = new GnuParser();
		CommandLine commandLine;
		try {
			commandLine = commandLineParser.parse(commandOptions, inArgs);
		}
		catch (ParseException parseException) {
			LOGGER.error(String.format("syntax error: %s", parseException.getMessage()));
			commandLine = null;
		}
		// A missing required url or keyword option raises a ParseException, so it lands here too
		// and prints usage rather than throwing.
		if (commandLine == null || commandLine.hasOption(OPTION_HELP)) {
			new HelpFormatter().printHelp(getClass().getSimpleName(), commandOptions);
			return false;
		}

		String url = commandLine.getOptionValue(OPTION_URL);
		// Null when the option is absent, which leaves the logger level untouched.
		String logLevel = (commandLine.hasOption(OPTION_LOGLEVEL)) ? commandLine.getOptionValue(OPTION_LOGLEVEL) : null;
		String keyword = commandLine.getOptionValue(OPTION_KEYWORD);
		String expression = commandLine.getOptionValue(OPTION_PARAMETERS);

		if (logLevel != null) {
			// With a null default, an unknown name yields null instead of falling back to a level,
			// so an unknown level fails fast.
			Level newLevel = Level.toLevel(logLevel, null);
			if (newLevel == null) {
				throw new IllegalArgumentException(String.format("unrecognized loglevel(%s)", logLevel));
			}
			// Only this class's logger is changed.
			LOGGER.setLevel(newLevel);
			LogUtils.forceLogAtInfo(LOGGER, String.format("log level set to: %s", LOGGER.getLevel()));
		}

		// These come after the level change so a new DEBUG level already applies to them.
		LOGGER.debug(String.format("logLevel(%s)", logLevel));
		LOGGER.debug(String.format("url(%s)", url));
		LOGGER.debug(String.format("keyword(%s)", keyword));
		LOGGER.debug(String.format("expression(%s)", expression));

		String expressionLanguage = DEFAULT_SCRIPT_LANGUAGE;
		LOGGER.debug(String.format("expressionLanguage(%s)", expressionLanguage));
		String parameterListWrapperFormat = DEFAULT_SCRIPT_LISTWRAPPER_FORMAT;
		LOGGER.debug(String.format("parameterListWrapperFormat(%s)", parameterListWrapperFormat));

		Collection parameterList;
		if (expression != null) {
			// The expression is wrapped into a list literal, e.g. 1, 'a' becomes [1, 'a'], so
			// several parameters can be given without brackets.
			String listExpression = String.format(parameterListWrapperFormat, expression);
			final Map<String, Object> propertyMap = Collections.emptyMap();
			Object parameters = new ScriptEvaluator(expressionLanguage).executeScript(listExpression, propertyMap);
			// Anything other than a List, such as a map literal, is rejected here.
			if (!(parameters instanceof List)) {
				throw new IllegalArgumentException(String.format("%s script listExpression(%s) doesn't evaluate to a java.util.List", expressionLanguage, listExpression));
			}
			parameterList = (Collection) parameters;
		}
		else {
			// No expression means an empty array, which the invoker sends as "" rather than an
			// empty list.
			parameterList = Collections.emptyList();
		}

		// all OK => up-and-run:
		_ptafXmlRpcInvoker = new PtafXmlRpcInvoker(url);
		// Fields are set only after every check has passed; a malformed URL throws from the
		// constructor before any field changes.
		_parameters = parameterList.toArray(new Object[parameterList.size()]);
		_keyword = keyword;
		return true;
	}

	private static final Logger LOGGER = Logger.getLogger(PtafXmlRpcCmd.class);

	private PtafXmlRpcInvoker _ptafXmlRpcInvoker;
	private String _keyword;
	private Object[] _parameters;

}
