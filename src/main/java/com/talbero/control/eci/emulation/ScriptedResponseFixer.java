package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.util.ScriptExecutor;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates a (likely) Groovy script that fixes up a response before it is given back to the client.
 */
public class ScriptedResponseFixer {

  /**
   * Indicates the language to be used, by default, to implement the script.
   */
  private String _language = DEFAULT_LANGUAGE;

  /**
   * Sets the language to be assumed to be used by any scripts applied subsequently. Set this value prior to calls to
   * {@link #setFixupScripts(String[])}.
   *
   * @param inLanguage the language tag for the script engine being used
   */
  @SuppressWarnings("UnusedDeclaration")
  public void setLanguage(@NotNull String inLanguage) {
    // Affects only scripts set afterwards; executors already built keep the language they were
    // built with.
    _language = inLanguage;
  }

  /**
   * Sets the fixup scripts to be executed, using the implementation language indicated by the current value of {@code
   * _language}.
   *
   * @param inResponseFixupScripts vararg array
   *
   * @throws ScriptException if there is a script syntax error detected during parsing
   */
  public void setFixupScripts(@NotNull String... inResponseFixupScripts) throws ScriptException {
    // Each call replaces every previously set script rather than adding to them.
    _responseFixups = new ScriptExecutor[inResponseFixupScripts.length];

    for (int i = 0; i < inResponseFixupScripts.length; ++i) {
      String fixupText = inResponseFixupScripts[i];

      // Scripts are parsed here, once, at configuration time; a syntax error surfaces here as a
      // ScriptException.
      ScriptExecutor fixup = new ScriptExecutor(_language, fixupText);
      _responseFixups[i] = fixup;
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(CREATED_S_FROM_S, fixup, fixupText));
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(CREATED_S_FIXUP_S, inResponseFixupScripts.length));
    }
  }

  /**
   * Returns an array of function objects, one for each fixup script, which, when executed, fix up the response to the
   * client.
   * <p/>
   * The fixup functions are returned in the order indicated with the scripts specified by {@link
   * #setFixupScripts(String[])}.
   *
   * @param inEciRequestObject the object extracted from a client request which is being processed by the function
   *                           created through this method
   * @return a non-null array of ready-to-apply fixup functions to be applied in sequence, one for each script given to
   * {@link #setFixupScripts(String[])}.
   */
  @Nullable
  public Function[] getResponseFixups(@Nullable Object inEciRequestObject) {
    // Fails with a NullPointerException if setFixupScripts was never called.
    Preconditions.checkNotNull(_responseFixups, COMPONENT_NOT_INITIALIZED);

    // A fresh set of functions is built per request because each holds its own request object and
    // context, while the parsed executors are shared. With no scripts set, the array is empty.
    Function[] fixups = new Function[_responseFixups.length];
    for (int i = 0; i < fixups.length; ++i) {
      ScriptExecutor fixup = _responseFixups[i];

      // create as many fixup functions as there are fixup scripts
      fixups[i] = new ScriptExecutorFixupFunction(fixup, inEciRequestObject, CONSTANT_SCRIPT_VARIABLE_NAME, UPDATE_SCRIPT_VARIABLE_NAME, INVOCATION_SCRIPT_VARIABLE_NAME);
    }

    return fixups;
  }

  /**
   * Holds an array of script executors, in preparation to fixup the response to a request.
   */
  private ScriptExecutor[] _responseFixups;

  private static final Logger LOGGER = Logger.getLogger(ScriptedResponseFixer.class);

  private static final String COMPONENT_NOT_INITIALIZED = "component not initialized";
  private static final String CREATED_S_FROM_S = "created(%s) from(%s)";
  private static final String CREATED_S_FIXUP_S = "created(%s) fixup(s)";

  /**
   * Used for every script unless setLanguage is called before setFixupScripts.
   */
  public static final String DEFAULT_LANGUAGE = "groovy";
  /**
   * These three names are the variable names the fixup scripts see.
   */
  private static final String CONSTANT_SCRIPT_VARIABLE_NAME = "order";
  private static final String UPDATE_SCRIPT_VARIABLE_NAME = "updates";
  private static final String INVOCATION_SCRIPT_VARIABLE_NAME = "response";
}
