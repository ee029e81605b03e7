package com.talbero.host;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.IDistanceEndpoint;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's yard manager (bean {@code yardManager}): the transfer-zone associations of the
 * thread's yard are looked up in the persistence stand-in's in-memory store; the distance between two bins is the straight
 * one between their outlines; building, moving and rotating bins, the yard's path graph and the distance between other
 * objects follow the host's yard model and fail here, as they need the host platform.
 */
public class YardManagerStandIn implements IYardManager {

    @Override
    public StackBlock createStackBlock(final YardBinModel inModel, final FieldChanges inChanges, final double inX, final double inY) {
        throw needsHost("createStackBlock");
    }

    @Override
    public void deleteYardVertex(final Long inVertexGkey, final boolean inFlag) {
        throw needsHost("deleteYardVertex");
    }

    /** @return the stored transfer-zone associations of the bin model of the thread's yard (none without one) */
    @Override
    public List<TransferZoneAssociation> fetchAllTzAssociationsInYard() {
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin model = yard == null ? null : yard.getYrdBinModel();
        return model instanceof YardBinModel ? TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel((YardBinModel) model)
                                             : new ArrayList<>();
    }

    @Override
    public Collection<AbstractBin> findTransferZonesForTrackPlan(final TrackPlan inTrackPlan) {
        throw needsHost("findTransferZonesForTrackPlan");
    }

    @Override
    public void generateYardPathSpaces(final YardBinModel inModel) {
        throw needsHost("generateYardPathSpaces");
    }

    @Override
    public GraphVertex getEgressVertexUsingAncestors(final AbstractBin inBin) {
        throw needsHost("getEgressVertexUsingAncestors");
    }

    @Override
    public GraphVertex getIngressVertexUsingAncestors(final AbstractBin inBin) {
        throw needsHost("getIngressVertexUsingAncestors");
    }

    @Override
    public GraphVertex getVertexForBin(final AbstractBin inBin, final boolean inIngress) {
        throw needsHost("getVertexForBin");
    }

    @Override
    public void moveBinAndDescendants(final AbstractBin inBin, final double inDx, final double inDy) {
        throw needsHost("moveBinAndDescendants");
    }

    @Override
    public void rotateBinAndDescendants(final AbstractBin inBin, final double inDegrees, final Point inCenter) {
        throw needsHost("rotateBinAndDescendants");
    }

    /**
     * @return the straight distance between the outlines of the two bins (the host measures along its path graph)
     * @throws IllegalArgumentException when a bin is missing or has no outline
     */
    @Override
    public Double getDistanceBetweenBins(final YardBinModel inModel, final AbstractBin inFromBin, final AbstractBin inToBin) {
        if (inFromBin == null || inToBin == null || inFromBin.getAbnPolygon() == null || inToBin.getAbnPolygon() == null) {
            throw new IllegalArgumentException("no bin outline to measure from [from=" + inFromBin + " to=" + inToBin + "]");
        }
        // JTS DistanceOp measures the shortest gap between the two outlines, so bins that overlap
        // or touch give 0, and the result is in the outlines' own coordinate units.
        return new DistanceOp(inFromBin.getAbnPolygon(), inToBin.getAbnPolygon()).distance();
    }

    @Override
    public Double getDistanceBetweenObjects(final YardBinModel inModel, final IDistanceEndpoint inFrom, final IDistanceEndpoint inTo) {
        throw needsHost("getDistanceBetweenObjects");
    }

    @Override
    public void updateStackBlock(final StackBlock inBlock, final FieldChanges inChanges, final double inX, final double inY) {
        throw needsHost("updateStackBlock");
    }

    @Override
    public void setDefaultGeometriesForStackBlock(final StackBlock inBlock) {
        throw needsHost("setDefaultGeometriesForStackBlock");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
