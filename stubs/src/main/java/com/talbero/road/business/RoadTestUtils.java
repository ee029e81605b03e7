package com.talbero.road.business;

import com.talbero.framework.portal.FieldChanges;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform's road test helpers: only what this module's tests call. Look-ups and status changes
 * work on the stored road entities; making truck visits and transactions and configuring and running the gate
 * workflow need the host platform, so outside it those helpers fail.
 */
public final class RoadTestUtils {

    private RoadTestUtils() {
    }

    /** @return the stored truck visit whose carrier visit has the given id, or null */
    @Nullable
    public static TruckVisitDetails findTruckVisit(@Nullable final String inTruckVisitId) {
        for (TruckVisitDetails visit : TruckVisitDetails.findAllTruckVisits()) {
            if (inTruckVisitId != null && visit.getCvdCv() != null && inTruckVisitId.equals(visit.getCvdCv().getCvId())) {
                return visit;
            }
        }
        return null;
    }

    /** @return the stored transactions of the container with the given number */
    @NotNull
    public static List<TruckTransaction> findTransactionsForContainer(@Nullable final String inCtrNbr) {
        List<TruckTransaction> result = new ArrayList<>();
        for (TruckTransaction transaction : TruckTransaction.findAllTruckTransactions()) {
            if (inCtrNbr != null && inCtrNbr.equals(transaction.getEqNbr())) {
                result.add(transaction);
            }
        }
        return result;
    }

    /** Cancels the transactions. */
    public static void cancelTruckTransactions(@Nullable final List<TruckTransaction> inTransactions) {
        if (inTransactions != null) {
            for (TruckTransaction transaction : inTransactions) {
                transaction.setTranStatus(TranStatusEnum.CANCEL);
            }
        }
    }

    /** Takes the trucks with active transactions of the container with the given number out of their exchange lanes. */
    public static void clearTruckFromLane(@Nullable final String inCtrNbr) {
        for (TruckTransaction transaction : findTransactionsForContainer(inCtrNbr)) {
            if (transaction.isActive() && transaction.getTranTruckVisit() != null) {
                transaction.getTranTruckVisit().setTvdtlsExchangeLane(null);
            }
        }
    }

    /** @return the test gate, made and configured when there is none */
    @NotNull
    public static Gate findOrCreateTestGate() {
        throw needsHost("configuring the test gate");
    }

    /** Adds the transaction kind to the stage of the test gate configuration. */
    public static void addTranType(@NotNull final String inStageId, @NotNull final TranSubTypeEnum inSubType, @Nullable final Set inIncludedTasks,
                                   @Nullable final Set inExcludedTasks, @Nullable final Set inTaskTimings, @Nullable final Map inAttributes) {
        throw needsHost("configuring gate stage " + inStageId);
    }

    /** Adds the transaction kind to the stage of the test gate configuration. */
    public static void addTranType(@NotNull final String inStageId, @NotNull final TranSubTypeEnum inSubType) {
        throw needsHost("configuring gate stage " + inStageId);
    }

    /** Includes the task for the transaction kind at the stage of the gate. */
    public static void includeTask(@NotNull final Gate inGate, final boolean inOverride, @NotNull final String inStageId, @NotNull final TranSubTypeEnum inSubType,
                                   @NotNull final String inTaskId, @Nullable final String[][] inParameters) {
        throw needsHost("configuring gate task " + inTaskId);
    }

    /** Includes the visit task at the stage of the gate, run at the given time. */
    public static void includeTask(@NotNull final Gate inGate, final boolean inOverride, @NotNull final String inStageId, @NotNull final String inTaskId,
                                   @Nullable final String[][] inParameters, @NotNull final GateTaskTimingEnum inTiming) {
        throw needsHost("configuring gate task " + inTaskId);
    }

    /** Excludes the visit task at the stage of the gate, run at the given time. */
    public static void excludeTask(@NotNull final Gate inGate, final boolean inOverride, @NotNull final String inStageId, @NotNull final String inTaskId,
                                   @NotNull final GateTaskTimingEnum inTiming) {
        throw needsHost("configuring gate task " + inTaskId);
    }

    /** @return a new truck visit of the truck, with the given field values */
    @NotNull
    public static TruckVisitDetails createTruckVisit(@NotNull final String inTruckId, @Nullable final String inLicenseNbr, @Nullable final FieldChanges inFields) {
        throw needsHost("creating truck visit of " + inTruckId);
    }

    /** @return the truck visit of the truck in progress, made with the given field values when there is none */
    @NotNull
    public static TruckVisitDetails findOrCreateTruckVisit(@NotNull final String inTruckId, @Nullable final String inLicenseNbr,
                                                           @Nullable final FieldChanges inFields) {
        throw needsHost("creating truck visit of " + inTruckId);
    }

    /** @return a new transaction of the visit receiving an export container, with the given field values */
    @NotNull
    public static TruckTransaction createReceiveExportTruckTransaction(@NotNull final TruckVisitDetails inVisit, @Nullable final FieldChanges inFields) {
        throw needsHost("submitting a receive export transaction");
    }

    /** @return a new transaction of the visit delivering an import container (of the given order), with the given field values */
    @NotNull
    public static TruckTransaction createDeliverImportTruckTransaction(@NotNull final TruckVisitDetails inVisit, @Nullable final String inOrderNbr,
                                                                       @Nullable final FieldChanges inFields) {
        throw needsHost("submitting a deliver import transaction");
    }

    /** @return a new transaction of the visit passing a container through, with the given field values */
    @NotNull
    public static TruckTransaction createThroughTruckTransaction(@NotNull final TruckVisitDetails inVisit, @Nullable final FieldChanges inFields) {
        throw needsHost("submitting a through transaction");
    }

    /** Completes the stage for the transaction of the visit. */
    public static void submitStageDone(@NotNull final TruckVisitDetails inVisit, @NotNull final TruckTransaction inTransaction, @NotNull final String inStageId) {
        throw needsHost("completing gate stage " + inStageId);
    }

    private static UnsupportedOperationException needsHost(@NotNull final String inWhat) {
        return new UnsupportedOperationException(inWhat + " needs the host platform's gate workflow");
    }
}
