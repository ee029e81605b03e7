package com.talbero.control.business.agv;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Reads from the database what the AGV scheduler needs: points of work, work instructions, CHEs, transfer zones.
 */
public interface IAgvSchedulerDbHelper {
    /** Lists the point of works. */
    List<PointOfWork> listPointOfWorks(Serializable inChePoolGKey);

    /** Lists the named transfer zones. */
    List<TransferZoneAssociation> listNamedTransferZones();

    /** @return the powquery */
    DomainQuery getPOWquery(Serializable inChePoolKey);

    /** @return the quarantine events query */
    DomainQuery getQuarantineEventsQuery();

    /** @return the active wq matching pows */
    List<WorkQueue> getActiveWqMatchingPows(@NotNull Serializable[] inPowPrimaryKeys);

    /** @return the wi query */
    DomainQuery getWiQuery(@NotNull Serializable[] inPowPrimaryKeys, IAhtSchedulerConfigurationProvider inConfigurationProvider);

    /** @return the pow to wimap */
    Multimap<PointOfWork, WorkInstruction> getPowToWIMap(Serializable[] inPowPrimaryKeys, AhtProblemSnapshot inProblemSnapshot);

    /** Lists the work instructions. */
    List<WorkInstruction> listWorkInstructions(Serializable[] inPowPrimaryKeys, AhtProblemSnapshot inProblemSnapshot);

    /** Lists the work instructions. */
    List<WorkInstruction> listWorkInstructions(Serializable[] inPowPrimaryKeys, IAhtSchedulerConfigurationProvider inConfigurationProvider);

    /** Post-processes the work instructions read by the query. */
    List<WorkInstruction> postProcessWisFromQuery(Serializable[] inPowPrimaryKeys, List<WorkInstruction> inWiList, boolean inUsingGlobalPushRate);

    /** Lists the point of work keys. */
    Serializable[] listPointOfWorkKeys(Serializable inChePoolGKey);

    /** Lists the work instruction keys. */
    Serializable[] listWorkInstructionKeys(Serializable[] inPowPrimaryKeys, IAhtSchedulerConfigurationProvider inConfigurationProvider);

    /** Lists the drive instructions. */
    List<DriveInstruction> listDriveInstructions(Serializable[] inChePrimaryKeys);

    /** Lists the ches. */
    List<Che> listChes(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds);

    /** Lists the che keys. */
    Serializable[] listCheKeys(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds);

    /** Lists the wis carried by idle ahts. */
    List<WorkInstruction> listWisCarriedByIdleAhts(Serializable inChePoolGkey);

    /** Finds the incomplete work assignments. */
    List<WorkAssignment> findIncompleteWorkAssignments(Serializable[] inCheGkeys);

    /** Lists the asc water side transfer zones. */
    List<TransferZoneAssociation> listAscWaterSideTransferZones();

    /** Lists the asc land side transfer zones. */
    List<TransferZoneAssociation> listAscLandSideTransferZones();

    /** Lists the rail transfer zones. */
    List<TransferZoneAssociation> listRailTransferZones();

    /** @return whether the two work instructions go to the same block */
    boolean movesDestinedToSameBlock(WorkInstruction inWi1, WorkInstruction inWi2);

    /** @return whether moving between the two positions may need a horizontal transfer */
    boolean mayPositionsRequireHorizontalTransfer(AbstractBin inBin1, AbstractBin inBin2);

    /** Records the service event for move creation failure. */
    void recordServiceEventForMoveCreationFailure(@NotNull WorkInstruction inWorkInstruction, @NotNull String inMsg);

    /** Acknowledges the service event for move creation. */
    void acknowledgeServiceEventForMoveCreation(@NotNull WorkInstruction inWorkInstruction);

    /** Resolves the min allowed twin weight diff. */
    Double resolveMinAllowedTwinWeightDiff(Serializable inChePoolGkey, @NotNull CheKindEnum inCheKindEnum);

    /** Lists the work queues served by extra aht. */
    Set<WorkQueue> listWorkQueuesServedByExtraAht(Serializable inChePoolGkey);
}
