package com.talbero.control.business.qc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Return a list of common QC ECS positions.
 *
 * Examples of positions are
 * Platform slots and Transfer point – obtained by looking at the platform and transfer zone blocks of the QC.
 * Apron positions – obtained from the apron logical block.
 * Lift modes and trolley position – are hardcoded.
 *
 */
public class CraneEciPositionHelper {

	private CraneEciPositionHelper(){
	}
	
	/**
	 * Obtain the ECS position to Eci QC position map
	 * @param inQcName the unique name of the Quay Crane
	 * @param inIncludeNonBinPositons when true, the main and portal trolley positions are included as well
	 * @return the ECS position to Eci QC position map
	 */	
	public static Map<String, EciQcPosition> getEcsEciQcPositionMap(String inQcName,  boolean inIncludeNonBinPositons) {

		// Keyed by the formatted ECS string. Two positions that format to the same string keep
		// only the one put last.
		Map<String, EciQcPosition> ecsEciPositionMap = new HashMap<String, EciQcPosition>();
		
		//Get all Eci QC positions for this QC
		List<EciQcPosition> eciQcPositions = new ArrayList<EciQcPosition>();
		// Sources are added in order: platform, transfer zone, apron, then trolley. On a duplicate
		// key the later source replaces the earlier one in the map.
		eciQcPositions.addAll(CraneEciPositionHelper.getQcPlatformPositions(inQcName));
		eciQcPositions.addAll(CraneEciPositionHelper.getQcTransferPointPositions(inQcName));
		eciQcPositions.addAll(CraneEciPositionHelper.getApronPositions(inQcName));
		
		//Trolley positions have no backing bin and are only added on request
		if(inIncludeNonBinPositons){
			eciQcPositions.addAll(CraneEciPositionHelper.getMainTrolleyPositions(inQcName));
			eciQcPositions.addAll(CraneEciPositionHelper.getPortalTrolleyPositions(inQcName));
		}

		//For each Eci QC position convert it to an Eci position and obtain the appropriate ECS value
		for(EciQcPosition eciQcPosition : eciQcPositions){

			EciPosition eciPosition = convertToEciPosition(eciQcPosition);
			if(eciPosition!=null) {
				
				
				String ecsSerializedValue = eciPosition.getFormattedPosition();
				
				// A position the transformer cannot format is dropped and never reaches the map.
				if (ecsSerializedValue == null) {
					LOGGER.debug("Null ECS position returned by transformer for EciQcPosition[" + eciQcPosition + "]. Skipping position.");
					continue;
				}
				
				// If the transformer returned a generic ECS position that does not qualify with the QC make sure the EciQcPosition doesn't have a position bin before moving forward
				if(!ecsSerializedValue.contains(inQcName) && eciQcPosition.getLocPosition() != null && !eciQcPosition.getLocPosition().isApron()){
					LOGGER.debug("Generic ECS position [" + ecsSerializedValue + "] returned for EciQcPosition[" + eciQcPosition + "]. Skipping position.");
					continue;
				}							
				// This sets the ECS value on the EciQcPosition objects built above, so callers see
				// it on the map values.
				eciQcPosition.setEcsPosition(ecsSerializedValue);

				// Set the spreader orientation and crane lift mode from the Eci position
				SpreaderOrientation spreaderOrientation = eciPosition.getQcSpreaderOrientation();
				// The orientation and lift mode are overwritten only when the EciPosition supplies
				// an orientation. Otherwise both keep the values set when the EciQcPosition was
				// built.
				if (spreaderOrientation != null) {
					eciQcPosition.setQcSpreaderOrientation(spreaderOrientation);

					EciCraneLiftMode eciCraneLiftMode = getEciLiftMode(spreaderOrientation);
					if (eciCraneLiftMode != null) {
						eciQcPosition.setEciCraneLiftMode(eciCraneLiftMode);
					}
				}
				// End setting EciQcPosition crane lift mode
				
				
				ecsEciPositionMap.put(ecsSerializedValue, eciQcPosition);
			}else{
				
				LOGGER.warn("The ECS position[" + eciPosition + "] returned is not an instance of value source. " +
						eciQcPosition + ". Skipping position.");
			}
		}

		return ecsEciPositionMap;
	}
	
	/**
	 * Return the main trolley position values
	 * @param inQcName Quay Crane ID name
	 * @return the main trolley position values
	 */
	public static List<EciQcPosition> getMainTrolleyPositions(@NotNull String inQcName){
		List<EciQcPosition> mainTrolleyPositions = new ArrayList<EciQcPosition>();
		// These are the nine combinations of three hoist and three spreader positions, all on the
		// MAIN trolley.
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.WATERSIDE, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.WATERSIDE, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.WATERSIDE, SpreaderOrientation.SpreaderPositionEnum.CENTER));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.LANDSIDE, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.LANDSIDE, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.LANDSIDE, SpreaderOrientation.SpreaderPositionEnum.CENTER));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD));
		mainTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.MAIN, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.CENTER));

		return mainTrolleyPositions;
	}

	/**
	 * Return the portal trolley position values
	 * @param inQcName Quay Crane ID name
	 * @return the portal trolley position values
	 */
	public static List<EciQcPosition> getPortalTrolleyPositions(@NotNull String inQcName){
		List<EciQcPosition> portalTrolleyPositions = new ArrayList<EciQcPosition>();
		// Hoist is always CENTER on the portal trolley, so getEciLiftMode yields only SINGLE or
		// TWIN here.
		portalTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.PORTAL, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD));
		portalTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.PORTAL, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD));
		portalTrolleyPositions.add(new EciQcPosition(inQcName, EciPosType.QCSPREADER, EciCraneTrolleyType.PORTAL, SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.CENTER));

		return portalTrolleyPositions;
	}

	/**
	 * Get the Eci lift mode for the specified {@link SpreaderOrientation}
	 * @param inSpreaderOrientation the {@link SpreaderOrientation}
	 * @return the Eci lift mode
	 */
	private static EciCraneLiftMode getEciLiftMode(@NotNull SpreaderOrientation inSpreaderOrientation) {
		
		SpreaderOrientation.HoistPositionEnum inHoistPosition = inSpreaderOrientation.getHoistPosition();
		SpreaderOrientation.SpreaderPositionEnum inSpreaderPosition = inSpreaderOrientation.getSpreaderPosition();
		
		EciCraneLiftMode craneLiftMode;
		// The order of the tests matters. A CENTER hoist with any other spreader value, including
		// UNKNOWN or null, gives TWIN. A CENTER spreader with any non-CENTER hoist gives TANDEM.
		// Only the QUAD branch checks both values.
		if(SpreaderOrientation.HoistPositionEnum.CENTER.equals(inHoistPosition) && SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(inSpreaderPosition)){
			craneLiftMode = EciCraneLiftMode.SINGLE;
		}else if(SpreaderOrientation.HoistPositionEnum.CENTER.equals(inHoistPosition)){
			craneLiftMode = EciCraneLiftMode.TWIN;
		}else if(SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(inSpreaderPosition)){
			craneLiftMode = EciCraneLiftMode.TANDEM;
		}else if ((SpreaderOrientation.HoistPositionEnum.LANDSIDE.equals(inHoistPosition) || SpreaderOrientation.HoistPositionEnum.WATERSIDE.equals(inHoistPosition)) && (SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPosition) || SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPosition)) ){
			craneLiftMode = EciCraneLiftMode.QUAD;
		}else{
			// For example, a WATERSIDE hoist with an UNKNOWN spreader, or an UNKNOWN hoist with a
			// bollard spreader, gives no lift mode.
			craneLiftMode = null;
		}
		
		return craneLiftMode;
	}

	/**
	 * Convert the {@link EciQcPosition} into an {@link EciPosition} to pass on to transformer
	 * @param inEciQcPosition the {@link EciQcPosition} to be converted
	 * @return the {@link EciPosition}
	 */
	private static EciPosition convertToEciPosition(EciQcPosition inEciQcPosition) {
		
		LocPosition locPosition = inEciQcPosition.getLocPosition();
		// Set default values
		EciPosType posType = inEciQcPosition.getEciPosType();
		// Carry position and door direction are always passed as UNKNOWN.
		CarryPositionEnum carryPositionEnum = CarryPositionEnum.UNKNOWN;
		DoorDirectionEnum doorDirectionEnum = DoorDirectionEnum.UNKNOWN;
		// A position without a basic length is formatted as a 20.
		EquipBasicLengthEnum basicLength = (inEciQcPosition.getEquipBasicLengthEnum() != null) ? inEciQcPosition.getEquipBasicLengthEnum() : EquipBasicLengthEnum.BASIC20;
		
		// When a bin is present, the trolley type is passed as UNKNOWN. When there is none, the
		// stored trolley type and orientation are all the transformer has.
		if(locPosition != null) {
			return new EciPosition(ContextHelper.getThreadUserContext(), posType, inEciQcPosition.getLocPosition(),
					basicLength, inEciQcPosition.getQcName(), EciCraneTrolleyType.UNKNOWN, inEciQcPosition.getQcSpreaderOrientation(), 
					carryPositionEnum, doorDirectionEnum);
		}
		
		EciCraneTrolleyType trolleyType = inEciQcPosition.getEciCraneTrolleyType();
		SpreaderOrientation spreaderOrientation = inEciQcPosition.getQcSpreaderOrientation();
		LOGGER.debug("Creating an EciPosition without a backing bin for " + inEciQcPosition);
		return new EciPosition(ContextHelper.getThreadUserContext(), posType, null, basicLength, 
				inEciQcPosition.getQcName(), trolleyType, spreaderOrientation, carryPositionEnum, doorDirectionEnum);
	}

	/**
	 * Gets the {@link SpreaderOrientation} from the specified {@link LocPosition}, using the first letter of the
	 * row name for the hoist position and of the column name for the spreader position.
	 * @param inLocPosition the position, only QC platform positions yield a known orientation
	 * @param inUnitLength the basic length deciding between the standard and alternate bin names
	 * @return the {@link SpreaderOrientation}
	 */
	private static SpreaderOrientation getSpreaderOrientationForLocPosition(LocPosition inLocPosition, EquipBasicLengthEnum inUnitLength) {
		// Outside a QC platform YardStack, both parts stay null rather than UNKNOWN. That is the
		// case for transfer zone positions.
		SpreaderOrientation.SpreaderPositionEnum spreaderPosition = null;
		SpreaderOrientation.HoistPositionEnum hoistPosition = null;
		if (inLocPosition != null && inLocPosition.isQcPlatformPosition()) {
			AbstractBin bin = inLocPosition.getPosBin();
			if (bin != null && AbstractBin.isBinInstanceOf(bin, YardStack.class))  {				
				//FIXME: Have to revist the logic of using basic length as the context for resolving the row & column name to populate the spreader orientation
				BinNameTypeEnum binNameTypeEnum = inUnitLength.equals(EquipBasicLengthEnum.BASIC20)? BinNameTypeEnum.STANDARD: BinNameTypeEnum.ALTERNATE ;
				assert(binNameTypeEnum!=null);
				// The stack's parent bin is read as a YardSection to get the row name.
				AbstractSection section = (AbstractSection) HibernateApi.getInstance().downcast(bin.getAbnParentBin(), YardSection.class);
				String rowName = section.getRowName(binNameTypeEnum);
				AbstractStack stack = (AbstractStack) HibernateApi.getInstance().downcast(bin, YardStack.class);
				String columnName = stack.getColumnName(binNameTypeEnum);
				// Only the first character is matched, case-sensitively. A row name starting with
				// 'W' gives WATERSIDE, and a column name starting with 'H' gives HIGHBOLLARD.
				// Other letters give UNKNOWN.
				switch(rowName.charAt(0)){
				case 'C':{
					hoistPosition  = SpreaderOrientation.HoistPositionEnum.CENTER;
					break;
				}
				case 'L':{
					hoistPosition  = SpreaderOrientation.HoistPositionEnum.LANDSIDE;
					break;
				}
				case 'W':{
					hoistPosition  = SpreaderOrientation.HoistPositionEnum.WATERSIDE;
					break;
				}
				default:{
					hoistPosition  = SpreaderOrientation.HoistPositionEnum.UNKNOWN;
				}
				}
				switch(columnName.charAt(0)){				
				case 'C':{
					spreaderPosition  = SpreaderOrientation.SpreaderPositionEnum.CENTER;
					break;
				}
				case 'H':{
					spreaderPosition  = SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD;
					break;
				}
				case 'L':{
					spreaderPosition  = SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD;
					break;
				}
				default:{
					spreaderPosition  = SpreaderOrientation.SpreaderPositionEnum.UNKNOWN;					
				}
				}
			}
		}
		return new SpreaderOrientation(spreaderPosition, hoistPosition);
	}
	
	
	/**
	 * Filter the provided map of ecs position key and EciQcPosition by the provided {@link EciPosType}
	 * @param inEcsEciQcPositionMap the ecs position to EciQcPosition map
	 * @param inEciPosTypes the eci position types
	 * @return the filtered map
	 */
	public static Map<String, EciQcPosition> filterQcPositionsForType(@NotNull Map<String, EciQcPosition> inEcsEciQcPositionMap, @NotNull Collection<EciPosType> inEciPosTypes) {
		// Builds a new map and leaves the input unchanged. Entries whose type is null are never
		// kept.
		Map<String, EciQcPosition> qcPositonsMap = new HashMap<String, EciQcPosition>();
		for(Map.Entry<String, EciQcPosition> ecsEciQcPositionEntry : inEcsEciQcPositionMap.entrySet()) {
			EciQcPosition eciQcPosition = ecsEciQcPositionEntry.getValue();
			if(eciQcPosition.getEciPosType() != null) {
				if(inEciPosTypes.contains(eciQcPosition.getEciPosType())) {
					qcPositonsMap.put(ecsEciQcPositionEntry.getKey(), ecsEciQcPositionEntry.getValue());
				}
			}
		}
		return qcPositonsMap;
	}


	/**
	 * Return the platform block QcPosition list.
	 * A position is returned for every 20' and 40' slot of the first tier, where the stack can stow a 40.
	 * @param inQcName Quay Crane ID name
	 * @return the platform block QcPosition list.
	 */
	public static List<EciQcPosition> getQcPlatformPositions(String inQcName) {

		return getStackBinEciQcPositions(inQcName, true);
	}

	/**
	 * Return the QC Transfer Point Positions.
	 * @param inQcName the QC name
	 * @return the Transfer Point QcPositions. 
	 */	
	public static List<EciQcPosition> getQcTransferPointPositions(String inQcName){
		
		//Build the position for every 20' and 40' slot of each tier, 40' only where the stack can stow a 40
		return getStackBinEciQcPositions(inQcName, false);
	}

	/**
	 * Return the QC Apron block positions of EciPosType.QCSTACK type: one backed by the apron block position
	 * and three without a backing bin for the CENTER, HIGHBOLLARD and LOWBOLLARD spreader positions.
	 * @param inQcName the QC name
	 * @return the Apron block positions.
	 */
	public static List<EciQcPosition> getApronPositions(String inQcName) {
		// The apron lookup runs first. On a BizViolation the list comes back empty, and the
		// exception chain is added as warnings.
		List<EciQcPosition> eciQcPositions = new ArrayList<EciQcPosition>();
		try {
			LocPosition aprnLocPosition = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			// This is the only apron entry with a LocPosition. getEcsApronPosition relies on that
			// to pick the whole-block position out of several QCSTACK entries.
			EciQcPosition eciQcPosition = new EciQcPosition(inQcName, EciPosType.QCSTACK, aprnLocPosition,
					SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.UNKNOWN); 
			eciQcPositions.add(eciQcPosition);
			
			// Positions without a backing bin for the different spreader orientations
			
			eciQcPositions.add(new EciQcPosition(inQcName, EciPosType.QCSTACK, (LocPosition) null, 
					SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.CENTER));
			
			eciQcPositions.add(new EciQcPosition(inQcName, EciPosType.QCSTACK, (LocPosition) null, 
					SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD));
			
			eciQcPositions.add(new EciQcPosition(inQcName, EciPosType.QCSTACK, (LocPosition) null, 
					SpreaderOrientation.HoistPositionEnum.CENTER, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD));
		} catch (BizViolation inBizViolation) {			
			LOGGER.error("getApronPositions: BizViolation while getting apron block LocPositions for : " + inBizViolation);
			MessageCollectorUtils.appendExceptionChainAsWarnings(inBizViolation);
		}
		return eciQcPositions;
	}
	
	/**
	 * Returns a list of EciQcPosition(s) based on the stacks/bins of the platform or transfer zone block of the Quay Crane
	 * @param inQcName the QC name
	 * @param inPlatformBlock true if this method is being used for getting Platform slots, or else false if this is for Transfer Zone slots
	 * @return the EciQcPositions of bins
	 */
	@SuppressWarnings("deprecation")
	private static List<EciQcPosition> getStackBinEciQcPositions (String inQcName, boolean inPlatformBlock) {
		
		List<EciQcPosition> eciQcPositions = new ArrayList<EciQcPosition>();
		
		YardBlockTypeEnum blockTypeEnum = null;
		try {
			StackBlock qcBlock = getQcBlock(inQcName, inPlatformBlock);
			// A missing block gives an empty list, not an exception.
			if (qcBlock == null) {
				LOGGER.error("getStackBinEciQcPositions: Qc platform block is null for QC[" + inQcName+"]");
				return eciQcPositions;
			}

			// Only ABM_STACK descendants are read. Any that are not YardStack are skipped below.
			List<AbstractBin> stackBins = qcBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			Yard threadYard = ContextHelper.getThreadYard();
			assert (threadYard != null) : "thread yard is null";
			
			// BASIC20 comes first, so when a 20 and a 40 resolve to the same slot, the 20 position
			// is the one kept.
			EquipBasicLengthEnum[] equipBasicLengths = new EquipBasicLengthEnum[] {EquipBasicLengthEnum.BASIC20, EquipBasicLengthEnum.BASIC40};
			
			long minTier = qcBlock.getMinTier();
			long maxTier = qcBlock.getMaxTier();
			
			//Slots already added, so that no duplicate positions are returned
			List<String> locPosSlots = new ArrayList<String>();
			
			// Tiers run from min to max inclusive, and every tier is visited for every stack.
			for (long currentTier = minTier; currentTier <= maxTier; currentTier++) {
				String tier = qcBlock.getTierName(currentTier);
				for (AbstractBin stackBin : stackBins) {
					if (AbstractBin.isBinInstanceOf(stackBin, YardStack.class)) {
						for (EquipBasicLengthEnum basicLength : equipBasicLengths) {
							BinNameTypeEnum binNameTypeEnum = LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(basicLength);
							YardStack stack = (YardStack) HibernateApi.getInstance().downcast(stackBin, YardStack.class);
							if (EquipBasicLengthEnum.BASIC40 == basicLength ) {
								if(!stack.canStowBasicLength40() ) {//skip the 40 position because this stack can't stow a 40
									continue;
								}
							} 
							
							// Each stack, length and tier gives at most one position.
							LocPosition locPosition = LocPosition.createYardPosition(threadYard, stack.getBinNameWithTier(binNameTypeEnum, tier), null, basicLength, true);
							
							//Don't add if we already made the position
							if(!locPosSlots.contains(locPosition.getPosSlot())){
								
								// The slot is recorded before the block-type checks, so tiers not
								// built below still count as seen.
								locPosSlots.add(locPosition.getPosSlot());

								//Retrieve the SpreaderOrientation from the LocPosition
								SpreaderOrientation spreaderOrientation = getSpreaderOrientationForLocPosition(locPosition, basicLength);																		
									// Example: a platform block with tiers 1 to 3 and four stacks
									// that can all stow a 40 gives 8 positions, all on tier 1. A
									// platform block whose first tier is above 1 gives none.
									if (inPlatformBlock) {
										//Platform positions are only built for the first tier
										if (currentTier == 1) {
											EciQcPosition eciQcPosition = new EciQcPosition(inQcName, EciPosType.QCPLATFORM, locPosition, spreaderOrientation.getHoistPosition(), 
													spreaderOrientation.getSpreaderPosition());
											eciQcPositions.add(eciQcPosition);
										}
									} else {
										//Transfer blocks with more than one tier give lane positions, single tier ones give transfer points
										if( maxTier > 1) {
											EciQcPosition eciQcPositionQCLANE = new EciQcPosition(inQcName, EciPosType.QCLANE, locPosition, spreaderOrientation.getHoistPosition(), 
													spreaderOrientation.getSpreaderPosition());
											eciQcPositions.add(eciQcPositionQCLANE);
										} else {
											EciQcPosition eciQcPositionQCTP = new EciQcPosition(inQcName, EciPosType.QCTP, locPosition, spreaderOrientation.getHoistPosition(), 
													spreaderOrientation.getSpreaderPosition());
											eciQcPositions.add(eciQcPositionQCTP);
										}
									}								
							}															
						}
					}
				}
			}			
		} catch (BizViolation inBizViolation) {
			LOGGER.error("getStackBinEciQcPositions: Bizviolation while getting bin positions " + inQcName+": " + inBizViolation);
			MessageCollectorUtils.appendExceptionChainAsWarnings(inBizViolation);
		}
		return eciQcPositions;
	}

	/**
	 * Get the {@link StackBlock} for the specified QC name and platform or transfer side of QC block.
	 * @param inQcName the name of QC
	 * @param inPlatformBlock true if this method is being used for getting Platform slots, or else false if this is for Transfer Zone slots
	 * @return the {@link StackBlock}
	 * @throws BizViolation
	 */
	private static StackBlock getQcBlock(String inQcName, boolean inPlatformBlock) throws BizViolation {
		StackBlock result = null;
		if(inPlatformBlock) {
			result = ControlUtils.getQcPlatformBlock(inQcName);
		} else {
			result = ControlUtils.getQcTransferZoneBlock(inQcName);
		}
		return result;
	}

	/**
	 * retrieve the ECS Position for the Apron block
	 * @param inEcsEciQcPositionMap map of ECS position to EciQcPosition entires for all QC positions of same QC.
	 * @return the Ecs position for APRN Block
	 */
	public static String getEcsApronPosition(Map<String, EciQcPosition> inEcsEciQcPositionMap) {
		String ecsApronPosition = null;

		List<EciPosType> qcPosTypes = new ArrayList<EciPosType>();
		qcPosTypes.add(EciPosType.QCSTACK);
		// In a map built by getEcsEciQcPositionMap, QCSTACK entries come only from
		// getApronPositions.
		Map<String, EciQcPosition> ecsEciQcPositionMap = filterQcPositionsForType(inEcsEciQcPositionMap, qcPosTypes);

		if (ecsEciQcPositionMap.isEmpty()) {
			LOGGER.error("getEcsApronPosition: No QCSTACK position in the parameter map, one position was expected for Apron block");
		} else if (ecsEciQcPositionMap.size() != 1) {
			for (Map.Entry<String, EciQcPosition> stringEciQcPositionEntry : ecsEciQcPositionMap.entrySet()) {
				if (stringEciQcPositionEntry.getValue().getLocPosition() != null) {
					return stringEciQcPositionEntry.getKey();
				}
			}
			
			// In this case, as in the empty case, null is returned.
			LOGGER.error("getEcsApronPosition: Multiple QCSTACK positions in the parameter map but none corresponds to Apron block as whole");
		} else {
			// A single entry is returned even when it has no LocPosition.
			ecsApronPosition = ecsEciQcPositionMap.keySet().iterator().next();
		}

		return ecsApronPosition;
	}
	
	private static final Logger LOGGER = Logger.getLogger(CraneEciPositionHelper.class);
	
}
