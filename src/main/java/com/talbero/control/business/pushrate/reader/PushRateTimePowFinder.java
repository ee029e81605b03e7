package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;

import java.util.Comparator;
import java.util.List;

public class PushRateTimePowFinder extends AbstractPushRateTimeGeneratorDataProviderComponent {

  @Override
  protected void doRun() {
    IPushRateTimeGeneratorModel model = getPushRateModel();
    List<PointOfWork> pows = getPowsForPushRateTimeCalculation();
    // Sorts the list from the helper in place, so that list must be mutable.
    pows.sort(getPowComparator());
    model.addPows(pows);
    // This must run after addPows, because it reads the pows back from the model.
    updateUseInterleavingForPow();
  }

  protected List<PointOfWork> getPowsForPushRateTimeCalculation() {
    return getPushRateTimeDbHelper().getPowsForPushRateCalculation();
  }

   protected void updateUseInterleavingForPow() {
    IPushRateTimeGeneratorModel model = getPushRateModel();
    List<PointOfWork> pows = model.getPows();
    if (pows.isEmpty()) {
      return;
    }
    // The interleaving flag comes from the first pow alone. After sorting, that is a non-yard pow
    // whenever any exists.
    model.putValue(IPushRateTimeGeneratorModel.USE_INTERLEAVING_FOR_POW, PushrateTimeDbHelper.shouldUseInterleavingStrategy(pows.get(0)));
  }

  /**
   * Orders yard pows (inter/intra push rate strategy) after all other pows, each group by name
   */
  protected Comparator<PointOfWork> getPowComparator() {
    // Yard pows sort after all others, and within each group pows sort by name. For example, Y1,
    // Q2, Q1 becomes Q1, Q2, Y1.
    return (inPow1, inPow2) -> {
      String powName1 = inPow1.getPointofworkName();
      String powName2 = inPow2.getPointofworkName();

      //if both yard pow are present than sorting in lexico sequence
      if (inPow1.isPushRateStrategyTypeSetToInterOrIntra() &&
          inPow2.isPushRateStrategyTypeSetToInterOrIntra()) {
        return powName1.compareTo(powName2);
      } else if (inPow1.isPushRateStrategyTypeSetToInterOrIntra()) {
        //later value if pow1 is yard all other will be smaller than it.
        return 1;
      } else if (inPow2.isPushRateStrategyTypeSetToInterOrIntra()) {
        //later value if pow2 is yard all other will be smaller than it.
        return -1;
      } else {
        return powName1.compareTo(powName2);
      }
    };
  }

}
