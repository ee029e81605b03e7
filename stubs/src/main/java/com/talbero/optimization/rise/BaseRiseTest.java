package com.talbero.optimization.rise;

import com.talbero.framework.logger.LoggerControl;

import org.junit.After;

/** Stand-in for the optimisation library's base class of tests: a logger control whose levels are reset after each test. Only what this module calls. */
public abstract class BaseRiseTest {

    /** Sets logger levels for the running test. */
    protected final LoggerControl _loggerControl = new LoggerControl();

    /** Resets the levels set. */
    @After
    public void resetLoggerLevels() {
        _loggerControl.afterTest();
    }
}
