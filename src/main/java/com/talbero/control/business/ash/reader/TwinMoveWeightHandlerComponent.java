/*
 * Validates twin moves in a snapshot against weight limits for ASH equipment. The handler bean is
 * fetched by name from Roastery on each call rather than kept in a field, and a subclass that
 * overrides getTwinMoveWeightHandler replaces it.
 */
package com.talbero.control.business.ash.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.agv.IAhtTwinMoveWeightLimitHandler;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.business.Roastery;

import org.jetbrains.annotations.NotNull;

public class TwinMoveWeightHandlerComponent implements ITwinMoveWeightHandlerComponent {
	@Override
	public void runTwinMoveWeightHandler(@NotNull AhtProblemSnapshot inAhtProblemSnapshot) {
		getTwinMoveWeightHandler().validate(inAhtProblemSnapshot, CheKindEnum.ASH);
	}

	@Override
	public IAhtTwinMoveWeightLimitHandler getTwinMoveWeightHandler() {
		return (IAhtTwinMoveWeightLimitHandler) Roastery.getBean("ahtTwinMoveWeightLimitHandler");
	}
}
