/*
 * Builds a test yard with one ASC block and its four transfer zones for a reposition drive
 * instruction, then places the block's CHE at the origin position. getTestData() fills in the
 * block, zone and CHE names, the origin and the destination. Those setters must run before
 * initYardAndChes(), because that method reads every name and the origin through the getters.
 * initYardAndChes() stores the built CHE's key in the inherited _cheGkey before it calls getChe().
 * getDestinationPosition() turns the destination string into a yard position in the same way the
 * origin is turned into one.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Map;

import junit.framework.Assert;

public class BasicAscRepositionTestData extends BaseRepositionTestData {
  @Override
  public void initYardAndChes() throws BizViolation {
    // The key must still be null, so a second call on the same instance fails here rather than
    // building another block.
    Assert.assertNull(_cheGkey);

    // The second argument to setWsTzName is passed as null; every name comes from this instance's
    // fields.
    AscBlockData ascBlockData = new AscBlockData(getAscBlockName())
        .setWsTzName(getWsTzName(), null)
        .setLsTzName(getLsTzName())
        .setWsCantileverTzName(getWsCantileverTzName())
        .setLsCantileverTzName(getLsCantileverTzName())
        .setCheName(getCheName());

    // Each transfer zone gets its own properties object, and the stowage block gets the ASC
    // properties.
    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(ascBlockData)
        .setStowageBlockProperties(getAscBlockProperties())
        .setWsTzBlockProperties(getDefaultWsTzBlockProperties())
        .setLsTzBlockProperties(getDefaultLsTzBlockProperties())
        .setWsCantileverTzBlockProperties(getDefaultWsCantileverTzBlockProperties())
        .setLsCantileverTzBlockProperties(getDefaultLsCantileverTzBlockProperties());

    // The result is looked up with the same ascBlockData instance that was added to the builder.
    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
    _cheGkey = detail.get(ascBlockData).getAscCheGkey();

    Che che = getChe();
    Assert.assertNotNull(che);

    // The origin becomes a yard position with a BASIC20 length, and the Hibernate flush writes the
    // CHE change to the database within the current session.
    che.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), getOrigin(), null, EquipBasicLengthEnum.BASIC20, true));
    HibernateApi.getInstance().flush();
  }

  @Override
  protected LocPosition getDestinationPosition() throws BizViolation {
    // This uses the same arguments as the origin position in initYardAndChes(), so origin and
    // destination are built consistently.
    return LocPosition.createYardPosition(ContextHelper.getThreadYard(), getDestination(), null, EquipBasicLengthEnum.BASIC20, true);
  }


  /**
   * Used only for the stowage block; its first two integers are the same as the cantilever zones'
   * first two.
   */
  private static AscBlockProperties getAscBlockProperties() {
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
        YardTestUtils.getDefaultAscSectionFieldChanges(),
        2,
        20,
        2,
        9);
  }

  /**
   * This zone is ROWHIGH and accepts vessel load, vessel discharge and yard moves.
   */
  public static TzBlockProperties getDefaultWsTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        21,
        22,
        2,
        9,
        TZBlockAssociationEnum.ROWHIGH,
        new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove},
        false);
  }

  /**
   * This zone is ROWLOW and accepts receival, delivery and yard moves, the landside counterpart to
   * the waterside zone.
   */
  public static TzBlockProperties getDefaultLsTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        1,
        1,
        2,
        9,
        TZBlockAssociationEnum.ROWLOW,
        new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove},
        false);
  }

  /**
   * This zone is COLHIGH and takes the same move kinds as the waterside row zone.
   */
  public static TzBlockProperties getDefaultWsCantileverTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        2,
        20,
        10,
        10,
        TZBlockAssociationEnum.COLHIGH,
        new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove},
        false);
  }

  /**
   * This zone is COLLOW and takes the same move kinds as the landside row zone.
   */
  public static TzBlockProperties getDefaultLsCantileverTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        2,
        20,
        1,
        1,
        TZBlockAssociationEnum.COLLOW,
        new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove},
        false);
  }

  /**
   * Returns a fresh instance each time; the CHE name and drive instruction type are set through
   * setters defined outside this class.
   */
  public static BasicAscRepositionTestData getTestData() {
    BasicAscRepositionTestData testData = new BasicAscRepositionTestData();

    testData.setAscBlockName("23ASC");
    testData.setCheName("ASC23");
    testData.setWsCantileverTzName("23SWS");
    testData.setLsCantileverTzName("23SLS");
    testData.setWsTzName("23EWS");
    testData.setLsTzName("23ELS");

    testData.setOrigin("230075.1");
    testData.setDestination("230374.1");

    testData.setDriveInstructionTypeEnum(DriveInstructionTypeEnum.REPOSITION);

    return testData;
  }

  public String getAscBlockName() {
    return _ascBlockName;
  }

  public void setAscBlockName(String inAscBlockName) {
    _ascBlockName = inAscBlockName;
  }

  public String getWsTzName() {
    return _wsTzName;
  }

  public void setWsTzName(String inAscRowHighTzName) {
    _wsTzName = inAscRowHighTzName;
  }

  public String getLsTzName() {
    return _lsTzName;
  }

  public void setLsTzName(String inLsTzName) {
    _lsTzName = inLsTzName;
  }

  public String getWsCantileverTzName() {
    return _wsCantileverTzName;
  }

  public void setWsCantileverTzName(String inWsCantileverTzName) {
    _wsCantileverTzName = inWsCantileverTzName;
  }

  public String getLsCantileverTzName() {
    return _lsCantileverTzName;
  }

  public void setLsCantileverTzName(String inLsCantileverTzName) {
    _lsCantileverTzName = inLsCantileverTzName;
  }

  public String getOrigin() {
    return _origin;
  }

  public void setOrigin(String inOrigin) {
    _origin = inOrigin;
  }

  public String getDestination() {
    return _destination;
  }

  public void setDestination(String inDestination) {
    _destination = inDestination;
  }

  /**
   * Each field stays null until its setter runs, and initYardAndChes() passes the values on
   * unchecked.
   */
  private String _ascBlockName;
  private String _wsTzName;
  private String _lsTzName;
  private String _wsCantileverTzName;
  private String _lsCantileverTzName;
  private String _origin;
  private String _destination;


}
