/*
 * Single-container move test data that disables the inherited reset, CHE-state reset and
 * unit-initialisation steps by throwing. Its discharge setup corrects the carry work instruction
 * on the carrying CHE and manually dispatches that CHE laden. A later laden dispatch attempt can
 * then be made for the same CHE.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.aht.AhtTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

public class BaseTcmSingleCntrMoveTestData extends  BaseSingleCntrMoveTestData {


	/**
	 * Fails fast with UnsupportedOperationException so callers cannot fall back on the inherited
	 * reset behaviour.
	 */
	@Override
	protected void resetImpl() throws BizViolation {
		throw new UnsupportedOperationException("DO NOT USE THIS !");		
	}

	@Override
	public void resetCheStates() throws BizViolation {
		throw new UnsupportedOperationException("DO NOT USE THIS !");		
	}

	@Override
	public void initUnits() throws BizViolation {
		throw new UnsupportedOperationException("DO NOT USE THIS !");		
	}
	
	public void setUpDischarge() throws BizViolation {
		// The CHE's last known position is reset first, so the correction below starts from no
		// prior location.
		ControlTestUtils.resetCheLastKnownLocPos(getCarryChe());
		// UNKNOWN carry position and ANY door direction keep the correction from depending on
		// where the container sits on the ITV.
		getControlDispatcher().correctWiOnItv(getCarryChe(), getCarryWi(), CarryPositionEnum.UNKNOWN, DoorDirectionEnum.ANY);
		WorkAssignment wa = getControlDispatcher().manuallyDispatchLadenItv(getCarryChe());
		// The gkey of the manual dispatch's work assignment is kept in the inherited _carryWaGkey
		// field.
		_carryWaGkey = wa.getWorkassignmentGkey(); 
	}
	
	public WorkAssignment attemptLadenDispatch() throws BizViolation {
		return getControlDispatcher().attemptLadenItvDispatch(getCarryChe());
	}
	
	private AhtTasks _agvTasks = new AgvTasks();

	

}
