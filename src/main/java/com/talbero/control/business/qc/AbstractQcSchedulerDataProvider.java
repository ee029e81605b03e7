package com.talbero.control.business.qc;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.control.business.qc.reader.IQcModelReaderComponent;
import com.talbero.control.business.qc.reader.IQcModelReaderContext;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.QcSchedulerSolveContext;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Abstract superclass for QC Scheduler data providers.
 */
public abstract class AbstractQcSchedulerDataProvider extends AbstractDataProvider {

  @Override
  public void initialize() {
    // The no-argument form takes the context and config from the problem solver. The casts in
    // getSolveContext and getConfigProvder throw ClassCastException if the solver holds other
    // types.
    initialize(getSolveContext(), getConfigProvder());
  }

  /**
   * Returns the input model.
   * @return input model.
   */
  public IQcModel getInputModel() {
    // Throws NullPointerException until initialize has reached setInputModel.
    return Preconditions.checkNotNull(_inputModel, "input model is not available");
  }

  /**
   * Returns the calculators.
   * @return calculators of this provider.
   */
  public ICalculators<IQcCalculator> getCalculators() {
    return Preconditions.checkNotNull(_calculators, "calculators are not available");
  }

  /**
   * Sets the input model.
   * @param inInputModel input model. Cannot be {@code null}.
   */
  protected void setInputModel(IQcModel inInputModel) {
    // The model can be set only once, so a second initialize on the same instance fails here with
    // IllegalStateException.
    Preconditions.checkState(_inputModel == null, "input model has already been set");
    _inputModel = Preconditions.checkNotNull(inInputModel);
  }

  /**
   * Sets the calculators.
   * @param inCalculators calculators.
   */
  protected void setCalculators(ICalculators<IQcCalculator> inCalculators) {
    // Unlike setInputModel this accepts null, and getCalculators then throws on every call.
    Preconditions.checkState(_calculators == null, "calculators have already been set");
    _calculators = inCalculators;
  }

  /**
   * Initializes data provider with input {@code SolveContext} and {@code IConfigurationProvider}.
   *
   * @param inContext solve context. Cannot be {@code null}.
   * @param inConfigProvider configuration provider. Cannot be {@code null}.
   */
  public void initialize(QcSchedulerSolveContext inContext, IQcSchedulerConfigurationProvider inConfigProvider) {
    Preconditions.checkNotNull(inContext);
    Preconditions.checkNotNull(inConfigProvider);
    try {
      IQcModelReaderContext modelReaderContext = createModelReaderContext(inContext, inConfigProvider);

      // Readers must run before the model is taken from the context, because they fill the context
      // that getModel reads.
      runModelReaderComponents(inConfigProvider, modelReaderContext);

      setInputModel(modelReaderContext.getModel());
      // This must follow setInputModel, because createCalculators checks _inputModel and passes it
      // to each calculator's init.
      setCalculators(createCalculators(inConfigProvider));
    } catch (Exception e) {
      // propagate always throws. Unchecked exceptions pass through unchanged and checked ones such
      // as BizViolation are wrapped in RuntimeException.
      Throwables.propagate(e);
    }
  }

  /**
   * Creates instance of {@code IQcModelReaderContext} implementation.
   * @param inContext solve context.
   * @param inConfigProvider configuration provider.
   * @return {@code IQcModelReaderContext}.
   */
  protected abstract IQcModelReaderContext createModelReaderContext(QcSchedulerSolveContext inContext,
                                                                    IQcSchedulerConfigurationProvider inConfigProvider);

  /**
   * Runs all enabled components.
   *
   * @param inConfigProvider configuration provider.
   * @param inContext        context from which objects are consumed and produced.
   * @throws com.talbero.framework.util.BizViolation thrown if there is a business logic error while creating the objects.
   */
  @SuppressWarnings("unchecked")
  protected void runModelReaderComponents(IQcSchedulerConfigurationProvider inConfigProvider,
                                          IQcModelReaderContext inContext) throws BizViolation {
    // Run all routines.
    for (IQcModelReaderComponent component : inConfigProvider.getModelReaderComponents()) {
      // Components run in the order the config provider lists them, so each one sees what earlier
      // components put in the context.
      if (component.isEnabled(inContext)) {
        component.run(inContext);
      } else {
        LOGGER.debug("skipping component: " + component);
      }
    }
  }

  /**
   * Creates and returns calculators.
   * @param inConfigProvider configuration provider.
   * @return {@code ICalculators<IQcCalculator>} after initialization.
   */
  protected ICalculators<IQcCalculator> createCalculators(IQcSchedulerConfigurationProvider inConfigProvider) {
    Preconditions.checkState(_inputModel != null, "input model has not been set");
    IQcSchedulerConfigurationProvider configProvider = inConfigProvider;
    ICalculators<IQcCalculator> calculators = configProvider.getCalculators();
    for(IQcCalculator c : calculators) {
      // The provider's collection is initialised in place, and that same collection is returned.
      c.init(_inputModel, configProvider);
    }
    return calculators;
  }

  /**
   * Getter for configuration provider.
   * @return  QC configuration provider object.
   */
  protected IQcSchedulerConfigurationProvider getConfigProvder() {
    return (IQcSchedulerConfigurationProvider) getProblemSolver().getConfigurationProvider();
  }

  /**
   * Getter for the solve context.
   * @return  QC solve context object.
   */
  protected QcSchedulerSolveContext getSolveContext() {
    return (QcSchedulerSolveContext) getProblemSolver().getSolveContext();
  }

  protected IQcModel _inputModel;
  protected ICalculators<IQcCalculator> _calculators;

  private static final Logger LOGGER = Logger.getLogger(AbstractQcSchedulerDataProvider.class);

}
