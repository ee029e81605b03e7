package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.zup.calculators.IVisitPrecedenceCalculator;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

/**
 * Precedence is whatever has been added to the inherited tree. init takes nothing from the model
 * or the configuration.
 */
public class ZupTestVisitPrecedenceCalculator extends BasicPrecedenceTree<IZupVisit> implements IVisitPrecedenceCalculator {

	@Override
	public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {
	}
}
