package com.talbero.control.business.rgc.reader;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import org.jetbrains.annotations.NotNull;

/**
 * The model reader context is a simple data structure which allows storage of simple values discovered as objects such as
 * the configuration are read by the model readers.  The values placed into the context include:
 *
 *    <ul>
 *       <li>{@link IRgcSchedulerConfigurationProvider}</li>
 *       <li>Optional properties which can be set or retrieved by the model reader classes.</li>
 *       <li>Reference to the {@link IRgcModelMutator}</li>
 *       <li>{@link RgcModelMediator}</li>
 *       <li>{@link IRgcWaypointFactory}</li>
 *       <li>{@link IRgcSpatialCache}</li>
 *    </ul>
 *
 */
public class RgcModelReaderContext implements IRgcModelReaderContextMutator {

   /**
    * The optional properties and spatial cache start empty for each context. The model, mediator
    * and waypoint factory stay null until their setters are called.
    */
   public RgcModelReaderContext(Long inTrackPlanGkey, IRgcSchedulerConfigurationProvider inConfigProvider) {
      _trackPlanGkey = inTrackPlanGkey;
      _optionalProperties = new BasicOptionalProperties();
      _configurationProvider = inConfigProvider;
      _spatialCache = new BasicRgcSpatialCache();
   }

   @Override
   @NotNull
   public Long getTrackPlanGkey() {
      return _trackPlanGkey;
   }

   @Override
   public IRgcSchedulerConfigurationProvider getConfigProvider() {
      return _configurationProvider;
   }

   @Override
   public IRgcModelMutator getModel() {
      // Returns null until setModel has been called.
      return _model;
   }

   @Override
   public RgcModelMediator getModelMediator() {
      return _rgcModelMediator;
   }

   @Override
   public IRgcWaypointFactory getWaypointFactory() {
      return _waypointFactory;
   }

   @Override
   @NotNull
   public IRgcSpatialCache getSpatialCache() {
      return _spatialCache;
   }

   @Override
   public IRgcModelReaderContextMutator getMutator() {
      // The context is its own mutator, so changes made through the mutator are seen by every
      // reader of this context.
      return this;
   }

   /**
    * Retrieve the specified optional property from the context.  This expects the caller to know the type of data in advance, so
    * that when a request is made for the given inKey we return the proper type.
    *
    * @param inKey the key to lookup the property.
    * @param <T>   the type of property expected to be returned, which is resolved implicitly from the caller's assignment.
    *              You may also use containsOptionalProperty() to determine if the property exists before attempting to read this.
    * @return the value of the property defined by inKey.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getOptionalProperty(String inKey) {
      // Because of erasure the cast is not checked here. A wrong T fails with a ClassCastException
      // where the caller assigns the result.
      return (T) _optionalProperties.getOptionalProperty(inKey);
   }

   @Override
   public void setWaypointFactory(IRgcWaypointFactory inWaypointFactory) {
      this._waypointFactory = inWaypointFactory;
   }

   @Override
   public void setModel(IRgcModelMutator inModel) {
      this._model = inModel;
   }

   @Override
   public void setModelMediator(RgcModelMediator inRgcModelMediator) {
      this._rgcModelMediator = inRgcModelMediator;
   }

   @Override
   public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
      _optionalProperties.setOptionalProperty(inKey, inValue);
   }

   @Override
   public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
      // Call this with the expected class before reading, so that getOptionalProperty is not cast
      // to the wrong type.
      return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
   }

   ////////////////////////////////////////////////////////////////////////////
   // Members:
   ////////////////////////////////////////////////////////////////////////////

   private final Long _trackPlanGkey;
   private final IRgcSchedulerConfigurationProvider _configurationProvider;
   private final IOptionalProperties _optionalProperties;
   private IRgcModelMutator _model;
   private IRgcWaypointFactory _waypointFactory;
   private RgcModelMediator _rgcModelMediator;
   private final IRgcSpatialCache _spatialCache;
}
