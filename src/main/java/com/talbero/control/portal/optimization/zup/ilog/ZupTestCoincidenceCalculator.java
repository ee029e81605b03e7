/*
 * Presents the inherited table pair relationship over visits as a visit coincidence calculator.
 * Its init reads neither the model nor the configuration provider and changes no state, leaving
 * whatever the inherited table holds.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.calculators.IVisitCoincidenceCalculator;
import com.talbero.control.portal.optimization.zup.calculators.TablePairRelationship;
import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;

public class ZupTestCoincidenceCalculator extends TablePairRelationship<IZupVisit> implements IVisitCoincidenceCalculator {

	@Override
	public void init(IZupModel inModel, IZupConfigurationProvider inConfigProvider) {

	}
}
