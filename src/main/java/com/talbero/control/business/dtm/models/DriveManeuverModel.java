/*
 * Supplies the maneuver part of an AGV drive time by delegating to an injected maneuver provider.
 * The worker must be an AhtWorker, and the result is zero when no provider has been set. It has no
 * drive data provider of its own.
 */
package com.talbero.control.business.dtm.models;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IManeuverProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Estimates AGV drive time due to AGV driving maneuvers, as reported by the maneuver provider.
 */
public class DriveManeuverModel implements IDriveModel {

   public static final String BEAN_ID = "driveManeuverModel";

   /**
    * Package-private field, filled through setManeuverProvider, that stays null until something
    * injects it.
    */
   IManeuverProvider _maneuverProvider;

   @Override
   public Double getDriveTime(IWorker inAgv, IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
			      CheJobStepStateEnum inJobStepState, Date inTimeAtOrig, Date inTimeAtDest)
         throws BizViolation {

      Double driveTime = 0.0d;
      // Only AhtWorker instances get past this check. The waypoints and job step state are passed
      // through unchecked, and neither date is used.
      if (!(inAgv instanceof AhtWorker)) {
         throw new IllegalStateException("Maneuvers not implemented for che type " + inAgv.getClass().getName());
      }

      // A missing provider is not an error here: the maneuver time then counts as 0.0 rather than
      // failing the request.
      driveTime = _maneuverProvider != null ?
                  _maneuverProvider.getManeuverTime(inAgv, inWpOrig, inWpDest, inJobStepState) :
                  0.0d;

      return driveTime;
   }


   @NotNull
   public IManeuverProvider getManeuverProvider() {
      return _maneuverProvider;
   }


   public void setManeuverProvider(@NotNull final IManeuverProvider inManeuverProvider) {
      _maneuverProvider = inManeuverProvider;
   }

   @Override
   @NotNull
   public IDriveDataProvider getDriveDataProvider() {
      return null;
   }
}
