/*
 * Builds crane inventory slot records for every active point of work whose equipment is of kind QC
 * in one yard. The public entry point opens a single yard-scoped transaction, maps each point of
 * work to its crane's short name, and for each one creates backreach, platform and trolley slots
 * through the crane inventory manager. Each slot is keyed by the formatted ECS string from
 * converting an EciQcPosition to an EciPosition; positions whose string is null or, by type, lacks
 * the crane's name are dropped. Before a slot is stored, getLinkedPositions splits its
 * dot-separated key and builds a comma-separated list of sibling keys that differ only in the
 * hoist or spreader component.
 */
package com.talbero.control.business.craneinventory;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.qc.CraneEciPositionHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.ICraneSlotPositionInitJob;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state. Each call works only from database queries, CraneEciPositionHelper
 * lookups and the bean registry, so one instance can be reused across yards.
 */
public class CraneSlotPositionInitJob implements ICraneSlotPositionInitJob {

  /**
   * All slot creation for the yard runs inside the one transaction opened here, under the system
   * user context for the given yard scope. Points of work are handled one after another in map
   * order, which follows the HashMap and is not the order they were read from the database.
   */
  public void loadCraneSlotPositionForAllActiveCranesInYard(Serializable inYardGkey) {

    // Sets up a message collector on the current thread before the persistence template runs.
    MessageCollectorFactory.createMessageCollector();
    PersistenceTemplate pt = new PersistenceTemplate(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, inYardGkey));

    pt.invoke(
        new CarinaPersistenceCallback() {
          @Override
          protected void doInTransaction() {
            // Find the points of work of all active QCs
            Map<Long, String> powGkeyNameMap = findActiveQcPows();
            // A crane that has several active points of work is visited once for each one, and
            // each visit creates its slots under that point of work's own key.
            for (Map.Entry<Long, String> posEntry : powGkeyNameMap.entrySet()) {
              loadPositionsForPow(posEntry.getKey(), posEntry.getValue());
            }
          }
        }
    );
  }

  /**
   * The order is backreach, then platform, then trolley, and each step catches its own exceptions.
   * A failure while building one kind of slot is logged and the remaining kinds are still
   * attempted. Trolley slots are always attempted; the other two depend on the crane having the
   * matching block.
   */
  private void loadPositionsForPow(Long inPowGkey, String inCheName) {

    LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Loading positions for POW " + inPowGkey + " (" + inCheName + ")");

    if (craneHasTzBlock(inCheName)) {
      createBackReachPositions(inPowGkey, inCheName);
    }
    if (craneHasPlatform(inCheName)) {
      createPlatformPositions(inPowGkey, inCheName);
    }
    createTrolleyPositions(inPowGkey, inCheName);
  }

  /**
   * Creates one Platform slot per entry of the filtered platform map. The ECS string serves as
   * both the slot id and the input for its linked positions. Any exception, including one from
   * findOrCreate partway through the loop, ends the loop and is logged without being rethrown, so
   * slots created before it stay in the transaction.
   */
  private void createPlatformPositions(Long inPowGkey, String inCheName) {
    try {
      Map<String, EciQcPosition> qcTpPosMap = getPlatformPositionMapForQc(inCheName);
      for (Map.Entry<String, EciQcPosition> posEntry : qcTpPosMap.entrySet()) {
        String ecsPosId = posEntry.getKey();
        EciQcPosition eciQcPosition = posEntry.getValue();
        LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Creating entry for platform position " + ecsPosId + "/" + eciQcPosition);
        ICraneInventoryManager craneInventoryManager = getCraneInventoryManager();
        craneInventoryManager.findOrCreate(inPowGkey, ecsPosId, CraneSlotTypeEnum.Platform,
            eciQcPosition.getLocPosition(), getLinkedPositions(ecsPosId, CraneSlotTypeEnum.Platform));
      }
    } catch (Exception e) {
      LOGGER.error("Error in createPlatformPositions", e);
    }
  }

  /**
   * The manager bean is looked up once before the loop, unlike the platform and backreach methods,
   * which look it up again for every entry.
   */
  private void createTrolleyPositions(Long inPowGkey, String inCheName) {
    try {
      Map<String, EciQcPosition> qcTpPosMap = getTrolleyPositionsMap(inCheName);
      ICraneInventoryManager craneInventoryManager = getCraneInventoryManager();
      for (Map.Entry<String, EciQcPosition> posEntry : qcTpPosMap.entrySet()) {
        String ecsPosId = posEntry.getKey();
        EciQcPosition eciQcPosition = posEntry.getValue();
        // The slot type comes from the trolley type stored on the EciQcPosition itself, not from
        // the converted EciPosition. Converting a position that has a LocPosition sets UNKNOWN on
        // the EciPosition but leaves this value as it was.
        CraneSlotTypeEnum slotType = resolveSlotType(eciQcPosition.getEciCraneTrolleyType());
        LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Creating entry for trolley position " + ecsPosId + "/" + eciQcPosition);
        craneInventoryManager.findOrCreate(inPowGkey, ecsPosId, slotType,
            eciQcPosition.getLocPosition(), getLinkedPositions(ecsPosId, slotType));
      }
    } catch (Exception e) {
      LOGGER.error("Error in createTrolleyPositions", e);
    }
  }

  /**
   * Only MAIN maps to MainTrolley. Every other value, including UNKNOWN and null, maps to
   * PortalTrolley because equals is called on the constant.
   */
  private CraneSlotTypeEnum resolveSlotType(EciCraneTrolleyType inCraneTrolleyType) {
    return EciCraneTrolleyType.MAIN.equals(inCraneTrolleyType) ? CraneSlotTypeEnum.MainTrolley : CraneSlotTypeEnum.PortalTrolley;
  }


  /**
   * Unlike the platform and backreach maps, this filter has no apron exception: any formatted
   * string that does not contain the crane name is skipped. Two positions that format to the same
   * string collapse into one entry, and the later one wins.
   */
  private Map<String, EciQcPosition> getTrolleyPositionsMap(String inCheName) {
    List<EciQcPosition> trolleyPositions = getTrolleyPositions(inCheName);
    Map<String, EciQcPosition> trolleyEcsPosMap = new HashMap<String, EciQcPosition>();
    for (EciQcPosition trolleyPosition : trolleyPositions) {
      // Convert from EciQcPosition to EciPosition (with link to Bin).
      EciPosition eciPosition = convertToEciPosition(trolleyPosition);
      if (eciPosition != null) {
        String ecsSerializedValue = eciPosition.getFormattedPosition();
        if (ecsSerializedValue == null) {
          LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Null ECS position returned by transformer for EciQcPosition[" + trolleyPosition + "]. Skipping position.");
          continue;
        } else if (!ecsSerializedValue.contains(inCheName)) {
          // Skip positions that don't carry this crane's name
          LogUtils.forceLogAtDebug(LOGGER,
              "CraneInventory: Generic ECS position [" + ecsSerializedValue + "] returned for EciQcPosition[" + trolleyPosition + "]. Skipping position.");
          continue;
        }

        // Writes the ECS string back into the helper's EciQcPosition, so the object stored in the
        // map carries its own key.
        trolleyPosition.setEcsPosition(ecsSerializedValue);
        trolleyEcsPosMap.put(ecsSerializedValue, trolleyPosition);
      }
    }
    return trolleyEcsPosMap;
  }


  /**
   * Main trolley positions are always included. Portal trolley positions are appended to the same
   * list only when the crane has a platform block.
   */
  private List<EciQcPosition> getTrolleyPositions(String inCheName) {
    List<EciQcPosition> trolleyPositions = CraneEciPositionHelper.getMainTrolleyPositions(inCheName);
    if (craneHasPortalTrolley(inCheName)) {
      trolleyPositions.addAll(CraneEciPositionHelper.getPortalTrolleyPositions(inCheName));
    }
    return trolleyPositions;
  }

  /**
   * Portal trolley presence is inferred from the platform block, so this runs the same platform
   * block lookup again for each point of work.
   */
  private boolean craneHasPortalTrolley(String inCheName) {
    return craneHasPlatform(inCheName);
  }

  /**
   * Both a null block and a BizViolation from the lookup count as no platform. A violation is only
   * logged at debug level and does not reach the caller.
   */
  private boolean craneHasPlatform(String inCheName) {
    try {
      StackBlock platformBlock = ControlUtils.getQcPlatformBlock(inCheName);
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Crane: " + inCheName + " has platform block: " + platformBlock);
      return platformBlock != null;
    } catch (BizViolation inBizViolation) {
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Crane: " + inCheName + " has no platform block: " + inBizViolation.getMessage());
      return false;
    }
  }

  /**
   * Same rule as craneHasPlatform, applied to the transfer zone block: a null block or a
   * BizViolation means no backreach slots are created for this crane.
   */
  private boolean craneHasTzBlock(String inCheName) {
    try {
      StackBlock backreachBlock = ControlUtils.getQcTransferZoneBlock(inCheName);
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Crane: " + inCheName + " has TZ block: " + backreachBlock);
      return backreachBlock != null;
    } catch (BizViolation inBizViolation) {
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Crane: " + inCheName + " has no TZ block: " + inBizViolation.getMessage());
      return false;
    }
  }

  /**
   * Every backreach entry becomes a Backreach slot. Entries whose id starts with "QCLANE" also get
   * three virtual slots, made by appending ".C", ".L" and ".H". For an id A.B.C.D this yields
   * A.B.C.D.C, A.B.C.D.L and A.B.C.D.H, all sharing the base entry's LocPosition. These are
   * exactly the keys that getLinkedPositions lists for a four-component backreach id.
   */
  private void createBackReachPositions(Serializable inPowGkey, String inCheName) {
    try {
      Map<String, EciQcPosition> qcTpPosMap = getBackReachPositionMapForQc(inCheName);
      for (Map.Entry<String, EciQcPosition> posEntry : qcTpPosMap.entrySet()) {
        String ecsPosId = posEntry.getKey();
        EciQcPosition eciQcPosition = posEntry.getValue();
        LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Creating entry for backreach position " + ecsPosId + "/" + eciQcPosition);
        ICraneInventoryManager craneInventoryManager = getCraneInventoryManager();
        craneInventoryManager.findOrCreate(inPowGkey, ecsPosId, CraneSlotTypeEnum.Backreach,
            eciQcPosition.getLocPosition(), getLinkedPositions(ecsPosId, CraneSlotTypeEnum.Backreach));
        // The base slot is created first, then the three virtual ones, each with linked positions
        // computed from its own five-component id.
        if (ecsPosId.startsWith("QCLANE")) {
          // Create virtual position in the Bin
          String virtualEcsPosId = ecsPosId + "." + QC_SPREADER_POSITION_CENTER;
          craneInventoryManager.findOrCreate(inPowGkey, virtualEcsPosId, CraneSlotTypeEnum.Backreach,
              eciQcPosition.getLocPosition(), getLinkedPositions(virtualEcsPosId, CraneSlotTypeEnum.Backreach));
          virtualEcsPosId = ecsPosId + "." + QC_SPREADER_POSITION_LOWBOLLARD;
          craneInventoryManager.findOrCreate(inPowGkey, virtualEcsPosId, CraneSlotTypeEnum.Backreach,
              eciQcPosition.getLocPosition(), getLinkedPositions(virtualEcsPosId, CraneSlotTypeEnum.Backreach));
          virtualEcsPosId = ecsPosId + "." + QC_SPREADER_POSITION_HIGHBOLLARD;
          craneInventoryManager.findOrCreate(inPowGkey, virtualEcsPosId, CraneSlotTypeEnum.Backreach,
              eciQcPosition.getLocPosition(), getLinkedPositions(virtualEcsPosId, CraneSlotTypeEnum.Backreach));
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error in createBackReachPositions", e);
    }
  }

  /**
   * Looked up by bean name on every call. A registered bean that does not implement
   * ICraneInventoryManager fails at this cast with a ClassCastException.
   */
  private ICraneInventoryManager getCraneInventoryManager() {
    return (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
  }

  /**
   * Converts each platform position and keeps it under its ECS string. A generic string, meaning
   * one without the crane name, is dropped only when the position has a LocPosition that is not on
   * the apron. Apron positions and positions without a LocPosition are kept even if their string
   * names no crane.
   */
  private Map<String, EciQcPosition> getPlatformPositionMapForQc(String inQcName) {
    List<EciQcPosition> qcPlatformPositions = CraneEciPositionHelper.getQcPlatformPositions(inQcName);
    final Map<String, EciQcPosition> ecsEciPositionMap = new HashMap<String, EciQcPosition>();
    for (EciQcPosition eciQcPosition : qcPlatformPositions) {
      // Convert from EciQcPosition to EciPosition (with link to Bin).
      EciPosition eciPosition = convertToEciPosition(eciQcPosition);
      if (eciPosition != null) {
        String ecsSerializedValue = eciPosition.getFormattedPosition();
        if (ecsSerializedValue == null) {
          LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Null ECS position returned by transformer for EciQcPosition[" +
              eciQcPosition + "]. Skipping position.");
          continue;
        } else if (!ecsSerializedValue.contains(inQcName) &&
            eciQcPosition.getLocPosition() != null &&
            !eciQcPosition.getLocPosition().isApron()) {
          // Skip non-apron positions that don't carry this crane's name
          LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Generic ECS position [" + ecsSerializedValue + "] returned for EciQcPosition[" +
              eciQcPosition + "]. Skipping position.");
          continue;
        }
        eciQcPosition.setEcsPosition(ecsSerializedValue);

        // The spreader orientation comes from the converted EciPosition and is copied back onto
        // the EciQcPosition. A lift mode is set only when getEciLiftMode finds one, so a position
        // whose orientation matches no rule keeps whatever lift mode it already had.
        final SpreaderOrientation spreaderOrientation = eciPosition.getQcSpreaderOrientation();
        if (spreaderOrientation != null) {
          eciQcPosition.setQcSpreaderOrientation(spreaderOrientation);
          final EciCraneLiftMode eciCraneLiftMode = getEciLiftMode(spreaderOrientation);
          if (eciCraneLiftMode != null) {
            eciQcPosition.setEciCraneLiftMode(eciCraneLiftMode);
          }
        }

        // Keys are the formatted ECS strings, so two positions with the same string leave only the
        // one processed last.
        ecsEciPositionMap.put(ecsSerializedValue, eciQcPosition);
      } else {
        LOGGER.warn("The ECS position[" + eciPosition + "] returned is not an instance of value source. " + eciQcPosition +
            ". Skipping position.");
      }
    }
    Map<String, EciQcPosition> finalEciPositionsMap = new HashMap<String, EciQcPosition>();
    for (Map.Entry<String, EciQcPosition> position : ecsEciPositionMap.entrySet()) {
      String ecsPosition = position.getKey();
      EciQcPosition eciQcPosition = position.getValue();
      LocPosition locPosition = eciQcPosition.getLocPosition();
      finalEciPositionsMap.put(ecsPosition, position.getValue());
    }
    return finalEciPositionsMap;
  }

  /**
   * Follows the same convert, filter and enrich steps as getPlatformPositionMapForQc, with the
   * apron exception. The source here is the crane's transfer point positions.
   */
  private Map<String, EciQcPosition> getBackReachPositionMapForQc(final String inQcName) {
    final List<EciQcPosition> qcBackreachPositions = CraneEciPositionHelper.getQcTransferPointPositions(inQcName);
    final Map<String, EciQcPosition> ecsEciPositionMap = new HashMap<String, EciQcPosition>();
    for (final EciQcPosition eciQcPosition : qcBackreachPositions) {
      // Convert from EciQcPosition to EciPosition (with link to Bin).
      final EciPosition eciPosition = convertToEciPosition(eciQcPosition);
      if (eciPosition != null) {
        final String ecsSerializedValue = eciPosition.getFormattedPosition();
        if (ecsSerializedValue == null) {
          LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Null ECS position returned by transformer for EciQcPosition[" +
              eciQcPosition + "]. Skipping position.");
          continue;
        } else if (!ecsSerializedValue.contains(inQcName) &&
            eciQcPosition.getLocPosition() != null &&
            !eciQcPosition.getLocPosition().isApron()) {
          // Skip non-apron positions that don't carry this crane's name
          LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Generic ECS position [" + ecsSerializedValue + "] returned for EciQcPosition[" +
              eciQcPosition + "]. Skipping position.");
          continue;
        }
        eciQcPosition.setEcsPosition(ecsSerializedValue);

        // Orientation and lift mode are copied onto the stored EciQcPosition, just as for platform
        // positions.
        final SpreaderOrientation spreaderOrientation = eciPosition.getQcSpreaderOrientation();
        if (spreaderOrientation != null) {
          eciQcPosition.setQcSpreaderOrientation(spreaderOrientation);
          final EciCraneLiftMode eciCraneLiftMode = getEciLiftMode(spreaderOrientation);
          if (eciCraneLiftMode != null) {
            eciQcPosition.setEciCraneLiftMode(eciCraneLiftMode);
          }
        }

        ecsEciPositionMap.put(ecsSerializedValue, eciQcPosition);
      } else {
        LOGGER.warn("The ECS position[" + eciPosition + "] returned is not an instance of value source. " + eciQcPosition +
            ". Skipping position.");
      }
    }
    final Map<String, EciQcPosition> finalEciPositionsMap = new HashMap<String, EciQcPosition>();
    for (Map.Entry<String, EciQcPosition> position : ecsEciPositionMap.entrySet()) {
      String ecsPosition = position.getKey();
      final EciQcPosition eciQcPosition = position.getValue();
      final LocPosition locPosition = eciQcPosition.getLocPosition();
      finalEciPositionsMap.put(ecsPosition, position.getValue());
    }
    return finalEciPositionsMap;
  }

  /**
   * Transform a {@link com.talbero.control.eci.EciQcPosition} to an  {@link com.talbero.control.eci.EciPosition}.
   *
   * @param inEciQcPosition input position to convert to ECS position
   * @return After converting inEciQcPosition, it returns EciPosition, which is not full derived EciPosition object. It
   * contains minimal information to translate QC position to ECS position.
   */
  private static EciPosition convertToEciPosition(EciQcPosition inEciQcPosition) {
    // Carry position and door direction are always UNKNOWN here. The result carries only what is
    // needed to format the ECS position string.
    LocPosition locPosition = inEciQcPosition.getLocPosition();
    EciPosType posType = inEciQcPosition.getEciPosType();
    CarryPositionEnum carryPositionEnum = CarryPositionEnum.UNKNOWN;
    DoorDirectionEnum doorDirectionEnum = DoorDirectionEnum.UNKNOWN;
    // A missing basic length falls back to BASIC20 for both branches.
    EquipBasicLengthEnum basicLength = inEciQcPosition.getEquipBasicLengthEnum() != null ? inEciQcPosition.getEquipBasicLengthEnum() : EquipBasicLengthEnum.BASIC20;
    // With a LocPosition the EciPosition is tied to that bin, and the trolley type is passed as
    // UNKNOWN. Without one, the trolley type and spreader orientation from the EciQcPosition are
    // passed on so the string can still be formatted.
    if (locPosition != null) {
      return new EciPosition(ContextHelper.getThreadUserContext(),  posType, inEciQcPosition.getLocPosition(), basicLength, inEciQcPosition.getQcName(),
          EciCraneTrolleyType.UNKNOWN, inEciQcPosition.getQcSpreaderOrientation(), carryPositionEnum, doorDirectionEnum);
    } else {
      final EciCraneTrolleyType trolleyType = inEciQcPosition.getEciCraneTrolleyType();
      final SpreaderOrientation spreaderOrientation = inEciQcPosition.getQcSpreaderOrientation();
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Creating EciPosition without a backing bin for " + inEciQcPosition);
      return new EciPosition(ContextHelper.getThreadUserContext(), posType, null, basicLength, inEciQcPosition.getQcName(),
          trolleyType, spreaderOrientation, carryPositionEnum, doorDirectionEnum);
    }
  }
  
  /**
   * A simple method to take a {@link com.talbero.control.portal.SpreaderOrientation} and convert that to a {@link EciCraneLiftMode}
   *
   * @param inSpreaderOrientation the spreader orientation to convert
   * @return The EciCraneLiftMode that corresponds to the SpreaderOrientation, or null if there is none
   */
  private static EciCraneLiftMode getEciLiftMode(@NotNull final SpreaderOrientation inSpreaderOrientation) {
    // Rules are tested in order, and the first match wins. Hoist C with spreader C gives SINGLE.
    // Hoist C with any other spreader gives TWIN, for example C/H. Any hoist other than C with
    // spreader C gives TANDEM, for example WS/C. Hoist LS or WS with spreader H or L gives QUAD,
    // for example LS/L. Anything else gives null. The SINGLE test must come first, because C/C
    // would otherwise match the TWIN branch.
    final SpreaderOrientation.HoistPositionEnum inHoistPosition = inSpreaderOrientation.getHoistPosition();
    final SpreaderOrientation.SpreaderPositionEnum inSpreaderPosition = inSpreaderOrientation.getSpreaderPosition();
    final EciCraneLiftMode craneLiftMode;
    if (SpreaderOrientation.HoistPositionEnum.CENTER.equals(inHoistPosition) && SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(inSpreaderPosition)) {
      craneLiftMode = EciCraneLiftMode.SINGLE;
    } else if (SpreaderOrientation.HoistPositionEnum.CENTER.equals(inHoistPosition)) {
      craneLiftMode = EciCraneLiftMode.TWIN;
    } else if (SpreaderOrientation.SpreaderPositionEnum.CENTER.equals(inSpreaderPosition)) {
      craneLiftMode = EciCraneLiftMode.TANDEM;
    } else if ((SpreaderOrientation.HoistPositionEnum.LANDSIDE.equals(inHoistPosition) || SpreaderOrientation.HoistPositionEnum.WATERSIDE.equals(inHoistPosition)) &&
        (SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPosition) || SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPosition))) {
      craneLiftMode = EciCraneLiftMode.QUAD;
    } else {
      craneLiftMode = null;
    }
    return craneLiftMode;
  }

  /**
   * Returns a map from point-of-work primary key to the short name of its crane. Several points of
   * work on the same crane give several entries that share one name.
   */
  private static Map<Long, String> findActiveQcPows() {
    Map<Long, String> qcCheIdNameMap = findCheIdOfAllQcs();
    // With no active cranes of kind QC, the second query is not run at all and an immutable empty
    // map is returned.
    if (qcCheIdNameMap.isEmpty()) {
      return Collections.emptyMap();
    }

    DomainQuery dq = QueryUtils
        .createDomainQuery("PointOfWork")
        .addDqField(ArgoField.POINTOFWORK_CHE_ID)
        .addDqPredicate(PredicateFactory.in(ArgoField.POINTOFWORK_CHE_ID, qcCheIdNameMap.keySet()));
    // Only active, non-obsolete points of work are read.
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    Map<Long, String> powGkeyNameMap = new HashMap<Long, String>(qr.getTotalResultCount());
    for (int i = 0; i < qr.getTotalResultCount(); i++) {
      Long powGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());
      // The crane id in each row is always one of the keys passed to the in predicate, so the name
      // lookup finds a crane from the first query.
      String cheName = qcCheIdNameMap.get((Long) qr.getValue(i, ArgoField.POINTOFWORK_CHE_ID));
      powGkeyNameMap.put(powGkey, cheName);
    }
    return powGkeyNameMap;
  }

  /**
   * Builds a map from crane id to short name for all active equipment of kind QC. This short name
   * is the one later tested with contains against each formatted ECS string.
   */
  private static Map<Long, String> findCheIdOfAllQcs() {
    DomainQuery dq = QueryUtils
        .createDomainQuery("Che")
        .addDqField(ArgoField.CHE_ID)
        .addDqField(ArgoField.CHE_SHORT_NAME)
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.QC));
    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
    QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

    Map<Long, String> cheIds = new HashMap<Long, String>(qr.getTotalResultCount());
    for (int i = 0; i < qr.getTotalResultCount(); i++) {
      // If two cranes shared an id, the later row's short name would replace the earlier one; the
      // map holds one name per id.
      cheIds.put((Long) qr.getValue(i, ArgoField.CHE_ID), (String) qr.getValue(i, ArgoField.CHE_SHORT_NAME));
    }
    return cheIds;
  }

  /**
   * Building blocks of the dot-separated slot ids that getLinkedPositions parses and rebuilds.
   * Hoist and spreader centre are both "C"; which one a component means depends only on its place
   * in the id.
   */
  public static final String QC_POSITION_COMPONENT_SEPARATOR = ".";
  public static final String QC_POSITION_COMPONENT_UNKNOWN = "U";
  public static final String QC_HOIST_POSITION_WATERSIDE = "WS";
  public static final String QC_HOIST_POSITION_LANDSIDE = "LS";
  public static final String QC_HOIST_POSITION_CENTER = "C";
  public static final String QC_SPREADER_POSITION_HIGHBOLLARD = "H";
  public static final String QC_SPREADER_POSITION_LOWBOLLARD = "L";
  public static final String QC_SPREADER_POSITION_CENTER = "C";

  /**
   * Returns null when the id has the wrong number of components for its slot type. It returns an
   * empty string when the hoist or spreader component matches no case, for example "U", or when
   * the slot type needs no links. Otherwise it returns a comma-separated list with no trailing
   * comma.
   */
  private static String getLinkedPositions(String inOpsPosId, CraneSlotTypeEnum inSlotTypeEnum) {
    StringBuilder linkedPositionStrings = new StringBuilder();
    // split takes a regular expression, so the dot is escaped; an unescaped "." would match every
    // character and return an empty array.
    String[] positionComponents = inOpsPosId.split("\\" + QC_POSITION_COMPONENT_SEPARATOR);
    // Main trolley ids have five parts: three common parts, then hoist, then spreader. A
    // centre-hoist id links to the other spreader positions of its own hoist and to all six WS and
    // LS positions. For example, A.B.C.C.H gives A.B.C.C.C, then WS H, L and C, then LS H, L and
    // C, seven entries in all.
    if (CraneSlotTypeEnum.MainTrolley.equals(inSlotTypeEnum)) {
      if (positionComponents.length != 5) {
        LOGGER.warn("CraneInventory: Unable to calculate linked positions. Invalid main trolley position: " + inOpsPosId);
        return null;
      }
      String hoistPosition = positionComponents[3];
      String spreaderPosition = positionComponents[4];
      String commonPositionComponent = positionComponents[0] + QC_POSITION_COMPONENT_SEPARATOR + positionComponents[1] + QC_POSITION_COMPONENT_SEPARATOR + positionComponents[2];
      switch (hoistPosition) {
        case QC_HOIST_POSITION_CENTER:
          switch (spreaderPosition) {
            case QC_SPREADER_POSITION_CENTER:
              // Link to all HL positions
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_LOWBOLLARD);
              // Link to all LS and WS positions
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_CENTER);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_CENTER);
              break;
            case QC_SPREADER_POSITION_HIGHBOLLARD:
            case QC_SPREADER_POSITION_LOWBOLLARD:
              // Link to C spreader position
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_CENTER);
              // Link to all LS and WS positions
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_WATERSIDE, QC_SPREADER_POSITION_CENTER);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_LANDSIDE, QC_SPREADER_POSITION_CENTER);
              break;
          }
          break;
        // A side-hoist id links within its own hoist and to all three centre-hoist positions. For
        // example, A.B.C.WS.H gives A.B.C.WS.C,A.B.C.C.H,A.B.C.C.L,A.B.C.C.C. The centre spreader
        // links to both H and L of its own hoist, which makes five entries.
        case QC_HOIST_POSITION_WATERSIDE:
        case QC_HOIST_POSITION_LANDSIDE:
          switch (spreaderPosition) {
            case QC_SPREADER_POSITION_CENTER:
              // Link to H and L positions for Hoist
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_LOWBOLLARD);
              // Link to all C positions
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_CENTER);
              break;
            case QC_SPREADER_POSITION_HIGHBOLLARD:
            case QC_SPREADER_POSITION_LOWBOLLARD:
              // Link to C spreader position for Hoist
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_CENTER);
              // Link to all C positions
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_HIGHBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, QC_HOIST_POSITION_CENTER, QC_SPREADER_POSITION_CENTER);
              break;
          }
          break;
      }
    } else if (CraneSlotTypeEnum.Backreach.equals(inSlotTypeEnum)) {
      // Backreach ids may have four parts, a base position, or five parts, where the fifth is a
      // spreader suffix.
      if (positionComponents.length != 4 && positionComponents.length != 5) {
        LOGGER.warn("CraneInventory: Not calculating linked positions. Insufficient components: " + inOpsPosId);
        return null;
      }
      // A base id links to its three suffixed forms. For example, A.B.C.D gives
      // A.B.C.D.C,A.B.C.D.L,A.B.C.D.H.
      if (positionComponents.length == 4) {
        // Position without a spreader component
        addLinkedPosition(linkedPositionStrings, inOpsPosId, null, QC_SPREADER_POSITION_CENTER);
        addLinkedPosition(linkedPositionStrings, inOpsPosId, null, QC_SPREADER_POSITION_LOWBOLLARD);
        addLinkedPosition(linkedPositionStrings, inOpsPosId, null, QC_SPREADER_POSITION_HIGHBOLLARD);
      } else {
        // Position with a spreader component
        String commonPositionComponent = inOpsPosId.substring(0, inOpsPosId.lastIndexOf(QC_POSITION_COMPONENT_SEPARATOR));
        String spreaderPosition = positionComponents[4];
        switch (spreaderPosition) {
          case QC_SPREADER_POSITION_CENTER:
            // Link to the base, L and H positions
            addLinkedPosition(linkedPositionStrings, commonPositionComponent, null, null);
            addLinkedPosition(linkedPositionStrings, commonPositionComponent, null, QC_SPREADER_POSITION_LOWBOLLARD);
            addLinkedPosition(linkedPositionStrings, commonPositionComponent, null, QC_SPREADER_POSITION_HIGHBOLLARD);
            break;
          case QC_SPREADER_POSITION_HIGHBOLLARD:
          case QC_SPREADER_POSITION_LOWBOLLARD:
            // Link to the base and C positions
            addLinkedPosition(linkedPositionStrings, commonPositionComponent, null, null);
            addLinkedPosition(linkedPositionStrings, commonPositionComponent, null, QC_SPREADER_POSITION_CENTER);
            break;
        }
      }
    } else if (CraneSlotTypeEnum.Platform.equals(inSlotTypeEnum)) {
      // Platform ids have four parts: two common parts, then hoist, then spreader. Links stay
      // within the same hoist, and a centre hoist "C" gets no links at all. For example, A.B.LS.C
      // gives A.B.LS.L,A.B.LS.H, and A.B.LS.H gives A.B.LS.C.
      if (positionComponents.length != 4) {
        LOGGER.warn("CraneInventory: Unable to calculate linked positions. Invalid platform position: " + inOpsPosId);
        return null;
      }
      String hoistPosition = positionComponents[2];
      String spreaderPosition = positionComponents[3];
      String commonPositionComponent = positionComponents[0] + QC_POSITION_COMPONENT_SEPARATOR + positionComponents[1];
      switch (hoistPosition) {
        case QC_HOIST_POSITION_WATERSIDE:
          switch (spreaderPosition) {
            case QC_SPREADER_POSITION_CENTER:
              // Link to L and H positions for Hoist
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_HIGHBOLLARD);
              break;
            case QC_SPREADER_POSITION_HIGHBOLLARD:
            case QC_SPREADER_POSITION_LOWBOLLARD:
              // Link to C position
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_CENTER);
              break;
          }
          break;
        case QC_HOIST_POSITION_LANDSIDE:
          switch (spreaderPosition) {
            case QC_SPREADER_POSITION_CENTER:
              // Link to L and H positions for Hoist
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_LOWBOLLARD);
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_HIGHBOLLARD);
              break;
            case QC_SPREADER_POSITION_HIGHBOLLARD:
            case QC_SPREADER_POSITION_LOWBOLLARD:
              // Link to C position
              addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_CENTER);
              break;
          }
          break;
      }
    } else if (CraneSlotTypeEnum.PortalTrolley.equals(inSlotTypeEnum)) {
      // Portal trolley ids use the main trolley layout, but the hoist is not checked and links
      // never cross hoists. For example, A.B.C.WS.C gives A.B.C.WS.L,A.B.C.WS.H, and A.B.C.WS.L
      // gives A.B.C.WS.C.
      if (positionComponents.length != 5) {
        LOGGER.warn("CraneInventory: Unable to calculate linked positions. Invalid portal trolley position: " + inOpsPosId);
        return null;
      }
      String hoistPosition = positionComponents[3];
      String spreaderPosition = positionComponents[4];
      String commonPositionComponent = positionComponents[0] + QC_POSITION_COMPONENT_SEPARATOR + positionComponents[1] + QC_POSITION_COMPONENT_SEPARATOR + positionComponents[2];
      switch (spreaderPosition) {
        case QC_SPREADER_POSITION_CENTER:
          // Link to L and H positions for Hoist
          addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_LOWBOLLARD);
          addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_HIGHBOLLARD);
          break;
        case QC_SPREADER_POSITION_HIGHBOLLARD:
        case QC_SPREADER_POSITION_LOWBOLLARD:
          // Link to C position
          addLinkedPosition(linkedPositionStrings, commonPositionComponent, hoistPosition, QC_SPREADER_POSITION_CENTER);
          break;
      }
    } else {
      LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: No linked positions are needed for position " + inOpsPosId);
    }

    LogUtils.forceLogAtDebug(LOGGER, "CraneInventory: Creating linked positions " + linkedPositionStrings + " for " + inSlotTypeEnum + " position " + inOpsPosId);
    // An empty builder gives an empty string here, not null, so callers receive "" for slot types
    // or components that need no links.
    return linkedPositionStrings.toString();
  }

  /**
   * Appends one id to the list, placing a comma before it unless the list is still empty. A null
   * hoist or spreader drops that component and its dot. For example, common A.B with null and "C"
   * appends A.B.C, while null and null append just A.B.
   */
  private static void addLinkedPosition(StringBuilder inOutLinkedPositions, String inCommonComponent, String inHostPosition, String inSpreaderPosition) {
    if (inOutLinkedPositions.length() != 0) {
      inOutLinkedPositions.append(",");
    }
    String inHostPositionComponent = inHostPosition != null ? QC_POSITION_COMPONENT_SEPARATOR + inHostPosition : "";
    String inSpreaderPositionComponent = inSpreaderPosition != null ? QC_POSITION_COMPONENT_SEPARATOR + inSpreaderPosition : "";
    inOutLinkedPositions.append(inCommonComponent + inHostPositionComponent + inSpreaderPositionComponent);
  }

  /**
   * Looks up the bean registered as "argoYardUtils" and casts it to IArgoYardUtils.
   */
  private static IArgoYardUtils getArgoYardUtils() {
    return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
  }

  private static final Logger LOGGER = Logger.getLogger(CraneSlotPositionInitJob.class);
}
