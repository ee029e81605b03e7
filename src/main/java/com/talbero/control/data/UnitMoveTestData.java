/*
 * Holds the data for one unit move in a test: the unit id, the CHE names for fetch, put and carry,
 * and the origin and destination described several ways. Those ways are plain and Ecs position
 * strings, ASC block and transfer zone, QC trolley and platform slots, Cv ids with railcar
 * details, and a track plan slot. Every field starts null and changes only through its setter, and
 * each getter returns the stored reference unchanged, with no check, default or derivation. Which
 * groups a caller fills depends on the move it sets up, and nothing here keeps the groups
 * consistent with each other.
 */
package com.talbero.control.data;

/**
 * Only the implicit no-argument constructor exists, so an instance starts empty and is filled
 * through setters; with no equals or hashCode override, two instances holding the same values are
 * still unequal.
 */
public class UnitMoveTestData {

    /**
     * Stored as given; no format or emptiness check is made, so an empty string is kept as is.
     */
    private String _unitId;

    /**
     * The three CHE roles are independent fields; any may be null, and one name may sit in more
     * than one role since nothing compares them.
     */
    private String _fetchCheName;
    private String _putCheName;
    private String _carryCheName;

    /**
     * Each position comes as a pair, a plain field and an Ecs field; the setters are separate, so
     * changing one leaves the other as it was and a caller must set both to keep them in step.
     */
    private String _originPos;
    private String _ecsOriginPos;
    private String _destPos;
    private String _ecsDestPos;

    /**
     * ASC block fields for each end: block name, its TZ name and a TZ position in plain and Ecs
     * form; only the origin side has a TZ type field, whose accessors are at the end of the class.
     */
    private String _originAscBlockName;
    private String _originAscBlockTzName;
    private String _originAscBlockTzType;
    private String _originTzPosition;
    private String _ecsOriginTzPosition;
    private String _destAscBlockName;
    private String _destAscBlockTzName;
    private String _destTzPosition;
    private String _ecsDestTzPosition;


    /**
     * Position of the carry CHE, again as a plain and an Ecs pair that are set independently.
     */
    private String _carryChePos;
    private String _ecsCarryChePos;

    // Values when origin is a QC:
    private String _originQcMainTrolley;
    private String _ecsOriginQcMainTrolley;
    private String _originQcPlatform;
    private String _ecsOriginQcPlatform;
    private String _originQcPortalTrolley;
    private String _ecsOriginQcPortalTrolley;
    private String _originQcTp;
    private String _ecsOriginQcTp;

    // values when destination is a QC:
    private String _destQcMainTrolley;
    private String _ecsDestQcMainTrolley;
    private String _destQcPlatform;
    private String _ecsDestQcPlatform;
    private String _destQcPortalTrolley;
    private String _ecsDestQcPortalTrolley;
    private String _destQcTp;
    private String _ecsDestQcTp;

    /**
     * QC ref ids per end, held as strings beside the numeric transaction ids that follow.
     */
    private String _originQcRefId;
    private String _destQcRefId;

    /**
     * Boxed so an unset id reads as null rather than 0; unboxing an unset value into a long throws
     * NullPointerException.
     */
    private Long _originQcTranId;
    private Long _destQcTranId;


    /**
     * Cv ids for each end plus train and railcar; like the other strings they are not checked for
     * format.
     */
    private String _destCvId;
    private String _originCvId;
    private String _trainCvId;
    private String _railcarCvId;
    /**
     * Boxed like the QC transaction ids, so null means never set.
     */
    private Long _railcarSequence;
    /**
     * Position on the railcar and the railcar position, the latter with an Ecs twin; the three are
     * set separately.
     */
    private String _posOnRailcar;
    private String _railcarPos;
    private String _railcarPosEcs;


    // For transfers to Track:
    private String _trackPlanName;
    /**
     * Track plan transfer zone name, slot and Ecs value, each set on its own beside the plan name.
     */
    private String _trackPlanTzName;
    private String _trackPlanTzSlot;
    private String _trackPlanTzEcs;

    /**
     * Returns null until setUnitId is called; the stored reference is returned unchanged.
     */
    public String getUnitId() {
        return _unitId;
    }

    /**
     * Overwrites any earlier value; null is accepted and clears the id.
     */
    public void setUnitId(final String inUnitId) {
        _unitId = inUnitId;
    }

    public String getFetchCheName() {
        return _fetchCheName;
    }

    public void setFetchCheName(final String inFetchCheName) {
        _fetchCheName = inFetchCheName;
    }

    public String getPutCheName() {
        return _putCheName;
    }

    public void setPutCheName(final String inPutCheName) {
        _putCheName = inPutCheName;
    }

    public String getCarryCheName() {
        return _carryCheName;
    }

    public void setCarryCheName(final String inCarryCheName) {
        _carryCheName = inCarryCheName;
    }


    public String getOriginPos() {
        return _originPos;
    }

    public void setOriginPos(final String inOriginPos) {
        _originPos = inOriginPos;
    }


    public String getEcsOriginPos() {
        return _ecsOriginPos;
    }

    /**
     * Sets only the Ecs origin; getOriginPos keeps its own value.
     */
    public void setEcsOriginPos(final String inEcsOriginPos) {
        _ecsOriginPos = inEcsOriginPos;
    }


    public String getDestPos() {
        return _destPos;
    }

    public void setDestPos(final String inDestPos) {
        _destPos = inDestPos;
    }


    public String getEcsDestPos() {
        return _ecsDestPos;
    }

    public void setEcsDestPos(final String inEcsDestPos) {
        _ecsDestPos = inEcsDestPos;
    }


    public String getOriginAscBlockName() {
        return _originAscBlockName;
    }

    public void setOriginAscBlockName(final String inOriginAscBlockName) {
        _originAscBlockName = inOriginAscBlockName;
    }


    public String getOriginAscBlockTzName() {
        return _originAscBlockTzName;
    }

    public void setOriginAscBlockTzName(final String inOriginAscBlockTzName) {
        _originAscBlockTzName = inOriginAscBlockTzName;
    }


    /**
     * Origin TZ position in plain form; its Ecs form is held separately by setEcsOriginTzPosition.
     */
    public String getOriginTzPosition() {
        return _originTzPosition;
    }

    public void setOriginTzPosition(final String inOriginTzPosition) {
        _originTzPosition = inOriginTzPosition;
    }


    public String getEcsOriginTzPosition() {
        return _ecsOriginTzPosition;
    }

    public void setEcsOriginTzPosition(final String inEcsOriginTzPosition) {
        _ecsOriginTzPosition = inEcsOriginTzPosition;
    }


    public String getDestAscBlockName() {
        return _destAscBlockName;
    }

    public void setDestAscBlockName(final String inDestAscBlockName) {
        _destAscBlockName = inDestAscBlockName;
    }


    public String getDestAscBlockTzName() {

        return _destAscBlockTzName;
    }

    public void setDestAscBlockTzName(final String inDestAscBlockTzName) {
        _destAscBlockTzName = inDestAscBlockTzName;
    }


    public String getDestTzPosition() {
        return _destTzPosition;
    }

    public void setDestTzPosition(final String inDestTzPosition) {
        _destTzPosition = inDestTzPosition;
    }


    public String getEcsDestTzPosition() {
        return _ecsDestTzPosition;
    }

    public void setEcsDestTzPosition(final String inEcsDestTzPosition) {
        _ecsDestTzPosition = inEcsDestTzPosition;
    }


    public String getCarryChePos() {
        return _carryChePos;
    }

    public void setCarryChePos(final String inCarryChePos) {
        _carryChePos = inCarryChePos;
    }


    public String getEcsCarryChePos() {
        return _ecsCarryChePos;
    }

    public void setEcsCarryChePos(final String inEcsCarryChePos) {
        _ecsCarryChePos = inEcsCarryChePos;
    }


    /**
     * QC origin accessors are plain field reads and writes; setting them does not clear the ASC or
     * other origin fields, so several origin kinds can be filled at once.
     */
    public String getOriginQcMainTrolley() {
        return _originQcMainTrolley;
    }

    public void setOriginQcMainTrolley(final String inOriginQcMainTrolley) {
        _originQcMainTrolley = inOriginQcMainTrolley;
    }


    public String getEcsOriginQcMainTrolley() {
        return _ecsOriginQcMainTrolley;
    }

    public void setEcsOriginQcMainTrolley(final String inEcsOriginQcMainTrolley) {
        _ecsOriginQcMainTrolley = inEcsOriginQcMainTrolley;
    }


    public String getOriginQcPlatform() {
        return _originQcPlatform;
    }

    public void setOriginQcPlatform(final String inOriginQcPlatform) {
        _originQcPlatform = inOriginQcPlatform;
    }


    public String getEcsOriginQcPlatform() {
        return _ecsOriginQcPlatform;
    }

    public void setEcsOriginQcPlatform(final String inEcsOriginQcPlatform) {
        _ecsOriginQcPlatform = inEcsOriginQcPlatform;
    }


    public String getOriginQcPortalTrolley() {
        return _originQcPortalTrolley;
    }

    public void setOriginQcPortalTrolley(final String inOriginQcPortalTrolley) {
        _originQcPortalTrolley = inOriginQcPortalTrolley;
    }


    public String getEcsOriginQcPortalTrolley() {
        return _ecsOriginQcPortalTrolley;
    }

    public void setEcsOriginQcPortalTrolley(final String inEcsOriginQcPortalTrolley) {
        _ecsOriginQcPortalTrolley = inEcsOriginQcPortalTrolley;
    }

    public String getOriginQcTp() {
        return _originQcTp;
    }

    public void setOriginQcTp(final String inOriginQcTp) {
        _originQcTp = inOriginQcTp;
    }


    public String getEcsOriginQcTp() {
        return _ecsOriginQcTp;
    }

    public void setEcsOriginQcTp(final String inEcsOriginQcTp) {
        _ecsOriginQcTp = inEcsOriginQcTp;
    }


    /**
     * Destination QC accessors mirror the origin ones and likewise leave the other destination
     * fields untouched.
     */
    public String getDestQcMainTrolley() {
        return _destQcMainTrolley;
    }

    public void setDestQcMainTrolley(final String inDestQcMainTrolley) {
        _destQcMainTrolley = inDestQcMainTrolley;
    }


    public String getEcsDestQcMainTrolley() {
        return _ecsDestQcMainTrolley;
    }

    public void setEcsDestQcMainTrolley(final String inEcsDestQcMainTrolley) {
        _ecsDestQcMainTrolley = inEcsDestQcMainTrolley;
    }


    public String getDestQcPlatform() {
        return _destQcPlatform;
    }

    public void setDestQcPlatform(final String inDestQcPlatform) {
        _destQcPlatform = inDestQcPlatform;
    }


    public String getEcsDestQcPlatform() {
        return _ecsDestQcPlatform;
    }

    public void setEcsDestQcPlatform(final String inEcsDestQcPlatform) {
        _ecsDestQcPlatform = inEcsDestQcPlatform;
    }


    public String getDestQcPortalTrolley() {
        return _destQcPortalTrolley;
    }

    public void setDestQcPortalTrolley(final String inDestQcPortalTrolley) {
        _destQcPortalTrolley = inDestQcPortalTrolley;
    }


    public String getEcsDestQcPortalTrolley() {
        return _ecsDestQcPortalTrolley;
    }

    public void setEcsDestQcPortalTrolley(final String inEcsDestQcPortalTrolley) {
        _ecsDestQcPortalTrolley = inEcsDestQcPortalTrolley;
    }

    public String getDestQcTp() {
        return _destQcTp;
    }

    public void setDestQcTp(final String inDestQcTp) {
        _destQcTp = inDestQcTp;
    }


    public String getEcsDestQcTp() {
        return _ecsDestQcTp;
    }

    public void setEcsDestQcTp(final String inEcsDestQcTp) {
        _ecsDestQcTp = inEcsDestQcTp;
    }

    public String getOriginQcRefId() {
        return _originQcRefId;
    }

    public void setOriginQcRefId(final String inOriginQcRefId) {
        _originQcRefId = inOriginQcRefId;
    }


    public String getDestQcRefId() {
        return _destQcRefId;
    }

    public void setDestQcRefId(final String inDestQcRefId) {
        _destQcRefId = inDestQcRefId;
    }


    /**
     * May return null; callers needing a primitive must check before unboxing.
     */
    public Long getOriginQcTranId() {
        return _originQcTranId;
    }

    /**
     * Null is accepted and returns the id to its unset state.
     */
    public void setOriginQcTranId(final Long inOriginQcTranId) {
        _originQcTranId = inOriginQcTranId;
    }


    public Long getDestQcTranId() {
        return _destQcTranId;
    }

    public void setDestQcTranId(final Long inDestQcTranId) {
        _destQcTranId = inDestQcTranId;
    }

    public String getDestCvId() {
        return _destCvId;
    }

    public void setDestCvId(final String inDestCvId) {
        _destCvId = inDestCvId;
    }


    public String getOriginCvId() {
        return _originCvId;
    }

    public void setOriginCvId(final String inOriginCvId) {
        _originCvId = inOriginCvId;
    }


    public String getTrainCvId() {
        return _trainCvId;
    }

    public void setTrainCvId(final String inTrainCvId) {
        _trainCvId = inTrainCvId;
    }


    public String getRailcarCvId() {
        return _railcarCvId;
    }

    public void setRailcarCvId(final String inRailcarCvId) {
        _railcarCvId = inRailcarCvId;
    }


    /**
     * Returns the boxed sequence, null when never set; no ordering or range is enforced by this
     * class, so zero or negative values are kept.
     */
    public Long getRailcarSequence() {
        return _railcarSequence;
    }

    public void setRailcarSequence(final Long inRailcarSequence) {
        _railcarSequence = inRailcarSequence;
    }


    public String getPosOnRailcar() {
        return _posOnRailcar;
    }

    public void setPosOnRailcar(final String inPosOnRailcar) {
        _posOnRailcar = inPosOnRailcar;
    }


    public String getRailcarPos() {
        return _railcarPos;
    }

    public void setRailcarPos(final String inRailcarPos) {
        _railcarPos = inRailcarPos;
    }


    public String getRailcarPosEcs() {
        return _railcarPosEcs;
    }

    public void setRailcarPosEcs(final String inRailcarPosEcs) {
        _railcarPosEcs = inRailcarPosEcs;
    }

    /**
     * Track plan fields are independent, so a plan name can be set without a TZ name or slot.
     */
    public String getTrackPlanName() {
        return _trackPlanName;
    }

    public void setTrackPlanName(final String inTrackPlanName) {
        _trackPlanName = inTrackPlanName;
    }


    public String getTrackPlanTzName() {
        return _trackPlanTzName;
    }

    public void setTrackPlanTzName(final String inTrackPlanTzName) {
        _trackPlanTzName = inTrackPlanTzName;
    }


    public String getTrackPlanTzSlot() {
        return _trackPlanTzSlot;
    }

    public void setTrackPlanTzSlot(final String inTrackPlanTzSlot) {
        _trackPlanTzSlot = inTrackPlanTzSlot;
    }


    public String getTrackPlanTzEcs() {
        return _trackPlanTzEcs;
    }

    public void setTrackPlanTzEcs(final String inTrackPlanTzEcs) {
        _trackPlanTzEcs = inTrackPlanTzEcs;
    }


    /**
     * Accessors for the origin TZ type field declared among the origin block fields; though placed
     * last they work like the rest.
     */
    public String getOriginAscBlockTzType() {
        return _originAscBlockTzType;
    }

    /**
     * Stored as a free string; no set of allowed types is checked here.
     */
    public void setOriginAscBlockTzType(final String inOriginAscBlockTzType) {
        _originAscBlockTzType = inOriginAscBlockTzType;
    }
}
