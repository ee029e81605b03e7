package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

/**
 * The order in which visits must happen.
 */
public interface IVisitPrecedenceCalculator extends IZupCalculator, IPrecedenceTree<IZupVisit>
{
}
