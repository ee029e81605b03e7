/*
 * Stands in for the che zone calculator in scheduler tests: the zone map is injected through
 * setCheZonesForTest and read back by getCheZoneMap, while the methods that would compute zones,
 * set the anchor line string or initialize do nothing; init, compare and getWorkersSortedByCheZone
 * pass straight to the parent.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizViolation;

import java.util.List;
import java.util.Map;

public class RgcCheZoneCalculatorForTest
		extends RgcCheZoneCalculator
{
	/**
	 * Stores the caller's map in the inherited field without copying it, so later changes to that
	 * map show through getCheZoneMap; a null argument makes getCheZoneMap return null.
	 */
	public void setCheZonesForTest(Map<IRgcWorker, List<Double>> inCheZoneMap)
	{
		_cheZoneMap = inCheZoneMap;
	}

	@Override
	public Map<IRgcWorker, List<Double>> getCheZoneMap()
	{
		return _cheZoneMap;
	}

	@Override
	public void computeCheZones()
	{

	}

	@Override
	public void setAnchorLineString()
	{

	}

	@Override
	public List<IRgcWorker> getWorkersSortedByCheZone()
			throws BizViolation
	{
		return super.getWorkersSortedByCheZone();
	}

	@Override
	public void init(final IRgcModel inModel,
					 final IRgcSchedulerConfigurationProvider inConfigProvider)
	{
		super.init(inModel, inConfigProvider);
	}

	@Override
	public void initialize()
	{

	}

	@Override
	public int compare(final IRgcWorker inWorkerA, final IRgcWorker inWorkerB)
	{
		return super.compare(inWorkerA, inWorkerB);
	}
}
