/*
 * Rewrites the destination of an ASC transfer work instruction from a rack slot to a
 * direct-interchange (DI) transfer point in the same transfer-zone lane. It runs only when the
 * setting is on and the next AGV work instruction has a live AGV assignment that has reached the
 * transfer zone or passes the ETA check. A single WI moves to a DI slot in its lane. Twins are
 * handled only from the first twin and only when both transfer WIs share a lane; they are placed
 * by distance to the stow block and by whether their door directions correspond. Every
 * repositioning goes through updateWiPosition, and each path that changes positions flushes
 * Hibernate before returning true.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This handler converts ASC delivery Rack transfer moves to Direct Interchange if an AGV has arrived at the
 * Transfer Zone or is expected there in time.
 */
public class AscDeliveryRackToDirectTransferHandler implements IAscDeliveryRackToDirectTransferHandler {

  private static final Logger LOGGER = Logger.getLogger(AscDeliveryRackToDirectTransferHandler.class);

  //Keys to hold the map entries
  private static final String INNER_DI = "INNER_DI";
  /**
   * INNER_DI names the DI slot closer to the stow block and OUTER_DI the farther one, as assigned
   * in identifyInnerAndOuterDiBin.
   */
  private static final String OUTER_DI = "OUTER_DI";

  /**
   * Both flags are passed in the type and lane positions of ControlUtils.getTpByTypeAndLane, and
   * every caller treats the returned bin as a DI slot in the reference bin's lane.
   */
  private static final boolean DIRECT_INTERCHANGE = Boolean.FALSE;
  private static final boolean SAME_LANE = Boolean.TRUE;

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean convertToDirectTransferIfNecessary(@NotNull WorkInstruction inAscTransferWi,
                                                    boolean inEtaCheckPasses) {
    // The setting is read for the thread's user context; when it is off, no work instruction is
    // looked at.
    if (!isConvertFromRackToDiSettingEnabled()) {
      LOGGER.trace(ControlConfig.CONTROL_CHANGE_ASC_DISPATCH_FROM_RACK_TO_DIRECT_TRANSFER.getConfigRawId()
          + "is NOT enabled");
      return false;
    }
    // The AGV leg is the work instruction that follows the ASC transfer, so a transfer without a
    // following WI ends in the else branch below.
    WorkInstruction ahtWi = inAscTransferWi.getNextWorkInstruction();

    if (ahtWi != null && isAgvDispatchActive(ahtWi)) {

      // Either condition is enough: an AGV still on its way but with inEtaCheckPasses true goes on
      // to the conversion.
      if (!ControlUtils.hasAhtArrivedAtTzToCollect(ahtWi.getWiItvWorkAssignment()) && !inEtaCheckPasses) {
        LOGGER.trace("Agv has not yet arrived at TZ or not scheduled to arrive before outbound ETA configured in che dispatcher"
            + ahtWi.describeWiInclDispatchStateInfo());
        return false;
      }

      // A failure while resolving the twin is logged and yields null, so the WI is then converted
      // as a single.
      WorkInstruction twinWi = resolveTwinWi(ahtWi);
      boolean isTwin = twinWi != null;

      if (!isTwin) {
        LOGGER.trace("Attempting to convert to direct transfer for " + inAscTransferWi.describeWi());
        return convertSingleToDirectTransfer(inAscTransferWi);
      } else {
        // The first twin's call repositions both transfer WIs, so the TWIN_SECOND call returns
        // early and the pair is not handled twice.
        if (checkIfSecondTwin(ahtWi)) {
          LOGGER.trace("Do not attempt to convert transfer type for seconf twin workinstruction " + ahtWi.describeWi());
          return false;
        }
        // The twin's transfer WI is the one preceding the twin's AGV WI and may be null if the
        // companion is not yet split.
        return convertTwinsToDirectTransferIfEligible(ahtWi, inAscTransferWi, twinWi, twinWi.getPreviousWorkInstruction());
      }
    } else {
      LOGGER.trace("Asc work instruction either has no next WI or active Agv dispatch " + inAscTransferWi.describeWi());
      return false;
    }

  }

  /**
   * Returns false when the destination is already not a rack or the lane has no DI slot. Otherwise
   * the WI moves to that slot, keeping its orientation, and the change is flushed.
   */
  protected boolean convertSingleToDirectTransfer(@NotNull WorkInstruction inAscTransferWi) {

    // Nothing to do if position is already DI
    if (!inAscTransferWi.getWiToPosition().isRack()) {
      return false;
    }

    final LocPosition currentRackPos = inAscTransferWi.getWiToPosition();
    AbstractBin diBin = ControlUtils.getTpByTypeAndLane(currentRackPos.getPosBin(), null, DIRECT_INTERCHANGE, SAME_LANE);

    if (diBin == null) {
      LOGGER.debug("No direct interchange TP found in lane where WI is currently decked to. "
          + inAscTransferWi.describeWi());
      return false;
    }

    updateWiPosition(inAscTransferWi, diBin);
    // Flushing pushes the changed position to the database within the current session before the
    // caller continues.
    Roastery.getHibernateApi().flush();
    return true;
  }

  /**
   * Checks run in order: the twin transfer WI exists, its bin is non-null, at least one twin is
   * still on a rack, and both sit in the same TZ lane. Only then is door correspondence computed
   * and the both-rack or one-rack path chosen.
   */
  protected boolean convertTwinsToDirectTransferIfEligible(@NotNull WorkInstruction inWi,
                                                           @NotNull WorkInstruction inTransferWi,
                                                           @NotNull WorkInstruction inTwinWi,
                                                           @Nullable WorkInstruction inTwinTransferWi) {
    if (inTwinTransferWi == null) {
      // Twin companion is not yet split, indicates that the twins are either decked to diff lanes
      // or WIs are from diff blocks.
      LOGGER.trace("Twin companion Wi is not yet split; indicates that the twins are decked to diff lanes or from diff blocks"
          + inTwinWi.describeWi());
      return false;
    }

    final AbstractBin wiPosBin = inTransferWi.getWiToPosition().getPosBin();
    final AbstractBin twinWiPosBin = inTwinTransferWi.getWiToPosition().getPosBin();

    if (twinWiPosBin == null) {
      LOGGER.trace("Twin wi pos bin is null " + inTwinTransferWi.describeWi());
      return false;
    }


    final boolean posIsRack = inTransferWi.getWiToPosition().isRack();
    final boolean twinPosIsRack = inTwinTransferWi.getWiToPosition().isRack();


    if (!posIsRack && !twinPosIsRack) {
      // Both twins are already decked to DI.
      LOGGER.trace("Both twins are already decked to DI.");
      return false;
    }

    // Lane membership is compared by the two bins' gkeys.
    if (!YardStack.isStackInSameTzLane(wiPosBin.getAbnGkey(), twinWiPosBin.getAbnGkey())) {
      //Twins are either decked to diff lanes or from diff blocks, not eligible for Rack -> DI conversion!
      LOGGER.trace("Twins are decked to diff lanes or from diff blocks, not eligible for Rack -> DI conversion!");
      return false;
    }

    // Door correspondence decides whether the twins get separate inner and outer DI slots or share
    // one.
    final boolean twinDoorsCorrespond = DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(inWi, inTwinWi);

    if (posIsRack && twinPosIsRack) {
      return changeBothTwinsFromRackToDirectTransfer(inTransferWi, inTwinTransferWi, twinDoorsCorrespond);
    } else {
      return changeOneTwinFromRackToDirectTransfer(inTransferWi, inTwinTransferWi, posIsRack, twinPosIsRack, twinDoorsCorrespond);
    }
  }

  protected boolean changeBothTwinsFromRackToDirectTransfer(@NotNull WorkInstruction inTransferWi,
                                                            @NotNull WorkInstruction inTwinTransferWi,
                                                            boolean inDoorsCorrespond) {

    final AbstractBin wiPosBin = inTransferWi.getWiToPosition().getPosBin();
    final AbstractBin twinWiPosBin = inTwinTransferWi.getWiToPosition().getPosBin();

    // The lane is derived from the WI's bin alone; the twin's bin was already shown to be in the
    // same lane.
    final List<AbstractBin> diSlotsInSameLane = getAllDiSlotsInSameLane(wiPosBin);

    if (diSlotsInSameLane.size() < 2) {
      LOGGER.debug("Insufficient DI slots in transfer lane " + inTransferWi.describeWi());
      return false;
    }

    // The stow block is the block of the transfer WI's from-position, so a WI without one returns
    // false here.
    final AbstractBin stowBlock = resolveStowBlock(inTransferWi);

    if (stowBlock == null) {
      LOGGER.trace("Cannot resolve stow block " + inTransferWi.describeWi());
      return false;
    }

    // Only the first two DI slots in the list are ranked; any further slots are ignored.
    final Map<String, AbstractBin> designatedDiMap = identifyInnerAndOuterDiBin(stowBlock, diSlotsInSameLane);

    if (inDoorsCorrespond) {
      // The current rack order is kept: if the WI's rack bin is closer to the stow block than the
      // twin's, the WI takes the inner DI and the twin the outer one, and otherwise the reverse.
      final boolean twinWiMustBeDeckedToOuterDi = TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(wiPosBin, twinWiPosBin, stowBlock);
      if (twinWiMustBeDeckedToOuterDi) {
        // WI is closer to the stow block than the twin WI. Move the twin to the outer DI bin and the WI to the inner DI bin.
        updateWiPosition(inTwinTransferWi, designatedDiMap.get(OUTER_DI));
        updateWiPosition(inTransferWi, designatedDiMap.get(INNER_DI));
      } else {
        updateWiPosition(inTwinTransferWi, designatedDiMap.get(INNER_DI));
        updateWiPosition(inTransferWi, designatedDiMap.get(OUTER_DI));
      }

    } else {
      // Without corresponding doors both twins are given the same inner DI slot.
      updateWiPosition(inTwinTransferWi, designatedDiMap.get(INNER_DI));
      updateWiPosition(inTransferWi, designatedDiMap.get(INNER_DI));
    }
    Roastery.getHibernateApi().flush();
    return true;

  }

  /**
   * Exactly one of the two is on a rack here, because the caller returns early when neither is and
   * routes the both-rack case elsewhere. It still flushes and returns true when
   * changeToAnAnotherDiInSameLane finds no slot and nothing moved.
   */
  protected boolean changeOneTwinFromRackToDirectTransfer(@NotNull WorkInstruction inTransferWi,
                                                          @NotNull WorkInstruction inTwinTransferWi,
                                                          boolean inIsWiDeckedToRack,
                                                          boolean inIsTwinWiDeckedToRack,
                                                          boolean inDoorsCorrespond) {

    final AbstractBin wiPosBin = inTransferWi.getWiToPosition().getPosBin();
    final AbstractBin twinWiPosBin = inTwinTransferWi.getWiToPosition().getPosBin();

    // For example, with the WI on a rack, the twin on DI and doors not corresponding, the WI is
    // moved onto the very bin the twin already holds.
    if (!inDoorsCorrespond) {
      if (inIsWiDeckedToRack) {
        updateWiPosition(inTransferWi, twinWiPosBin);
      } else {
        updateWiPosition(inTwinTransferWi, wiPosBin);
      }
    } else {
      if (inIsWiDeckedToRack) {
        changeToAnAnotherDiInSameLane(inTransferWi, twinWiPosBin);
      } else {
        changeToAnAnotherDiInSameLane(inTwinTransferWi, wiPosBin);
      }
    }

    Roastery.getHibernateApi().flush();
    return true;
  }

  /**
   * The other twin's DI bin is the reference for the lane lookup.
   */
  protected void changeToAnAnotherDiInSameLane(WorkInstruction inWi, AbstractBin inRefDiBin) {

    AbstractBin anotherDiInSameLane = ControlUtils.getTpByTypeAndLane(inRefDiBin, null, DIRECT_INTERCHANGE, SAME_LANE);

    if (anotherDiInSameLane != null) {
      updateWiPosition(inWi, anotherDiInSameLane);
    }
    // We can't do anything here if anotherDiInSameLane is null.
  }

  /**
   * Expects at least two bins, which changeBothTwinsFromRackToDirectTransfer checks first. If
   * diBin1 is closer to the stow block it becomes INNER_DI and diBin2 OUTER_DI; on a tie or the
   * reverse, diBin2 is inner.
   */
  protected Map<String, AbstractBin> identifyInnerAndOuterDiBin(AbstractBin inStowBlock, List<AbstractBin> inDiBins) {

    Map<String, AbstractBin> designatedBinMap = new HashMap<>(2);

    final AbstractBin diBin1 = inDiBins.get(0);
    final AbstractBin diBin2 = inDiBins.get(1);

    if (TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(diBin1, diBin2, inStowBlock)) {
      designatedBinMap.put(INNER_DI, diBin1);
      designatedBinMap.put(OUTER_DI, diBin2);
    } else {
      designatedBinMap.put(INNER_DI, diBin2);
      designatedBinMap.put(OUTER_DI, diBin1);
    }

    return designatedBinMap;
  }

  protected void updateWiPosition(@NotNull final WorkInstruction inTransferWi, @NotNull AbstractBin inDiPosBin) {

    final LocPosition diPosition = createLocPosition(inDiPosBin, inTransferWi);
    inTransferWi.updatePosition(diPosition);
  }

  /**
   * Builds a yard position in the thread's yard on the given bin, copying the WI's current
   * orientation and using its unit's basic length.
   */
  protected LocPosition createLocPosition(@NotNull AbstractBin inPosBin, @NotNull WorkInstruction inTransferWi) {
    return LocPosition.createYardPosition(
        ContextHelper.getThreadYard(),
        inPosBin,
        inTransferWi.getWiToPosition().getPosOrientation(),
        inTransferWi.getWiUfv().getUfvUnit().getBasicLength(),
        Long.valueOf(1));
  }

  protected AbstractBin resolveStowBlock(@NotNull final WorkInstruction inTransferWi) {
    final LocPosition fromPos = inTransferWi.getWiFromPosition();
    if (fromPos != null && fromPos.getPosBin() != null) {
      return BinModelHelper.getBlockFromModelBin(fromPos.getPosBin());
    }
    return null;
  }

  /**
   * Scans every ABM_STACK descendant of the reference bin's block. It keeps those in the reference
   * bin's TZ lane whose stack is not a rack, in the order the block returns them.
   */
  protected List<AbstractBin> getAllDiSlotsInSameLane(@NotNull AbstractBin inRefBin) {

    final AbstractBin blockBin = BinModelHelper.getBlockFromModelBin(inRefBin);
    List<AbstractBin> diBins = new ArrayList<>();

    final List<AbstractBin> tpBins = blockBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    for (AbstractBin bin : tpBins) {
      // Each candidate stack is hydrated only to read its rack flag.
      final YardStack otherStack = YardStack.hydrate(bin.getAbnGkey());
      if (YardStack.isStackInSameTzLane(inRefBin.getAbnGkey(), bin.getAbnGkey()) && !otherStack.isRack()) {
        diBins.add(bin);
      }
    }

    return diBins;
  }

  protected boolean checkIfSecondTwin(WorkInstruction inAhtWi) {
    // The AGV WI's raw dispatch order is converted to the enum so the TWIN_SECOND value can be
    // compared.
    JobExecutionOrderEnum dispatchOrder = JobExecutionOrderEnum.convertFrom(inAhtWi.getWiItvDispatchOrder());
    return JobExecutionOrderEnum.TWIN_SECOND.equals(dispatchOrder);
  }

  protected WorkInstruction resolveTwinWi(WorkInstruction inAhtWi) {

    // The finder bean is looked up on every call.
    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    try {
      return controlFinder.findScheduledTwinCarryCompanion(inAhtWi);
    } catch (BizViolation inBizViolation) {
      LOGGER.warn("Error while resolving twin companion for Wi " + inAhtWi.describeWi(), inBizViolation);
      return null;
    }
  }

  /**
   * True only when an ITV assignment exists, is neither aborted nor rejected, and its CHE is of
   * kind AGV.
   */
  protected boolean isAgvDispatchActive(@NotNull WorkInstruction inAhtWi) {
    WorkAssignment itvWa = inAhtWi.getWiItvWorkAssignment();
    return itvWa != null
        && !itvWa.isWorkAssignmentAbortedOrRejected()
        && CheKindEnum.AGV.equals(itvWa.getWorkassignmentChe().getCheKindEnum());
  }

  protected boolean isConvertFromRackToDiSettingEnabled() {
    UserContext userContext = ContextHelper.getThreadUserContext();
    return ControlConfig.CONTROL_CHANGE_ASC_DISPATCH_FROM_RACK_TO_DIRECT_TRANSFER.isOn(userContext);
  }
}
