/*
 * Filters script text through nested .if/.elseif/.else/.endif directives before handing it to a
 * DistFolderBuilder. Each directive line matched by an @ExtendedCommand pattern updates one shared
 * IfThenElseProcessor. The .if and .elseif conditions are evaluated as Groovy against the
 * builder's current vars. Plain text reaches the builder only while that processor reports a true
 * state, so directives must arrive in order for the nesting level to stay balanced.
 */
package com.talbero.control.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * .if <boolean-expr> .elseif <boolean-expr> .else .endif script text preprocessor.
 *
 * @see ExtendedScriptTextProcessor
 * <p/>
 * Allows Groovy expressions having access to provided vars
 */
public class IfThenElseScriptTextProcessor extends ExtendedScriptTextProcessor<DistFolderBuilder> {

  /**
   * Creates a new processor for the provided script dist folder builder
   *
   * @param inDistFolderBuilder builder to pass processed text to
   *
   * @see ExtendedScriptTextProcessor#ExtendedScriptTextProcessor(Object, Map)
   */
  public IfThenElseScriptTextProcessor(@NotNull DistFolderBuilder inDistFolderBuilder) {
    super(inDistFolderBuilder, inDistFolderBuilder.getVars());
    processAnnotations(this); // what to do about passing inDistFolderBuilder twice in above call?

    try {
      // If the Groovy engine can't be created, the error is registered on the context instead of
      // thrown, and _scriptEvaluator is left unset.
      _scriptEvaluator = new ScriptEvaluator("groovy");
    } catch (ScriptException scriptException) {
      //noinspection ThrowableInstanceNeverThrown
      getContext().registerError(new ScriptExecutionException("could not create expression evaluator", scriptException));
    }
  }

  /*
   * @see Object#toString()
   */
  @Override
  @NotNull
  public String toString() {
    return String.format("%s(%s)", super.toString(), getPassthruScriptTextProcessor());
  }


  /**
   * <code>(
   * .
   * (if|elseif)\s+  # .if/.elseif and at least one space
   * (.+)$           # Groovy boolean expression
   * )
   * </code>
   *
   * @param inIfOp  '.if' or '.elseif'
   * @param inIfExpr  Groovy expression which must evaluate to a Boolean
   * @return        always true
   */
  @ExtendedCommand(syntax = "\\s*\\.(if|elseif)\\s+(.+)$")
  public boolean processIfCommand(@NotNull String inIfOp, @NotNull String inIfExpr) throws ScriptException {
    final DistFolderBuilder distFolderBuilder = Preconditions.checkNotNull(super.getPassthruScriptTextProcessor()); // for findbugs
    final Map<String, Object> scriptVarsMapCopy = distFolderBuilder.getVars();
    // The vars are copied, so adding 'v' below never alters the builder's own map; an existing var
    // named v is replaced in the copy only.
    final Map<String, Object> scriptVars = new HashMap<>(scriptVarsMapCopy);
    // Each var can be reached both directly and through v: with vars {debug=true}, both 'debug'
    // and 'v.debug' evaluate to true.
    scriptVars.put("v", scriptVarsMapCopy); // 'v' allows 'v.<varnam>' template style vars
    final Object resultObject = _scriptEvaluator.executeScript(inIfExpr, scriptVars); // do we also want script output text?
    // A non-Boolean result, such as 1 or a string, fails here with IllegalStateException instead
    // of being coerced to a boolean.
    Preconditions.checkState(resultObject instanceof Boolean, "Boolean expected while expression evaluated to(%s)", resultObject);
    final boolean ifExprValue = (Boolean)resultObject;
    // The command pattern admits only 'if' or 'elseif', so every value other than "if" is handled
    // as elseif.
    if ("if".equals(inIfOp)) {
      _ifThenElseProcessor.ifOp(ifExprValue);
    } else { // 'elseif'
      _ifThenElseProcessor.elseifOp(ifExprValue);
    }
    LOGGER.debug(String.format(".%s(%s:%s) in(%s)", inIfOp, ifExprValue, inIfExpr, _ifThenElseProcessor.getLevel()));
    return true;
  }

  /**
   * <code>
   * (
   * .
   * else
   * \s*$
   * )
   * </code>
   *
   * @return always true
   */
  @ExtendedCommand(syntax = "\\s*\\.else\\s*$")
  public boolean processElseCommand() {
    _ifThenElseProcessor.elseOp();
    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format(".else in(%s)", _ifThenElseProcessor.getLevel()));
    return true;
  }

  /**
   * <code>
   * (
   * .
   * endif
   * \s*$
   * )
   * </code>
   *
   * @return always true
   */
  @ExtendedCommand(syntax = "\\s*\\.endif\\s*$")
  public boolean processEndifCommand() {
    _ifThenElseProcessor.endifOp();
    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format(".endif in(%s)", _ifThenElseProcessor.getLevel()));
    return true;
  }

  /*
   * passes text passthrough processing to passthru processor only when in an 'if trueState'.
   *
   * @see ExtendedScriptTextProcessor#processPassthroughText(String)
   */
  @Override
  protected void processPassthroughText(@NotNull String inPassthroughText) {
    // Text outside a true branch is dropped, not buffered. Once the processor returns to a true
    // state, later text flows to the builder again.
    if (!_ifThenElseProcessor.isTrueState()) {
      if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("ignoring(%s)", inPassthroughText));
      return;
    }
    super.processPassthroughText(inPassthroughText);
  }

  private static final Logger LOGGER = Logger.getLogger(IfThenElseScriptTextProcessor.class);

  private ScriptEvaluator _scriptEvaluator;
  /**
   * Holds the branch state and nesting level across successive lines, so one processor instance
   * must see all of a script's lines in order.
   */
  private final IfThenElseProcessor _ifThenElseProcessor = new IfThenElseProcessor();
}
