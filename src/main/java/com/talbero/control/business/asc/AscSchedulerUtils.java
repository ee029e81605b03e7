package com.talbero.control.business.asc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ASC scheduler utils methods.
 *
 */
public class AscSchedulerUtils {

  private static final Logger LOGGER = Logger.getLogger(AscSchedulerUtils.class);

  public static List<CheZone> getCheZones(Che inChe) {
    DomainQuery dq = createCheZoneDomainQuery(inChe);
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Filters by the thread yard and the CHE id, so the thread yard must be set before this is
   * called.
   */
  public static DomainQuery createCheZoneDomainQuery(Che inChe) {
    final Yard yard = ContextHelper.getThreadYard();
    final DomainQuery dq = QueryUtils.createDomainQuery("CheZone");
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, yard.getPrimaryKey()));
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()));
    return dq;
  }

  public static YardStack findYardStack(YardBinModel inYardBinModel, String inBlockName, long inBayIndex, long inCellIndex) {
    final StackBlock myBlock = StackBlock.findStackBlock(inYardBinModel, inBlockName);
    return findYardStack(myBlock, inBayIndex, inCellIndex);
  }

  /**
   * A missing thread yard is an error, while a yard without a bin model yields null.
   */
  @Nullable
  public static YardBinModel getYardBinModel() {
    final Yard yard = ContextHelper.getThreadYard();
    if (yard == null) {
      throw new IllegalStateException("cannot locate thread local yard in user context " + ContextHelper.getThreadUserContext());
    }
    final AbstractBin yardBinModel = yard.getYrdBinModel();
    if (yardBinModel == null) {
      return null;
    }
    return (YardBinModel) HibernateApi.getInstance().downcast(yardBinModel, YardBinModel.class);
  }

  public static YardStack findYardStack(StackBlock inStackBlock, long inBayIndex, long inCellIndex) {
    final Serializable yardStackGkey = YardStack.getStackGkeyByRowAndColumn(inStackBlock.getAbnGkey(), inBayIndex, inCellIndex);
    return (YardStack) HibernateApi.getInstance().load(YardStack.class, yardStackGkey);
  }

  /**
   * Only active associations are considered. NONE is returned both when no association exists and
   * when its location is unset.
   */
  public static TZBlockAssociationEnum getTzAssociationForBlock(StackBlock inBlock) {
    final DomainQuery dq = QueryUtils.createDomainQuery("TransferZoneAssociation")
      .addDqPredicate(PredicateFactory.eq(YardField.TZA_TRANSFER_ZONE_BIN, inBlock.getAbnGkey()));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    TransferZoneAssociation tzAssociation = (TransferZoneAssociation)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
    if (tzAssociation != null) {
      final TZBlockAssociationEnum myEnum = tzAssociation.getTzaLocation();
      return myEnum == null ? TZBlockAssociationEnum.NONE : myEnum;
    }
    return TZBlockAssociationEnum.NONE;
  }

  public static List<StackBlock> getTransferZones(StackBlock inStackBlock) {
    List<StackBlock> transferZones = new LinkedList<StackBlock>();
    List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inStackBlock);
    for (TransferZoneAssociation tz : tzList) {
      AbstractBin tzBin = tz.getTzaTransferZoneBin();
      StackBlock tzBlock = (StackBlock)HibernateApi.getInstance().downcast(tzBin, StackBlock.class);
      transferZones.add(tzBlock);
    }
    return transferZones;
  }

  public static List<StackBlock> getTransferZones(Serializable inBlockGkey) {
    StackBlock block = (StackBlock)HibernateApi.getInstance().load(StackBlock.class, inBlockGkey);
    return getTransferZones(block);
  }

  @Nullable
  public static WorkAssignment findCurrentWorkAssignmentForChe(@NotNull Che inChe) {
    final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    final List<WorkAssignment> workAssignments = controlFinder.findActiveWAsForChe(inChe);
    if (workAssignments.isEmpty()) {
      return null;
    }
    // With several active work assignments, all are logged and the first one the finder returned
    // is used.
    if (workAssignments.size() > 1) {
      // warn that we found more than one work assignment
      LOGGER.warn("findCurrentWorkAssignmentForChe() found more than one work assignment");
      for (WorkAssignment wa : workAssignments) {
        LOGGER.warn("... wa gkey=" + wa.getWorkassignmentGkey()
          + " waStatus=" + wa.getWorkassignmentStatusEnum()
          + " waMovePurpose=" + wa.getWorkassignmentMovePurposeEnum());
      }
    }
    return workAssignments.get(0);
  }

  /**
   * Determine if the given <code>LocPosition</code> is in any of the provided
   * <code>StackBlock</code>s.
   *
   * @param inPosition the position
   * @param inStackBlocks blocks
   * @return true if in any of the given blocks.
   */
  public static boolean isPositionInBlock(@NotNull LocPosition inPosition, @NotNull Collection<StackBlock> inStackBlocks) {
    // Truck positions in an exchange lane count even though their location type is not YARD.
    if (!LocTypeEnum.YARD.equals(inPosition.getPosLocType()) && !inPosition.isTruckPositionInExchangeLane()) {
      return false;
    }
    final AbstractBin positionBin = inPosition.getPosBin();
    if (positionBin == null) {
      return false;
    }
    final StackBlock owningBlock = getOwningBlock(positionBin);
    if (owningBlock == null) {
      LOGGER.warn("unexpected bin type found in LocPosition: " + inPosition);
      return false;
    }
    // Blocks are matched by gkey rather than object identity, so different instances of the same
    // block still match.
    final Serializable owningBlockGkey = owningBlock.getAbnGkey();
    for (StackBlock stackBlock : inStackBlocks) {
      if (owningBlockGkey.equals(stackBlock.getAbnGkey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Accepts a stack, a section (via its parent bin) or a block itself. Any other bin type returns
   * null.
   */
  @Nullable
  public static StackBlock getOwningBlock(AbstractBin inBin) {
    StackBlock owningBlock = null;
    if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
      YardStack myStack = YardStack.downcast(inBin);
      owningBlock = myStack.getOwningBlock();
    } else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
      YardSection mySection = (YardSection) HibernateApi.getInstance().downcast(inBin, YardSection.class);
      owningBlock = (StackBlock) HibernateApi.getInstance().downcast(mySection.getAbnParentBin(), StackBlock.class);
    } else if (AbstractBin.isBinInstanceOf(inBin, StackBlock.class)) {
      owningBlock = (StackBlock) HibernateApi.getInstance().downcast(inBin, StackBlock.class);
    }
    return owningBlock;
  }

  @Nullable
  public static LocPosition createLocPosition(@NotNull Yard inYard, @NotNull UnitYardVisit inUyv,
                                              @NotNull YardStack inYardStack, @NotNull String inTierName) throws BizViolation {
    EquipBasicLengthEnum basicLength = inUyv.getUyvUfv().getBasicLength();
    String slotString = computeSlotString(basicLength, inYardStack, inTierName);
    return LocPosition.createYardPosition(inYard, slotString, "", basicLength, true);
  }

  /**
   * Find the lowest empty tier above the top occupied tier of the stack.  It avoids finding tiers outside
   * of the MaxTier of the slot.
   *
   * @param inStackGkey the stack bin to search
   * @param inTimeFrame effectTime and lifespan for historical queries.
   * @return the next free tier above the top occupied tier.
   * @throws BizViolation if the stack has no empty tier.
   */
  public static long findLowestEmptyTier(@NotNull Serializable inStackGkey, @NotNull TimeFrame inTimeFrame) throws BizViolation {
    // Only the top occupied tier is considered, so gaps lower in the stack are never returned.
    // Example: top 3 and max 5 returns 4. Top 5 and max 5 throws. When the stack has no max tier,
    // nothing is checked.
    IYardInventoryFinder inventoryFinder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
    long topTier = inventoryFinder.getTopOccupiedTierInStack(inStackGkey, inTimeFrame);
    YardStack yardStack = YardStack.hydrate(inStackGkey);
    Long maxTierIndex = yardStack.getAbnZIndexMax();
    if (maxTierIndex != null && maxTierIndex.equals(topTier)) {
      throw BizViolation.create(ControlPropertyKeys.YARD_STACK_HAS_NO_EMPTY_TIER, null, yardStack.getAbnName());
    }
    return topTier + 1l;
  }

  /**
   * Find the lowest empty tier above the top occupied tier of the stack, as seen by unit facility visits.
   * It avoids finding tiers outside of the MaxTier of the slot.
   */
  public static long findLowestEmptyTierForUnitFacilityVisit(@NotNull Serializable inStackGkey, @NotNull TimeFrame inTimeFrame) throws BizViolation {

    IYardInventoryFinder inventoryFinder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
    // Same rule as findLowestEmptyTier, but occupancy is taken from unit facility visits.
    long topTier = inventoryFinder.getTopOccupiedTierInStackForUnitFacilityVisit(inStackGkey, inTimeFrame);
    YardStack yardStack = YardStack.hydrate(inStackGkey);
    Long maxTierIndex = yardStack.getAbnZIndexMax();
    if (maxTierIndex != null && maxTierIndex.equals(topTier)) {
      throw BizViolation.create(ControlPropertyKeys.YARD_STACK_HAS_NO_EMPTY_TIER, null, yardStack.getAbnName());
    }
    return topTier + 1l;
  }


  @Nullable
  public static String computeSlotString(@NotNull EquipBasicLengthEnum inBasicLength,
          @NotNull YardStack inYardStack, String inTierName) {
    // Find proper stack name, depends on basic length of UFV
    String abnName = (EquipBasicLengthEnum.BASIC20.equals(inBasicLength)) ? inYardStack.getAbnName() : inYardStack.getAbnNameAlt();
    if (inTierName == null) {
      return abnName;
    }
    // Example: stack "A01" with tier "2" gives "A01.2". A null tier yields the bare stack name.
    return MessageFormat.format("{0}.{1}", abnName, inTierName);
  }

  /**
   * Integer division truncates toward zero. Example: 1999 ms gives 1 and -1500 ms gives -1. The
   * int cast overflows only for spans of about 68 years or more.
   */
  public static int getRelativeTimeSeconds(Date inDate, Date inReferenceDate) {
    long diffMilliseconds = inDate.getTime() - inReferenceDate.getTime();
    return (int)(diffMilliseconds / 1000);
  }

  /**
   * Dates before the reference clamp to 0.
   */
  public static int getRelativeTimeSecondsNotNegative(Date inDate, Date inReferenceDate) {
    return Math.max(0, getRelativeTimeSeconds(inDate, inReferenceDate));
  }

  /**
   * Only an exact 0 becomes 1, so sub-second differences such as 400 ms yield 1. Negative results
   * pass through unchanged.
   */
  public static int getRelativeTimeSecondsNotZero(Date inDate, Date inReferenceDate) {
    int result =  getRelativeTimeSeconds(inDate, inReferenceDate);
    if (result == 0) {
      result = 1;
    }
    return result;
  }

  /**
   * Inverse of getRelativeTimeSeconds, up to the milliseconds that the division truncated.
   */
  public static Date getAbsoluteTime(int inRelativeSeconds, Date inReferenceDate) {
    return new Date(inReferenceDate.getTime() + TimeUnit.MILLISECONDS.convert(inRelativeSeconds, TimeUnit.SECONDS));
  }

  /**
   * Create a coordinate transformation for bin coordinates of the given block.
   *
   * @param inBlock The yard block to use for the transformation.
   * @return the transformation.
   */
  public static AscBinModelCoordinateTransform createCoordinateTransformForStackBlock(StackBlock inBlock) {

    long minRow = inBlock.getMinRow();
    long maxRow = inBlock.getMaxRow();

    // The transform needs two distinct points taken from different rows of one column, so a
    // single-row block cannot be used.
    if (maxRow == minRow) {
      throw new IllegalStateException("cannot create a transformation if there is only one row");
    }

    long minCol = inBlock.getMinColumn();
    long maxCol = inBlock.getMaxColumn();

    // find two bins in a column that have different rows and use those yard stacks to
    // compute the coordinate using yard stack polygon centroid
    // find a valid pair of bins -- try all columns if needed
    for (long c = minCol; c <= maxCol; c++) {
      AscBinModelCoordinateTransform transform = createTransformUsingColumn(inBlock, c);
      if (transform != null) {
        return transform;
      }
    }
    throw new IllegalStateException("none of the columns in stack block: " + inBlock + " could be used to create a coordinate transform");
  }

  /**
   * Returns null so the caller tries the next column. Rows with no stack are skipped. The first
   * loop stops before maxRow, so stackA is never taken from the last row. After the loop, minRow
   * is one past stackA's row, so stackB always comes from a later row. Example: rows 1..4 with no
   * stack at row 1 gives stackA at row 2, and stackB is searched from row 4 down to row 3.
   */
  private static AscBinModelCoordinateTransform createTransformUsingColumn(StackBlock inBlock, long inColumnIndex) {
    YardStack stackA;
    YardStack stackB;
    long minRow = inBlock.getMinRow();
    long maxRow = inBlock.getMaxRow();
    // find stackA in the first row that has a yard stack
    stackA = null;
    while (stackA == null && minRow < maxRow) {
      stackA = findYardStack(inBlock, minRow, inColumnIndex);
      minRow++;
    }
    if (stackA == null) {
      // cannot use this column - try the next column
      return null;
    }
    // find stackB in the last row that has a yard stack
    stackB = null;
    while (stackB == null && maxRow >= minRow) {
      stackB = findYardStack(inBlock, maxRow, inColumnIndex);
      maxRow--;
    }
    if (stackB == null) {
      return null;
    }

    if (stackA.equals(stackB)) {
      return null;
    }

    Point pointA = stackA.getXYPoint();
    Point pointB = stackB.getXYPoint();
    // A missing centroid is an error, not a reason to try another column.
    if (pointA == null) {
      throw new NullPointerException("cannot find bin polygon centroid for stack: " + stackA);
    }
    if (pointB == null) {
      throw new NullPointerException("cannot find bin polygon centroid for stack: " + stackB);
    }
    return new AscBinModelCoordinateTransform(pointA.getCoordinate(), pointB.getCoordinate());
  }

  /**
   * Chains waypoints for each worker through its assigned moves in list order. Each step starts
   * where the previous step ended, beginning at the worker's last known waypoint. The chain
   * carries across that worker's moves and restarts for the next worker, so reordering moves
   * changes every later waypoint.
   */
  public static void populateMoveStepWaypoints(IAscModel inModel) {
    for (IAscWorker worker : inModel.getWorkers()) {
      IAscWaypoint currentWaypoint = worker.getLastKnownWaypoint();
      for (IAscMove move : worker.getAssignedMoves()) {
        for (IAscMoveStep step : move.getMoveSteps()) {
          String opType = step.getOperationType().getNameKey();
          switch (opType){
            // A laden step carries the unit to the move's end waypoint.
            case "Laden":
              step.setStartWaypoint(currentWaypoint);
              currentWaypoint = move.getEndWaypoint();
              step.setEndWaypoint(currentWaypoint);
              break;
            // An unladen step travels empty to the move's start waypoint to pick up.
            case "Unladen":
              step.setStartWaypoint(currentWaypoint);
              currentWaypoint = move.getStartWaypoint();
              step.setEndWaypoint(currentWaypoint);
              break;
            // Any other operation happens in place, so start and end are the current waypoint.
            default:
              step.setStartWaypoint(currentWaypoint);
              step.setEndWaypoint(currentWaypoint);
              break;
          }
        }
      }
    }
  }

  /**
   * Create a copy of the given object by serializing it and then deserializing the result.
   * This works for object graphs where all of the objects in the graph are serializable.
   *
   * @param <T>
   *          The type of the object
   *
   * @param inObject
   *          The object to copy
   *
   * @return the new object
   */
  @SuppressWarnings("unchecked")
  public static <T> T copySerializableObject(final T inObject) {
      // A non-serializable object fails the cast with ClassCastException before any stream is
      // opened. A null input round-trips to null. Stream failures surface as
      // IllegalStateException.
      return (T)unMarshall(marshall((Serializable)inObject));
  }

  /**
   * Serialize an object to a byte array.  The object must implement
   * Serializable.
   * @return A byte array of the serialized object.
   */
  private static byte[] marshall(Serializable inSerializable) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream(baos);
      try {
        out.writeObject(inSerializable);
      }
      finally {
        // Closing flushes the object stream's buffer into baos, so toByteArray must run after
        // close or the bytes are incomplete.
        out.close();
      }
      return baos.toByteArray();
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalStateException("cannot serialize object", e);
    }
  }

  /**
   * Take a byte array and deserialize it into an object.
   * @param inBytes byte array of the serialized object.
   * @return A copy of the original object.
   */
  private static Object unMarshall(final byte[] inBytes) {
    ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
    try {
      ObjectInputStream objectInputStream = new ObjectInputStream(bais);
      try {
        return objectInputStream.readObject();
      } finally {
        objectInputStream.close();
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalStateException("could not deserialize object", e);
    }
  }

  /**
   * ASC filter to determine if the unit requires reefer facilities.
   *
   * @param inUfv the unit facility visit
   * @return true if datum fits the filter
   */
  public static boolean isReefer(final UnitFacilityVisit inUfv) {
    return inUfv.getUfvUnit().isReefer();
  }

  public static boolean isReeferPlugged(final UnitFacilityVisit inUfv) {
    return inUfv.getUfvUnit().isReeferPlugged();
  }

  /**
   * ASC filter to determine if the unit is hazmat
   *
   * @param inUfv the unit facility visit
   * @return true if datum fits the filter
   */
  public static boolean isHazmat(final UnitFacilityVisit inUfv) {
    return inUfv.getUfvUnit().getUnitIsHazard();
  }

  @Nullable
  public static IAscBlockRange findCheZoneIntersectionMaybeNull(IAscLayout inLayout, final IndexSet<IAscWorker> inWorkers) {
    // Starts from the stowage block and intersects it with every non-transfer-zone range of every
    // worker. Transfer-zone ranges never narrow the result. Returns null as soon as the
    // intersection is empty. With no workers, the stowage block itself is returned.
    IAscBlockRange intersection = inLayout.getStowageBlock();
    for (IAscWorker worker : inWorkers) {
      for (IAscBlockRange r : worker.getRanges()) {
        if (!r.isTransferZone()) {
          intersection = intersection.createIntersectionMaybeNull(r);
          if (intersection == null) {
            return null;
          }
        }
      }
    }
    return intersection;
  }

  /**
   * Returns true if the given <code>WorkInstruction</code> is already assigned to an aborted or rejected WA, else returns false.
   *
   * @param inWorkInstruction The work instruction.
   * @return true if the given <code>WorkInstruction</code> is already assigned to an aborted or rejected WA, else returns false.
   */
  public static boolean isWiAssignedToAbortedOrRejectedWa(WorkInstruction inWorkInstruction) {
    return inWorkInstruction.getWiItvWorkAssignment() != null && inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentAbortedOrRejected();
  }

  /**
   * Determines if the given <tt>UnitFacilityVIsit</tt> is accessible for given ASC.
   *
   * @param inUfv - UnitFacilityVisit we need to ensure is accessible for given ASC.
   * @param inAscName - Name of the Asc to be validated with.
   * @return True if UfvPosition is accessible for given ASC. else False.
   */
  public static boolean isUnitInTransferZoneOfAsc(UnitFacilityVisit inUfv, String inAscName) {
    // Missing input or a missing thread yard yields false rather than an exception.
    if (inUfv == null || inAscName == null || ContextHelper.getThreadYard() == null) {
      LOGGER.warn("Insuffient data to proceed on validation..." + " [ UFV:" + inUfv + ", AscName:" + inAscName + "]");
      return false;
    }
    // The CHE is looked up by short name in the thread yard. An unknown name or an unknown unit
    // position gives false.
    Che che = Che.findCheByShortName(inAscName, ContextHelper.getThreadYard());
    LocPosition unitPosition = inUfv.getUfvLastKnownPosition();
    return unitPosition != null && che != null && unitPosition.isTransferZone() && ControlUtils.isYardStackAccessibleByAyc(che, unitPosition);
  }

  /**
   * Returns null when the CHE has no zones, or none of its zones name this block. The block name
   * must equal the zone's block name after trimming only the zone's value. Several zones on the
   * same block narrow the range cumulatively rather than widening it. Example: block rows 1-10 and
   * a zone with rows 3-12 gives rows 3-10. Tiers always keep the block's full range.
   */
  public static BlockRange getBlockRangeAccountingForCheZone(@NotNull Che inChe, @NotNull StackBlock inStackBlock) {
    Long minRow = inStackBlock.getMinRow();
    Long maxRow = inStackBlock.getMaxRow();
    Long minCol = inStackBlock.getMinColumn();
    Long maxCol = inStackBlock.getMaxColumn();
    Long minTier = inStackBlock.getMinTier();
    Long maxTier = inStackBlock.getMaxTier();
    boolean cheZoneExistsForBlock = false;
    Collection<CheZone> cheZones = AscSchedulerUtils.getCheZones(inChe);
    if (cheZones.isEmpty()) {
      LOGGER.debug("No CheZones found for " + inChe);
      return null;
    }
    for (CheZone cheZone : cheZones) {
      if (inStackBlock.getAbnName().equals(cheZone.getChezoneSelBlock().trim())) {
        cheZoneExistsForBlock = true;
        minRow = Math.max(cheZone.getChezoneOrdFirstRow(), minRow);
        maxRow = Math.min(cheZone.getChezoneOrdLastRow(), maxRow);
        minCol = Math.max(cheZone.getChezoneOrdFirstColumn(), minCol);
        maxCol = Math.min(cheZone.getChezoneOrdLastColumn(), maxCol);
      }
    }
    if (cheZoneExistsForBlock) {
      return new BlockRange(inStackBlock, minRow.intValue(), maxRow.intValue(), minCol.intValue(), maxCol.intValue(), minTier.intValue(), maxTier.intValue());
    }
    LOGGER.debug("No CheZones found for " + inChe + ", and " + inStackBlock.getAbnName());
    return null;
  }

  /**
   * Found twin lift leading UFV; based on WI position. Closer to it's respective destination.
   *
   * @param inWi1 - Twin lift WI 1.
   * @param inWi2 - Twin lift WI 2.
   * @return - Leading UFV of twin-lift moves.
   */
  public static UnitFacilityVisit findTwinLiftLeadingUfv(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
    // Both source positions are compared against the destination block of the first WI only.
    AbstractBin fromBin1 = inWi1.getWiFromPosition().getPosBin();
    AbstractBin fromBin2 = inWi2.getWiFromPosition().getPosBin();
    AbstractBin toBlock = AscSchedulerUtils.getOwningBlock(inWi1.getWiToPosition().getPosBin());
    boolean isPos1CloserToDestBlockThanPos2 = TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(fromBin1, fromBin2, toBlock);
    // When the first position is closer, the first WI's unit leads. Otherwise the second WI's unit
    // leads.
    return isPos1CloserToDestBlockThanPos2 ? inWi1.getWiUfv() : inWi2.getWiUfv();
  }

  /**
   * Is one available worker able to reach both waypoints? Two different workers each reaching one waypoint do not count.
   */
  public static boolean isAnySingleWorkerAbleToReachBothWaypoints(@NotNull Iterable<IAscWorker> inWorkers, @NotNull IAscWaypoint inWaypoint1,
                                                                  @NotNull IAscWaypoint inWaypoint2) {
    for (IAscWorker worker : inWorkers) {
      if (worker.isAscWorkerAvailable() && worker.isAccessible(inWaypoint1) && worker.isAccessible(inWaypoint2)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The transfer zone waypoint of the layout that allows the move kind and is closest to the waypoint, with no check
   * of which worker can reach it; the first found among equally distant ones, or null when none allows the move kind.
   */
  @Nullable
  public static IAscWaypoint findClosestTransferPoint(@NotNull IAscLayout inLayout, @NotNull IAscWaypoint inWaypoint, WiMoveKindEnum inMoveKind) {
    double minDistance = Double.POSITIVE_INFINITY;
    IAscWaypoint closestWaypoint = null;
    for (IAscBlock b : inLayout.getBlocks()) {
      for (IAscTransferWaypoint tzWaypoint : b.getTransferZoneWaypoints()) {
        if (tzWaypoint.isMoveKindAllowed(inMoveKind)) {
          double testDistance = inWaypoint.distanceTo(tzWaypoint);
          if (testDistance < minDistance) {
            minDistance = testDistance;
            closestWaypoint = tzWaypoint;
          }
        }
      }
    }
    return closestWaypoint;
  }
}
