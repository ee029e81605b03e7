package com.talbero.control.business.ash.brpriority;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.ash.brpriority.reader.AshPrioritySchedulerDataProviderContext;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderComponent;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderContext;
import com.talbero.control.portal.solver.context.AshBackreachPrioritySchedulerSolveContext;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This is the base class for the data provider implementation of Ash Backreach priority scheduler {@link IAshBackreachPrioritySchedulerDataProvider}.
 * The data providers would instantiate their model using the supplied data from {@link AshBackreachPrioritySchedulerSolveContext}.
 *
 */
public class BaseAshBackreachPrioritySchedulerDataProvider extends AbstractDataProvider implements IAshBackreachPrioritySchedulerDataProvider {
  /**
   * Stays null until initialize() runs, so getSchedulerModel() returns null before then.
   */
  private IAshPrioritySchedulerModel _model;

  //This holds the map of miscellaneous data that this data provider creates since the collaborating components
  //needs to access them.
  private IAshPrioritySchedulerDataProviderContext _context = new AshPrioritySchedulerDataProviderContext();

  /**
   * {@inheritDoc}
   */
  @Override
  public void initialize() {
    CodeTimer ct = new CodeTimer(LOGGER);
    // The model must exist before createModel(), because its reference is put into the shared
    // context for the components.
    _model = new AshPrioritySchedulerModel(getChePoolGkey(), ArgoUtils.timeNow());
    createModel();
    ct.reportInterval("Data provider execution time");
  }

  @Override
  public IAshPrioritySchedulerModel getSchedulerModel() {
    return _model;
  }

  @Override
  public IAshPrioritySchedulerDataProviderContext getDataProviderContext() {
    return _context;
  }

  protected Serializable getChePoolGkey() {
    // Assumes the solver's solve context is an AshBackreachPrioritySchedulerSolveContext; any
    // other type throws ClassCastException.
    AshBackreachPrioritySchedulerSolveContext solveContext = (AshBackreachPrioritySchedulerSolveContext) this.getProblemSolver().getSolveContext();
    return solveContext.getChePoolGkey();
  }

  /**
   * This method is responsible for creating the IAshPrioritySchedulerModel object.
   */
  protected void createModel() {
    // These three entries are set before any component runs, so every component can read them.
    _context.putValue(IAshPrioritySchedulerDataProviderContext.SOLVE_CONTEXT, this.getProblemSolver().getSolveContext());
    _context.putValue(IAshPrioritySchedulerDataProviderContext.SCHEDULER_MODEL, _model);
    _context.putValue(IAshPrioritySchedulerDataProviderContext.CONFIG_PROVIDER, getConfigProvider());

    // An exception from a component is not caught here. It stops the remaining components and
    // propagates out of initialize().
    for(IAshPrioritySchedulerDataProviderComponent c : getConfigProvider().getDataProviderComponents())
    {
      c.run(_context);
    }
  }

  protected IAshBackreachPrioritySchedulerConfigProvider getConfigProvider() {
    return (IAshBackreachPrioritySchedulerConfigProvider) this.getProblemSolver().getConfigurationProvider();
  }

  private static final Logger LOGGER = Logger.getLogger(BaseAshBackreachPrioritySchedulerDataProvider.class);
}
