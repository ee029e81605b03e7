package com.talbero.control.eci;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.CheKind;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciPositionSerializer {
	private final UserContext _userContext;
	private final EciPosition _eciPosition;

	/**
	 * Null until the first serialize call. doSerialize always assigns it either the formatted
	 * string or the UNKNOWN name, so later calls return it without touching persistence again.
	 */
	private String _serializedPosition;

	/**
	 * The String form is used for the type-prefix check and, escaped with a backslash, as the
	 * split regex in getRailcarComponents; the char form is the separator for StringUtils.join.
	 */
	private static final String LOC_DELIMITER = ".";
	private static final char LOC_DELIMITER_CHAR = '.';
	public EciPositionSerializer( @NotNull UserContext inUserContext, @NotNull EciPosition inEciPosition ) {
		_userContext = inUserContext;
		_eciPosition = inEciPosition;
	}


	public String serialize() {
		if( _serializedPosition != null ) {
			return _serializedPosition;
		}

		// When debug logging is off, the timing and the log line are skipped entirely.
		if( !LOGGER.isDebugEnabled() ) {
			doSerialize();
			return _serializedPosition;
		}

		long startParseTime = System.currentTimeMillis();
		// The finally block logs the elapsed time even if doSerialize throws; in that case the
		// logged result is still null.
		try {
			doSerialize();
		} finally {
			long endParseTime = System.currentTimeMillis();
			LOGGER.debug( String.format( "serialize(%s => %s) elapsed(%s ms)", _eciPosition, _serializedPosition, endParseTime - startParseTime ) );
		}
		return _serializedPosition;
	}

	private void doSerialize() {
		// The formatting runs as the template's callable so that the bin, block and section
		// lookups it performs execute under this user context.
		PersistenceTemplate<String> pt = new PersistenceTemplatePropagationRequired( _userContext );
		pt.invokeCallable( () -> {
			try{
				return getFormattedPosition();
			}
			catch( Exception | AssertionError e ) {
				LOGGER.debug( "Could not create formatted position for " + _eciPosition + " due to exception." , e );
				return null;
			}
		} );

		// A template error and a null result are handled the same way, and both include the null
		// returned above for a missing LocPosition.
		if( pt.hasError() || pt.getResult() == null ) {
				LOGGER.warn( "Could not get result from persistence template for " + _eciPosition 
								 + ". Setting formatted position to UNKNOWN." );
				_serializedPosition = EciPosType.UNKNOWN.name();
			} else {
				_serializedPosition = pt.getResult();
			}
	}

	/**
	 * Returns null only when there is no LocPosition or a builder fails; in every other case the
	 * result starts with the type name followed by the delimiter, or is a bare type name.
	 */
	@Nullable
	private String getFormattedPosition() {
		LocPosition locPosition = _eciPosition.getLocPosition();
		if (locPosition == null) {
			LOGGER.debug("Cannot get formatted position because no LocPosition was returned for " + _eciPosition.toString());
			return null;
		}
		String posLocId = locPosition.getPosLocId();
		String posSlot = locPosition.getPosSlot();
		EciPosType eciPosType = _eciPosition.getEciPosType();
		switch (eciPosType) {
			case NOT_ON_TERMINAL:
				return EciPosType.NOT_ON_TERMINAL.name();
			case VESSEL: {
				// An empty slot gives just the type and location id, for example "VESSEL.V1".
				if (posSlot == null || posSlot.isEmpty()) {
					return joinComponents(eciPosType.name(), posLocId);
				}
				else if (posSlot.length() == 6) {
					final String[] vesselComponents = {EciPosType.VESSEL.name(), posLocId, posSlot.substring(0,2), posSlot.substring(2,4), posSlot.substring(4,6)};
					return joinComponents(vesselComponents);
				}
				else {
					return joinComponents(eciPosType.name(), posLocId, posSlot);
				}
			}
			case YARD: {
				// The yard string arrives already joined and is treated as a single component. If
				// it is empty because no block was resolved, the result is "YARD." with a trailing
				// delimiter.
				return joinComponents(eciPosType.name(), getYardComponentsAccountingForStradBlocks());
			}
			case AHT: {
				return joinComponents(eciPosType.name(), getItvCarryComponents());
			}
			case ASCSPREADER: {
				// A null CHE short name makes joinComponents stop at index 1, so the result is
				// just "ASCSPREADER".
				return joinComponents(eciPosType.name(), _eciPosition.getCheShortName());
			}
			case QCSPREADER: {
				return joinComponents(eciPosType.name(), getQcSpreaderComponents());
			}
			case QCPLATFORM: {
				return joinComponents(eciPosType.name(), getQcPlatformComponents());
			}
			case QCSTACK: {
				return joinComponents(eciPosType.name(), getQcStackComponents());
			}
			case QCLANE: {
				return joinComponents(eciPosType.name(), getQcLaneComponents());
			}
			case QCTP: {
				return joinComponents(eciPosType.name(), getQcTpComponents());
			}
			case WSTP: {
				return joinComponents(eciPosType.name(), getCheSpecificWsTpComponents());
			}
			case LSTP: {
				return joinComponents(eciPosType.name(), getCheSpecificLsTpComponents());
			}
			case CLTP: {
				return joinComponents(eciPosType.name(), getCheSpecificClTpComponents());
			}
			case RCTP: {
				return joinComponents(eciPosType.name(), getRailTpComponents());
			}
			// All three rack kinds share one builder.
			case WSRACK:
			case LSRACK:
			case CLRACK: {
				return joinComponents(eciPosType.name(), getCheSpecificRackComponents());
			}
			case RCRACK: {
				return joinComponents(eciPosType.name(), getRailTpRackComponents());
			}
			// The transfer-zone types are formatted exactly like yard positions; only the prefix
			// differs.
			case HIGHROW_TZ:
			case LOWROW_TZ:
			case HIGHCOL_TZ:
			case LOWCOL_TZ: {
				return joinComponents(eciPosType.name(), getYardComponentsAccountingForStradBlocks());
			}
			case MAINT:
			case XRAY:
			case RECH: {
				return joinComponents(eciPosType.name(), getXRayMaintRechComponents());
			}
			case RAILCAR: {
				return joinComponents(eciPosType.name(), getRailcarComponents());
			}
			case TRUCK: {
				return joinComponents(eciPosType.name(), getTruckComponents());
			}
			case PBUFFER:
				// A null slot truncates the result to "PBUFFER"; an empty slot gives "PBUFFER.".
				return joinComponents(eciPosType.name(), posSlot);
			default:
				// Any type not listed above is reported as UNKNOWN, followed by the slot when
				// there is one.
				return posSlot != null && !posSlot.isEmpty() ? joinComponents(EciPosType.UNKNOWN.name(), posSlot) : EciPosType.UNKNOWN.name();
		}
	}

	/**
	 * Joins components with '.' up to, but not including, the first null one, and logs an error
	 * when it finds a null. For example {"QCTP","Q1",null,"7"} yields "QCTP.Q1". Empty strings are
	 * kept, so {"A","","B"} yields "A..B".
	 */
	@NotNull
	private static String joinComponents( @NotNull String... inComponents) {
		boolean isNullComponentFound = false;
		// Once the loop ends, finalIndex holds the count of non-null components before the first
		// null, or the full length when there is no null.
		int finalIndex = 0;
		String complaint = "null component found at(%s) in(%s)";
		for( String component : inComponents ) {
			if( component == null) {
				isNullComponentFound = true;
				LOGGER.error( String.format( complaint, finalIndex, Arrays.asList( inComponents ) ) );
				break;
			}
			finalIndex++;
		}
		// At trace level, the Throwable records the stack of the caller that passed the null.
		if( isNullComponentFound && LOGGER.isTraceEnabled() ) {
			LOGGER.trace( String.format( complaint, finalIndex, Arrays.asList( inComponents) ), new Throwable( complaint ) );
		}
		// endIndex is exclusive. A null first component therefore gives an empty string, never
		// null.
		return StringUtils.join( inComponents, LOC_DELIMITER_CHAR, 0, finalIndex );
	}

	/**
	 * Rack positions are built from the straddle-aware yard component array (block, column, row,
	 * tier) for AGV CHEs and for all other kinds alike.
	 */
	@NotNull
	private String getCheSpecificRackComponents() {

		CheKindEnum cheKindEnum = _eciPosition.getCheKindEnum();
		if( CheKindEnum.AGV.equals( cheKindEnum ) ) {
			return joinComponents(getComponents().asArrayAccountingForStradBlocks());
		}
		return getYardComponentsAccountingForStradBlocks();
	}

	/**
	 * AGV and autotruck kinds get block and column only; all other kinds also get row and tier.
	 * The column and row getters throw when getComponents could not resolve a yard block, and that
	 * failure turns the whole position into UNKNOWN.
	 */
	@NotNull
	private String getCheSpecificWsTpComponents() {
		String[] tpComponents = newTpComponentArrayForCheKind();
		N4PosComponents components = getComponents();
		tpComponents[0] = components.getBlockName();
		tpComponents[1] = components.getColumnNameBasedOnBlockType();
		if( tpComponents.length > 3 ) {
			tpComponents[2] = components.getRowNameBasedOnBlockType();
			tpComponents[3] = components.getTierName();
		}
		return joinComponents(tpComponents);
	}

	/**
	 * Same layout as the waterside transfer point, except that the fourth component is always the
	 * literal "1" rather than the resolved tier.
	 */
	@NotNull
	private String getCheSpecificLsTpComponents() {
		String[] tpComponents = newTpComponentArrayForCheKind();
		N4PosComponents components = getComponents();
		tpComponents[0] = components.getBlockName();
		tpComponents[1] = components.getColumnNameBasedOnBlockType();
		if( tpComponents.length > 3 ) {
			tpComponents[2] = components.getRowNameBasedOnBlockType();
			tpComponents[3] = String.valueOf( 1 );
		}
		return joinComponents(tpComponents);
	}

	/**
	 * Returns two slots for kinds in Che.AGV_AUTOTRUCK_CHE_KINDS and four for all others. Callers
	 * test length > 3 to decide whether to fill row and tier.
	 */
	@NotNull
	private String[] newTpComponentArrayForCheKind() {
		String[] tpComponents;
		CheKindEnum cheKindEnum = _eciPosition.getCheKindEnum();
		if( Che.AGV_AUTOTRUCK_CHE_KINDS.contains( cheKindEnum ) ) {
			tpComponents = new String[2];
		}
		else {
			tpComponents = new String[4];
		}
		return tpComponents;
	}


	/**
	 * Block plus straddle-aware column name. A missing yard block throws from the column getter.
	 */
	@NotNull
	private String getRailTpComponents() {
		N4PosComponents components = getComponents();
		String[] tpComponents = new String[2];
			tpComponents[0] = components.getBlockName();
			tpComponents[1] = components.getColumnNameBasedOnBlockType();
		return joinComponents(tpComponents);
	}

	/**
	 * Uses the same block and column layout as the rail transfer point.
	 */
	@NotNull
	private String getRailTpRackComponents() {
		N4PosComponents components = getComponents();
		String[] tpComponents = new String[2];
		tpComponents[0] = components.getBlockName();
		tpComponents[1] = components.getColumnNameBasedOnBlockType();
		return joinComponents(tpComponents);
	}

	/**
	 * AGV and autotruck kinds get block, row and column; other kinds add a fixed tier of "1". Row
	 * precedes column here because getClTpComponents has already placed lane and slot according to
	 * the block type.
	 */
	@NotNull
	private String getCheSpecificClTpComponents() {
		String[] tpComponents;
		CheKindEnum cheKindEnum = _eciPosition.getCheKindEnum();
		if( Che.AGV_AUTOTRUCK_CHE_KINDS.contains( cheKindEnum ) ) {
			tpComponents = new String[3];
		}
		else {
			tpComponents = new String[4];
		}
		// If the fallback holder comes back, the block name is null and joinComponents truncates
		// to an empty string, so the result becomes "CLTP.".
		N4PosComponents components = getClTpComponents();
		tpComponents[0] = components.getBlockName();
		tpComponents[1] = components.getRowName();
		tpComponents[2] = components.getColumnName();
		if( tpComponents.length > 3 ) {
			tpComponents[3] = String.valueOf( "1" );
		}
		return joinComponents(tpComponents);
	}

	/**
	 * Resolves cantilever transfer-point names from the stack bin. The bin's level-2 ancestor must
	 * be a yard block, its parent a yard section, and the bin itself a yard stack. When any of
	 * these is missing, the holder returned carries only the unparsed slot. Lengths other than
	 * BASIC20 and BASIC40 raise a BizFailure, which doSerialize turns into UNKNOWN.
	 */
	@NotNull
	private N4PosComponents getClTpComponents() {
		EquipBasicLengthEnum basicLengthEnum = _eciPosition.getBasicLengthEnum();
		if( !EquipBasicLengthEnum.BASIC20.equals( basicLengthEnum ) && !EquipBasicLengthEnum.BASIC40.equals( basicLengthEnum ) ) {
			throw BizFailure.create( "Unexpected EquipBasicLengthEnum: " + basicLengthEnum );
		}
		LocPosition locPosition = _eciPosition.getLocPosition();
		if (!LocTypeEnum.YARD.equals(locPosition.getPosLocType()) && !locPosition.isTruckPositionInExchangeLane()) {
			return new N4PosComponents(locPosition.getPosSlot());
		}
		AbstractBin bin = locPosition.getPosBin();
		if (bin == null) {
			LOGGER.debug("posBin is null for Slot: " + locPosition.getPosSlot());
			return new N4PosComponents(locPosition.getPosSlot());
		}
		AbstractBin blockBin = bin.findAncestorBinAtLevel(2L);
		if (blockBin == null || !AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
			LOGGER.debug("blockBin is either null or not an instance of AbstractYardBlock for Slot: " + locPosition.getPosSlot());
			return new N4PosComponents(locPosition.getPosSlot());
		}
		HibernateApi hibernateApi = HibernateApi.getInstance();
		AbstractYardBlock ayBlock = (AbstractYardBlock) hibernateApi.downcast(blockBin, AbstractYardBlock.class);
		if (ayBlock == null) {
			LOGGER.debug("yardBlock is null for Slot: " + locPosition.getPosSlot());
			return new N4PosComponents(locPosition.getPosSlot());
		}
		YardSection yardSection = (YardSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
		if (yardSection == null) {
			LOGGER.debug("yardSection is null for Slot: " + locPosition.getPosSlot());
			return new N4PosComponents(locPosition.getPosSlot());
		}
		AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin,YardStack.class);
		if (yardStack == null) {
			LOGGER.debug("yardStack is null for Slot: " + locPosition.getPosSlot());
			return new N4PosComponents(locPosition.getPosSlot());
		}
		String slotName = null;
		String lane = null;
		CheKindEnum cheKindEnum = _eciPosition.getCheKindEnum();
		// Naming rules: for 20-foot boxes on AGV or autotruck kinds, a straddle block uses
		// STANDARD names with stack pairing, and any other block uses ALTERNATE names. For every
		// other combination, 20-foot uses STANDARD and 40-foot uses ALTERNATE.
		if (EquipBasicLengthEnum.BASIC20.equals(basicLengthEnum) && Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum)) {
			if (ayBlock.isStraddleBlock()) {
				SectionLengthsAllowedEnum lengthsAllowedEnum = yardSection.getAcnsnLengthsAllowed();
				if (lengthsAllowedEnum == null) {
					LOGGER.debug("sectionLengthsAllowedEnum is null for Slot: " + locPosition.getPosSlot());
					return new N4PosComponents(locPosition.getPosSlot());
				}
				// Any other lengths-allowed value leaves both lane and slot null, which later
				// produces the slot-only fallback.
				if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) || SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) || SectionLengthsAllowedEnum.ANY.equals(lengthsAllowedEnum)) {
					long slotIndex = yardStack.getAstColIndex();
					lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
					//If (section is even and the index is even) or (section is odd and the index is odd) or (section is any) --> set the slot to be the columnName
					//Else (section is even and the index is odd) or (section is odd and the index is even ) --> need to fetch the paired stack columnName
					if ((SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) && slotIndex % 2 == 0) || (SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) && slotIndex % 2 == 1) || SectionLengthsAllowedEnum.ANY.equals(lengthsAllowedEnum)) {
						slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);
					}
					// Example: in an EVEN section, column index 5 is odd, so the slot name becomes
					// the paired neighbour's alternate column name. If no neighbour is found the
					// slot name stays null, but the lane is set, so no fallback happens.
					if ((SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) && slotIndex % 2 == 1) || (SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) && slotIndex % 2 == 0)) {
						slotName = getPairedStackAbnNameForBlock(blockBin, yardSection, slotIndex);
					}
				}
			}
			else {
				slotName = yardStack.getColumnName( BinNameTypeEnum.ALTERNATE);
				lane = yardSection.getRowName(BinNameTypeEnum.ALTERNATE);
			}
		}
		else if (EquipBasicLengthEnum.BASIC20.equals(basicLengthEnum)) {
			slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);
			lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
		}
		else if (EquipBasicLengthEnum.BASIC40.equals(basicLengthEnum)) {
			slotName = yardStack.getColumnName(BinNameTypeEnum.ALTERNATE);
			lane = yardSection.getRowName(BinNameTypeEnum.ALTERNATE);
		}
		// The fallback applies only when both names are missing. If just one is null, the join
		// stops at that position.
		if (lane == null && slotName == null) {
			return new N4PosComponents(locPosition.getPosSlot());
		}
		// On a straddle block the lane goes into the row field and the slot into the column field;
		// on any other block they are swapped. getCheSpecificClTpComponents therefore emits the
		// lane before the slot only for straddle blocks.
		if (ayBlock.isStraddleBlock()) {
			LOGGER.trace("returning ClTpComponents for StraddleBlock: " + ayBlock.getAbnName());
			return new N4PosComponents(locPosition.getPosSlot(), ayBlock, bin, ayBlock.getAbnName(), lane, slotName, null, null, SpreaderOrientation.SpreaderPositionEnum.UNKNOWN);
		}
		LOGGER.trace("returning ClTpComponents for Non-StraddleBlock: " + ayBlock.getAbnName());
		return new N4PosComponents(locPosition.getPosSlot(), ayBlock, bin, ayBlock.getAbnName(), slotName, lane, null, null, SpreaderOrientation.SpreaderPositionEnum.UNKNOWN);
	}

	/**
	 * Finds the stack that pairs with the stack at inIndex: index minus one when the block's
	 * STKBLK40S_EXTEND_ASCENDING flag is true, index plus one otherwise. It returns that stack's
	 * alternate column name. A null block or section, or no stack at the neighbouring index, gives
	 * null; a missing flag raises a BizFailure.
	 */
	@Nullable
	private static String getPairedStackAbnNameForBlock(@Nullable AbstractBin inBlockBin,  @Nullable YardSection inSection, long inIndex ){
		if (inBlockBin != null && inSection != null ) {
			Boolean extendAscending = (Boolean)inBlockBin.getFieldValue( YardField.STKBLK40S_EXTEND_ASCENDING  );
			if (extendAscending == null) {
				throw BizFailure.create("Unexpected STKBLK40S_EXTEND_ASCENDING for block(" + inBlockBin.getAbnGkey() + ") " + inBlockBin.getAbnName());
			}
			YardStack stack;
			if (extendAscending) {
				// When extending ascending, indexes below 2 are rejected; index 1, for example,
				// would look up column 0.
				if( inIndex < 2 ){
					throw BizFailure.create("Unexpected index number:" + inIndex);
				}
				stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex - 1);
			}else{
				stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex + 1);
			}
			if( stack == null ) {
				return null;
			}
			return stack.getColumnName(BinNameTypeEnum.ALTERNATE);
		}
		return null;
	}

	/**
	 * Emits the owning quay crane's short name, followed by the straddle-aware column when it is
	 * non-empty. A null short name truncates the result to an empty string. A missing yard block
	 * throws from the column getter and turns the position into UNKNOWN.
	 */
	@NotNull
	private String getQcTpComponents() {
		N4PosComponents components = getComponents();
		String cheShortName = getQcShortName(components);
		List<String> qcTpComponents = new ArrayList<>();
			qcTpComponents.add(cheShortName);
			String colName = components.getColumnNameBasedOnBlockType();
			if (null != colName && !colName.isEmpty()) {
				qcTpComponents.add(colName);
			}
		return joinComponents(qcTpComponents.toArray(new String[qcTpComponents.size()]));
	}

	/**
	 * Unlike the transfer point, this builder never truncates: an unknown crane becomes "UNKNOWN",
	 * and column and tier are trimmed to empty strings. Example: no crane, block "B1", column
	 * "05", no tier, unknown spreader gives "QCLANE.UNKNOWN.05..U.B1".
	 */
	@NotNull
	private String getQcLaneComponents() {
		N4PosComponents components = getComponents();
		String cheShortName = getQcShortName(components);
		List<String> qcTpComponents = new ArrayList<>();
		if(StringUtils.isEmpty(cheShortName)) {
			qcTpComponents.add(CheKind.UNKNOWN.name());
		}else {
			qcTpComponents.add(cheShortName);
		}
		String colName = components.getColumnNameBasedOnBlockType();
		qcTpComponents.add(StringUtils.trimToEmpty(colName));
		String tierName = components.getTierName();
		qcTpComponents.add(StringUtils.trimToEmpty(tierName));
		String blockName = components.getBlockName();
		boolean unknownQcButKnownBlock = StringUtils.isEmpty(cheShortName) && StringUtils.isNotEmpty(blockName);

		// The holder's spreader position comes from the same orientation read here. It is UNKNOWN
		// whenever getComponents saw a null orientation or the fallback holder was used.
		if (SpreaderOrientation.SpreaderPositionEnum.UNKNOWN != components.getSpreaderPosition()) {
			qcTpComponents.add(N42ECIMAP_SPREADER_POS.get(_eciPosition.getQcSpreaderOrientation().getSpreaderPosition()));
		} else if (unknownQcButKnownBlock) {
			qcTpComponents.add("U");
		}

		if (unknownQcButKnownBlock) {
			qcTpComponents.add(blockName);
		}

		return joinComponents(qcTpComponents.toArray(new String[qcTpComponents.size()]));
	}

	/**
	 * Short name, hoist code and spreader code. The orientation is dereferenced directly, so a
	 * null orientation throws and the position becomes UNKNOWN. A null short name truncates the
	 * result to an empty string.
	 */
	@NotNull
	private String getQcPlatformComponents() {
		String cheShortName = getQcShortName(null);
		String[] platformComponents = new String[3];
			platformComponents[0] = cheShortName;
			platformComponents[1] = N42ECIMAP_HOIST_POS.get(_eciPosition.getQcSpreaderOrientation().getHoistPosition());
			platformComponents[2] = N42ECIMAP_SPREADER_POS.get(_eciPosition.getQcSpreaderOrientation().getSpreaderPosition());
		return joinComponents(platformComponents);
	}

	/**
	 * Prefers the position's own CHE short name and falls back to the owning quay crane. Empty
	 * parts are left out rather than truncating the join: no crane and a CENTER spreader gives
	 * "QCSTACK.C".
	 */
	@NotNull
	private String getQcStackComponents() {
		String cheShortName = _eciPosition.getCheShortName() != null ? _eciPosition.getCheShortName() : getQcShortName(null);
		List<String> apronComponents = new ArrayList<>();
		if(StringUtils.isNotEmpty(cheShortName)) {
			apronComponents.add(cheShortName);
		}
		String spreaderPosition = N42ECIMAP_SPREADER_POS.get(_eciPosition.getQcSpreaderOrientation().getSpreaderPosition());
		if(StringUtils.isNotEmpty(spreaderPosition)) {
			apronComponents.add(spreaderPosition);
		}
		return joinComponents(apronComponents.toArray(new String[apronComponents.size()]));
	}

	/**
	 * Four parts: crane name, trolley code ("M" or "P"), hoist code and spreader code. A trolley
	 * type with no entry in the map gives null and cuts the join off after the name.
	 */
	private String getQcSpreaderComponents() {

		String cheShortName = _eciPosition.getCheShortName() != null ? _eciPosition.getCheShortName() : getQcShortName(null);

		String[] platformComponents = new String[4];
			platformComponents[0] = cheShortName;
			platformComponents[1] = N42ECIMAP_TROLLEY_TYPE.get(_eciPosition.getQcTrolley());
			platformComponents[2] = N42ECIMAP_HOIST_POS.get(_eciPosition.getQcSpreaderOrientation().getHoistPosition());
			platformComponents[3] = N42ECIMAP_SPREADER_POS.get(_eciPosition.getQcSpreaderOrientation().getSpreaderPosition());
		return joinComponents(platformComponents);
	}

	// Returns null rather than "UNKNOWN" if the cheshortname could not be determined.
	@Nullable
	private String getQcShortName(@Nullable N4PosComponents inComponents) {
		// When no holder is supplied, it resolves one itself. Only the full path of getComponents
		// sets a yard bin; every slot-only fallback leaves it null.
		N4PosComponents components = inComponents != null ? inComponents : getComponents();
		AbstractBin yardBin = components.getYardBin(); // yardbin is set in getComponents
		
		if(yardBin == null) {
			LOGGER.debug("Could not determine QcShortName from components: " + inComponents + " YardBin is null.");
			return null;
		}
		
		// The owning CHE of the quay-crane bin is looked up through the argoYardUtils bean.
		IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean( "argoYardUtils" );
		Che qc = yardUtils.getOwnerCheOfQuayCraneBin(yardBin);
		if(qc == null) {
			return null;
		}
		return qc.getCheShortName();
	}

	@NotNull
	private String getYardComponentsAccountingForStradBlocks() {
		return joinComponents(getComponents().asArrayAccountingForStradBlocks());
	}

	/**
	 * Resolves a yard position into block, row, column and tier names. Positions that are neither
	 * in the yard nor trucks in an exchange lane, bins that are missing, and bins whose level-2
	 * ancestor is not a yard block all get a slot-only holder. Otherwise the block name is always
	 * set, and the remaining names depend on the branch below.
	 */
	@NotNull
	private N4PosComponents getComponents() {
		LocPosition locPosition = _eciPosition.getLocPosition();
		EquipBasicLengthEnum basicLengthEnum = _eciPosition.getBasicLengthEnum();
		if (!LocTypeEnum.YARD.equals(locPosition.getPosLocType()) && !locPosition.isTruckPositionInExchangeLane()) {
			return new N4PosComponents(locPosition.getPosSlot());
		}
		AbstractBin bin = locPosition.getPosBin();
		if (bin == null) {
			return new N4PosComponents(locPosition.getPosSlot());
		}
		AbstractBin blockBin = bin.findAncestorBinAtLevel(2L);
		if (blockBin == null || !AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
			return new N4PosComponents(locPosition.getPosSlot());
		}
		HibernateApi hibernateApi = HibernateApi.getInstance();
		AbstractYardBlock ayblock = (AbstractYardBlock) hibernateApi.downcast(blockBin, AbstractYardBlock.class);
		String blockName = ayblock.getAbnName();
		String rowName = null;
		String columnName = null;
		String tierName = null;
		BinNameTypeEnum binNameTypeEnum = findBinNameTypeEnum();
		// A null name type, caused by a null basic length, fails here only when assertions are
		// enabled. doSerialize catches that AssertionError and reports UNKNOWN.
		assert binNameTypeEnum != null;
		String schemeString = ayblock.getAyblkLabelSchemeHost();
		// Logical blocks and blocks without a host label scheme are checked first, so even a stack
		// bin in such a block yields a holder with only the block name.
		if (ayblock.isLogicalBlock()) {
			LOGGER.warn("not parsing " + locPosition.getPosSlot() + ", " + ayblock.getAbnName() + " is a logical block");
		} else if (schemeString == null) {
			LOGGER.warn("unable to parse " + locPosition.getPosSlot() + ", block " + ayblock.getAbnName() + " has no label scheme");
		} else if (basicLengthEnum != null && AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
			AbstractSection yardSection = (AbstractSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
			rowName = yardSection.getRowName(binNameTypeEnum);
			AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin,YardStack.class);
			columnName = yardStack.getColumnName(binNameTypeEnum);
			// A non-positive position tier falls back to the block's minimum tier. For example,
			// posTier 0 uses getMinTier().
			Long tierLong = locPosition.getPosTier() > 0 ? locPosition.getPosTier() : ayblock.getMinTier();
			tierName = ayblock.getTierName(tierLong);
		}
		else if( basicLengthEnum == null || AbstractBin.isBinInstanceOf( bin, YardSection.class ) ) {
			if( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( String.format( "null basicLengthEnum(%s) or YardSection (%s)", basicLengthEnum, bin ) );
			}
			PositionLabelScheme format = new PositionLabelScheme(schemeString);
			AbstractSection yardSection = null;
			try {
				yardSection = (AbstractSection) hibernateApi.downcast( bin, YardSection.class );
				rowName = yardSection.getRowName( binNameTypeEnum );
			}
			catch( Exception inException ) {
				LOGGER.error( inException.getMessage() );
			}
			if( rowName == null ) {
				rowName = format.getRowStringFromSlotString( locPosition.getPosSlot() );
			}
			columnName = format.getColumnStringFromSlotString(locPosition.getPosSlot());
			Long tierLong = locPosition.getPosTier() > 0 ? locPosition.getPosTier() : ayblock.getMinTier();

			tierName = ayblock.getTierName(tierLong);
		}

		// A missing crane orientation is recorded as UNKNOWN, so later readers of the holder never
		// see a null spreader position.
		SpreaderPositionEnum spreaderPos =
				_eciPosition.getQcSpreaderOrientation() == null
						? SpreaderPositionEnum.UNKNOWN
						: _eciPosition.getQcSpreaderOrientation().getSpreaderPosition();
		return new N4PosComponents(locPosition.getPosSlot(), ayblock, bin, blockName, rowName, columnName, tierName, locPosition.getPosOrientation(), spreaderPos);
	}

	/**
	 * BASIC20 maps to STANDARD, any other non-null length to ALTERNATE, and a null length to null.
	 */
	@Nullable
	private BinNameTypeEnum findBinNameTypeEnum() {
		EquipBasicLengthEnum basicLengthEnum = _eciPosition.getBasicLengthEnum();
		if (null != basicLengthEnum) {
			return basicLengthEnum.equals( EquipBasicLengthEnum.BASIC20) ? BinNameTypeEnum.STANDARD : BinNameTypeEnum.ALTERNATE;
		}
		return null;
	}

	/**
	 * Block plus straddle-aware column name, shared by the MAINT, XRAY and RECH positions.
	 */
	@NotNull
	private String getXRayMaintRechComponents() {
		N4PosComponents components = getComponents();
		String[] tpComponents = new String[2];
		tpComponents[0] = components.getBlockName();
		tpComponents[1] = components.getColumnNameBasedOnBlockType();
		return joinComponents(tpComponents);
	}

	/**
	 * Holds the names resolved for one position. The slot-only constructor leaves every name and
	 * the block null; the full constructor also carries the block, the bin, the door direction and
	 * the spreader position.
	 */
	private static class N4PosComponents {
		@Nullable
		private final String _unparsedPos;
		@Nullable
		private final AbstractYardBlock _yardBlock;
		@Nullable
		private AbstractBin _yardBin;
		@Nullable
		private final String _blockName;
		@Nullable
		private final String _rowName;
		@Nullable
		private final String _columnName;
		@Nullable
		private final String _tierName;
		/**
		 * Filled from the position's orientation. It is emitted only as a fifth element, when a
		 * tier is also present.
		 */
		@Nullable
		private final String _doorDir;
		private final SpreaderPositionEnum _spreaderPosition;


		private N4PosComponents(
				@Nullable String inUnparsedPos,
				@Nullable AbstractYardBlock inYardBlock,
				@Nullable AbstractBin inYardBin,
				@Nullable String inBlockName,
				@Nullable String inRowName,
				@Nullable String inColumnName,
				@Nullable String inTierName,
				@Nullable String inDoorDir,
				SpreaderPositionEnum inSpreaderPositionEnum) {
			_unparsedPos = inUnparsedPos;
			_yardBlock = inYardBlock;
			_yardBin = inYardBin;
			_blockName = inBlockName;
			_rowName = inRowName;
			_columnName = inColumnName;
			_tierName = inTierName;
			_doorDir = inDoorDir;
			_spreaderPosition = inSpreaderPositionEnum;
		}

		/**
		 * With every name null, asArrayAccountingForStradBlocks returns an empty array and both
		 * straddle-aware getters throw.
		 */
		private N4PosComponents(@Nullable String inUnparsedPos) {
			this(inUnparsedPos, null, null, null, null, null, null, null, SpreaderPositionEnum.UNKNOWN);
		}
		@Nullable
		private String getBlockName() {
			return _blockName;
		}

		@Nullable
		private String getTierName() {
			return _tierName;
		}

		private SpreaderPositionEnum getSpreaderPosition() {
			return _spreaderPosition;
		}

		/**
		 * On straddle blocks the roles of row and column are swapped, so this getter returns the
		 * row name. Preconditions throws a NullPointerException when no block was resolved.
		 */
		@Nullable
		private String getColumnNameBasedOnBlockType() {
			Preconditions.checkNotNull( _yardBlock, "Valid yard block is required to calculate column name [position=" + getUnparsedPos() + "]" );
			if( _yardBlock.isStraddleBlock() ) {
				return _rowName;
			}
			return _columnName;
		}

		@Nullable
		public String getRowNameBasedOnBlockType() {
			Preconditions.checkNotNull( _yardBlock, "Valid yard block  is required to calculate row name [position=" + getUnparsedPos() + "]" );
			if( _yardBlock.isStraddleBlock() ) {
				return _columnName;
			}
			return _rowName;
		}

		/**
		 * Builds the components in the order block, column, row, tier, door, using the
		 * straddle-aware getters. Example: a non-straddle block "A1" with row "03", column "12"
		 * and tier "2" gives {"A1","12","03","2"}. A straddle block puts the row name in the
		 * column position instead.
		 */
		@NotNull
		public String[] asArrayAccountingForStradBlocks() {
			if( _blockName == null ) {
				LOGGER.error( "asArrayAccountingForStradBlocks has empty array" );
				return new String[0];
			}
			// Only the block name was resolved, which happens for logical blocks and blocks
			// without a label scheme.
			if( _columnName == null && _rowName == null && _tierName == null ) {
				return new String[] {_blockName};
			}
			String fixedRowName = getRowNameBasedOnBlockType();
			String fixedColName = getColumnNameBasedOnBlockType();
			// Without a tier the array is shortened. If there is a tier but the straddle-aware
			// column is null, the null element makes joinComponents stop after the block.
			if( fixedColName == null && _tierName == null) {
				return new String[] {_blockName, fixedRowName};
			}
			else if( _tierName == null ) {
				return new String[] {_blockName, fixedColName, fixedRowName};
			}
			if (_doorDir != null && !_doorDir.isEmpty()) {
				return new String[] {_blockName, fixedColName, fixedRowName, _tierName, _doorDir };
			}
			return new String[] {_blockName, fixedColName, fixedRowName, _tierName };
		}

		@Nullable
		public String getUnparsedPos() {
			return _unparsedPos;
		}

		@Nullable
		public String getRowName() {
			return _rowName;
		}

		@Nullable
		public String getColumnName() {
			return _columnName;
		}


		@Nullable
		public AbstractYardBlock getYardBlock() {
			return _yardBlock;
		}
		@Nullable
		public AbstractBin getYardBin() {
			return _yardBin;
		}
	}

	/**
	 * @return true if the provided serialized position was the provided EciPosType, false otherwise.
	 */
	public static boolean isSerializedPosOfType( String inSerializedPos, EciPosType inEciPosType ) {
		// The delimiter is part of the prefix, so "YARD.A1.12" matches YARD, but a bare
		// "NOT_ON_TERMINAL" or "UNKNOWN" does not match its own type.
		return inSerializedPos != null && inSerializedPos.startsWith( inEciPosType.name() + LOC_DELIMITER );
	}


	private static final Logger LOGGER = Logger.getLogger( EciPositionSerializer.class );

	/**
	 * Trolley codes used by the QC spreader builder; any trolley type not listed maps to null.
	 */
	private static final Map<EciCraneTrolleyType, String> N42ECIMAP_TROLLEY_TYPE = new EnumMap<>( EciCraneTrolleyType.class );

	static {
		N42ECIMAP_TROLLEY_TYPE.put( EciCraneTrolleyType.MAIN, "M" );
		N42ECIMAP_TROLLEY_TYPE.put( EciCraneTrolleyType.PORTAL, "P" );
	}


	/**
	 * One-letter spreader codes; a null orientation never reaches these lookups without throwing
	 * first.
	 */
	private static final Map<SpreaderPositionEnum, String> N42ECIMAP_SPREADER_POS = new EnumMap<>( SpreaderPositionEnum.class );
	static {
		N42ECIMAP_SPREADER_POS.put( SpreaderPositionEnum.UNKNOWN, "U" );
		N42ECIMAP_SPREADER_POS.put( SpreaderPositionEnum.CENTER, "C" );
		N42ECIMAP_SPREADER_POS.put( SpreaderPositionEnum.HIGHBOLLARD, "H" );
		N42ECIMAP_SPREADER_POS.put( SpreaderPositionEnum.LOWBOLLARD, "L" );
	}

	/**
	 * Hoist codes; these are one or two letters long.
	 */
	private static final Map<HoistPositionEnum, String> N42ECIMAP_HOIST_POS = new EnumMap<>( HoistPositionEnum.class );

	static {
		N42ECIMAP_HOIST_POS.put( HoistPositionEnum.UNKNOWN, "U" );
		N42ECIMAP_HOIST_POS.put( HoistPositionEnum.CENTER, "C" );
		N42ECIMAP_HOIST_POS.put( HoistPositionEnum.WATERSIDE, "WS" );
		N42ECIMAP_HOIST_POS.put( HoistPositionEnum.LANDSIDE, "LS" );
	}

	/**
	 * Carry codes for the AHT position; an absent or unlisted carry position gives null and
	 * truncates the join.
	 */
	private static final Map<CarryPositionEnum, String> N42ECIMAP_CARRY_POS;

	static {
		N42ECIMAP_CARRY_POS = new HashMap<>( 4 );
		N42ECIMAP_CARRY_POS.put( CarryPositionEnum.FWD, "F" );
		N42ECIMAP_CARRY_POS.put( CarryPositionEnum.AFT, "R" );
		N42ECIMAP_CARRY_POS.put( CarryPositionEnum.CENTER, "C" );
		N42ECIMAP_CARRY_POS.put( CarryPositionEnum.UNKNOWN,"U" );
	}

	/**
	 * Door codes for the AHT position.
	 */
	private static final Map<DoorDirectionEnum, String> N42ECIMAP_DOOR_DIR = new HashMap<>( 3 );

	static {
		N42ECIMAP_DOOR_DIR.put( DoorDirectionEnum.AFT, "R" );
		N42ECIMAP_DOOR_DIR.put( DoorDirectionEnum.FWD, "F" );
		N42ECIMAP_DOOR_DIR.put( DoorDirectionEnum.UNKNOWN, "U" );
	}

	/**
	 * Name (or "UNKNOWN"), carry code and door code: name "T12" with FWD and AFT gives
	 * "AHT.T12.F.R". A null carry code drops both codes.
	 */
	private String getItvCarryComponents() {
		String[] components = new String[3];
		String shortName = _eciPosition.getCheShortName();
		components[0] = shortName == null ? CheKind.UNKNOWN.name() : shortName;
		components[1] = N42ECIMAP_CARRY_POS.get( _eciPosition.getCarryPositionOnItv() );
		components[2] = N42ECIMAP_DOOR_DIR.get( _eciPosition.getDoorDirection() );
		return joinComponents(components);
	}

	/**
	 * Location id then slot. A null location id truncates the result to an empty string, giving
	 * "TRUCK.".
	 */
	private String getTruckComponents(){
		String[] components = new String[2];
		LocPosition locPosition = _eciPosition.getLocPosition();
		components[0] = locPosition.getPosLocId();
		components[1] = locPosition.getPosSlot();
		return joinComponents( components );
	}

	/**
	 * Splits the slot on '.'. The first part becomes component 1. When there are exactly two parts
	 * and the second is three characters long, its characters are emitted in the order first,
	 * third, second: "04.A2B" gives "RC1.04.A.B.2". A second part of any other length is kept
	 * whole ("04.AB" gives "RC1.04.AB"). With three or more parts, only the first is kept.
	 */
	private String getRailcarComponents(){
		String[] components = new String[5];
		LocPosition locPosition = _eciPosition.getLocPosition();
		String posSlot = locPosition.getPosSlot();
		if (posSlot != null) {
			String parts[] = posSlot.split("\\" + LOC_DELIMITER);
			components[1] = parts[0];
			if (parts.length == 2) {
				String slotTier = parts[1];
				if (parts[1].length() == 3) {
					components[2] = String.valueOf(slotTier.charAt(0));
					components[3] = String.valueOf(slotTier.charAt(2));
					components[4] = String.valueOf(slotTier.charAt(1));
				} else {
					components[2] = slotTier;
				}
			}
		}
		// The location id is set last but sits at index 0, so a null location id empties the whole
		// result.
		components[0] = locPosition.getPosLocId();
		return joinComponents(components);
	}
}
