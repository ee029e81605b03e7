/*
 * Supplies per-visit penalty and ranking values that can be set one by one on top of the inherited
 * default calculator. Each setter stores its value in a dedicated MultiKeyMap, and the matching
 * getter looks it up with the same key. When nothing is stored, or a null was stored, the getter
 * returns the superclass result for the same arguments. Early, late and ranking values are keyed
 * by the visit and resource group pair, while unallocated penalties are keyed by the visit alone.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.control.portal.optimization.zup.calculators.DefaultAllocationPenaltyCalculator;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;

public class ZupTestAllocationPenaltyCalculator extends DefaultAllocationPenaltyCalculator {
	@Override
	public Number getEarlyAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
		// The lookup runs twice, once to test and once to return. Because a stored null counts as
		// unset, putting null brings back the inherited value.
		if ((null == _earlyAllocationPenaltyMap.get(inVisit, inResourceGroup))) {
			return super.getEarlyAllocationPenalty(inVisit,inResourceGroup);
		}
		return (Number) _earlyAllocationPenaltyMap.get(inVisit,inResourceGroup);
	}

	@Override
	public Number getLateAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
		if ((null == _lateAllocationPenaltyMap.get(inVisit, inResourceGroup))) {
			return super.getLateAllocationPenalty(inVisit,inResourceGroup);
		}
		return (Number) _lateAllocationPenaltyMap.get(inVisit,inResourceGroup);
	}

	@Override
	public Number getUnallocatedPenalty (IZupVisit inVisit) {
		// Unallocated penalties use a one-element MultiKey that wraps only the visit, so the
		// setter and the getter must build the key the same way for lookups to match.
		if ((null == _unallocatedPenaltyMap.get(new MultiKey(new Object[] {inVisit})))) {
			return super.getUnallocatedPenalty(inVisit);
		}
		return (Number) _unallocatedPenaltyMap.get(new MultiKey(new Object[] {inVisit}));
	}

	public void setEarlyAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup, Number inPenalty) {
		_earlyAllocationPenaltyMap.put(inVisit,inResourceGroup,inPenalty);
	}

	public void setLateAllocationPenalty(IZupVisit inVisit, IZupResourceGroup inResourceGroup, Number inPenalty) {
		_lateAllocationPenaltyMap.put(inVisit,inResourceGroup,inPenalty);
	}
	
	public void setUnallocatedPenalty(IZupVisit inVisit, Number inPenalty) {
		_unallocatedPenaltyMap.put(new MultiKey(new Object[] {inVisit}),inPenalty);
	}

	@Override
	public Number getPreferredResourceRanking (IZupVisit inVisit, IZupResourceGroup inResourceGroup) {
		if ((null == _resourceRankingMap.get(inVisit, inResourceGroup))) {
			return super.getPreferredResourceRanking(inVisit,inResourceGroup);
		}
		return (Number) _resourceRankingMap.get(inVisit,inResourceGroup);
	}

	public void setPreferredResourceRanking(IZupVisit inVisit, IZupResourceGroup inResourceGroup, Number inNumber) {
		_resourceRankingMap.put(inVisit, inResourceGroup,inNumber);
	}

	/**
	 * Each map starts empty, so every getter returns the inherited value until its setter is
	 * called.
	 */
	private MultiKeyMap _earlyAllocationPenaltyMap = new MultiKeyMap();
	private MultiKeyMap _lateAllocationPenaltyMap = new MultiKeyMap();
	private MultiKeyMap _unallocatedPenaltyMap = new MultiKeyMap();
	private MultiKeyMap _resourceRankingMap = new MultiKeyMap();
}
