package com.talbero.control.business.asc.reader;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.YcTwinLiftFeasibilityValidator;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component is used to find possible asc twin lift moves, and set their twinLift companions.
 */
public class AscTwinLiftCandidateFinderComponent extends AbstractAscModelReaderComponent {


  /**
   * Caches the block, workers and candidate moves from the context. doRun and the helpers read
   * only these fields.
   */
  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
    _registeredWorkers = inContext.getModel().getWorkers();
    _candidateMoves = inContext.getCandidateMoves();
  }

  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    // If no available worker is twin-lift capable, no move gets a companion.
    if (!isTwinLiftCapableCheAvailableInTheBlock()) {
      LOGGER.debug("No Twin lift che available for the block");
      //Twin Lift CHE not available in block return from here
      return;
    }

    setTwinLiftCompanionIfPossible();
  }

  /**
   * Check if twin lift by automated yc is enabled in facility
   */
  @Override
  public boolean isEnabled(IAscModelReaderContext inContext) {

    // The component runs only when this license feature is on.
    if (ControlLicenseUtils.isTwinLiftByAutomatedYcFeatureEnabled()) {
      return true;
    }

    LOGGER.debug("ASC twin lift feature is not enabled");
    return false;
  }

  /**
   * Finds and sets possible ASC twin lift companion on the ASC move
   */
  protected void setTwinLiftCompanionIfPossible() {

    // This must run before grouping, because selectPossibleTwinCandidates groups first by
    // TRANSPORT_ID.
    setTransportIdIfNotSet();

    Multimap<String, ICandidateMove> possibleTwinCandidates = selectPossibleTwinCandidates();
    // Keys with one move, or with three or more, are skipped. HashMultimap keeps a set per key, so
    // one move cannot fill both slots.
    for (String key : possibleTwinCandidates.keySet()) {
      Collection<ICandidateMove> moves = possibleTwinCandidates.get(key);
      // Only pairs of moves are considered for twin lift.
      if (moves.size() != 2){
        continue;
      }

      Iterator<ICandidateMove> it = moves.iterator();
      ICandidateMove move1 = it.next();
      ICandidateMove move2 = it.next();

      // We'll try to set the move as a twin move companion for both work instructions.
      if (isTwinLiftFeasibleMove(getTwinLiftFeasibilityRequest(move1, move2))) {
        LOGGER.debug("Possible twinLift ASC move identified: " + move1 + " with " + move2);
        // The companion link is set on both moves so each points at the other.
        move1.setTwinLiftCompanion(move2);
        move2.setTwinLiftCompanion(move1);
      } else {
        LOGGER.debug("Not twinLift feasible: " + move1 + " and " + move2);
      }
    }

  }

  /**
   * Validates the candidate move
   *
   * @param inFeasibilityRequest
   */
  protected boolean isTwinLiftFeasibleMove(@NotNull final IYcTwinLiftFeasibilityRequest inFeasibilityRequest) {
    YcTwinLiftFeasibilityValidator feasibilityValidator = new YcTwinLiftFeasibilityValidator(inFeasibilityRequest);
    return feasibilityValidator.isTwinLiftFeasibleForScheduling();
  }

  /**
   * Generates a mapping of possibleCandidateMoves based on the
   * - transport id or
   * - the yc twin companion WI or
   * - paired stack name or
   * - the primary stack name.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  protected Multimap<String, ICandidateMove> selectPossibleTwinCandidates() {
    // Iteration order within a key is unspecified, so which move becomes move1 is not fixed.
    Multimap<String, ICandidateMove> possibleTwinCandidates = HashMultimap.create();
    for (ICandidateMove move : _candidateMoves) {

      if (!move.isAccepted() || !move.hasWorkInstruction()) {
        continue;
      }

      WorkInstruction wi = move.getWorkInstruction();
      if (move.isOngoingMove() && !LiftModeEnum.TWIN.equals(wi.getWiLiftModePreference())) {
        // There's no use considering an ongoing, non-twin move as a possible twin lift candidate.
        LOGGER.info("Ongoing non twin move is not considered for twin lift: " + move);
        continue;
      }

      // We can deal with YARD moves also - in this case we will pick two single lift moves that will be performed together.
      if (!wi.isVesselDisch() && !wi.isGateDelivery() && !wi.isYardMove()) {
        LOGGER.info("WI will not be considered for ASC twin lift as it is not vessel Disch or Gate Delivery or a Yard Move: "
            + wi.describeWi());
        continue;
      }


      LocPosition wiFromPos = move.getWiFromPositionCached();
      // A transport id takes precedence over the companion WI and the stack-based keys.
      if (move.containsOptionalProperty("TRANSPORT_ID", String.class)) {

        // Moves carried by the same transport are grouped by the transport id.
        ((Multimap) possibleTwinCandidates).put(move.getOptionalProperty("TRANSPORT_ID"), move);

      } else {

        // If there is explicit indication that the WI is paired, then cast previous reasoning aside (i.e. allow WIs from paired stack to be paired)
        WorkInstruction ycTwinCompanionWi = move.getWorkInstruction().getYcTwinCompanionWi();
        if (ycTwinCompanionWi != null) {
          // Sorting gives the same key from either WI of a companion pair. For example, ids B and
          // A both give "A-B".
          List<String> keys = Lists.newArrayList(wi.getPrimaryEqId(), ycTwinCompanionWi.getPrimaryEqId());
          Collections.sort(keys);
          String key = Joiner.on("-").join(keys);
          possibleTwinCandidates.put(key, move);
          LOGGER.debug("WIs: " + wi.describeWi() + " and " + ycTwinCompanionWi.describeWi() + " marked as yc twin companions of each other, hence considering them for twin lifting.");
          continue;
        }

        // Without a companion WI, only rack positions with a bin are grouped by stack.
        if (wiFromPos == null || wiFromPos.getPosBin() == null || !wiFromPos.isRack()) {
          continue;
        }

        AbstractBin bin = wiFromPos.getPosBin();
        YardStack pairedStack = getPairedStack(bin);
        // A move joins its paired stack's key only if a move from that stack was already keyed.
        // Otherwise it is keyed by its own stack, so the result depends on visiting order.
        if (pairedStack != null && possibleTwinCandidates.containsKey(pairedStack.getAbnName())) {
          possibleTwinCandidates.put(pairedStack.getAbnName(), move);
        } else {
          possibleTwinCandidates.put(bin.getAbnName(), move);
        }
      }
    }

    return possibleTwinCandidates;
  }

  /**
   * For any vessel Disch WI, set the transportId on the ASC move from the ITV of its related AGV WI.<br/><br/>
   * Transport ID value is set as ITV ID.
   */
  protected void setTransportIdIfNotSet() {

    // Only accepted vessel discharge moves with a work instruction get a transport id.
    for (ICandidateMove c1 : _candidateMoves) {

      if (!c1.isAccepted() || !c1.hasWorkInstruction()) {
        continue;
      }

      WorkInstruction wi = c1.getWorkInstruction();
      if (!wi.isVesselDisch()) {
        continue;
      }

      // Related Inner Yard MOVE WI
      WorkInstruction relatedAgvWi = c1.getRelatedAgvWi();
      if(relatedAgvWi != null && relatedAgvWi.getWiItv() != null){
        // Moves whose related AGV WIs share an ITV short name end up under one key.
        c1.setOptionalProperty("TRANSPORT_ID" ,relatedAgvWi.getWiItv().getCheShortName());
      }
    }
  }

  /**
   * Determine whether there are any free ASC Twin lift capable CHEs in the block
   *
   * @return true if we have a twin-lift-capable CHE available in the block, false otherwise
   */
  protected boolean isTwinLiftCapableCheAvailableInTheBlock() {

    // Unavailable workers are skipped even if capable. Only Boolean.TRUE counts as capable; null
    // or any other value does not.
    for (IAscWorker worker : _registeredWorkers) {
      if (!worker.isAscWorkerAvailable()) {
        continue;
      }

      if (Boolean.TRUE.equals(worker.getOptionalProperty("ASC_TWIN_LIFT_CAPABLE"))) {
        return true;
      }
    }

    // We couldn't find a free, asc twin lift capable worker in the block.
    return false;
  }

  /**
   * Gets the paired stack for the inBin
   *
   * @param inBin
   * @return the paired stack, or null if the bin is not a yard stack
   */
  private static YardStack getPairedStack(@NotNull AbstractBin inBin) {
    // Bins that are not yard stacks have no paired stack and yield null.
    YardStack yst = YardStack.downcast(inBin);
    return yst == null ? null : TransferZoneDeckerUtils.getTwinPairedStack(yst);
  }


  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(AscTwinLiftCandidateFinderComponent.class);
  protected      StackBlock         _mainStowageBlock;
  protected      IndexSet<IAscWorker>      _registeredWorkers;
  protected      ICandidateMoveCollection  _candidateMoves;

}
