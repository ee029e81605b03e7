/*
 * Builds the RTG sequencing model for a problem solver. initialize runs createModelInTransaction
 * inside a persistence transaction for the solver's user context and throws if it fails. That step
 * fills a shared context with the solve context, the model, empty precedence and
 * illegal-assignment holders and the config provider, then runs each configured data provider
 * component against it to fill the model. getContext and getRtgModel return those same instances,
 * so read them after initialize.
 */
package com.talbero.control.business.rtg;

import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;

import org.apache.log4j.Logger;

public class BaseRtgSequencerDataProvider extends AbstractDataProvider implements IRtgSequencerDataProvider {

    private static final Logger LOGGER = Logger.getLogger(BaseRtgSequencerDataProvider.class);

    /**
     * Created once in the constructor and never replaced, so a repeated initialize writes into the
     * same model and context.
     */
    protected final IRtgModel _model;
    protected final IRtgDataProviderContext _context;

    public BaseRtgSequencerDataProvider() {
        _model = new BasicRtgModel();
        _context = new BasicRtgDataProviderContext();
    }

    public void initialize() {
        new PersistenceTemplate(getProblemSolver().getUserContext())
                .invokeRunnable(this::createModelInTransaction)
                .throwIfError();
    }

    protected void createModelInTransaction() {
        _context.putValue(IRtgDataProviderContext.SOLVE_CONTEXT, getProblemSolver().getSolveContext());
        _context.putValue(IRtgDataProviderContext.RTG_MODEL, _model);
        _context.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, new PrecedenceModel<>());
        _context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, getConfigProvider());
        _context.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, new IllegalAssignments<>());

        // Components run in the order the config provider returns them, and all share one context,
        // so a later component can use what an earlier one put there.
        for (IRtgDataProviderComponent c : getConfigProvider().getDataProviderComponents()) {
            c.run(_context);
        }

        _model.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, getConfigProvider().getCraneMinimumSeparationDistanceCm());
        _model.putValue(IRtgModel.ACTIVE_STRATEGY_NAME, getConfigProvider().getActiveStrategyName());
        _model.putValue(IRtgModel.ACTIVE_PROFILE_NAME, getConfigProvider().getActiveProfileName());
    }

    protected IRtgSequencerConfigProvider getConfigProvider() {
        // The cast throws ClassCastException unless the solver's configuration provider implements
        // IRtgSequencerConfigProvider.
        return (IRtgSequencerConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    @Override
    public IRtgDataProviderContext getContext() {
        return _context;
    }

    @Override
    public IRtgModel getRtgModel() {
        return _model;
    }
}
