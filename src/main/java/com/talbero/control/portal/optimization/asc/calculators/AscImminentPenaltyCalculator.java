/*
 * Computes move penalties from values that init caches: the model's snapshot time and three
 * lookups from the configuration provider, covering lateness offsets by category, delay penalties
 * by category and transfer type, and timing penalties by category and operation. The other methods
 * read only these fields, so init must run first. Excess lateness is derived from a move's target
 * time made relative to the snapshot and reduced by the move's own lateness offset.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Table;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Computes lateness, move delay and operational penalties for Asc Moves from the configured offsets and penalty tables.
 */
public class AscImminentPenaltyCalculator extends AbstractAscCalculator implements IAscImminentPenaltyCalculator {

  /**
   * Calls the base init first, then caches the values the penalty methods read.
   */
  @Override
  public void init(IAscModel inModel, IAscConfigurationProvider inConfigProvider) {
    super.init(inModel, inConfigProvider);
    _snapshotTime = inModel.getSnapshotTime();
    _latenessOffsets = inConfigProvider.getLatenessOffsets();
    _latenessPenalties = inConfigProvider.getLatenessPenalties();
    _timingPenalties = inConfigProvider.getTimingPenalties();
  }

  /**
   * A move with no target time counts as 0. Otherwise, for example, a relative target of 600 s
   * with an offset of 120 gives 480.
   */
  @Override
  public int getAdjustedTargetTime(@NotNull IAscMove inMove) {
    Date targetTime = inMove.getTargetTime();
    if (targetTime == null) {
      return 0;
    }
    int target = AscSchedulerUtils.getRelativeTimeSeconds(targetTime, _snapshotTime);
    int offset = inMove.getLatenessPenaltyOffset();
    return target - offset;
  }

  /**
   * Looks up by the category's name key and falls back to 0 when that category has no entry.
   */
  @Override
  public int getLatenessOffset(@NotNull IAscMove inMove) {
    return ((Number) MoreObjects.firstNonNull(_latenessOffsets.get(inMove.getMoveCategory().getNameKey()), 0)).intValue();
  }

  @Override
  public Number getExcessLatenessPenalty(@NotNull IAscMove inMove) {
    int adjTargetTime = getAdjustedTargetTime(inMove);
    /*
     * 0.5 while the adjusted target time is later than 270 s before the snapshot,
     * rising linearly to 8 at 3600 s before it, and 8 beyond that.
     */
    if (adjTargetTime > -270) {
      return 0.5;
    }
    else if (adjTargetTime > -3600) {
      // For example, -1000 gives 2.252 - 0.108 = 2.144. The line meets 0.5 at -270 and 8.0 at
      // -3600, so the penalty has no jumps.
      return -0.00225225225 * adjTargetTime - 0.108108108;
    }
    return 8.0;
  }

  /**
   * Guava's Table.get returns null when the category and transfer-type pair is not configured.
   */
  @Override
  public Number getMoveDelayPenalty(@NotNull IAscMoveCategory inCategory, @NotNull ITransferType inTransferType) {
    String categoryName = inCategory.getNameKey();
    ControlHorizTransferTypeEnum transferTypeEnum = inTransferType.getEnum();
    return _latenessPenalties.get(categoryName, transferTypeEnum);
  }

  @Override
  public Number getOperationalPenalty(@NotNull IAscMoveCategory inCategory, @NotNull IAscOperationType inOperationType) {
    String categoryName = inCategory.getNameKey();
    String operationName = inOperationType.getNameKey();
    return _timingPenalties.get(categoryName, operationName);
  }

  private static final Logger LOGGER = Logger.getLogger(AscImminentPenaltyCalculator.class);
  protected Date _snapshotTime;
  protected Map<String, Number> _latenessOffsets;
  protected Table<String, ControlHorizTransferTypeEnum, Number> _latenessPenalties;
  protected Table<String, String, Number> _timingPenalties;
}
