package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's MoveKindAllowed: only what this module calls. */
public class MoveKindAllowed extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.yard.business.model.YardStack _movekindallowedBin;
    private String _movekindallowedBinName;
    private String _movekindallowedMoveKinds;
    private Long _movekindallowedPkey;
    private com.talbero.argo.business.model.Yard _movekindallowedYard;

    /** @return the MovekindallowedBin value held. */
    public com.talbero.yard.business.model.YardStack getMovekindallowedBin() {
        return _movekindallowedBin;
    }

    /** Keeps the MovekindallowedBin value. */
    public void setMovekindallowedBin(final com.talbero.yard.business.model.YardStack inValue) {
        _movekindallowedBin = inValue;
    }

    /** @return the MovekindallowedBinName value held. */
    public String getMovekindallowedBinName() {
        return _movekindallowedBinName;
    }

    /** Keeps the MovekindallowedBinName value. */
    public void setMovekindallowedBinName(final String inValue) {
        _movekindallowedBinName = inValue;
    }

    /** @return the MovekindallowedMoveKinds value held. */
    public String getMovekindallowedMoveKinds() {
        return _movekindallowedMoveKinds;
    }

    /** Keeps the MovekindallowedMoveKinds value. */
    public void setMovekindallowedMoveKinds(final String inValue) {
        _movekindallowedMoveKinds = inValue;
    }

    /** Keeps the MovekindallowedPkey value. */
    public void setMovekindallowedPkey(final Long inValue) {
        _movekindallowedPkey = inValue;
    }

    /** Keeps the MovekindallowedYard value. */
    public void setMovekindallowedYard(final com.talbero.argo.business.model.Yard inValue) {
        _movekindallowedYard = inValue;
    }

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation areMoveKindsAllowed; not available outside the host platform. */
    public boolean areMoveKindsAllowed(final java.util.Collection inExpectedMoveKindsSet) {
        throw new UnsupportedOperationException("areMoveKindsAllowed needs the host platform");
    }

    /** Host operation areOnlyTheseMoveKindsAllowed; not available outside the host platform. */
    public boolean areOnlyTheseMoveKindsAllowed(final java.util.Collection inExpectedMoveKindsSet) {
        throw new UnsupportedOperationException("areOnlyTheseMoveKindsAllowed needs the host platform");
    }

    /** Host operation createOrUpdateMoveKindsAllowed; not available outside the host platform. */
    public static int createOrUpdateMoveKindsAllowed(final Object inBin, final java.util.Collection inMoveKinds, final com.talbero.argo.business.model.Yard inThreadYard) {
        throw new UnsupportedOperationException("createOrUpdateMoveKindsAllowed needs the host platform");
    }

    /** Host operation filterStacksByMoveKindAllowed; not available outside the host platform. */
    public static Long[] filterStacksByMoveKindAllowed(final Long[] inStackGkeys, final com.talbero.argo.business.atoms.WiMoveKindEnum inWiMoveKindEnum) {
        throw new UnsupportedOperationException("filterStacksByMoveKindAllowed needs the host platform");
    }

    /** Host operation findMoveKindAllowed; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.MoveKindAllowed findMoveKindAllowed(final com.talbero.spatial.business.model.AbstractBin inBin, final com.talbero.argo.business.model.Yard inThreadYard) {
        throw new UnsupportedOperationException("findMoveKindAllowed needs the host platform");
    }

    /** Host operation findMoveKindAllowedForBins; not available outside the host platform. */
    public static com.talbero.framework.query.common.api.QueryResult findMoveKindAllowedForBins(final Object inBinGkeys, final java.io.Serializable inThreadYardKey) {
        throw new UnsupportedOperationException("findMoveKindAllowedForBins needs the host platform");
    }

    /** Host operation findOrCreateMoveKindAllowed; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.MoveKindAllowed findOrCreateMoveKindAllowed(final com.talbero.spatial.business.model.AbstractBin inBin, final Object inYard) {
        throw new UnsupportedOperationException("findOrCreateMoveKindAllowed needs the host platform");
    }

    /** Host operation getWiMoveKindEnums; not available outside the host platform. */
    public static java.util.List<com.talbero.argo.business.atoms.WiMoveKindEnum> getWiMoveKindEnums(final String inTpMoveKindsAllowed) {
        throw new UnsupportedOperationException("getWiMoveKindEnums needs the host platform");
    }

    /** Host operation isMoveKindAllowed; not available outside the host platform. */
    public boolean isMoveKindAllowed(final Object inWiMoveKind) {
        throw new UnsupportedOperationException("isMoveKindAllowed needs the host platform");
    }

    /** Host operation unsetAllMoveKindsAllowed; not available outside the host platform. */
    public void unsetAllMoveKindsAllowed() {
        throw new UnsupportedOperationException("unsetAllMoveKindsAllowed needs the host platform");
    }
}
