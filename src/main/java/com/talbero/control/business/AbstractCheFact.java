/*
 * Supplies default behaviour for a CHE fact built on one hook, getChe(), which returns null here
 * and which subclasses override. Most methods test that hook first and answer with a neutral value
 * (null, false, an empty list or UNKNOWN) when there is no CHE. Otherwise they read the CHE
 * directly, or they look up the "controlFinder" bean through Roastery to query its work assignment
 * and work instructions. A BizViolation from the finder in getActiveWorkAssignment goes to the
 * thread's message collector instead of being thrown.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.ICheFact;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.unit.LengthUnit;
import com.talbero.framework.util.unit.UnitUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCheFact implements ICheFact {

	@Override
	public WorkAssignment getActiveWorkAssignment() {
		// Stays null when there is no CHE, and also when the finder raises a BizViolation.
		WorkAssignment wa = null;

		if (getChe() != null) {
			try {
				IControlFinder controlFinderPea = (IControlFinder)Roastery.getBean("controlFinder");
				wa = controlFinderPea.findActiveWorkAssignmentForChe(getChe());
			} catch (BizViolation inViolation) {
				// The violation is recorded rather than rethrown, so a caller sees only a null
				// result and has to check the thread's messages to tell a failure from "no
				// assignment".
				ContextHelper.getThreadMessageCollector().appendMessage(inViolation);
			}
		}

		return wa;
	}

	@Override
	public List<WorkInstruction> getWiDispatchedToChe() {
		// Starts as an empty list so that a missing CHE yields an empty list rather than null;
		// when a CHE exists, the finder's result replaces it.
		List<WorkInstruction> wiDispatchedToChe = new ArrayList<WorkInstruction>();
		if (getChe() != null) {
			IControlFinder controlFinderPea = (IControlFinder)Roastery.getBean("controlFinder");
			wiDispatchedToChe = controlFinderPea.findActiveInProgressWisDispatchedToItvOrChe(getChe());
		}
		return wiDispatchedToChe;
	}

	/**
	 * Finds the work instructions carried by this ITV or CHE.
	 *
	 * @return - the work instructions carried by the CHE, an empty list if there is no CHE
	 */
	@Override
    public List<WorkInstruction> findWiCarriedByItvOrChe() {
		List<WorkInstruction> wiCarriedByChe = new ArrayList<WorkInstruction>();
		if (getChe() != null) {
			IControlFinder controlFinderPea = (IControlFinder)Roastery.getBean("controlFinder");
			wiCarriedByChe = controlFinderPea.findWorkInstructionsCarriedByItvOrChe(getChe());
		}
		return wiCarriedByChe;
	}

	/**
	 * Checks if this ITV or CHE carries any work instruction.
	 *
	 * @return - true if a work instruction is carried, false otherwise or if there is no CHE
	 */
	@Override
    public boolean isWiCarriedByItvOrChe() {
		if (getChe() != null) {
			IControlFinder controlFinderPea = (IControlFinder)Roastery.getBean("controlFinder");
			return controlFinderPea.isWorkInstructionCarriedByItvOrChe(getChe());
		}
		return false;
	}

	@Override
	public boolean isCheOnline() {
		// getCheStatusEnum is not defined here; the CHE counts as online only when that value is
		// one of the statuses ControlUtils lists as online.
		return ControlUtils.getOnlineCheStatusEnums().contains(getCheStatusEnum());
	}

	@Override
	public BatteryStateEnum getCheBatteryState() {
		if(getChe() != null){
			return getChe().getCheEnergyStateEnum();
		}
		
		// UNKNOWN is used only when there is no CHE; a CHE's own energy state is returned
		// unchanged.
		return BatteryStateEnum.UNKNOWN;
	}

	@Override
	public boolean isBatteryCritical() {
		if (getChe() != null) {
			// Only RED counts as critical; YELLOW is reported separately by isBatteryYelow.
			return BatteryStateEnum.RED.equals(getCheBatteryState());
		} else {
			return false;
		}
	}

	@Override
	public Long getCheId() {
		if(getChe() != null){
			return getChe().getCheId();
		}
		return null;
	}

	@Override
	public Long getCheGkey() {
		if(getChe() != null){
			return getChe().getCheGkey();
		}
		return null;
	}

	/**
	 * Gets the Che; subclasses override this, the default has none.
	 * @return the Che, or null
	 */
	protected Che getChe(){
		// Because this default returns null, every method guarded by getChe() gives its no-CHE
		// answer unless a subclass overrides it.
		return null;
	}
	
	@Override
	public boolean isAgvLaden() {
		// The laden check runs only after the fact has been confirmed to be both an ITV and
		// automated.
		return isItv() && isAutomatedChe() && ControlUtils.isTheCheLaden(getChe());
	}

	@Override
	public boolean isBatteryYelow() {
		if (getChe() != null) {
			return BatteryStateEnum.YELLOW == getChe().getCheEnergyStateEnum();
		} else {
			return false;
		}
	}

	@Override
	public boolean isCheCharging() {
		if (getChe() != null) {
			// A null charging flag gives false.
			return Boolean.TRUE == getChe().getCheIsCharging();
		} else {
			return false;
		}
	}

	@Override
	public Long getCheMaximumHeightMm() {
		Che che = getChe();
		if (che == null) {
			return null;
		}
		// The stored height is in centimetres and is converted to millimetres, so 250 cm becomes
		// 2500 mm; a missing height stays null.
		Long value = che.getCheMaximumHeight();
		if (value != null) {
			value = (long) UnitUtils.convertTo(value.longValue(), LengthUnit.CENTIMETERS, LengthUnit.MILLIMETERS);
		}
		return value;
	}
}
