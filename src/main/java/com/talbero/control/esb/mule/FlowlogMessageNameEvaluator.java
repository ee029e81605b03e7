package com.talbero.control.esb.mule;

import com.talbero.control.eci.util.EciMessageNameEvaluator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionEvaluator;

/**
 * Returns the message naming string produced for a MuleEvent if the message payload is processable
 * by <code>EciMessageNameEvaluator</code>.
 * <p>
 * Registered under the evaluator name "fmn".
 */
public class FlowlogMessageNameEvaluator implements ExpressionEvaluator {

  /*
   * The evaluator we use under the covers.
   */
  private final EciMessageNameEvaluator _eciMessageNameEvaluator = new EciMessageNameEvaluator();

  /**
   * @param inExpression Ignored.
   *
   * @see org.mule.api.expression.ExpressionEvaluator#evaluate(java.lang.String, org.mule.api.MuleMessage)
   */
  @Nullable
  public Object evaluate(@Nullable String inExpression, @NotNull MuleMessage inMessage) {
    final Object messagePayload = inMessage.getPayload();
    // The check runs only with assertions enabled; otherwise a null payload goes on to the
    // evaluator.
    assert messagePayload != null : "message payload is null";
    return _eciMessageNameEvaluator.apply(messagePayload);
  }

  /**
   * Not supported; the evaluator name is fixed.
   *
   * @see org.mule.api.expression.ExpressionEvaluator#setName(java.lang.String)
   */
  public void setName(@Nullable String inName) {
    // The name is fixed as "fmn", so renaming is refused.
    throw new UnsupportedOperationException("setName");
  }

  /**
   * Returns the fixed evaluator name.
   *
   * @see org.mule.api.expression.ExpressionEvaluator#getName()
   */
  public String getName() {
    return "fmn";
  }
}
