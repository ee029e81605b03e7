/*
 * Builds a snapshot of one unit for RAS planning from a position value object and the yard stack,
 * section, block and column that hold it, and exposes it through getters. A few setters let the
 * planning pass mark the unit as considered, stowed, FTD or in a temporarily blocked stack, and
 * record where it was stowed. The constructor first calls populateRasContainerProperties, which
 * copies fields out of the value object and loads the unit facility visit and discharge routing
 * point. It then stores the yard location and the rehandle list. Boolean attributes missing from
 * the value object become false, and all planning flags start false with no stowed position.
 */
package com.talbero.control.business.ras.model;

import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InvField;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RasUnit {
  /**
   * inRehanldeUfvs must not be null, because its size is read here. The list is stored as passed,
   * so later changes to it show through getRehanldeUfvs but not through the rehandle count. For
   * example, a list of three visits gives a count of 3.
   */
  public RasUnit(@NotNull ValueObject inPosVO, int inRasUnitColumnIndex, @NotNull YardStack inRasUnitStack,
                 @NotNull YardSection inRasUnitSection, @NotNull StackBlock inRasUnitBlock, boolean inRasUnitIsInTempBlockedStack,
                 List<UnitFacilityVisit> inRehanldeUfvs) {
    // Runs before the location fields are set; it only reads the value object and never touches
    // the stack, section or block.
    this.populateRasContainerProperties(inPosVO);
    _rasStowedPosition = null;
    _rasUnitStack = inRasUnitStack;
    _rasUnitSection = inRasUnitSection;
    _rasUnitColumnIndex = inRasUnitColumnIndex;
    _rasUnitBlock = inRasUnitBlock;
    _rasUnitIsInTempBlockedStack = inRasUnitIsInTempBlockedStack;
    _rehanldeUfvs = inRehanldeUfvs;
    // The count is taken once at construction and is not recomputed if the list later grows or
    // shrinks.
    _rasUnitRehandleCount = inRehanldeUfvs.size();
    // True only for TRANSFER_ZONE_WHEELED or WHEELED_HEAP blocks; every other block type,
    // including a null type, gives false.
    _rasUnitInChassisBin = (inRasUnitBlock.getAyblkBlockType() == YardBlockTypeEnum.TRANSFER_ZONE_WHEELED ||
        inRasUnitBlock.getAyblkBlockType() == YardBlockTypeEnum.WHEELED_HEAP);
  }

  @NotNull
  public Long getRasUfvGKey(){
    return _rasUfvGKey;    
  }

  @NotNull
  public UnitFacilityVisit getRasUfv() {
    return _rasUfv;    
  }
  
  @NotNull
  public String getRasUnitId(){
    return _rasUnitId;
  }
  
  /**
   * Reads the name from the stored section object on each call rather than from a cached value.
   */
  @NotNull
  public String getRasUnitSectionName() {
    return _rasUnitSection.getAbnName();
  }
  
  public String getRasUnitPod(){
    return _rasUnitPod;
  }
  
  public String getRasUnitDischCountry(){
    return _rasUnitDischCountry;
  }
  
  public String getRasUnitServiceCode(){
    return _rasUnitServiceCode;
  }
  
  public String getRasUnitSectionFactor(){
    return _rasUnitSectionFactor;
  }
  
  public String getRasUnitDestBlock(){
    return _rasUnitDestBlock;
  }
  
  /**
   * Never null after construction, because a missing weight in the value object is stored as 0.0.
   */
  public Double getRasUnitWeightKg(){
    return _rasUnitWeightKg;
  }
  
  public EquipBasicLengthEnum getRasUnitBasicLen(){
    return _rasUnitBasicLen;
  }
  
  public Long getRasUnitEqtypHeightMm(){
    return _rasUnitEqtypHeightMm;
  }
  
  @NotNull
  public StackBlock getRasUnitBlock(){
    return _rasUnitBlock;
  }
  
  public YardSection getRasUnitSection() {
    return _rasUnitSection;
  }

  @NotNull
  public YardStack getRasUnitStack(){
    return _rasUnitStack;
  }
  
  public int getRasUnitColumnIndex(){
    return _rasUnitColumnIndex;
  }

  /**
   * Defaults to 1 when the value object carries no tier.
   */
  public int getRasUnitPosTier(){
    return _rasUnitPosTier;
  }

  /**
   * Starts false and changes only through this setter.
   */
  public void setRasUnitIsFTD(boolean inRasUnitIsFTD){
    this._rasUnitIsFTD = inRasUnitIsFTD;
  }
  
  public boolean isRasUnitIsReefer(){
    return _rasUnitIsReefer;
  }
  
  public boolean isRasUnitAlreadyConsidered(){
    return _rasUnitAlreadyConsidered;
  }
  
  public boolean isRasUnitAlreadyStowed(){
    return _rasUnitAlreadyStowed;
  }
  
  public boolean isRasUnitIsPriority(){
    return _rasUnitIsPriority;
  }
  
  public boolean isRasUnitIsHazard(){
    return _rasUnitIsHazard;
  }
  
  public boolean isRasUnitIsOog(){
    return _rasUnitIsOog;
  }

  public boolean isRasUnitIsInYard(){
    return _rasUnitIsInYard;
  }
  
  public boolean isRasUnitIsStopped(){
    return _rasUnitIsStopped;
  }
  
  public boolean isRasUnitIsFTD(){
    return _rasUnitIsFTD;
  }
  
  public boolean isRasUnitIsBypassed(){
    return _rasUnitIsBypassed;
  }
    
  public boolean isRasExcludeFromHubAssignment(){
    return _rasExcludeFromHubAssignment;
  }
  
  public boolean isRasUnitIsInTempBlockedStack(){
    return _rasUnitIsInTempBlockedStack;
  }
  
  /**
   * Lets the caller update the blocked-stack flag that the constructor first took from its
   * argument.
   */
  public void setRasUnitIsInTempBlockedStack(boolean inRasUnitIsInTempBlockedStack){
    this._rasUnitIsInTempBlockedStack = inRasUnitIsInTempBlockedStack;
  }
  
  public boolean isRasUnitHasRailHold() {
    return _rasUnitHasRailHold;
  }

  public Long getRasUnitDwellDays() {
    return _rasUnitDwellDays;
  }
  
  public int getRasUnitRehandleCount(){
    return _rasUnitRehandleCount;
  }
  
  public boolean isRasUnitIsHiCube() {
    return _rasUnitIsHiCube;
  }
  
  public boolean isRasUnitIsTank() {
    return _rasUnitIsTank;
  }
  
  public List<UnitFacilityVisit> getRehanldeUfvs() {
      return _rehanldeUfvs;
  }
  
  public boolean isRasUnitInChassisBin(){
    return _rasUnitInChassisBin;
  }
    
  /**
   * Null until setRasStowedPosition is called, because the constructor clears it.
   */
  public RasPosition getRasStowedPosition() {
    return _rasStowedPosition;
  }

  public void setRasStowedPosition(RasPosition inRasStowedPosition){
    this._rasStowedPosition = inRasStowedPosition;
  }

  public void setRasUnitAlreadyConsidered(boolean inRasUnitAlreadyConsidered){
    this._rasUnitAlreadyConsidered = inRasUnitAlreadyConsidered;
  }

  public void setRasUnitAlreadyStowed(boolean inRasUnitAlreadyStowed){
    this._rasUnitAlreadyStowed = inRasUnitAlreadyStowed;
  }

  public boolean isUnitEmpty() {
    return _isUnitEmpty;
  }
  
  //------------------------------------------------------------------------------------------------------------------
  //private methods ----------------------------------------------------
  
  private void populateRasContainerProperties(@NotNull ValueObject inPosVO) {
    // The gkey is needed to load the facility visit. The asserts below only take effect when the
    // JVM runs with assertions enabled.
    _rasUfvGKey = inPosVO.getFieldLong(UnitField.UFV_GKEY);
    assert _rasUfvGKey != null;
    _rasUfv = UnitFacilityVisit.hydrate(_rasUfvGKey);
    assert _rasUfv != null;
    _rasUnitId = inPosVO.getFieldString(UnitField.UFV_UNIT_ID);
    _rasUnitGkey = inPosVO.getFieldLong(UnitField.UFV_UNIT_GKEY);
    Long posTier = inPosVO.getFieldLong(UnitField.UFV_POS_TIER);
    // The stored long is narrowed to int, and a missing tier counts as tier 1.
    _rasUnitPosTier = posTier == null ? 1 : (int)(posTier.longValue());
    // A missing location type makes the equals test false, so the unit then counts as not in the
    // yard.
    _rasUnitIsInYard = LocTypeEnum.YARD.equals((LocTypeEnum) inPosVO.getFieldValue(UnitField.UFV_POS_LOC_TYPE));
    _rasUnitDwellDays = (Long) inPosVO.getFieldValue(InventoryBizMetafield.UFV_DWELL_DAYS);
    // The POD field holds a key, not an id. It is loaded as a routing point to get the point id
    // and, if the point has a UN location, that location's country id. With no POD, or a POD
    // without a UN location, the country stays null.
    Serializable pointGkey = (Serializable) (inPosVO.getFieldValue(UnitField.UFV_POD));
    RoutingPoint unitPod = pointGkey == null ? null : RoutingPoint.hydrate(pointGkey);
    _rasUnitPod = unitPod == null ? null : unitPod.getPointId();
    _rasUnitDischCountry = unitPod != null && unitPod.getPointUnLoc() != null ? unitPod.getPointUnLoc().getUnlocCntry().getId() : null;
    _rasUnitServiceCode =  inPosVO.getFieldString(UnitField.UFV_INTENDED_OB_CVD_SERVICE_ID);
    Double weightValue = inPosVO.getFieldDouble(UnitField.UFV_GOODS_AND_CTR_WT_KG);
    // Unboxes the weight, or uses 0.0 when it is absent.
    _rasUnitWeightKg = weightValue != null ? weightValue.doubleValue() : 0.0;
    Boolean isReeferValue = (Boolean) inPosVO.getFieldValue(UnitField.UFV_REQUIRES_POWER);
    Boolean isHazardValue = (Boolean) inPosVO.getFieldValue(UnitField.UFV_IS_HAZARDS);
    _rasUnitIsReefer = isReeferValue != null ? isReeferValue.booleanValue() : false;
    _rasUnitIsHazard = isHazardValue != null ? isHazardValue.booleanValue() : false;
    Boolean isOogValue = (Boolean) inPosVO.getFieldValue(UnitField.UFV_IS_OOG);
    _rasUnitIsOog = isOogValue != null ? isOogValue.booleanValue() : false;
    _rasUnitBasicLen = (EquipBasicLengthEnum) inPosVO.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
    _rasUnitEqtypHeightMm = inPosVO.getFieldLong(UnitField.UFV_PRIMARY_EQ_HEIGHT_MM);

    EquipNominalHeightEnum eHgt = (EquipNominalHeightEnum) inPosVO.getFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_HEIGHT);
    // A unit is high cube when its nominal height is one of HC_HEIGHTS. A null height matches
    // nothing in that array, so it gives false.
    _rasUnitIsHiCube = Arrays.asList(HC_HEIGHTS).contains(eHgt);

    EquipIsoGroupEnum isoGroup = (EquipIsoGroupEnum) inPosVO.getFieldValue(UnitField.UNIT_EQ_ISO_GROUP);
    // Delegates to isEquipTypeTank, which also handles a null ISO group.
    _rasUnitIsTank = isEquipTypeTank(isoGroup);

    _rasUnitSectionFactor = inPosVO.getFieldString(InventoryField.UFV_SECTION_FACTOR);
    
    // Priority, stopped and rail hold each come from a nullable Boolean, with null read as false.
    Boolean isPriority = (Boolean) inPosVO.getFieldValue(InvField.UFV_IS_R_A_S_PRIORITY);
    _rasUnitIsPriority = isPriority != null ? isPriority.booleanValue() : false;
    
    Boolean isStopped = (Boolean) inPosVO.getFieldValue(InvField.UFV_IS_SPARCS_STOPPED);
    _rasUnitIsStopped = isStopped != null ? isStopped.booleanValue() : false;

    Boolean isRailHold = (Boolean) inPosVO.getFieldValue(UnitField.UFV_UNIT_STOP_RAIL );
    _rasUnitHasRailHold = isRailHold != null ? isRailHold.booleanValue() : false;

    // These planning fields do not come from the value object. They start cleared here, and the
    // setters change them later during the planning pass.
    _rasUnitDestBlock = null;
    _rasUnitIsBypassed = false;
    _rasUnitAlreadyConsidered = false;
    _rasUnitAlreadyStowed = false;
    _rasUnitIsFTD = false;
    _rasExcludeFromHubAssignment = false;

    FreightKindEnum freightKind = (FreightKindEnum) (inPosVO.getFieldValue(UnitField.UNIT_FREIGHT_KIND));

    // Only the MTY freight kind counts as empty. A null or any other kind means the unit is
    // treated as not empty.
    _isUnitEmpty = FreightKindEnum.MTY.equals(freightKind);
  }

  /**
   * Returns true only for the TD, TN and TG ISO groups; null and every other group give false.
   */
  private boolean isEquipTypeTank(@Nullable EquipIsoGroupEnum inEquipIsoGroupEnum) {
    if(inEquipIsoGroupEnum == null){
      return false;
    }
    return EquipIsoGroupEnum.TD.equals(inEquipIsoGroupEnum) || EquipIsoGroupEnum.TN.equals(inEquipIsoGroupEnum) ||
        EquipIsoGroupEnum.TG.equals(inEquipIsoGroupEnum);
  }

  /**
   * Joins unit id and unit gkey with a dash, for example ABCU1234567-42. A missing value prints as
   * null.
   */
  @Override
  public String toString(){
    return _rasUnitId + "-" + _rasUnitGkey;
  }

  //------------------------------------------------------------------------------------------------------------------  
  //private members ----------------------------------------------------
  
  private static EquipNominalHeightEnum[] HC_HEIGHTS = new EquipNominalHeightEnum[] {
          EquipNominalHeightEnum.NOM90,
          EquipNominalHeightEnum.NOM91,
          EquipNominalHeightEnum.NOM96,
          EquipNominalHeightEnum.NOM10,
          EquipNominalHeightEnum.NOM102,
          EquipNominalHeightEnum.NOM106,
          EquipNominalHeightEnum.NOM114,
          EquipNominalHeightEnum.NOM116,
          EquipNominalHeightEnum.NOM130
  };

  /**
   * Set from the value object and used to load _rasUfv, so it and the visit refer to the same
   * record.
   */
  private Long _rasUfvGKey;
  private UnitFacilityVisit _rasUfv;
  private Long _rasUnitEqtypHeightMm;
  private Long _rasUnitDwellDays;
  private String _rasUnitId;
  private Long _rasUnitGkey;
  private String _rasUnitSectionName;
  private String _rasUnitPod;
  private String _rasUnitDischCountry;
  private String _rasUnitDestBlock;
  private String _rasUnitServiceCode;
  private String _rasUnitSectionFactor;
  private Double _rasUnitWeightKg;
  private EquipBasicLengthEnum _rasUnitBasicLen;
  /**
   * The constructor always replaces this empty default with the list passed in.
   */
  private List<UnitFacilityVisit> _rehanldeUfvs = new ArrayList<UnitFacilityVisit>();
  private StackBlock _rasUnitBlock;
  private YardSection _rasUnitSection;
  private YardStack _rasUnitStack;
  private int _rasUnitColumnIndex;
  private int _rasUnitPosTier;
  /**
   * Set once from the rehandle list size; no setter changes it.
   */
  private int _rasUnitRehandleCount;
  private boolean _rasUnitAlreadyConsidered;
  private boolean _rasUnitAlreadyStowed;
  private boolean _rasUnitIsPriority;
  private boolean _rasUnitIsHazard;
  private boolean _rasUnitIsOog;
  private boolean _rasUnitIsInYard;
  private boolean _rasUnitIsStopped;
  private boolean _rasUnitIsFTD;
  private boolean _rasUnitIsBypassed;
  private boolean _rasExcludeFromHubAssignment;
  /**
   * Set by the constructor and changeable later through setRasUnitIsInTempBlockedStack.
   */
  private boolean _rasUnitIsInTempBlockedStack;
  private boolean _rasUnitHasRailHold;
  private boolean _rasUnitIsHiCube;
  private boolean _rasUnitIsReefer;
  private boolean _rasUnitIsTank;
  private boolean _rasUnitInChassisBin;

  /**
   * Filled only through setRasStowedPosition by the planning code once it picks a position.
   */
  private RasPosition _rasStowedPosition;
  
  private boolean _isUnitEmpty;

  private static final Logger LOGGER = Logger.getLogger(RasUnit.class);
}
