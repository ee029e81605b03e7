package com.talbero.control.business.rgc.reader;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

/**
 * What the components of the RGC model reader share during one run: the track plan, the configuration, the model
 * being built, its waypoint factory and spatial cache, and named optional properties.
 */
public interface IRgcModelReaderContext extends IOptionalProperties {

   /** @return the gkey of the track plan the model is read for */
   Long getTrackPlanGkey();

   /** @return the configuration of the run */
   IRgcSchedulerConfigurationProvider getConfigProvider();

   /** @return the model being built */
   IRgcModelMutator getModel();

   /** @return the mediator of the model */
   RgcModelMediator getModelMediator();

   /** @return the waypoint factory of the model */
   IRgcWaypointFactory getWaypointFactory();

   /** @return the spatial cache of the run */
   IRgcSpatialCache getSpatialCache();

   /** @return the mutator of this context */
   IRgcModelReaderContextMutator getMutator();
}
