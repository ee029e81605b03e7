/*
 * Carries the state that the ASC model reader components share while one block is read: the block
 * gkey, the model being filled, the candidate moves, the configuration provider and a bag of
 * optional properties that components use to hand objects to each other by string key. The
 * scheduler version is kept in that same bag under "MODEL_VERSION", and choosing it through
 * setGrandModel or setImminentDispatch also creates the matching move entity provider for the
 * block. The version can be chosen only once per context.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.util.GrandModelAscMoveEntityProvider;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.control.portal.optimization.asc.util.ImminentAscMoveEntityProvider;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscModelReaderContext implements IAscModelReaderContext {

  //
  // -------------------------------------------------------------- Construction
  //
  public AscModelReaderContext(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) {
    _blockGkey = inBlockGkey;
    _optionalProperties = new BasicOptionalProperties();
    _configurationProvider = inConfigProvider;
  }

  /**
   * The model configuration is stored in the same field as a configuration provider, so
   * getConfigProvider returns it in both cases.
   */
  public AscModelReaderContext(Serializable inBlockGkey, IAscModelConfiguration inModelConfiguration) {
    _blockGkey = inBlockGkey;
    _optionalProperties = new BasicOptionalProperties();
    _configurationProvider = inModelConfiguration;
  }

  //
  // -------------------------------------------------------------- IAscModelReaderContext
  //
  /**
   * {@inheritDoc}
   */
  @NotNull
  @Override
  public Serializable getBlockGkey() {
    return _blockGkey;
  }
  private final Serializable _blockGkey;

  /**
   * {@inheritDoc}
   */
  @Override
  public ICandidateMoveCollection getCandidateMoves() {
    return _candidateMoves;
  }

  /**
   * Not set by either constructor, so getCandidateMoves returns null until this is called.
   */
  public void setCandidateMoves(ICandidateMoveCollection inCandidateMoves) {
    _candidateMoves = inCandidateMoves;
  }
  private ICandidateMoveCollection _candidateMoves;

  /**
   * The model is also null until set, and components that read getModel() in their beforeProcess
   * need it set before they run.
   */
  public void setModel(IAscModelMutator inModel) {
    _model = inModel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IAscModelMutator getModel() {
    return _model;
  }
  private IAscModelMutator _model;

  /**
   * {@inheritDoc}
   */
  @Override
  public IAscConfigurationProvider getConfigProvider() {
    return _configurationProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isImminentDispatch() {
    // Uses equals on the constant, so this is false rather than failing when no version has been
    // set yet.
    return SCHEDULER_VERSION_IMMINENT_DISPATCH.equals(getOptionalProperty(SCHEDULER_VERSION_KEY));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setImminentDispatch() {
    // The version is stored before the provider is built, so a second call throws from
    // setSchedulerVersion and leaves the first provider in place.
    setSchedulerVersion(SCHEDULER_VERSION_IMMINENT_DISPATCH);
    _ascMoveEntityProvider = new ImminentAscMoveEntityProvider(_blockGkey);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isGrandModel() {
    return SCHEDULER_VERSION_GRAND_MODEL.equals(getOptionalProperty(SCHEDULER_VERSION_KEY));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGrandModel() {
    setSchedulerVersion(SCHEDULER_VERSION_GRAND_MODEL);
    _ascMoveEntityProvider = new GrandModelAscMoveEntityProvider(_blockGkey);
  }

  /**
   * Stores the scheduler version; it may only be set once.
   */
  private void setSchedulerVersion(String inValue) {
    // The check asks only whether a String is stored under the key, so calling setGrandModel after
    // setImminentDispatch, or either one twice, throws here.
    if ( containsOptionalProperty(SCHEDULER_VERSION_KEY, String.class) ) {
      throw new IllegalStateException("scheduler version has already been set");
    }

    setOptionalProperty(SCHEDULER_VERSION_KEY, inValue);
  }

  /**
   * Set to either the GrandModel or Imminent provider by {@link #setGrandModel()} or
   * {@link #setImminentDispatch()}; null until one of them has been called.
   */
  @Override
  public IAscMoveEntityProvider getAscMoveEntityProvider() { return _ascMoveEntityProvider; }
  private IAscMoveEntityProvider _ascMoveEntityProvider;

  //
  // -------------------------------------------------------------- IOptionalProperties
  //
  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T getOptionalProperty(String inKey) {
    // The unchecked cast lets the caller choose the result type; if the stored value has another
    // type, the ClassCastException is raised where the caller assigns it.
    return (T) _optionalProperties.getOptionalProperty(inKey);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
    _optionalProperties.setOptionalProperty(inKey, inValue);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
    return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
  }
  private final IOptionalProperties _optionalProperties;

  private final IAscConfigurationProvider _configurationProvider;


  /**
   * The key string differs from the constant's name, and any other code that reads the version
   * directly from the property bag must use "MODEL_VERSION".
   */
  private static final String SCHEDULER_VERSION_KEY = "MODEL_VERSION";
  /**
   * The possible value for the SCHEDULER_VERSION_KEY meaning the planning focused model.
   */
  private static final String SCHEDULER_VERSION_GRAND_MODEL = "SCHEDULER_VERSION_GRAND_MODEL";
  /**
   * The possible value for the SCHEDULER_VERSION_KEY meaning the imminent dispatch focused model.
   */
  private static final String SCHEDULER_VERSION_IMMINENT_DISPATCH = "SCHEDULER_VERSION_IMMINENT_DISPATCH";
}
