/*
 * Returns minimum and maximum global supply for each period and resource group, resolved in three
 * steps. It first takes a value set for that exact pair, then a single value set for all pairs,
 * and finally the inherited default. The overloaded setters fill the first two levels
 * independently, and a stored null at either level counts as unset.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.calculators.DefaultGlobalSupplyCalculator;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

import org.apache.commons.collections.map.MultiKeyMap;

public class ZupTestGlobalSupplyCalculator extends DefaultGlobalSupplyCalculator {

	@Override
	public Number getMinGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup) {
		// For example, after setMinGlobalSupply(3) and setMinGlobalSupply(p, g, 1), the pair (p,
		// g) yields 1 and any other pair yields 3. With neither set, the superclass decides.
		if ((null == _minSupplyMap.get(inPeriod, inResourceGroup))) {
			if (null == _minGlobalSupply) {
				return super.getMinGlobalSupply(inPeriod, inResourceGroup);
			} else {
				return _minGlobalSupply;
			}
		}
		return (Number) _minSupplyMap.get(inPeriod, inResourceGroup);
	}

	@Override
	public Number getMaxGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup) {
		if ((null == _maxSupplyMap.get(inPeriod, inResourceGroup))) {
			if (null == _maxGlobalSupply) {
				return super.getMaxGlobalSupply(inPeriod, inResourceGroup);
			} else {
				return _maxGlobalSupply;
			}
		}
		return (Number) _maxSupplyMap.get(inPeriod, inResourceGroup);
	}

	public void setMinGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup, Number inMinGlobalSupply) {
		_minSupplyMap.put(inPeriod, inResourceGroup, inMinGlobalSupply);
	}

	public void setMaxGlobalSupply(IZupPeriod inPeriod, IZupResourceGroup inResourceGroup, Number inMaxGlobalSupply) {
		_maxSupplyMap.put(inPeriod, inResourceGroup, inMaxGlobalSupply);
	}

	public void setMinGlobalSupply(Number inMinGlobalSupply) {
		_minGlobalSupply = inMinGlobalSupply;
	}

	public void setMaxGlobalSupply(Number inMaxGlobalSupply) {
		_maxGlobalSupply = inMaxGlobalSupply;
	}

	/**
	 * Null until the no-pair setter is called; assigning null again brings back the inherited
	 * default.
	 */
	private Number _minGlobalSupply;
	private Number _maxGlobalSupply;
	private MultiKeyMap _minSupplyMap = new MultiKeyMap();
	private MultiKeyMap _maxSupplyMap = new MultiKeyMap();
}
