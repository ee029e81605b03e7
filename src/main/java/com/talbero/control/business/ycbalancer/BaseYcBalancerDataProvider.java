/*
 * Builds the yard crane balancer model inside one persistence call. initialize runs
 * createModelInTransaction, which puts the model and the config provider into the shared context
 * and then runs each data provider component that the config provider lists, in list order,
 * against that context. The model and context are created once per instance, so the components
 * fill the same model that getModel later returns.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.control.business.ycbalancer.context.BasicYcBalancerDataProviderContext;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;

import org.apache.log4j.Logger;

/**
 * Yard Crane Balancer implementation of {@link IYcBalancerDataProvider}.
 *
 */
public class BaseYcBalancerDataProvider extends AbstractDataProvider implements IYcBalancerDataProvider {

    private static final Logger LOGGER = Logger.getLogger(BaseYcBalancerDataProvider.class);

    protected final IYcBalancerModel _model = new BasicYcBalancerModel();
    protected final IYcBalancerDataProviderContext _context = new BasicYcBalancerDataProviderContext();

    public void initialize() {
        // Inner transactions are disabled for the problem solver's user context while the
        // components run; any error reported by the call is thrown here through throwIfError.
        PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext())
                .invokeRunnable(this::createModelInTransaction).throwIfError();
    }

    protected void createModelInTransaction() {
        // Both entries go into the context before the loop because each component reads the model
        // and config provider from the context it is given.
        _context.putValue(IYcBalancerDataProviderContext.YC_MODEL, _model);
        _context.putValue(IYcBalancerDataProviderContext.CONFIG_PROVIDER, getConfigProvider());

        for (IYcBalancerDataProviderComponent c : getConfigProvider().getDataProviderComponents()) {
            c.run(_context);
        }
    }

    protected IYcBalancerConfigProvider getConfigProvider() {
        return (IYcBalancerConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    @Override
    public IYcBalancerDataProviderContext getContext() {
        return _context;
    }

    @Override
    public IYcBalancerModel getModel() {
        return _model;
    }
}
