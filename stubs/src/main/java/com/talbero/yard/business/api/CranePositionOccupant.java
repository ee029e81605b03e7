/*
 * Immutable holder of what occupies one crane position: the constructor sets every field once, and
 * isOccupied and the slot-type checks are derived from those stored values.
 */
package com.talbero.yard.business.api;

import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.util.Date;
import java.util.Objects;

/** Stand-in for the host platform's plain crane position occupant: only what this module calls. */
public class CranePositionOccupant implements ICranePositionOccupant {

    private final String _opsPosId;
    private final Long _powGkey;
    private final CraneSlotTypeEnum _slotType;
    private final Long _ufvGkey;
    private final String _unitId;
    private final String _unitReference;
    private final Long _posBin;
    private final boolean _blocked;
    private final Long _laneBinGkey;
    private final Long _unitGkey;
    private final Long _csoGkey;
    private final Date _updated;

    /** Creates the occupant of a position. */
    public CranePositionOccupant(final String inOpsPosId, final Long inPowGkey, final CraneSlotTypeEnum inSlotType, final Long inUfvGkey, final String inUnitId, final String inUnitReference, final Long inPosBin, final boolean inBlocked, final Long inLaneBinGkey, final Long inUnitGkey, final Long inCsoGkey, final Date inUpdated) {
        _opsPosId = inOpsPosId;
        _powGkey = inPowGkey;
        _slotType = inSlotType;
        _ufvGkey = inUfvGkey;
        _unitId = inUnitId;
        _unitReference = inUnitReference;
        _posBin = inPosBin;
        _blocked = inBlocked;
        _laneBinGkey = inLaneBinGkey;
        _unitGkey = inUnitGkey;
        _csoGkey = inCsoGkey;
        _updated = inUpdated;
    }

    @Override
    public String getOpsPosId() {
        return _opsPosId;
    }

    /** @return the key of the crane's point of work */
    public Long getPowGkey() {
        return _powGkey;
    }

    @Override
    public Long getPosBin() {
        return _posBin;
    }

    @Override
    public Long getUfvGkey() {
        return _ufvGkey;
    }

    @Override
    public String getUnitId() {
        return _unitId;
    }

    @Override
    public String getUnitReference() {
        return _unitReference;
    }

    /** @return whether the position is blocked */
    public boolean isBlocked() {
        return _blocked;
    }

    /** @return the key of the bin of the lane the position belongs to */
    public Long getLaneBinGkey() {
        return _laneBinGkey;
    }

    @Override
    public boolean isOccupied() {
        // Any one of unit id, unit facility visit key or unit reference marks the position
        // occupied; the unit key and blocked flag play no part.
        return _unitId != null || _ufvGkey != null || _unitReference != null;
    }

    @Override
    public boolean isBackreach() {
        return CraneSlotTypeEnum.Backreach.equals(_slotType);
    }

    @Override
    public boolean isPlatform() {
        return CraneSlotTypeEnum.Platform.equals(_slotType);
    }

    @Override
    public boolean isPortalTrolley() {
        return CraneSlotTypeEnum.PortalTrolley.equals(_slotType);
    }

    /** @return whether the other occupant has the same values */
    public boolean equals(final Object inOther) {
        if (!(inOther instanceof CranePositionOccupant)) {
            return false;
        }
        CranePositionOccupant other = (CranePositionOccupant) inOther;
        return Objects.equals(_opsPosId, other._opsPosId) && Objects.equals(_powGkey, other._powGkey) && Objects.equals(_slotType, other._slotType)
            && Objects.equals(_ufvGkey, other._ufvGkey) && Objects.equals(_unitId, other._unitId) && Objects.equals(_unitReference, other._unitReference)
            && Objects.equals(_posBin, other._posBin) && _blocked == other._blocked && Objects.equals(_laneBinGkey, other._laneBinGkey)
            && Objects.equals(_unitGkey, other._unitGkey) && Objects.equals(_csoGkey, other._csoGkey) && Objects.equals(_updated, other._updated);
    }

    /** @return the hash of the values */
    public int hashCode() {
        // Only a subset of the fields that equals compares are hashed, so equal occupants still
        // get equal hashes.
        return Objects.hash(_opsPosId, _powGkey, _slotType, _ufvGkey, _unitId, _unitReference, _laneBinGkey, _csoGkey);
    }

    /** @return the values */
    public String toString() {
        return "CranePositionOccupant[" + _opsPosId + ", " + _slotType + ", unit=" + _unitId + ", ufv=" + _ufvGkey + (_blocked ? ", blocked" : "") + ']';
    }
}
