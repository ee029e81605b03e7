package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.simulation.automation.AutomationDatabaseImporter;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds simulation units, work, equipment and yard blocks for automation scenarios. Every block's
 * bay, column and tier bounds are inclusive and start at 1.
 */
public class AutomationModelFactory {

	
	/**
	 * Builds the world model from the domain data available in the Database.<br>
	 *
	 * @param inModelBuilder
	 * @return Built World Model
	 */
	public static AutomationWorldModel buildWorldModelFromDatabase( AutomationModelBuilder inModelBuilder) {

		// Reading from the database is delegated to the importer, which fills the model through
		// the given builder.
		AutomationDatabaseImporter importer = new AutomationDatabaseImporter();
		AutomationWorldModel worldModel = importer.execute( inModelBuilder);
		inModelBuilder = null;
		importer = null;
		return worldModel;
	}

	/**
	 * Returns the estimated move time of the given sequence in the given POW.
	 *
	 * @param inCranePow
	 * @param inStartTime
	 * @param inSequence
	 */
	private static Date calculateEstimatedMoveTime( SimPOW inCranePow, long inStartTime, long inSequence) {

		// The cast requires powCycleRate to be stored as a Long, as getCranePow and getPow do. If
		// the attribute is absent, unboxing throws.
		Long cycleRateInSecs = (Long) inCranePow.getAttribute( "powCycleRate");
		// Seconds are scaled to milliseconds so they can be added to the epoch start time. With a
		// 120 s cycle, sequence 3 lands 360000 ms after inStartTime.
		return new Date( inStartTime + (inSequence * (cycleRateInSecs * 1000L)));
	}

	public static SimUnit getUnit( String inUnitId, SimBin inLocation) {

		SimUnit unit = new SimUnit( inUnitId);
		unit.setLocation( inLocation);
		unit.setAttribute( "unitPreferredXferLocation", TransferLocationEnum.ROWHIGH);
		//Create a value object for this simulation unit
		ValueObject vo = new ValueObject( "UnitFacilityVisit");
		vo.setEntityPrimaryKey( unit.getId());
		// On a fresh value object these defaults always apply. They describe a 20' standard-height
		// unit bound for a vessel.
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
		vo.setFieldIfNotPresentOrNull( UnitField.UNIT_IS_OOG, false);
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
		unit.setValueObject( vo);
		return unit;
	}

	private static SimUnit getUnit( String inUnitId, SimBin inLocation, TransferLocationEnum inTransferLocation) {

		// The base overload sets ROWHIGH first; this overwrites it with the requested transfer
		// location.
		SimUnit unit = getUnit( inUnitId, inLocation);
		unit.setAttribute( "unitPreferredXferLocation", inTransferLocation);
		return unit;
	}

	private static SimPOW getCranePow( SimChe inCraneChe, Long inPushRate, long inLastAccessTime) {

		SimPOW pow = new SimPOW( inCraneChe.getId());
		pow.setCraneChe( inCraneChe);
		pow.setAttribute( "powIsRail", Boolean.FALSE);
		pow.setAttribute( "powIsRoad", Boolean.FALSE);
		pow.setAttribute( "powPushRate", inPushRate);
		// Push rate is moves per hour, so this is seconds per move: 30 moves/h gives (60 / 30) *
		// 60 = 120 s. longValue truncates, so 7 moves/h gives 514 rather than 514.28. A null push
		// rate fails on unboxing. A zero rate divides to infinity, which longValue turns into
		// Long.MAX_VALUE.
		Double estimatedCycleRateInSecs = ( 60.0 / inPushRate) * 60.0;
		pow.setAttribute( "powCycleRate", estimatedCycleRateInSecs.longValue());
		pow.setAttribute( "powLastAccessTime", new Date( inLastAccessTime));
		// Boolean.TRUE.equals treats an absent or null isQc as false, so only cranes built by
		// getCraneChe get the trolley and hoist durations.
		if ( Boolean.TRUE.equals( inCraneChe.getAttribute( "isQc"))) {
			// Half a cycle is split between the trolley and a fixed 15 s hoist. A 120 s cycle
			// gives 60 s, so the trolley gets 45 s.
			long halfCycleTime = (long)( estimatedCycleRateInSecs / 2.0);
			long fetchTime = 15l;
			long travelTime = halfCycleTime - fetchTime;
			// Above 120 moves/h the cycle drops under 30 s and the half cycle no longer covers the
			// hoist time, so trolley time is held at zero.
			if ( travelTime < 0l) {
				travelTime = 0l;
			}
			inCraneChe.setAttribute( "qcTrolleyDuration", travelTime);
			inCraneChe.setAttribute( "qcHoistDuration", fetchTime);
		}
		return pow;
	}

	private static SimBin getQcTz( SimPOW inPOW, String inQcTzId, boolean inIsGrounded) {

		SimBin transferZone = new SimBin( inQcTzId);
		transferZone.setAttribute( "locBlockName", inQcTzId);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "locIsGrounded", inIsGrounded);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 1);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 2);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		inPOW.setAttribute( "powCraneTz", transferZone);
		// The proxy stow block is named after the POW, and the crane zone is linked to it at its
		// low-row end.
		SimBin proxyStowBlock = new SimBin( inPOW.getId());
		new SimTransferZoneAssociation( proxyStowBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
		return transferZone;
	}

	/**
	 * Unlike getCranePow, this sets no rail or road flags and no crane durations, and it takes the
	 * last access time as a Date.
	 */
	private static SimPOW getPow( SimChe inChe, Long inPushRate, Date inLastAccessTime) {

		SimPOW pow = new SimPOW( inChe.getId());
		pow.setCraneChe( inChe);
		pow.setAttribute( "powPushRate", inPushRate);
		Double estimatedCycleRateInSecs = ( 60.0 / inPushRate) * 60.0;
		pow.setAttribute( "powCycleRate", estimatedCycleRateInSecs.longValue());
		pow.setAttribute( "powLastAccessTime", inLastAccessTime);
		return pow;
	}

	private static SimWork getDischargeWork( SimWorkQueue inDischargeQueue,
		SimBin inLocation, SimUnit inDischargeUnit, Date inEstimatedMoveTime) {

		SimWork dischargeWi = getDischargeWork( inDischargeQueue, inLocation, inDischargeUnit,
			TransferLocationEnum.ROWHIGH, inEstimatedMoveTime);
		return dischargeWi;
	}

	private static SimWork getDischargeWork( SimWorkQueue inDischargeQueue,
		SimBin inLocation, SimUnit inDischargeUnit, TransferLocationEnum inTransferLocation,
		Date inEstimatedMoveTime) {

		SimWork dischargeWi = getWork( inDischargeQueue, inLocation,
			inDischargeUnit, WiMoveKindEnum.VeslDisch);
		dischargeWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		dischargeWi.setAttribute( "workPreferredXferLocation", inTransferLocation);
		return dischargeWi;
	}

	private static SimWork getLoadWork( SimWorkQueue inLoadQueue, SimBin inLocation, SimUnit inLoadUnit, Date inEstimatedMoveTime) {

		SimWork loadWi = getLoadWork( inLoadQueue, inLocation, inLoadUnit, TransferLocationEnum.ROWHIGH, inEstimatedMoveTime);
		return loadWi;
	}

	private static SimWork getLoadWork( SimWorkQueue inLoadQueue, SimBin inLocation, SimUnit inLoadUnit, TransferLocationEnum inTransferLocation, Date inEstimatedMoveTime) {

		SimWork loadWi = getWork( inLoadQueue, inLocation, inLoadUnit, WiMoveKindEnum.VeslLoad);
		loadWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		loadWi.setAttribute( "workPreferredXferLocation", inTransferLocation);
		return loadWi;
	}

	private static SimWork getReceivalWork( SimWorkQueue inRoadQueue, SimBin inLocation, SimUnit inReceivalUnit, Date inEstimatedMoveTime) {

		SimWork receivalWi = getWork( inRoadQueue, inLocation, inReceivalUnit, WiMoveKindEnum.Receival);
		receivalWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		receivalWi.setAttribute( "workPreferredXferLocation", TransferLocationEnum.ROWLOW);
		ValueObject vo = receivalWi.getValueObject();
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.TRUCK);
		return receivalWi;
	}

	private static SimWork getDeliveryWork( SimWorkQueue inRoadQueue, SimBin inLocation, SimUnit inDeliveryUnit, Date inEstimatedMoveTime) {

		SimWork deliveryWi = getWork( inRoadQueue, inLocation, inDeliveryUnit, WiMoveKindEnum.Delivery);
		deliveryWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		deliveryWi.setAttribute( "workPreferredXferLocation", TransferLocationEnum.ROWLOW);
		ValueObject vo = deliveryWi.getValueObject();
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.TRUCK);
		return deliveryWi;
	}

	public static SimWork getWork( SimWorkQueue inQueue, SimBin inLocation, SimUnit inUnit,
		WiMoveKindEnum inMoveKind) {

		SimWork transferWi = new SimWork( inUnit);
		transferWi.setLocation( inLocation);
		transferWi.setQueue( inQueue);
		transferWi.setMoveKind( inMoveKind);
		// Work is always created in the PLANNED stage, whatever its move kind.
		transferWi.setMoveStage( WiMoveStageEnum.PLANNED);
		ValueObject vo = new ValueObject( "WorkInstruction");
		// The value object is keyed by the work's own id, tying it to this SimWork.
		vo.setEntityPrimaryKey( transferWi.getId());
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
		vo.setFieldIfNotPresentOrNull( UnitField.UNIT_IS_OOG, false);
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
		vo.setFieldIfNotPresentOrNull( InventoryField.UFV_STACKING_FACTOR, "");
		transferWi.setValueObject( vo);
		return transferWi;
	}

	private static SimWork getTransferWork( SimWorkQueue inTransferQueue, SimBin inLocation, SimUnit inUnit,
		WiMoveKindEnum inMoveKind, Date inEstimatedMoveTime) {

		SimWork transferWi = getWork( inTransferQueue, inLocation, inUnit, inMoveKind);
		transferWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		return transferWi;
	}

	private static SimChe getCraneChe( String inCraneName) {

		SimChe firstCraneChe = new SimChe( inCraneName);
		firstCraneChe.setAttribute( "isQc", Boolean.TRUE);
		firstCraneChe.setAttribute( "qcSpreaderLoc", "SHIP");
		return firstCraneChe;
	}

	/**
	 * Retrieves an Auto-RMG Block for the given block name and automated
	 * rail-mounted gantry (RMG) type.
	 *
	 * @param inBlockName
	 * @param inAutoRmgType
	 */
	private static SimBin getAutoRmgBlock( String inBlockName, AutoRmgType inAutoRmgType) {

		// Any type other than ASC, including null, yields a CARMG block.
		if ( AutoRmgType.autoRmgTypeAsc.equals( inAutoRmgType)) {
			return getAscBlock( inBlockName);
		} else {
			return getCarmgBlock( inBlockName);
		}
	}

	/** Creates a representation of a block with Automated Stacking Cranes (ASCs).
	 *
	 * @param inBlockName
	 */
	private static SimBin getAscBlock( String inBlockName) {

		SimBin ascBlock = new SimBin( inBlockName);
		ascBlock.setAttribute( "locBlockName", inBlockName);
		ascBlock.setAttribute( "isAsc", Boolean.TRUE);
		ascBlock.setAttribute( "locBlockFirstBay", 1);
		ascBlock.setAttribute( "locBlockLastBay", 40);
		ascBlock.setAttribute( "locBlockFirstColumn", 1);
		ascBlock.setAttribute( "locBlockLastColumn", 10);
		ascBlock.setAttribute( "locBlockFirstTier", 1);
		ascBlock.setAttribute( "locBlockLastTier", 5);
		// A row size of 610 is the default for 20' units.
		ascBlock.setAttribute( "locRowSize", 610);	//DEFAULT DIMS for 20'
		return ascBlock;
	}

    /**
     * Creates a representation of a block with Remotely Controlled Automated Stacking Cranes (ASCs).
     *
     * @param inBlockName
     */
    private static SimBin getCarmgBlock( String inBlockName) {

        SimBin carmgBlock = new SimBin( inBlockName);
        carmgBlock.setAttribute( "locBlockName", inBlockName);
        carmgBlock.setAttribute( "isCarmg", Boolean.TRUE);
        carmgBlock.setAttribute( "locBlockFirstBay", 1);
        carmgBlock.setAttribute( "locBlockLastBay", 40);
        carmgBlock.setAttribute( "locBlockFirstColumn", 1);
        carmgBlock.setAttribute( "locBlockLastColumn", 10);
        carmgBlock.setAttribute( "locBlockFirstTier", 1);
        carmgBlock.setAttribute( "locBlockLastTier", 5);
        carmgBlock.setAttribute( "locRowSize", 610);	//DEFAULT DIMS for 20'
        return carmgBlock;
    }

	/** Retrieves (and creates if necessary) a representation of a Yard location (bin) in a block.
	 *
	 * @param inBlock
	 * @param inRow
	 * @param inColumn
	 * @param inTier
	 */
	private static SimBin getBlockLocation( SimBin inBlock, int inRow, int inColumn, int inTier) {

		String binName = StringUtils.join( Arrays.asList( inBlock.getId(), inRow, inColumn, inTier), SEP);
		SimBin blockLocation = inBlock.getChild( binName);
		if ( blockLocation != null) {
			return blockLocation;
		}
		blockLocation = new SimBin( binName, inBlock);
		// The child inherits the block's bounds and type flags. The indices are set afterwards so
		// they override any index the parent carries; transfer zones carry index 1.
		blockLocation.getAttributes().putAll( inBlock.getAttributes());
		blockLocation.setAttribute( "locRowIndex", inRow);
		blockLocation.setAttribute( "locColIndex", inColumn);
		blockLocation.setAttribute( "locTierIndex", inTier);
		return blockLocation;
	}

	private static SimBin getLSTransferZoneBlock( final String inBlockName, final SimBin inAscBlock) {

		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isLandsideTz", Boolean.TRUE);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 1);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 5);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		// Landside zones hang off the low-row end of the block and accept only road moves. This
		// matches the ROWLOW preference set on receival and delivery work.
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery));
		return transferZone;
	}

	private static SimBin getWSTransferZoneBlock( String inBlockName, SimBin inAscBlock) {

		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "isWatersideTz", Boolean.TRUE);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 5);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 4);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		// Waterside zones sit at the high-row end and take vessel and yard moves. This matches the
		// ROWHIGH default on discharge and load work.
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWHIGH);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove));
		return transferZone;
	}

	private static SimBin getCSTransferZoneBlock( String inBlockName, SimBin inAscBlock,
		SimTransferZoneAssociation.AssociationType inAssociationType) {

		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "isColumnsideTz", Boolean.TRUE);
		// The column-side zone spans the same bays as its block, one column wide, so each block
		// bay has a matching zone slot.
		transferZone.setAttribute( "locBlockFirstBay", inAscBlock.getAttribute("locBlockFirstBay"));
		transferZone.setAttribute( "locBlockLastBay", inAscBlock.getAttribute( "locBlockLastBay"));
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 1);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, inAssociationType);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove));
		return transferZone;
	}

	private static SimBin getParallelBufferBlock( String inBlockName) {

		SimBin pbBlock = new SimBin( inBlockName);
		pbBlock.setAttribute( "locBlockName", inBlockName);
		pbBlock.setAttribute( "isPb", Boolean.TRUE);
		pbBlock.setAttribute( "locBlockFirstBay", 1);
		pbBlock.setAttribute( "locBlockLastBay", 100);
		pbBlock.setAttribute( "locBlockFirstColumn", 1);
		pbBlock.setAttribute( "locBlockLastColumn", 1);
		pbBlock.setAttribute( "locBlockFirstTier", 1);
		pbBlock.setAttribute( "locBlockLastTier", 1);
		return pbBlock;
	}

	private static void createTZSlot( SimBin inTransferZone) {

		// These casts assume Integer attributes. The column-side zone copies its bay range from
		// the stacking block, whose values are autoboxed ints. A missing bound fails on unboxing.
		int firstRow = (Integer)inTransferZone.getAttribute( "locBlockFirstBay");
		int lastRow  = (Integer)inTransferZone.getAttribute( "locBlockLastBay");
		int firstCol = (Integer)inTransferZone.getAttribute( "locBlockFirstColumn");
		int lastCol = (Integer)inTransferZone.getAttribute( "locBlockLastColumn");

		SimBin tzSlot;
		// Every row and column of the zone gets a tier-1 slot marked as a transfer point. A
		// waterside zone of 5 bays by 4 columns yields 20 slots.
		for ( int row = firstRow; row <= lastRow; row++) {
			for ( int col = firstCol; col <= lastCol; col++) {
				tzSlot = getBlockLocation( inTransferZone, row, col, 1);
				tzSlot.setAttribute( "isTp", Boolean.TRUE);
			}
		}
	}

	/**
	 * Supported Horizontal Transporters (HTs)
	 */
	private enum HtType {
		/**
		 * The horizontal transporter kinds that have default speeds and lift durations below.
		 */
		htTypeAgv, htTypeAsh, htTypeUtr
	}

	/**
	 * Supported automated rail mounted gantries (AutoRMG)
	 */
	private enum AutoRmgType {
		autoRmgTypeAsc, autoRmgTypeCarmg
	}

	/**
	 * Holds the attribute keys and default hoist and speed values for one RMG type, so callers
	 * need not branch on the type.
	 */
	private static class AutoRmgConstants {

		AutoRmgConstants( AutoRmgType inAutoRmgType) {

			// As with block creation, any type other than ASC, including null, falls to the CARMG
			// keys and defaults.
			if ( AutoRmgType.autoRmgTypeAsc.equals( inAutoRmgType)) {
				_rmgTypeString = "isAsc";
				_rmgHoistDurationString = "ascHoistDuration";
				_rmgSpeedString = "ascSpeed";
				_defaultRmgHoistDuration = DEFAULT_ASC_HOIST_DURATION;
				_defaultRmgSpeed = DEFAULT_ASC_SPEED;
			} else {
				_rmgTypeString = "isCarmg";
				_rmgHoistDurationString = "carmgHoistDuration";
				// Both RMG types read their speed from the same ascSpeed key.
				_rmgSpeedString = "ascSpeed";	//TODO - check for a "carmgSpeed"
				_defaultRmgHoistDuration = DEFAULT_CARMG_HOIST_DURATION;
				_defaultRmgSpeed = DEFAULT_CARMG_SPEED;
			}
		}

		public String _rmgTypeString = null;
		public String _rmgHoistDurationString = null;
		public String _rmgSpeedString = null;
		public long _defaultRmgHoistDuration = 0l;
		public double _defaultRmgSpeed = 0.0;
	}

	/**
	 * Returns millisecond representation of current time.
	 */
	private static long now() {
		// Milliseconds since the epoch, the same unit calculateEstimatedMoveTime adds to.
		return ArgoUtils.timeNow().getTime();
	}

	//TODO - we need to derive these fairly generic constants from the table of supported HT types
	public static final String[] ASH_AGENTS = { "QC", "ASC", "ASH", "OTR" };
	/**
	 * Separator used in bin names built by getBlockLocation.
	 */
	private static final String SEP = ".";
	private static final String ASC_BLOCK_PREFIX = "ASC";
	private static final String TZ_BLOCK_PREFIX = "TZ";
	private static final String PB_BLOCK_PREFIX = "PB";
	private static final String VESSEL_BAY_PREFIX = "BAY";
	private static final String VESSEL_BOLLARD_PREFIX = "BOLLARD";
	public static final double	DEFAULT_AGV_SPEED = 4.2;	//4.2 m/s ==> 15.0 kph
	public static final double	DEFAULT_ASH_SPEED = 8.3;	//8.3 m/s ==> 30.0 kph
	public static final double	DEFAULT_UTR_SPEED = 4.2;	//4.2 m/s ==> 15.0 kph
	public static final long	DEFAULT_AGV_LIFT_DURATION = 15l;
	public static final long	DEFAULT_ASH_LIFT_DURATION = 20l;
	public static final double DEFAULT_ASC_SPEED = 4.25;
    public static final double DEFAULT_CARMG_SPEED = 4.25;
	public static final long	DEFAULT_ASC_HOIST_DURATION = 15l;
    public static final long	DEFAULT_CARMG_HOIST_DURATION = 15l;
	private static final double DEFAULT_TRUCK_SPEED = 4.2;
	private static final Logger LOGGER = Logger.getLogger( AutomationModelFactory.class);
}
