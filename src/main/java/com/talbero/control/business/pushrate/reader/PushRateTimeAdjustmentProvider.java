package com.talbero.control.business.pushrate.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.pushrate.IPushRateOffsetWiProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.api.ICraneInventoryProvider;
import com.talbero.yard.business.api.ICranePositionOccupant;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *   Computes the equivalent "adjustment" for the wis of a POW based on the below algorithm.
 *    1. If the POW is a yard POW then the adjustment is the configured yard move count, else 0.
 *    2. Else if the first wi for the POW is a VESL_DISCH move then,
 *        a. If the interleaving (ASH) strategy is used then,
 *              adjustment = (occupied back reach lane count - lanes whose units are all CARRY_UNDERWAY at back reach) + 1
 *        b. Else the configured count, or if none is configured, trolley/platform occupancy + 1.
 *   3. Else if the first wi for the POW is a VESL_LOAD move then,
 *        a. If the interleaving (ASH) strategy is used then,
 *            adjustment = (available back reach lane count - pnr passed CARRY_COMPLETE moves) + 1
 *        b. Else the configured count, or if none is configured, maxLoadMovesToAdjust corrected for multi lifts.
 *   4. Else the adjustment is 0.
 */
public class PushRateTimeAdjustmentProvider extends AbstractPushRateTimeGeneratorDataProviderComponent {

  /**
   * Runs only when push rate time adjustment is allowed in config. When it is not, no adjustment
   * map is put into the model at all.
   */
  @Override
  protected void doRun() {
    // This is an early return, so when adjustment is disabled POW_ADJUSTMENT_MOVE_COUNT stays
    // absent rather than being filled with zeros.
    if (!shouldAdjustPushRateTime()) {
      LOGGER.debug("Adjustment to push rate time is not enabled");
      return;
    }
    getPushRateModel().putValue(
        IPushRateTimeGeneratorModel.POW_ADJUSTMENT_MOVE_COUNT, getPowEquivalentAhtAdjustmentMap());
  }


  // Checks if adjustment in push rate time calculation of the pows is enabled
  protected boolean shouldAdjustPushRateTime() {
    return getPushRateTimeGeneratorConfigProvider().allowPushRateTimeAdjustment();
  }


  /**
   * Returns a map of POW to the equivalent adjustment
   * The values are computed by delegating to {@link IPushRateAdjustmentCalculator} implementation
   */
  protected Map<PointOfWork, Integer> getPowEquivalentAhtAdjustmentMap() {
    // Every pow in the model gets exactly one entry. A pow whose calculator is the base one maps
    // to 0 rather than being left out.
    Map<PointOfWork, Integer> powAdjustmentMap = new HashMap<>();
    List<PointOfWork> pows = getPushRateModel().getPows();
    for (PointOfWork pow : pows) {
      IPushRateAdjustmentCalculator calculator = getAdjustmentCalculator(pow);
      powAdjustmentMap.put(pow, calculator.getAdjustmentCountForPow());
    }
    return powAdjustmentMap;
  }


  /**
   * Returns implementation of {@link IPushRateAdjustmentCalculator} to compute the equivalent adjustment
   * Input: {@link PointOfWork}
   */
  protected IPushRateAdjustmentCalculator getAdjustmentCalculator(@NotNull PointOfWork inPointOfWork) {
    List<WorkInstruction> wis = getPushRateModel().getWisInPowForPushRateOffsetCalculation(inPointOfWork);
    WiMoveKindEnum firstWiMoveKind = getFirstWiMoveKindEnum(wis);
    boolean isCheKindAsh =  getPushRateModel().shouldUseInterleavingStrategy();

    // The yard check comes before the move kind checks. A yard pow therefore always gets the yard
    // calculator, even if its first wi is a discharge or a load.
    if (PushrateOffsetUtils.isYardPow(inPointOfWork.getPointofworkPushRateStrategyTypeEnum())) {
      return new YardMoveAdjustmentCalculator(inPointOfWork, wis);
    }
    if (WiMoveKindEnum.VeslDisch.equals(firstWiMoveKind)) {
      // Whether to use ASH is one model-wide flag, not a setting per pow.
      if(isCheKindAsh){
        return new AshVesselDischargeAdjustmentCalculator(inPointOfWork, wis);
      }
      return new VesselDischargeAdjustmentCalculator(inPointOfWork, wis);
    }
    if (WiMoveKindEnum.VeslLoad.equals(firstWiMoveKind)) {
      if(isCheKindAsh){
        return new AshVesselLoadAdjustmentCalculator(inPointOfWork, wis);
      }
      return new VesselLoadAdjustmentCalculator(inPointOfWork, wis);
    }
    return new BaseAdjustmentCalculator(inPointOfWork, wis);
  }


  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the base adjustment
   */

  public class BaseAdjustmentCalculator implements IPushRateAdjustmentCalculator {
    protected final PointOfWork _pow;
    protected final List<WorkInstruction> _powWis;

    protected BaseAdjustmentCalculator(@NotNull PointOfWork inPow,
                                       @NotNull List<WorkInstruction> inPowWis) {
      _pow = inPow;
      // The list is copied, so later changes to the caller's list do not shift the position
      // counting in adjustForMultiLifts.
      _powWis = ImmutableList.copyOf(inPowWis);
    }

    @Override
    public int getAdjustmentCountForPow() {
      return 0;
    }
  }

  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the vessel discharge adjustment
   */

  public class VesselDischargeAdjustmentCalculator extends BaseAdjustmentCalculator {

    public VesselDischargeAdjustmentCalculator(@NotNull PointOfWork inPow,
                                               @NotNull List<WorkInstruction> inPowWis) {
      super(inPow, inPowWis);
    }

    // Unless configured, adjustment is 1 + (trolley/platform occupancy)
    @Override
    public int getAdjustmentCountForPow() {
      int adjustmentCount = 0;
      // A configured entry wins even when its value is 0, null or negative.
      // getConfiguredAdjustmentCount turns the last two into 0, so the occupancy fallback is
      // skipped.
      if(isAdjustmentConfiguredForPow(_pow, WiMoveKindEnum.VeslDisch)){
        adjustmentCount = getConfiguredAdjustmentCount(_pow, WiMoveKindEnum.VeslDisch);
      }else{
        // The fallback adds one to the occupancy. For example, 2 units on trolley and platform
        // give an adjustment of 3.
        adjustmentCount = getTotalOccupancyCount() + 1;
      }
      LOGGER.debug("Determined first " + adjustmentCount + " equivalent AGV DSCH moves need to be adjusted for " + _pow);
      return adjustmentCount;
    }

    // Gets occupancy count of trolley and platform on the portal pow
    protected int getTotalOccupancyCount() {
      int occupancyCount = getCraneInventoryProvider().getPlatformAndPortalTrolleyOccupancy(_pow.getPointofworkGkey());
      LOGGER.debug("Total portal trolley/platform occupancy count for " + _pow + " is " + occupancyCount);
      return occupancyCount;
    }

  }


  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the vessel load adjustment
   */

  public class VesselLoadAdjustmentCalculator extends BaseAdjustmentCalculator {

    public VesselLoadAdjustmentCalculator(@NotNull PointOfWork inPow, @NotNull List<WorkInstruction> inPowWis) {
      super(inPow, inPowWis);
    }

    // Unless configured, adjustment is the max load moves to adjust, corrected for multi lifts
    @Override
    public int getAdjustmentCountForPow() {
      int numLoadsToAdjust = 0;
      if(isAdjustmentConfiguredForPow(_pow, WiMoveKindEnum.VeslLoad)){
        numLoadsToAdjust = getConfiguredAdjustmentCount(_pow, WiMoveKindEnum.VeslLoad);
            }else{
        // The multi-lift correction applies only to this configured maximum, never to a per-pow
        // configured count.
        numLoadsToAdjust = getPushRateTimeGeneratorConfigProvider().maxLoadMovesToAdjust();
        numLoadsToAdjust = adjustForMultiLifts(numLoadsToAdjust);
      }
      LOGGER.debug("Determined first " + numLoadsToAdjust +
          " equivalent AGV load moves need to be adjusted for " + _pow);
      return numLoadsToAdjust;
    }

    //Sets loadMovesToAdjust to 4 if the equivalent move at the adjustment count is tandem with the next one
    protected int adjustForMultiLifts(int inAdjustmentCount) {
      int loadMovesToAdjust = inAdjustmentCount;
      int equivalentAgvCounter = 1;
      for (WorkInstruction wi : _powWis) {
        if(TwinWithEnum.NEXT == wi.getWiTwinWith()){
          continue;
        }
        if(equivalentAgvCounter != inAdjustmentCount){
          equivalentAgvCounter++;
          continue;
        }

        if (Boolean.TRUE.equals(wi.getWiIsTandemWithNext())) {
          loadMovesToAdjust = 4;
        }
        break;
      }
      return loadMovesToAdjust;
    }
  }

  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the adjustment for yard moves
   */

  public class YardMoveAdjustmentCalculator extends BaseAdjustmentCalculator {

    public YardMoveAdjustmentCalculator(@NotNull PointOfWork inPow, @NotNull List<WorkInstruction> inPowWis) {
      super(inPow, inPowWis);
    }

    // The adjustment value is the configured yard move count, else 0
    @Override
    public int getAdjustmentCountForPow() {
      int yrdMovesToAdjust = 0;
      // Unlike the vessel calculators, yard moves have no fallback. Without a configured entry the
      // adjustment is 0.
      if (isAdjustmentConfiguredForPow(_pow, WiMoveKindEnum.YardMove)){
        yrdMovesToAdjust = getConfiguredAdjustmentCount(_pow, WiMoveKindEnum.YardMove);
      }
      LOGGER.debug("Determined first " + yrdMovesToAdjust + " equivalent yard moves need to be adjusted for " + _pow);
      return yrdMovesToAdjust;
    }
  }

  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the ASH load adjustment
   */

  public class AshVesselLoadAdjustmentCalculator extends BaseAdjustmentCalculator {

    public AshVesselLoadAdjustmentCalculator(@NotNull PointOfWork inPow, @NotNull List<WorkInstruction> inPowWis) {
      super(inPow, inPowWis);
    }

    // Adjustment needed is equal to the effective ASH lane available count  + 1
    @Override
    public int getAdjustmentCountForPow() {
      LOGGER.debug("Using backreach lane availability to determine load moves to be buffered for ASH");

      long availableBrLaneCount = getCraneInventoryProvider().getAvailableBackreachLaneCount(
              _pow.getPointofworkGkey(), true, getPushRateTimeGeneratorConfigProvider().shouldAdjustAshBackreachAvailability()).intValue();

      // This counts against all wis the wi provider has for the pow, not against _powWis.
      long carryCompleteMovesNotAtBackReach = getPnrPassedLaneCount(getWiProvider().getWisForPow(_pow));
      LOGGER.debug("Available Backreach lane count for " + _pow + ": " + availableBrLaneCount + ", no. of CARRY_COMPLETE " +
          "moves not at back reach:" + carryCompleteMovesNotAtBackReach);
      // Clamped at 0, so the result is always at least 1. For example, 3 available lanes and 1
      // pnr-passed move give 2 + 1 = 3, and 1 available lane with 2 passed moves gives 0 + 1 = 1.
      Long effectiveBackReachLaneCount = Math.max(availableBrLaneCount - carryCompleteMovesNotAtBackReach, 0L);
      LOGGER.debug("Effective available lane count for " + _pow + ": " + effectiveBackReachLaneCount);
      return effectiveBackReachLaneCount.intValue() + 1;
    }

    /**
     * Calculates the number of PNR-passed moves, i.e. wis at CARRY_COMPLETE stage whose ITV work assignment
     * is delivering and pending completion.
     * A twin pair is counted only once.
     * For a twin pair, both wis have to be CARRY_COMPLETE and at least one (any) of them has to be pnr-passed.
     */
    protected long getPnrPassedLaneCount(List<WorkInstruction> inWorkInstructionList){
      List<WorkInstruction> pnrPassedWisToConsider = new ArrayList<>();

      for(WorkInstruction wi : inWorkInstructionList){
        // The contains check lets a twin pair count only once. The first twin met adds its
        // companion, so when that companion comes up later it is skipped.
        if(WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())==false || pnrPassedWisToConsider.contains(wi)){
          continue;
        }
        if(TwinWithEnum.NONE.equals(wi.getWiTwinWith())){
          if(isPnrCarryComplete(wi)){
            pnrPassedWisToConsider.add(wi);
          }
        }else{
          // A twin with no companion found is not counted at all, even if it is itself pnr-passed.
          WorkInstruction twinWi = wi.getTwinCompanion(true);
          if(twinWi !=null && WiMoveStageEnum.CARRY_COMPLETE.equals(twinWi.getWiMoveStage()) &&
                  (isPnrCarryComplete(twinWi) || isPnrCarryComplete(wi))) {
            pnrPassedWisToConsider.add(twinWi);
          }
        }
      }
      return pnrPassedWisToConsider.size();
    }

    protected boolean isPnrCarryComplete(@NotNull WorkInstruction inWi) {
      WorkAssignment itvWa = inWi.getWiItvWorkAssignment();
      // Only an ITV work assignment that is delivering and in PENDING_COMPLETION counts as
      // pnr-passed. Any other purpose or status, or a missing assignment, does not.
      return itvWa != null && WaMovePurposeEnum.ITV_DELIVER.equals(itvWa.getWorkassignmentMovePurposeEnum()) && WaStatusEnum.PENDING_COMPLETION.equals(itvWa.getWorkassignmentStatusEnum());
    }
  }

  /**
   * Implementation of {@link IPushRateAdjustmentCalculator} providing the ASH discharge adjustment
   */

  public class AshVesselDischargeAdjustmentCalculator extends BaseAdjustmentCalculator {

    public AshVesselDischargeAdjustmentCalculator(@NotNull PointOfWork inPow, @NotNull List<WorkInstruction> inPowWis) {
      super(inPow, inPowWis);
    }

    // For a StS pow the adjustment value is determined based on occupied lanes in backreach from which ASH needs to be buffered
    @Override
    public int getAdjustmentCountForPow() {
      LOGGER.debug("Using backreach lane occupancy to determine disch moves to be buffered for ASH");

      int occupiedBackReachLaneCount =
          getCraneInventoryProvider().getOccupiedBackreachLaneCount(_pow.getPointofworkGkey(), false).intValue();


      long pnrPassedLaneCount = getPnrPassedLaneCount();

      LOGGER.debug("Occupied Backreach lane count for " + _pow + ": " + occupiedBackReachLaneCount + ", no. of " +
              "CARRY_UNDERWAY moves still at back reach:" + pnrPassedLaneCount);

      //At this point if the count is negative, make it 0.
      Long effectiveOccupiedLaneCount = Math.max((occupiedBackReachLaneCount - pnrPassedLaneCount), 0L);
      LOGGER.debug("Effective occupied lane count for " + _pow + ": " + effectiveOccupiedLaneCount);

      return effectiveOccupiedLaneCount.intValue() + 1;
    }

    /**
     * Calculates the number of pnr-passed lanes based on backreach occupancy
     */
    private long getPnrPassedLaneCount() {
      long pnrPassedLaneCount = 0;
      Map<Long, List<ICranePositionOccupant>> backReachLaneOccupants = findBackReachOccupantsByLane(_pow.getPointofworkGkey());

      //find all CARRY_UNDERWAY wis in the pow whose units are at back reach, take their unit ids.
      List<String> pnrPassedUfvsInBackreach =
          getWiProvider().getWisForPow(_pow).stream().filter(wi -> WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()))
              .filter(wi -> isWiUnitAtBackReach(wi))
              .map(wi -> wi.getWiUfv().getUfvUnit().getUnitId())
              .collect(Collectors.toList());

      for(Long laneGkey : backReachLaneOccupants.keySet()){
        List<String> unitsInLane = backReachLaneOccupants.get(laneGkey).stream()
            .map(cso -> cso.getUnitId())
            .collect(Collectors.toList());

        //If all units in the lane have wis belonging to this pow that are pnr passed,
        //this lane is subtracted from the effective occupancy.
        if(pnrPassedUfvsInBackreach.containsAll(unitsInLane)){
          pnrPassedLaneCount++;
        }
      }
      return pnrPassedLaneCount;
    }
  }

  protected boolean isWiUnitAtBackReach(@NotNull WorkInstruction inWi) {
    return inWi.getWiUfv() != null && getCraneInventoryProvider().isContainerAtBackreach(inWi.getWiUfv().getPrimaryEqId());
  }

  protected IPushRateOffsetWiProvider getWiProvider() {
    return getPushRateModel().getPushRateWiProvider();
  }

  protected ICraneInventoryProvider getCraneInventoryProvider() {
    // The bean is looked up from the application context on every call.
    return (ICraneInventoryProvider) PortalApplicationContext.getBean("craneInventoryProvider");
  }

  /**
   * Finds the occupied back reach occupants and groups them by lane
   */
  public Map<Long, List<ICranePositionOccupant>> findBackReachOccupantsByLane(long inPowGkey){
    Map<Long, List<ICranePositionOccupant>> csoBackreachMap =
        getCraneInventoryProvider().findOccupants(
            ImmutableList.of(inPowGkey),
            ImmutableList.of(CraneSlotTypeEnum.Backreach));
    // Only occupied slots are kept. The bin from getPosBin is used as the lane key.
    return csoBackreachMap.get(inPowGkey)
        .stream()
        .filter(cso -> cso.isOccupied())
        .collect(Collectors.groupingBy(ICranePositionOccupant::getPosBin));
  }


  // Find the configured adjustment for a POW and WI Move Kind type from the POW config table param
  protected int getConfiguredAdjustmentCount(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum) {
    Table<String, WiMoveKindEnum, Integer> powAdjustmentMap =
        getPushRateTimeGeneratorConfigProvider().getPowMoveKindAdjustmentCount();

    if(isAdjustmentConfiguredForPow(inPow,inWiMoveKindEnum)){
      Integer value = powAdjustmentMap.get(inPow.getPointofworkName(), inWiMoveKindEnum);
      // A missing or negative configured value is read as 0.
      return value == null || value < 0 ? 0 : value;
    }else{
      return 0;
    }

  }

  // Find if adjustment entry is available for POW and WiMoveKind in POW config table param
  protected boolean isAdjustmentConfiguredForPow(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum) {

    Table<String, WiMoveKindEnum, Integer> powAdjustmentMap =
        getPushRateTimeGeneratorConfigProvider().getPowMoveKindAdjustmentCount();

    // A null table means nothing is configured, so every vessel calculator falls back to its
    // computed value.
    return powAdjustmentMap != null && powAdjustmentMap.contains(inPow.getPointofworkName(), inWiMoveKindEnum);

  }


  private static final Logger LOGGER = Logger.getLogger(PushRateTimeAdjustmentProvider.class);
}
