/*
 * Builds a vessel-load fixture with three yard containers that are planned onto one vessel through
 * one quay crane and carried by transport CHEs from a shared pool. The static factory fills the
 * base-class settings for the first unit, and constants plus the protected fields below cover the
 * second and third. initYardAndChes creates two ASC blocks, the three carry CHEs and the quay
 * crane, and stores their gkeys. initUnits then resolves the point of work from that put CHE, so
 * it depends on the yard setup having run. Entities are held only as gkeys and re-read by the
 * getters each time.
 */
package com.talbero.control.data.yc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class YcTranstainerMultiVesselLoadTestData extends BasicVesselLoadJobTestData
{
  /**
   * One pool name used for all three carry CHEs created in initYardAndChes.
   */
  public static final String CARRY_CHE_POOL_NAME = "UTR_POOL";

  @NotNull
  public static YcTranstainerMultiVesselLoadTestData getVesselLoadJobTestData()
  {
    // Every value set here describes the first unit only. Most slots are given twice, once in yard
    // notation and once in the ECS-format string that the base class stores separately.
    YcTranstainerMultiVesselLoadTestData testData = new YcTranstainerMultiVesselLoadTestData();
    testData.setUnitId("TEST0000001");
    testData.setFetchCheName("ASC01");
    testData.setCarryCheName("UTR01");
    testData.setPutCheName("QC101");
    testData.setLocSlotItv("AGV01.C.F");
    testData.setPosOnItvEcsFormat("AGV.AGV01.C.F");
    testData.setOrigin("010142.1");
    testData.setOriginPositionEcsFormat("YARD.01ASC.1.014.1");
    testData.setDestination("010182");
    testData.setDestinationPositionEcsFormat("VESSEL.C11.01.01.82");
    testData.setOriginAscBlockName("01ASC");
    testData.setOriginAscBlockTzName("01WS");
    // The transfer-zone slot string matches ASC_WSTZ_SLOT below.
    testData.setOriginTzPosition("010141.1");
    testData.setAutoDbPosWsTzSlot("WSTP.01WS.1");
    testData.setAutoDbPosWsTzSlot("WSTP.01WS.1");
    testData.setCvId("C11");
    testData.setQcRefId("QC101_TEST0000001_REF");
    testData.setQcTransId(QC_TRANS_ID);
    testData.setLocSlotQcPlatform("QC101WC.1");
    testData.setAutoDbPosQcPlatform("QCPLATFORM.QC101.WS.C");
    testData.setLocSlotQcMainTrolley("QC101");
    testData.setAutoDbPosQcMainTrolley("QCSPREADER.QC101.M.C.C");
    testData.setLocSlotQcPortalTrolley("QC101");
    testData.setAutoDbPosQcPortalTrolley("QCSPREADER.QC101.P.C.C");
    testData.setLocSlotQcTz("QC101T");
    testData.setAutoDbPosQcTp("QCTP.QC101");
    return testData;
  }

  /**
   * Creates the Units and their respective Carry Work Instructions.
   */
  @Override
  public void initUnits() throws BizViolation
  {

    // Purging before creating removes units left from an earlier run. All three purges pass the
    // same QC reference id.
    ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());
    ControlTestUtils.purgeUnitAndRef(getUnitId2(), getQcRefId());
    ControlTestUtils.purgeUnitAndRef(getUnitId3(), getQcRefId());

    // All three units are created with the same second argument, each at its own origin constant.
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
    UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(getUnitId2(), "4200", getOrigin2());
    UnitYardVisit uyv3 = ControlTestUtils.createUnitInYard(getUnitId3(), "4200", getOrigin3());
    _uyvGkey = uyv.getUyvGkey();
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    setContainerLength(getUnitNominalLength(ufv));
    _ufvGkey = ufv.getUfvGkey();

    _uyvGkey2 = uyv2.getUyvGkey();
    UnitFacilityVisit ufv2 = uyv2.getUyvUfv();
    setContainerLength(getUnitNominalLength(ufv2));
    _ufvGkey2 = ufv2.getUfvGkey();

    _uyvGkey3 = uyv3.getUyvGkey();
    UnitFacilityVisit ufv3 = uyv3.getUyvUfv();
    setContainerLength(getUnitNominalLength(ufv3));
    _ufvGkey3 = ufv3.getUfvGkey();

    // One point of work, found from the put CHE's id in the thread's yard, is shared by all three
    // load plans.
    PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe().getCheId(), ContextHelper.getThreadYard());
    _carryWiGkey = ControlTestUtils.planUnitLoad(uyv, getCvId(), getDestination(), pow).getWiGkey();
    _carryWiGkey2 = ControlTestUtils.planUnitLoad(uyv2, getCvId(), getDestination2(), pow).getWiGkey();
    _carryWiGkey3 = ControlTestUtils.planUnitLoad(uyv3, getCvId(), getDestination3(), pow).getWiGkey();
    // Clears the work-assignment key, so none is held after the units are set up.
    _carryWaGkey = null;
    // The sequences must follow planning order: units 1, 2 and 3 planned in that order must get 1,
    // 2 and 3, or the fixture fails here.
    Assert.assertEquals("TEST0000001 should have sequence 1", 1L, getCarryWi().getWiSequence().longValue());
    Assert.assertEquals("TEST0000002 should have sequence 2", 2L, getCarryWi2().getWiSequence().longValue());
    Assert.assertEquals("TEST0000003 should have sequence 3", 3L, getCarryWi3().getWiSequence().longValue());

    // These dates are static and are fixed once, when the class is initialised, not on each call.
    // If the class loads at time T, the move times are T+3, T+5 and T+7 minutes, so the first unit
    // is always due earliest.
    getCarryWi().setEstimatedMoveTime(CARRY_WI_EMT);
    getCarryWi2().setEstimatedMoveTime(CARRY_WI_EMT2);
    getCarryWi3().setEstimatedMoveTime(CARRY_WI_EMT3);


    // Ensures a transfer queue exists before the intended CHE is set on the instructions.
    ControlTestUtils.findOrCreateTransferQueue();
    // All three instructions name the same carry CHE as intended, even though two more carry CHEs
    // are created.
    getCarryWi().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
    getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
    getCarryWi3().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
  }

  /**
   * Prepares the CHEs with specific location positions.
   */
  @Override
  public void initYardAndChes() throws BizViolation
  {
    // These base-class gkeys must still be null, so yard setup can run only once per instance. A
    // second call fails on these asserts.
    Assert.assertNull(_fetchCheGkey);
    Assert.assertNull(_carryCheGkey);
    Assert.assertNull(_putCheGkey);

    // The first block holds the fetch ASC for the origin. The second block, with its own crane, is
    // built with the same builder settings.
    AscBlockData fetchBlockSet = new AscBlockData(getOriginAscBlockName(), getOriginAscBlockTzName(), null, getFetchCheName());
    AscBlockData startBlockSet = new AscBlockData("02ASC", "02WS", null, "ASC02");

    AscBlockBuilder builder = new AscBlockBuilder().addBlock(fetchBlockSet).addBlock(startBlockSet).
            setStowageBlockProperties(getAscBlockProperties()).
            setWsTzBlockProperties(getDefaultWsTzBlockProperties());

    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
    // Only the fetch block's ASC gkey is kept; the crane of the second block is built but not
    // recorded.
    _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();

    LocPosition utrStartingPos = null;
    try
    {
      // A failure here is logged and swallowed. The assertNotNull below then fails the test, with
      // the cause left in the log.
      utrStartingPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), UTR_STARTING_LOC, null,
              EquipBasicLengthEnum.BASIC20, true);
    }
    catch (Exception ex)
    {
      LOGGER.error("Exception creating UTR starting loc", ex);
    }
    Assert.assertNotNull("UTR starting loc should not be null", utrStartingPos);

    // Need to create a Chepool named "UTR_POOL"
    ChePool chePool = ControlTestUtils.findOrCreateChePool(CARRY_CHE_POOL_NAME);
    Che utrChe = null;
    Che utrChe2 = null;
    Che utrChe3 = null;

    // Create UTR01
    utrChe = ControlTestUtils.findOrCreateChe(YcTranstainerMultiVesselLoadTestData.UTR1, CheKindEnum.ITV, chePool, null);
    // Each carry CHE is marked working and placed at the same starting position.
    utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
    utrChe.setCheLastKnownLocPos(utrStartingPos);
    _carryCheGkey = utrChe.getCheGkey();

    // Create UTR02
    utrChe2 = ControlTestUtils.findOrCreateChe(getCarryCheName2(), CheKindEnum.ITV, chePool, null);
    utrChe2.setCheStatusEnum(CheStatusEnum.WORKING);
    utrChe2.setCheLastKnownLocPos(utrStartingPos);
    _carryCheGkey2 = utrChe2.getCheGkey();

    // Create UTR03
    utrChe3 = ControlTestUtils.findOrCreateChe(getCarryCheName3(), CheKindEnum.ITV, chePool, null);
    utrChe3.setCheStatusEnum(CheStatusEnum.WORKING);
    utrChe3.setCheLastKnownLocPos(utrStartingPos);
    _carryCheGkey3 = utrChe3.getCheGkey();

    // The quay crane is initialised with the QC transfer-zone slot set by the factory, and its
    // gkey becomes the put CHE used by initUnits.
    Che qcChe = ControlTestUtils.initQcChe(getPutCheName(), getLocSlotQcTz());
    _putCheGkey = qcChe.getCheGkey();

    prepareYardLayout(false);
  }

  /**
   * Stowage-block settings given to the builder: the default block and section field changes plus
   * four numeric arguments passed as they stand.
   */
  private static AscBlockProperties getAscBlockProperties()
  {
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
            YardTestUtils.getDefaultAscSectionFieldChanges(), 2, 20, 2, 9);
  }

  /**
   * The waterside transfer-zone block accepts vessel discharge, vessel load and yard moves, with
   * COLHIGH association.
   */
  private static TzBlockProperties getDefaultWsTzBlockProperties()
  {
    return new TzBlockProperties(YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
            YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(), 2, 20, 1, 1,
            TZBlockAssociationEnum.COLHIGH,
            new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove}, false);
  }

  public static Date CARRY_WI_EMT = new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
  public static Date CARRY_WI_EMT2 = new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
  public static Date CARRY_WI_EMT3 = new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(7, TimeUnit.MINUTES));
  public static final String UNIT_ID2 = "TEST0000002";
  public static final String UNIT_ID3 = "TEST0000003";
  public static final String UTR1 = "UTR01";
  public static final String UTR2 = "UTR02";
  public static final String UTR3 = "UTR03";
  public static final String ORIGIN1 = "010142.1";
  public static final String ORIGIN2 = "010142.2";
  public static final String ORIGIN3 = "010143.1";
  private static final String BAY = "01";
  private static final String ROW = "01";
  private static final String TIER2 = "84";
  private static final String TIER3 = "86";
  /**
   * The extra vessel slots differ from the first destination only in their last two characters,
   * which match TIER2 and TIER3.
   */
  public static final String DESTINATION2 = "010184";
  public static final String DESTINATION3 = "010186";
  public static final String ASC_WSTZ_SLOT = "010141.1";
  public static final String UTR_STARTING_LOC = "020141.1";

  /**
   * Keys for the second and third units and carry CHEs. They stay null until initUnits and
   * initYardAndChes fill them, and the getters below read them.
   */
  protected Long _carryCheGkey2;
  protected Long _carryCheGkey3;
  protected Long _uyvGkey2;
  protected Long _ufvGkey2;
  protected Long _carryWiGkey2;
  protected Long _uyvGkey3;
  protected Long _ufvGkey3;
  protected Long _carryWiGkey3;

  public Long getUyvGkey2()
  {
    return _uyvGkey2;
  }

  public Long getUyvGkey3()
  {
    return _uyvGkey3;
  }

  public Long getCarryWi2Gkey()
  {
    return _carryWiGkey2;
  }

  public Long getCarryWi3Gkey()
  {
    return _carryWiGkey3;
  }

  public Long getCarryChe2Gkey()
  {
    return _carryCheGkey2;
  }

  public Long getCarryChe3Gkey()
  {
    return _carryCheGkey3;
  }

  /**
   * Unlike the first carry CHE name, these names come from constants and cannot be changed through
   * a setter.
   */
  public String getCarryCheName2()
  {
    return UTR2;
  }

  public String getCarryCheName3()
  {
    return UTR3;
  }

  /**
   * Hydrates from the stored gkey on each call instead of caching the instruction.
   */
  public WorkInstruction getCarryWi2()
  {
    return WorkInstruction.hydrate(_carryWiGkey2);
  }

  public WorkInstruction getCarryWi3()
  {
    return WorkInstruction.hydrate(_carryWiGkey3);
  }

  @NotNull
  public Che getCarryChe2()
  {
    return (Che) HibernateApi.getInstance().load(Che.class, _carryCheGkey2);
  }

  @NotNull
  public Che getCarryChe3()
  {
    return (Che) HibernateApi.getInstance().load(Che.class, _carryCheGkey3);
  }

  @NotNull
  public UnitFacilityVisit getUfv2()
  {
    return UnitFacilityVisit.hydrate(_ufvGkey2);
  }

  @NotNull
  public UnitFacilityVisit getUfv3()
  {
    return UnitFacilityVisit.hydrate(_ufvGkey3);
  }

  public String getDestination2()
  {
    return DESTINATION2;
  }

  public String getDestination3()
  {
    return DESTINATION3;
  }

  public String getOrigin2()
  {
    return ORIGIN2;
  }

  public String getOrigin3()
  {
    return ORIGIN3;
  }

  public String getUnitId2()
  {
    return UNIT_ID2;
  }

  public String getUnitId3()
  {
    return UNIT_ID3;
  }
}
