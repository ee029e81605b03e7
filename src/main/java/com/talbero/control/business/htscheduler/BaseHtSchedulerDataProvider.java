/*
 * Builds the scheduler model for one solve. initialize creates the model for the solve's che pool
 * at the current time. createModel then stores the solve context, the model, the config provider
 * and the data accessor in one shared context, and runs each data provider component supplied by
 * the config provider against that context in list order. getSchedulerModel returns null until
 * initialize has run, while the context exists from construction.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderComponent;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.solver.context.HtSchedulerSolveContext;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.ISolveContext;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class BaseHtSchedulerDataProvider extends AbstractDataProvider implements IHtSchedulerDataProvider {

    private IHtSchedulerModel _model;
    /**
     * Created together with the provider and reused; components read their inputs from it and
     * leave results in it for the components that follow.
     */
    private IHtSchedulerDataProviderContext _context = new HtSchedulerDataProviderContext();

    public void initialize() {
        CodeTimer ct = new CodeTimer(LOGGER);
        // The model must exist before createModel runs, because createModel stores it in the
        // context that the components fill.
        _model = new HtSchedulerModel(getChePoolGkey(), ArgoUtils.timeNow());
        createModel();
        LOGGER.debug("HT scheduler model initialised with snapshot time:" + _model.getSnapshotTime());
        ct.reportInterval("Data provider execution time");
    }

    @Override
    public IHtSchedulerModel getSchedulerModel() {
        return _model;
    }

    @Override
    public IHtSchedulerDataProviderContext getDataProviderContext() {
        return _context;
    }

    protected Serializable getChePoolGkey() {
        // Assumes the solve context is an HtSchedulerSolveContext; any other type throws
        // ClassCastException.
        HtSchedulerSolveContext solveContext = (HtSchedulerSolveContext) getProblemSolver().getSolveContext();
        return solveContext.getChePoolGkey();
    }

    protected void createModel() {
        // All four entries go in before any component runs, so every component can read them from
        // the start.
        _context.putValue(IHtSchedulerDataProviderContext.SOLVE_CONTEXT, getSolveContext());
        _context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, _model);
        _context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, getConfigProvider());
        _context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR,  getDataAccessor());
        executeDataProviderComponents();
    }

    protected void executeDataProviderComponents() {
        List<IHtSchedulerDataProviderComponent> dataProviderComponents = getConfigProvider().getDataProviderComponents();
        for (IHtSchedulerDataProviderComponent c : dataProviderComponents) {
            c.run(_context);
        }
    }

    protected ISolveContext getSolveContext() {
        return getProblemSolver().getSolveContext();
    }

    protected IHtSchedulerConfigProvider getConfigProvider() {
        return (IHtSchedulerConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    protected IHtSchedulerDataAccessor getDataAccessor() {
        // The accessor provider bean is looked up afresh on each call rather than cached in a
        // field.
        IHtSchedulerDataAccessorProvider accessorProvider  = (IHtSchedulerDataAccessorProvider)PortalApplicationContext.getBean("htSchedulerDataAccessorProvider");
        return accessorProvider.getDataAccessor();
    }

    private static final Logger LOGGER = Logger.getLogger(BaseHtSchedulerDataProvider.class);
}
