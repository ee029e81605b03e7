/*
 * Builds one RGC worker in the snapshot model for each rail-mounted crane that has che zones in
 * the transfer-zone blocks already on the spatial cache, which RgcLayoutComponent fills.
 * beforeProcess caches the model, its worker set and the waypoint factory. doRun then goes block
 * by block: it finds the ches, filters them, turns each valid zone into a range, and picks a start
 * waypoint. The ranges must be set before the waypoint, because the fallback waypoint is taken
 * from the first range. Finally it applies the kinematics and registers the worker only if its
 * gkey is not already present.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.RgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypointFactory;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Point;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates RgcWorkers for each relevant Che (i.e. all RGCs having associated Che Zones).
 */
public class RgcCheFinderComponent extends AbstractRgcModelReaderComponent {

  @Override
  protected void beforeProcess(final IRgcModelReaderContext inContext) {
    // The superclass setup runs first, then the model, its workers and the waypoint factory are
    // kept in fields so that doRun and the helpers do not need the context passed around again.
    super.beforeProcess(inContext);
    _registeredWorkers = inContext.getModel().getWorkers();
    _rgcModel = inContext.getModel();
    _waypointFactory = inContext.getWaypointFactory();
  }

  @Override
  protected void doRun(final IRgcModelReaderContext inContext) throws BizViolation {

    // Without a track plan gkey nothing is read and no worker is added;
    // getCentroidFromCheLastKnownPosition also loads the track plan by this gkey.
    if(inContext.getTrackPlanGkey() == null) {
      LOGGER.warn("There is no track plan gkey available on context.. will not run this component.");
      return;
    }

    // Read once per run and handed to filterChe for every che found in every block.
    Boolean isRgcRequiredToBeOnline = _context.getConfigProvider().isRgcRequiredToBeOnlineForScheduling();

    LOGGER.debug("Running RgcCheFinderComponent for track plan:["+inContext.getTrackPlanGkey() +"]");

    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");

    // An empty block list only logs; the loop below then does nothing and the model gets no
    // workers from this component.
    if(inContext.getSpatialCache().getTzBlocks().isEmpty()){
      LOGGER.debug("No TZ blocks set on context for trackplan: "+inContext.getTrackPlanGkey());
    }
    for(AbstractBin tzBlock : inContext.getSpatialCache().getTzBlocks()) {
      // The same che can come back for several blocks, for example a crane with zones in blocks A
      // and B; the gkey check further down keeps only the worker built for the first block.
      List<Che> cheList = controlFinder.findChesWithZonesInBlock(tzBlock);

      if(cheList.isEmpty()){
        LOGGER.debug("No Che found for TZ block : "+tzBlock.getAbnName());
      }

      for(Che rgc : cheList) {
        if(filterChe(rgc, isRgcRequiredToBeOnline)) {
          LOGGER.debug("Che has been filtered out: "+rgc);
          continue;
        }

        LOGGER.debug("creating worker for che: "+rgc+ " status="+rgc.getCheStatusEnum().getName());
        RgcWorker worker = new RgcWorker(rgc.getCheGkey(), rgc.getCheShortName());
        worker.setCheStatusEnum(rgc.getCheStatusEnum());
        // Ranges must be filled before findWorkerWaypoints, because its fallback
        // setWaypointFromDefaultPosition reads the first accessible range.
        findAndSetCheRanges(worker, rgc);

        Collection<IRgcRange> ranges = worker.getAccessibleRanges();
        assertNotNull("failed to set che ranges", ranges);
        // A che with no zones, or with only zones that failed isCheZoneValid, is dropped here, so
        // the waypoint fallback never sees an empty range list.
        if(ranges.isEmpty()) {
          LOGGER.warn("che must have at least one che zone and will be skipped: " + rgc);
          continue;
        }

        findWorkerWaypoints(worker, rgc);
        // The start waypoint stays null when the last known position is unusable and the default
        // position also fails, for example when the first stack has no XY point.
        if(worker.getStartWaypoint() == null) {
          LOGGER.error("could not assign start waypoint to worker " + worker + ", not adding to snapshot");
          continue;
        }

        // Kinematic constants are applied only to workers that passed every check above.
        worker.getMutator().setKinematicConstants(inContext.getConfigProvider().getKinematicsForRgc());

        // Keyed by che gkey, so a crane found through a second block is not added twice.
        if(!_registeredWorkers.containsKey(worker.getGkey())) {
          _registeredWorkers.add(worker);
        }
        if(LOGGER.isTraceEnabled()) {
          LOGGER.trace("added worker to snapshot: " + worker);
        }

      }
    }
  }


  /**
   * Each valid zone becomes one range, built from the trimmed block name and the first and last
   * row and column; invalid zones are skipped after isCheZoneValid logs them. The mutator receives
   * the list even when it is empty.
   */
  protected void findAndSetCheRanges(@NotNull final IRgcWorker inWorker, @NotNull final Che inChe) {
    Collection<IRgcRange> ranges = new LinkedList<IRgcRange>();
    for(CheZone zone : CheZone.queryAllCheZonesForChe(inChe)) {
      if (isCheZoneValid(zone)) {
        String blockName = zone.getChezoneSelBlock().trim();
        IRgcRange myRange = new RgcRange(
            blockName,
            zone.getChezoneOrdFirstRow().intValue(),
            zone.getChezoneOrdLastRow().intValue(),
            zone.getChezoneOrdFirstColumn().intValue(),
            zone.getChezoneOrdLastColumn().intValue(),
            1,
            1);
        ranges.add(myRange);
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug("adding che range to snapshot: " + myRange);
        }
      }
    }
    inWorker.getMutator().setAccessibleRanges(ranges);
  }

  /**
   * A zone counts as valid when its block name and all four row and column bounds are non-null.
   * String.format prints a null argument as "null" even for %d, so the error message can show
   * exactly which fields are missing.
   */
  private static boolean isCheZoneValid(@NotNull final CheZone inZone) {
    if (inZone.getChezoneSelBlock() == null
        || inZone.getChezoneOrdFirstRow() == null
        || inZone.getChezoneOrdLastRow() == null
        || inZone.getChezoneOrdFirstColumn() == null
        || inZone.getChezoneOrdLastColumn() == null) {

      LOGGER.error(
          String.format("Invalid che zone: block %s rows %d-%d columns %d-%d",
              inZone.getChezoneSelBlock(),
              inZone.getChezoneOrdFirstRow(),
              inZone.getChezoneOrdLastRow(),
              inZone.getChezoneOrdFirstColumn(),
              inZone.getChezoneOrdLastColumn()));

      return false;

    } else {
      return true;
    }
  }


  /**
   * The last known position is used only when it exists, its type is not UNKNOWN, and a centroid
   * can be found for it. In that case the last known waypoint and the start waypoint become the
   * same bin-backed waypoint, and the che's last time is copied. Otherwise the worker falls back
   * to the first stack of its first range, and no last time is set.
   */
  protected void findWorkerWaypoints(final IRgcWorker inWorker, @NotNull final Che inChe) {

    boolean isValidLastKnownPos = true;
    Point centroid = null;
    LocPosition cheLastKnownPosition = inChe.getCheLastKnownLocPos();
    if(cheLastKnownPosition ==null || LocTypeEnum.UNKNOWN.equals(cheLastKnownPosition.getPosLocType())){
      LOGGER.warn("Che last known position is null or unknown for che: "+inChe);
      isValidLastKnownPos = false;
    }else{
      centroid = getCentroidFromCheLastKnownPosition(cheLastKnownPosition);
      if(centroid==null){
        String posStr = "[" + cheLastKnownPosition.toString() + "]";
        LOGGER.warn("Che last known loc position " + posStr + " does not have valid centroid (GeoPoint) defined for che: " + inChe);
        isValidLastKnownPos = false;
      }
    }

    if(!isValidLastKnownPos){
      setWaypointFromDefaultPosition(inWorker);
    }else {
      IRgcWaypoint waypoint =  _waypointFactory.createRgcBinBackedWaypoint(cheLastKnownPosition.getPosBin(),centroid);
      inWorker.getMutator().setLastKnownWaypoint(waypoint);
      inWorker.getMutator().setLastTime(inChe.getCheLastTime());
      inWorker.getMutator().setStartWaypoint(waypoint);
    }

  }

  // The centroid is taken from:
  // 1. the PosAnchor
  // 2. the posBin's polygon
  // 3. null if both of these fail.
  protected Point getCentroidFromCheLastKnownPosition(@NotNull LocPosition inPosition) {
    // The track plan is loaded from the context gkey, which doRun has already checked is non-null.
    TrackPlan tp  = (TrackPlan) HibernateApi.getInstance().get(TrackPlan.class,_context.getTrackPlanGkey());
    // A non-rail position that has a bin is accepted only if the bin's ancestor at level 2 has a
    // transfer zone association with this track plan. Otherwise null is returned, which makes
    // findWorkerWaypoints use the default position. Rail positions, and positions without a bin,
    // skip this check.
    if(!inPosition.isRailPosition() && inPosition.getPosBin() != null){

      AbstractBin tzBlock = inPosition.getPosBin().findAncestorBinAtLevel(2L);
      LOGGER.debug("Checking if last known position is in a rail Tz");
      if(!TransferZoneAssociation.existsTransferZoneAssociation(tp, tzBlock)){
        LOGGER.debug("Last known position is not a valid rail position");
        return null;
      }
    }
    if(inPosition.getPosAnchor()!= null){
      LOGGER.info("Found centroid [" + inPosition.getPosAnchor().getCentroid() +"]from live feed (PosAnchor) for position [" + inPosition.toString()+"].");
      return inPosition.getPosAnchor().getCentroid();
    }else if ((inPosition.getPosBin()!=null)&&(inPosition.getPosBin().getAbnPolygon()!= null)){
      LOGGER.info("Found centroid [" + inPosition.getPosBin().getAbnPolygon() +"]from bin centroid(AbnPolygon) for position [" + inPosition.toString()+"].");
      return inPosition.getPosBin().getAbnPolygon().getCentroid();
    }else return null;
  }



  /**
   * Precondition: the worker has at least one accessible range, because next() on an empty list
   * throws. doRun guarantees this by skipping ches with empty ranges first. The first range is the
   * one from the first valid zone in query order.
   */
  protected void setWaypointFromDefaultPosition(final IRgcWorker inWorker) {
    Collection<IRgcRange> ranges = inWorker.getAccessibleRanges();

    IRgcRange firstRange = (ranges!=null) ?ranges.iterator().next():null;
    // Each failed step below only logs and returns, leaving the start waypoint unset, and doRun
    // then drops the worker.
    if(firstRange==null) {
      LOGGER.warn("Could not locate block range for RgcWorker ["+inWorker.getNameKey()+"] .");
      return;
    }

    // Both a null gkey and a stack that cannot be loaded lead to the same warning about the
    // missing first stack.
    Long firstStackGkey = firstRange.getFirstStackGkey();
    YardStack firstStack = (firstStackGkey!=null)?(YardStack)HibernateApi.getInstance().get(YardStack.class, firstStackGkey):null;
    if (firstStack == null){
      LOGGER.warn("Could not locate first stack for RgcWorker ["+inWorker.getNameKey()+"] in block range ["+firstRange.getBlockName()+"]");
      return;
    }

    if(firstStack.getXYPoint()==null){
      LOGGER.warn("First stack ["+firstStack.toString()+"] for RgcWorker ["+inWorker.getNameKey()+"] does not have XYPoint.");
      return;
    }

    IRgcWaypoint waypoint = _waypointFactory.createRgcBinBackedWaypoint(firstStack, firstStack.getXYPoint());
    inWorker.getMutator().setLastKnownWaypoint(waypoint);
    inWorker.getMutator().setStartWaypoint(waypoint);
  }


  /**
   * Returns true to exclude a che. Any kind other than RMG is always excluded. When the online
   * flag is set, a che whose status is not among ControlUtils' online statuses is also excluded,
   * even if it is an RMG with valid zones.
   */
  protected boolean filterChe(Che inChe, Boolean inRgcRequiredToBeOnline) {
    if(!CheKindEnum.RMG.equals(inChe.getCheKindEnum())) {
      LOGGER.info("There exists a che zone associated with a che which is not an RGC. This che will not be considered by the RGC Scheduler ["+inChe+":"+inChe.getCheKindEnum()+"]");
      return true;
    }

    if(inRgcRequiredToBeOnline && !ControlUtils.getOnlineCheStatusEnums().contains(inChe.getCheStatusEnum())){
      LOGGER.info("The RGC ["+inChe.getCheShortName()+"] is not online.. its status is ["+inChe.getCheStatusEnum()+"].");
      return true;
    }
    return false;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  protected static final Logger LOGGER = Logger.getLogger(RgcCheFinderComponent.class);

  protected IRgcModel _rgcModel;
  /**
   * Starts as the model's worker set in beforeProcess; doRun adds to it only gkeys that are not
   * yet present.
   */
  protected IndexSet<IRgcWorker> _registeredWorkers; // incrementally created set
  /**
   * Creates the bin-backed waypoints for both the last-known-position path and the
   * default-position path.
   */
  protected IRgcWaypointFactory _waypointFactory;

}
