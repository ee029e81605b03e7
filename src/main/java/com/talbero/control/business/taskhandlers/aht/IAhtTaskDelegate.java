package com.talbero.control.business.taskhandlers.aht;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.services.business.event.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegate for handling of Aht events
 */
public interface IAhtTaskDelegate {

    /**
     * Handles AhtAtQcToUnload event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     */
    void processAhtAtQcToUnload(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtLoadedAtQc event for the given work assignment
     *
     * @param wa       work assignment for which to process the event
     * @param sourceTime   source time of event
     * @param liftMode lift mode
     */
    void processAhtLoadedAtQc(@NotNull WorkAssignment wa, @NotNull Date sourceTime, @NotNull EciCraneLiftMode liftMode) throws BizViolation;


    /**
     * Handles AhtTravelToAscToLoad event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToAscToLoad(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;

    /**
     * Return list of JobStepStates which can be allowed while assigning row collect job.
     */
    @NotNull
    public ArrayList<CheJobStepStateEnum> getAllowedJbssBeforeRowCollect();

    /**
     * Handles AhtTravelToAscToUnload event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToAscToUnload(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtTravelToQcToLoad event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToQcToLoad(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtTravelToQcToUnload event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToQcToUnload(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtAscToLoad event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     */
    void processAhtAtAscToLoad(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @Nullable Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtAscToUnload event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     * @param cntr1Id   container id in position 1. Null - no container in that position
     * @param cntr1Pos  actual position of container in position 1
     * @param cntr2Id   container id in position 2. Null - no container in that position
     * @param cntr2Pos  actual position of container in position 2
     */
    void processAhtAtAscToUnload(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime, @Nullable String cntr1Id, @Nullable EciPosition cntr1Pos, @Nullable String cntr2Id,
                                 @Nullable EciPosition cntr2Pos) throws BizViolation;

    /**
     * Handles AhtAtAscToUnload event without container details
     */
    void processAhtAtAscToUnload(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtQcToLoad event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     */
    void processAhtAtQcToLoad(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtQcToUnload event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param actualPos The actual position of the AHT or null
     * @param sourceTime source time of event
     */
    void processAhtAtQcToUnload(@NotNull WorkAssignment wa, @Nullable LocPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Top-level processing of loaded at asc event
     */
    void processAhtLoadedAtAsc(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles unloaded at asc event for one container. Top-level processing.
     */
    void processAhtUnloadedAtAsc(@NotNull WorkAssignment wa,
                                 @NotNull Date sourceTime,
                                 @Nullable EciPosition aActualPos,
                                 @Nullable String aCtr1Id,
                                 @Nullable EciPosition aCtr1LiftPos) throws BizViolation;

    /**
     * Handles unloaded at asc event for one or two containers. Top-level processing.
     */
    void processAhtUnloadedAtAsc(@NotNull WorkAssignment wa,
                                        @NotNull Date sourceTime,
                                        @Nullable EciPosition aActualPos,
                                        @Nullable String aCtr1Id,
                                        @Nullable EciPosition aCtr1LiftPos,
                                        @Nullable String aCtr2Id,
                                        @Nullable EciPosition aCtr2LiftPos) throws BizViolation;

    /**
     * This overload carries neither the spreader position nor any container ids or positions. Use
     * it when the event has no such details; the other two overloads cover one or two containers.
     * Only the work assignment and source time are required.
     */
    void processAhtUnloadedAtAsc(@NotNull WorkAssignment wa,
                                 @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtExitedOrigin event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime Source time of event
     */
    void processAhtExitedOrigin(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtUnloadedAtQc event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtUnloadedAtQc(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtTravelToXray event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToXray(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtXray event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     */
    void processAhtAtXray(@NotNull WorkAssignment wa, EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtXrayComplete event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime Source time for event
     */
    void processAhtXrayComplete(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;

    /**
     * Handles AhtTravelToRepos event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime Source time for event
     */
    void processAhtTravelToRepos(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;

    /**
     * Handles AhtAtReposDest event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime Source time for event
     */
    void processAhtAtReposDest(@NotNull WorkAssignment wa, EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;

    /**
     * Handles AhtReposComplete event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime Source time for event
     */
    void processAhtReposComplete(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handle AhtServiceComplete event
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime Source time for event
     */
    void processAhtServiceComplete(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handle AhtCancelRequested event
     *
     * @param wa     work assignment for which to process the event
     * @param reason The reason for cancelation
     */
    void processAhtRequestCancel(@NotNull WorkAssignment wa, @Nullable String reason) throws BizViolation;


    /**
     * Handle AhtCancelAccepted event
     *
     *  @param wa     work assignment for which to process the event
     *  @param reason The reason for accepting cancellation
     *  @param sourceTime Source time for the event
     */
    void processAhtCancelAccepted(@NotNull WorkAssignment wa, @Nullable String reason, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtRgcToLoad event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     */
    void processAhtAtRgcToLoad(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtAtRgcToUnload event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param actualPos actual position of spreader
     * @param sourceTime source time of event
     * @param cntr1Id   container id in position 1. Null - no container in that position
     * @param cntr1Pos  actual position of container in position 1
     * @param cntr2Id   container id in position 2. Null - no container in that position
     * @param cntr2Pos  actual position of container in position 2
     */
    void processAhtAtRgcToUnload(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime, @Nullable String cntr1Id, @Nullable EciPosition cntr1Pos, @Nullable String cntr2Id,
                                 @Nullable EciPosition cntr2Pos) throws BizViolation;


    /**
     * Handles AhtAtRgcToUnload event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param actualPos Actual position of the crane
     * @param sourceTime The source time of the event
     */
    void processAhtAtRgcToUnload(@NotNull WorkAssignment wa, @Nullable EciPosition actualPos, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtLoadedAtRgc event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtLoadedAtRgc(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtTravelToRgcToLoad event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToRgcToLoad(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtTravelToRgcToUnload event for the given work assignment
     *
     * @param wa     work assignment for which to process the event
     * @param sourceTime source time of event
     */
    void processAhtTravelToRgcToUnload(@NotNull WorkAssignment wa, @NotNull Date sourceTime) throws BizViolation;


    /**
     * Handles AhtUnloadedAtRgc event for the given work assignment
     *
     * @param wa        work assignment for which to process the event
     * @param sourceTime source time of event
     * @param actualPos actual position of spreader
     * @param cntr1Id   container id in position 1. Null - no container in that position
     * @param cntr1Pos  actual position of container in position 1
     * @param cntr2Id   container id in position 2. Null - no container in that position
     * @param cntr2Pos  actual position of container in position 2
     */
    void processAhtUnloadedAtRgc(@NotNull WorkAssignment wa, @NotNull Date sourceTime, @Nullable EciPosition actualPos, @Nullable String cntr1Id, @Nullable EciPosition cntr1Pos, @Nullable String cntr2Id,
                                 @Nullable EciPosition cntr2Pos) throws BizViolation;

    /**
     * Handles an order progress update for the given work assignment
     * @param wa work assignment for which to process the event
     * @param progress progress notes
     * @param sourceTime time of reception of this event
     */
    void processAhtOrderProgressUpdated(@NotNull WorkAssignment wa, @Nullable String progress, @NotNull Date sourceTime);

    /**
     * Returns a Set, so a work assignment found in several events appears only once. Nullness of
     * the list and the result is not declared here.
     */
    Set<WorkAssignment> getVictimWaFromSwapServiceEvents(List<Event> events);

    /**
     * errorDetails may be null. Unlike most handlers in this interface, this method declares no
     * BizViolation, so implementations cannot throw it as a checked exception.
     */
    void processAhtOrderErrorDetailsUpdated(@NotNull WorkAssignment wa, @Nullable String errorDetails, @NotNull Date sourceTime);

    /**
     * Unlike the other handlers, this method takes no source time. eta may be null. No
     * BizViolation is declared, so implementations cannot throw it as a checked exception.
     */
    void processAhtOrderEtaUpdated(@NotNull WorkAssignment wa, @Nullable Date eta);
}
