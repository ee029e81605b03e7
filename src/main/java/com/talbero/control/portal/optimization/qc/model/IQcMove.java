/*
 * Defines the contract for a QC move as the scheduler sees it: the flow of states it passes
 * through, its current state and last known time, its transport arrival, tandem and twin data,
 * planned sequence, several gkeys and string-keyed notes. Load or discharge direction and the next
 * trolley or state are read through it, and QcMoveRelation reads its move flow to check that
 * relations stay valid.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcMove extends IIndexableObject, IOptionalProperties {

    public static String NO_UNLADEN_DRIVE = "NO_UNLADEN_DRIVE";

    public static String BYPASSED_ACTIVITY = "NO_BYPASSED_ACTIVITY";

    @Nullable
    ITransportArrival getTransportArrival();

    void setTransportArrival(@NotNull ITransportArrival inTransportArrival);

    /**
     * Never null per its annotation, so QcMoveRelation and other callers read the flow without a
     * null check.
     */
    @NotNull
    QcMoveFlow getMoveFlow();

    void setMoveFlow(@NotNull QcMoveFlow inMoveFlow);


    boolean isOngoingMove();

    @Nullable
    QcMoveState getCurrentMoveState();

    void setCurrentMoveState(@Nullable QcMoveState inCurrentMoveState);

    @Nullable
    Date getLastKnownMoveTime();

    void setLastKnownMoveTime(@Nullable Date inLastKnownMoveTime);

    Date getCreateReferenceTime();

    void setCreateReferenceTime(Date inCreateReferenceTime);

    boolean isTandem();

    Serializable getTandemRefId();

    void setTandemRefId(@Nullable Serializable inTandemRefId);

    boolean isTandemMainTrolleyMove();

    boolean requiresTransportAssignment();

    boolean isLoad();

    boolean isDischarge();

    @Nullable
    Date getEmt();

    void setEmt(@Nullable Date inEmt);

    Long getQcMoveGkey();

    void setQcMoveGkey(Long inQcMoveGkey);

    boolean isTwin();

    void setTwin(boolean inTwin);

    void setPlannedSequence(Long inPlannedSequence);

    public boolean isMoveStepComplete(QcMoveState inMoveState);


    Long getPlannedSequence();

    @Nullable
    Long getWaGkey();

    void setWaGkey(@Nullable Long inWaGkey);

    Long getWiGkey();

    void setWiGkey(@Nullable Long inWiGkey);

    Long getWqGkey();

    void setWqGkey(@Nullable Long inWqGkey);

    Double getWqOrder();

    void setWqOrder(@NotNull Double inWqOrder);

    /**
     * Nullable, unlike getMoveFlow, so callers must handle a move with no next trolley.
     */
    @Nullable
    QcMoveState getNextTrolley();

    @Nullable
    QcMoveState getNextState();

    /**
     * Annotated never to return null, so callers can iterate the result without checking for null.
     */
    @NotNull
    List<Serializable> getNotes(@NotNull String inNoteKey);

    /**
     * The note itself may be null while the key may not.
     */
    void addNote(@NotNull String inNoteKey, @Nullable Serializable inNote);

    @Nullable
    String getAllNotes();

    String getVesselVisitId();
    void setVesselVisitId(@NotNull String inVesselVisitId) ;

}
