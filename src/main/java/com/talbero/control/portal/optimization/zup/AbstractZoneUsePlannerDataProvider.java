package com.talbero.control.portal.optimization.zup;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.optimization.zup.calculators.IZupCalculator;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.BasicZupModel;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.reader.BasicZupModelReaderContext;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Holds the zone use model once it is set, and runs the configured reader components and
 * calculators against it.
 */
public class AbstractZoneUsePlannerDataProvider extends AbstractDataProvider {
  
  private IZupModel _model;

  /**
   * Returns the ZUP model that has been set.
   *
   * @return the model
   * @throws IllegalStateException if the model is not available yet
   */
  public IZupModel getZoneUseModel() {
    // Reads the field into a local, so the null check and the returned value come from the same
    // read.
    IZupModel model = _model;
    if (model == null) {
      throw new IllegalStateException("model is not available yet");
    }
    return model;
  }
  
  /**
   * Sets the model; it may only be set once.
   * 
   * @param inModel
   *          the model
   */
  public void setZoneUseModel(IZupModel inModel) {
    // The state check runs first, so a second call fails even with a valid argument. A null
    // argument throws before assignment and leaves the model unset.
    Preconditions.checkState(_model == null, "model has already been set");
    _model = Preconditions.checkNotNull(inModel);
  }

  /**
   * The context gets its own fresh model. This does not set this provider's model; that is done
   * separately through setZoneUseModel.
   */
  protected IZupModelReaderContext createModelReaderContext() {
    BasicZupModelReaderContext context = new BasicZupModelReaderContext();
    context.setModel(createZoneUseModel());
    return context;
  }

  /**
   * Runs all enabled components to read data into the zone use model
   * 
   * @param inContext
   *          context
   */
  protected void runModelReaderComponents(IZupModelReaderContext inContext) throws BizViolation {
    // Components run in the order the config provider returns them. A disabled one is skipped with
    // a debug log entry, and a BizViolation from run stops all remaining components.
    for (IZupModelReaderComponent component : getConfigProvider().getModelReaderComponents()) {
      if (component.isEnabled(inContext)) {
        component.run(inContext);
      } else {
        LOGGER.debug("skipping disabled component: " + component);
      }
    }
  }

  /**
   * Creates an instance of {@link BasicZupModel} and sets the snapshot time.
   */
  protected IZupModel createZoneUseModel() {
    BasicZupModel model = new BasicZupModel();
    // The snapshot time is taken when the model is created, before any reader fills it.
    model.setSnapshotTime(ArgoUtils.timeNow());
    return model;
  }

  /**
   * Initializes each calculator of the config provider with the model and the config provider.
   */
  protected void initCalculators() {
    // Calculators receive the model set on this provider, so setZoneUseModel must be called first.
    Preconditions.checkState(_model != null, "cannot initCalculators until after the model has been set");
    IZupConfigurationProvider configProvider = getConfigProvider();
    for (IZupCalculator c : configProvider.getCalculators()) {
      c.init(_model, configProvider);
    }
  }

  /**
   * If the configured provider is not an IZupConfigurationProvider, the cast throws
   * ClassCastException.
   */
  protected IZupConfigurationProvider getConfigProvider() {
    return (IZupConfigurationProvider) getProblemSolver().getConfigurationProvider();
  }

  private static final Logger LOGGER = Logger.getLogger(AbstractZoneUsePlannerDataProvider.class);
}
