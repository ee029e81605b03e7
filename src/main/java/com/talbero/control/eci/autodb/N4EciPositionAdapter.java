package com.talbero.control.eci.autodb;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciPositionLengthValidator;
import com.talbero.control.eci.api.IN4EciPositionAdapterDelegate;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Determines an applicable AutoDb position string for a given N4 location, logically positioned at a terminal with (optional) UC
 * equipment.
 * </p>
 *
 * @see com.talbero.control.eci.api.IN4PositionAdapter#getPosition()
 */
@Deprecated
public class N4EciPositionAdapter implements IN4PositionAdapter {

  /**
   * Joins components and returns a single string with '.' separators<p/>
   * <p>
   * NOTE: the implementation of this method relies on {@link StringUtils#join(Object[], char, int, int)}.
   * </p>
   * <p>
   * Only the components preceding the first null are joined; in case the null is at index 0 the returned value is empty.
   * </p>
   *
   * @param inComponents the array of components to join
   * @return the join result of the variable arguments based on '.' character
   */
  @NotNull
  public static String joinComponents(@NotNull String... inComponents) {
    boolean isNullComponentFound = false;
    // index of the first null component, or the length if there is none
    int finalIndex = 0;
    for (String component : inComponents) {
      if (component == null) {
        isNullComponentFound = true;
        LOGGER.error(String.format("null component found at(%s) in(%s)", finalIndex, Arrays.asList(inComponents)));
        break;
      }
      finalIndex++;
    }

    // The Throwable is passed only to capture the caller's stack trace in the trace log; it is
    // never thrown.
    if (isNullComponentFound && LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("null component found at(%s) in(%s)", finalIndex, Arrays.asList(inComponents)), new Throwable(
          "null component found at(%s) in(%s)"));
    }

    // Joins elements from index 0 up to, but not including, finalIndex. For ("YARD", "A01", null,
    // "3") this gives "YARD.A01", and a null first component gives an empty string.
    return StringUtils.join(inComponents, '.', 0, finalIndex);
  }

  /**
   * Base constructor that accepts all known arguments
   *
   * @param inContext                    the user context
   * @param inLocPosition                the base N4 location tuple
   * @param inEquipBasicLengthEnum       the equipment length
   * @param inCheKindEnum                the MHE kind
   * @param inWorkInstructionGkey        the work instruction gkey
   * @param inN4EciPositionAdapterDelegate   the delegate
   */
  public N4EciPositionAdapter(
      @NotNull UserContext inContext,
      @NotNull LocPosition inLocPosition,
      @Nullable EquipBasicLengthEnum inEquipBasicLengthEnum,
      @Nullable CheKindEnum inCheKindEnum,
      @Nullable Serializable inWorkInstructionGkey,
      @Nullable IN4EciPositionAdapterDelegate inN4EciPositionAdapterDelegate
  ) {
    _userContext = inContext;
    _locPosition = inLocPosition;
    _binBasicLength = inEquipBasicLengthEnum;
    // A null CHE kind becomes UNKN, so the later getKey() and kind-set checks never see null.
    _cheKindEnum = (null == inCheKindEnum) ? CheKindEnum.UNKN : inCheKindEnum;
    _workInstructionGkey = inWorkInstructionGkey;
    _n4EciPositionAdapterDelegate = inN4EciPositionAdapterDelegate;
    _formattedPosition = null;

    IEciPositionLengthValidator eciPositionLengthValidator;
    // The length validator is optional; without the bean, positions are never rejected for
    // component length.
    if (PortalApplicationContext.containsBean("autodbPositionValidator")) {
      eciPositionLengthValidator = (IEciPositionLengthValidator) PortalApplicationContext.getBean("autodbPositionValidator");
    } else {
      eciPositionLengthValidator = null;
    }

    _eciPositionLengthValidator = eciPositionLengthValidator;

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("eciPositionLengthValidator: " + _eciPositionLengthValidator + ", equipBasicLengthEnum: " + _binBasicLength);
    }
  }

  /**
   * @return true when the conversion is not supported for this N4 location, false otherwise.
   * @see IN4PositionAdapter#isUnsupportedPosition()
   */
  @Override
  public boolean isUnsupportedPosition() {
    // _converted is set before convert() runs, so a conversion that throws is not attempted again:
    // the next call returns the flag and position the failed attempt left.
    if (!_converted) {
      _converted = true;
      convert();
    }
    return _isUnsupported;
  }

  /**
   * @return the AutoDb position string
   * @see IN4PositionAdapter#getPosition()
   */
  @Override
  public String getPosition() {
    if (!_converted) {
      _converted = true;
      convert();
    }
    return _formattedPosition;
  }

  @NotNull
  private static String joinAgvComponents(@NotNull String[] inComponents) {
    // NOTE: an AGV position uses only the first 2 components; fewer components are joined as they are
    if (inComponents.length < 2) {
      LOGGER.error(String.format("component length of AGV position(%s) is not 2 as expected", Arrays.asList(inComponents)));
      return joinComponents(inComponents);
    }

    return joinComponents(inComponents[0], inComponents[1]);
  }


  private void convert() {
    // don't measure the elapsed time if debug is disabled
    if (!LOGGER.isDebugEnabled()) {
      // Timing is measured only when debug is on. The finally block logs even when convert0
      // throws.
      convert0();
      return;
    }

    // NOTE: only used when debug is enabled
    long startParseTime = System.currentTimeMillis();
    try {
      convert0();
    } finally {
      long endParseTime = System.currentTimeMillis();
      LOGGER.debug(String.format("convert(%s => %s) elapsed(%s ms)", _locPosition, _formattedPosition, endParseTime - startParseTime));
    }
  }

  private void convert0() {
    // Use a MessageCollector to capture any errors so they can be reported back
    PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
    // Errors raised in the callback are gathered in the collector rather than thrown.
    // _isUnsupported is set before the throw so callers that catch it still see the position as
    // unsupported.
    MessageCollector mc = pt.invoke(getTransactionQueryPersistenceCallback());
    if (mc.hasError()) {
      // Default is false, and callers read this flag after catching the failure.
      _isUnsupported = true; // Need this to be true - default is false
      throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));
    }

    // validate the position using the validation logic provided via spring
    if (_eciPositionLengthValidator != null && !_isUnsupported) {
      String[] positionComponents;
      // The not-on-terminal value is validated as one component; splitting on '.' would make it
      // two.
      if ("OUT.NOT_ON_TERMINAL".equals(_formattedPosition)) {
        positionComponents = new String[] {"OUT.NOT_ON_TERMINAL"};
      } else {
        char separator = '.';
        // StringUtils.split merges adjacent separators and drops empty tokens, so the validator
        // never sees empty components.
        positionComponents = StringUtils.split(_formattedPosition, separator);
      }
      String validationComplaints = _eciPositionLengthValidator.getLengthValidationComplaints(positionComponents);
      if (validationComplaints != null) {
        _isUnsupported = true;
        throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, validationComplaints);
      }
    }
  }


  @NotNull
  private CarinaPersistenceCallback getTransactionQueryPersistenceCallback() {
    return new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        String formattedPosition = getFormattedPosition();
        // Any branch that cannot produce a format ends here as "<locType key>.<slot>" and is
        // flagged unsupported. A null slot leaves just the location type key.
        if (formattedPosition == null) {
          LOGGER.error(String.format("can't determine AutoDb format for(%s)", _locPosition.toString()));
          _formattedPosition = joinComponents(_locPosition.getPosLocType().getKey(), _locPosition.getPosSlot());
          _isUnsupported = true;
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("formatted position(%s)", formattedPosition));
          }
          _formattedPosition = formattedPosition;
          _isUnsupported = false;
        }
      }

      @Nullable
      private String getFormattedPosition() {
        WorkInstruction workInstruction;
        if (_workInstructionGkey == null) {
          workInstruction = null;
        } else {
          workInstruction =
              (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, _workInstructionGkey);
        }
        final String posLocId = _locPosition.getPosLocId();
        final String posSlot = _locPosition.getPosSlot();

        // Checked before every other case, so a not-on-terminal position never consults the work
        // instruction or the bin model.
        if (notOnTerminal()) {
          return "OUT.NOT_ON_TERMINAL";
        }

        if (_locPosition.isVesselPosition()) {
          // special format for vessel position
          if (posSlot == null) {
            return joinComponents("VESSEL", posLocId);
          }
          // A 6-character slot "123456" splits 2-2-2 into VESSEL.<id>.12.34.56, and a 7-character
          // slot "1234567" splits 3-2-2 into VESSEL.<id>.123.45.67. Other lengths keep the slot
          // whole.
          if (posSlot.length() == 6) {
            return joinComponents("VESSEL", posLocId, posSlot.substring(0, 2), posSlot.substring(2, 4), posSlot.substring(4, 6));
          } else if (posSlot.length() == 7) {
            return joinComponents("VESSEL", posLocId, posSlot.substring(0, 3), posSlot.substring(3, 5), posSlot.substring(5, 7));
          } else {
            LOGGER.error(String.format("unsupported vessel position(%s) for vessel(%s), supports 6 or 7 characters only", posSlot, posLocId));
            return joinComponents("VESSEL", posLocId, posSlot);
          }
        }

        // Carried loads take priority over the location itself. An active ITV assignment whose CHE
        // is not an AGV or auto truck returns null without checking the CHE assignment.
        if (workInstruction != null && workInstruction.isBeingCarried()) {
          WorkAssignment cheWorkassignment = workInstruction.getWiCheWorkAssignment();
          WorkAssignment itvWorkassignment = workInstruction.getWiItvWorkAssignment();
          if (itvWorkassignment != null && itvWorkassignment.hasSomeActiveStatus()) {
            if (itvWorkassignment.getWorkassignmentChe().isAgvOrAutoTruck()) {
              // the load is carried by an AGV or auto truck
              return joinComponents("AGV", itvWorkassignment.getWorkassignmentChe().getCheShortName());
            }
          } else if (cheWorkassignment != null && cheWorkassignment.hasSomeActiveStatus() && cheWorkassignment.getWorkassignmentChe().isAutomatedYardCrane()) {
            // the load is in the spreader of an automated yard crane
            return joinComponents("ASCSPREADER", cheWorkassignment.getWorkassignmentChe().getCheShortName());
          }
          return null;
        } else if (workInstruction != null && (WiMoveStageEnum.PUT_UNDERWAY.equals(workInstruction.getWiMoveStage()) || WiMoveStageEnum.FETCH_UNDERWAY.equals(workInstruction.getWiMoveStage()))) {
          WorkAssignment cheWorkassignment = workInstruction.getWiCheWorkAssignment();
          if (cheWorkassignment != null && cheWorkassignment.hasSomeActiveStatus() && CheKindEnum.QC.equals(cheWorkassignment.getWorkassignmentChe().getCheKindEnum())) {
            // the load is in the spreader of a quay crane
            return joinComponents("QCSPREADER", cheWorkassignment.getWorkassignmentChe().getCheShortName());
          }
          return null;
        }

        // In a Transfer Zone the associated CHE is used in the position
        if (isTransferZone()) {
          // A transfer zone that cannot be resolved falls through to the apron and yard rules
          // below.
          String autodbTzLocation = getFormattedAutoDbTzLocation();
          if (autodbTzLocation != null) {
            return autodbTzLocation;
          } else {
            LOGGER.warn(String.format("couldn't determine AutoDb TZ prefix for(%s); falling through to default logic", _locPosition));
          }
        }

        // always take the final decision based on the given N4 location
        if (_locPosition.isApron()) {
          // just return APRON related value
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("processing(%s) as APRON", describePosition()));
          }
          return "QCSTACK";
        } else if (_locPosition.isYardPosition()) {
          // use the location designations used on the terminal
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("processing(%s) as yard position", describePosition()));
          }
          // The ASC parking check comes before the parallel buffer check and uses the raw slot
          // unchanged.
          if (AutoDbPositionHelper.isAscParkingDesignator(_locPosition.getPosSlot())) {
            // Asc parking (actually, the positions) level designation
            return joinComponents("YARD", _locPosition.getPosSlot());
          } else if (isParallelBuffer()) {
            // e.g. PB.A02.C03
            return joinComponents("PB", posSlot);
          } else {
            // others: account for possible strad block split into 2
            return joinComponents("YARD", getYardComponentsAccountingForStradBlocks());
          }
        } else { // all other cases
          return null;
        }
      }
    };
  }

  /**
   * Returns the AutoDb equivalent of the Transfer Zone position, based on the prefix returned by the delegate
   *
   * @return the AutoDb position
   */
  @Nullable
  private String getFormattedAutoDbTzLocation() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("processing(%s) as TZ", describePosition()));
    }

    if (_n4EciPositionAdapterDelegate == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("no position adapter delegate registered; can't create AutoDb position for(%s)", _locPosition));
      }
      return null;
    }

    // retrieve the TZ prefix sub-context from the delegate
    String autodbTzPrefix = _n4EciPositionAdapterDelegate.getTransferZonePositionPrefix(_locPosition);
    if (autodbTzPrefix == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("position adapter delegate returned null; can't create AutoDb position for(%s)", _locPosition));
      }
      return null;
    }

    // TZ specific logic based on the prefix value
    String autodbTzSuffix;

    switch (autodbTzPrefix) {

      case "QCPLATFORM":
        autodbTzSuffix = getQcPlatformComponents();
        break;

      case "QCTP":
        autodbTzSuffix = getQcTpComponents();
        break;

      case "CLTP":
        autodbTzSuffix = getCheSpecificClTpComponents();
        break;

      case "WSTP":
        autodbTzSuffix = getCheSpecificWsTpComponents();
        break;

      case "LSTP":
        autodbTzSuffix = getCheSpecificLsTpComponents();
        break;

      case "WSRACK":
        autodbTzSuffix = getCheSpecificRackComponents();
        break;

      case "LSRACK":
        autodbTzSuffix = getCheSpecificRackComponents();
        break;

      case "X-RAY":
      case "MAINT":
      case "RECH":
        autodbTzSuffix = getXRayMaintRechComponents();
        break;

      case "CLRACK":
        autodbTzSuffix = getCheSpecificRackComponents();
        break;

      case "RCTP":
        autodbTzSuffix = getRailTpComponents();
        break;

      case "RCRACK":
        autodbTzSuffix = getRailTpRackComponents();
        break;

      default:
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("unsupported TZ prefix(%s) returned by delegate for(%s)", autodbTzPrefix, _locPosition));
        }
        return null;
    }

    // An empty or null suffix means the CHE kind or bin model gave nothing usable, so the whole TZ
    // format is abandoned. Otherwise the result is "<prefix>.<suffix>".
    if (autodbTzSuffix == null || autodbTzSuffix.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("unsupported TZ prefix(%s) returned by delegate che kind type for(%s)", autodbTzPrefix, _cheKindEnum.getKey()));
      }
      return null;
    }

    return joinComponents(autodbTzPrefix, autodbTzSuffix);
  }

  @NotNull
  private String getCheSpecificRackComponents() {
    // Only the first two components, block and column, are kept for AGV and auto truck kinds.
    // Other non-ASC kinds are logged but still get the full yard components.
    if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(_cheKindEnum)) { // NOTE: assuming non-null _cheKindEnum
      // return Lane and Slot
      return joinAgvComponents(getComponents().asArrayAccountingForStradBlocks());
    }

    if (!CheKindEnum.ASC.equals(_cheKindEnum)) {
      LOGGER.error(String.format("getCheSpecificRackComponents() expecting CheKind='%s', but found CheKind='%s'", CheKindEnum.ASC.getKey(), _cheKindEnum.getKey()));
    }

    return getYardComponentsAccountingForStradBlocks();
  }

  @NotNull
  private String getCheSpecificWsTpComponents() {
    String[] tpComponents = newTpComponentArrayForCheKind();
    N4PosComponents components = getComponents();
    tpComponents[0] = components.getBlockName();
    tpComponents[1] = components.getColumnNameBasedOnBlockType();

    // A length above 3 means the 4-slot array used for non-AGV kinds; AGV kinds get block and
    // column only.
    if (tpComponents.length > 3) {
      tpComponents[2] = components.getRowNameBasedOnBlockType();

      // tier based on the one reported
      tpComponents[3] = components.getTierName();
    }

    return joinComponents(tpComponents);
  }

  @NotNull
  private String getCheSpecificLsTpComponents() {
    String[] tpComponents = newTpComponentArrayForCheKind();
    N4PosComponents components = getComponents();
    tpComponents[0] = components.getBlockName();
    tpComponents[1] = components.getColumnNameBasedOnBlockType();

    if (tpComponents.length > 3) {
      tpComponents[2] = components.getRowNameBasedOnBlockType();

      // tier is fixed to 1
      tpComponents[3] = String.valueOf(1);
    }

    return joinComponents(tpComponents);
  }

  @NotNull
  private String[] newTpComponentArrayForCheKind() {
    // Returns 2 slots for AGV and auto truck kinds and 4 otherwise. Unexpected kinds are logged
    // with a stack trace but still get 4.
    if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(_cheKindEnum)) { // NOTE: assuming non-null _cheKindEnum
      // return the specific context components: Block and Lane
      return new String[2];
    }

    if (!CheKindEnum.ASC.equals(_cheKindEnum)) {
      String complaint = String.format("newTpComponentArrayForCheKind() expecting CheKind='%s', but found CheKind='%s'", CheKindEnum.ASC.getKey(), _cheKindEnum.getKey());
      LOGGER.error(complaint, new Throwable(complaint));
    }

    return new String[4];
  }

  /**
   * Position sequence:
   * block - lane
   *
   * @return the transfer point rail tp position components
   */
  @NotNull
  private String getRailTpComponents() {
    N4PosComponents components = getComponents();
    return joinComponents(components.getBlockName(), components.getColumnNameBasedOnBlockType());
  }

  /**
   * Position sequence:
   * block - lane
   *
   * @return the transfer point rail rack position components
   */
  @NotNull
  private String getRailTpRackComponents() {
    N4PosComponents components = getComponents();
    return joinComponents(components.getBlockName(), components.getColumnNameBasedOnBlockType());
  }


  @NotNull
  private String getCheSpecificClTpComponents() {
    String[] tpComponents;

    if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(_cheKindEnum)) { // NOTE: assuming non-null _cheKindEnum
      // AGV and auto truck kinds get block, row and column; yard cranes also get a fixed tier of
      // 1. Other kinds are logged and treated as yard cranes.
      tpComponents = new String[3];
    } else {
      if (!Che.isYardCrane(_cheKindEnum)) {
        LOGGER.error(String.format("getCheSpecificClTpComponents() expecting CheKind='%s'/'%s'/'%s', but found CheKind='%s'", CheKindEnum.ASC.getKey(), CheKindEnum.RTG.getKey(), CheKindEnum.RMG.getKey(), _cheKindEnum.getKey()));
      }
      tpComponents = new String[4];
    }

    N4PosComponents components = getClTpComponents();
    tpComponents[0] = components.getBlockName();
    tpComponents[1] = components.getRowName();
    tpComponents[2] = components.getColumnName();

    if (tpComponents.length > 3) { // yard crane
      tpComponents[3] = String.valueOf("1");
    }

    return joinComponents(tpComponents);
  }

  @NotNull
  private N4PosComponents getClTpComponents() {
    if (_isUnsupported) {
      return new N4PosComponents(_locPosition.getPosSlot());
    }

    // Only 20 and 40 foot lengths are accepted here; a null or other length throws. The
    // unsupported check above runs first, so it is not reached once the position is unsupported.
    if (!EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && !EquipBasicLengthEnum.BASIC40.equals(_binBasicLength)) {
      throw BizFailure.create("Unexpected EquipBasicLengthEnum: " + _binBasicLength);
    }

    if (LocTypeEnum.YARD.equals(_locPosition.getPosLocType()) || _locPosition.isTruckPositionInExchangeLane()) {
      AbstractBin bin = _locPosition.getPosBin();
      if (bin == null) {
        LOGGER.debug("posBin is null for Slot: " + _locPosition.getPosSlot());
        return new N4PosComponents(_locPosition.getPosSlot());
      }
      // Level 2 is taken as the block level of the bin hierarchy.
      AbstractBin blockBin = bin.findAncestorBinAtLevel(2L); // ancestor at block level
      if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {

        final HibernateApi hibernateApi = HibernateApi.getInstance();

        final AbstractYardBlock ayBlock = (AbstractYardBlock) hibernateApi.downcast(blockBin, AbstractYardBlock.class);
        if (ayBlock == null) {
          LOGGER.debug("yardBlock is null for Slot: " + _locPosition.getPosSlot());
          return new N4PosComponents(_locPosition.getPosSlot());
        }

        // The stack's parent bin is treated as its section.
        final YardSection yardSection = (YardSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
        if (yardSection == null) {
          LOGGER.debug("yardSection is null for Slot: " + _locPosition.getPosSlot());
          return new N4PosComponents(_locPosition.getPosSlot());
        }

        final AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin, YardStack.class);
        if (yardStack == null) {
          LOGGER.debug("yardStack is null for Slot: " + _locPosition.getPosSlot());
          return new N4PosComponents(_locPosition.getPosSlot());
        }

        String slotName = null;
        String lane = null;

        // Combinations not matched below, such as a 20-foot move with an unknown CHE kind, leave
        // lane and slot null and fall through to slot-only components.
        if (EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && Che.AGV_AUTOTRUCK_CHE_KINDS.contains(_cheKindEnum)) {
          if (ayBlock.isStraddleBlock()) {

            SectionLengthsAllowedEnum lengthsAllowedEnum = yardSection.getAcnsnLengthsAllowed();
            if (lengthsAllowedEnum == null) {
              LOGGER.debug("sectionLengthsAllowedEnum is null for Slot: " + _locPosition.getPosSlot());
              return new N4PosComponents(_locPosition.getPosSlot());
            }

            if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) || SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) || SectionLengthsAllowedEnum.ANY.equals(lengthsAllowedEnum)) {
              long slotIndex = yardStack.getAstColIndex();
              lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
              // Parity rule for 20-foot AGV moves in a straddle block: EVEN with an even column
              // index, ODD with an odd one, or ANY, keep the stack's own STANDARD column name. The
              // two mismatched cases take the paired stack's ALTERNATE name instead. Any other
              // lengths-allowed value leaves both lane and slot null, which ends in slot-only
              // components.
              if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) && (slotIndex % 2 == 0)
                  || SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) && (slotIndex % 2 == 1)
                  || SectionLengthsAllowedEnum.ANY.equals(lengthsAllowedEnum)) {
                slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);
              } // else null
              if (SectionLengthsAllowedEnum.EVEN.equals(lengthsAllowedEnum) && (slotIndex % 2 == 1)
                  || SectionLengthsAllowedEnum.ODD.equals(lengthsAllowedEnum) && (slotIndex % 2 == 0)) {
                slotName = getPairedStackAbnNameForBlock(blockBin, yardSection, slotIndex);
              } // else null
            } // else null

          } else { //non-strad block
            slotName = yardStack.getColumnName(BinNameTypeEnum.ALTERNATE);
            lane = yardSection.getRowName(BinNameTypeEnum.ALTERNATE);
          }
        } else if (EquipBasicLengthEnum.BASIC20.equals(_binBasicLength) && Che.isYardCrane(_cheKindEnum)) {
          slotName = yardStack.getColumnName(BinNameTypeEnum.STANDARD);
          lane = yardSection.getRowName(BinNameTypeEnum.STANDARD);
        } else if (EquipBasicLengthEnum.BASIC40.equals(_binBasicLength)) {
          slotName = yardStack.getColumnName(BinNameTypeEnum.ALTERNATE);
          lane = yardSection.getRowName(BinNameTypeEnum.ALTERNATE);
        }

        // If either one(lane, slot) not null, return the N4PosComponents object
        if (lane != null || slotName != null) {
          // Lane and slot are stored in opposite slots for straddle and non-straddle blocks. The
          // CLTP output, built from the raw row and column, comes out as block.lane.slot for a
          // straddle block and block.slot.lane otherwise.
          if (ayBlock.isStraddleBlock()) {
            LOGGER.trace("returning ClTpComponents for StraddleBlock: " + ayBlock.getAbnName());
            return new N4PosComponents(_locPosition.getPosSlot(), ayBlock, ayBlock.getAbnName(), lane, slotName, null);
          }
          LOGGER.trace("returning ClTpComponents for Non-StraddleBlock: " + ayBlock.getAbnName());
          return new N4PosComponents(_locPosition.getPosSlot(), ayBlock, ayBlock.getAbnName(), slotName, lane, null);
        }
      } else {
        LOGGER.debug("blockBin is either null or not an instance of AbstractYardBlock for Slot: " + _locPosition.getPosSlot());
      }
    } else {
      // NOTE: non yard positions are expected here, hence not logging it.
      return new N4PosComponents(_locPosition.getPosSlot());
    }

    return new N4PosComponents(_locPosition.getPosSlot());
  }

  @Nullable
  private static String getPairedStackAbnNameForBlock(@Nullable final AbstractBin inBlockBin, @Nullable final YardSection inSection, final long inIndex) {
    if (inBlockBin != null && inSection != null) {
      Boolean extendAscending = (Boolean) inBlockBin.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);
      // The block must carry the extend-ascending flag; without it the pairing direction is
      // unknown and this throws.
      if (extendAscending == null) {
        throw BizFailure.create("Unexpected STKBLK40S_EXTEND_ASCENDING for block("+inBlockBin.getAbnGkey() + ") " + inBlockBin.getAbnName());
      }

      YardStack stack;
      if (extendAscending) {
        // With ascending extension, index 3 pairs with index 2; without it, index 3 pairs with
        // index 4. A missing paired stack gives null, not an error.
        // Indexes below 2 are rejected before looking up the neighbour at inIndex - 1.
        if (inIndex < 2) {
          throw BizFailure.create("Unexpected index number:" + inIndex);
        }
        stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex - 1);
      } else {
        stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inIndex + 1);
      }
      if (stack == null) {
        // not an exception, just return null
        return null;
      }
      return stack.getColumnName(BinNameTypeEnum.ALTERNATE);
    }
    return null;
  }

  @Nullable
  private String getQcTpComponents() {
    final N4PosComponents components = getComponents();
    final AbstractYardBlock yardBlock = components.getYardBlock();
    if (yardBlock == null) {
      return null;
    }
    final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    final Che qc = yardUtils.getOwnerCheOfQuayCraneBin(yardBlock);
    if (qc == null) {
      return null;
    }
    String colName = components.getColumnNameBasedOnBlockType();
    // Without a column name the suffix is just the quay crane short name.
    if (!StringUtils.isEmpty(colName)) {
      return joinComponents(qc.getCheShortName(), colName);
    }

    return qc.getCheShortName();
  }

  @NotNull
  private String getQcPlatformComponents() {
    N4PosComponents components = getComponents();
    AbstractYardBlock yardBlock = components.getYardBlock();
    final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");

    // These asserts are checked only when assertions are enabled; otherwise a null block or crane
    // is passed on.
    assert yardBlock != null;
    Che qc = yardUtils.getOwnerCheOfQuayCraneBin(yardBlock);
    assert qc != null;
    String autodbColName;
    String colName = components.getColumnNameBasedOnBlockType();
      // Single-letter side columns are widened: L becomes LS and W becomes WS. Any other column
      // name is kept unchanged.
      if ("L".equals(colName)) {
          autodbColName = "LS";
      } else if ("W".equals(colName)) {
          autodbColName = "WS";
      } else {
          autodbColName = colName;
      }
    return joinComponents(qc.getCheShortName(), autodbColName, components.getRowNameBasedOnBlockType());
  }

  @NotNull
  private String getYardComponentsAccountingForStradBlocks() {

    return joinComponents(getComponents().asArrayAccountingForStradBlocks());
  }

  @NotNull
  private N4PosComponents getComponents() {
    if (_isUnsupported) {
      return new N4PosComponents(_locPosition.getPosSlot());
    }

    if (LocTypeEnum.YARD.equals(_locPosition.getPosLocType()) || _locPosition.isTruckPositionInExchangeLane()) {
      AbstractBin bin = _locPosition.getPosBin();
      if (bin == null) {
        return new N4PosComponents(_locPosition.getPosSlot());
      }
      AbstractBin blockBin = bin.findAncestorBinAtLevel(2L); // ancestor at block level
      if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
        final HibernateApi hibernateApi = HibernateApi.getInstance();

        final AbstractYardBlock ayblock = (AbstractYardBlock) hibernateApi.downcast(blockBin,AbstractYardBlock.class);
        String blockName = ayblock.getAbnName();

        String rowName = null;
        String columnName = null;
        String tierName = null;
        String schemeString = ayblock.getAyblkLabelSchemeHost();
        if (ayblock.isLogicalBlock()) {
          LOGGER.warn("not parsing " + _locPosition.getPosSlot() + ", " + ayblock.getAbnName() + " is a logical block");
        } else if (schemeString == null) {
          LOGGER.warn("unable to parse " + _locPosition.getPosSlot() + ", block " + ayblock.getAbnName() + " has no label scheme");
        } else {
          // use the bin model names when the length is known and the bin is a yard stack, otherwise parse the slot via the label scheme
          if (_binBasicLength != null && AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
            BinNameTypeEnum binNameTypeEnum = findBinNameTypeEnum();
            // Holds because _binBasicLength is checked non-null on the line above.
            assert binNameTypeEnum != null;

            final AbstractSection yardSection = (AbstractSection) hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
            rowName = yardSection.getRowName( binNameTypeEnum );

            final AbstractStack yardStack = (AbstractStack) hibernateApi.downcast(bin, YardStack.class);
            columnName = yardStack.getColumnName( binNameTypeEnum );

            // A tier of 0 or less is replaced by the block's minimum tier before naming.
            Long tierLong = _locPosition.getPosTier().longValue() > 0L ? _locPosition.getPosTier().longValue() : ayblock.getMinTier();
            tierName = ayblock.getTierName( tierLong );

          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("null _binBasicLength(%s) or not YardStack(%s)", _binBasicLength, bin));
            }

            PositionLabelScheme format = new PositionLabelScheme(schemeString);
            rowName = format.getRowStringFromSlotString( _locPosition.getPosSlot() );
            columnName = format.getColumnStringFromSlotString( _locPosition.getPosSlot() );

            Long tierLong = _locPosition.getPosTier().longValue() > 0L ? _locPosition.getPosTier().longValue() : ayblock.getMinTier();
            tierName = ayblock.getTierName( tierLong );
          }
        }

        return new N4PosComponents(_locPosition.getPosSlot(), ayblock, blockName, rowName, columnName, tierName);
      }
    }

    return new N4PosComponents(_locPosition.getPosSlot());
  }

  @Nullable
  private BinNameTypeEnum findBinNameTypeEnum() {
    if (null != _binBasicLength){
      // 20-foot uses STANDARD names; 40-foot and any other non-null length use ALTERNATE.
      return _binBasicLength.equals(EquipBasicLengthEnum.BASIC20) ? BinNameTypeEnum.STANDARD : BinNameTypeEnum.ALTERNATE;
    } else {
      return null;
    }
  }

  private boolean isTransferZone() {
    // Truck positions in an exchange lane count too, so they can be transfer zones.
    // isParallelBuffer below accepts only YARD positions.
    if (LocTypeEnum.YARD.equals(_locPosition.getPosLocType()) || _locPosition.isTruckPositionInExchangeLane()) {
      AbstractBin bin = _locPosition.getPosBin();
      if (bin == null) {
        return false;
      }

      final AbstractBlock block = BinModelHelper.getBlockFromModelBin(bin);
      if (block == null) {
        return false;
      }

      final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
      if (yardUtils == null) {
        return false;
      }

      return yardUtils.isBlockTransferZone(block);
    }

    return false;
  }

  private boolean isParallelBuffer() {
    if (!LocTypeEnum.YARD.equals(_locPosition.getPosLocType())) {
      return false;
    }

    AbstractBin bin = _locPosition.getPosBin();
    if (bin == null) {
      return false;
    }

    final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    if (yardUtils == null) {
      return false;
    }

    return yardUtils.isBinWithinBlockOfParallelBuffers(bin);
  }

  private boolean notOnTerminal() {
    return "OUT.NOT_ON_TERMINAL".equals(_locPosition.getPosName());
  }

  @NotNull
  private String getXRayMaintRechComponents() {
    N4PosComponents components = getComponents();
    return joinComponents(components.getBlockName(), components.getColumnNameBasedOnBlockType());
  }

  /**
   * Creates a descriptor string for this position
   */
  private String describePosition() {
    // Used only for debug logging; _formattedPosition is still null until the callback assigns it.
    return "WIGkey: [" + _workInstructionGkey + "] locPos: [" + _locPosition + "] formattedPos: [" + _formattedPosition + "]";
  }

  /**
   * Small container class to hold N4 location related components.
   * <p/>
   * The instance holds the original name and the derived component names
   */
  private static class N4PosComponents {

    /**
     * Base constructor
     *
     * @param inUnparsedPos   the original name of the position
     * @param inYardBlock     the associated {@link AbstractYardBlock yardBlock}
     * @param inBlockName     the block name
     * @param inRowName       the row string name
     * @param inColumnName    the column string name
     * @param inTierName      the tier string name
     */
    private N4PosComponents(
        @Nullable String inUnparsedPos,
        @Nullable AbstractYardBlock inYardBlock,
        @Nullable String inBlockName,
        @Nullable String inRowName,
        @Nullable String inColumnName,
        @Nullable String inTierName) {
      _unparsedPos = inUnparsedPos;
      _yardBlock = inYardBlock;
      _blockName = inBlockName;
      _rowName = inRowName;
      _columnName = inColumnName;
      _tierName = inTierName;
    }

    /**
     * Constructor for case where the string name is the only data available, like location types which are not Yard.
     *
     * @param inUnparsedPos   the original name of the position
     */
    private N4PosComponents(@Nullable String inUnparsedPos) {
      this(inUnparsedPos, null, null, null, null, null);
    }

    /**
     * @return the preconfigured block name of the underlying component
     */
    @Nullable
    private String getBlockName() {
      return _blockName;
    }

    /**
     * @return the tier name defined by the underlying component
     */
    @Nullable
    private String getTierName() {
      return _tierName;
    }

    /**
     * @return the _columnName or _rowName depends on whether the block holding the relevant AbstractBin<p/>
     * <br>
     * In case the parent block is a strad, then the row has to be returned
     */
    @Nullable
    private String getColumnNameBasedOnBlockType() {
      // Requires a yard block; components built from the slot alone have none.
      assert _yardBlock != null;
      if (_yardBlock.isStraddleBlock()) {
        return _rowName;
      }
      return _columnName;
    }

    /**
     * @return the _rowName or _columnName depends on whether the block holding the relevant AbstractBin<p/>
     * <br>
     * In case the parent block is a strad, then the column has to be returned
     */
    @Nullable
    public String getRowNameBasedOnBlockType() {
      assert _yardBlock != null;
      if (_yardBlock.isStraddleBlock()) {
        return _columnName;
      }
      return _rowName;
    }

    /**
     * Returns the components as an array, where the elementAt<p/>
     * <br/>
     * - <i>zero</i> holds _blockName<p/>
     * - <i>one</i> holds the column name based on block type<p/>
     * - <i>two</i> holds the row name based on block type<p/>
     * - <i>three</i> holds _tierName<p/>
     * Trailing missing components are omitted; an empty array is returned without a block name.
     *
     * @return the N4PosComponents components as array and it makes the case of a strad block
     */
    @NotNull
    public String[] asArrayAccountingForStradBlocks() {
      if (this._blockName == null) {
        // can't move further without block name
        LOGGER.error("asArrayAccountingForStradBlocks has empty array");
        return new String[0];
      }

      // NOTE: column and tier might be missing
      if (_columnName == null && _rowName == null && _tierName == null) {
        // just return the block name
        return new String[] {_blockName};
      } else {
        // swap row and column based on strad block status
        String fixedRowName = getRowNameBasedOnBlockType();
        String fixedColName = getColumnNameBasedOnBlockType();

        // If the column is null but the tier is set, the array still holds that null.
        // joinComponents then stops at it, so only the block name survives.
        if (fixedColName == null && _tierName == null) {
          return new String[] {_blockName, fixedRowName};
        } else if (_tierName == null) {
          return new String[] {_blockName, fixedColName, fixedRowName};
        } else {
          // Non-straddle example: block A, row 02, column 05, tier 3 gives {A, 05, 02, 3}, joined
          // as "A.05.02.3". A straddle block swaps 05 and 02.
          return new String[] {_blockName, fixedColName, fixedRowName, _tierName};
        }
      }
    }

    @Nullable
    public String getUnparsedPos() {
      return _unparsedPos;
    }

    @Nullable
    public String getRowName() {
      return _rowName;
    }

    @Nullable
    public String getColumnName() {
      return _columnName;
    }

    @Nullable
    public AbstractYardBlock getYardBlock() {
      return _yardBlock;
    }

    @Nullable
    private final String _unparsedPos;
    @Nullable
    private final AbstractYardBlock _yardBlock;

    @Nullable
    private final String _blockName;
    @Nullable
    private final String _rowName;
    @Nullable
    private final String _columnName;
    @Nullable
    private final String _tierName;
  }

  private static final Logger LOGGER = Logger.getLogger(N4EciPositionAdapter.class);

  private final IEciPositionLengthValidator _eciPositionLengthValidator;

  private final UserContext _userContext;

  private final LocPosition _locPosition;
  private final Serializable _workInstructionGkey;

  private final EquipBasicLengthEnum _binBasicLength;

  private final CheKindEnum _cheKindEnum;

  private final IN4EciPositionAdapterDelegate _n4EciPositionAdapterDelegate;

  /**
   * Null until the first conversion. The two flags default to false until convert() sets them.
   */
  private String _formattedPosition;
  private boolean _converted;
  private boolean _isUnsupported;
}
