/*
 * Abstract base for RTG condition checks built around one carry CHE, which is fixed at
 * construction; subclasses supply the transfer-point position of the move and the truck check for
 * it.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRtgConditionCheck {
   private final Che _carryChe;

   public AbstractRtgConditionCheck(@NotNull Che inCarryChe) {
      _carryChe = inCarryChe;
   }

   @NotNull
   protected Che getCarryChe() {
      return _carryChe;
   }

   abstract LocPosition getMoveTpLocPosition();

   /**
    * Subclasses take the assigned position and the position at the transfer point, and find and
    * check the truck for the move.
    */
   abstract void findAndValidateTruckForMove(LocPosition inAssignedLocPos, LocPosition inAtTpLocPos);
}
