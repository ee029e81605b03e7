/*
 * Evaluates a Mule expression against an event's message, using the expression manager from that
 * event's Mule context. The result is returned cast to the requested class, or null after an error
 * log when it is not an instance of that class.
 */
package com.talbero.control.esb.mule;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

/**
 * Mule specific utilities.
 * <p/>
 *
 */
public final class MuleUtils {

    @Nullable
    public static <T> T evaluateMuleExpression(@NotNull Class<T> inResultClass, @NotNull MuleEvent inMuleEvent, @NotNull String inMapExpression) {
        MuleContext muleContext = inMuleEvent.getMuleContext();
        MuleMessage message = inMuleEvent.getMessage();
        ExpressionManager expressionManager = muleContext.getExpressionManager();

        Object evaluation = expressionManager.evaluate(inMapExpression, message);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("inMapExpression(%s) evaluated to(%s)", inMapExpression, evaluation));
        }
        // A null evaluation also fails isInstance, so it too yields null with an error log. The
        // isInstance check is what makes the unchecked cast below safe.
        if (!inResultClass.isInstance(evaluation)) {
            LOGGER.error(String.format("expression(%s) does not evaluate to a Map", inMapExpression));
            return null;
        }

        //noinspection unchecked
        return (T) evaluation;
    }

    /**
     * Only static members are used; this private constructor prevents instances.
     */
    private MuleUtils() {
    }

    private static final Logger LOGGER = Logger.getLogger(MuleUtils.class);
}
