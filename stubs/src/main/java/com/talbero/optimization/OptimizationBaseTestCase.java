package com.talbero.optimization;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.util.OptimizationTestExtensionManager;

/** Stand-in for the optimisation library's base test case (a test case with a problem-definition helper): only what this module calls. */
public class OptimizationBaseTestCase extends BaseArgoTestCase {

    private OptimizationTestExtensionManager _extensionManager;

    /** Creates the test case. */
    public OptimizationBaseTestCase(final String inName) {
        super(inName);
    }

    /** @return the user the test works as */
    public UserContext getUserContext() {
        return getTestUserContext();
    }

    /** @return the problem-definition helper, working as the test's user */
    public OptimizationTestExtensionManager getExtensionManager() {
        if (_extensionManager == null) {
            _extensionManager = new OptimizationTestExtensionManager(getName());
            _extensionManager.setUserContext(getUserContext());
        }
        return _extensionManager;
    }

    /** @return the problem-definition helper, working as the given user */
    public OptimizationTestExtensionManager getExtensionManager(final UserContext inUserContext) {
        getExtensionManager().setUserContext(inUserContext);
        return _extensionManager;
    }
}
