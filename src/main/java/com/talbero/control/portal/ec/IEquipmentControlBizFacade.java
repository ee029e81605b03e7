package com.talbero.control.portal.ec;

import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

/**
 * Facade to equipment control: sends the requests of a CHE's user as messages and reads the
 * payloads that come back. Failures are put in the message collector, not thrown.
 */
public interface IEquipmentControlBizFacade {

    /**
     * Returns the stream of update messages equipment control sends for a yard, or null when no processor serves the yard.
     */
    Observable<EcUpdateMessage> getEcMsgObservable(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId);

    /**
     * Returns the stream of job lists of one CHE, or null (with the violation in the collector) when it can't be had.
     */
    Observable<CheJobs> getObservableForCheJobs(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inCheGkey);

    /**
     * Logs a user in on a CHE.
     */
    void login(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inUserId, @NotNull String inPassword);

    /**
     * Logs the CHE's user out.
     */
    void logout(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId);

    /**
     * Makes the CHE available.
     */
    void makeAvailable(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId);

    /**
     * Makes the CHE unavailable.
     */
    void makeUnAvailable(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId);

    /**
     * Sets the CHE's position and makes it available.
     */
    void setChePosition(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inChePosition);

    /**
     * Asks for a job list of the given size for the CHE.
     */
    void requestJobList(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, int inNumberJobs);

    /**
     * Selects a job for the CHE.
     */
    void selectJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inEquipmentId, @NotNull Boolean inIsSwappableDelivery);

    /**
     * Selects a job for the CHE as a container confirmation.
     */
    void selectConfirmContainerJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inEquipmentId, @NotNull Boolean inIsSwappableDelivery);

    /**
     * Clears the message shown on the CHE.
     */
    void clearUserMessage(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheId);

    /**
     * Completes the CHE's job at the given location.
     */
    void completeJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inTargetEquipmentId, @NotNull IEcJobPosition inLocation);

    /**
     * Completes the CHE's delivery of an empty container.
     */
    void completeDeliveryEmptyJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheId, @NotNull String inEquipmentId);

    /**
     * Selects the container for the CHE's delivery of an empty container.
     */
    void selectCtrForDeliveryEmptyJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inTargetEquipmentId);

    /**
     * Marks the truck as connected to its trailer and available.
     */
    void setTruckConnected(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheId);

    /**
     * Sends the truck on to its next job step: empty to the origin or laden to the destination.
     */
    void carryContainerToDestForTruck(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheId, @NotNull String inOriginOfContainer, @NotNull String inDestOfContainer, @NotNull EcUpdateType inEcObjectType);

    /**
     * Signals that the container was lifted from the truck.
     */
    void signalContainerLiftedForTruck(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheId, @NotNull String inContainerId);

    /**
     * Cancels the CHE's target job.
     */
    void cancelTargetJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId);

    /**
     * Creates a rehandle of the given container for the CHE.
     */
    void createRehandle(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inRehandleEqId);

    /**
     * Completes a rehandle to the given ground location.
     */
    void completeRehandleToGround(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inRehandleEqId, @NotNull String inGroundLocation);

    /**
     * Cancels a rehandle of the given container.
     */
    void cancelRehandle(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inYardId, @NotNull String inCheId, @NotNull String inRehandleEqId);

    /**
     * Reads the CHE state from a login payload.
     */
    IEcChe getLoginFromPayload(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * Reads the CHE state from an unavailable payload.
     */
    IEcChe getUnavailableFromPayload(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * Reads the target package from a payload.
     */
    IEcTargetPackage getTargetPackageFromPayload(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * Reads the job list filter and sorter entries from a payload.
     */
    List<String> getJobListFilterAndSorter(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

    /**
     * Reads the job list from a payload.
     */
    IEcJobList getJobListFromPayload(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inMessagePayload);

}
