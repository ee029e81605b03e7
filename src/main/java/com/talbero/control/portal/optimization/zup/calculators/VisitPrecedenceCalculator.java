/*
 * Orders consecutive visits, in the model's visit order, whose preferred resource group reports
 * isQc. When two such visits have moves with the same PointOfWork property, it adds a precedence
 * relation from the earlier visit to the later one.
 */
package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

import org.apache.log4j.Logger;

public class VisitPrecedenceCalculator extends BasicPrecedenceTree<IZupVisit> implements IVisitPrecedenceCalculator {
  @Override
  public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
    IZupVisit previousVisit = null;

    for (IZupVisit visit : inModel.getVisits()) {
      if (!visit.getPreferredResourceGroup().isQc()) {
        continue;
      }
      if (previousVisit == null) {
        previousVisit = visit;
        continue;
      }

      IZupMove move = visit.getMove();
      IZupMove previousMove = previousVisit.getMove();
      // The property is looked up under PointOfWork's simple class name. A null value on the
      // current move adds no relation, and a non-null value is compared with equals against the
      // previous move's value. For such visits A, B, C on one point of work, this adds A before B
      // and B before C, a chain.
      if (move.getOptionalProperty(PointOfWork.class.getSimpleName()) != null &&
              move.getOptionalProperty(PointOfWork.class.getSimpleName()).equals(previousMove.getOptionalProperty(PointOfWork.class.getSimpleName()))) {

        addPrecedenceRelation(previousVisit, visit);

        LOGGER.debug(previousVisit.getNameKey() + " has precedence relation with " + visit.getNameKey());
      }

      previousVisit = visit;
    }
  }

  private final static Logger LOGGER = Logger.getLogger(VisitPrecedenceCalculator.class);
}
