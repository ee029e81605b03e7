/*
 * Holds one AGV move's data for the optimiser: identity keys, kind, status, waypoints, and
 * per-drive-stage maps of crane times, transfer types, crane keys, arrival times and zones. Most
 * members are plain accessors. The single-argument crane-time methods choose the stage from the
 * move kind. isPreceeding decides order between two dispatch moves, first by relative order among
 * related moves, otherwise by position in shared zone queues or by queue timing on the same crane.
 * The stage-keyed maps rely on how IAgvDriveStage implements equals and hashCode, since the
 * shortcut methods build fresh AgvDriveStage instances as keys.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.AgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.AgvMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IAgvZoneQueue;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvMove extends AbstractIndexableObject implements IAgvMove {
    /**
     * New moves start as NotDispatched, which isAbandoned treats as not abandoned.
     */
    private IAgvMoveStatus _status = new AgvMoveStatus( "NotDispatched" );
    private IMoveKind _moveKind;
    private Serializable _jobGKey;
    private final String _nameKey;
    private final Serializable _gkey;
    private List<Serializable> _relatedMoveIDs = new ArrayList<>();
    /**
     * Zero means no extracted sequence; isPreceeding skips the order comparison while it is zero.
     */
    private int _relativeMoveOrder;


    public final static String CONTAINER_ID = "CONTAINER_ID";




    @Override
    public IAgvInstructionType getInstructionType() {
        return _instructionType;
    }

    /**
     * Only the name key is null-checked; the gkey is stored unchecked. The default Dispatch
     * instruction is the only type that isPreceeding compares.
     */
    public AgvMove( @NotNull Serializable inGkey, @NotNull String inNameKey ) {
        super();
        if (inNameKey == null) {
            throw new NullPointerException();
        }
        this._gkey = inGkey;
        this._nameKey = inNameKey;
        _instructionType = new AgvInstructionType("Dispatch");
    }

    /**
     * Same as the other constructor, except that the caller supplies the instruction type, which
     * isPreceeding then checks for Dispatch.
     */
    public AgvMove( @NotNull Serializable inGkey , @NotNull String inNameKey, @NotNull IAgvInstructionType inAgvInstructionType ) {

        if ( inNameKey == null  ) {
            throw new NullPointerException();
        }
        this._gkey = inGkey;
        this._nameKey = inNameKey;
        _instructionType = inAgvInstructionType;
    }

    @Override
    public @NotNull Serializable getMoveGkey() {
        return getGkey();
    }

    @Override
    public Serializable getJobGKey() {
        return _jobGKey;
    }

    @Override
    public Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtOrigin() {
        return _origTZWaypoints;
    }

    /**
     * A null argument keeps the previous value. intValue narrows the long, so 2147483648 becomes
     * -2147483648.
     */
    public void setRelativeMoveOrder( Long inRelativeMoveOrder ) {
        if ( inRelativeMoveOrder != null ) {
            this._relativeMoveOrder = inRelativeMoveOrder.intValue();
        }
    }

    public int getRelativeMoveOrder() {
        return _relativeMoveOrder;
    }

    @Override
    public Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtDestination() {
        return _destTZWaypoints;
    }

    /**
     * The map is stored by reference, as with the destination setter below.
     */
    public void setOrigTZWaypoints( Map<ZoneLocationGroupType, IAgvWaypoint> inOrigTZWaypoints ) {
        this._origTZWaypoints = inOrigTZWaypoints;
    }

    public void setDestTZWaypoints( Map<ZoneLocationGroupType, IAgvWaypoint> inDestTZWaypoints ) {
        this._destTZWaypoints = inDestTZWaypoints;
    }

    @Override
    public void setJobGKey( Serializable inJobGKey ) {
        this._jobGKey = inJobGKey;
    }

    /**
     * Compares the status name key with "Complete", so the status must not be null.
     */
    @Override
    public boolean isComplete() {
        return _status.getNameKey().equals( "Complete" );
    }


    @Override
    public @NotNull
    Serializable getGkey() {
        return _gkey;
    }

    @Override
    public @NotNull
    String getNameKey() {
        return _nameKey;
    }

    @Override
    public String getJobId() {
        return _nameKey;
    }

    /**
     * Returns null until setMoveKind has been called, despite the annotation.
     */
    @Override
    public @NotNull IMoveKind getMoveKind() {
        return _moveKind;
    }

    @Override
    public void setMoveKind( @NotNull IMoveKind inMoveKind ) {
        if ( inMoveKind == null  ) {
            throw new NullPointerException();
        }

        this._moveKind = inMoveKind;
    }

    @Override
    public @NotNull IAgvWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @Override
    public void setStartWaypoint( @NotNull IAgvWaypoint inStartWaypoint ) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        this._startWaypoint = inStartWaypoint;
    }

    @Override
    public @NotNull IAgvWaypoint getEndWaypoint() {
        return _endWaypoint;
    }

    @Override
    public void setEndWaypoint( @NotNull IAgvWaypoint inEndWaypoint ) {

        if (inEndWaypoint == null)  {
            throw new NullPointerException();
        }
        this._endWaypoint = inEndWaypoint;
    }

    /**
     * DSCH and RDSC moves read the Fetch stage and every other kind reads Put. setMoveKind must
     * have been called first, because the kind's name is read without a null check.
     */
    @Override
    public Date getEstimatedCraneMoveTime() {
        if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())){
            return getEstimatedCraneMoveTime(  new AgvDriveStage( "Fetch" ) );
        }
        return getEstimatedCraneMoveTime(  new AgvDriveStage( "Put" ) );
    }

    @Override
    public ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull IAgvDriveStage inAgvDriveStage) {
        return _craneTT.get(inAgvDriveStage);
    }

    @Override
    public void setPreferedCraneTransferType(@NotNull IAgvDriveStage inAgvDriveStage,
                                             @NotNull ControlHorizTransferTypeEnum inPrefTT ) {
        _craneTT.put( inAgvDriveStage, inPrefTT );
    }

    /**
     * Uses the same kind-to-stage rule as the getter, so a value stored here is read back by the
     * single-argument getter.
     */
    @Override
    public void setEstimatedCraneMoveTime( Date inCraneEMT ) {
        if("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())){
            setEstimatedCraneMoveTime(  new AgvDriveStage( "Fetch" ), inCraneEMT );
        }else{
            setEstimatedCraneMoveTime(  new AgvDriveStage( "Put" ), inCraneEMT );
        }
    }

    @Override
    public Date getEstimatedCraneMoveTime(@NotNull IAgvDriveStage inAgvDriveStage) {
        return _craneEMT.get( inAgvDriveStage );
    }

    @Override
    public void setEstimatedCraneMoveTime( @NotNull IAgvDriveStage inAgvDriveStage, @NotNull Date inCraneEMT ) {
            _craneEMT.put( inAgvDriveStage, inCraneEMT );
    }

    @Override
    public @Nullable
    Serializable getIntendedCraneGkey(@NotNull IAgvDriveStage inAgvDriveStage) {
        return _craneKeys.get( inAgvDriveStage );
    }

    @Override
    public void setIntendedCraneGkey( @NotNull IAgvDriveStage inAgvDriveStage, @NotNull Serializable inCraneKey ) {
        _craneKeys.put( inAgvDriveStage, inCraneKey );
    }

    @Override
    public Date getPlannedArrivalTime(@NotNull IAgvDriveStage inAgvDriveStage) {
        return _truckEMT.get(inAgvDriveStage);
    }

    /**
     * A null time removes an existing entry. With no entry present, a null time is stored as a
     * null mapping, so reads give null in both cases.
     */
    @Override
    public void setPlannedArrivalTime( @NotNull IAgvDriveStage inAgvDriveStage, Date inAgvArrivalTime) {
        if(_truckEMT.containsKey(inAgvDriveStage)&& inAgvArrivalTime == null){
            _truckEMT.remove(inAgvDriveStage);
        }else {
            _truckEMT.put(inAgvDriveStage,inAgvArrivalTime);
        }
    }

    @Override
    public IAgvMoveStatus getStatus() {
        return _status;
    }

    @Override
    public void setStatus(IAgvMoveStatus inStatus) {
        this._status = inStatus;
    }

    @Override
    public @Nullable
    IAgvZone getAssociatedZone(IAgvDriveStage inDriveStage) {
        return _moveZones.get(inDriveStage);
    }

    public void setAssociatedZone(@NotNull IAgvDriveStage inDriveStage, @NotNull IAgvZone inZone ) {
        _moveZones.put(inDriveStage, inZone);
    }

    @Override
    public String getVesselPosition() {
        return _vesselPosition;
    }

    @Override
    public void setVesselPosition(String inVesselPosition) {
        this._vesselPosition = inVesselPosition;
    }

    private Map<ZoneLocationGroupType, IAgvWaypoint > _origTZWaypoints = new HashMap<>();
    private Map<ZoneLocationGroupType, IAgvWaypoint >  _destTZWaypoints = new HashMap<>();
    private IAgvWaypoint _startWaypoint;
    private IAgvWaypoint _endWaypoint;
    private Map<IAgvDriveStage, Date> _craneEMT = new HashMap<>();
    private Map<IAgvDriveStage, ControlHorizTransferTypeEnum> _craneTT = new HashMap<>();
    private Map<IAgvDriveStage, Date> _truckEMT = new HashMap<>();
    private Map<IAgvDriveStage, Serializable> _craneKeys = new HashMap<>();
    private String _vesselPosition;

    //TZs
    Map<IAgvDriveStage, IAgvZone> _moveZones = new HashMap<>();



    private final IAgvInstructionType _instructionType;

    private final IOptionalProperties _properties = new BasicOptionalProperties();

    @Override
    public boolean containsOptionalProperty( @NotNull String inKey, @NotNull Class<?> inExpectedType ) {
        return _properties.containsOptionalProperty( inKey, inExpectedType );
    }

    @Override
    public @Nullable
    <T> T getOptionalProperty( @NotNull String inKey ) {
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // uses the result.
        return (T) _properties.getOptionalProperty( inKey );
    }

    @Override
    public void setOptionalProperty( @NotNull String inKey, @NotNull Object inValue ) {
        if (inKey == null || inValue == null) {
            throw new NullPointerException();
        }

        _properties.setOptionalProperty( inKey, inValue );
    }

    /**
     * Read-only view that still reflects keys added later through addRelatedMoveKey.
     */
    @Override
    public List<Serializable> getRelatedMoveKeys() {
        return Collections.unmodifiableList(_relatedMoveIDs);
    }
    /**
     * Duplicates by equals are ignored, which keeps the related-key list free of repeats.
     */
    public void addRelatedMoveKey(@NotNull Serializable inRelatedMoveKey) {
        if (!_relatedMoveIDs.contains(inRelatedMoveKey)) {
            _relatedMoveIDs.add(inRelatedMoveKey);
        }
    }

    /**
     * A move precedes itself. Otherwise both moves must be non-null Dispatch instructions, or the
     * result is false.
     */
    @Override
    public boolean isPreceeding(IAgvMove inAgvMove) {
        if (this.equals(inAgvMove)) {
            return true;
        }

        if ((inAgvMove == null) ||
                  !"Dispatch".equals(getInstructionType().getNameKey()) ||
                  !"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            return false;
        }

        // Same Work Assignment and extracted sequence
        if (_relatedMoveIDs.contains(inAgvMove.getGkey()) && (getRelativeMoveOrder() != 0)) {
            return getRelativeMoveOrder() <= ((AgvMove)inAgvMove).getRelativeMoveOrder();
        } else {
            // Otherwise each stage that this move has a zone for is tried in turn, and the first
            // stage that proves precedence returns true.
            for (Map.Entry<IAgvDriveStage, IAgvZone> zoneEntry : _moveZones.entrySet()) {
                IAgvZone thisZone = zoneEntry.getValue();
                Serializable thisCrane = getIntendedCraneGkey(zoneEntry.getKey());

                IAgvZone thatZone = inAgvMove.getAssociatedZone(zoneEntry.getKey());
                Serializable thatCrane = inAgvMove.getIntendedCraneGkey(zoneEntry.getKey());

                // Same zone.
                if ((thisZone != null) && thisZone.equals(thatZone)) {

                    // check if on same zoneQueue, if same compare order in queue

                    //get queues for candidate
                    IAgvZoneQueue thisQueue = null;
                    IAgvZoneQueue thatQueue = null;
                    // Every queue of the shared zone is scanned. If a move appears in several
                    // queues, the last one scanned is the one kept.
                    for ( Serializable queueKey : thatZone.getAgvZoneQueueMap().keySet() ) {
                        List<IAgvMove> queue = thatZone.getAgvZoneQueueMoves( queueKey );
                        //check this
                        if ( queue.contains(  this ) )
                            thisQueue = thatZone.getAgvZoneQueueMap().get( queueKey );

                        //check  candidate
                        if ( queue.contains(  inAgvMove ) )
                            thatQueue = thatZone.getAgvZoneQueueMap().get( queueKey );

                    }

                    if( thisQueue != null && thatQueue != null ) {
                        if ( thisQueue.equals( thatQueue ) ) {
                            List<IAgvMove> queue = thisQueue.getMoveQueue();
                            // Both moves are known to be in this queue, so their indices are at
                            // least zero. An earlier or equal position means this move precedes.
                            if ( queue.lastIndexOf( this ) <= queue.lastIndexOf( inAgvMove ) ) {
                                return true;
                            }
                        } else {
                            // same crane: compare queue end and start times
                            if ( thisCrane != null && thisCrane.equals( thatCrane ) ) {
                                Date thisCompletionTime = thisQueue.getQueueEndTime();
                                if ( thisCompletionTime != null && thisCompletionTime.before( thatQueue.getQueueStartTime()) ) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no stage, queue or relative order showed that this move comes first.
        return false;
    }

    /**
     * Abandoned means the job key has been cleared after the move left the NotDispatched state.
     */
    @Override
    public boolean isAbandoned() {
        return getJobGKey() == null && !"NotDispatched".equals( getStatus().getNameKey() );
    }

    @Override
    public String toString() {
        // Crane times are looked up with the shared Fetch and Put stage constants.
        return "AgvMove{" +
                ", _gkey=" + _gkey +
                ", _jobId=" + _nameKey+
                ", _index=" + getIndex() +
                ", _moveKind=" + _moveKind +
                "\n" +
                ", _startWaypoint=" + _startWaypoint +
                "\n" +
                ", _endWaypoint=" + _endWaypoint +
                "\n" +
                ", # of eligible origin TZs=" + getEligibleTransferZonesAtOrigin().size() +
                ", # of eligible dest TZs=" + getEligibleTransferZonesAtDestination().size() +
                ", _status=" + _status.getNameKey() +
                ", _waGkey=" + _jobGKey +
                ", # of relatedMoves=" + _relatedMoveIDs.size() +
                "\n" +
                ", craneEMT[Fetch]=" + _craneEMT.get( AgvDriveStage.RECEIVE_STAGE) +
                ", craneEMT[Put]=" + _craneEMT.get( AgvDriveStage.DELIVER_STAGE) +
                '}';
    }
}
