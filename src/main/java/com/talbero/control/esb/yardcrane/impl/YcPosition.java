/*
 * Converts between yard slot strings and yard-crane positions made of bay type, block, row, column
 * and tier. create resolves the slot inside a persistence transaction to a yard bin and its
 * transfer-zone association, then fills the fields by move stage, work assignment status and block
 * kind. toNavisLocSlot goes the other way, building a slot string from the block's label scheme.
 * createLocPositionFromSlotString resolves a slot string straight to a LocPosition. Each callback
 * hands its result back through setResult and getResult, or through lists it captures.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.DoubleValue;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YcPosition
		implements IYcPosition {
  /**
   * Every field starts at "0", and the bay type starts at RMG's code, so anything create cannot
   * resolve reads as "0" or RMG. The setters accept null, so any field may later hold null.
   */
  private String _bayType = DEFAULT_YC_BAY_TYPE.getBayType();
  private String _block = DEFAULT_VALUE;
  private String _row = DEFAULT_VALUE;
  private String _col = DEFAULT_VALUE;
  private String _tier = DEFAULT_VALUE;

  public String getBlock() {
    return _block;
  }

  public String getBayType() {
    return _bayType;
  }

  @Nullable
  public YcBayType getBayTypeEnum() {
    // Looks up the enum from the stored code and yields null when no constant matches.
    return YcBayType.get(_bayType);
  }

  public String getRow() {
    return _row;
  }

  public String getCol() {
    return _col;
  }

  public String getTier() {
    return _tier;
  }

  public void setBlock(@Nullable String inBlock) {
    _block = inBlock;
  }

  public void setBayType(@Nullable String inBayType) {
    this._bayType = inBayType;
  }

  public void setRow(@Nullable String inRow) {
    _row = inRow;
  }

  public void setCol(@Nullable String inCol) {
    _col = inCol;
  }

  public void setTier(@Nullable String inTier) {
    _tier = inTier;
  }

  /**
   * Compares all five fields with null-safe checks, and two nulls count as equal. getClass rather
   * than instanceof keeps a subclass instance from ever equalling a YcPosition.
   */
  @Override
  public boolean equals(Object inO) {
    if (this == inO) {
      return true;
    }
    if (inO == null || getClass() != inO.getClass()) {
      return false;
    }

    YcPosition o = (YcPosition)inO;

    if (_bayType != null ? !_bayType.equals(o.getBayType()) : o.getBayType() != null) {
      return false;
    }
    if (_block != null ? !_block.equals(o.getBlock()) : o.getBlock() != null) {
      return false;
    }
    if (_row != null ? !_row.equals(o.getRow()) : o.getRow() != null) {
      return false;
    }
    if (_col != null ? !_col.equals(o.getCol()) : o.getCol() != null) {
      return false;
    }
    if (_tier != null ? !_tier.equals(o.getTier()) : o.getTier() != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields as equals, in a different order, which is harmless because equal
    // objects still get equal hashes. A null field contributes 0.
    int result = _block != null ? _block.hashCode() : 0;
    result = 31 * result + (_row != null ? _row.hashCode() : 0);
    result = 31 * result + (_bayType != null ? _bayType.hashCode() : 0);
    result = 31 * result + (_col != null ? _col.hashCode() : 0);
    result = 31 * result + (_tier != null ? _tier.hashCode() : 0);

    return result;
  }

  /**
   * Create YcPosition based on the inputs.
   *
   * @param inN4Position Position of a unit in N4.
   * @param inBasicLength Unit's basic length.
   * @param inWiMoveStage Unit's move stage.
   * @param inWaStatus Unit's work assignment status.
   * @param inCtx User's context
   * @return YcPosition
   */
  @SuppressWarnings(value = {"NonBooleanMethodNameMayNotStartWithQuestion", "RawUseOfParameterizedType"})
  public static IYcPosition create(@NotNull String inN4Position,
                                   @NotNull EquipBasicLengthEnum inBasicLength,
                                   @Nullable WiMoveStageEnum inWiMoveStage,
                                   @Nullable final WaStatusEnum inWaStatus,
                                   @NotNull final UserContext inCtx) {

    // Only BASIC20 selects STANDARD bin names; every other basic length, for example a 40-foot
    // one, selects ALTERNATE. The choice then decides which row and column names the overload
    // below reads.
    BinNameTypeEnum binNameTypeEnum = BinNameTypeEnum.STANDARD;
    if (EquipBasicLengthEnum.BASIC20.equals(inBasicLength)) {
      binNameTypeEnum = BinNameTypeEnum.STANDARD;
    } else {
      binNameTypeEnum = BinNameTypeEnum.ALTERNATE;
    }

    return create(inN4Position, binNameTypeEnum, inWiMoveStage, inWaStatus, inCtx);
  }

  /**
   * Create YcPosition based on the inputs.
   *
   * @param inN4Position Position of a unit in N4.
   * @param inBinNameType Unit's binNameTypeEnum.
   * @param inWiMoveStage Unit's move stage.
   * @param inWaStatus Unit's work assignment status.
   * @param inCtx User's context
   * @return YcPosition
   */
  @SuppressWarnings(value = {"NonBooleanMethodNameMayNotStartWithQuestion", "RawUseOfParameterizedType"})
  public static IYcPosition create(@NotNull String inN4Position,
                                   @NotNull BinNameTypeEnum inBinNameType,
                                   @Nullable WiMoveStageEnum inWiMoveStage,
                                   @Nullable final WaStatusEnum inWaStatus,
                                   @NotNull final UserContext inCtx) {


    // The new instance keeps its defaults for any field the branches below do not set, and it is
    // returned as is when the slot cannot be placed.
    YcPosition ycPosition = new YcPosition();

    // One transaction resolves both the bin and its transfer-zone association; the bin may be
    // null.
    DoubleValue<AbstractBin, YcBayType> yardBinValue = getYardBinAndBayType(inN4Position, inCtx);
    final AbstractBin yardBin = yardBinValue.getFirst();

    // A slot with no transfer-zone association has a null bay type, which falls back to RMG.
    final YcBayType yardBinBayType = yardBinValue.getSecond() == null ? DEFAULT_YC_BAY_TYPE :
            yardBinValue.getSecond();
    final String yardBinBayTypeName = yardBinBayType.getName();

    // A unit whose carry is underway is treated as hanging on the spreader, unless its assignment
    // was aborted, rejected or pending rejection. A null status is not in the set, so it also
    // takes this branch. Only the block is reported, and row, column and tier are reset to "0".
    if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWiMoveStage) && !ABORTED_OR_REJECTED_WA_STATUS_SET.contains(inWaStatus)) {
      final AbstractBlock block = yardBin == null ? null : BinModelHelper.getBlockFromModelBin(yardBin);
      if (block != null) {
        ycPosition.setBlock(block.getBlockName());
      }
      ycPosition.setRow(DEFAULT_VALUE);
      ycPosition.setCol(DEFAULT_VALUE);
      ycPosition.setTier(DEFAULT_VALUE);
      ycPosition.setBayType(YcBayType.SPREADER.getBayType());
    } else {
      // A stack bin gives a full position, and the block kind decides how section and stack names
      // map to row and column.
      if (AbstractBin.isBinInstanceOf(yardBin, YardStack.class)) {
        YardStack yardStack = (YardStack)HibernateApi.getInstance().downcast(yardBin, YardStack.class);
        YardSection yardSection = (YardSection)HibernateApi.getInstance().downcast(yardStack.getAbnParentBin(), YardSection.class);
        final StackBlock block = yardStack.getOwningBlock();
        // With no owning block, the position is returned with every field still at its default.
        if (block == null) {
          return ycPosition;
        }
        block.getAyblkBlockType();
        final String blockName = block.getBlockName();

        ycPosition.setBlock(blockName);

        // The tier is read from the slot string itself, and an empty tier name leaves the default
        // "0".
        boolean tierFound = XpsYardModel.hasTier(inN4Position);
        if (tierFound) {
          String tier = XpsYardModel.getTierNameForSlot(inN4Position);
          if (!StringUtils.isEmpty(tier)) {
            ycPosition.setTier(tier);
          }
        }

        // Straddle blocks swap axes: the stack's column name becomes the row and the section's row
        // name becomes the column. toNavisLocSlot mirrors this when it swaps bay and cell.
        if (block.isStraddleBlock()) {
          ycPosition.setRow(yardStack.getColumnName(inBinNameType));
          ycPosition.setCol(yardSection.getRowName(inBinNameType));
          ycPosition.setBayType(yardBinBayTypeName);
        } else if (block.isWheeledBlock() || block.isTranstainerBlock()) {
          ycPosition.setRow(yardSection.getRowName(inBinNameType));
          ycPosition.setCol(yardStack.getColumnName(inBinNameType));
          if (!tierFound) {
            ycPosition.setTier(block.getTierName(0L)); // slot has no tier: use the block's name for tier 0
          }
          ycPosition.setBayType(yardBinBayTypeName);
        } else {
          ycPosition.setRow(yardSection.getRowName(inBinNameType));
          ycPosition.setCol(yardStack.getColumnName(inBinNameType));
          ycPosition.setBayType(DEFAULT_YC_BAY_TYPE.getBayType());
        }
      } else {
        // A bin that is not a stack can still yield a coarse position when it is protected: the
        // block, plus the row when the bin is a section. Otherwise every field stays at its
        // default.
        IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
        if (yardBin != null && yardUtils.isBinProtected(yardBin)) {
          AbstractBlock block = BinModelHelper.getBlockFromModelBin(yardBin);
          if (block != null) {
            ycPosition.setBlock(block.getBlockName());
            if (AbstractBin.isBinInstanceOf(yardBin, YardSection.class)) {
              YardSection sectionBin = (YardSection)HibernateApi.getInstance().downcast(yardBin, YardSection.class);
              // A section bin has no stack below it, so only the row can be filled.
              ycPosition.setRow(sectionBin.getRowName(inBinNameType)); //This is just the row or
              // section name
            } else {
              ycPosition.setRow(DEFAULT_VALUE);
            }

            ycPosition.setCol(DEFAULT_VALUE);
            ycPosition.setTier(DEFAULT_VALUE);
            ycPosition.setBayType(DEFAULT_YC_BAY_TYPE.getBayType());

            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format(">%s< is of a type YardBlock bin for %s",
                                         inN4Position,
                                         inBinNameType));
            }
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format(">%s< is not a type YardBlock bin for %s",
                                         inN4Position,
                                         inBinNameType));
            }
          }
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(">%s< is not a type YardStack bin for %s",
                                       inN4Position,
                                       inBinNameType));
          }
        }
      }
    }

    return ycPosition;
  }

  /**
   * Converts the bay type, stack block, bay, cell and tier values to N4's location position equivalent.  Returns a
   * string corresponding to the <code>LocPosition</code> which represents the specified location.
   *
   * @param inBayType Y-C position bay type.
   * @param inStackBlock stack block.
   * @param inBay Y-C position bay.
   * @param inCell Y-C position cell.
   * @param inTier Y-C position tier.
   * @param inCtx user context.
   * @return a string representing N4's <code>LocPosition</code> for this location.
   */
  @NotNull
  @SuppressWarnings(value = {"NonBooleanMethodNameMayNotStartWithQuestion", "RawUseOfParameterizedType"})
  public static String toNavisLocSlot(@Nullable String inBayType, @Nullable String inStackBlock,
                                  @Nullable String inBay, @Nullable String inCell,
                                  @Nullable String inTier,
                                  @NotNull final UserContext inCtx) {

    // Block, bay, cell and tier are normalized by getValidString, so null, blank or "?" become an
    // empty string.
    String n4Position = null;
    String blockName;
    final String yrdBlock = getValidString(inStackBlock);
    blockName = yrdBlock;
    // A missing block returns the empty string, not null and not the unknown marker.
    if (StringUtils.isBlank(blockName)) {
      return blockName;
    }

    // A spreader position is not a yard slot, so it answers "???" without opening a transaction.
    if (isSpreaderPosition(inBayType)) {
      return YARD_CRANE_UNKNOWN_POSITION;
    }

    // The slot string is built inside a transaction and passed back with setResult. Each early
    // exit in the callback sets "???" so the caller always gets a string back.
    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inCtx);
    persistenceTemplate.invoke(
            new CarinaPersistenceCallback() {
              protected void doInTransaction() {
                String result = null;
                Yard yard = Yard.hydrate(inCtx.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue()));
                AbstractBin yrdBinModel = yard.getYrdBinModel();
                if (yrdBinModel == null) {
                  LOGGER.error("Unable to get YardModel from EciAdapter userContext");
                  result = YARD_CRANE_UNKNOWN_POSITION;
                  setResult(result);
                  return;
                }
                final String bay = getValidString(inBay);
                final String cell = getValidString(inCell);
                final String tier = getValidString(inTier);

                // The yard model is looked up by block name, and an unknown block gives "???".
                YardBinModel yardBinModel = (YardBinModel)HibernateApi.getInstance().downcast(yrdBinModel, YardBinModel.class);
                AbstractYardBlock yardBlock = AbstractYardBlock.findAbstractYardBlock(yardBinModel, yrdBlock);

                if (yardBlock == null) {
                  result = YARD_CRANE_UNKNOWN_POSITION;
                  setResult(result);
                  return;
                }
                String labelScheme = yardBlock.getAyblkLabelUIFullPosition();
                LOGGER.debug("Label Schema: " + labelScheme);

                // When the block has no label scheme, the unknown marker "???" is the result.
                if (labelScheme != null) {
                  PositionLabelScheme positionLabelScheme = new PositionLabelScheme(labelScheme);

                  // Bay and cell are passed in swapped order for straddle blocks, which undoes the
                  // swap in create. For other blocks, bay fills the row slot and cell fills the
                  // column slot of the label scheme.
                  if (yardBlock.isStraddleBlock()) {
                    result = positionLabelScheme.getFormattedYardPosition(null, yrdBlock, cell, bay, null);
                  } else {
                    result = positionLabelScheme.getFormattedYardPosition(null, yrdBlock, bay, cell, null);
                  }
                  // The tier is added only when the label scheme has a 'T' and a tier was given.
                  // For example, a formatted result R with tier "3" becomes R + ".3".
                  if (labelScheme.contains(String.valueOf('T'))) {
                    if (!tier.isEmpty()) {
                      result = result + "." + tier;
                    }
                  }
                  LOGGER.debug("locSlot Result: " + result + ", for tier: " + tier);
                  setResult(result);
                } else {
                  setResult(YARD_CRANE_UNKNOWN_POSITION);
                }
              }
            }
    );
    n4Position = (String)persistenceTemplate.getResult();
    return n4Position;
  }

  /**
   * Maps null, blank and a lone "?" to "" and trims anything else. For example, " 12 " gives "12",
   * while " ? " stays "?" after trimming because the "?" check runs on the untrimmed value.
   */
  private static String getValidString(@Nullable String inStr) {
    return StringUtils.isBlank(inStr) || QUESTION_MARK.equals(inStr) ? StringUtils.EMPTY : inStr.trim();
  }

  /**
   * Trims the code before the lookup, so " SPREADER-code " matches as well; a null code is never a
   * spreader.
   */
  public static boolean isSpreaderPosition(@Nullable String inBayType) {
    return inBayType != null && YcBayType.SPREADER.equals(YcBayType.get(inBayType.trim()));
  }

  @Override
  public String toString() {
    return "YcPosition{" +
            "_bayType='" + _bayType + '\'' +
            ", _block='" + _block + '\'' +
            ", _row='" + _row + '\'' +
            ", _col='" + _col + '\'' +
            ", _tier='" + _tier + '\'' +
            '}';
  }

  /**
   * Private, so instances come only from the static create methods and always start from the field
   * defaults.
   */
  private YcPosition() {
    //instances are created through the static create methods
  }

  private static final YcBayType DEFAULT_YC_BAY_TYPE = YcBayType.RMG;
  private static final String POS_TYPE = "POS_TYPE";

  private static final String QUESTION_MARK = "?";
  /**
   * "???" marks a position that could not be resolved. It is also what getValidString strips, one
   * "?" at a time, only when the whole value is a single "?".
   */
  public static final String YARD_CRANE_UNKNOWN_POSITION = QUESTION_MARK + QUESTION_MARK + QUESTION_MARK;
  private static final String ERROR_MESSAGE_TEMPLATE = "cannot create N4 locPosition for slot name %s; reason(%s)";
  private static final String DEFAULT_VALUE = "0";
  /**
   * Assignment statuses for which a carry-underway unit is not reported as on the spreader.
   */
  private static final Collection<WaStatusEnum> ABORTED_OR_REJECTED_WA_STATUS_SET = ImmutableSet.of(WaStatusEnum.ABORTED,
                                                                                                     WaStatusEnum.REJECTED,
                                                                                                     WaStatusEnum.PENDING_REJECTION);

  private static final Logger LOGGER = Logger.getLogger(YcPosition.class);

  /**
   * Resolves the slot string to its bin in the yard model and maps the bin's transfer-zone
   * association to a bay type. Results leave the anonymous callback through final lists, because
   * it cannot assign outer locals. Each list receives at most one element. When the yard has no
   * bin model, both lists stay empty and the pair is (null, null).
   */
  @NotNull
  private static DoubleValue<AbstractBin, YcBayType> getYardBinAndBayType(@NotNull final String inSlotPosition, @NotNull final UserContext inUserContext) {


    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    final List<AbstractBin>tzSlotBinList = new ArrayList<>();
    final List<TZBlockAssociationEnum>tzBlockAssociationEnumList = new ArrayList<>();
    persistenceTemplate.invoke(
            new CarinaPersistenceCallback() {
              protected void doInTransaction() {
                Yard yard = Yard.hydrate(inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue()));
                // This check runs only when JVM assertions are enabled; otherwise a null yard
                // fails at the next call.
                assert yard != null;
                AbstractBin yrdBinModel = yard.getYrdBinModel();
                if (yrdBinModel == null) {
                  LOGGER.error("Unable to get YardModel from EciAdapter userContext");
                  return;
                }

                YardBinModel yardBinModel = (YardBinModel)HibernateApi.getInstance().downcast(yrdBinModel, YardBinModel.class);
                // The bin may be null for an unknown slot. It is still added, so the list then
                // holds a single null.
                AbstractBin tzSlotBin = yardBinModel.findDescendantBinFromInternalSlotString(inSlotPosition, BinContext.findBinContext("STOWAGE_CONTAINERS"));
                tzSlotBinList.add(tzSlotBin);

                TZBlockAssociationEnum tzBlockAssociationEnum = yardBinModel.getBinTZBlockAssociationEnum(tzSlotBin);
                tzBlockAssociationEnumList.add(tzBlockAssociationEnum);

              }
            }
    );

    AbstractBin yardBin = null;
    if(!tzSlotBinList.isEmpty()) {
      yardBin = tzSlotBinList.get(0);
    }

    YcBayType ycBayType = null;
    if(!tzBlockAssociationEnumList.isEmpty()) {
      TZBlockAssociationEnum tzBlockAssociationType = tzBlockAssociationEnumList.get(0);
      // NONE, null and any association not listed below all give a null bay type, which create
      // turns into RMG.
      if( tzBlockAssociationType == null || TZBlockAssociationEnum.NONE == tzBlockAssociationType) {
        ycBayType = null;
      } else if(TZBlockAssociationEnum.ROWHIGH.equals(tzBlockAssociationType)){
        ycBayType = YcBayType.HIGH_ROW;
      } else if(TZBlockAssociationEnum.ROWLOW.equals(tzBlockAssociationType)) {
        ycBayType = YcBayType.LOW_ROW;
      } else if(TZBlockAssociationEnum.COLHIGH.equals(tzBlockAssociationType)){
        ycBayType = YcBayType.HIGH_COL;
      } else if (TZBlockAssociationEnum.COLLOW.equals(tzBlockAssociationType)) {
        ycBayType = YcBayType.LOW_COL;
      }
    }

    // The pair is built with a raw constructor; the bin comes first and the bay type second,
    // matching getFirst and getSecond in create.
    return new DoubleValue(yardBin, ycBayType);
  }

  /**
   * Resolves a slot string to a yard LocPosition using the thread's yard and fixed creation
   * arguments. The result is null when the slot or the yard model cannot be found, or when the
   * transaction collected errors.
   */
  public static LocPosition createLocPositionFromSlotString(String inSlotPosition, @NotNull final UserContext inUserContext) {

    PersistenceTemplate persistenceTemplate = new PersistenceTemplatePropagationRequired(inUserContext);
    final List<AbstractBin>tzSlotBinList = new ArrayList<>();
    String locName = null;
    MessageCollector messageCollector = persistenceTemplate.invoke(
            new CarinaPersistenceCallback() {
              protected void doInTransaction() {
                String result = null;
                Yard yard = Yard.hydrate(inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue()));
                AbstractBin yrdBinModel = yard.getYrdBinModel();
                if (yrdBinModel == null) {
                  LOGGER.error("Unable to get YardModel from EciAdapter userContext");
                  return;
                }

                YardBinModel yardBinModel = (YardBinModel)HibernateApi.getInstance().downcast(yrdBinModel, YardBinModel.class);
                AbstractBin tzSlotBin = yardBinModel.findDescendantBinFromInternalSlotString(inSlotPosition, BinContext.findBinContext("STOWAGE_CONTAINERS"));
                LocPosition n4LocPos = null;
                // An unresolved slot only logs a warning and sets no result, so getResult later
                // yields null.
                if(tzSlotBin != null) {
                  n4LocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzSlotBin, "", EquipBasicLengthEnum.BASIC20, 0L);
                  setResult(n4LocPos);
                } else {
                  LOGGER.warn("Invalid Yard Position");
                }
              }
            }
    );

    // Errors recorded during the callback are logged, and they turn the result into null instead
    // of an exception for the caller.
    if (messageCollector.hasError()) {
      LOGGER.error(messageCollector.getMessages());
      return null;
    } else {
      return (LocPosition) persistenceTemplate.getResult();
    }

  }
}
