/*
 * Base for the AGV workflow task handlers. It accepts only the CHE kinds in
 * Che.AGV_AUTOTRUCK_CHE_KINDS and gives subclasses the delegate that does the actual event
 * processing.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.framework.business.Roastery;

import org.jetbrains.annotations.NotNull;

public class AbstractAgvTaskHandler extends AbstractTaskHandler {

	/**
	 * Looked up once from the bean registry on first use, unless a delegate was set beforehand.
	 */
	private IAgvTaskDelegate _agvTaskDelegate;

	@Override
	protected boolean isSupportedCheKind(CheKindEnum inCheKindEnum) {
		return Che.AGV_AUTOTRUCK_CHE_KINDS.contains(inCheKindEnum);
	}

	@NotNull
	public IAgvTaskDelegate getAgvTaskDelegate() {
		if (_agvTaskDelegate == null) {
			_agvTaskDelegate = (IAgvTaskDelegate)Roastery.getBean("agvTasks");
		}
		return _agvTaskDelegate;
	}

	public void setAgvTaskDelegate(@NotNull IAgvTaskDelegate inAgvTaskDelegate) {
		_agvTaskDelegate = inAgvTaskDelegate;
	}

}
