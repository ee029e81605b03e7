/*
 * Before each test, the static methods of every interface in the test class's hierarchy are
 * collected first. The RequiredLogs ones are called with _loggers, and then the RequiredFixture
 * ones are called for their fixtures. Those fixtures come ahead of getFixtures() in the set that
 * builds the harness. After each test the harness is closed and the log levels are restored, even
 * when closing fails.
 */
package com.talbero.argo.testharness;

import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.resolver.N4Resolver;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

/**
 * Stand-in for the host platform's base class of harness tests: only what this module calls.
 * Before each test it sets up a harness with the test's fixtures and those that its mixins name through
 * {@link RequiredFixture}, and runs the mixins' {@link RequiredLogs} methods.
 */
public abstract class BaseN4Test implements N4TestMixin, N4Resolver {

    private static volatile String _testName;

    private TestHarness _harness;

    /** Log levels set for the running test; restored after it. */
    protected final LoggerControl _loggers = new LoggerControl();

    /** Keeps the name of the running test. */
    @Rule
    public final TestWatcher _n4TestNameWatcher = new TestWatcher() {
        @Override
        protected void starting(final Description inDescription) {
            _testName = inDescription.getTestClass().getSimpleName() + "." + inDescription.getMethodName();
        }
    };

    /**
     * @return the name of the running test (class and method)
     */
    public static String getTestName() {
        return _testName;
    }

    /**
     * @return the fixtures this test needs
     */
    protected Collection<TestFixture> getFixtures() {
        return new ArrayList<>();
    }

    /** {@inheritDoc} */
    @Override
    public TestHarness harness() {
        return _harness;
    }

    /**
     * @return true while the test's harness is set up
     */
    protected boolean isHarnessActive() {
        return _harness != null;
    }

    /**
     * Turns the logging of SQL statements on or off.
     *
     * @param inShowSql whether to log them
     */
    protected void setShowSql(final boolean inShowSql) {
        LogUtils.setShowSql(inShowSql);
    }

    /**
     * Sets up the harness before each test.
     */
    @Before
    public void startN4TestHarness() throws Exception {
        List<Method> mixinMethods = new ArrayList<>();
        for (Class<?> mixin : allInterfaces(getClass())) {
            for (Method method : mixin.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    mixinMethods.add(method);
                }
            }
        }
        for (Method method : mixinMethods) {
            if (method.isAnnotationPresent(RequiredLogs.class)) {
                method.setAccessible(true);
                method.invoke(null, _loggers);
            }
        }
        Set<TestFixture> fixtures = new LinkedHashSet<>();
        for (Method method : mixinMethods) {
            if (method.isAnnotationPresent(RequiredFixture.class)) {
                method.setAccessible(true);
                fixtures.add((TestFixture) method.invoke(null));
            }
        }
        fixtures.addAll(getFixtures());
        _harness = new TestHarness(fixtures);
    }

    /**
     * Set-up step of a test class; a test class that overrides it marks it to run before each test. Does nothing here.
     */
    public void setUp() throws Exception {
    }

    /**
     * Takes the harness down after each test.
     */
    @After
    public void stopN4TestHarness() throws Exception {
        try {
            if (_harness != null) {
                _harness.close();
            }
        } finally {
            _harness = null;
            _loggers.afterTest();
        }
    }

    private static Set<Class<?>> allInterfaces(final Class<?> inClass) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = inClass; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                addInterface(i, result);
            }
        }
        return result;
    }

    private static void addInterface(final Class<?> inInterface, final Set<Class<?>> inOutResult) {
        if (inOutResult.add(inInterface)) {
            for (Class<?> parent : inInterface.getInterfaces()) {
                addInterface(parent, inOutResult);
            }
        }
    }
}
