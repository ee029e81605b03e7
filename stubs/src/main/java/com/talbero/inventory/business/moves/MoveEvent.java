package com.talbero.inventory.business.moves;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the host platform's event that records a unit move: only what this module calls. */
public class MoveEvent extends Event {

    private static final List<MoveEvent> RECORDED = new ArrayList<>();

    private UnitFacilityVisit _mveUfv;
    private LocPosition _mveFromPosition;
    private LocPosition _mveToPosition;
    private CarrierVisit _mveCarrier;
    private WiMoveKindEnum _mveMoveKind;
    private String _mveRestowReason;
    private Che _mveCheCarry;
    private Che _mveCheFetch;
    private Che _mveChePut;
    private Che _mveCheQuayCrane;
    private PointOfWork _mvePOW;
    private Long _mveDistOfCarry;
    private Long _mveDistToStart;

    /** Creates an empty move event. */
    public MoveEvent() {
    }

    /** @return the stored move event with the given key, or null */
    @Nullable
    public static MoveEvent hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(MoveEvent.class, inKey);
    }

    /** Records and stores a move of the visit's unit between the positions. @return the event */
    public static MoveEvent recordMoveEvent(final UnitFacilityVisit inUfv, @Nullable final LocPosition inFrom, @Nullable final LocPosition inTo,
                                            @Nullable final CarrierVisit inCarrier, @Nullable final MoveInfoBean inMoveInfo,
                                            final EventEnum inEvent) {
        MoveEvent event = new MoveEvent();
        event._mveUfv = inUfv;
        event._mveFromPosition = inFrom;
        event._mveToPosition = inTo;
        event._mveCarrier = inCarrier;
        if (inMoveInfo != null) {
            event._mveMoveKind = inMoveInfo.getMoveKind();
            event._mveRestowReason = inMoveInfo.getRestowReason();
        }
        event.setEvntEventType(EventType.resolveIEventType(inEvent));
        event.setEvntAppliedDate(inMoveInfo != null && inMoveInfo.getMoveTime() != null ? inMoveInfo.getMoveTime() : new Date());
        HibernateApi.getInstance().save(event);
        synchronized (RECORDED) {
            RECORDED.add(event);
        }
        return event;
    }

    /** @return the stored move events of the visit, in the order recorded */
    public static List<MoveEvent> getMoveHistory(@Nullable final UnitFacilityVisit inUfv) {
        List<MoveEvent> found = new ArrayList<>();
        synchronized (RECORDED) {
            for (MoveEvent event : RECORDED) {
                if (event._mveUfv == inUfv && hydrate(event.getPrimaryKey()) == event) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** @return the last move event of the visit, or null */
    @Nullable
    public static MoveEvent getLastMoveEvent(@Nullable final UnitFacilityVisit inUfv) {
        List<MoveEvent> history = getMoveHistory(inUfv);
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /** @return the last move event of the visit of the type (any type when null), or null */
    @Nullable
    public static MoveEvent getLastMoveEvent(@Nullable final UnitFacilityVisit inUfv, @Nullable final EventType inEventType) {
        MoveEvent last = null;
        for (MoveEvent event : getMoveHistory(inUfv)) {
            if (inEventType == null || event.getEvntEventType() != null && inEventType.getId().equals(event.getEvntEventType().getId())) {
                last = event;
            }
        }
        return last;
    }

    /** @return the last yard move event of the visit, or null */
    @Nullable
    public static MoveEvent getLastRecordedYardMove(@Nullable final UnitFacilityVisit inUfv) {
        return getLastMoveEvent(inUfv, EventType.resolveIEventType(EventEnum.UNIT_YARD_MOVE));
    }

    /** @return the value of a date field */
    @Nullable
    public Date getFieldDate(final MetafieldId inField) {
        return (Date) getFieldValue(inField);
    }

    /** @return whether the move is to or from a gate */
    public boolean isGateMove() {
        return WiMoveKindEnum.Receival.equals(_mveMoveKind) || WiMoveKindEnum.Delivery.equals(_mveMoveKind);
    }

    /** @return the visit moved */
    public UnitFacilityVisit getMveUfv() {
        return _mveUfv;
    }

    /** @return where the move started */
    public LocPosition getMveFromPosition() {
        return _mveFromPosition;
    }

    /** Sets where the move started. */
    public void updateFromPosition(@Nullable final LocPosition inPosition) {
        _mveFromPosition = inPosition;
    }

    /** @return where the move ended */
    public LocPosition getMveToPosition() {
        return _mveToPosition;
    }

    /** Sets where the move ended. */
    public void updateToPosition(@Nullable final LocPosition inPosition) {
        _mveToPosition = inPosition;
    }

    /** @return the carrier visit */
    public CarrierVisit getMveCarrier() {
        return _mveCarrier;
    }

    /** @return the move kind */
    public WiMoveKindEnum getMveMoveKind() {
        return _mveMoveKind;
    }

    /** @return the restow reason */
    public String getMveRestowReason() {
        return _mveRestowReason;
    }

    /** @return the carry CHE */
    public Che getMveCheCarry() {
        return _mveCheCarry;
    }

    /** @return the fetch CHE */
    public Che getMveCheFetch() {
        return _mveCheFetch;
    }

    /** @return the put CHE */
    public Che getMveChePut() {
        return _mveChePut;
    }

    /** @return the quay crane */
    public Che getMveCheQuayCrane() {
        return _mveCheQuayCrane;
    }

    /** @return the point of work */
    public PointOfWork getMvePOW() {
        return _mvePOW;
    }

    /** @return the carry distance */
    public Long getMveDistOfCarry() {
        return _mveDistOfCarry;
    }

    /** @return the distance to the start */
    public Long getMveDistToStart() {
        return _mveDistToStart;
    }
}
