package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.vividsolutions.jts.geom.Polygon;

import org.apache.log4j.Logger;

/**
 * Stores the details on a Track Parking slot
 */
public class RailTransferZoneDeckerTp {
    /**
     * Constructor
     *
     * @param inTpBinGkey          Gkey of the TP Bin object
     * @param inTpName             Name of the TP
     * @param inBlockGkey          Gkey of the Yard Block this TP is in
     * @param inTpPolygon          Polygon for the TP
     * @param inMoveKindsAllowed   Move kinds allowed in this TP
     * @param inMaxTier            Max tier for this TP
     * @param inBlockType          Block type of this TP
     */
    public RailTransferZoneDeckerTp(Long inTpBinGkey,
                                    String inTpName,
                                    Long inBlockGkey,
                                    Polygon inTpPolygon,
                                    String inMoveKindsAllowed,
                                    long inMaxTier,
                                    YardBlockTypeEnum inBlockType) {
        // References are stored as passed, so the polygon is shared with the caller, not copied.
        _tpBinGkey = inTpBinGkey;
        _tpName = inTpName;
        _blockGkey = inBlockGkey;
        _tpPolygon = inTpPolygon;
        _tpMoveKindsAllowed = inMoveKindsAllowed;
        _maxTier = inMaxTier;
        _blockType = inBlockType;
    }

    @Override
    public String toString() {
        String tpBinGkey = ((_tpBinGkey == null) ? "null" : _tpBinGkey.toString());
        // Allowed kinds are shown as the decoded WiMoveKindEnums rather than the raw string.
        return "RailTransferZoneDeckerTp[" +
                tpBinGkey + ":" + _tpName + ":" + MoveKindAllowed.getWiMoveKindEnums(_tpMoveKindsAllowed) + "]";
    }

    public Long getTpBinGkey() {
        return _tpBinGkey;
    }

    public Long getBlockGkey() {
        return _blockGkey;
    }

    public Polygon getTpPolygon() {
        return _tpPolygon;
    }

    public String getMoveKindsAllowed() {
        return _tpMoveKindsAllowed;
    }

    /**
     * See whether this TP allows the specified move kind.
     *
     * @param inMoveKind Move kind to be verified
     * @return true if is allowed, false if not
     */
    public boolean allowsMoveKind(WiMoveKindEnum inMoveKind) {
        // This starts false, so a null move kind or a null allowed-kinds string both report the TP
        // as incompatible.
        boolean tpIsCompatible = false;

        if (null == inMoveKind) {
            LOGGER.error("allowsMoveKind(): inMoveKind unexpectedly returned null");
        } else if (null == _tpMoveKindsAllowed) {
            // A TP with no allowed-kinds string rejects every move kind rather than accepting all
            // of them.
            LOGGER.info("allowsMoveKind(): move kind not set for tp gkey " + _tpBinGkey + ". TP NOT assumed to be compatible.");
        } else if (StackStatusUtils.isMoveKindAllowed(inMoveKind, _tpMoveKindsAllowed)) {
            tpIsCompatible = true;
        }

        return tpIsCompatible;
    }

    public YardBlockTypeEnum getBlockType() {
        return _blockType;
    }

    public long getMaxTier() {
        return _maxTier;
    }

    public String getTpName() {
        return _tpName;
    }

    //////////////////////////////////
// Instance vars
//////////////////////////////////
    protected static final Logger LOGGER = Logger.getLogger(RailTransferZoneDeckerTp.class);
    /**
     * All fields are final and set only in the constructor, so a TP's details do not change after
     * it is built.
     */
    private final Long _tpBinGkey;
    private final String _tpName;
    private final Long _blockGkey;
    private final Polygon _tpPolygon;
    private final String _tpMoveKindsAllowed;
    private final long _maxTier;
    private final YardBlockTypeEnum _blockType;
}
