package com.talbero.control.portal.optimization.zup.calculators;

import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

/**
 * Pairs the visits that must happen together.
 */
public interface IVisitCoincidenceCalculator extends IZupCalculator, IPairRelationship<IZupVisit>
{
}
