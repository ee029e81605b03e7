/*
 * Builds a table of post-adjustment offsets per point of work and move kind, then stores it in the
 * push-rate model. Each pow's move kind is YardMove for yard pows, otherwise the move kind of its
 * first WI (Other if it has none). The offset comes from the configured table keyed by pow name
 * and move kind. A pow gets an entry only when it has moves to adjust and a positive offset.
 */
package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * For each pow, get the offset to be applied after adjustment
 */
public class PushRatePostAdjustmentOffsetProviderComponent extends AbstractPushRateTimeGeneratorDataProviderComponent {
  private static final Logger LOGGER = Logger.getLogger(PushRatePostAdjustmentOffsetProviderComponent.class);

  @Override
  protected void doRun() {
    Table<PointOfWork, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    List<PointOfWork> pows = getPushRateModel().getPows();
    for (PointOfWork pow : pows) {
      List<WorkInstruction> wis = getPushRateModel().getWisInPowForPushRateOffsetCalculation(pow);
      // Yard pows are always keyed by YardMove, whatever their WIs' move kinds are.
      WiMoveKindEnum wiMoveKindEnum = WiMoveKindEnum.YardMove;
      if(!PushrateOffsetUtils.isYardPow(pow.getPointofworkPushRateStrategyTypeEnum())) {
        wiMoveKindEnum = getFirstWiMoveKindEnum(wis);
      }
      int postAdjustmentOffset = getPostAdjustmentOffsetForPow(pow, wiMoveKindEnum);
      int adjustmentCount = getPushRateModel().getEquivalentAhtMovesToAdjust(pow);
      // For example, count 2 with offset 30 stores 30; a count of 0 or an offset of 0 leaves the
      // pow out of the table.
      if (adjustmentCount > 0 && postAdjustmentOffset > 0) {
        LOGGER.debug("Setting the post adjustment offset for " + pow + ", to " + postAdjustmentOffset);
        postAdjustmentOffsetTable.put(pow, wiMoveKindEnum, postAdjustmentOffset);
      }
    }
    // Stored even when empty, so consumers find the key set after every run.
    getPushRateModel().putValue(IPushRateTimeGeneratorModel.POW_POST_ADJUSTMENT_OFFSET, postAdjustmentOffsetTable);
  }

  protected int getPostAdjustmentOffsetForPow(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum) {
    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = getPushRateTimeGeneratorConfigProvider().getPostAdjustmentOffset();
    // A missing config table or a missing (name, kind) cell gives 0; null or negative values also
    // give 0 (configured -5 returns 0), so the result is never negative.
    if (postAdjustmentOffsetTable != null && postAdjustmentOffsetTable.contains(inPow.getPointofworkName(), inWiMoveKindEnum)) {
      Integer startOffset = postAdjustmentOffsetTable.get(inPow.getPointofworkName(), inWiMoveKindEnum);
      return (startOffset == null || startOffset < 0) ? 0 : startOffset;
    }
    return 0;
  }
}
