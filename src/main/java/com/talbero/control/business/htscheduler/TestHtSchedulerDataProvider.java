/*
 * Test data provider that runs with a fixed pool key and config provider instead of a live solve
 * request. It can also run the configured data provider components only up to a chosen component
 * class. executeDataProviderComponent records that class, calls the base initialize, and returns
 * the resulting scheduler model. The stop class is never reset, so it stays in effect for any
 * later component run on the same instance.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderComponent;
import com.talbero.control.portal.solver.context.HtSchedulerSolveContext;
import com.talbero.optimization.portal.ISolveContext;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Data provider used to run tests.
 *
 */
public class TestHtSchedulerDataProvider extends BaseHtSchedulerDataProvider{
    private Serializable _chePoolGkey;
    private IHtSchedulerConfigProvider _configProvider;
    /**
     * When null, every configured component runs; otherwise components run up to and including the
     * first one whose exact runtime class equals this.
     */
    private Class _dataProviderComponent;

    public TestHtSchedulerDataProvider(Serializable inChePoolGkey) {
        _chePoolGkey = inChePoolGkey;
        // The default config provider is a TestHtSchedulerConfigProvider built on the system
        // Groovy configuration.
        _configProvider = new TestHtSchedulerConfigProvider();
    }

    public TestHtSchedulerDataProvider(@NotNull Serializable inChePoolGkey, @NotNull IHtSchedulerConfigProvider inConfigProvider) {
        _chePoolGkey = inChePoolGkey;
        _configProvider = inConfigProvider;
    }

    public IHtSchedulerModel executeDataProviderComponent(@NotNull Class inClass) {
        // Recorded before initialize so the stop class is in place for any component run that
        // initialize triggers.
        _dataProviderComponent = inClass;
        super.initialize();
        return getSchedulerModel();
    }

    /**
     * Test version of executeDataProviderComponents that stops after the selected component, if one is set.
     */
    @Override
    protected void executeDataProviderComponents() {
        // Components run in the order the config provider lists them, each receiving the same data
        // provider context.
        for (IHtSchedulerDataProviderComponent c : getConfigProvider().getDataProviderComponents()) {
            c.run(getDataProviderContext());
            // The matching component runs before the loop breaks; a subclass of the stop class
            // does not match, and if nothing matches, all components run.
            if (_dataProviderComponent != null && _dataProviderComponent.equals(c.getClass())) {
                break;
            }
        }
    }

    @Override
    protected Serializable getChePoolGkey() {
        return _chePoolGkey;
    }

    @Override
    protected ISolveContext getSolveContext() {
        // A new context is built on each call and carries only the pool key.
        HtSchedulerSolveContext solveContext = new HtSchedulerSolveContext();
        solveContext.setChePoolGkey(_chePoolGkey);
        return solveContext;
    }

    @Override
    protected IHtSchedulerConfigProvider getConfigProvider() {
        return _configProvider;
    }

}
