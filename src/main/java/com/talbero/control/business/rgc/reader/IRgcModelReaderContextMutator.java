package com.talbero.control.business.rgc.reader;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;

/**
 * Sets the values of an RGC model reader context.
 */
public interface IRgcModelReaderContextMutator extends IRgcModelReaderContext {

   /** Sets the waypoint factory of the model. */
   void setWaypointFactory(IRgcWaypointFactory inWaypointFactory);

   /** Sets the model being built. */
   void setModel(IRgcModelMutator inModel);

   /** Sets the mediator of the model. */
   void setModelMediator(RgcModelMediator inRgcModelMediator);
}
