/*
 * Turns a terminal location position into a dot-separated position string, computing it once on
 * the first call to getPosition or isUnsupportedPosition and caching the result. The convert step
 * runs inside a persistence callback. It tries the cases in a fixed order: not on terminal,
 * vessel, a work instruction being carried or with a put or fetch underway, the transfer zone
 * subtypes, apron, and yard. It sets _formattedPosition and _isUnsupported. The component helpers
 * read block, section, stack and tier names into an N4PosComponents holder, which joinComponents
 * turns into a "."-joined string. The constructor chosen decides which basic length, che kind and
 * work instruction key are set, and several helpers throw BizFailure when these are missing. When
 * no case matches, the result falls back to the location type key plus the slot and is flagged
 * unsupported.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * N4 specific implementation of the position adapter, converting an N4 position into TEAMS format.
 *
 * @see IN4PositionAdapter
 **/
public class N4EciPositionAdapter implements IN4PositionAdapter {

    public N4EciPositionAdapter(@NotNull UserContext inContext, // context needed for create persistence transaction
                                @NotNull LocPosition inLocPosition, // position to be converted
                                @Nullable Serializable inWorkInstructionGkey // needed to access information on ITV and carrier movements
    ) {
        // Only this constructor keeps a work instruction key. It leaves _binBasicLength and
        // _cheKindEnum null, so getComponents parses the slot with the block's label scheme, and
        // the che-specific transfer point helpers throw for a null che kind.
        _userContext = inContext;
        _locPosition = inLocPosition;
        _workInstructionGkey = inWorkInstructionGkey;
    }

    /**
     * @param inEquipBasicLengthEnum 40 or 20. if not provided, the block length setting must be "standard"
     */
    public N4EciPositionAdapter(@NotNull UserContext inContext, @NotNull LocPosition inLocPosition, @Nullable EquipBasicLengthEnum inEquipBasicLengthEnum) {
        // No work instruction key is kept here, so convert never loads a WorkInstruction and skips
        // the carried and underway branches.
        _userContext = inContext;
        _locPosition = inLocPosition;
        _binBasicLength = inEquipBasicLengthEnum;
    }

    /**
     * Constructor with parameter cheKindEnum overloads the other constructor.
     *
     * @param inEquipBasicLengthEnum 40 or 20. if not provided, the block length setting must be "standard"
     * @param inCheKindEnum the expected type of che that needs the position conversion
     */
    public N4EciPositionAdapter(@NotNull UserContext inContext, @NotNull LocPosition inLocPosition, @Nullable EquipBasicLengthEnum inEquipBasicLengthEnum, @NotNull CheKindEnum inCheKindEnum) {
        // The che kind set after delegation selects the component array widths in the transfer
        // point helpers; only ASC and AGV are accepted there.
        this(inContext, inLocPosition, inEquipBasicLengthEnum);
        _cheKindEnum = inCheKindEnum;
    }

    public N4EciPositionAdapter(@NotNull UserContext inContext, @NotNull LocPosition inLocPosition) {
        // A bare null would match both three-argument constructors; the cast picks the one taking
        // a basic length, leaving length, che kind and work instruction key all null.
        this(inContext, inLocPosition, (EquipBasicLengthEnum) null);

    }

    @Override
    public boolean isUnsupportedPosition() {
        // _converted is set only after convert returns without collected errors, so after a failed
        // attempt the next call runs the whole conversion again.
        if (!_converted) {
            convert();
        }

        return _isUnsupported;
    }

    @Override
    public String getPosition() {
        // This method and isUnsupportedPosition share the one cached conversion; whichever is
        // called first triggers it.
        if (!_converted) {
            convert();
        }

        return _formattedPosition;
    }

    @NotNull
    private static String joinComponents(
            @NotNull String[] inComponents) {
        // Null entries are not removed. The method logs a warning with the array and the current
        // stack trace and then joins anyway. StringUtils.join renders a null element as an empty
        // string, so {"B1", null, "3"} becomes "B1..3".
        boolean isNullComponentFound = false;
        for (String component : inComponents) {
            if (component == null) {
                isNullComponentFound = true;
            }
        }
        if (isNullComponentFound) {
            LOGGER.warn(String.format("null component found in(%s) at(%s)",
                                      Arrays.asList(inComponents),
                                      Arrays.asList(new Throwable().getStackTrace())));
        }
        return StringUtils.join(inComponents, SEPARATOR);
    }

    /*
     * The request is wrapped in a persistence transaction.
     */
    private void convert() {
        // The conversion runs as a callback under the caller's user context. Failures inside it
        // are gathered into the returned MessageCollector, which is checked after invoke returns.
        PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {

            @Override
            protected void doInTransaction() {
                // The work instruction is looked up only when a key was given. With no key, both
                // work-instruction branches below are skipped.
                WorkInstruction workInstruction = (_workInstructionGkey != null)
                    ? (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, _workInstructionGkey)
                    : null;
                String posLocId = _locPosition.getPosLocId();
                String posSlot = _locPosition.getPosSlot();

                // Both outputs are reset at the start of every attempt, so a retry after a failed
                // conversion does not see values left over from the earlier run.
                _formattedPosition = null;
                _isUnsupported = false;

                /*
                 * This information is obtained from the domain model object.
                 * Processing is in the order listed until formattedPosition is set.
                 * If no result is found, then formattedPosition = <PosLocType>.<posSlot>
                 */
                if (notOnTerminal()) {
                    _formattedPosition = NOT_ON_TERMINAL;
                } else if (_locPosition.isVesselPosition()) {
                    // A null slot yields VESSEL.<locId>. A six-character slot is cut into three
                    // two-character parts, so slot "120482" gives VESSEL.<locId>.12.04.82. Any
                    // other length is appended whole.
                    if (posSlot == null) {
                        _formattedPosition = String.format("%s.%s", VESSEL, posLocId);

                    } else if (posSlot.length() == 6) {
                        _formattedPosition = String.format("%s.%s.%s.%s.%s", VESSEL, posLocId, posSlot.substring(0, 2), posSlot.substring(2, 4), posSlot.substring(4, 6));

                    } else {
                        _formattedPosition = String.format("%s.%s.%s", VESSEL, posLocId, posSlot);
                    }

                } else if (workInstruction != null && workInstruction.isBeingCarried()) {
                    // The ITV assignment takes priority. If it is active, only an AGV che produces
                    // a result, and the che assignment is not consulted. The ASC check runs only
                    // when the ITV assignment is missing or inactive. A che of another kind leaves
                    // the position null, which leads to the unsupported fallback.
                    WorkAssignment cheWorkassignment = workInstruction.getWiCheWorkAssignment();
                    WorkAssignment itvWorkassignment = workInstruction.getWiItvWorkAssignment();

                    if (itvWorkassignment != null && itvWorkassignment.hasSomeActiveStatus()) {
                        if (CheKindEnum.AGV.equals(itvWorkassignment.getWorkassignmentChe().getCheKindEnum())) {
                            _formattedPosition = String.format("%s.%s", AGV, itvWorkassignment.getWorkassignmentChe().getCheShortName());
                        }
                    } else if (cheWorkassignment != null && cheWorkassignment.hasSomeActiveStatus()) {
                        if (CheKindEnum.ASC.equals(cheWorkassignment.getWorkassignmentChe().getCheKindEnum())) {
                            _formattedPosition = String.format("%s.%s", ASC_SPREADER, cheWorkassignment.getWorkassignmentChe().getCheShortName());
                        }
                    }
                } else if (workInstruction != null && (
                    WiMoveStageEnum.PUT_UNDERWAY.equals(workInstruction.getWiMoveStage())
                    || WiMoveStageEnum.FETCH_UNDERWAY.equals(workInstruction.getWiMoveStage())
                    )) {

                    // While a put or fetch is underway, only an active assignment whose che is a
                    // QC gives QCSPREADER.<che short name>. Anything else falls through to the
                    // unsupported fallback.
                    WorkAssignment cheWorkassignment = workInstruction.getWiCheWorkAssignment();

                    if (cheWorkassignment != null && cheWorkassignment.hasSomeActiveStatus()) {
                        if (CheKindEnum.QC.equals(cheWorkassignment.getWorkassignmentChe().getCheKindEnum())) {
                            _formattedPosition = String.format("%s.%s", QC_SPREADER, cheWorkassignment.getWorkassignmentChe().getCheShortName());
                        }
                    }

                } else if (isTransferZone()) {
                    // The transfer zone subtypes are tested in order, and the first match sets the
                    // position. If none matches, the position stays null and the fallback below
                    // applies.
                    LOGGER.debug("Processing " + describePosition() + " as TZ.");

                    if (isQuayCranePlatform()) {
                        _formattedPosition = String.format("%s.%s", QC_PLATFORM, getQcPlatformComponents());

                    } else if (isQuayCraneTransferPoint()) {

                        // The quay crane transfer point passes the raw slot through unchanged,
                        // with no parsing.
                        _formattedPosition = String.format("%s.%s", QCTP, getQcTpComponents());

                    } else if (isCantileverRack()) {

                        _formattedPosition = String.format("%s.%s", CUSTOMIZATION, getYardComponentsAccountingForStradBlocks());

                    } else if (isXray()) {

                        _formattedPosition = String.format("%s.%s", XRAY, getXRayMaintRechComponents());

                    } else if (isMaintenance()) {

                        _formattedPosition = String.format("%s.%s", MAINT, getXRayMaintRechComponents());

                    } else if (isRecharge()) {

                        _formattedPosition = String.format("%s.%s", RECH, getXRayMaintRechComponents());

                    } else if (isWatersideTransferPoint()) {

                        LOGGER.debug("Processing " + describePosition() + " as waterside TP.");

                        // Waterside racks use the plain yard component join, while non-rack
                        // waterside points depend on the che kind.
                        if (_locPosition.isRack()) {
                            _formattedPosition = String.format("%s.%s", WSRACK, getYardComponentsAccountingForStradBlocks());

                        } else {
                            _formattedPosition = String.format("%s.%s", WSTP, getCheSpecificWsTpComponents());
                        }

                    } else if (isLandsideTransferPoint()) {

                        LOGGER.debug("Processing " + describePosition() + " as landside TP.");

                        // A landside rack needs an ASC or AGV che kind; with any other value,
                        // including null, getCheSpecificRackComponents throws BizFailure.
                        if (_locPosition.isRack()) {
                            _formattedPosition = String.format("%s.%s", LSRACK, getCheSpecificRackComponents());

                        } else {
                            _formattedPosition = String.format("%s.%s", LSTP, getCheSpecificLsTpComponents());
                        }

                    } else if (isCantileverTransferPoint()) {

                        _formattedPosition = String.format("%s.%s", CLTP, getCheSpecificClTpComponents());

                    } else if (isRailTransferPoint()) {

                        LOGGER.debug("Processing " + describePosition() + " as rail TP.");

                        // Rack and non-rack rail positions build the same block.column string and
                        // differ only in the prefix.
                        if (_locPosition.isRack()) {
                            _formattedPosition = String.format("%s.%s", RCRACK, getRailTpRackComponents());

                        } else {
                            _formattedPosition = String.format("%s.%s", RCTP, getRailTpComponents());
                        }
                    }
                } else if (_locPosition.isApron()) {

                    LOGGER.debug("Processing " + describePosition() + " as APRON.");

                    // An apron position maps to the constant alone, with no slot or block parts.
                    _formattedPosition = APRON;


                } else if (_locPosition.isYardPosition()) {

                    LOGGER.debug("Processing " + describePosition() + " as yard position.");

                    // Parallel buffer positions use the raw slot, so slot "B12" gives PB.B12, and
                    // other yard positions use the parsed block, column, row and tier.
                    if (isParallelBuffer()) {
                        _formattedPosition = String.format("%s.%s", PB, posSlot);
                    } else {
                        _formattedPosition = String.format("%s.%s", YARD, getYardComponentsAccountingForStradBlocks());
                    }
                }

                LOGGER.debug("Formatted position is " + _formattedPosition);

                // The fallback is <location type key>.<slot>, and it flags the position
                // unsupported. String.format renders a null slot as the text "null".
                if (_formattedPosition == null) {
                    LOGGER.error(String.format("Can't determine TEAMS format for(%s)", _locPosition.toString()));
                    _formattedPosition = String.format("%s.%s", _locPosition.getPosLocType().getKey(), posSlot);
                    _isUnsupported = true;
                }
            }
        });

        // Errors collected by the callback mark the position unsupported and are rethrown as a
        // BizFailure. _converted stays false in this case.
        if (mc.hasError()) {
            _isUnsupported = true;
            throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));
        }

        _converted = true;
    }

    /**
     * For AGV only the first two parsed parts are kept, so {"B1", "05", "A", "2"} gives "B1.05",
     * while ASC gets the full yard join.
     */
    private String getCheSpecificRackComponents() {
        if (CheKindEnum.ASC.equals(_cheKindEnum)) {
            return getYardComponentsAccountingForStradBlocks();

        } else if (CheKindEnum.AGV.equals(_cheKindEnum)) {
            String[] arr = getComponents().asArrayAccountingForStradBlocks();
            return arr[0] + SEPARATOR + arr[1];

        } else {
            throw BizFailure.create("Unexpected CheKindEnum: " + _cheKindEnum);
        }
    }

    /**
     * The array width from newTpComponentArrayForCheKind decides the output. ASC gets
     * block.column.row.tier, and AGV gets block.column. Column and row are swapped for straddle
     * blocks by the BasedOnBlockType getters.
     */
    private String getCheSpecificWsTpComponents() {
        String[] tpComponents = newTpComponentArrayForCheKind();
        N4PosComponents components = getComponents();
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getColumnNameBasedOnBlockType();

        if (tpComponents.length > 3) {
            tpComponents[2] = components.getRowNameBasedOnBlockType();
            tpComponents[3] = components.getTierName();
        }

        return joinComponents(tpComponents);
    }

    @NotNull
    private String getCheSpecificLsTpComponents() {
        // Same layout as the waterside case, except that the fourth ASC part is the fixed tier "1"
        // instead of the position's tier.
        String[] tpComponents = newTpComponentArrayForCheKind();
        N4PosComponents components = getComponents();
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getColumnNameBasedOnBlockType();

        if (tpComponents.length > 3) {
            tpComponents[2] = components.getRowNameBasedOnBlockType();
            tpComponents[3] = String.valueOf(1);
        }

        return joinComponents(tpComponents);
    }

    @NotNull
    private String[] newTpComponentArrayForCheKind() {
        String[] tpComponents;
        if (CheKindEnum.ASC.equals(_cheKindEnum)) {
            tpComponents = new String[4];

        } else if (CheKindEnum.AGV.equals(_cheKindEnum)) {
            tpComponents = new String[2];

        } else {
            throw BizFailure.create("Unexpected CheKindEnum: " + _cheKindEnum);
        }
        return tpComponents;
    }

    private String getRailTpComponents() {
        // Produces block.column, where the column is the row name on straddle blocks.
        N4PosComponents components = getComponents();
        String[] tpComponents = new String[2];
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getColumnNameBasedOnBlockType();
        return joinComponents(tpComponents);
    }

    private String getRailTpRackComponents() {
        // Produces the same block.column string as getRailTpComponents; only the prefix chosen in
        // convert tells rail racks from rail transfer points.
        N4PosComponents components = getComponents();
        String[] tpComponents = new String[2];
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getColumnNameBasedOnBlockType();
        return joinComponents(tpComponents);
    }

    private String getCheSpecificClTpComponents() {
        String[] tpComponents;
        if (CheKindEnum.ASC.equals(_cheKindEnum)) {
            tpComponents = new String[4];

        } else if (CheKindEnum.AGV.equals(_cheKindEnum)) {
            tpComponents = new String[3];

        } else {
            throw BizFailure.create("Unexpected CheKindEnum: " + _cheKindEnum);
        }

        N4PosComponents components = getClTpComponentsForStraddle();
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getRowName();
        tpComponents[2] = components.getColumnName();

        if (tpComponents.length > 3) {
            tpComponents[3] = String.valueOf("1");
        }

        return joinComponents(tpComponents);
    }

    private N4PosComponents getClTpComponentsForStraddle() {
        // Every early return builds slot-only components whose names are null, so the caller's
        // join yields empty parts and a warning.
        if (_isUnsupported) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        // A basic length of 20 or 40 is required. This check comes before the location type check,
        // so even a non-yard position throws when the length is null.
        if (!EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && !EquipBasicLengthEnum.BASIC40.equals(_binBasicLength)) {
            throw BizFailure.create("Unexpected EquipBasicLengthEnum: " + _binBasicLength);
        }

        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        // The block is the position bin's ancestor at POSITION_BLOCK_LEVEL; a bin that is not
        // under a yard block gets slot-only components.
        AbstractBin blockBin = bin.findAncestorBinAtLevel(POSITION_BLOCK_LEVEL);
        if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
            HibernateApi hibernateApi = HibernateApi.getInstance();
            AbstractYardBlock ayBlock = (AbstractYardBlock) hibernateApi.downcast(blockBin, AbstractYardBlock.class);
            if (ayBlock == null) {
                return new N4PosComponents(_locPosition.getPosSlot());
            }

            // Only straddle blocks get lane and slot names; any other yard block is logged and
            // gets slot-only components.
            boolean isStraddleBlock =  ayBlock.isStraddleBlock();
            if (!isStraddleBlock) {
                LOGGER.warn("RTG blocks are not supported for now" + ayBlock);
                return new N4PosComponents(_locPosition.getPosSlot());
            }

            // The section is the stack bin's parent and the stack is the bin itself; the asserts
            // take effect only when the JVM runs with assertions enabled.
            YardSection yardSection = (YardSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
            assert (yardSection != null) : "yardSection is null";
            AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin, YardStack.class);
            assert (yardStack != null) : "yardStack is null";

            String slotName = null;
            String lane = null;

            // For 20-foot AGV work the lane is the section's standard row name. The slot depends
            // on the section's allowed lengths. In an EVEN section an even column index keeps the
            // stack's own standard name, and an odd index takes the paired stack's alternate name.
            // In an ODD section this is reversed. For example, in an EVEN section index 5 uses the
            // neighbour's name. Other allowed-length values leave both names null.
            if (EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && CheKindEnum.AGV.equals(_cheKindEnum)) {
                SectionLengthsAllowedEnum lengthsAllowedEnum = yardSection.getAcnsnLengthsAllowed();
                assert (lengthsAllowedEnum != null) : "lengthsAllowedEnum is null";

                if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) || SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum)) {
                    long slotIndex = yardStack.getAstColIndex();
                    lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
                    if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum)) {
                        if (slotIndex % 2L == 0) {
                            slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);

                        } else {
                            slotName = getPairedStackAbnNameForBlock(blockBin, yardSection, slotIndex);
                        }
                    }
                    if (SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum)) {
                        if (slotIndex % 2L == 1) {
                            slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);

                        } else {
                            slotName = getPairedStackAbnNameForBlock(blockBin, yardSection, slotIndex);
                        }
                    }
                }
            }
            // For 20-foot ASC work the stack's own standard column name and the section's standard
            // row name are used, without any parity check.
            if (EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && CheKindEnum.ASC.equals(_cheKindEnum)) {
                slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);
                lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
            }
            // For 40-foot equipment the alternate names of the stack and section are used,
            // whatever the che kind.
            if (EquipBasicLengthEnum.BASIC40.equals(_binBasicLength)) {
                slotName = yardStack.getColumnName(BinNameTypeEnum.ALTERNATE);
                lane = yardSection.getRowName(BinNameTypeEnum.ALTERNATE);
            }

            // Only when both names are missing does the method fall back to slot-only; a single
            // null name still builds full components with that part null.
            if (lane == null && slotName == null) {
                return new N4PosComponents(_locPosition.getPosSlot());
            }


            // The tier is left null here; the ASC cantilever output supplies the literal "1"
            // instead.
            return new N4PosComponents(_locPosition.getPosSlot(), ayBlock, ayBlock.getAbnName(), lane, slotName, null);
        }

        return new N4PosComponents(_locPosition.getPosSlot());
    }

    /**
     * @param inBlockBin   a blockBin
     * @param inSection    a YardSection
     * @param inIndex      the column index of the stack
     * @return the ALTERNATE column name of the paired stack in the section
     */
    @Nullable
    private static String getPairedStackAbnNameForBlock(@Nullable AbstractBin inBlockBin, @Nullable YardSection inSection, long inIndex) {
        if (inBlockBin == null || inSection == null) {
            return null;
        }

        // The block must carry the extend-ascending flag; a null value throws BizFailure naming
        // the block's gkey and name.
        Boolean extendAscending = (Boolean) inBlockBin.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);
        if (extendAscending == null) {
            throw BizFailure.create("Unexpected STKBLK40S_EXTEND_ASCENDING for block(" + inBlockBin.getAbnGkey() + ") " + inBlockBin.getAbnName());
        }

        YardStack stack;
        // Ascending blocks pair with the previous index, for example 5 pairs with 4, and indices
        // below 2 are rejected. Descending blocks pair with the next index, for example 5 pairs
        // with 6. A missing neighbour yields null.
        if (extendAscending) {
            if (inIndex < 2) {
                throw BizFailure.create("Unexpected index number:" + inIndex);
            }
            stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex - 1);
        } else {
            stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex + 1);
        }

        if (stack == null) {
            return null;
        }

        return stack.getColumnName(BinNameTypeEnum.ALTERNATE);
    }

    private String getQcTpComponents() {
        // Returns the slot exactly as stored on the position, or null when the position has none.
        N4PosComponents components = getComponents();
        return components.getUnparsedPos();
    }

    private String getQcPlatformComponents() {
        // Builds block.column.row, where a column of "W" becomes "WS" and "L" becomes "LS", and
        // any other value is kept. For example, block "Q1", column "W" and row "3" give "Q1.WS.3".
        N4PosComponents components = getComponents();
        String[] platformComponents = new String[3];
        platformComponents[0] = components.getBlockName();
        String colName = components.getColumnNameBasedOnBlockType();
        switch (colName) {
            case "W":
                platformComponents[1] = "WS";
                break;
            case "L":
                platformComponents[1] = "LS";
                break;
            default:
                platformComponents[1] = colName;
                break;
        }
        platformComponents[2] = components.getRowNameBasedOnBlockType();
        return joinComponents(platformComponents);
    }

    private String getYardComponentsAccountingForStradBlocks() {
        // Delegates the choice between one, two, three or four parts to
        // asArrayAccountingForStradBlocks.
        return joinComponents(getComponents().asArrayAccountingForStradBlocks());
    }

    private N4PosComponents getComponents() {
        // Returns the same slot-only fallbacks as getClTpComponentsForStraddle, but here no basic
        // length is required.
        if (_isUnsupported) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return new N4PosComponents(_locPosition.getPosSlot());
        }

        AbstractBin blockBin = bin.findAncestorBinAtLevel(POSITION_BLOCK_LEVEL);
        if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
            HibernateApi hibernateApi = HibernateApi.getInstance();
            AbstractYardBlock ayblock = (AbstractYardBlock) hibernateApi.downcast(blockBin, AbstractYardBlock.class);
            String blockName = ayblock.getAbnName();
            String rowName = null;
            String columnName = null;
            String tierName = null;
            String schemeString = ayblock.getAyblkLabelSchemeHost();

            // A logical block keeps only its block name, so the yard join yields just that name.
            if (ayblock.isLogicalBlock()) {
                LOGGER.warn("not parsing " + _locPosition.getPosSlot() + ", " + ayblock.getAbnName() + " is a logical block");

            } else if (schemeString == null) {
                LOGGER.warn("unable to parse " + _locPosition.getPosSlot() + ", block " + ayblock.getAbnName() + " has no label scheme");

            } else if (_binBasicLength != null && AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
                BinNameTypeEnum binNameTypeEnum = findBinNameTypeEnum();
                YardSection yardSection = (YardSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
                rowName = yardSection.getRowName(binNameTypeEnum);
                AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin, YardStack.class);
                columnName = yardStack.getColumnName(binNameTypeEnum);
                // A position tier of zero or less is replaced by the block's minimum tier before
                // it is turned into a tier name.
                Long tierLong = _locPosition.getPosTier().longValue() > 0L ? _locPosition.getPosTier().longValue() : ayblock.getMinTier();
                tierName = ayblock.getTierName(tierLong);

            } else {
                LOGGER.debug("no expecting length as null");
                // Without a basic length, row and column are parsed from the slot string using the
                // block's host label scheme.
                PositionLabelScheme format = new PositionLabelScheme(schemeString);
                rowName = format.getRowStringFromSlotString(_locPosition.getPosSlot());
                columnName = format.getColumnStringFromSlotString(_locPosition.getPosSlot());

                Long tierLong = _locPosition.getPosTier().longValue() > 0L ? _locPosition.getPosTier().longValue() : ayblock.getMinTier();
                tierName = ayblock.getTierName(tierLong);
            }
            return new N4PosComponents(_locPosition.getPosSlot(), ayblock, blockName, rowName, columnName, tierName);
        }

        return new N4PosComponents(_locPosition.getPosSlot());
    }

    @Nullable
    private BinNameTypeEnum findBinNameTypeEnum() {

        // BASIC20 maps to STANDARD and any other non-null length maps to ALTERNATE; null is
        // returned only when no length was given.
        if (_binBasicLength != null) {
            return _binBasicLength == EquipBasicLengthEnum.BASIC20 ? BinNameTypeEnum.STANDARD : BinNameTypeEnum.ALTERNATE;
        }
        return null;
    }

    private boolean isTransferZone() {
        // Every missing prerequisite returns false: a non-yard type, no bin, no block for the bin,
        // or no yard utilities bean.
        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return false;
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return false;
        }
        AbstractBlock block  =  BinModelHelper.getBlockFromModelBin(bin);
        if (block == null) {
            return false;
        }
        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean(YARD_UTILS_BEAN_ID);
        if (yardUtils == null) {
            return false;
        }
        return yardUtils.isBlockTransferZone(block);
    }

    private boolean isQuayCranePlatform() {
        // Follows the same guard sequence as isTransferZone and differs only in the final
        // predicate on the yard utilities bean.
        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return false;
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return false;
        }
        AbstractBlock block  =  BinModelHelper.getBlockFromModelBin(bin);
        if (block == null) {
            return false;
        }
        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean(YARD_UTILS_BEAN_ID);
        if (yardUtils == null) {
            return false;
        }
        return yardUtils.isBlockQuayCranePlatform(block);
    }

    private boolean isQuayCraneTransferPoint() {
        // Uses the same guards and asks whether the block is a quay crane transfer zone.
        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return false;
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return false;
        }
        AbstractBlock block  =  BinModelHelper.getBlockFromModelBin(bin);
        if (block == null) {
            return false;
        }
        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean(YARD_UTILS_BEAN_ID);
        if (yardUtils == null) {
            return false;
        }
        return yardUtils.isBlockQuayCraneTransferZone(block);
    }

    private static boolean isCantileverRack() {
        return false;
    }

    private boolean isCantileverTransferPoint() {
        return _locPosition.isCantileverTransferPoint();
    }

    private boolean isWatersideTransferPoint() {
        return _locPosition.isWatersideTransferPoint();
    }

    private boolean isLandsideTransferPoint() {
        return _locPosition.isLandsideTransferPoint();
    }

    private boolean isRailTransferPoint() {
        return _locPosition.isRailTransferPoint();
    }

    private boolean isXray() {
        return _locPosition.isXray();
    }

    private boolean isMaintenance() {
        return _locPosition.isMaintenance();
    }

    private boolean isRecharge() {
        return _locPosition.isRecharge();
    }

    private boolean isParallelBuffer() {
        // Unlike the other yard predicates, this one does not look up a block first and passes the
        // bin itself to the yard utilities bean.
        if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
            return false;
        }

        AbstractBin bin = _locPosition.getPosBin();
        if (bin == null) {
            return false;
        }

        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean(YARD_UTILS_BEAN_ID);
        if (yardUtils == null) {
            return false;
        }

        return yardUtils.isBinWithinBlockOfParallelBuffers(bin);
    }

    private boolean notOnTerminal() {
        // The position name is compared with the same constant that convert then emits as the
        // whole result.
        return NOT_ON_TERMINAL.equals(_locPosition.getPosName());
    }

    @NotNull
    private String getXRayMaintRechComponents() {
        // X-ray, maintenance and recharge positions all share the block.column layout and differ
        // only in the prefix.
        N4PosComponents components = getComponents();
        String[] tpComponents = new String[2];
        tpComponents[0] = components.getBlockName();
        tpComponents[1] = components.getColumnNameBasedOnBlockType();
        return joinComponents(tpComponents);
    }

    private String describePosition() {
        // Used only in debug logging. During convert the formatted position shown here is null,
        // because it is reset before the branches run.
        return "WIGkey: [" + _workInstructionGkey + "] locPos: [" + _locPosition + "] formattedPos: [" + _formattedPosition + "]";
    }

    /**
     * Holds the names parsed from a yard position together with the raw slot. The slot-only
     * constructor leaves the block and all names null.
     */
    private static class N4PosComponents {
        private String _unparsedPos;
        private AbstractYardBlock _yardBlock;
        private String _blockName;
        private String _rowName;
        private String _columnName;
        private String _tierName;

        private N4PosComponents(String inUnparsedPos,
                                AbstractYardBlock inYardBlock,
                                String inBlockName,
                                String inRowName,
                                String inColumnName,
                                String inTierName) {
            _unparsedPos = inUnparsedPos;
            _yardBlock = inYardBlock;

            _blockName = inBlockName;
            _rowName = inRowName;
            _columnName = inColumnName;
            _tierName = inTierName;
        }

        private N4PosComponents(String inUnparsedPos) {
            _unparsedPos = inUnparsedPos;
            _yardBlock = null;

            _blockName = null;
            _rowName = null;
            _columnName = null;
            _tierName = null;
        }

        private String getBlockName() {
            return _blockName;
        }

        private String getTierName() {
            return _tierName;
        }

        // Note: column/row are reversed when block.isStraddleBlock()
        private String getColumnNameBasedOnBlockType() {
            // Requires a non-null block, so only components built with a yard block may call this
            // or getRowNameBasedOnBlockType.
            if (_yardBlock.isStraddleBlock()) {
                return _rowName;
            } else {
                return _columnName;
            }
        }

        public String getRowNameBasedOnBlockType() {
            if (_yardBlock.isStraddleBlock()) {
                return _columnName;
            } else {
                return _rowName;
            }
        }

        public String[] asArrayAccountingForStradBlocks() {
            // Picks the array shape from which names are present. If all three are null, only the
            // block is returned. If the swapped column and the tier are null, the result is block
            // and row. If only the tier is null, the result is block, column and row; otherwise
            // all four are returned. For example, a straddle block with row "A", column "07" and
            // tier "2" gives {block, "A", "07", "2"}.
            if (_columnName == null && _rowName == null && _tierName == null) {
                return new String[]{_blockName};
            }
            String fixedRowName = getRowNameBasedOnBlockType();
            String fixedColName = getColumnNameBasedOnBlockType();

            if (fixedColName == null && _tierName == null) {
                return new String[]{_blockName, fixedRowName};

            } else if (_tierName == null) {
                return new String[]{_blockName, fixedColName, fixedRowName};
            }
            return new String[]{_blockName, fixedColName, fixedRowName, _tierName};
        }

        public String getUnparsedPos() {
            return _unparsedPos;
        }

        public String getRowName() {
            return _rowName;
        }

        public String getColumnName() {
            return _columnName;
        }
    }

    private static final String VESSEL = "VESSEL";
    private static final String AGV = "AGV";
    private static final String ASC_SPREADER = "ASCSPREADER";
    private static final String QC_SPREADER = "QCSPREADER";
    private static final String QC_PLATFORM = "QCPLATFORM";
    private static final String QCTP = "QCTP";

    /**
     * Apron positions are reported with this value, not with a name derived from the constant's
     * identifier.
     */
    private static final String APRON = "QCSTACK";

    private static final String WSRACK = "WSRACK";
    private static final String LSRACK = "LSRACK";

    private static final String WSTP = "WSTP";
    private static final String LSTP = "LSTP";
    private static final String CLTP = "CLTP";

    // cantilever rack
    private static final String CUSTOMIZATION = "CLRACK";

    private static final String RCTP = "RCTP";
    private static final String RCRACK = "RCRACK";

    private static final String XRAY = "X-RAY";
    private static final String MAINT = "MAINT";
    private static final String RECH = "RECH";
    private static final String YARD = "YARD";
    private static final String PB = "PB";

    /**
     * Serves both as the position name that marks an off-terminal position and as the formatted
     * result for it.
     */
    private static final String NOT_ON_TERMINAL = "OUT.NOT_ON_TERMINAL";
    private static final Logger LOGGER = Logger.getLogger(N4EciPositionAdapter.class);

    private static final String SEPARATOR = ".";

    private static final String YARD_UTILS_BEAN_ID = "argoYardUtils";

    /**
     * Bin hierarchy level at which the block ancestor is looked up in the component helpers.
     */
    private static final long POSITION_BLOCK_LEVEL = 2L;

    /**
     * Set only after a conversion finishes without collected errors; it gates the lazy call to
     * convert.
     */
    private boolean _converted;
    /**
     * Set by the fallback or by collected errors. While it is true, getComponents and
     * getClTpComponentsForStraddle return slot-only components.
     */
    private boolean _isUnsupported;

    private UserContext _userContext;
    private LocPosition _locPosition;
    private Serializable _workInstructionGkey;
    private EquipBasicLengthEnum _binBasicLength;
    /**
     * Cached conversion result, returned by getPosition once _converted is true.
     */
    private String _formattedPosition;
    private CheKindEnum _cheKindEnum;
}
