/*
 * Answers per-stack questions for one yard. It gives the status string of a stack, says whether a
 * move kind is allowed at a bin, and says whether men are working within a bay range of a block.
 * The public constructor fills two maps in bulk from the database: statuses for every stack in the
 * block cache, and allowed move kinds for transfer-zone stacks. It then derives the men-working
 * bay coordinates for each block from those statuses. Lookups read the maps first and fall back to
 * a single-row query on a miss. They store the answer, or the NO_RESULTS_FOUND marker when nothing
 * is found, so each key is queried at most once.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides stack statuses, allowed move kinds and men-working bay ranges, caching what it reads from the database.
 */
public class BasicStackStatusProvider implements IStackStatusProvider {

  /**
   * Builds an instance with no block cache, transform or yard gkey and with empty caches; nothing
   * is prefetched.
   */
  BasicStackStatusProvider() {
    _blockCache = null;
    _coordTransform = null;
    _yardGkey = null;
    _moveKindMap = new HashMap<Serializable, String>();
    _stackStatusMap = new HashMap<Serializable, String>();
  }

  public BasicStackStatusProvider(IAscBlockCache inBlockCache, AscBinModelCoordinateTransform inTransform) {
    _blockCache = inBlockCache;
    _coordTransform = inTransform;
    _yardGkey = inBlockCache.getYard().getYrdGkey();
    _moveKindMap = new HashMap<Serializable, String>();
    _stackStatusMap = new HashMap<Serializable, String>();
    // Order matters here: setMenWorkingRanges reads statuses through getStackStatus, so
    // prefetching first lets it hit the map instead of issuing one query per stack. The
    // men-working multimap is already set by its field initializer, which runs before this
    // constructor body.
    preFetchStackStatus();
    preFetchMoveKindAllowed();
    setMenWorkingRanges();
  }

  /**
   * Loads all relevant StackStatus objects into the cache, whether or not those statuses actually have men working.
   * Later, we will determine whether a stack status string contains a men-working keyword.
   */
  protected void preFetchStackStatus() {

    Collection<YardStack> stacks = _blockCache.getAllYardStacks();
    Serializable[] stackGkeys = new Serializable[stacks.size()];
    int i = 0;
    for (YardStack stack : stacks) {
      Serializable gkey = stack.getAbnGkey();
      stackGkeys[i++] = gkey;
      // Seeding every stack with the NO_RESULTS_FOUND marker records a stack with no StackStatus
      // row as already looked up, so getStackStatus will not query it again; rows found below
      // overwrite the marker.
      _stackStatusMap.put(gkey, NO_RESULTS_FOUND);
    }

    // One query covers all stacks of this yard, and each result replaces its stack's marker
    // through addToCache.
    DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
            .addDqPredicate(PredicateFactory.in(ArgoField.STACKSTATUS_BIN, stackGkeys))
            .addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_YARD, _yardGkey));
    List<StackStatus> results = (List<StackStatus>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (StackStatus s : results) {
      addToCache(s);
    }
  }

  protected void preFetchMoveKindAllowed() {
    List<YardStack> tzStacks = new ArrayList<YardStack>();
    for (StackBlock b : _blockCache.getTransferZoneBlocks()) {
      tzStacks.addAll(_blockCache.getYardStacksInBlock(b));
    }

    // With no transfer-zone stacks there is nothing to seed or query, so a query with an empty
    // gkey list is never built.
    if (tzStacks.isEmpty()) {
      return;
    }

    Serializable[] stackGkeys = new Serializable[tzStacks.size()];
    int i = 0;
    for (YardStack stack : tzStacks) {
      Serializable stackGkey = stack.getAbnGkey();
      stackGkeys[i++] = stackGkey;
      // Uses the same marker seeding as for stack statuses, so transfer-zone stacks without a
      // MoveKindAllowed row count as known to have none.
      _moveKindMap.put(stackGkey, NO_RESULTS_FOUND);
    }

    DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, _yardGkey));
    dq.addDqPredicate(PredicateFactory.in(ArgoField.MOVEKINDALLOWED_BIN, stackGkeys));
    List<MoveKindAllowed> results = (List<MoveKindAllowed>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (MoveKindAllowed m : results) {
      addToCache(m);
    }
  }

  /**
   * Stores the StackStatus
   *
   * @param inStackStatus entity for a single stack
   */
  protected void addToCache(StackStatus inStackStatus) {
    // Keyed by the bin's gkey, the same key that getStackStatus is called with; a later row for
    // the same bin replaces an earlier one.
    _stackStatusMap.put(inStackStatus.getStackstatusBin().getAbnGkey(), inStackStatus.getStackstatusStatusChars());
  }

  protected void addToCache(MoveKindAllowed inMoveKindAllowed) {
    _moveKindMap.put(inMoveKindAllowed.getMovekindallowedBin().getAbnGkey(), inMoveKindAllowed.getMovekindallowedMoveKinds());
  }


  /**
   * The multimap keeps every coordinate added for a block, duplicates included, so one block can
   * hold several men-working bays.
   */
  protected void addToCache(@NotNull String inBlockName, Double inBayCoordinate) {
    _menWorkingBayCoords.put(inBlockName, inBayCoordinate);
  }

  /**
   * Executes a database query and returns a persisted StackStatus entity, for instances where a StackStatus is detected but not in our stackStatus cache.
   * Slow and not preferred.  Better to preload cache
   *
   * @param inStackGkey bin gkey of the stack
   * @return a persisted StackStatus entity
   */
  protected StackStatus findStackStatusDatabase(Serializable inStackGkey) {
    LOGGER.warn("running single stack status query for: " + inStackGkey);
    DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
            .addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_BIN, inStackGkey))
            .addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_YARD, _yardGkey));
    List<StackStatus> results = (List<StackStatus>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    // When several rows match, only the first one returned is used.
    if (!results.isEmpty()) {
      return results.get(0);
    }
    return null;

  }

  protected MoveKindAllowed findMoveKindAllowedDatabase(AbstractBin inBin) {
    LOGGER.warn("running single move kind allowed query for: " + inBin.getAbnName());
    DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, _yardGkey));
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_BIN, inBin.getPrimaryKey()));
    List<MoveKindAllowed> results = (List<MoveKindAllowed>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    if (!results.isEmpty()) {
      return results.get(0);
    }
    return null;
  }

  /**
   * For each block, a section contributes its bay coordinate once, the first time any of its
   * stacks has a men-working status; the sections set is rebuilt for each block. For example,
   * three men-working stacks in one section and one in another give the block two coordinates.
   */
  protected void setMenWorkingRanges() {
    for (StackBlock block : _blockCache.getAllBlocks()) {
      String blockName = block.getBlockName();
      Set<YardSection> sections = new HashSet<YardSection>();
      Collection<YardStack> yardStacks = _blockCache.getYardStacksInBlock(block);
      if (yardStacks != null) {
        for (YardStack stack : yardStacks) {
          final String myStatusString = getStackStatus(stack.getAbnGkey());
          if (StackStatusUtils.isMenWorking(myStatusString)) {
            YardSection section = stack.getYardSection();
            if (!sections.contains(section)) {
              sections.add(section);
              double bayCoordinate = getBayCoordinate(section);
              addToCache(blockName, bayCoordinate);
            }
          }
        }
      }
    }
  }

  /**
   * The section's point is mapped through the coordinate transform and its x value is taken as the
   * bay coordinate. This is the value that rangeHasMenWorking compares against the waypoints'
   * getBayCoord.
   */
  protected double getBayCoordinate(YardSection inYardSection) {
    Point centroid = inYardSection.getXYPoint();
    if (centroid == null) {
      throw new IllegalStateException("all YardSections entities must have bin polygons: " + inYardSection);
    }
    Coordinate transformed = new Coordinate();
    _coordTransform.transform(centroid.getCoordinate(), transformed);
    return transformed.x;
  }
  // ---------------------------
  // interface implementation
  // ---------------------------


  @Override
  public String getStackStatus(Serializable inStackGkey) {
    // A null from the map means the stack was never looked up; the marker means it was looked up
    // and had no row.
    String statusString = _stackStatusMap.get(inStackGkey);
    if (statusString == null) {
      // single stack not pre-fetched
      StackStatus s = findStackStatusDatabase(inStackGkey);
      if (s != null) {
        addToCache(s);
        statusString = s.getStackstatusStatusChars();
      } else {
        _stackStatusMap.put(inStackGkey, NO_RESULTS_FOUND);
      }
    }

    // Callers never see the marker, so a stack with no status yields null.
    if (NO_RESULTS_FOUND.equals(statusString)) {
      statusString = null;
    }

    return statusString;
  }

  @Override
  public boolean isMoveKindAllowed(AbstractBin inBin, WiMoveKindEnum inMoveKindEnum) {
    Serializable binGkey = inBin.getAbnGkey();
    // Uses the same two-level lookup as getStackStatus: the map first, then a single query,
    // recording the marker when no row exists.
    String moveKindString = _moveKindMap.get(binGkey);
    if (moveKindString == null) {
      MoveKindAllowed moveKindEntity = findMoveKindAllowedDatabase(inBin);
      if (moveKindEntity != null) {
        addToCache(moveKindEntity);
        moveKindString = moveKindEntity.getMovekindallowedMoveKinds();
          _moveKindMap.put(binGkey, moveKindString);
      } else {
        _moveKindMap.put(binGkey, NO_RESULTS_FOUND);
      }

    }

    if (NO_RESULTS_FOUND.equals(moveKindString)) {
      moveKindString = null;
    }

    // A bin with no MoveKindAllowed row allows no move kind; otherwise StackStatusUtils decides
    // from the stored string.
    return moveKindString != null && StackStatusUtils.isMoveKindAllowed(inMoveKindEnum, moveKindString);
  }

  @Override
  public boolean rangeHasMenWorking(IAscWaypoint inOrigWaypoint, IAscWaypoint inDestWaypoint) {

    // Exits early when no block has any men-working bay, skipping the coordinate reads.
    if (!hasAnyMenWorking()) {
      return false;
    }

    double origCm = inOrigWaypoint.getCoordinates().getBayCoord();
    double destCm = inDestWaypoint.getCoordinates().getBayCoord();
    String origBlockName = inOrigWaypoint.getCoordinates().getBlockName();
    String destBlockName = inDestWaypoint.getCoordinates().getBlockName();

    // closed range, widened by one on each side
    Range<Double> range = Range.closed(Math.min(origCm, destCm) - 1,
        Math.max(origCm, destCm) + 1);

    // The range built above spans both bays, widened by one. For example, origin bay 10.0 and
    // destination 4.0 give [3.0, 11.0], so a men-working bay at 11.0 counts and one at 11.5 does
    // not. The origin block is tested first.
    if (rangeHasMenWorking(range, origBlockName)) {
      return true;
    }

    // if waypoints are in the same block, we don't test the other block again
    if (origBlockName.equals(destBlockName)) {
      return false;
    }

    // The same bay range, taken from both waypoints, is applied to the destination block's
    // men-working bays.
    if(rangeHasMenWorking(range, destBlockName)) {
      return true;
    }

    // no matches
    return false;
  }

  private boolean rangeHasMenWorking(Range inRange, String inBlockName) {
    // A Guava multimap returns an empty collection for a block with no entries, so an unknown
    // block name yields false rather than an exception.
    final Collection<Double> mwBaysOriginBlock = _menWorkingBayCoords.get(inBlockName);
    for (double bayCoord : mwBaysOriginBlock) {
      if (inRange.contains(bayCoord)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasAnyMenWorking() {
    return !_menWorkingBayCoords.isEmpty();
  }

  @Override
  @NotNull
  public IAscBlockCache getAscBlockCache() {
    return _blockCache;
  }


  /**
   * Maps a block name to the transformed bay coordinates of its sections with men working;
   * setMenWorkingRanges fills it once during construction.
   */
  private Multimap<String, Double> _menWorkingBayCoords = ArrayListMultimap.create();

  // instance constants
  private final Long _yardGkey;
  private final AscBinModelCoordinateTransform _coordTransform;
  private final IAscBlockCache _blockCache;

  // data caches
  private final Map<Serializable, String> _moveKindMap;
  /**
   * Maps a stack gkey to its status string, or to the NO_RESULTS_FOUND marker for stacks looked up
   * without a row; _moveKindMap holds the same for allowed move kinds.
   */
  private final Map<Serializable, String> _stackStatusMap;

  /**
   * Marker stored in both maps for keys looked up without a database row; getStackStatus and
   * isMoveKindAllowed turn it back into null.
   */
  private static final String NO_RESULTS_FOUND = "NO_RESULTS_FOUND";
  private static final Logger LOGGER = Logger.getLogger(BasicStackStatusProvider.class);

}
