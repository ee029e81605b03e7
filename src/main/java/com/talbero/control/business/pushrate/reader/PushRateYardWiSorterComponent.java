package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Sorts the work instructions of the yard pows by deadline (time created plus horizon), then by time created and
 * then by wiSequence.
 *
 */
public class PushRateYardWiSorterComponent  extends AbstractPushRateTimeGeneratorDataProviderComponent{

      /**
       * Without an INTER or INTRA pow there are no yard moves to order, so the model is left
       * untouched.
       */
      @Override
      protected void doRun() {

           if (!isYardPowConfigured()) {
             //nothing to sort if no yard pows are configured
             return;
          }

           sort();
      }

  protected void sort() {
     sortYardPowMoves();
   }


   protected void sortYardPowMoves() {

     IPushRateTimeGeneratorModel model = getPushRateModel();
     // Earliest deadline comes first. Equal deadlines fall back to creation time, then to
     // wiSequence.
     Comparator<WorkInstruction> comparator = DEAD_LINE_COMPARATOR
         .thenComparing(BY_CREATED_TIME)
         .thenComparing(BY_SEQ);

     // This uses the same predicate as isYardPowConfigured, so the pows sorted here are exactly
     // those that let doRun reach this point.
     List<PointOfWork> yardPows = model.getPows().stream()
         .filter(PointOfWork::isPushRateStrategyTypeSetToInterOrIntra)
         .collect(Collectors.toList());

     for (PointOfWork pow : yardPows) {
       List<WorkInstruction> powWis = model.getWisInPowForPushRateOffsetCalculation(pow);
       // Sorts the returned list in place and stores nothing back, so the list must be mutable;
       // List.sort throws UnsupportedOperationException otherwise.
       powWis.sort(comparator);
     }
  }


  /**
   * Checks if a yard pow is configured. If the push rate strategy was set to INTER or INTRA block strategy to atleast one
   * yard pow, returns true.
   * @return true if a yard pow is configured.
   */
  protected boolean isYardPowConfigured() {
    IPushRateTimeGeneratorModel model = getPushRateModel();
    List<PointOfWork> pows = model.getPows();
    return pows.stream().anyMatch(PointOfWork::isPushRateStrategyTypeSetToInterOrIntra);

  }

  /**
   * Returns the default horizon. This is the value set in {@link InventoryConfig#DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER}.
   * @return default horizon
   */
  protected static Long getDefaultHorizon() {
    // The value is read on every call from the current caller's user context, so a changed
    // setting is noticed.
    return InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(ContextHelper.getThreadUserContext());
  }

  /**
   * If the yard work instruction has a non-zero horizon set (WiEmtTimeHorizon) then it returns the horizon set on the wi. Else returns the
   * horizon value defined in {@link InventoryConfig#DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER}.
   *
   * @param inWi {@link WorkInstruction}
   * @return the horizon in minutes
   */
  protected static Long getHorizonOrDefault(@NotNull WorkInstruction inWi) {
    Long horizon = inWi.getWiEmtTimeHorizonMin();
    // Only null and 0 fall back to the default. Any other value, including a negative one, is used
    // as set.
    if (horizon == null || horizon == 0) {
      return getDefaultHorizon();
    }
    return horizon;
  }

  /**
   * The deadline is creation time plus horizon. For example, a WI created at 10:00 with horizon 30
   * has deadline 10:30 and sorts after one created at 10:10 with horizon 10 (10:20). The horizon
   * is cut to int, and DateUtils.addMinutes rejects a null creation time with
   * IllegalArgumentException.
   */
  private static final Comparator<WorkInstruction> DEAD_LINE_COMPARATOR = Comparator.comparing(wi -> DateUtils.addMinutes(wi.getWiTimeCreated(), getHorizonOrDefault(wi).intValue()));
  private static final Comparator<WorkInstruction> BY_CREATED_TIME = Comparator.comparing(WorkInstructionHbr::getWiTimeCreated);
  /**
   * Creation time and sequence must be non-null for any WI that reaches these comparisons, since
   * natural ordering is used.
   */
  private static final Comparator<WorkInstruction> BY_SEQ = Comparator.comparing(WorkInstructionHbr::getWiSequence);
}
