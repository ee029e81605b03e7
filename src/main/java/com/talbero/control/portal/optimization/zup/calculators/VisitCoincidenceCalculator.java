/*
 * Pairs AGV visits that follow one another in the model's visit order and share an equal move,
 * recording each pair symmetrically through TablePairRelationship.
 */
package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

import org.apache.log4j.Logger;

public class VisitCoincidenceCalculator extends TablePairRelationship<IZupVisit> implements IVisitCoincidenceCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
    IZupVisit previousVisit = null;

    // Visits whose preferred group is not AGV are skipped without resetting previousVisit, so only
    // neighbours in the AGV-only order are compared. For AGV visits A, B, C with moves m1, m1, m2,
    // only A and B are paired, and A is never checked against C.
    for (IZupVisit visit : inModel.getVisits()) {
      if (!visit.getPreferredResourceGroup().isAgv()) {
        continue;
      }
      if (previousVisit == null) {
        previousVisit = visit;
        continue;
      }

      IZupMove move = visit.getMove();
      IZupMove previousMove = previousVisit.getMove();
      if (move.equals(previousMove)) {
        addPair(previousVisit, visit);

        LOGGER.debug(previousVisit.getNameKey() + " has coincidence relation with " + visit.getNameKey());
      }

      previousVisit = visit;
    }
  }

  private final static Logger LOGGER = Logger.getLogger(VisitCoincidenceCalculator.class);
}
