package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.IContextSettable;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptExecutor;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements a {@link Function} which, when executed by {@link #apply(Object)}, will run the given
 * {@code ScriptExecutor}. The executing script has access to model objects that have been passed to the function
 * instance, using configurable names for each variable.
 */
public class ScriptExecutorFixupFunction implements Function, IContextSettable<Object> {

  /**
   * Creates an image of the instance using the given parameters.
   *
   * @param inFixup                        script to execute for the fixup function
   * @param inConstantObject               the non-updatable object to provide to the executing script
   * @param inConstantObjectVariableName   the variable name by which this object will be referenced
   * @param inUpdateObjectVariableName     the variable name by which the update object will be referenced
   * @param inInvocationObjectVariableName the variable name by which the invoked object will be referenced
   */
  public ScriptExecutorFixupFunction(@NotNull ScriptExecutor inFixup, @Nullable Object inConstantObject,
                                     @NotNull String inConstantObjectVariableName, @NotNull String inUpdateObjectVariableName,
                                     @NotNull String inInvocationObjectVariableName) {
    _fixup = inFixup;
    _constantObject = inConstantObject;
    // The update object is an empty list until setContext supplies one.
    _updateObject = Collections.emptyList();

    _constantObjectVariableName = inConstantObjectVariableName;
    _updateObjectVariableName = inUpdateObjectVariableName;
    _invocationObjectVariableName = inInvocationObjectVariableName;
  }

  /**
   * Sets the context object from which updates will be derived. This object can be modified by the executing function in
   * place, or a modified version of this object can be returned by {@link #apply(Object)}.
   *
   * @param inContextObject the object to be moved to the function execution context
   */
  @Override
  public void setContext(@Nullable Object inContextObject) {
    // Stored in a plain field with no synchronization; setContext is expected to come before apply
    // on the same instance.
    _updateObject = inContextObject;
  }

  /**
   * Returns the result of running the underlying script via {@link #executeScript(ScriptExecutor, java.util.Map)}.
   * <p/>
   * The script is given access to the following model objects by name:
   * <ul>
   * <li>the constant object given at construction</li>
   * <li>the update object set by {@link #setContext(Object)}</li>
   * <li>the invocation object defined as the parameter to {@link #apply(Object)}</li>
   * </ul>
   *
   * @param inOutResponseBean the object passed to the script as the invocation object
   * @return the result of the executing script
   */
  @Nullable
  @Override
  public Object apply(@Nullable Object inOutResponseBean) {
    // use a name-to-object map to ensure we provide the properties with the names expected/specified
    Map<String, Object> properties = MapBuilder.of(_constantObjectVariableName, _constantObject, _updateObjectVariableName, _updateObject, _invocationObjectVariableName, inOutResponseBean);

    // The script sees three variables; with the names used by ScriptedResponseFixer, "order" is
    // the request object, "updates" the context object and "response" the argument to apply.
    final Object fixupResult = executeScript(_fixup, properties);
    // The guard avoids building the trace message when trace logging is off.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format(RESULT_FROM_FIXUP_S_IS_S, _fixup, fixupResult));
    }
    return fixupResult;
  }

  /**
   * Executes a single script with the given named properties.
   * <p/>
   * If the script fails, the failure is logged and {@code null} is returned.
   *
   * @param inScriptExecutor the executor to use to run the script
   * @param inPropertyMap    a map of named properties to define in the execution context passed to the script.
   * @return result of the executed script, or {@code null} on script failure
   */
  @Nullable
  private static Object executeScript(@NotNull final ScriptExecutor inScriptExecutor, @NotNull final Map<String, Object> inPropertyMap) {
    try {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(EXECUTING_S_WITH_S, inScriptExecutor, inPropertyMap));
      }

      // Only ScriptException is caught below; any other exception from the script reaches the
      // caller.
      Object result = inScriptExecutor.executeScript(inPropertyMap);

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(EXECUTED_S_WITH_S_RETURNED_S, inScriptExecutor, inPropertyMap, result));
      }

      return result;
    } catch (ScriptException scriptException) {
      // A failed script is logged and yields null, so callers cannot tell it apart from a script
      // that returned null.
      String scriptExceptionMessage = ExceptionUtils.getCaughtThrowableMessage(scriptException, String.format(SCRIPT_S_FAILURE, inScriptExecutor));

      LOGGER.error(scriptExceptionMessage, scriptException);
      // allow caller to decide what to do with this (null result)
      return null;
    }
  }


  private static final Logger LOGGER = Logger.getLogger(ScriptExecutorFixupFunction.class);

  private static final String RESULT_FROM_FIXUP_S_IS_S = "result from fixup(%s) is(%s)";
  private static final String EXECUTING_S_WITH_S = "executing(%s) with(%s)";
  private static final String EXECUTED_S_WITH_S_RETURNED_S = "executed(%s) with(%s), returned(%s)";
  private static final String SCRIPT_S_FAILURE = "script(%s) failure";

  private final String _constantObjectVariableName;
  private final String _updateObjectVariableName;
  private final String _invocationObjectVariableName;
  private final ScriptExecutor _fixup;
  private final Object _constantObject;
  private Object _updateObject;
}
