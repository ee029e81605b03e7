package com.talbero.control.business.api;

import com.talbero.framework.util.BizViolation;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, confirms, completes, cancels and finds the lane change plans of the yard cranes.
 */
public interface ILaneChangePlanManager {

    /** Creates lane change plan block. */
    Long createLaneChangePlanBlock(String inUserID, @NotNull Long inCheGkey, @NotNull Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage) throws BizViolation;

    /** Creates lane change plan. */
    Long createLaneChangePlan(String inUserID, @NotNull Long inCheGkey, @NotNull Long inOriginLaneGkey, Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage) throws BizViolation;

    /** Updates lcp. */
    void updateLcp(@NotNull Long inLcpGkey, Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage) throws BizViolation;

    /** Confirms lcp. */
    Long confirmLcp(@NotNull Long inLaneChangePlanGkey, @Nullable String inExecutionCriteria, @Nullable String inUserCrossLaneMessage) throws BizViolation;

    /** Completes lcp. */
    void completeLcp(@NotNull Long inLcpGkey) throws BizViolation;

    /** Cancels lcp. */
    void cancelLcp(@NotNull Long inLcpGkey) throws BizViolation;

    /** Finds all lcp gkeys. */
    List<Long> findAllLcpGkeys();

    /** Finds lcp gkeys for che. */
    List<Long> findLcpGkeysForChe(@NotNull Long inCheGkey) throws BizViolation;
}
