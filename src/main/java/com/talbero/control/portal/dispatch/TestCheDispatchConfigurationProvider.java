package com.talbero.control.portal.dispatch;

/**
 * Extension of DefaultCheDispatchConfigurationProvider which enables features default values should not be used for in
 * test environments.
 */
public class TestCheDispatchConfigurationProvider extends DefaultCheDispatchConfigurationProvider {

    private static final long serialVersionUID = 3881853057729416706L;

    /**
     * Test runs use RunMode.ONCE in place of the inherited run mode. Shuttle prefetch is always
     * allowed.
     */
    public TestCheDispatchConfigurationProvider() {
        _runMode = ICheDispatchConfigurationProvider.RunMode.ONCE;
    }

    @Override
    public boolean isShuttlePrefetchAllowed() {
        return true;
    }
}
