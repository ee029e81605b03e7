package com.talbero.yard.business.api;

import com.talbero.framework.portal.FieldChanges;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.model.IDistanceEndpoint;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Point;

import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's yard manager: only what this module calls. */
public interface IYardManager {

    /** @return a new stack block of the model from the changes, at the given point */
    StackBlock createStackBlock(YardBinModel inModel, FieldChanges inChanges, double inX, double inY);

    /** Deletes the yard vertex with the given key. */
    void deleteYardVertex(Long inVertexGkey, boolean inFlag);

    /** @return the transfer-zone associations of the yard */
    List<TransferZoneAssociation> fetchAllTzAssociationsInYard();

    /** @return the transfer zones of the track plan */
    Collection<AbstractBin> findTransferZonesForTrackPlan(TrackPlan inTrackPlan);

    /** Generates the path spaces of the model. */
    void generateYardPathSpaces(YardBinModel inModel);

    /** @return the vertex by which the bin or its nearest ancestor is left */
    GraphVertex getEgressVertexUsingAncestors(AbstractBin inBin);

    /** @return the vertex by which the bin or its nearest ancestor is entered */
    GraphVertex getIngressVertexUsingAncestors(AbstractBin inBin);

    /** @return the ingress (true) or egress vertex of the bin */
    GraphVertex getVertexForBin(AbstractBin inBin, boolean inIngress);

    /** Moves the bin and its descendants by the offsets. */
    void moveBinAndDescendants(AbstractBin inBin, double inDx, double inDy);

    /** Rotates the bin and its descendants about the point. */
    void rotateBinAndDescendants(AbstractBin inBin, double inDegrees, Point inCenter);

    /** @return the driving distance between the two bins of the model */
    Double getDistanceBetweenBins(YardBinModel inModel, AbstractBin inFromBin, AbstractBin inToBin);

    /** @return the driving distance between the two end points of the model */
    Double getDistanceBetweenObjects(YardBinModel inModel, IDistanceEndpoint inFrom, IDistanceEndpoint inTo);

    /** Applies the changes to the stack block and places it at the given point. */
    void updateStackBlock(StackBlock inBlock, FieldChanges inChanges, double inX, double inY);

    /** Sets the default geometries of the block. */
    void setDefaultGeometriesForStackBlock(StackBlock inBlock);
}
