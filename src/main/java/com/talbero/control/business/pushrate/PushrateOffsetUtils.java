package com.talbero.control.business.pushrate;

import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushrateOffsetUtils {

  private PushrateOffsetUtils() {
    // empty
  }

  public static boolean isWiWqActive(@NotNull WorkInstruction inWi) {
    return inWi.getWiWorkQueue().getActive();
  }

  public static boolean isWiActive(@NotNull WorkInstruction inWi) {
    // A WI counts as active only when its suspend state is NONE.
    return WiSuspendStateEnum.NONE.equals(inWi.getWiSuspendState());
  }

  public static boolean wiBelongsToPow(@NotNull PointOfWork inPointOfWork, @NotNull WorkInstruction inWi) {
    PointOfWork wiPow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
    // Objects.equals treats two null POWs as a match.
    if (Objects.equals(inPointOfWork, wiPow)) {
      return true;
    }
    LOGGER.debug(wiPow + " of " + inWi + " does not match given " + inPointOfWork + "; skipping push rate calculation.");
    return false;
  }

  /**
   * Converts a push rate to cycle time (in seconds).
   * Result is zero if the push rate is zero.
   *
   * @param inPushrate  move rate (e.g., 20/hr)
   * @return cycle time in seconds / move (e.g, 1hr/20moves => 180 seconds).
   * if push rate = 0, returns 0 seconds.
   */
  public static long getCycleTimeInSeconds(long inPushrate) {
    // Example: 20/hr gives 3600/20 = 180 s, and 7/hr gives 514.29, rounded to 514 s. A zero rate
    // returns 0 instead of dividing by zero.
    return inPushrate == 0 ? 0 : Math.round(3600d / inPushrate);
  }

  public static long getPowPushrate(@NotNull PointOfWork inPow) {
    // A null push rate reads as 0, which gives a cycle time of 0.
    return inPow.getPointofworkPushRate() == null ? 0 : inPow.getPointofworkPushRate().longValue();
  }

  public static Comparator<WorkInstruction> getWiWqOrderSeqComparator() {
    return WI_WQ_ORDER_SEQ_COMPARATOR;
  }

  /**
   * Comparator for {@link WorkInstruction} based on priority.
   *
   * Priority is defined by a combination of work-queue order and wi-sequence.
   * At the work-queue level, lower wq-order -> higher priority.
   * At the work instruction level, lower wi-sequence -> higher priority.
   */
  private static class WiWqOrderSeqComparator implements Comparator<WorkInstruction> {

    @Override
    public int compare(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {

      Double wqOrder1 = inWi1.getWiWorkQueue().getWqOrder();
      Double wqOrder2 = inWi2.getWiWorkQueue().getWqOrder();

      // wi-wqs with lower WQ-order having higher priority(lower values)
      if (wqOrder1 != null && wqOrder2 != null && wqOrder1.compareTo(wqOrder2) != 0) {
        return wqOrder1.compareTo(wqOrder2);
      }

      // wis with lower wi-sequence having higher priority(lower values)
      Long wi1Seq = inWi1.getWiSequence();
      Long wi2Seq = inWi2.getWiSequence();
      if (wi1Seq != null && wi2Seq != null) {
        return wi1Seq.compareTo(wi2Seq);
      }

      // When either sequence is null the two WIs compare as equal.
      return 0;
    }
  }

  public static long getDifferenceInTime(@NotNull Date inDate1, @NotNull Date inDate2) {
    // Gives milliseconds only when inDate2 is strictly later, e.g. 10:00 to 10:05 gives 300000.
    // Equal or earlier gives Long.MAX_VALUE.
    if (inDate2.after(inDate1)) {
      return inDate2.getTime() - inDate1.getTime();
    }
    return Long.MAX_VALUE;
  }

  /**
   * This returns the later of the 2 dates, but treat null as always earliest.
   */
  @Nullable
  public static Date getLaterOf(@Nullable Date inDate1, @Nullable Date inDate2) {
    if (inDate1 == null && inDate2 == null) {
      return null;
    }

    if (inDate1 == null) {
      return inDate2;
    }

    if (inDate2 == null) {
      return inDate1;
    }

    // When both dates are equal, inDate2 is returned.
    return (inDate1.after(inDate2)) ? inDate1 : inDate2;
  }

  public static boolean isYardPow(@Nullable PowPushRateStrategyTypeEnum inPowPushRateStrategyTypeEnum) {
    // Only INTERBLOCK and INTRABLOCK count as yard POWs; null gives false.
    return inPowPushRateStrategyTypeEnum != null
        && (PowPushRateStrategyTypeEnum.INTERBLOCK.equals(inPowPushRateStrategyTypeEnum)
        || PowPushRateStrategyTypeEnum.INTRABLOCK.equals(inPowPushRateStrategyTypeEnum));
  }

  /**
   * The comparator holds no state, so one shared instance serves all callers.
   */
  private static final Comparator<WorkInstruction> WI_WQ_ORDER_SEQ_COMPARATOR = new WiWqOrderSeqComparator();
  private static final Logger LOGGER = Logger.getLogger(PushrateOffsetUtils.class);
}
