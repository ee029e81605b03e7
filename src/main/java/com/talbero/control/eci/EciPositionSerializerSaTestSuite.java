/*
 * Checks that a formatted position string, parsed into an EciPosition for a given equipment basic
 * length and CHE kind, comes back from getFormattedPosition as the expected string. Each test
 * passes input and expected strings to assertSerializedPositionEquals, which opens its own
 * Hibernate session at the yard, builds the EciPosition, compares the result and closes the
 * session. Some tests first edit the attached yard model inside a separate session: rack status,
 * rail move kinds, section row index and stack column index. They close that session before
 * asserting, and some reopen one afterwards to restore the edited values.
 * testIsSerializedPosOfType alone calls the static prefix check directly, with no session.
 */
package com.talbero.control.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.util.EciPositionAdapterTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.Position;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.talbero.argo.business.atoms.CheKindEnum.AGV;
import static com.talbero.argo.business.atoms.CheKindEnum.ASC;
import static com.talbero.argo.business.atoms.CheKindEnum.QC;
import static com.talbero.argo.business.atoms.CheKindEnum.RTG;
import static com.talbero.xpscache.business.atoms.EquipBasicLengthEnum.BASIC20;
import static com.talbero.xpscache.business.atoms.EquipBasicLengthEnum.BASIC40;

/**
 * Session helpers (startHibernateAtYard1111, endHibernate, _hibernateApi) come from
 * EciPositionAdapterTestCase. getYardModelCode is overridden further down to supply
 * YARD_MODEL_CODE.
 */
public class EciPositionSerializerSaTestSuite extends EciPositionAdapterTestCase {
  /**
   * Static logger shared by every test instance. The constructor sets it to INFO so the info call
   * in the five-argument assertion helper passes the level check.
   */
  private static final Logger LOGGER = Logger.getLogger(EciPositionSerializerSaTestSuite.class);
  /**
   * Returned unchanged by getYardModelCode. Slot names passed to getYardPosition are resolved
   * against the thread's yard by LocPosition.createYardPosition.
   */
  private static final String YARD_MODEL_CODE = "EciPaEse";

  /**
   * Nothing in this code calls the constructor; a JUnit 3 style runner creates one instance per
   * test method, passing the method name.
   */
  @SuppressWarnings("UnusedDeclaration")
  public EciPositionSerializerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    // Runs once per test instance; because the logger is static, setting the same level again has
    // no further effect.
    LOGGER.setLevel(Level.INFO);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Set after super.setUp so the serializer and EciPosition loggers are at DEBUG for the whole
    // test body that follows.
    Logger.getLogger(EciPositionSerializer.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(EciPosition.class.getName()).setLevel(Level.DEBUG);
  }

  @Override
  protected void initUnits() throws BizViolation {
    // Not needed as we are attaching to an already existing yard model.
  }

  @Override
  protected void purgeUnits() {
    // Not needed as we are attaching to an already existing yard model.
  }

  public void testInvalidPosition() {
    // The input ends with an empty component after the block.
    final String position = "WSTP.W104.";
    // The expected output is the bare UNKNOWN type name with no separators, unlike the CLTP case
    // below, which keeps a trailing dot.
    assertSerializedPositionEquals("Did not serialize", position, EciPosType.UNKNOWN.name(), BASIC20, AGV);
  }

  public void testClTpPosWithNullComponents() {
    // A type name with no further components at all.
    final String position = "CLTP";
    // Serializes as the type name plus a single trailing separator, "CLTP.".
    assertSerializedPositionEquals("Did not serialize", position, EciPosType.CLTP + ".", BASIC20, AGV);
  }

  /**
   * Null CHE kind throughout. Only the equipment length and the trailing components change between
   * cases.
   */
  public void testYardPosition() {
    String position = "YARD.A101.B.014.1";
    // With BASIC40 the position round-trips unchanged.
    assertSerializedPositionEquals("Did not serialize", position, BASIC40, null);

    position = "YARD.A101.B.014.1";
    String positionResult = "YARD.A101.B.013.1";
    // Same input with BASIC20 comes back with its third numeric component one lower: 014 becomes
    // 013.
    assertSerializedPositionEquals("Did not serialize", position, positionResult, BASIC20, null);

    // Once the ".S" suffix is added to the 013 form, BASIC20 leaves it unchanged.
    position = positionResult + ".S";
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, null);

    positionResult = "YARD.A101.B.014.1.S";
    // The 014 form with ".S" round-trips under BASIC40.
    assertSerializedPositionEquals("Did not serialize", positionResult, BASIC40, null);

    position = "YARD.A101.C.012.2.U";
    assertSerializedPositionEquals("Did not serialize", position, BASIC40, null);

    positionResult = "YARD.A101.C.011.2.U";
    // The 40 round trip for 012 becomes 011 under BASIC20, with the same one-lower shift as the B
    // row.
    assertSerializedPositionEquals("Did not serialize", position, positionResult, BASIC20, null);


    // An empty fourth component ("..W") is filled with 1 in the output.
    position = "YARD.A101.C.012..W";
    positionResult = "YARD.A101.C.012.1.W";
    assertSerializedPositionEquals("Did not serialize", position, positionResult, BASIC40, null);

    // An unrecognised last component "***" is replaced by "U".
    position = "YARD.A101.C.012.2.***";
    positionResult = "YARD.A101.C.012.2.U";
    assertSerializedPositionEquals("Did not serialize", position, positionResult, BASIC40, null);
  }

  public void testVesselPosition() {
    String position = "VESSEL.9850905.01.01.82";
    // The two-argument helper uses BASIC20 and a null CHE kind and expects the input back
    // unchanged. The next several tests rely on that.
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testQcStackPosition() {
    String position = "QCSTACK.QC101.C";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testBargeBlankSlotPosition() {
    String position = "VESSEL.GEN_VESSEL";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testBargeBayOnlySlotPosition() {
    String position = "VESSEL.GEN_VESSEL.03";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  /**
   * Under an ASC order the waterside TP keeps all five components.
   */
  public void testWatersideTPPositionForAscOrder() {
    String position = "WSTP.W104.2.041.1";
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, ASC);
  }

  public void testWatersideTPPositionForAgvOrder() {
    // Under an AGV order the same TP type is written with only block and lane.
    String position = "WSTP.W104.1";
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, AGV);
  }

  public void testLsTpForAgvOrder() {
    String position = "LSTP.L301.3";
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, AGV);
  }

  public void testLsTpForAscOrder() {
    // As with WSTP, ASC keeps the longer five-component form while AGV above keeps three.
    String position = "LSTP.L301.3.001.1";
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, ASC);
  }

  public void testLandsideTPPositionWithRailOpSupport() {
    String position = "LSTP.L101.4.001.1";
    // The yard edits need an open session; it is closed before the helpers below that open their
    // own.
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("L10014.1", BASIC40);
    // false marks the stack of slot "L10014.1" as not a rack before rail move kinds are added to
    // its ancestor.
    setRackStatus(locPosition, false);
    AbstractBin tpBin = locPosition.getPosBin();
    // The ancestor at level 2 is the bin whose stack descendants get rail move kinds. Only a null
    // check is made on it after the session closes.
    AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2L);
    endHibernate();
    if (tzBin != null) {
      // Opens and closes its own session, which is why endHibernate ran first.
      setRailMoveKindsAllowed(tzBin);
    } else {
      fail("Could not setup test tz block.");
    }
    // Default BASIC20 and null CHE kind; the full five-component TP string must round-trip.
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testLandsideRackPositionWithRailOpSupportForAsc() {
    String position = "LSRACK.L101.1.001.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("L10011.1", BASIC40);
    // true marks slot "L10011.1" as a rack. updateRailMoveKinds then sets rail move kinds on its
    // level-2 ancestor in separate sessions.
    setRackStatus(locPosition, true);
    endHibernate();
    updateRailMoveKinds(locPosition);
    // For ASC the full rack position round-trips.
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, ASC);
  }

  public void testLandsideRackPositionWithRailOpSupportForAgv() {
    String position = "LSRACK.L101.1";
    // For AGV the two-component input is completed with ".001.1".
    String resultString = position + ".001.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("L10011.1", BASIC40);
    setRackStatus(locPosition, true);
    endHibernate();
    updateRailMoveKinds(locPosition);
    assertSerializedPositionEquals("Did not serialize", position, resultString, BASIC20, AGV);
  }

  public void testRailTPPosition() {
    String position = "RCTP.R101.002";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("R002001", BASIC40);
    // Rail TP and rail rack tests differ in the slot used and in the rack flag: false here, true
    // below.
    setRackStatus(locPosition, false);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testRailRackPosition() {
    String position = "RCRACK.R101.001";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("R001003", BASIC40);
    setRackStatus(locPosition, true);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testWatersideRackPositionWithTier() {
    String position1 = "WSRACK.W104.2";
    String resultPos1 = position1 + ".041.1";

    String position2 = "WSRACK.W104.2.041.3";

    startHibernateAtYard1111();
    // The rack flag is set on the tiered slot "W10412.3". The tier-3 position2 then round-trips,
    // while the AGV short form is completed with tier 1.
    LocPosition locPosition = getYardPosition("W10412.3", BASIC40);
    setRackStatus(locPosition, true);
    endHibernate();
    // Trace: "WSRACK.W104.2" with AGV gains ".041.1", giving resultPos1.
    assertSerializedPositionEquals("Did not serialize", position1, resultPos1, BASIC20, AGV);
    assertSerializedPositionEquals("Did not serialize", position2);
  }

  public void testWatersideRackPositionWithoutTier() {
    String position1 = "WSRACK.W104.2.041.1";

    String position2 = "WSRACK.W104.2";
    String resultPos2 = position2 + ".041.1";

    startHibernateAtYard1111();
    // Same as the test above but flagged on the untiered slot "W10412". The expected outputs match
    // that test's outputs.
    LocPosition locPosition = getYardPosition("W10412", BASIC40);
    setRackStatus(locPosition, true);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position1);
    assertSerializedPositionEquals("Did not serialize", position2, resultPos2, BASIC20, AGV);
  }

  public void testLandsideRackPosition() {
    String position = "LSRACK.L101.2.001.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("L10012.1", BASIC40);
    setRackStatus(locPosition, true);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testClTpPosition() {
    // ASC and RTG keep five components. AGV keeps four, dropping the last one.
    assertSerializedPositionEquals("Did not serialize", "CLTP.C101.001.4.1", BASIC20, ASC);
    assertSerializedPositionEquals("Did not serialize", "CLTP.C101.001.4.1", BASIC20, RTG);
    assertSerializedPositionEquals("Did not serialize", "CLTP.C101.001.4", BASIC20, AGV);
  }

  public void testClTpPositionForTranstainerBlockWith20s() {
    // The cast picks the four-argument overload with a null CHE kind. With BASIC20, null, ASC and
    // RTG all round-trip "003".
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", BASIC20, (CheKindEnum) null);
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", BASIC20, ASC);
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", BASIC20, RTG);
    // AGV's four-component form for this block uses 004 and round-trips.
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.004", BASIC20, AGV);
  }

  public void testClTpPositionForTranstainerBlockWith40s() {
    // With BASIC40 the input 003 comes back as 004 for every CHE kind, including null.
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", "CLTP.3TZ.1.004.1", BASIC40, (CheKindEnum) null);
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", "CLTP.3TZ.1.004.1", BASIC40, ASC);
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003.1", "CLTP.3TZ.1.004.1", BASIC40, RTG);
    // AGV keeps its four-component shape and is shifted the same way, 003 to 004.
    assertSerializedPositionEquals("Did not serialize", "CLTP.3TZ.1.003", "CLTP.3TZ.1.004", BASIC40, AGV);
  }

  public void testCantileverRackPosition() {
    String position1 = "CLRACK.C101.001.1.1";

    String position2 = "CLRACK.C101.001.1";
    String resultPos2 = position2 + ".1";

    // ASC keeps the full five-component rack position.
    assertSerializedPositionEquals("Did not serialize", position1, BASIC20, ASC);
    // For AGV the four-component input gains a final ".1". The expected value is written as a
    // literal equal to resultPos2.
    assertSerializedPositionEquals("Did not serialize", position2, "CLRACK.C101.001.1.1", BASIC20, AGV);
  }

  public void test20StraddleFtClTpPositionForAgvAndSectionEvenLgth() {
    // Expected for AGV, BASIC20 and EVEN lengths with row index 2 and column index 3: last
    // component 4. The ODD tests below expect 3 from the same indexes.
    String position = "CLTP.C101.002.4";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0013", BASIC20);
    AbstractBin bin = locPosition.getPosBin();
    // Java assert runs only with assertions enabled; otherwise a null bin fails at getAbnGkey
    // instead.
    assert bin != null;
    // The gkey is kept so the bin can be reloaded by key in the later restoring session.
    Long binGkey = bin.getAbnGkey();

    // The stack's parent bin is downcast to YardSection so the section-level lengths-allowed
    // override and row index can be set.
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
    // Original values are captured before overwriting so the reset block can put them back.
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    // Fixed indexes make the expected component independent of the model's own values: section row
    // 2, stack column 3.
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    // Set after the index edits and before the session closes, so everything is flushed together.
    setRackStatus(locPosition, false);
    endHibernate();
    // The helper opens its own session, so endHibernate must come first.
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, AGV);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    // Fresh session: the bin is reloaded by gkey rather than reusing the object from the closed
    // session.
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    // Lengths allowed is set to ANY, not to a captured value.
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    // The flush writes the restored fields before the session ends.
    _hibernateApi.flush();
    endHibernate();
  }

  public void test20StraddleFtClTpPositionForAgvAndSectionOddLgth() {
    // Same index setup as the EVEN test but with ODD lengths allowed. Expected last component 3
    // instead of 4.
    String position = "CLTP.C101.002.3";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0015", BASIC20);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
    // The downcast result is only asserted non-null; it is not used afterwards.
    YardStack yardStack = (YardStack) _hibernateApi.downcast(bin, YardStack.class);
    assert yardStack != null : "yardStack is null";
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    setRackStatus(locPosition, false);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, AGV);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    _hibernateApi.flush();
    endHibernate();
  }

  public void test20StraddleFtClTpPositionForAgvAndSectionOddLgthAndEvenSlotIndex() {
    // Same slot, indexes, ODD override and expected "CLTP.C101.002.3" as the previous test.
    String position = "CLTP.C101.002.3";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0015", BASIC20);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
    final Long indexBefore = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long rowBefore = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    setRackStatus(locPosition, false);
    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, AGV);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, indexBefore);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, rowBefore);
    _hibernateApi.flush();
    endHibernate();
  }

  public void test20StraddleFtClTpPositionForAscAndSectionEvenLgth() {
    // With ASC the straddle TP keeps five components. Here the lengths-allowed override is not set
    // before asserting, only reset to ANY afterwards.
    String position = "CLTP.C101.002.3.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0015", BASIC20);
    // Rack status is set before the index edits here; all of them are flushed when the session
    // ends.
    setRackStatus(locPosition, false);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position, BASIC20, ASC);

    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    _hibernateApi.flush();
    endHibernate();
  }

  public void test20StraddleFtClTpPositionForAscAndSectionOddLgth() {
    // ODD is not set in this session either, so only the indexes and CHE kind differ from the AGV
    // ODD case.
    String position = "CLTP.C101.002.3.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0015", BASIC20);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    setRackStatus(locPosition, false);
    endHibernate();

    assertSerializedPositionEquals("Did not serialize", position, BASIC20, ASC);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    _hibernateApi.flush();
    endHibernate();
  }

  public void test40StraddleFtClTpPositionForAgvAndSectionEvenLgth() {
    // A 40-foot slot "C0016" with AGV and the same indexes yields last component 3.
    String position = "CLTP.C101.002.3";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0016", BASIC40);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
    _hibernateApi.saveOrUpdate(bin);

    setRackStatus(locPosition, false);
    endHibernate();

    assertSerializedPositionEquals("Did not serialize", position, BASIC40, AGV);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    _hibernateApi.flush();
    endHibernate();
  }

  public void test40StraddleFtClTpPositionForAscAndSectionEvenLgth() {
    // With ASC and BASIC40 the five-component form round-trips.
    String position = "CLTP.C101.002.3.1";
    startHibernateAtYard1111();
    LocPosition locPosition = getYardPosition("C0016", BASIC40);
    setRackStatus(locPosition, false);
    AbstractBin bin = locPosition.getPosBin();
    assert bin != null;
    Long binGkey = bin.getAbnGkey();
    YardSection yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    assert yardSection != null;
    final Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
    final Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
    // Lowercase l literals are the same Long values 2 and 3 as in the other tests.
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2l);
    _hibernateApi.saveOrUpdate(yardSection);
    bin.setFieldValue(BlockField.AST_COL_INDEX, 3l);
    _hibernateApi.saveOrUpdate(bin);

    endHibernate();
    assertSerializedPositionEquals("Did not serialize", position, BASIC40, ASC);
    // Reset the bin after test is successful
    startHibernateAtYard1111();
    bin = (AbstractBin) _hibernateApi.get(AbstractBin.class, binGkey);
    yardSection = (YardSection) _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
    yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
    yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ANY);
    bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    // The restored values are not flushed explicitly before the session ends.
    endHibernate();
  }

  public void testAgvPosition() {
    // AGV type input is written with the AHT type, and two missing trailing components are filled
    // with "U".
    String position = "AGV.AGV01";
    String resultPosition = "AHT.AGV01.U.U";
    assertSerializedPositionEquals("Did not serialize", position, resultPosition, BASIC20, AGV);

    // Both "AGV.AGV" and "AGV.UNKNOWN" resolve to the UNKNOWN CHE name.
    position = "AGV.AGV";
    String resultPosUnknown = "AHT.UNKNOWN.U.U";
    assertSerializedPositionEquals("Did not serialize", position, resultPosUnknown, BASIC20, AGV);

    position = "AGV.UNKNOWN";
    assertSerializedPositionEquals("Did not serialize", position, resultPosUnknown, BASIC20, AGV);
  }

  public void testAgvPositionOnChe() {
    String position = "AGV.AGV01.C.F";
    // When the two trailing components are given they are kept; only the type prefix changes from
    // AGV to AHT.
    assertSerializedPositionEquals("Did not serialize", position, position.replace("AGV.", "AHT."), BASIC20, AGV);

    position = "AGV.AGV01.R.U";
    assertSerializedPositionEquals("Did not serialize", position, position.replace("AGV.", "AHT."), BASIC20, AGV);

    position = "AGV.AGV01.F.R";
    assertSerializedPositionEquals("Did not serialize", position, position.replace("AGV.", "AHT."), BASIC20, AGV);

    position = "AGV.AGV01.U.R";
    assertSerializedPositionEquals("Did not serialize", position, position.replace("AGV.", "AHT."), BASIC20, AGV);

    position = "AGV.AGV01.U.U";
    assertSerializedPositionEquals("Did not serialize", position, position.replace("AGV.", "AHT."), BASIC20, AGV);
    // An unresolved CHE name "AGV99" becomes UNKNOWN, but its trailing "F.R" is kept.
    position = "AGV.AGV99.F.R";
    assertSerializedPositionEquals("Did not serialize", position, "AHT.UNKNOWN.F.R", BASIC20, AGV);
  }

  public void testAscSpreaderPosition() {
    String position = "ASCSPREADER.ASC01";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testQcTPPosition() {
    String position = "QCTP.QC101";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testQcLanePosition() {
    // Default BASIC20 and null CHE; the full lane string round-trips.
    assertSerializedPositionEquals("Did not serialize", "QCLANE.QC101.1.2.H");
    // An unrecognised last component is dropped completely, separator included.
    assertSerializedPositionEquals("Did not serialize", "QCLANE.QC101.1.2.NonExistentSpreaderPos", "QCLANE.QC101.1.2", BASIC20, QC);

    assertSerializedPositionEquals("Did not serialize", "QCLANE.QC101.1.2", "QCLANE.QC101.1.2", BASIC20, QC);
    // Without lane and row, the output has an empty component and then 1: "QCLANE.QC101..1".
    assertSerializedPositionEquals("Did not serialize", "QCLANE.QC101", "QCLANE.QC101..1", BASIC20, QC);

    assertSerializedPositionEquals("Did not serialize", "QCLANE.UNKNOWN...U.APRN");
    assertSerializedPositionEquals("Did not serialize", "QCLANE.UNKNOWN...U.QCA");
    // With an UNKNOWN crane, the middle numeric and "H" components are replaced by empty, empty
    // and "U"; the last component "QCA" is kept.
    assertSerializedPositionEquals("Did not serialize", "QCLANE.UNKNOWN.03.12600.H.QCA", "QCLANE.UNKNOWN...U.QCA", BASIC20, QC);
    // Here the last component "QC101T" leads to crane QC101 with two empty trailing components
    // instead.
    assertSerializedPositionEquals("Did not serialize", "QCLANE.UNKNOWN.03.12600.H.QC101T", "QCLANE.QC101..", BASIC20, QC);
    // An unresolvable last component makes the whole position UNKNOWN.
    assertSerializedPositionEquals("Did not serialize", "QCLANE.UNKNOWN.03.12600.H.NonExistentBlock", EciPosType.UNKNOWN.name(), BASIC20, QC);
  }

  public void testQcSpreaderPosition() {
    String position = "QCSPREADER.QC101.M.C.C";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testQcPlatformPosition() {
    String position = "QCPLATFORM.QC101.WS.C";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testQcTpWithLane() {
    String position = "QCTP.QC101.2";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testMaintenancePosition() throws BizViolation {
    String position = "MAINT.W104.1";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testRechargePosition() throws BizViolation {
    String position = "RECH.W104.1";
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testXRayPosition() throws BizViolation {
    // The hyphenated input type "X-RAY" is written back as "XRAY".
    String position = "X-RAY.XRY.2";
    String resultPosition = "XRAY.XRY.2";
    assertSerializedPositionEquals("Did not serialize", position, resultPosition, BASIC20, AGV);
  }

  public void testNotOnTerminalPosition() throws BizViolation {
    // The enum name alone is a complete position and round-trips.
    String position = EciPosType.NOT_ON_TERMINAL.name();
    assertSerializedPositionEquals("Did not serialize", position);
  }

  public void testParallelBufferPosition() throws BizViolation {
    String position = "PB.P005";
    String resultPosition = "PBUFFER.P005";

    startHibernateAtYard1111();
    FieldChanges fcs = YardTestUtils.getDefaultStraddleBlockFieldChanges();
    // The block's maximum Z index is overridden to 1 before the block is found or created.
    fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1L);
    String pbBlockCode = "P";

    StackBlock parallelBuffersBlock = YardTestUtils.findOrCreateStackBlock(pbBlockCode, fcs);
    assertNotNull(parallelBuffersBlock);
    // The block type is set to BUFFER_PARALLEL on the block found or created just above.
    parallelBuffersBlock.updateAyblkBlockType(YardBlockTypeEnum.BUFFER_PARALLEL);
    YardTestUtils.createOrUpdateSectionsAndStacks(parallelBuffersBlock, 1, 25, 1, 1,
      YardTestUtils.getDefaultStraddleSectionFieldChanges(), true);
    // Confirms that section bins exist under the block before the session closes and the assertion
    // runs.
    assertTrue(parallelBuffersBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
    endHibernate();

    // Input type "PB" is written back as "PBUFFER", with the stack component "P005" kept.
    assertSerializedPositionEquals("Did not serialize", position, resultPosition, BASIC20, AGV);
  }

  public void testIsSerializedPosOfType() {
    // These cases fix the rule: true only when the string starts with the exact upper-case type
    // name followed by a dot.
    assertTrue(EciPositionSerializer.isSerializedPosOfType("AHT.xyz.....", EciPosType.AHT));
    assertFalse(EciPositionSerializer.isSerializedPosOfType("AHT.xyz.....", EciPosType.ASCSPREADER));
    // No dot after the type name, so "AHTAHT" does not match.
    assertFalse(EciPositionSerializer.isSerializedPosOfType("AHTAHTxyz.....", EciPosType.AHT));
    // A leading space prevents a match, as does lower case on the next line.
    assertFalse(EciPositionSerializer.isSerializedPosOfType(" AHT.xyz.....", EciPosType.AHT));
    assertFalse(EciPositionSerializer.isSerializedPosOfType("aht.xyz.....", EciPosType.AHT));

    assertTrue(EciPositionSerializer.isSerializedPosOfType("QCPLATFORM.xyz.....", EciPosType.QCPLATFORM));
    assertFalse(EciPositionSerializer.isSerializedPosOfType("QCPLATFORM.xyz.....", EciPosType.QCLANE));

    assertTrue(EciPositionSerializer.isSerializedPosOfType("QCSTACK.xyz.....", EciPosType.QCSTACK));
    assertFalse(EciPositionSerializer.isSerializedPosOfType("QCSTACK.xyz.....", EciPosType.VESSEL));
    // An underscore or space in place of the dot does not count as the separator.
    assertFalse(EciPositionSerializer.isSerializedPosOfType("QCSTACK_xyz.....", EciPosType.QCSTACK));

    assertTrue(EciPositionSerializer.isSerializedPosOfType("VESSEL.xyz.....", EciPosType.VESSEL));
    assertFalse(EciPositionSerializer.isSerializedPosOfType("VESSEL xyz.....", EciPosType.VESSEL));
  }

  @Override
  @NotNull
  protected String getYardModelCode() {
    return YARD_MODEL_CODE;
  }


  @SuppressWarnings("ConstantConditions")
  private static LocPosition getYardPosition(@NotNull String inSlot, EquipBasicLengthEnum inBasicLengthEnum) {
    try {
      return LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlot, null, inBasicLengthEnum, true);
    } catch (BizViolation inBizViolation) {
      // fail throws, so the return null below is not reached after a BizViolation.
      fail(inBizViolation.getMessage());
    }
    return null;
  }

  /**
   * Must run inside an open session.
   */
  private static void setRackStatus(@NotNull Position inPosition, boolean inIsRack) {
    // A StackStatus is found or created for the position's bin, so the bin always has a status to
    // update.
    StackStatus status = YardTestUtils.findOrCreateStackStatus(inPosition.getPosBin());
    StackStatusUtils.updateRackStatus(status, inIsRack);
    // The flush writes the rack flag before the caller's endHibernate.
    HibernateApi.getInstance().flush();
  }

  /**
   * Sets rail move kinds allowed on tz block where current test tp lies.
   *
   * @param inTzBlock TZ  to set move kinds allowed on.
   */
  private void setRailMoveKindsAllowed(AbstractBin inTzBlock) {
    // Opens its own session, so callers must end theirs first. A bin loaded in another session is
    // used here for the descendant lookup.
    startHibernateAtYard1111();
    List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    // A null descendant list is skipped without error, leaving no move kinds set.
    if (tpoints != null) {
      for (AbstractBin tpoint : tpoints) {
        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
        // Each stack under the bin gets the same combined RailDisch and RailLoad value, replacing
        // whatever it held.
        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
        // update is called for every record, whether it was just created or already existed.
        _hibernateApi.update(mka);
      }
    }
    endHibernate();
  }

  /**
   * Sets rail move kinds allowed for TZ containing the Tp pos.
   *
   * @param inLocPosition Tp Position.
   */
  private void updateRailMoveKinds(LocPosition inLocPosition) {
    // This session is used only to walk from the position's bin up to the level-2 ancestor.
    startHibernateAtYard1111();
    AbstractBin tpBin = inLocPosition.getPosBin();
    AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2L);
    // Closed before setRailMoveKindsAllowed, which opens its own session.
    endHibernate();
    if (tzBin != null) {
      setRailMoveKindsAllowed(tzBin);
    } else {
      fail("Could not setup test tz block.");
    }
  }

  /**
   * Creates EciPositions from formatted position.
   *
   * @param inUserContext      User Context.
   * @param inFormattedPosition Formatted position.
   * @param inBasicLengthEnum  BasicLength of equipment.
   * @param inCheKindEnum      {@link CheKindEnum} of the CHE.
   * @return "{@link EciPosition}".
   */
  private static EciPosition getEciPosition(UserContext inUserContext, String inFormattedPosition, EquipBasicLengthEnum inBasicLengthEnum,
                                            CheKindEnum inCheKindEnum) {
    // The fourth constructor argument is always passed as null from here.
    return new EciPosition(inUserContext, inFormattedPosition, inBasicLengthEnum, null, inCheKindEnum);
  }

  private void assertSerializedPositionEquals(String inFailureMessage, String inPosition) {
    // Shorthand: BASIC20, no CHE kind, and the input is also the expected output.
    assertSerializedPositionEquals(inFailureMessage, inPosition, BASIC20, (CheKindEnum) null);
  }

  private void assertSerializedPositionEquals(String inFailureMessage, String inFormattedPosition, EquipBasicLengthEnum inBasicLengthEnum,
                                       CheKindEnum inCheKindEnum) {
    // Round-trip form: the input string doubles as the expected result.
    assertSerializedPositionEquals(inFailureMessage, inFormattedPosition, inFormattedPosition, inBasicLengthEnum, inCheKindEnum);
  }

  private void assertSerializedPositionEquals(String inFailureMessage,
                                              String inOriginalPosition, String inResultPosition, EquipBasicLengthEnum inBasicLengthEnum,
                                              CheKindEnum inCheKindEnum) {
    // Opens its own session, so callers must have ended any session they started.
    startHibernateAtYard1111();
    UserContext userContext = ContextHelper.getThreadUserContext();
    // Parsing happens in the EciPosition constructor; getFormattedPosition then produces the
    // serialized string compared below.
    EciPosition eciPosition = getEciPosition(userContext, inOriginalPosition, inBasicLengthEnum, inCheKindEnum);
    String resultPosition = eciPosition.getFormattedPosition();
    // Logs input, the EciPosition's own string form and the result, to help read failures next to
    // the DEBUG output set up in setUp.
    LOGGER.info(inOriginalPosition + " => " + eciPosition + " serialized as " + resultPosition);
    assertEquals(inFailureMessage, inResultPosition, resultPosition);
    endHibernate();
  }
}
