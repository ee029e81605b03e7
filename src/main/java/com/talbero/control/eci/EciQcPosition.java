package com.talbero.control.eci;

import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.util.ValueObject;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 *
 * <p>Representation of information traveling on a QC callout object, but in a decoded form.</p>
 *
 */
public class EciQcPosition {

    //--------------------------------------------------------------
    // INSTANCE FIELDS

    @NotNull
    private String _qcName;

    @NotNull
    private EciPosType _eciPosType;

    @Nullable
    private EciCraneTrolleyType _eciCraneTrolleyType;

    @Nullable
    private SpreaderOrientation _qcSpreaderOrientation;

    @Nullable
    private String _ecsPosition;

    @Nullable
    private EciCraneLiftMode _eciCraneLiftMode;

    //LocPosition is used when the _ecsPosition is not available.  If it is, it will
    //automatically be updated to reflect it
    @Nullable
    private LocPosition _locPosition;

    @Nullable
    private EquipBasicLengthEnum _equipBasicLengthEnum;

    //--------------------------------------------------------------
    // CONSTRUCTORS

    /**
     *  Construct when parameters based on an ECS are known.  The ECI adapter is responsible for performing a lookup of
     *  the ecsPosition and equipBasicLengthEnum.
     *  @param inQcName used in conjunction with inEcsPosition to reach an LocPosition
     *  @param inEciPosType determines the callout type
     *  @param inEciCraneTrolleyType
     *  @param inHoistPositionEnum
     *  @param inSpreaderPositionEnum
     */
    public EciQcPosition(@NotNull String inQcName, @NotNull EciPosType inEciPosType,
                         @Nullable EciCraneTrolleyType inEciCraneTrolleyType, @Nullable SpreaderOrientation.HoistPositionEnum inHoistPositionEnum,
                         @Nullable SpreaderOrientation.SpreaderPositionEnum inSpreaderPositionEnum) {
        _qcName = inQcName;
        _eciPosType = inEciPosType;
        _eciCraneTrolleyType = inEciCraneTrolleyType;
        // Both constructors always wrap the two enums in a new SpreaderOrientation, even when both
        // are null, so the orientation is non-null until setQcSpreaderOrientation is given null.
        _qcSpreaderOrientation = new SpreaderOrientation(inSpreaderPositionEnum, inHoistPositionEnum);
        // Neither constructor sets the ECS position; it is filled only through setEcsPosition,
        // which also pushes it into any LocPosition given here.
        _locPosition = null;
        _equipBasicLengthEnum = null;
    }

    /**
     *  Construct when parameters based on a LocPosition are known. If both an inLocPosition and an inEcsPosition are
     *  known, then the inLocPosition should NOT be given, to maintain the definition of this class.
     *  @param inQcName used in conjunction with inEcsPosition to reach an LocPosition
     *  @param inEciPosType determines the callout type
     *  @param inLocPosition
     *  @param inHoistPositionEnum
     *  @param inSpreaderPositionEnum
     */
    public EciQcPosition(@NotNull String inQcName, @NotNull EciPosType inEciPosType, @Nullable LocPosition inLocPosition,
                         @Nullable SpreaderOrientation.HoistPositionEnum inHoistPositionEnum, @Nullable SpreaderOrientation.SpreaderPositionEnum inSpreaderPositionEnum) {
        _qcName = inQcName;
        _eciPosType = inEciPosType;
        _eciCraneTrolleyType = null;
        _qcSpreaderOrientation = new SpreaderOrientation(inSpreaderPositionEnum, inHoistPositionEnum);
        // Only this constructor stores a LocPosition, and it leaves the trolley type null; the
        // other constructor does the reverse.
        _locPosition = inLocPosition;
        _equipBasicLengthEnum = null;
    }

    //--------------------------------------------------------------
    // PROPERTY ACCESSORS

    /**
     * Retrieve qc callout's quay crane name.
     */
    @NotNull
    public String getQcName() {
        return _qcName;
    }

    /**
     * Retrieve qc callout type.
     */
    @NotNull
    public EciPosType getEciPosType() {
        return _eciPosType;
    }

    /**
     * Retrieve optional crane trolley type associated with the quay crane callout.
     */
    @Nullable
    public EciCraneTrolleyType getEciCraneTrolleyType() {
        return _eciCraneTrolleyType;
    }

    /**
     *  Retrieve the spreader orientation, which carries the hoist and spreader positions.
     *  @return
     */
    @Nullable
    public SpreaderOrientation getQcSpreaderOrientation() {
        return _qcSpreaderOrientation;
    }

    @Nullable
    public String getEcsPosition() {
        return _ecsPosition;
    }

    @Nullable
    public LocPosition getLocPosition() {
        return _locPosition;
    }

    @Nullable
    public Integer getLaneNumber() {
        // Expects an ECS position to have been set before the lane number is asked for.
        String rawPosId = getEcsPosition();
        assert rawPosId != null;
        // The lane is the third dot-separated element, e.g. "Q1.2.07" gives 7; null when that
        // element is missing, empty or not an integer.
        return toLanePos(rawPosId);
    }

    /**
     * Modify the ECS position field to keep it in sync with the LocPosition.posOperationalPosId.
     *
     * @param inEcsPosition
     */
    public void setEcsPosition(@Nullable String inEcsPosition) {
        // A null position is stored and passed on to the LocPosition as well.
        _ecsPosition = inEcsPosition;

        // Update the locPosition _posOperationalPosId if possible.
        if (_locPosition != null) {
            // Keeps the LocPosition's operational position id equal to this field; with no
            // LocPosition only the field changes.
            _locPosition.updatePosOperationalPosId(_ecsPosition);
        }
    }

    /**
     *  Update the spreader orientation.
     *  @param inQcSpreaderOrientation
     */
    public void setQcSpreaderOrientation(@Nullable SpreaderOrientation inQcSpreaderOrientation) {
        _qcSpreaderOrientation = inQcSpreaderOrientation;
    }

    @Nullable
    public EciCraneLiftMode getEciCraneLiftMode() {
        return _eciCraneLiftMode;
    }

    public void setEciCraneLiftMode(@Nullable EciCraneLiftMode inEciCraneLiftMode) {
        _eciCraneLiftMode = inEciCraneLiftMode;
    }


    /**
     *  Get the basic length encoded by this instance.
     * @return
     */
    @Nullable
    public EquipBasicLengthEnum getEquipBasicLengthEnum() {
        return _equipBasicLengthEnum;
    }

    /**
     *  Create a term that allows this object's parameters to be inserted into a DataQuery.
     *  @return
     */
    public ValueObject getValueObject() {
        ValueObject vao = new ValueObject(EciQcPosition.class.getName());
        vao.setFieldValue(EciBizMetafield.ECI_QC_NAME, _qcName);
        vao.setFieldValue(EciBizMetafield.ECI_POS_TYPE, _eciPosType);
        vao.setFieldValue(EciBizMetafield.ECI_CRANE_TROLLEY_TYPE, _eciCraneTrolleyType);
        vao.setFieldValue(EciBizMetafield.ECI_QC_SPREADER_ORIENTATION, _qcSpreaderOrientation);
        // Hoist and spreader positions are written as their own fields only when an orientation
        // exists; otherwise those fields are left unset.
        if (_qcSpreaderOrientation != null) {
            vao.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, _qcSpreaderOrientation.getHoistPosition());
            vao.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, _qcSpreaderOrientation.getSpreaderPosition());
        }
        vao.setFieldValue(EciBizMetafield.ECI_LOC_POSITION, _locPosition);
        vao.setFieldValue(EciBizMetafield.ECI_ECS_POSITION, _ecsPosition);
        vao.setFieldValue(EciBizMetafield.ECI_EQ_BASIC_LENGTH, _equipBasicLengthEnum);

        return vao;
    }


    @Override
    public String toString() {
        return "EciQcPosition[" +
                "_qcName='" + _qcName + '\'' +
                ", _eciPosType=" + _eciPosType +
                ", _eciCraneTrolleyType=" + _eciCraneTrolleyType +
                ", _qcSpreaderOrientation=" + _qcSpreaderOrientation +
                ", _ecsPosition='" + _ecsPosition + '\'' +
                ", _locPosition=" + _locPosition +
                ", _equipBasicLengthEnum=" + _equipBasicLengthEnum +
                ']';
    }

    //--------------------------------------------------------------------------
    // LOGGING

    private static final Logger LOGGER = Logger.getLogger(EciQcPosition.class);

    //--------------------------------------------------------------------------
    // INSTANCE METHODS

    /**
     *  Convert a dot-separated position string to an Integer lane parameter, taken from its third element.
     *  @param inPosId
     * @return Integer lane number, else null on any error
     */
    @Nullable
    private Integer toLanePos(@NotNull String inPosId) {
        Integer laneId = null;
        String[] posElements = StringUtils.split(inPosId, '.');

        // The length check guards the index; an empty third element is rejected here rather than
        // left to parseInt.
        if ((posElements.length >= 3) && (!posElements[2].isEmpty())) {
            String laneIdS = posElements[2];
            try {
                // Values outside the int range also throw NumberFormatException, so they too yield
                // null.
                laneId = Integer.parseInt(laneIdS);
            } catch (NumberFormatException ex) {
                // ignore exception if unable to parse.
            }
        }

        return laneId;
    }

}
