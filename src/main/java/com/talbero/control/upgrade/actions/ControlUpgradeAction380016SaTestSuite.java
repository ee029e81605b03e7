/*
 * Runs ControlUpgradeAction380016 against real settings at the yard 1111 and complex 11 scopes. It
 * checks the CONTROL_AHT_SWAP_AT_YC value each scope ends up with when the old setting is absent,
 * true, false, or set differently at two scopes.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlConfig;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

public class ControlUpgradeAction380016SaTestSuite extends BaseArgoTestCase {

    public ControlUpgradeAction380016SaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void tearDown() throws Exception {
        // Setting a key to null clears it, so each scope these tests write is emptied again. This
        // keeps one test's rows from feeding the next upgrade run.
        super.tearDown();
        // clear the configs set by the tests
        sessionForCpx11().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, null));
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, null));
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, null));
    }

    @Test
    public void testNoAgvLoadSwapSettingInDb(){
        // Clearing the old key first leaves no stored row, which sends the action down its
        // default-value branch. The expected CANCEL_CURRENT_AHT_WA is what the action writes only
        // when that default is true.
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, null));
        ControlUpgradeAction380016 upgradeAction = new ControlUpgradeAction380016();
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->upgradeAction.upgradeTask());
        assertTrue(ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("CANCEL_CURRENT_AHT_WA",getTestUserContextAtYrd1111()));
    }

    @Test
    public void testAgvLoadSwapEnabled(){
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, true));
        ControlUpgradeAction380016 upgradeAction = new ControlUpgradeAction380016();
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->upgradeAction.upgradeTask());
        assertTrue(ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("CANCEL_CURRENT_AHT_WA",getTestUserContextAtYrd1111()));
    }

    @Test
    public void testAgvLoadSwapDisabled(){
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, false));
        ControlUpgradeAction380016 upgradeAction = new ControlUpgradeAction380016();
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->upgradeAction.upgradeTask());
        assertTrue(ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("DO_NOT_ALLOW",getTestUserContextAtYrd1111()));
    }

    @Test
    public void testWithOverriddenValuesAtDiffScope(){
        // Two rows of the old key, false at yard 1111 and true at complex 11, should yield two new
        // values at those same scopes: DO_NOT_ALLOW and CANCEL_CURRENT_AHT_WA. tearDown clears the
        // old key only at yard 1111, so the complex 11 row is cleared at the end of this test.
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, false));
        sessionForCpx11().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, true));
        ControlUpgradeAction380016 upgradeAction = new ControlUpgradeAction380016();
        sessionForYard1111().throwIfError()
                .invokeRunnable(()->upgradeAction.upgradeTask());
        assertTrue(ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("DO_NOT_ALLOW",getTestUserContextAtYrd1111()));
        assertTrue(ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo("CANCEL_CURRENT_AHT_WA",getTestUserContextAtCpx11()));
        //cleaning up
        sessionForCpx11().throwIfError()
                .invokeRunnable(()->setSetting(ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC, null));
    }
}
