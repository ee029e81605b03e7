package com.talbero.optimization.portal.solver.util;

import org.apache.log4j.Logger;
import org.junit.Assert;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the optimisation library's assertion collector: assertions that gather their failures instead of
 * throwing them; {@link #doAssert()} throws them all at once in an {@link AssertionCollectorException}. A subclass
 * puts its assertions in {@link #doAssertProtected()}.
 */
public class AssertionCollector {

    /** The failed assertions and the throwables caught while asserting. */
    protected final List<Throwable> _failuresAndUncaughtThrowables = new ArrayList<>();

    /**
     * Runs {@link #doAssertProtected()} and throws what it gathered, logged to {@link #getDefaultLogger()}.
     *
     * @throws AssertionCollectorException if anything failed
     */
    public void doAssert() throws AssertionCollectorException {
        doAssert(getDefaultLogger());
    }

    /**
     * Runs {@link #doAssertProtected()} and throws what it gathered, logged to the given logger.
     *
     * @param inLogger the logger of the failures
     * @throws AssertionCollectorException if anything failed
     */
    public void doAssert(final Logger inLogger) throws AssertionCollectorException {
        try {
            doAssertProtected();
        } catch (AssertionError e) {
            handleAssertionError(e);
        } catch (RuntimeException e) {
            _failuresAndUncaughtThrowables.add(e);
        }
        checkForExceptions(inLogger);
    }

    /**
     * The assertions of a subclass; this base has none.
     */
    protected void doAssertProtected() {
    }

    /**
     * Logs the failures gathered and throws them, if there are any.
     *
     * @param inLogger the logger of the failures
     * @throws AssertionCollectorException if anything failed
     */
    protected void checkForExceptions(final Logger inLogger) throws AssertionCollectorException {
        if (_failuresAndUncaughtThrowables.isEmpty()) {
            return;
        }
        for (Throwable failure : _failuresAndUncaughtThrowables) {
            inLogger.error(failure.getMessage(), failure);
        }
        throw new AssertionCollectorException(getClass().getSimpleName(), _failuresAndUncaughtThrowables);
    }

    /**
     * @return the logger {@link #doAssert()} logs the failures to
     */
    protected Logger getDefaultLogger() {
        return Logger.getLogger(getClass());
    }

    /**
     * Gathers a failed assertion.
     *
     * @param inError the failed assertion
     */
    protected void handleAssertionError(final AssertionError inError) {
        _failuresAndUncaughtThrowables.add(inError);
    }

    /**
     * @return the failures gathered so far
     */
    protected Collection<Throwable> getFailures() {
        return new ArrayList<>(_failuresAndUncaughtThrowables);
    }

    /**
     * @param inFailures failures gathered elsewhere, to be gathered here too
     */
    protected void addFailures(final Collection<? extends Throwable> inFailures) {
        _failuresAndUncaughtThrowables.addAll(inFailures);
    }

    /** Gathers a failure with the given message. */
    public void fail(final String inMessage) {
        handleAssertionError(new AssertionError(inMessage));
    }

    /** Gathers a failure unless the condition holds. */
    public void assertTrue(final String inMessage, final boolean inCondition) {
        try {
            Assert.assertTrue(inMessage, inCondition);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure unless the condition holds. */
    public void assertTrue(final boolean inCondition) {
        assertTrue(null, inCondition);
    }

    /** Gathers a failure if the condition holds. */
    public void assertFalse(final String inMessage, final boolean inCondition) {
        assertTrue(inMessage, !inCondition);
    }

    /** Gathers a failure if the condition holds. */
    public void assertFalse(final boolean inCondition) {
        assertTrue(null, !inCondition);
    }

    /** Gathers a failure unless the values are equal. */
    public void assertEquals(final String inMessage, final Object inExpected, final Object inActual) {
        try {
            Assert.assertEquals(inMessage, inExpected, inActual);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure unless the values are equal. */
    public void assertEquals(final Object inExpected, final Object inActual) {
        assertEquals(null, inExpected, inActual);
    }

    /** Gathers a failure unless the values are equal. */
    public void assertEquals(final String inMessage, final long inExpected, final long inActual) {
        try {
            Assert.assertEquals(inMessage, inExpected, inActual);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure unless the values are equal. */
    public void assertEquals(final long inExpected, final long inActual) {
        assertEquals(null, inExpected, inActual);
    }

    /** Gathers a failure unless the object is null. */
    public void assertNull(final String inMessage, final Object inObject) {
        try {
            Assert.assertNull(inMessage, inObject);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure unless the object is null. */
    public void assertNull(final Object inObject) {
        assertNull(null, inObject);
    }

    /** Gathers a failure if the object is null. */
    public void assertNotNull(final String inMessage, final Object inObject) {
        try {
            Assert.assertNotNull(inMessage, inObject);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure if the object is null. */
    public void assertNotNull(final Object inObject) {
        assertNotNull(null, inObject);
    }

    /** Gathers a failure unless both refer to the same object. */
    public void assertSame(final String inMessage, final Object inExpected, final Object inActual) {
        try {
            Assert.assertSame(inMessage, inExpected, inActual);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /** Gathers a failure unless both refer to the same object. */
    public void assertSame(final Object inExpected, final Object inActual) {
        assertSame(null, inExpected, inActual);
    }

    /** Gathers a failure if both refer to the same object. */
    public void assertNotSame(final String inMessage, final Object inUnexpected, final Object inActual) {
        try {
            Assert.assertNotSame(inMessage, inUnexpected, inActual);
        } catch (AssertionError e) {
            handleAssertionError(e);
        }
    }

    /**
     * Gathers a failure for each getter of the given type that returns null on the object.
     *
     * @param inObject the object
     * @param inType the type whose getters are called
     */
    public void assertNotNullGetters(final Object inObject, final Class<?> inType) {
        assertNotNull("null object of " + inType.getName(), inObject);
        if (inObject == null) {
            return;
        }
        try {
            final BeanInfo beanInfo = Introspector.getBeanInfo(inType);
            for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
                final Method getter = property.getReadMethod();
                if (getter == null || getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
                    continue;
                }
                assertNotNull("null " + property.getName() + " of " + inObject, getter.invoke(inObject));
            }
        } catch (IntrospectionException | IllegalAccessException e) {
            _failuresAndUncaughtThrowables.add(e);
        } catch (InvocationTargetException e) {
            _failuresAndUncaughtThrowables.add(e.getCause());
        }
    }
}
