/*
 * Wraps a container position used by the equipment control interface, tying a position type, a
 * LocPosition, a formatted position string and quay-crane and ITV handling details into one
 * serializable value. It can be built in two ways. One way starts from a formatted string or an
 * IEciPositionAdapter, resolves the LocPosition against the facility and then formats the text.
 * The other way starts from an existing LocPosition, keeping its operational id when one is
 * present. In every constructor the LocPosition's operational id ends up equal to the formatted
 * text. Static predicates classify positions as quay-crane platform, spreader, apron or transfer
 * point. Where the type is UNKNOWN, they fall back to inspecting the block and bin.
 */
package com.talbero.control.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciPosition implements Serializable {

  public EciPosition(@NotNull UserContext inUserContext, @NotNull String inFormattedEciPos, @NotNull EquipBasicLengthEnum inBasicLength) {
    this(inUserContext, inFormattedEciPos, inBasicLength, null, null);
  }

  /**
   * The orientation override comes first. When it is null, the adapter's door-direction key is
   * used instead, so that even the plain string form gets an orientation when the adapter reports
   * a door direction.
   */
  public EciPosition(@NotNull UserContext inUserContext, @NotNull String inFormattedEciPos, @NotNull EquipBasicLengthEnum inBasicLength, @Nullable String inOrientation, @Nullable CheKindEnum inCheKindEnum) {
    this(inUserContext, getDefaultEciPositionAdapter(inUserContext, inFormattedEciPos), inBasicLength, inOrientation, inCheKindEnum);
  }

  public EciPosition(@NotNull UserContext inUserContext, @NotNull IEciPositionAdapter inEciPositionAdapter, @NotNull EquipBasicLengthEnum inBasicLength) {
    this(inUserContext, inEciPositionAdapter, inBasicLength, null);
  }

  public EciPosition(@NotNull UserContext inUserContext, @NotNull IEciPositionAdapter inEciPositionAdapter, @NotNull EquipBasicLengthEnum inBasicLength, @Nullable CheKindEnum inCheKindEnum) {
    this(inUserContext, inEciPositionAdapter, inBasicLength, null, inCheKindEnum);
  }

  /**
   * The field order matters here. _eciPosType must be set before createLocPosition, because
   * getLocPosition picks its resolution path from it. Formatting runs last. _cheKindEnum may stay
   * null here, in which case getCheKindEnum fills it later from a matching CHE.
   */
  public EciPosition(@NotNull UserContext inUserContext, @NotNull IEciPositionAdapter inEciPositionAdapter, @NotNull EquipBasicLengthEnum inBasicLength,
                     @Nullable String inOrientationOverride, @Nullable CheKindEnum inCheKindEnum) {

    _userContext = inUserContext;
    _eciPosType = inEciPositionAdapter.getEciPosType();
    _qcTrolley = inEciPositionAdapter.getQcTrolley();
    _qcSpreaderOrientation = inEciPositionAdapter.getSpreaderOrientation();
    _doorDirection = inEciPositionAdapter.getDoorDir();

    _carryPositionOnItv = inEciPositionAdapter.getCarryPosOnItv();
    _basicLengthEnum = inBasicLength;
    _cheKindEnum = inCheKindEnum;
    _cheShortName = inEciPositionAdapter.getCheShortName();

    String orientation = inOrientationOverride;
    if (orientation == null && inEciPositionAdapter.getDoorDir() != null) {
      orientation = inEciPositionAdapter.getDoorDir().getKey();
    }
    _locPosition = createLocPosition(inEciPositionAdapter, orientation);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Created EciPosition " + this + " for " + _basicLengthEnum);
    }
    // A failure to store the carriage slot is only logged. Construction goes on, and the position
    // is kept without that slot.
    try {
      _locPosition.updatePosSlotOnCarriage(inEciPositionAdapter.getSlotPositionOnCarriage());
    } catch (BizViolation bv) {
      LOGGER.error("Error updating the position slot on carriage " + _locPosition, bv);
    }
    // This is called only after every other field is set, because formatPosition hands this partly
    // built object to the serializer. The result is then written back as the LocPosition's
    // operational id.
    _formattedPosition = formatPosition();
    _locPosition.updatePosOperationalPosId(_formattedPosition);
  }

  /**
   * The position type is derived from the LocPosition itself. Length defaults to BASIC20, and the
   * trolley, spreader, carry and door values default to unknown.
   */
  public EciPosition(@NotNull UserContext inUserContext, @NotNull LocPosition inLocPosition) {
    this(inUserContext, determineEciPosTypeForLocPos(inLocPosition), inLocPosition, EquipBasicLengthEnum.BASIC20, EciCraneTrolleyType.UNKNOWN, new SpreaderOrientation(null, null),
        CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);
  }

  public EciPosition(@NotNull UserContext inUserContext,
                     @NotNull EciPosType inEciPosType,
                     @NotNull LocPosition inLocPosition,
                     @NotNull EquipBasicLengthEnum inBasicLength) {
    this(inUserContext, inEciPosType, inLocPosition, inBasicLength, EciCraneTrolleyType.UNKNOWN, new SpreaderOrientation(null, null),
        CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);
  }

  public EciPosition(@NotNull UserContext inUserContext,
                     @NotNull EciPosType inEciPosType,
                     @Nullable LocPosition inLocPosition,
                     @NotNull EquipBasicLengthEnum inBasicLength,
                     @NotNull EciCraneTrolleyType inQcTrolley,
                     @NotNull SpreaderOrientation inSpreaderOrientation,
                     @NotNull CarryPositionEnum inCarryPositionOnItv,
                     @NotNull DoorDirectionEnum inDoorDirection) {
    this(inUserContext, inEciPosType, inLocPosition, inBasicLength, null, inQcTrolley, inSpreaderOrientation, inCarryPositionOnItv, inDoorDirection);
  }

  /**
   * _cheKindEnum is fixed to UNKN here, so getCheKindEnum never looks up a CHE for positions built
   * this way. A null inCheShortName is still looked up lazily by getCheShortName.
   */
  public EciPosition(@NotNull UserContext inUserContext,
                     @NotNull EciPosType inEciPosType,
                     @Nullable LocPosition inLocPosition,
                     @NotNull EquipBasicLengthEnum inBasicLength,
                     @Nullable String inCheShortName,
                     @NotNull EciCraneTrolleyType inQcTrolley,
                     @NotNull SpreaderOrientation inSpreaderOrientation,
                     @NotNull CarryPositionEnum inCarryPositionOnItv,
                     @NotNull DoorDirectionEnum inDoorDirection) {
    _userContext = inUserContext;
    _eciPosType = inEciPosType;
    _basicLengthEnum = inBasicLength;
    _qcTrolley = inQcTrolley;
    _qcSpreaderOrientation = inSpreaderOrientation;
    _cheShortName = inCheShortName;
    _cheKindEnum = CheKindEnum.UNKN;
    _carryPositionOnItv = inCarryPositionOnItv;
    _doorDirection = inDoorDirection;

    // Without a LocPosition, an UNKNOWN one is created, which skips any facility lookup, and the
    // text is formatted fresh.
    if (inLocPosition == null) {
      _locPosition = getLocPosition(LocTypeEnum.UNKNOWN, null, null, _basicLengthEnum, null);
      _formattedPosition = formatPosition();
      _locPosition.updatePosOperationalPosId(_formattedPosition);
    } else {
      _locPosition = inLocPosition;
      // An existing non-empty operational id is reused as the formatted text. Only an empty or
      // null id triggers formatting, so the update on the next line stores the same value back in
      // the reuse case.
      _formattedPosition = StringUtils.isEmpty(_locPosition.getPosOperationalPosId()) ? formatPosition() : _locPosition.getPosOperationalPosId();
      _locPosition.updatePosOperationalPosId(_formattedPosition);
    }
  }

  /**
   * Builds a placeholder position that carries only ITV carry position and door direction. All
   * other parts are UNKNOWN or defaulted, and the location is unresolved.
   */
  public EciPosition(@NotNull UserContext inUserContext, @NotNull CarryPositionEnum inCarryPositionOnItv, @NotNull DoorDirectionEnum inDoorDirection) {
    _userContext = inUserContext;
    _eciPosType = EciPosType.UNKNOWN;
    _basicLengthEnum = EquipBasicLengthEnum.BASIC20;
    _qcTrolley = EciCraneTrolleyType.UNKNOWN;
    _qcSpreaderOrientation = new SpreaderOrientation(null, null);
    _cheShortName = null;
    _cheKindEnum = CheKindEnum.UNKN;
    _carryPositionOnItv = inCarryPositionOnItv;
    _doorDirection = inDoorDirection;

    _locPosition = getLocPosition(LocTypeEnum.UNKNOWN, null, null, _basicLengthEnum, null);
    _formattedPosition = formatPosition();
    _locPosition.updatePosOperationalPosId(_formattedPosition);
  }

  /**
   * This reads the raw field and not getCheShortName, so no CHE lookup is triggered. The method is
   * true for an AHT position whose short name was not given and has not yet been cached.
   */
  public boolean isUnknownAgvPosition() {
    return EciPosType.AHT.equals(_eciPosType) && _cheShortName == null;
  }

  private String formatPosition() {
    EciPositionSerializer posSerializer = new EciPositionSerializer(_userContext, this);
    return posSerializer.serialize();
  }

  /**
   * Chooses between a facility-resolved position and a plain one. An UNKNOWN location type, or a
   * user context without a facility, yields an UNKNOWN-typed position, and the facility is never
   * hydrated. Bin-backed types and types that can determine an owner block both resolve through
   * the facility. Every other type gets an unresolved LocPosition with the given type, id and
   * slot.
   */
  @NotNull
  private LocPosition getLocPositionForEciPos(@NotNull EciPosType inEciPosType, @NotNull LocTypeEnum inLocTypeEnum,
                                              @Nullable String inLocId, @Nullable String inLocSlot, @NotNull EquipBasicLengthEnum inBasicLength,
                                              @Nullable String inOrientation) {

    if (LocTypeEnum.UNKNOWN.equals(inLocTypeEnum)) {
      LOGGER.debug("Unknown position, not resolving");
      return LocPosition.createLocPosition(LocTypeEnum.UNKNOWN, inLocId, null, inLocSlot, inOrientation);
    }

    Serializable facilityKey = ContextHelper.getFacilityKey(_userContext);
    if (facilityKey == null) {
      LOGGER.error("Unknown facility key on user context " + _userContext);
      // The original location type is dropped here. A known type such as yard still becomes
      // UNKNOWN when the facility cannot be found.
      return LocPosition.createLocPosition(LocTypeEnum.UNKNOWN, inLocId, null, inLocSlot, inOrientation);
    }
    Facility facility = Facility.hydrate(facilityKey);

    if (inEciPosType.isBinBacked()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Position type [" + inEciPosType + "] resolves to a bin position");
      }
      return LocPosition.resolvePosition(facility, inLocTypeEnum, inLocId, inLocSlot, inOrientation, inBasicLength);
    } else if (inEciPosType.canDetermineOwnerBlock()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Position type [" + inEciPosType + "] has owner block");
      }
      return LocPosition.resolvePosition(facility, inLocTypeEnum, inLocId, inLocSlot, inOrientation, inBasicLength);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Position type [" + inEciPosType + "] does not resolve to a bin/block");
      }
      return LocPosition.createLocPosition(inLocTypeEnum, inLocId, null, inLocSlot, inOrientation);
    }
  }

  private static IEciPositionAdapter getDefaultEciPositionAdapter(UserContext inUserContext, String inFormattedEciPos) {
    return new CommonEciPositionAdapter(inUserContext, inFormattedEciPos);
  }

  /**
   * The order of checks matters. Platform and spreader positions are themselves yard positions,
   * because those helpers require isYardPosition. They must therefore be tested before the generic
   * yard case, or they would be classified as YARD.
   */
  private static EciPosType determineEciPosTypeForLocPos(LocPosition inLocPosition) {
    if (inLocPosition.isApron()) {
      return EciPosType.QCSTACK;
    } else if (inLocPosition.isVesselPosition()) {
      return EciPosType.VESSEL;
    } else {
      if (isQcPlatformPosition(inLocPosition)) {
        return EciPosType.QCPLATFORM;

      } else if (isQcSpreaderPosition(inLocPosition)) {
        return EciPosType.QCSPREADER;

      } else if (inLocPosition.isQcTransferZonePosition()) {
        // A transfer-zone position becomes QCLANE only when its block is multi-tier and its bin is
        // a YardStack. Every other transfer-zone position, including a multi-tier one with a
        // non-stack bin, falls through to QCTP.
        if (ControlUtils.isPosInMultiTierBlock(inLocPosition)) {
          if (isYardStack(inLocPosition)) {
            return EciPosType.QCLANE;
          }
        }
        return EciPosType.QCTP;
      } else if (inLocPosition.isYardPosition()) {
        return EciPosType.YARD;
      }
      return EciPosType.UNKNOWN;
    }
  }

  private static boolean isYardStack(LocPosition inLocPosition) {
    return AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class);
  }

  /**
   * A position counts as a platform when it is a yard position whose block is a quay-crane
   * platform and whose bin is a YardStack. A null position, or one outside the yard, returns
   * false.
   */
  public static boolean isQcPlatformPosition(LocPosition inLocPosition) {
    boolean isPlatformPosition = false;
    if (inLocPosition != null && inLocPosition.isYardPosition()) {
      AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocPosition.getPosBin());
      boolean isPlatformBlock = block != null && getArgoYardUtils().isBlockQuayCranePlatform(block);
      isPlatformPosition = isPlatformBlock && AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class);
    }
    return isPlatformPosition;
  }


  /**
   * An explicit QCPLATFORM type wins outright. Only an UNKNOWN type falls back to inspecting the
   * LocPosition, and every other type returns false even when its location is on a platform block.
   */
  public static boolean isQcPlatformPosition(EciPosition inEciPosition) {
    if (EciPosType.QCPLATFORM.equals(inEciPosition.getEciPosType())) {
      return true;
    } else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
      return isQcPlatformPosition(inEciPosition.getLocPosition());
    }
    return false;
  }

  /**
   * A null position returns false. Otherwise the result is true only for the QCSTACK type, with no
   * fallback to the location.
   */
  public static boolean isQcApronPosition(EciPosition inEciPosition) {
    return inEciPosition != null ? (EciPosType.QCSTACK.equals(inEciPosition.getEciPosType()) ? true : false) : false;
  }

  /**
   * This mirrors isQcPlatformPosition but requires the bin not to be a YardStack. A given yard
   * position on a platform block is therefore classified as exactly one of platform or spreader.
   */
  public static boolean isQcSpreaderPosition(LocPosition inLocPosition) {
    boolean isSpreaderPosition = false;
    if (inLocPosition != null && inLocPosition.isYardPosition()) {
      AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocPosition.getPosBin());
      boolean isPlatformBlock = block != null && getArgoYardUtils().isBlockQuayCranePlatform(block);
      isSpreaderPosition = isPlatformBlock && !AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class);
    }
    return isSpreaderPosition;
  }

  public static boolean isQcSpreaderPosition(EciPosition inEciPosition) {
    if (EciPosType.QCSPREADER.equals(inEciPosition.getEciPosType())) {
      return true;
    } else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
      return isQcSpreaderPosition(inEciPosition.getLocPosition());
    }
    return false;
  }

  /**
   * Despite its local variable name, this tests for a quay-crane transfer-zone block, not a
   * platform block, together with a YardStack bin.
   */
  public static boolean isQcTransferPoint(LocPosition inLocPosition) {
    boolean isPlatformPosition = false;
    if (inLocPosition != null && inLocPosition.isYardPosition()) {
      AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocPosition.getPosBin());
      boolean isPlatformBlock = block != null && getArgoYardUtils().isBlockQuayCraneTransferZone(block);
      isPlatformPosition = isPlatformBlock && AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class);
    }
    return isPlatformPosition;
  }

  /**
   * Both QCTP and QCLANE count as transfer points, since determineEciPosTypeForLocPos splits
   * transfer-zone positions into those two types.
   */
  public static boolean isQcTransferPoint(EciPosition inEciPosition) {
    if (EciPosType.QCTP.equals(inEciPosition.getEciPosType()) || EciPosType.QCLANE.equals(inEciPosition.getEciPosType())) {
      return true;
    } else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
      return isQcTransferPoint(inEciPosition.getLocPosition());
    }
    return false;
  }

  public static boolean isAscSpreaderPosition(@NotNull EciPosition inEciPosition) {
    return EciPosType.ASCSPREADER.equals(inEciPosition.getEciPosType());
  }

  /**
   * The field is always assigned by every constructor, so this returns a value after construction.
   */
  @Nullable
  public String getFormattedPosition() {
    return _formattedPosition;
  }

  @NotNull
  public LocPosition getLocPosition() {
    return _locPosition;
  }

  /**
   * Resolution depends on this instance's _eciPosType, which every constructor sets before calling
   * this method.
   */
  @NotNull
  public final LocPosition getLocPosition(@NotNull LocTypeEnum inLocTypeEnum, @Nullable String inLocId, @Nullable String inLocSlot,
                                          @NotNull EquipBasicLengthEnum inBasicLength, @Nullable String inOrientation) {
    return getLocPositionForEciPos(_eciPosType, inLocTypeEnum, inLocId, inLocSlot, inBasicLength, inOrientation);
  }

  /**
   * The lookup runs inside the template's callback, because resolution may hydrate Facility
   * entities. A null location type from the adapter becomes UNKNOWN, which short-circuits
   * resolution in getLocPositionForEciPos. The result is passed out through setResult and read
   * back with a cast.
   */
  @NotNull
  private LocPosition createLocPosition(@NotNull final IEciPositionAdapter inAdapter, @Nullable final String inOrientation) {
    PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
    pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        LocTypeEnum locType = inAdapter.getLocType() != null ? inAdapter.getLocType()
            : LocTypeEnum.UNKNOWN;

        setResult(EciPosition.this.getLocPosition(locType, inAdapter.getLocId(), inAdapter.getLocSlot(), _basicLengthEnum, inOrientation));
      }
    });
    return (LocPosition) pt.getResult();
  }

  public EciPosType getEciPosType() {
    return _eciPosType;
  }

  public EciCraneTrolleyType getQcTrolley() {
    return _qcTrolley;
  }

  @NotNull
  public SpreaderOrientation getQcSpreaderOrientation() {
    return _qcSpreaderOrientation;
  }

  @NotNull
  public CarryPositionEnum getCarryPositionOnItv() {
    return _carryPositionOnItv;
  }

  @NotNull
  public DoorDirectionEnum getDoorDirection() {
    return _doorDirection;
  }

  /**
   * @return the door direction of the container on the ITV, the partner of {@link #getCarryPositionOnItv()}; the same
   * as {@link #getDoorDirection()}
   */
  @NotNull
  public DoorDirectionEnum getDoorDirectionOnItv() {
    return _doorDirection;
  }

  /**
   * The short name is cached lazily from the CHE whose short name matches the stripped slot. When
   * no CHE is found the field stays null, so the lookup is repeated on each later call.
   */
  @Nullable
  public String getCheShortName() {
    if (_cheShortName == null) {
      Che che = findRepresentativeChe();
      _cheShortName = che != null ? che.getCheShortName() : null;
    }
    return _cheShortName;
  }

  /**
   * A lookup that finds no CHE caches UNKN, so unlike the short name, this lookup runs at most
   * once per instance.
   */
  @NotNull
  public CheKindEnum getCheKindEnum() {
    if (_cheKindEnum == null) {
      Che che = findRepresentativeChe();
      _cheKindEnum = che != null ? che.getCheKindEnum() : CheKindEnum.UNKN;
    }
    return _cheKindEnum;
  }

  public EquipBasicLengthEnum getBasicLengthEnum() {
    return _basicLengthEnum;
  }

  /**
   * The LocPosition slot can contain a sub-part after a '.'.  When looking for a CHE representing the location,
   * this function cuts the slot at the first '.' so the names of CHEs can be matched on.
   *
   * @return The stripped LocPosition slot, if possible, or the regular LocPosition slot.
   */
  @Nullable
  public String getStrippedLocSlot() {
    // For example, the slot "ABC.2" yields "ABC", and "ABC" with no dot is returned unchanged. A
    // null slot returns null.
    String posSlot = _locPosition.getPosSlot();
    if (posSlot != null) {
      return posSlot.indexOf('.') >= 0 ? posSlot.substring(0, posSlot.indexOf('.')) : posSlot;
    }
    return null;
  }

  /**
   * @return A CHE that is a matched representation of this location, or null if none is found or the yard is unknown
   */
  @Nullable
  public Che findRepresentativeChe() {
    // The stripped slot is used as the CHE short name and may be null. A user context without a
    // yard key returns null before any lookup.
    String cheShortName = getStrippedLocSlot();
    Serializable yardKey = ContextHelper.getYardKey(_userContext);
    if (yardKey == null) {
      return null;
    } else {
      return Che.findCheByShortName(cheShortName, Yard.hydrate(yardKey));
    }
  }

  /**
   * These two checks use the same type tests that getLocPositionForEciPos uses to decide whether a
   * position is resolved through the facility.
   */
  public boolean isTypeBinBacked() {
    return _eciPosType != null && _eciPosType.isBinBacked();
  }

  public boolean canDetermineOwnerBlockForType() {
    return _eciPosType != null && _eciPosType.canDetermineOwnerBlock();
  }

  /**
   * The bean is fetched by name on every call rather than held in a field, so static predicates
   * can use it without an instance.
   */
  @NotNull
  private static IArgoYardUtils getArgoYardUtils() {
    return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
  }

  /**
   * Unknown or null trolley, carry and door values are omitted, so only meaningful details appear.
   * When this runs from the constructor's trace log, _formattedPosition has not yet been assigned
   * and is shown as null.
   */
  @Override
  public String toString() {
    StringBuilder eciPosStr = new StringBuilder("EciPosition[");
    eciPosStr.append(_formattedPosition);

    eciPosStr.append(", EciPosType=").append(_eciPosType == null ? "null" : _eciPosType.name());

    eciPosStr.append(", LocPos=").append(_locPosition == null ? "null" : _locPosition.toString());

    if (_locPosition != null) {
      eciPosStr.append(" (orientation=").append(_locPosition.getPosOrientation()).append(")");
    }

    if (_qcTrolley != null && !EciCraneTrolleyType.UNKNOWN.equals(_qcTrolley)) {
      eciPosStr.append(", QcTrolley=").append(_qcTrolley.name());
    }

    if (_carryPositionOnItv != null && !CarryPositionEnum.UNKNOWN.equals(_carryPositionOnItv)) {
      eciPosStr.append(", CarryPosOnItv=").append(_carryPositionOnItv.getName());
    }

    if (_doorDirection != null && !DoorDirectionEnum.UNKNOWN.equals(_doorDirection)) {
      eciPosStr.append(", DoorDirOnItv=").append(_doorDirection.getName());
    }

    return eciPosStr.append("]").toString();
  }

  private static final long serialVersionUID = -8670166879138917557L;

  private static final Logger LOGGER = Logger.getLogger(EciPosition.class);

  @NotNull
  private final UserContext _userContext;

  @NotNull
  private final String _formattedPosition;
  @NotNull
  private final LocPosition _locPosition;

  @NotNull
  private final EciPosType _eciPosType;
  @NotNull
  private final EciCraneTrolleyType _qcTrolley;
  @NotNull
  private final SpreaderOrientation _qcSpreaderOrientation;
  @NotNull
  private final CarryPositionEnum _carryPositionOnItv;
  @NotNull
  private final DoorDirectionEnum _doorDirection;

  @NotNull
  private final EquipBasicLengthEnum _basicLengthEnum;
  /**
   * These two fields are not final, because the getters fill them on first use from a
   * representative CHE.
   */
  @Nullable
  private String _cheShortName;

  @Nullable
  private CheKindEnum _cheKindEnum;
}
