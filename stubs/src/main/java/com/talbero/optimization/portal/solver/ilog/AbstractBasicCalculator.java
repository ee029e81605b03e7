package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogElementParser;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** The part the optimisation library's basic calculators share in this stand-in: the name and the checks. */
abstract class AbstractBasicCalculator implements IIlogInputCalculator {

    AbstractBasicCalculator(@NotNull final String inCalculatorName) {
        _calculatorName = inCalculatorName;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatorName() {
        return _calculatorName;
    }

    /**
     * @return true if the data is set
     */
    @Override
    public boolean isValid() {
        return isDataNotNull();
    }

    /**
     * Gathers a failure if the name or the data type differs from the setting's, or if the data is not set.
     */
    @Override
    public void validateData(final AssertionCollector inCollector, final ISnapshotCalculatorSetting inSetting) {
        inCollector.assertEquals("calculator name", inSetting.getCalculatorName(), getCalculatorName());
        inCollector.assertEquals("data type of " + getCalculatorName(), inSetting.getCalculatorDataType(), getCalculatorDataType());
        inCollector.assertTrue("no data in " + getCalculatorName(), isDataNotNull());
    }

    /**
     * Hands this calculator to the feeder's {@code readData} method for its type, which sets the data.
     *
     * @throws UnsupportedOperationException if the feeder has no such method
     */
    @Override
    public void acceptCellRangeFeeder(final CellRangeIterator inCellRangeFeeder) {
        for (Method method : inCellRangeFeeder.getClass().getMethods()) {
            if ("readData".equals(method.getName()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(this)) {
                try {
                    method.invoke(inCellRangeFeeder, this);
                    return;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    final Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new UnsupportedOperationException(inCellRangeFeeder.getClass().getName() + " cannot feed " + getClass().getName());
    }

    /**
     * Reading from a solved model needs the native solver engine, which this build does not hold.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void acceptElementParser(final IIlogElementParser inElementParser) {
        throw new UnsupportedOperationException("the native solver engine is not available");
    }

    private final String _calculatorName;
}
