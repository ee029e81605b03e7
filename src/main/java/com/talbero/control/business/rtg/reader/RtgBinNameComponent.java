/*
 * Stores an origin and a destination bin name on every move in the RTG model. This covers planned
 * moves, current moves and the blocked moves kept under the model value
 * RtgModelComponent.BLOCKED_MOVES. Each name comes from the bin entity of the move's start or end
 * coordinate.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import org.jetbrains.annotations.Nullable;

public class RtgBinNameComponent
    extends AbstractRtgDataProviderComponent
{
    @Override
    protected void doRun()
    {
      for (IRtgMove rtgMove : getAllMovesInModel()){
        rtgMove.putValue(IRtgMove.ORIGIN_BIN_NAME, getBinName(rtgMove,rtgMove.getStartCoordinate()));
        rtgMove.putValue(IRtgMove.DESTINATION_BIN_NAME, getBinName(rtgMove,rtgMove.getEndCoordinate()));
      }
    }

  @SuppressWarnings("unchecked")
  protected Iterable<IRtgMove> getAllMovesInModel() {
    IRtgModel model = getRtgModel();
    // Blocked moves are kept as an untyped model value, which is why an unchecked cast to Iterable
    // is needed.
    return Iterables.concat(model.getMoves(), model.getCurrentMoves(), (Iterable<IRtgMove>)model.getValue(RtgModelComponent.BLOCKED_MOVES));
  }

  protected String getBinName(IRtgMove inRtgMove,@Nullable ICoordinate inCoordinate){
      // A missing coordinate or a coordinate without a bin gkey yields null, and that null is
      // stored as the move's bin name.
      if (inCoordinate == null) return null;

      if (inCoordinate.getBinGkey() == null) return null;

      AbstractBin bin = getEntity(AbstractBin.class, inCoordinate.getBinGkey());
      EquipBasicLengthEnum length = inRtgMove.getBasicLength();
      // The primary name is used for a transfer-zone coordinate or a BASIC20 unit, and the
      // alternate name otherwise. For example, a 40-foot unit at a stack coordinate gets
      // getAbnNameAlt, but at a transfer zone it gets getAbnName.
      return (inCoordinate.isTransferZone() || EquipBasicLengthEnum.BASIC20.equals(length))
             ? bin.getAbnName()
             : bin.getAbnNameAlt();
    }
}
