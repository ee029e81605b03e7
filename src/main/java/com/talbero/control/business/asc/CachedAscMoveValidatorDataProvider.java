/*
 * Answers the transfer-zone question of AscMoveRequestDataProvider for one work instruction, using
 * the blocks held in an IAscBlockCache. A position counts as inside when
 * AscSchedulerUtils.isPositionInBlock reports it within the cached transfer-zone blocks.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.reader.IAscBlockCache;
import com.talbero.control.business.model.AscMoveRequestDataProvider;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CachedAscMoveValidatorDataProvider extends AscMoveRequestDataProvider {

  private final IAscBlockCache _ascBlockCache;

  public CachedAscMoveValidatorDataProvider(@NotNull WorkInstruction inWorkInstruction, IAscBlockCache inBlockCache) {
    super(inWorkInstruction);
    _ascBlockCache = inBlockCache;
  }

  @Override
  public boolean isPositionInTransferZoneOfStowageBlock(LocPosition inPosition) {
    // The cache is not checked for null at construction; this line dereferences it on each call.
    List<StackBlock> tzList = _ascBlockCache.getTransferZoneBlocks();

    if (AscSchedulerUtils.isPositionInBlock(inPosition, tzList)) {
      return true;
    }
    return false;
  }
}
