package com.talbero.framework.util.scope;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for the host platform's scope coordinates: the keys of operator, complex, facility and yard
 * (levels 1 to 4; none at global level) and their business ids.
 */
public class ScopeCoordinates implements Serializable {
    /** The global scope level. */
    public static final Long GLOBAL_LEVEL = 0L;
    /** The operator level. */
    public static final Long SCOPE_LEVEL_1 = 1L;
    /** The complex level. */
    public static final Long SCOPE_LEVEL_2 = 2L;
    /** The facility level. */
    public static final Long SCOPE_LEVEL_3 = 3L;
    /** The yard level. */
    public static final Long SCOPE_LEVEL_4 = 4L;
    /** The global scope. */
    public static final ScopeCoordinates GLOBAL_SCOPE = new ScopeCoordinates();
    private static final int MAX_LEVEL = 4;
    private static final String SEPARATOR = "/";

    private final Serializable[] _coords;
    private final String[] _businessCoords = new String[MAX_LEVEL];

    /** Creates the global coordinates. */
    public ScopeCoordinates() {
        this(new Serializable[0]);
    }

    /** Creates coordinates from the keys of level 1 onwards. */
    public ScopeCoordinates(final Serializable[] inCoords) {
        _coords = inCoords == null ? new Serializable[0] : Arrays.copyOf(inCoords, inCoords.length);
    }

    /** @return coordinates from a scope address of business ids separated by "/" (an empty address is global) */
    public static ScopeCoordinates getScopeCoordinatesFromScopeAddress(final String inScopeAddress) {
        ScopeCoordinates coords = new ScopeCoordinates();
        if (inScopeAddress != null && !inScopeAddress.trim().isEmpty()) {
            coords.setBusinessCoords(inScopeAddress.trim().split(SEPARATOR));
        }
        return coords;
    }

    /** @return the key at the given level (1 to 4), or null */
    public Serializable getScopeLevelCoord(final long inLevel) {
        return inLevel >= 1 && inLevel <= _coords.length ? _coords[(int) inLevel - 1] : null;
    }

    /** @return the most specific level that has a key (0 when global) */
    public int getMostSpecificScopeLevel() {
        for (int i = _coords.length; i > 0; i--) {
            if (_coords[i - 1] != null) {
                return i;
            }
        }
        return 0;
    }

    /** @return the lowest scope level an entity of these coordinates may be kept at: their most specific level */
    public Long getMinScopeLevel() {
        return (long) getMostSpecificScopeLevel();
    }

    /** @return the deepest level these coordinates reach */
    public int getMaxScopeLevel() {
        return Math.max(_coords.length, businessLevel());
    }

    /** @return whether these are global coordinates */
    public boolean isScopeGlobal() {
        return getMostSpecificScopeLevel() == 0 && businessLevel() == 0;
    }

    /** @return the coordinates one level up: these without their most specific level (global stays global) */
    public ScopeCoordinates getParentCoordinate() {
        int level = Math.max(getMostSpecificScopeLevel(), businessLevel());
        if (level == 0) {
            return this;
        }
        ScopeCoordinates parent = new ScopeCoordinates(Arrays.copyOf(_coords, Math.min(_coords.length, level - 1)));
        parent.setBusinessCoords(Arrays.copyOf(_businessCoords, level - 1));
        return parent;
    }

    /** @return the business ids joined by "/" */
    public String getBusinessCoords() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < businessLevel(); i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(_businessCoords[i]);
        }
        return sb.toString();
    }

    /** Sets the business ids from level 1 onwards. */
    public void setBusinessCoords(final String[] inBusinessCoords) {
        Arrays.fill(_businessCoords, null);
        if (inBusinessCoords != null) {
            System.arraycopy(inBusinessCoords, 0, _businessCoords, 0, Math.min(MAX_LEVEL, inBusinessCoords.length));
        }
    }

    /** @return the operator id */
    public String getOperatorId() {
        return _businessCoords[0];
    }

    /** Sets the operator id. */
    public void setOperatorId(final String inId) {
        _businessCoords[0] = inId;
    }

    /** @return the complex id */
    public String getComplexId() {
        return _businessCoords[1];
    }

    /** Sets the complex id. */
    public void setComplexId(final String inId) {
        _businessCoords[1] = inId;
    }

    /** @return the facility id */
    public String getFacilityId() {
        return _businessCoords[2];
    }

    /** Sets the facility id. */
    public void setFacilityId(final String inId) {
        _businessCoords[2] = inId;
    }

    /** @return the yard id */
    public String getYardId() {
        return _businessCoords[3];
    }

    /** Sets the yard id. */
    public void setYardId(final String inId) {
        _businessCoords[3] = inId;
    }

    private int businessLevel() {
        int level = 0;
        for (int i = 0; i < MAX_LEVEL; i++) {
            if (_businessCoords[i] != null) {
                level = i + 1;
            }
        }
        return level;
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof ScopeCoordinates)) {
            return false;
        }
        ScopeCoordinates other = (ScopeCoordinates) inOther;
        int level = getMostSpecificScopeLevel();
        if (level != other.getMostSpecificScopeLevel() || !getBusinessCoords().equals(other.getBusinessCoords())) {
            return false;
        }
        for (int i = 1; i <= level; i++) {
            Serializable mine = getScopeLevelCoord(i);
            Serializable theirs = other.getScopeLevelCoord(i);
            if (mine == null ? theirs != null : !mine.equals(theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = getBusinessCoords().hashCode();
        for (int i = 1; i <= getMostSpecificScopeLevel(); i++) {
            Serializable coord = getScopeLevelCoord(i);
            hash = 31 * hash + (coord == null ? 0 : coord.hashCode());
        }
        return hash;
    }

    @Override
    public String toString() {
        return getBusinessCoords();
    }
}
