/*
 * Decides whether an automated yard crane's gantry travel would pass over stacks whose stack
 * status marks men working or stopping. The instance method checks the from and to positions,
 * requires both to be in one ASC block, then checks two legs: from the crane's last known position
 * to the from position, when that position is valid, and then from the from position to the to
 * position. Each leg calls the static stack-status query. That query builds a search area from the
 * two bins' level-3 ancestors, or from the bins themselves for cantilever transfer points, queries
 * StackStatus rows inside it and keeps those whose status chars pass
 * StackStatusUtils.isMenWorking.
 */
package com.talbero.control.business.asc.impediment;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscGantryImpedimentFinder {

    /**
     * The crane's last known position is read from the Che only in the constructor; all three
     * positions are read only by ascGantryOverMenWorkingStatus.
     */
    private LocPosition _cheLastKnownPos;
    private LocPosition _fromPos;
    private LocPosition _toPos;

    /**
     * @param inChe is ASC or Auto RTG
    */
    public AscGantryImpedimentFinder(@NotNull Che inChe, @NotNull LocPosition inFromPosition, @NotNull LocPosition inToPosition) {
        // Preconditions.checkArgument throws IllegalArgumentException on a failed check, so a
        // crane that is not an automated yard crane, or a null position, is rejected before any
        // field is set.
        Preconditions.checkArgument(inChe != null, "Che cannot be null");
        Preconditions.checkArgument(inChe.isAutomatedYardCrane(), "Supports ASC and Auto RTG CHE kind");
        Preconditions.checkArgument(inFromPosition != null, "From position cannot be null");
        Preconditions.checkArgument(inToPosition != null, "To position cannot be null");
        this._cheLastKnownPos = inChe.getCheLastKnownLocPos();
        this._fromPos = inFromPosition;
        this._toPos = inToPosition;
    }

    /**
     * When ASC gantry moves,
     * Return true if ASC gantry passes over stack status with either "MENWORKING" or "MENISTOPPING"
     */
    public boolean ascGantryOverMenWorkingStatus() {

        // An invalid from or to position is treated as a caller error and throws, while positions
        // in different blocks only log a warning and return false.
        if (!isValidPos(_fromPos)) {
            LOGGER.error("Invalid from position");
            throw new IllegalArgumentException("Invalid from position");
        }
        if (!isValidPos(_toPos)) {
            LOGGER.error("Invalid to position");
            throw new IllegalArgumentException("Invalid to position");
        }
        // Returning false here means a move across blocks is reported as not passing over
        // men-working stacks.
        if (!ControlUtils.doPositionsBelongToSameAscBlock(_fromPos, _toPos)) {
            LOGGER.warn(String.format("Positions (%s) and (%s) do not belong to same ASC block, " +
                    "cannot determine if ASC gantry over men working stacks", _fromPos, _toPos));
            return false;
        }
        LOGGER.debug(String.format("CHE lastKnownPosition [%s], from position [%s], to position [%s]",
                _cheLastKnownPos,
                _fromPos,
                _toPos));
        //check if ASC gantry is unladen
        if (isValidPos(_cheLastKnownPos)) {
            // Unladen leg, from the crane's last known position to the from position; an invalid
            // or null last known position skips this leg, after isValidPos logs an error, and only
            // the laden leg is checked.
            Map<String, String> menWorkingStacksForUnladenGantry = getMenWorkingStackStatusForStacksBetween(_cheLastKnownPos.getPosBin(), _fromPos.getPosBin());
            LOGGER.debug("menWorkingStacksForUnladenGantry [" + menWorkingStacksForUnladenGantry+"]");
            //if there are any men working stacks, return true
            if (!menWorkingStacksForUnladenGantry.isEmpty()) {
                return true;
            }
        }
        //Check if ASC gantry is Laden
        Map<String, String> menWorkingStacksForLadenGantry = getMenWorkingStackStatusForStacksBetween(_fromPos.getPosBin(), _toPos.getPosBin());
        LOGGER.debug("menWorkingStacksForLadenGantry[" + menWorkingStacksForLadenGantry+"]");
        return !menWorkingStacksForLadenGantry.isEmpty();
    }

    /**
     * @return key - Bin name, value - status chars
     */
    public static Map<String, String> getMenWorkingStackStatusForStacksBetween(@NotNull AbstractBin inFromBin, @NotNull AbstractBin inToBin) {
        // LinkedHashMap keeps the query's row order, and a bin name returned twice keeps the
        // status chars of its last row.
        Map<String, String> stackStatusResults = new LinkedHashMap<>();
        //Block bins are not supported for this feature
        if (AbstractBin.isBinInstanceOf(inFromBin, AbstractBlock.class) ||
                AbstractBin.isBinInstanceOf(inToBin, AbstractBlock.class)) {
            // An empty map is returned when either bin is a whole block, so callers cannot tell
            // this case apart from finding no men working.
            return stackStatusResults;
        }
        // The level-3 ancestors serve as the from and to sections; if either is missing, the
        // method skips to the debug log and returns an empty map.
        AbstractBin fromSection = inFromBin.findAncestorBinAtLevel(3L);
        AbstractBin toSection = inToBin.findAncestorBinAtLevel(3L);
        if (fromSection != null && toSection != null) {
            // The yard utilities are looked up from the Roastery bean registry under the name
            // argoYardUtils on every call.
            IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
            //1.If from bin is cantilever, its own polygon is used instead of its section polygon
            boolean fromBinIsCantileverTp = yardUtils.isStackCantileverTransferPoint(inFromBin);
            //2.If to bin is cantilever, its own polygon is used instead of its section polygon
            boolean toBinIsCantileverTp = yardUtils.isStackCantileverTransferPoint(inToBin);

            Geometry fromGeometry = fromBinIsCantileverTp ? inFromBin.getAbnPolygon(): fromSection.getAbnPolygon();
            Geometry toGeometry = toBinIsCantileverTp ? inToBin.getAbnPolygon(): toSection.getAbnPolygon();
            // The envelope of the union is its bounding rectangle, so the area covers every stack
            // lying between the two end geometries, not just the two sections themselves.
            Geometry unionGeom = fromGeometry.union(toGeometry);
            Geometry totalGeometry = unionGeom.getEnvelope();

            // Only one adjustment is made: when both bins are cantilever transfer points, only the
            // from bin's level-2 ancestor is subtracted.
            if(fromBinIsCantileverTp) {
                totalGeometry = modifyGeometryIfBinIsCantileverTp(inFromBin, totalGeometry);
            }else if(toBinIsCantileverTp){
                totalGeometry = modifyGeometryIfBinIsCantileverTp(inToBin, totalGeometry);
            }

            // Both bin polygons are cast to Polygon and widened with createOutsetPolygon(…, 1.0,
            // 1.0); only the one for a cantilever bin is used below.
            Polygon fromBinPolygon = JTSUtils.createOutsetPolygon((Polygon) inFromBin.getAbnPolygon(), 1.0, 1.0);
            Polygon toBinPolygon = JTSUtils.createOutsetPolygon((Polygon) inToBin.getAbnPolygon(), 1.0, 1.0);

            // This compound metafield reaches the polygon of each StackStatus row's bin, so the
            // spatial predicates test bin shapes.
            MetafieldId stackStatusBinPolygon = MetafieldIdFactory.getCompoundMetafieldId(ArgoField.STACKSTATUS_BIN, BinField.ABN_POLYGON);
            DomainQuery stackStatusDq = QueryUtils.createDomainQuery("StackStatus").
                    addDqField(ArgoField.STACKSTATUS_BIN_NAME).
                    addDqField(ArgoField.STACKSTATUS_STATUS_CHARS);

            PredicateIntf geoPredicate = PredicateFactory.geoWithin(stackStatusBinPolygon, totalGeometry);

            // For a cantilever bin, a stack matches if it lies within either the envelope or the
            // widened cantilever bin polygon, so that bin's stack can still match after the
            // level-2 ancestor area has been subtracted from the envelope.
            if (fromBinIsCantileverTp) {
                PredicateIntf fromWithinPolyPredicate = PredicateFactory.geoWithin(stackStatusBinPolygon, fromBinPolygon);
                stackStatusDq.addDqPredicate(PredicateFactoryBase.disjunction().add(geoPredicate).add(fromWithinPolyPredicate));
            }else if (toBinIsCantileverTp) {
                PredicateIntf toWithinPolyPredicate = PredicateFactory.geoWithin(stackStatusBinPolygon, toBinPolygon);
                stackStatusDq.addDqPredicate(PredicateFactoryBase.disjunction().add(geoPredicate).add(toWithinPolyPredicate));
            }else{
                stackStatusDq.addDqPredicate(geoPredicate);
            }
            QueryResult results = HibernateApi.getInstance().findValuesByDomainQuery(stackStatusDq);
            //Loop through stacks and find if they have "MENISTOPPING" or "MENWORKING" status
            for (int i = 0; i < results.getTotalResultCount(); i++) {
                // Rows are read by index up to getTotalResultCount, and only rows whose status
                // chars pass isMenWorking are kept.
                String stackStatusChars = (String) results.getValue(i, ArgoField.STACKSTATUS_STATUS_CHARS);
                if (StackStatusUtils.isMenWorking(stackStatusChars)) {
                    String binName = (String) results.getValue(i, ArgoField.STACKSTATUS_BIN_NAME);
                    stackStatusResults.put(binName, stackStatusChars);
                }
            }
            return stackStatusResults;
        }
        LOGGER.debug("Cannot get the stack status between from [" + inFromBin + "] and to [" + inToBin + "]" +
                " because fromSection and/or toSection could not be determined");
        return stackStatusResults;
    }

    /**
     * Subtracts the polygon of the bin's level-2 ancestor from the search area and takes the
     * envelope again, so the result is once more a rectangle; with no level-2 ancestor the
     * geometry is returned unchanged.
     */
    private static Geometry modifyGeometryIfBinIsCantileverTp(AbstractBin inBin, Geometry inGeometry) {
        Geometry resultGeom = inGeometry;
        AbstractBin sideTzBin = inBin.findAncestorBinAtLevel(2L);
        if (sideTzBin != null) {
            Geometry sideTzGeom = sideTzBin.getAbnPolygon();
            resultGeom = resultGeom.difference(sideTzGeom);
            resultGeom = resultGeom.getEnvelope();
        }
        return resultGeom;

    }

    /**
     * A position is usable only if it is non-null, its loc type is not UNKNOWN and it has a bin;
     * each failed check logs an error and returns false rather than throwing.
     */
    private boolean isValidPos(LocPosition inPos) {
        if (inPos == null) {
            LOGGER.error("isValidPos: null position");
            return false;
        }
        if (LocTypeEnum.UNKNOWN.equals(inPos.getPosLocType())) {
            LOGGER.error("isValidPos: Unknown position ");
            return false;
        }
        if (inPos.getPosBin() == null) {
            LOGGER.error("isValidPos: Invalid pos bin " + inPos);
            return false;
        }
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(AscGantryImpedimentFinder.class);

}
