package com.talbero.inventory.business.moves;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's move-history entity of a work instruction: values kept as set. */
public class MoveHistory extends HibernatingEntity {

    private Long _mvhsGkey;
    private Che _mvhsCarryChe;
    private String _mvhsCarryCheId;
    private Long _mvhsCarryCheIndex;
    private Che _mvhsFetchChe;
    private String _mvhsFetchCheId;
    private Long _mvhsFetchCheIndex;
    private Che _mvhsPutChe;
    private String _mvhsPutCheId;
    private Long _mvhsPutCheIndex;
    private Long _mvhsDistOfCarry;
    private Long _mvhsDistToStart;
    private Long _mvhsFetchCheDistance;
    private Long _mvhsPutCheDistance;
    private Date _mvhsTZArrivalTime;
    private Boolean _mvhsTandemPut;
    private Boolean _mvhsTwinCarry;
    private Boolean _mvhsTwinFetch;
    private Boolean _mvhsTwinPut;
    private Date _mvhsTimeCarryCheDispatch;
    private Date _mvhsTimeCarryCheFetchReady;
    private Date _mvhsTimeCarryChePutReady;
    private Date _mvhsTimeCarryComplete;
    private Date _mvhsTimeDischarge;
    private Date _mvhsTimeDispatch;
    private Date _mvhsTimeFetch;
    private Date _mvhsTimeFetchCheDispatch;
    private Date _mvhsTimePut;
    private Date _mvhsTimePutCheDispatch;
    private Long _mvhsPowPkey;
    private Long _mvhsPoolPkey;

    /** @return the mvhs gkey */
    public Long getMvhsGkey() {
        return _mvhsGkey;
    }

    /** Sets the mvhs gkey. */
    public void setMvhsGkey(final Long inMvhsGkey) {
        _mvhsGkey = inMvhsGkey;
    }

    /** @return the mvhs carry che */
    public Che getMvhsCarryChe() {
        return _mvhsCarryChe;
    }

    /** @return the mvhs carry che id */
    public String getMvhsCarryCheId() {
        return _mvhsCarryCheId;
    }

    /** Sets the mvhs carry che id. */
    public void setMvhsCarryCheId(final String inMvhsCarryCheId) {
        _mvhsCarryCheId = inMvhsCarryCheId;
    }

    /** @return the mvhs carry che index */
    public Long getMvhsCarryCheIndex() {
        return _mvhsCarryCheIndex;
    }

    /** Sets the mvhs carry che index. */
    public void setMvhsCarryCheIndex(final Long inMvhsCarryCheIndex) {
        _mvhsCarryCheIndex = inMvhsCarryCheIndex;
    }

    /** @return the mvhs fetch che */
    public Che getMvhsFetchChe() {
        return _mvhsFetchChe;
    }

    /** Sets the mvhs fetch che. */
    public void setMvhsFetchChe(final Che inMvhsFetchChe) {
        _mvhsFetchChe = inMvhsFetchChe;
    }

    /** @return the mvhs fetch che id */
    public String getMvhsFetchCheId() {
        return _mvhsFetchCheId;
    }

    /** Sets the mvhs fetch che id. */
    public void setMvhsFetchCheId(final String inMvhsFetchCheId) {
        _mvhsFetchCheId = inMvhsFetchCheId;
    }

    /** @return the mvhs fetch che index */
    public Long getMvhsFetchCheIndex() {
        return _mvhsFetchCheIndex;
    }

    /** Sets the mvhs fetch che index. */
    public void setMvhsFetchCheIndex(final Long inMvhsFetchCheIndex) {
        _mvhsFetchCheIndex = inMvhsFetchCheIndex;
    }

    /** @return the mvhs put che */
    public Che getMvhsPutChe() {
        return _mvhsPutChe;
    }

    /** @return the mvhs put che id */
    public String getMvhsPutCheId() {
        return _mvhsPutCheId;
    }

    /** Sets the mvhs put che id. */
    public void setMvhsPutCheId(final String inMvhsPutCheId) {
        _mvhsPutCheId = inMvhsPutCheId;
    }

    /** @return the mvhs put che index */
    public Long getMvhsPutCheIndex() {
        return _mvhsPutCheIndex;
    }

    /** Sets the mvhs put che index. */
    public void setMvhsPutCheIndex(final Long inMvhsPutCheIndex) {
        _mvhsPutCheIndex = inMvhsPutCheIndex;
    }

    /** @return the mvhs dist of carry */
    public Long getMvhsDistOfCarry() {
        return _mvhsDistOfCarry;
    }

    /** Sets the mvhs dist of carry. */
    public void setMvhsDistOfCarry(final Long inMvhsDistOfCarry) {
        _mvhsDistOfCarry = inMvhsDistOfCarry;
    }

    /** @return the mvhs dist to start */
    public Long getMvhsDistToStart() {
        return _mvhsDistToStart;
    }

    /** Sets the mvhs dist to start. */
    public void setMvhsDistToStart(final Long inMvhsDistToStart) {
        _mvhsDistToStart = inMvhsDistToStart;
    }

    /** Sets the mvhs fetch che distance. */
    public void setMvhsFetchCheDistance(final Long inMvhsFetchCheDistance) {
        _mvhsFetchCheDistance = inMvhsFetchCheDistance;
    }

    /** Sets the mvhs put che distance. */
    public void setMvhsPutCheDistance(final Long inMvhsPutCheDistance) {
        _mvhsPutCheDistance = inMvhsPutCheDistance;
    }

    /** @return the mvhs tzarrival time */
    public Date getMvhsTZArrivalTime() {
        return _mvhsTZArrivalTime;
    }

    /** Sets the mvhs tzarrival time. */
    public void setMvhsTZArrivalTime(final Date inMvhsTZArrivalTime) {
        _mvhsTZArrivalTime = inMvhsTZArrivalTime;
    }

    /** @return the mvhs tandem put */
    public Boolean getMvhsTandemPut() {
        return _mvhsTandemPut;
    }

    /** Sets the mvhs tandem put. */
    public void setMvhsTandemPut(final Boolean inMvhsTandemPut) {
        _mvhsTandemPut = inMvhsTandemPut;
    }

    /** @return the mvhs twin carry */
    public Boolean getMvhsTwinCarry() {
        return _mvhsTwinCarry;
    }

    /** Sets the mvhs twin carry. */
    public void setMvhsTwinCarry(final Boolean inMvhsTwinCarry) {
        _mvhsTwinCarry = inMvhsTwinCarry;
    }

    /** @return the mvhs twin fetch */
    public Boolean getMvhsTwinFetch() {
        return _mvhsTwinFetch;
    }

    /** Sets the mvhs twin fetch. */
    public void setMvhsTwinFetch(final Boolean inMvhsTwinFetch) {
        _mvhsTwinFetch = inMvhsTwinFetch;
    }

    /** @return the mvhs twin put */
    public Boolean getMvhsTwinPut() {
        return _mvhsTwinPut;
    }

    /** Sets the mvhs twin put. */
    public void setMvhsTwinPut(final Boolean inMvhsTwinPut) {
        _mvhsTwinPut = inMvhsTwinPut;
    }

    /** @return the mvhs time carry che dispatch */
    public Date getMvhsTimeCarryCheDispatch() {
        return _mvhsTimeCarryCheDispatch;
    }

    /** Sets the mvhs time carry che dispatch. */
    public void setMvhsTimeCarryCheDispatch(final Date inMvhsTimeCarryCheDispatch) {
        _mvhsTimeCarryCheDispatch = inMvhsTimeCarryCheDispatch;
    }

    /** @return the mvhs time carry che fetch ready */
    public Date getMvhsTimeCarryCheFetchReady() {
        return _mvhsTimeCarryCheFetchReady;
    }

    /** Sets the mvhs time carry che fetch ready. */
    public void setMvhsTimeCarryCheFetchReady(final Date inMvhsTimeCarryCheFetchReady) {
        _mvhsTimeCarryCheFetchReady = inMvhsTimeCarryCheFetchReady;
    }

    /** @return the mvhs time carry che put ready */
    public Date getMvhsTimeCarryChePutReady() {
        return _mvhsTimeCarryChePutReady;
    }

    /** Sets the mvhs time carry che put ready. */
    public void setMvhsTimeCarryChePutReady(final Date inMvhsTimeCarryChePutReady) {
        _mvhsTimeCarryChePutReady = inMvhsTimeCarryChePutReady;
    }

    /** @return the mvhs time carry complete */
    public Date getMvhsTimeCarryComplete() {
        return _mvhsTimeCarryComplete;
    }

    /** Sets the mvhs time carry complete. */
    public void setMvhsTimeCarryComplete(final Date inMvhsTimeCarryComplete) {
        _mvhsTimeCarryComplete = inMvhsTimeCarryComplete;
    }

    /** @return the mvhs time discharge */
    public Date getMvhsTimeDischarge() {
        return _mvhsTimeDischarge;
    }

    /** Sets the mvhs time discharge. */
    public void setMvhsTimeDischarge(final Date inMvhsTimeDischarge) {
        _mvhsTimeDischarge = inMvhsTimeDischarge;
    }

    /** @return the mvhs time dispatch */
    public Date getMvhsTimeDispatch() {
        return _mvhsTimeDispatch;
    }

    /** Sets the mvhs time dispatch. */
    public void setMvhsTimeDispatch(final Date inMvhsTimeDispatch) {
        _mvhsTimeDispatch = inMvhsTimeDispatch;
    }

    /** @return the mvhs time fetch */
    public Date getMvhsTimeFetch() {
        return _mvhsTimeFetch;
    }

    /** Sets the mvhs time fetch. */
    public void setMvhsTimeFetch(final Date inMvhsTimeFetch) {
        _mvhsTimeFetch = inMvhsTimeFetch;
    }

    /** @return the mvhs time fetch che dispatch */
    public Date getMvhsTimeFetchCheDispatch() {
        return _mvhsTimeFetchCheDispatch;
    }

    /** Sets the mvhs time fetch che dispatch. */
    public void setMvhsTimeFetchCheDispatch(final Date inMvhsTimeFetchCheDispatch) {
        _mvhsTimeFetchCheDispatch = inMvhsTimeFetchCheDispatch;
    }

    /** @return the mvhs time put */
    public Date getMvhsTimePut() {
        return _mvhsTimePut;
    }

    /** Sets the mvhs time put. */
    public void setMvhsTimePut(final Date inMvhsTimePut) {
        _mvhsTimePut = inMvhsTimePut;
    }

    /** @return the mvhs time put che dispatch */
    public Date getMvhsTimePutCheDispatch() {
        return _mvhsTimePutCheDispatch;
    }

    /** Sets the mvhs time put che dispatch. */
    public void setMvhsTimePutCheDispatch(final Date inMvhsTimePutCheDispatch) {
        _mvhsTimePutCheDispatch = inMvhsTimePutCheDispatch;
    }

    /** @return the mvhs pow pkey */
    public Long getMvhsPowPkey() {
        return _mvhsPowPkey;
    }

    /** @return the mvhs pool pkey */
    public Long getMvhsPoolPkey() {
        return _mvhsPoolPkey;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _mvhsGkey;
    }
}
