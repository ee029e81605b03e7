package com.talbero.control.portal;

import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.List;

/**
 * What the dispatch rules ask about one CHE.
 */
public interface ICheFact {

	/**
	 * @return the active work assignment
	 */
	WorkAssignment getActiveWorkAssignment();

	/**
	 * @return the work instruction dispatched to CHE
	 */
	List<WorkInstruction> getWiDispatchedToChe();

	/**
	 * @return the work instructions carried by the ITV or CHE
	 */
	List<WorkInstruction> findWiCarriedByItvOrChe();

	/**
	 * @return whether the work instruction carried by ITV or CHE
	 */
	boolean isWiCarriedByItvOrChe();

	/**
	 * @return whether the CHE online
	 */
	boolean isCheOnline();

	/**
	 * @return the CHE battery state
	 */
	BatteryStateEnum getCheBatteryState();

	/**
	 * @return whether the battery critical
	 */
	boolean isBatteryCritical();

	/**
	 * @return the CHE id
	 */
	Long getCheId();

	/**
	 * @return the CHE gkey
	 */
	Long getCheGkey();

	/**
	 * @return whether the AGV laden
	 */
	boolean isAgvLaden();

	/**
	 * @return whether the battery yelow
	 */
	boolean isBatteryYelow();

	/**
	 * @return whether the CHE charging
	 */
	boolean isCheCharging();

	/**
	 * @return the CHE maximum height (mm)
	 */
	Long getCheMaximumHeightMm();

	/**
	 * @return whether the ITV
	 */
	boolean isItv();

	/**
	 * @return the CHE status enum
	 */
	CheStatusEnum getCheStatusEnum();

	/**
	 * @return the CHE short name
	 */
	String getCheShortName();

	/**
	 * @return the CHE kind enum
	 */
	CheKindEnum getCheKindEnum();

	/**
	 * @return whether the automated CHE
	 */
	boolean isAutomatedChe();

	/**
	 * @return whether the automated yard crane
	 */
	boolean isAutomatedYardCrane();

	/**
	 * @return whether the automated ITV
	 */
	boolean isAutomatedItv();

	/**
	 * @return whether the AGV or auto truck
	 */
	boolean isAgvOrAutoTruck();

	/**
	 * @return the CHE maximum weight (kg)
	 */
	Double getCheMaximumWeightInKg();

	/**
	 * @return the AGV lift capacity (kg)
	 */
	Double getAgvLiftCapacityInKg();

	/**
	 * @return the CHE lift operational status enum
	 */
	CheLiftOperationalStatusEnum getCheLiftOperationalStatusEnum();

	/**
	 * @return the CHE's allowance for the weight difference of twins (kg)
	 */
	Double getCheTwinDiffWgtAllowanceInKg();

	/**
	 * @return the CHE job step state enum
	 */
	CheJobStepStateEnum getCheJobStepStateEnum();

	/**
	 * @return the CHE last known loc pos
	 */
	LocPosition getCheLastKnownLocPos();

	/**
	 * @return the CHE last known bin block
	 */
	AbstractBin getCheLastKnownBinBlock();

	/**
	 * @return the weight limit for CHE
	 */
	Double getWeightLimitForChe(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum);

	/**
	 * @return whether the weight within limit
	 */
	boolean isWeightWithinLimit(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum);

	/**
	 * @return whether does automated yard crane gantry over men working stack
	 */
	boolean doesAycGantryOverMenWorkingStack(IWorkInstructionFact inWorkInstructionFact);

	/**
	 * @return the field value
	 */
	Object getFieldValue(MetafieldId inMetafieldId);

}
