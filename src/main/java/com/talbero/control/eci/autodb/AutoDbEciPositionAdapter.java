/*
 * Translates AutoDB ECI position strings into N4 location fields (position type, location type,
 * location id and slot) by extending the common ECI position adapter. doParse handles two special
 * raw values and otherwise defers to the superclass. parseLocationElements receives dot-separated
 * tokens whose first token names the position type. It runs an optional length validator bean,
 * records an EciPosType and hands the remaining tokens to a type-specific parser. The parsers
 * shown here resolve blocks, sections, stacks and label schemes from the thread yard's bin model,
 * write the shared protected fields, and call setError when a token count or lookup fails.
 * getEciCraneLiftMode is a standalone static helper that derives a lift mode from hoist and
 * spreader codes.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionLengthValidator;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.PositionLabelElement;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoDbEciPositionAdapter extends CommonEciPositionAdapter {

    private static final Logger LOGGER = Logger.getLogger(AutoDbEciPositionAdapter.class);

    /**
     * Maps one-letter spreader codes to spreader positions: C to center, H to high bollard and L
     * to low bollard; ImmutableMap rejects any later change.
     */
    private static final Map<String, SpreaderOrientation.SpreaderPositionEnum> T2N4MAP_SPREADER_POS = ImmutableMap.of(
        "C", SpreaderOrientation.SpreaderPositionEnum.CENTER,
        "H", SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD,
        "L", SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD);


    /**
     * Builds the adapter for a raw position with no carriage slot; the validator bean is looked up
     * once here, not on every parse.
     */
    public AutoDbEciPositionAdapter(@NotNull UserContext inUserContext,
                                    @Nullable String inRawPosition) {
        super(inUserContext, inRawPosition);
        setEciPosLengthValidator();
    }

    public AutoDbEciPositionAdapter(@NotNull UserContext inUserContext,
                                    @Nullable String inRawPosition,
                                    @Nullable String inSlotPosOnCarriage) {
        super(inUserContext, inRawPosition);
        setEciPosLengthValidator();
        // The carriage slot is stored as given, null included, and only after the superclass
        // constructor has returned, so that constructor cannot see it.
        _locSlotOnCarriage = inSlotPosOnCarriage;
    }

    /**
     * Two raw values are handled before token parsing: UNDEFINED is an error with no fields set,
     * and OUT.NOT_ON_TERMINAL records a not-on-terminal type with a community location and no
     * slot. Any other value, null included, goes to the superclass parser because the
     * literal-first equals calls are false for null.
     */
    @Override
    protected void doParse() {

        if ("UNDEFINED".equals(_rawPosition)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("AutoDB ECI position(%s) could not be converted into an N4 position", _rawPosition));
            }

            setError();
            return;

        } else if ("OUT.NOT_ON_TERMINAL".equals(_rawPosition)) {
            _eciPosType = EciPosType.NOT_ON_TERMINAL;
            _locType = LocTypeEnum.COMMUNITY;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("received AutoDB ECI position(%s)", _rawPosition));
            }
        } else {
            super.doParse();
        }
    }

    /**
     * Looks up the bean named autodbPositionValidator only when the portal context contains it;
     * otherwise the inherited validator setting is left as it was.
     */
    private void setEciPosLengthValidator() {
        if (PortalApplicationContext.containsBean("autodbPositionValidator")) {
            IEciPositionLengthValidator eciPositionLengthValidator = (IEciPositionLengthValidator) PortalApplicationContext.getBean("autodbPositionValidator");
            setEciPositionLengthValidator(eciPositionLengthValidator);
        }
    }


    /**
     * The first token picks both the EciPosType and the parser, and the parsers get only the
     * remaining tokens; for example YARD.A.2.7 yields type YARD and elements A, 2, 7.
     */
    @Override
    protected void parseLocationElements(@NotNull String... inElements) throws BizViolation {

        // Assume that the passed elements array contains at least one element describing the position type: yard, st, qcplatform etc.
        assert inElements.length > 0;

        // A view of the tokens after the type; with an empty array and assertions off, subList(1,
        // 0) throws IllegalArgumentException.
        final List<String> positionElements = Arrays.asList(inElements).subList(1, inElements.length);

        // The validator sees the full array, type token included, and any non-null complaint
        // string aborts with a BizViolation before the position type is recorded.
        if (_eciPositionLengthValidator != null) {
            String validationComplaints = _eciPositionLengthValidator.getLengthValidationComplaints(inElements);
            if (validationComplaints != null) {
                throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, validationComplaints);//Will pass back the actual complaints
            }
        }

        // Several tokens share a parser and differ only in the type recorded and the rack rule:
        // WSTP, LSTP and RCTP forbid a rack, RCRACK requires one, and MAINT, X-RAY and RECH leave
        // it undefined. CLRACK is parsed as a yard position, and AGV is recorded as the AHT type.
        switch (inElements[0]) {
            case "YARD":
                _eciPosType = EciPosType.YARD;
                parseYardPosition(positionElements);
                break;

            case "WSTP":
                _eciPosType = EciPosType.WSTP;
                parseEndTzPosition(positionElements, RackRequirement.MUST_NOT_BE_RACK);
                break;

            case "MAINT":
                _eciPosType = EciPosType.MAINT;
                parseEndTzPosition(positionElements, RackRequirement.UNDEFINED);
                break;

            case "X-RAY":
                _eciPosType = EciPosType.XRAY;
                parseEndTzPosition(positionElements, RackRequirement.UNDEFINED);
                break;

            case "RECH":
                _eciPosType = EciPosType.RECH;
                parseEndTzPosition(positionElements, RackRequirement.UNDEFINED);
                break;

            case "WSRACK":
                _eciPosType = EciPosType.WSRACK;
                parseEndRackPosition(positionElements);
                break;

            case "CLRACK":
                _eciPosType = EciPosType.CLRACK;
                parseYardPosition(positionElements);
                break;

            case "CLTP":
                _eciPosType = EciPosType.CLTP;
                parseSideTzPosition(positionElements);
                break;

            case "LSTP":
                _eciPosType = EciPosType.LSTP;
                parseEndTzPosition(positionElements, RackRequirement.MUST_NOT_BE_RACK);
                break;

            case "LSRACK":
                _eciPosType = EciPosType.LSRACK;
                parseEndRackPosition(positionElements);
                break;

            case "RCTP":
                _eciPosType = EciPosType.RCTP;
                parseEndTzPosition(positionElements, RackRequirement.MUST_NOT_BE_RACK);
                break;

            case "RCRACK":
                _eciPosType = EciPosType.RCRACK;
                parseEndTzPosition(positionElements, RackRequirement.MUST_BE_RACK);
                break;

            case "VESSEL":
                _eciPosType = EciPosType.VESSEL;
                parseVesselPosition(positionElements);
                break;

            case "QCPLATFORM":
                _eciPosType = EciPosType.QCPLATFORM;
                parseQcPlatformPosition(positionElements);
                break;

            case "QCTP":
                _eciPosType = EciPosType.QCTP;
                parseQcAndLane(positionElements);
                break;

            case "QCLANE":
                _eciPosType = EciPosType.QCLANE;
                parseQcAndLane(positionElements);
                break;

            case "AGV":
                _eciPosType = EciPosType.AHT;
                parseAhtPosition(positionElements);
                break;

            case "ASCSPREADER":
                _eciPosType = EciPosType.ASCSPREADER;
                parseAscSpreaderPosition(positionElements);
                break;

            case "QCSPREADER":
                _eciPosType = EciPosType.QCSPREADER;
                parseQcSpreaderPosition(positionElements);
                break;

            case "QCSTACK":
                _eciPosType = EciPosType.QCSTACK;
                parseQcStackPosition(positionElements);
                break;

            case "PB":
                _eciPosType = EciPosType.PBUFFER;
                parseParallelBufferPosition(positionElements);
                break;

            // An unknown type token marks an error without throwing and leaves the position type
            // unset by this method.
            default:
                setError();

        }
    }

    /**
     * Expects exactly two tokens, a crane short name and a number. The slot is first composed as
     * name, S, number and .1, so abc and 1 give abcS1.1. It is then replaced by the name of the
     * yard's apron block. If the bin model or apron block is missing, setError is called and the
     * composed slot remains.
     */
    @Override
    protected void parseQcStackPosition(@NotNull List<String> inElements) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Parsing QcStack Position for(%s) elements(%s)", _rawPosition, inElements));
        }

        // QCSTACK.abc.1
        if (!isElementVectorCorrectSize(inElements, 2, 2)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "null yard";

        if (!inElements.isEmpty()) {
            // The first token is also kept as the CHE short name.
            _cheShortName = inElements.get(0);
        }

        _locId = threadYard.getLocId();
        _locSlot = inElements.get(0) + "S" + inElements.get(1) + ".1";

        // Instead of the QC stack slot, use the apron block name,
        // found through the bin model of the thread yard.
        AbstractBin ybm = threadYard.getYrdBinModel();
        if(ybm == null){
            setError();
            LOGGER.error(String.format("Yard(%s) does not have a valid active bin model", threadYard));
            return;
        }

        // The apron block is searched by the gkey of the yard's bin model, not by the crane name.
        AbstractBin apronBlock = YardBinModel.findApronBlock(ybm.getAbnGkey());
        if (apronBlock == null) {
            setError();
            LOGGER.error(String.format("no apron block found in yard bin model(%s); cannot convert QcStack position", ybm));
            return;
        }
        _locSlot = apronBlock.getAbnName();
    }

    /**
     * The order of the tests matters: SINGLE is checked first, so the later hoist-C branch only
     * sees a non-C spreader (TWIN) and the spreader-C branch only a non-C hoist (TANDEM). Null
     * inputs fall through to null. For example, hoist C with spreader H gives TWIN, hoist WS with
     * spreader L gives QUAD, and hoist LS with spreader X gives null.
     */
    public static @Nullable
    EciCraneLiftMode getEciCraneLiftMode(@Nullable String inHoistPosition, @Nullable String inSpreaderPosition) {
        /* NOTE:
        QUAD (TWINLEFT/RIGHT):
           AscHoistPosition:    LS/WS                       AscSpreaderPosition: H/L
        TWIN:
           AscHoistPosition:    C                           AscSpreaderPosition: not C
        TANDEM:
           AscHoistPosition:    not C                       AscSpreaderPosition: C
        SINGLE:
           AscHoistPosition:    C                           AscSpreaderPosition: C
        */
        final EciCraneLiftMode craneLiftMode;

        if ("C".equals(inHoistPosition) && "C".equals(inSpreaderPosition)) {
            //SINGLE
            craneLiftMode = EciCraneLiftMode.SINGLE;

        } else if ("C".equals(inHoistPosition)) {   /* not a SINGLE but still a hoist position being C */
            //TWIN
            craneLiftMode = EciCraneLiftMode.TWIN;

        } else if ("C".equals(inSpreaderPosition)) {
            //TANDEM
            craneLiftMode = EciCraneLiftMode.TANDEM;

        } else if (("LS".equals(inHoistPosition) || "WS".equals(inHoistPosition)) &&
            ("H".equals(inSpreaderPosition) || "L".equals(inSpreaderPosition))) {
            //QUAD/TWINLEFT/TWINRITE can't be distinguished in ECI Position
            craneLiftMode = EciCraneLiftMode.QUAD;

        } else {
            craneLiftMode = null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Returning craneLiftMode " + craneLiftMode + " for HoistPos: " + inHoistPosition
                + ", SpreaderPos: " + inSpreaderPosition);
        }
        return craneLiftMode;
    }

    /**
     * Accepts a block name and an optional lane. The block is resolved as a QC transfer zone
     * block, and the section comes from that block's lowest row. The slot is the lane's stack name
     * plus the block's tier-1 name when both section and stack are found, otherwise the block name
     * plus that tier name. A bad lane is therefore logged but not treated as an error.
     */
    @Override
    protected void parseQcAndLane(@NotNull List<String> inElements) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing QcAndLane Position for(%s) using elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 1, 2)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";

        _locId = threadYard.getLocId();

        final String blockName =  inElements.get(0);
        final StackBlock qcLaneBlock = ControlUtils.getQcTransferZoneBlock(blockName);
        if (qcLaneBlock == null) {
            setError();
            LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
            return;
        }

        // A missing section is only logged at debug level; it forces the block-level slot further
        // down.
        final YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(qcLaneBlock, qcLaneBlock.getMinRow());
        if (yardSection == null && LOGGER.isDebugEnabled()) {
            LOGGER.debug("parseQcAndLane: " + String.format("can't find the section for QC(%s) referenced for ECI location(%s)", blockName, _rawPosition));
        }

        String lane = null;

        // The second token is optional; with one token the lane stays null and the block-level
        // slot is used.
        if (inElements.size() == 2) {
            lane = inElements.get(1);
        }
        // Find the stack in the ybm based on lane given by AutoDb
        if (yardSection != null && lane != null) {
            final YardStack yardStack = yardSection.findYardStackFromColumnString(lane);
            if (yardStack != null) {
                _locSlot = yardStack.getAbnName() + "." + qcLaneBlock.getTierName(1L);
            } else {
                LOGGER.error("parseQcAndLane: Invalid lane passed by AutoDb [Lane=" + lane + "]. No stack bin exists for this column.");
                _locSlot = qcLaneBlock.getBlockName() + "." + qcLaneBlock.getTierName(1L);
            }
        } else {
            _locSlot = qcLaneBlock.getBlockName() + "." + qcLaneBlock.getTierName(1L);
        }
    }

    /**
     * Handles two forms. An ASC parking position, recognised by its second token, takes exactly
     * two tokens and uses the second as the slot. Any other form needs a block, two indices and an
     * optional tier, and is formatted through the block's position label scheme.
     */
    @Override
    protected void parseYardPosition(@NotNull List<String> inElements) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing YARD position(%s)", inElements));
        }

        int minimumNumberOfElements;
        int maximumNumberOfElements;

        // The size test guards get(1) for one-token input, which then falls under the 3-to-4 token
        // rule and fails.
        final boolean isAscParkingPosition = inElements.size() > 1 && AutoDbPositionHelper.isAscParkingDesignator(inElements.get(1));
        if (isAscParkingPosition) {
            minimumNumberOfElements = 2; //YARD.<AutoDB-ASC semaphore number>.<parking space number>
            maximumNumberOfElements = 2;
        } else {
            minimumNumberOfElements = 3; //YARD.<BLOCK>.<ROW>.<COLUMN>
            maximumNumberOfElements = 4; //YARD.<BLOCK>.<ROW>.<COLUMN>.<TIER>
        }

        if (!isElementVectorCorrectSize(inElements, minimumNumberOfElements, maximumNumberOfElements)) {
            setError();
            return;
        }


        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";

        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();

        if (isAscParkingPosition) {
            _locSlot = inElements.get(1);
        } else {

            // Cleared first, so the early return for a missing block leaves an empty slot.
            _locSlot = "";

            String blockName = inElements.get(0);

            // The yard's bin model is downcast to YardBinModel through HibernateApi before the
            // block is looked up by name.
            final YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(threadYard.getYrdBinModel(), YardBinModel.class);
            final StackBlock block = StackBlock.findStackBlock(binModel, blockName);
            if (block == null) {
                LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
                setError();
                return;
            }

            // Maps each label element type to its character count; a later element of the same
            // type overwrites an earlier one.
            Map<Integer, Short> schemeMap = new HashMap<>(16);

            final PositionLabelScheme scheme = new PositionLabelScheme(block.getAyblkLabelSchemeHost());

            // collect the character count of each label element type, up to element type 4
            for (int index = 0; ;index++) {

                // Scheme elements are read in order until getFormatElement returns null or an
                // element of type 4 has been stored, so elements after the first type 4 are
                // ignored.
                final PositionLabelElement positionLabelElement = scheme.getFormatElement(index);
                if (positionLabelElement == null) {
                    break;
                }

                final int labelElemType = positionLabelElement.getLabelElemType();
                schemeMap.put(labelElemType, positionLabelElement.getNChars());
                if (labelElemType == 4) {
                    break;
                }
            }

            // Token order depends on the block. For a straddle block the second and third tokens
            // are row then column, otherwise column then row. With YARD.A.2.7, a straddle block
            // gives row 2 and column 7, and any other block gives column 2 and row 7.
            final String row, column;
            if (block.isStraddleBlock()) {
                row = inElements.get(1);
                column = inElements.get(2);
            } else {
                column = inElements.get(1);
                row = inElements.get(2);
            }


            // element type 2: row
            Short numChars = schemeMap.get(2);
            String sRowIdx = row;
            // When the scheme defines no count for an element type, the raw token is used
            // unpadded.
            if (numChars != null) {
                sRowIdx = prepadWithZeros(row, numChars);
            }


            // element type 1: column
            numChars = schemeMap.get(1);
            String colIdx = column;
            if (numChars != null) {
                colIdx = prepadWithZeros(column, numChars);
            }

            String tierIdx = "";

            // A fourth token is the tier. It is padded by the type-0 count when the scheme has one
            // and is appended after a dot, so the scheme formatter never receives it.
            if (inElements.size() > 3) {
                tierIdx = inElements.get(3);

                numChars = schemeMap.get(0);
                if (numChars != null) {
                    tierIdx = prepadWithZeros(tierIdx, numChars);
                }
            }

            _locSlot = scheme.getFormattedYardPosition(null, blockName, sRowIdx, colIdx, null);
            if (!tierIdx.isEmpty()) {
                _locSlot += "." + tierIdx;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("determined slot(%s) using scheme(%s) from blockName(%s) column(%s) row(%s) tier(%s)",
                    _locSlot, scheme, blockName, colIdx, sRowIdx, tierIdx));
            }

            // An empty formatted slot counts as a failed conversion and is reported as an error.
            if (_locSlot.isEmpty()) {
                setError();
                LOGGER.error(String.format("could not convert ECI location(%s) to an N4 position", _rawPosition));
            }
        }
    }
}
