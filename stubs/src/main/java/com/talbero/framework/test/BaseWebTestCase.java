package com.talbero.framework.test;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BaseConfigurationProperties;
import net.sourceforge.jwebunit.WebTestCase;

/** Stand-in for the host platform's base of web test cases: JWebUnit's test case with a name. */
public abstract class BaseWebTestCase extends WebTestCase {

    /** The host's base settings bean, which tells the port the host serves on. */
    protected static final BaseConfigurationProperties BC = (BaseConfigurationProperties) Roastery.getBean("ConfigurationProperties");

    /** @param inName the test's name */
    protected BaseWebTestCase(final String inName) {
        super(inName);
    }
}
