/*
 * Computes a JMS group id by running a configured script over each message, and turns script
 * errors into BizViolation.
 */
package com.talbero.control.esb.standard.processors;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.mule.AbstractGroupIDAssigner;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptExecutor;
import com.talbero.framework.util.BizViolation;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"SerializableHasSerializationMethods", "SerializableClassInSecureContext"})
public class ScriptGroupIDAssigner extends AbstractGroupIDAssigner {
  public ScriptGroupIDAssigner(
      @NotNull String inScriptLanguage,
      @NotNull String inScriptText) throws ScriptException {

    // The script language and text are handed to ScriptExecutor once here, and any ScriptException
    // it raises fails construction.
    _scriptExecutor = new ScriptExecutor(inScriptLanguage, inScriptText);
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", super.toString(), _scriptExecutor);
  }

  @SuppressWarnings({"unchecked"})
  @Override
  @Nullable
  protected Object getJmsGroupIdObject(@Nullable Object inPayload, @Nullable String inMessageId) throws BizViolation {
    try {
      // The script sees the payload under the name payload and the message id under id, and
      // whatever it returns becomes the group id.
      return _scriptExecutor.executeScript(MapBuilder.of("payload", inPayload, "id", inMessageId));
    } catch (ScriptException scriptException) {
      // The failure message includes this assigner's toString, which names the executor, plus the
      // message id and payload. It is both logged with the cause and carried by the BizViolation.
      final String disposition = String.format("failure of(%s) for message(id=%s, payload=%s), re-throwing as BizViolation",
          toString(), inMessageId, inPayload);
      final String exceptionComplaint = ExceptionUtils.getCaughtThrowableMessage(scriptException, disposition);
      LOGGER.error(exceptionComplaint, scriptException);
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, exceptionComplaint);
    }
  }


  private static final Logger LOGGER = Logger.getLogger(ScriptGroupIDAssigner.class);
  private final ScriptExecutor _scriptExecutor;
}
