package com.talbero.control.eci.teams;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.PositionLabelElement;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Responsible for converting TEAMS formatted ECI positions into N4 positions.
 */
public class TeamsEciPositionAdapter implements IEciPositionAdapter {
    /**
     * Constructor.
     *
     * @param inUserContext user context, cannot be {@code null}
     * @param inRawPosition raw ECI position received from TEAMS; may be {@code null} or empty, in which case this
     *                      adapter will represent an unknown location
     */
    public TeamsEciPositionAdapter(@NotNull UserContext inUserContext, @Nullable String inRawPosition) {
        // Nothing is parsed here; a null or empty raw position becomes an unknown location on
        // first access.
        _rawPosition = inRawPosition;
        _userContext = inUserContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnknownPosition() {
        // Every getter except getRawPosition and isTransferZone parses lazily on first use. The
        // first call may therefore open a transaction and query the yard.
        if (!_parsed) {
            parse();
        }

        return _hasError;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EciCraneLiftMode getCraneLiftMode() {
        if (!_parsed) {
            parse();
        }

        return _craneLiftMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocTypeEnum getLocType() {
        if (!_parsed) {
            parse();
        }

        return _locType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocId() {
        if (!_parsed) {
            parse();
        }

        return _locId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocSlot() {
        if (!_parsed) {
            parse();
        }

        return _locSlot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EciPosType getEciPosType() {
        if (!_parsed) {
            parse();
        }

        return _eciPosType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public DoorDirectionEnum getDoorDir() {
        if (!_parsed) {
            parse();
        }

        return _doorDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EciCraneTrolleyType getQcTrolley() {
        if (!_parsed) {
            parse();
        }

        return _qcTrolley;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getRawPosition() {
        return _rawPosition;
    }

    /**
     * @return whether the raw position names a transfer zone
     */
    public boolean isTransferZone() {
        // This works on the raw string alone and neither triggers nor depends on parse().
        return TeamsPositionHelper.isTransferZone(_rawPosition);
    }

    /**
     * A TEAMS position holds no carry position on the ITV, so it is always unknown.
     */
    @Override
    @NotNull
    public CarryPositionEnum getCarryPosOnItv() {
        return CarryPositionEnum.UNKNOWN;
    }

    /**
     * A TEAMS position holds no slot on a carriage.
     */
    @Override
    @Nullable
    public String getSlotPositionOnCarriage() {
        return null;
    }

    /**
     * A TEAMS position holds no spreader or hoist position, so the orientation is unknown.
     */
    @Override
    @NotNull
    public SpreaderOrientation getSpreaderOrientation() {
        return SpreaderOrientation.getUnknownSpreaderOrientation();
    }

    /**
     * A TEAMS position holds no spreader position.
     */
    @Override
    @Nullable
    public String getSpreaderPosition() {
        return null;
    }

    /**
     * A TEAMS position holds no hoist position.
     */
    @Override
    @Nullable
    public String getHoistPosition() {
        return null;
    }

    /**
     * A TEAMS position names no CHE.
     */
    @Override
    @Nullable
    public String getCheShortName() {
        return null;
    }

    /**
     * Concatenates all the string elements in a vector with the specified delimeter value.
     *
     * @param inElements    list of strings to concatenate.
     * @param inDelimiter   delimiter string to use for concatenation
     * @return String value
     */
    @NotNull
    private static String concat(@NotNull final List<String> inElements, @NotNull final String inDelimiter) {
        // The delimiter goes only between elements. ["0021", "L", "F"] with "." gives "0021.L.F",
        // a single element is returned as is, and an empty list gives "".
        final StringBuilder theBuf = new StringBuilder();
        for (int i = 0, len = inElements.size(); i < len; ++i) {
            theBuf.append(inElements.get(i));
            if (i < (len - 1)) {
                theBuf.append(inDelimiter);
            }
        }

        return theBuf.toString();
    }

    /**
     * Returns a non-null string prepadded with zeros until the resultant string is at least as large as the
     * specified length.  Take care to note that a result string can also be larger than the specified length for
     * an input string that is larger than the specified length.
     *
     * @param inStr     string to prepad with zeros
     * @param inLength  desired minimum length
     * @return String value
     */
    @NotNull
    private static String prepadWithZeros(@Nullable final String inStr, final long inLength) {
        // StringBuilder.append(null) writes "null", so a null input comes back as "null", padded
        // when inLength is more than 4. Examples: "7" with length 3 gives "007", and "1234" with
        // length 3 is returned unchanged.
        final StringBuilder theBuf = new StringBuilder();
        theBuf.append(inStr);
        while (theBuf.length() < inLength) {
            theBuf.insert(0, '0');
        }

        return theBuf.toString();
    }

    /**
     * Validates that the length of inComponentValue does not exceed inMaxAllowableLength.
     *
     * @param inLocEnum one of the values in the LocationEnum enum
     * @param inComponentValue component value to validate
     * @param inMaxAllowableLength length to validate against
     *
     * @throws BizViolation if the length of inComponentValue exceeds inMaxAllowableLength
     */
    private static void validateComponentLength(@NotNull final LocationEnum inLocEnum,
                                                @NotNull final String inComponentValue,
                                                final int inMaxAllowableLength) throws BizViolation {
        // The limit is inclusive: a six-character block name passes, and "ABCDEFG" (7 > 6) throws.
        if (inComponentValue.length() <= inMaxAllowableLength) {
            return;
        }

        final String theMessage = String.format("Length of %s \"%s\" (%s) exceeds the maximum allowed(%s)",
                                                inLocEnum, inComponentValue, inComponentValue.length(),
                                                inMaxAllowableLength);
        LOGGER.error(theMessage);
        throw BizViolation.create(ControlPropertyKeys.ERROR_INVALID_LENGTH, null, theMessage);
    }

    /**
     * Validates the length of the element at the given index against the maximum allowable length for the
     * specified component type.  Does nothing if the element is not present.
     *
     * @param inLocEnum component type of the element
     * @param inElements position elements
     * @param inElementIndex index of the element to validate
     *
     * @throws BizViolation if the element is longer than allowed
     */
    private static void validateComponentValue(@NotNull final LocationEnum inLocEnum,
                                         @NotNull final List<String> inElements,
                                         final int inElementIndex) throws BizViolation {
        // A missing element is not treated as an error here. The element-count checks in the parse
        // methods decide whether it was required.
        if (inElements.size() <= inElementIndex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("element to validate at index(%s) not present for(%s)", inElementIndex,
                                           inElements));
            }
            return;
        }

        final String theValue = inElements.get(inElementIndex);
        switch (inLocEnum) {
            case BLOCK_NAME:
                validateComponentLength(inLocEnum, theValue, 6);
                break;
            case COLUMN:
                validateComponentLength(inLocEnum, theValue, 4);
                break;
            case ROW:
                validateComponentLength(inLocEnum, theValue, 4);
                break;
            case LANE:
                validateComponentLength(inLocEnum, theValue, 4);
                break;
            case SLOT:
                validateComponentLength(inLocEnum, theValue, 4);
                break;
            case TIER:
                validateComponentLength(inLocEnum, theValue, 2);
                break;
            case AGV_ID:
                validateComponentLength(inLocEnum, theValue, 6);
                break;
            case ASC_ID:
                validateComponentLength(inLocEnum, theValue, 6);
                break;
            case QC_ID:
                validateComponentLength(inLocEnum, theValue, 6);
                break;
            case QC_LANE:
                validateComponentLength(inLocEnum, theValue, 1);
                break;
            case PARALLEL_BUFFER_NAME:
                validateComponentLength(inLocEnum, theValue, 4);
                break;
            case VESSEL_VISIT:
                validateComponentLength(inLocEnum, theValue, 20);
                break;
            case VESSEL_BAY:
                validateComponentLength(inLocEnum, theValue, 3);
                break;
            case VESSEL_ROW:
                validateComponentLength(inLocEnum, theValue, 3);
                break;
            case VESSEL_TIER:
                validateComponentLength(inLocEnum, theValue, 3);
                break;
            // Component types without a case (the AGV location, door direction, trolley, hoist,
            // spreader and platform positions) are accepted at any length.
            default:
                break;
        }
    }

    /**
     * Sets the internal state to have the appropriate default values for when an error occurs during the parse
     * operation.  At a minimum, will set any internal string fields to {@code null}.
     */
    private void setError() {
        // Only the error flag and the three location strings are reset. _eciPosType, _doorDir,
        // _craneLiftMode and _qcTrolley keep any value assigned before the failure.
        _parsed = true;
        _hasError = true;
        _locType = null;
        _locId = null;
        _locSlot = null;
    }

    /**
     * Invokes the actual parse method in a CARINA transaction.
     */
    private void parse() {
        assert !_parsed;

        // _parsed is set before any work, so a failed or partial parse is never retried on later
        // getter calls.
        _parsed = true;
        _eciPosType = EciPosType.UNKNOWN;

        // Handle edge cases
        if ((_rawPosition == null) || _rawPosition.isEmpty() || "UNDEFINED".equals(_rawPosition)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("TEAMS ECI position(%s) could not be converted into an N4 position",
                                          _rawPosition));
            }
            setError();
            return;
        } else if ("OUT.NOT_ON_TERMINAL".equals(_rawPosition)) {
            // This position is recognised before splitting; otherwise "OUT" would fall into the
            // unknown-type branch. It is not an error: _locType is COMMUNITY, while _locId and
            // _locSlot stay null.
            _eciPosType = EciPosType.NOT_ON_TERMINAL;
            _locType = LocTypeEnum.COMMUNITY;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("received TEAMS ECI position(%s)", _rawPosition));
            }
            return;
        }

        // Split up the ECI position on the "."; TEAMS ECI positions are formatted (more or less) like this:
        //  enum_value.component1.component2.component3...
        final String[] parts = _rawPosition.split("\\.");

        // String.split drops trailing empty strings, so a position made only of dots, such as
        // "..", gives an empty array. Without this check, parts[0] would throw inside the
        // transaction.
        if (parts.length < 1) {
            setError();
            LOGGER.error(String.format("wrong number of elements received for TEAMS location(%s)", _rawPosition));
            return;
        }

        final PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
        // The yard lookups below need a persistence context. PropagationRequired joins an existing
        // transaction when there is one.
        final MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    parseTeamsLocationElements(parts);
                } catch (BizViolation bizViolation) {

                    // The BizViolation is registered with the thread's message collector instead
                    // of being rethrown. The SEVERE check after invoke is what turns it into the
                    // error state.
                    final MessageCollector messageCollector = ContextHelper.getThreadMessageCollector();
                    assert messageCollector != null : "null message collector";
                    messageCollector.registerExceptions(bizViolation);
                }
            }
        });

        // Errors that a sub-parser reports by calling setError directly do not pass through here.
        // They are already recorded on the fields.
        if (mc.containsMessageLevel(MessageLevel.SEVERE)) {
            LOGGER.error(String.format("error(s) encountered while parsing TEAMS location(%s): %s", _rawPosition,
                                       MessageCollectorUtils.getUnchainedMessages(mc, MessageLevel.SEVERE)));
            setError();
        }
    }

    /**
     * Using the specified elements, populates the internal fields for this TEAMS origin/destination position.
     * This method should not be called outside a CARINA transaction.
     *
     * @param inElements  elements of a TEAMS ECI position.  Always a String array with elements.length being &gt;= 1.
     */
    private void parseTeamsLocationElements(@NotNull final String ... inElements)
        throws BizViolation {
        assert inElements.length > 0;
        List<String> positionElements = Arrays.asList(inElements).subList(1, inElements.length);

        // Length validation runs before each parser's element-count check. A component that is too
        // long therefore throws a BizViolation even when the element count is also wrong. A type
        // not listed here sets the error state and leaves _eciPosType UNKNOWN.
        switch (inElements[0]) {
            case "YARD":
                _eciPosType = EciPosType.YARD;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.COLUMN, positionElements, 1);
                validateComponentValue(LocationEnum.ROW, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseYardPosition(positionElements);
                break;
            case "WSTP":
                _eciPosType = EciPosType.WSTP;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseEndTzPosition(positionElements);
                break;
            case "MAINT":
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                // Unlike the other cases, the type is assigned only after validation, so a length
                // violation here leaves _eciPosType UNKNOWN.
                _eciPosType = EciPosType.MAINT;
                parseEndTzPosition(positionElements);
                break;
            case "X-RAY":
                _eciPosType = EciPosType.XRAY;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                parseEndTzPosition(positionElements);
                break;
            case "RECH":
                _eciPosType = EciPosType.RECH;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                parseEndTzPosition(positionElements);
                break;
            case "WSRACK":
                _eciPosType = EciPosType.WSRACK;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseYardPosition(positionElements);
                break;
            case "CLRACK":
                _eciPosType = EciPosType.CLRACK;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseYardPosition(positionElements);
                break;
            case "CLTP":
                _eciPosType = EciPosType.CLTP;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseSideTzPosition(positionElements);
                break;
            case "LSTP":
                _eciPosType = EciPosType.LSTP;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseEndTzPosition(positionElements);
                break;
            case "LSRACK":
                _eciPosType = EciPosType.LSRACK;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                validateComponentValue(LocationEnum.SLOT, positionElements, 2);
                validateComponentValue(LocationEnum.TIER, positionElements, 3);
                parseYardPosition(positionElements);
                break;
            case "RCTP":
                _eciPosType = EciPosType.RCTP;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 2);
                parseEndTzPosition(positionElements);
                break;
            case "RCRACK":
                _eciPosType = EciPosType.RCRACK;
                validateComponentValue(LocationEnum.BLOCK_NAME, positionElements, 0);
                validateComponentValue(LocationEnum.LANE, positionElements, 1);
                parseEndTzPosition(positionElements);
                break;
            case "VESSEL":
                _eciPosType = EciPosType.VESSEL;
                validateComponentValue(LocationEnum.VESSEL_VISIT, positionElements, 0);
                validateComponentValue(LocationEnum.VESSEL_BAY, positionElements, 1);
                validateComponentValue(LocationEnum.VESSEL_ROW, positionElements, 2);
                validateComponentValue(LocationEnum.VESSEL_TIER, positionElements, 3);
                parseVesselPosition(positionElements);
                break;
            case "QCPLATFORM":
                _eciPosType = EciPosType.QCPLATFORM;
                validateComponentValue(LocationEnum.QC_ID, positionElements, 0);
                validateComponentValue(LocationEnum.PLATFORM_POSITION, positionElements, 1);
                validateComponentValue(LocationEnum.SPREADER_POSITION, positionElements, 2);
                parseQcPlatformPosition(positionElements);
                break;
            case "QCTP":
                _eciPosType = EciPosType.QCTP;
                validateComponentValue(LocationEnum.QC_ID, positionElements, 0);
                validateComponentValue(LocationEnum.QC_LANE, positionElements, 1);
                parseQcAndLane(positionElements);
                break;
            case "AGV":
                _eciPosType = EciPosType.AGV;
                validateComponentValue(LocationEnum.AGV_ID, positionElements, 0);
                validateComponentValue(LocationEnum.LOCATION_ON_AGV, positionElements, 1);
                validateComponentValue(LocationEnum.DOOR_DIRECTION, positionElements, 2);
                parseAgvPosition(positionElements);
                break;
            case "ASCSPREADER":
                _eciPosType = EciPosType.ASCSPREADER;
                validateComponentValue(LocationEnum.ASC_ID, positionElements, 0);
                parseAscSpreaderPosition(positionElements);
                break;
            case "QCSPREADER":
                _eciPosType = EciPosType.QCSPREADER;
                validateComponentValue(LocationEnum.QC_ID, positionElements, 0);
                validateComponentValue(LocationEnum.TROLLEY, positionElements, 1);
                validateComponentValue(LocationEnum.HOIST_POSITION, positionElements, 2);
                validateComponentValue(LocationEnum.SPREADER_POSITION, positionElements, 3);
                parseQcSpreaderPosition(positionElements);
                break;
            case "QCSTACK":
                _eciPosType = EciPosType.QCSTACK;
                validateComponentValue(LocationEnum.QC_ID, positionElements, 0);
                validateComponentValue(LocationEnum.SPREADER_POSITION, positionElements, 1);
                parseQcStackPosition(positionElements);
                break;
            case "PB":
                _eciPosType = EciPosType.PBUFFER;
                validateComponentValue(LocationEnum.PARALLEL_BUFFER_NAME, positionElements, 0);
                parseParallelBufferPosition(positionElements);
                break;
            default:
                setError();
                break;
        }
    }

    /**
     * Parses a QCSTACK position.  The resulting slot is the name of the yard's apron block.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseQcStackPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Parsing QcStack Position for(%s) elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 2, 2)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;
        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "null yard";
        _locId = threadYard.getLocId();
        _locSlot = inElements.get(0) + "S" + inElements.get(1) + ".1";

        final AbstractBin ybm = threadYard.getYrdBinModel();
        if (ybm == null) {
            setError();
            LOGGER.error(String.format("Yard(%s) does not have a valid active bin model", threadYard));
            return;
        }

        // The slot becomes the apron block's name. The two QCSTACK elements are only counted and
        // never choose the block.
        final AbstractBin apronBlock = YardBinModel.fetchApronBlock(ybm.getAbnGkey());
        if (apronBlock == null) {
            setError();
            LOGGER.error(String.format("no apron block found in yard bin model(%s); cannot convert QcStack position",
                                       ybm));
            return;
        }

        _locSlot = apronBlock.getAbnName();
    }

    /**
     * Parses a QCSPREADER position.  The resulting slot is the name of the QC platform block.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseQcSpreaderPosition(@NotNull final List<String> inElements)
        throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing QcSpreader Position for(%s) elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 4, 4)) {
            setError();
            return;
        }

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";

        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();

        // Find the QC Platform block
        final String blockName = inElements.get(0);
        // The QC id is the lookup key, restricted to straddle transfer-zone blocks, so a wheeled
        // block with the same name is not found here.
        final StackBlock qcPlatformBlock = ControlManagerPea.getQcStackBlock(blockName,
                                                                             YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
        if (qcPlatformBlock == null) {
            setError();
            LOGGER.error(String.format("can't find block(%s) referenced for TEAMS location(%s)", blockName,
                                       _rawPosition));
            return;
        }

        _locSlot = qcPlatformBlock.getBlockName();

        _craneLiftMode = EciCraneLiftMode.UNKNOWN;
        _qcTrolley = EciCraneTrolleyType.UNKNOWN;

        // The lift mode is derived from the hoist and spreader positions:
        // both "C" means SINGLE, only the hoist "C" means TWIN, only the spreader "C" means TANDEM.
        final String hoistPosition = inElements.get(2);
        final String spreaderPosition = inElements.get(3);

        // The order of the tests matters because SINGLE needs both values to be "C". Examples:
        // hoist "C" with spreader "C" gives SINGLE, hoist "C" with spreader "X" gives TWIN, hoist
        // "X" with spreader "C" gives TANDEM, and neither gives UNKNOWN without any error.
        if ("C".equals(hoistPosition) && "C".equals(spreaderPosition)) {
            _craneLiftMode = EciCraneLiftMode.SINGLE;
        } else if ("C".equals(hoistPosition)) {
            _craneLiftMode = EciCraneLiftMode.TWIN;
        } else if ("C".equals(spreaderPosition)) {
            _craneLiftMode = EciCraneLiftMode.TANDEM;
        }

        final String trolley = inElements.get(1);
        // The trolley must be "M" or "P". Any other value sets the error state, but the lift mode
        // computed above stays assigned.
        switch (trolley) {
            case "M":
                _qcTrolley = EciCraneTrolleyType.MAIN;
                break;
            case "P":
                _qcTrolley = EciCraneTrolleyType.PORTAL;
                break;
            default:
                setError();
                LOGGER.error(String.format("unrecognized TEAMS QCSPREADER trolley(%s) for(%s)", trolley,
                                           _rawPosition));
                break;
        }
    }

    /**
     * Parses a ASCSPREADER position.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseAscSpreaderPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Parsing AscSpreader Position, " + inElements);
        }

        if (!isElementVectorCorrectSize(inElements, 1, 1)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;
        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        _locId = threadYard.getLocId();
        // With exactly one element, the slot is simply the ASC id.
        _locSlot = concat(inElements, ".");
    }

    /**
     * Parses a AGV position using the supplied elements.  The supplied elements are expected to be
     * formatted as {@code agv_id.on_deck.door_direction}, for example  {@code 0021.L.F}.  This returns
     * an N4 slot like {@code 0021.L.F}.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseAgvPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing Agv Position for(%s) elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 3, 3)) {
            setError();
            return;
        }

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";

        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();
        // With exactly three elements the slot keeps TEAMS' own form, e.g. "0021.L.F".
        _locSlot = concat(inElements, ".");

        // default if this component is missing. Avoids potential NullPointerExceptions
        _doorDir = DoorDirectionEnum.UNKNOWN;
        final String doorDirection = inElements.get(2);

        // "U" and the preset both mean UNKNOWN. An unrecognised value still leaves _doorDir
        // UNKNOWN, because setError does not reset it.
        switch (doorDirection) {
            case "F":
                _doorDir = DoorDirectionEnum.FWD;
                break;
            case "R":
                _doorDir = DoorDirectionEnum.AFT;
                break;
            case "U":
                _doorDir = DoorDirectionEnum.UNKNOWN;
                break;
            default:
                setError();
                LOGGER.error(String.format("unrecognized TEAMS AGV door_direction(%s) for(%s)", doorDirection,
                                           _rawPosition));
                break;
        }
    }

    /**
     * Parses a QCTP position using the supplied elements.  The resulting slot is the first tier of the QC's
     * wheeled transfer zone block.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseQcAndLane(@NotNull final List<String> inElements)
        throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing QcAndLane Position for(%s) using elements(%s)", _rawPosition,
                                       inElements));
        }

        // The lane element is optional and is not used in the slot; only the QC id picks the
        // block.
        if (!isElementVectorCorrectSize(inElements, 1, 2)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;
        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        _locId = threadYard.getLocId();

        // Find the transferZone block.
        final String blockName = inElements.get(0);
        // Only wheeled transfer-zone blocks are searched. The slot is always tier 1 of the block
        // found.
        final StackBlock qcLaneBlock = ControlManagerPea.getQcStackBlock(blockName,
                                                                         YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);

        if (qcLaneBlock == null) {
            setError();
            LOGGER.error(String.format("can't find block(%s) referenced for TEAMS location(%s)",
                                       blockName, _rawPosition));
            return;
        }

        _locSlot = qcLaneBlock.getBlockName() + "." + qcLaneBlock.getTierName(Long.valueOf(1L));
    }

    /**
     * Parses a QCPLATFORM position using the supplied elements.  Queries the yard for a block with the
     * specified {@code inElements.get(0)}.  If found, returns a TRANSFER_ZONE slot on the bottom tier.
     *
     * @param inElements  elements, cannot be {@code null}
     */
    private void parseQcPlatformPosition(@NotNull final List<String> inElements)
        throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing QcPlatform Position for(%s) using(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 3, 3)) {
            setError();
            return;
        }

        final String qcId = inElements.get(0);
        final String platformPosition = inElements.get(1);
        final String spreaderPosition = inElements.get(2);

        // This guard is required: for an empty platformPosition, substring(0, length() - 1) below
        // would be substring(0, -1) and throw StringIndexOutOfBoundsException.
        if (platformPosition.isEmpty()) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_REQUIRED_VALUE_S_IS_EMPTY_IN_S, "platform_position", _rawPosition));
            return;
        }

        _locType = LocTypeEnum.YARD;
        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        _locId = threadYard.getLocId();

        // Find the QcPlatform block
        final StackBlock qcPlatformBlock = ControlManagerPea.getQcStackBlock(qcId,
                                                                             YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
        if (qcPlatformBlock == null) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S, qcId, _rawPosition));
            return;
        }

        // Worked example: qcId "QC01" naming a block "QC01", platformPosition "12" and
        // spreaderPosition "A" give "QC01" + "1" + "A" + "." + the block's tier-1 name. The last
        // character of platformPosition is always dropped, and spreaderPosition is appended even
        // when it is empty.
        _locSlot = qcPlatformBlock.getBlockName() + platformPosition.substring(0, platformPosition.length() - 1) +
                   spreaderPosition + "." + qcPlatformBlock.getTierName(Long.valueOf(1L));
    }

    /**
     * Parses a VESSEL position using the supplied elements.  This leaves the position very open.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseVesselPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing Vessel Position(%s) elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 0, 4)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.VESSEL;

        // A bare "VESSEL" yields an empty list. In that case the generic vessel visit key is used
        // with an empty slot, and no error is set.
        if (inElements.isEmpty()) {
            _locId = CarrierVisit.getGenericCvKey(_locType);
            _locSlot = "";
        } else {
            _locId = inElements.get(0);
            _locSlot = concat(inElements.subList(1, inElements.size()), "");
        }
    }

    /**
     * Determines the appropriate YARD position slot string for the following TEAMS YARD position elements.  The
     * elements in the array are always in the following order:
     * <ol>
     * <li>BLOCK NAME</li>
     * <li>COLUMN</li>
     * <li>ROW</li>
     * <li>TIER</li>
     * </ol>
     * <p/>
     * In this particular method, the {@code inElements} array may have only 3 elements, in which case no tier is
     * added to the slot.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseYardPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing YARD position(%s)", inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 3, 4)) {
            setError();
            return;
        }

        // Get the validated thread yard
        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";

        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();
        // The slot starts as "" so that the isEmpty check at the end stays valid on every path
        // that reaches it.
        _locSlot = "";

        // if the block does not exist, return an error
        final String blockName = inElements.get(0);
        final YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(threadYard.getYrdBinModel(),
                                                                                         YardBinModel.class);
        final StackBlock block = StackBlock.findStackBlock(binModel, blockName);
        if (block == null) {
            LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S, blockName, _rawPosition));
            setError();
            return;
        }

        // The yard position scheme would have removed all leading zeros from the label element values while
        // saving the value; we have to prepad with the "right" number of zeros
        final HashMap<Integer, Short> schemeMap = new HashMap<Integer, Short>();
        final PositionLabelScheme scheme = new PositionLabelScheme(block.getAyblkLabelSchemeHost());
        // This loop reads the scheme's format elements from index 0 until it finds none or has
        // stored one of label type 4. The width of each label type is keyed by that type. If a
        // type appears twice, the later width overwrites the earlier one.
        for (int index = 0;; index++) {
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

        // Use the appropriate elements to create the slot
        String row;
        String column;
        // TEAMS sends column then row for non-straddle blocks. For straddle blocks the same two
        // elements are read the other way round, so element 1 is the row.
        if (block.isStraddleBlock()) {
            row = inElements.get(1);
            column = inElements.get(2);
        } else {
            column = inElements.get(1);
            row = inElements.get(2);
        }

        // For column and row values, we prepad the values with zeros
        Short numRowChars = schemeMap.get(2);
        if (numRowChars != null) {
            row = prepadWithZeros(row, numRowChars);
        }

        Short numColChars = schemeMap.get(1);
        if (numColChars != null) {
            column = prepadWithZeros(column, numColChars);
        }

        // If present, prepad the tier with zeros
        String tier = "";
        if (inElements.size() > 3) {
            tier = inElements.get(3);
            Short numChars = schemeMap.get(0);
            if (numChars != null) {
                tier = prepadWithZeros(tier, numChars);
            }
        }

        // Generate the slot
        _locSlot = scheme.getFormattedYardPosition(null, blockName, row, column, null);

        // Add tier if present
        if (!tier.isEmpty()) {
            _locSlot += ("." + tier);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("determined slot(%s) using scheme(%s) "
                                       + "from blockName(%s) column(%s) row(%s) tier(%s)",
                                       _locSlot, scheme, blockName, column, row, tier));
        }

        // An empty formatted position is treated as an unconvertible location, not as a valid yard
        // slot.
        if (_locSlot.isEmpty()) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_COULD_NOT_CONVERT_S_TO_N4_POSITION, _rawPosition));
        }
    }

    /**
     * Parses an END TRANSFER ZONE position using the supplied elements.  This method will, running through rows from
     * greatest to least, find the first matching row as specified by elements.get(1).  For straddle blocks, if a slot
     * is present in elements.get(2), its stack is used; otherwise an end stack chosen by the block's
     * extend-ascending flag is used.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseEndTzPosition(@NotNull final List<String> inElements) {
        if (!isElementVectorCorrectSize(inElements, 2, 4)) {
            setError();
            return;
        }

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();

        // The straddle and non-straddle helpers assign _locSlot only on success, so it stays ""
        // when nothing matched, and that triggers the error below.
        _locSlot = "";

        // if the block does not exist, return an error
        final String blockName = inElements.get(0);
        final StackBlock block = StackBlock.findStackBlock(
                (YardBinModel) HibernateApi.getInstance().downcast(threadYard.getYrdBinModel(), YardBinModel.class),
                blockName);
        if (block == null) {
            LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S, blockName, _rawPosition));
            setError();
            return;
        }

        final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        if (yardUtils.isBlockStraddleBlock(block)) {
            parseEndTzPositionForStraddleBlock(inElements, block);
        } else {
            parseEndTzPositionForNonStraddleBlock(inElements, block);
        }

        if (_locSlot.isEmpty()) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_COULD_NOT_CONVERT_S_TO_N4_POSITION, _rawPosition));
        }
    }

    /**
     * Handles the MAINT-END TZ, WSTP, XRAY, RECH and LSTP TZ position for straddle blocks.
     *
     * @param inStraddleBlock - maint block
     * @param inElements          - elements received from ECI
     */
    private void parseEndTzPositionForStraddleBlock(@NotNull final List<String> inElements,
                                                    @NotNull final AbstractBlock inStraddleBlock) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing EndTzPosition for Straddle Block(%s) elements(%s)",
                                       inStraddleBlock, inElements));
        }

        // Look for a yard section with a name "matching" elements[1]
        // We do this by comparing the trailing string versions (whack the pre-padded zeros)
        final String trimmedElement1 = StringUtils.trimLeadingCharacter(inElements.get(1), '0');

        // Optional slot sent by TEAMS
        String teamsSlot = null;
        if ((inElements.size() >= 3) && !inElements.get(2).isEmpty()) {
            teamsSlot = inElements.get(2);
        }

        // Rows are scanned from greatest to least, so when several sections match, the one with
        // the highest row index wins.
        for (long row = inStraddleBlock.getMaxRow(); row >= inStraddleBlock.getMinRow(); row--) {
            final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inStraddleBlock, row);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("yardSection for block(%s) and row(%s) is(%s)",
                                           inStraddleBlock.getAbnName(), row, (section != null) ? section.getAbnName() : ""));
            }

            if (section == null) {
                continue;
            }

            final String trimmedRowName = StringUtils.trimLeadingCharacter(section.getRowName(BinNameTypeEnum.STANDARD), '0');
            if ((trimmedRowName == null) || !trimmedRowName.equals(trimmedElement1)) {
                continue;
            }

            // Sort the section's yard stacks by column index so the first and last columns can be picked
            final List<AbstractBin> sectionStacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            assert sectionStacks != null;
            Collections.sort(sectionStacks, new AbstractStack.ColIndexComparator());

            // Which end stack is used depends on the straddle block's extendAscending flag.
            // If extend ascending, the first column is used, otherwise the last
            final Boolean extendAscending = (Boolean) inStraddleBlock.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);
            AbstractBin stack = null;

            // Any non-empty element 2 is tried as a column string first. The end-stack fallback is
            // used only when that lookup finds nothing.
            if (teamsSlot != null) {
                stack = section.findYardStackFromColumnString(teamsSlot);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("found yard stack(%s) for TEAMS slot(%s) for(%s)", stack, teamsSlot, _rawPosition));
                }
            }

            // Couldn't find stack using TEAMS-formatted slot
            if (stack == null) {
                if (!sectionStacks.isEmpty()) {
                    // A null extendAscending flag is treated as false, which selects the last
                    // column after sorting.
                    if (extendAscending != null && extendAscending) {
                        stack = sectionStacks.get(0);
                    } else {
                        stack = sectionStacks.get(sectionStacks.size() - 1);
                    }
                }
            }

            final Long column = (stack == null) ? null : (Long) stack.getFieldValue(BlockField.AST_COL_INDEX);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("yardStack for section(%s) and column(%s) is(%s)",
                                           section.getAbnName(), column, (stack != null) ? stack.getAbnName() : ""));
            }

            // The method returns at the first matching section that yields a stack. If that stack
            // has no alternate name, _locSlot stays empty and parseEndTzPosition flags the error;
            // later rows are not tried.
            if (stack != null) {
                final String theStackName = stack.getFieldString(BinField.ABN_NAME_ALT);
                if (theStackName != null) {
                    _locSlot = theStackName + "." + stack.getTierName(Long.valueOf(1L));
                }
                return;
            }
        }
    }

    /**
     * Handles the END TZ position for non-straddle blocks.  It looks for a yard section which contains a yard stack
     * whose column matches the column in element[1]
     *
     * @param inElements          - elements received from ECI
     * @param inNonStraddleBlock - maint block
     */
    private void parseEndTzPositionForNonStraddleBlock(@NotNull final List<String> inElements,
                                                       @NotNull final AbstractBlock inNonStraddleBlock) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing EndTzPosition for NonStraddle Block location(%s) with elements(%s)",
                                       _rawPosition, inElements));
        }

        // This flag is read once per block. Null counts as false, which selects the paired-from
        // row.
        final Boolean extendAscending = (Boolean) inNonStraddleBlock.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);

        for (long row = inNonStraddleBlock.getMaxRow(); row >= inNonStraddleBlock.getMinRow(); row--) {
            final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, row);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YardSection for Block(%s) and row(%s) is (%s)",
                                           inNonStraddleBlock.getAbnName(), row,
                                           (section != null) ? section.getAbnName() : ""));
            }

            if (section == null) {
                continue;
            }

            // In multi-row blocks a section counts only when its paired row, taken from
            // paired-into or paired-from depending on extendAscending, lies inside the block and
            // has a stack in the same column. Single-row blocks skip this test.
            if (inNonStraddleBlock.getMaxRow() != inNonStraddleBlock.getMinRow()) {

                // Determine the row in which we'll try to grab a paired stack to base the size of this
                //  stack on.
                final long pairedRow = (extendAscending != null && extendAscending)
                                       ? section.getAsnRowPairedInto()
                                       : section.getAsnRowPairedFrom();

                if (pairedRow < inNonStraddleBlock.getMinRow() || pairedRow > inNonStraddleBlock.getMaxRow()) {
                    continue;
                }

                final YardSection pairedSection =
                    YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, pairedRow);
                if (pairedSection == null) {
                    continue;
                }

                // Element 1 is the column here. The paired stack is only tested for existence; the
                // slot comes from the stack of the current section.
                final YardStack pairedStack = pairedSection.findYardStackFromColumnString(inElements.get(1));
                if (pairedStack == null) {
                    continue;
                }
            }

            // Rows are again scanned from greatest to least, and the first section with a stack in
            // column element 1 decides the slot.
            final YardStack stack = section.findYardStackFromColumnString(inElements.get(1));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YardStack for Section(%s) and column(%s) is(%s)", section.getAbnName(),
                                           inElements.get(1),
                                           (stack != null) ? stack.getAbnName() : ""));
            }

            if (stack != null) {
                _locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(Long.valueOf(1L));
                return;
            }
        }
    }

    /**
     * Parses a SIDE TZ position using the specified elements.  The following TEAMS elements are expected:
     * <ol>
     * <li>block name</li>
     * <li>lane</li>
     * <li>slot</li>
     * <li>tier (optional)</li>
     * </ol>
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseSideTzPosition(@NotNull final List<String> inElements) {
        if (!isElementVectorCorrectSize(inElements, 3, 4)) {
            setError();
            return;
        }

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();
        _locSlot = "";

        // if the block does not exist, return an error
        final String blockName = inElements.get(0);
        final StackBlock block = StackBlock.findStackBlock(
            (YardBinModel) HibernateApi.getInstance().downcast(threadYard.getYrdBinModel(), YardBinModel.class),
            blockName);
        if (block == null) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S, blockName, _rawPosition));
            return;
        }

        final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        if (yardUtils.isBlockStraddleBlock(block)) {
            parseSideTzPositionForStraddleBlock(inElements, block);
        } else {
            parseSideTzPositionForNonStraddleBlock(inElements, block);
        }

        if (_locSlot.isEmpty()) {
            setError();
            LOGGER.error(String.format(LOGMSGTEMPLATE_COULD_NOT_CONVERT_S_TO_N4_POSITION, _rawPosition));
        }
    }

    /**
     * Handles the side TZ positions on a straddle block.  Elements[2] is matched against the column names of the
     * block's first row.
     */
    private void parseSideTzPositionForStraddleBlock(@NotNull final List<String> inElements,
                                                     @NotNull final AbstractBlock inStraddleBlock) {
        // On straddle blocks only the block's minimum row is searched, and element 2 is compared
        // with column names in ascending column order.
        final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inStraddleBlock,
                                                                                    inStraddleBlock.getMinRow());
        if (section == null) {
            return;
        }

        // We're going to be using the ECI-formatted string to check against so we have to zap the leading zeros
        // from the string
        final String trimmedElement2 = StringUtils.trimLeadingCharacter(inElements.get(2), '0');
        final long minColumn = inStraddleBlock.getMinColumn();
        final long maxColumn = inStraddleBlock.getMaxColumn();
        for (long column = minColumn; column <= maxColumn; column++) {
            final YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, column);
            if (stack != null) {
                final String trimmedColumnName = StringUtils.trimLeadingCharacter(
                    stack.getColumnName(BinNameTypeEnum.STANDARD), '0');

                if (trimmedColumnName != null && trimmedColumnName.equals(trimmedElement2)) {
                    _locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(Long.valueOf(1L));
                    return;
                }
            }
        }
    }

    /**
     * Handles the side TZ positions on a non-straddle block.  Elements[2] is matched against the row names of the
     * block.
     */
    private void parseSideTzPositionForNonStraddleBlock(@NotNull final List<String> inElements,
                                                        @NotNull final AbstractBlock inNonStraddleBlock) {
        final long minRow = inNonStraddleBlock.getMinRow();
        final long maxRow = inNonStraddleBlock.getMaxRow();
        final String trimmedElement2 = StringUtils.trimLeadingCharacter(inElements.get(2), '0');
        for (long row = minRow; row <= maxRow; row++) {
            final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, row);
            if (section == null) {
                continue;
            }

            final String trimmedRowName = StringUtils.trimLeadingCharacter(section.getRowName(BinNameTypeEnum.STANDARD), '0');
            // On non-straddle blocks element 2 names a row, and the slot always uses the block's
            // minimum column. A row that matches but has no stack there does not end the search;
            // later rows are still checked.
            if (trimmedRowName != null && trimmedRowName.equals(trimmedElement2)) {
                final YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section,
                                                                                         inNonStraddleBlock.getMinColumn());
                if (stack != null) {
                    _locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(Long.valueOf(1L));
                    return;
                }
            }
        }
    }

    /**
     * Parses a PB position using the supplied elements.  Search bins under "STOWAGE_CONTAINERS" for a bin named
     * by that specified in the 1st element.
     *
     * @param inElements elements, cannot be {@code null}
     */
    private void parseParallelBufferPosition(@NotNull final List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Parsing PB Position for(%s) elements(%s)", _rawPosition, inElements));
        }

        if (!isElementVectorCorrectSize(inElements, 1, 1)) {
            setError();
            return;
        }

        final Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null : "thread yard is null";
        // The buffer bin is looked up by its internal slot string within the STOWAGE_CONTAINERS
        // context.
        final BinContext containerStow = BinContext.findBinContext("STOWAGE_CONTAINERS");
        final YardBinModel yardBinModel = YardBinModel.downcast(threadYard.getYrdBinModel());
        final String pbBlockName = inElements.get(0);
        final AbstractBin pbBin = yardBinModel.findDescendantBinFromInternalSlotString(pbBlockName, containerStow);

        if (pbBin == null) {
            LOGGER.error(String.format("no PB bin found for(%s)", _rawPosition));
            setError();
            return;
        }

        // The bin's ancestor at level 2 must be a parallel-buffer stack block; any other block
        // type is rejected.
        final AbstractBin pbAbsBlock = pbBin.findAncestorBinAtLevel(2L);
        if (pbAbsBlock == null) {
            LOGGER.error(String.format("no parent PB block found for(%s)", _rawPosition));
            setError();
            return;
        }

        // Cast the bin to a StackBlock
        final StackBlock pbStackBlock = StackBlock.downcast(pbAbsBlock);
        final YardBlockTypeEnum pbStackBlockType = pbStackBlock.getAyblkBlockType();
        if (!YardBlockTypeEnum.BUFFER_PARALLEL.equals(pbStackBlockType)) {
            LOGGER.error(String.format("PB block type(%s) for(%s) is not as expected(%s)", pbStackBlockType,
                                       _rawPosition, YardBlockTypeEnum.BUFFER_PARALLEL));
            setError();
            return;
        }

        // The location fields are assigned only after every check has passed, so failures before
        // this point leave them as setError left them.
        _locSlot = pbBin.getAbnName();
        _locType = LocTypeEnum.YARD;
        _locId = threadYard.getLocId();
    }

    /**
     * Evaluates the size of the specified {@code inElementVector} against the specified {@code inMinimumNumberOfElements}
     * and {@code inMaximumNumberOfElements} values.  If the size of the vector is within the range, returns
     * {@code true}.  Else, returns {@code false} and logs a reasonable error message explaining the error.
     *
     * @param inElementVector   element vector to check, cannot be {@code null}
     * @param inMinimumNumberOfElements minimum allowable number of elements
     * @param inMaximumNumberOfElements maximum allowable number of elements
     * @return boolean value
     */
    private boolean isElementVectorCorrectSize(@NotNull final Collection<String> inElementVector,
                                               final int inMinimumNumberOfElements,
                                               final int inMaximumNumberOfElements) {
        final int elementVectorSize = inElementVector.size();
        // Both bounds are inclusive: (3, 4) accepts exactly three or four elements.
        if ((elementVectorSize < inMinimumNumberOfElements) || (elementVectorSize > inMaximumNumberOfElements)) {
            LOGGER.error(String.format("wrong number of elements received for TEAMS location(%s)", _rawPosition));
            return false;
        }

        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(TeamsEciPositionAdapter.class);

    private static final String LOGMSGTEMPLATE_COULD_NOT_CONVERT_S_TO_N4_POSITION = "could not convert TEAMS location(%s) to an N4 position";
    private static final String LOGMSGTEMPLATE_CANT_FIND_BLOCK_S_REFERENCED_IN_S = "can't find block(%s) referenced for TEAMS location(%s)";
    private static final String LOGMSGTEMPLATE_WRONG_NUMBER_OF_ELEMENTS_RECEIVED_FOR_S = "wrong number of elements received for TEAMS location(%s)";
    private static final String LOGMSGTEMPLATE_REQUIRED_VALUE_S_IS_EMPTY_IN_S = "required value(%s) is empty in TEAMS location(%s)";

    // Raw ECI position received from TEAMS
    private final String _rawPosition;

    // Our user context
    private final UserContext _userContext;

    /**
     * _parsed makes parsing happen at most once. _hasError is what isUnknownPosition reports.
     */
    private boolean _parsed;
    private boolean _hasError;

    private LocTypeEnum _locType;
    private String _locId;
    private String _locSlot;
    private EciPosType _eciPosType;
    /**
     * These stay null unless a QCSPREADER position reaches the lift-mode step. _doorDir is set
     * only by AGV positions.
     */
    private EciCraneLiftMode _craneLiftMode;
    private EciCraneTrolleyType _qcTrolley;
    private DoorDirectionEnum _doorDir;

    /**
     * These are the component kinds whose maximum lengths are checked in validateComponentValue.
     */
    private enum LocationEnum {
        BLOCK_NAME,
        COLUMN,
        ROW,
        LANE,
        SLOT,
        TIER,
        AGV_ID,
        LOCATION_ON_AGV,
        DOOR_DIRECTION,
        ASC_ID,
        QC_ID,
        TROLLEY,
        HOIST_POSITION,
        QC_LANE,
        PARALLEL_BUFFER_NAME,
        VESSEL_VISIT,
        VESSEL_BAY,
        VESSEL_ROW,
        VESSEL_TIER,
        SPREADER_POSITION,
        PLATFORM_POSITION
    }
}
