/*
 * Checks how an N4 position becomes a dotted ECI position string, such as "YARD.A101.B.013.1",
 * "CLTP.3TZ.1.003.1" or "AGV.AGV01.C.F". Each test opens a session on yard 1111 and prepares the
 * state it needs: it moves a fixture unit, sets rack status, rewrites section or stack indices, or
 * assigns the fixture work instruction to a CHE. It then converts the position through
 * getConfiguredN4EciPositionAdapter, which runs the configured autodb extension once on a
 * ValueObject. Tests for positions on a CHE build N4EciPositionOnCheAdapter directly from a CHE
 * key. The fixture work instruction and units are shared, so tests reset or overwrite that state
 * before converting.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.control.eci.autodb.AbstractN4ToAutoDbFieldTransformer;
import com.talbero.control.eci.autodb.N4EciPositionAdapter;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.ExtensionPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.Position;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests for {@link N4EciPositionAdapter}
 */
@SuppressWarnings("OverlyCoupledClass")
public class N4EciPositionAdapterSaTestSuite extends EciPositionAdapterTestCase {
  public N4EciPositionAdapterSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Raises only the adapter class's log4j logger to DEBUG, after the base set-up has run.
    // Nothing here lowers it again, so the level stays raised for later tests in the same JVM.
    Logger.getLogger(N4EciPositionAdapter.class).setLevel(Level.DEBUG);
  }

  public void testUnsupportedPosition() {
    // A TRAIN location does not produce a String from the transform. The wrapper therefore reports
    // it as unsupported, and its getPosition would return null instead of a dotted string.
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition railcarPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.TRAIN, "XYZ", "XYZ", null, EquipBasicLengthEnum.BASIC20);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(railcarPos, null, null, null);
      assertTrue(adapter.isUnsupportedPosition());
    }).throwIfError();
  }

  public void testYardPosition() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // Worked example: the yard slot "A1013B" comes out as "YARD.A101.B.013.1". The block "A101",
      // the letter "B" and the three-digit "013" are reordered into separate parts, and a trailing
      // "1" is added even though the slot has no suffix.
      LocPosition locPosition1 = LocPosition.createYardPosition(getYrd1111(), "A1013B", null, null, true);
      IN4PositionAdapter adapter1 = getConfiguredN4EciPositionAdapter(locPosition1, null, null, null);
      assertEquals("YARD.A101.B.013.1", adapter1.getPosition());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // The APRN slot maps to the bare "QCSTACK" string, with no block or slot parts. This is the
      // same result testQcStackPosition gets when it sets the apron logical block as the bin.
      LocPosition locPosition2 = LocPosition.createYardPosition(getYrd1111(), "APRN", null, null, false);
      IN4PositionAdapter adapter2 = getConfiguredN4EciPositionAdapter(locPosition2, null, null, null);
      assertEquals("QCSTACK", adapter2.getPosition());
    }).throwIfError();
  }

  public void testValidVesselPositions() {
    sessionForYard1111().invokeRunnable(() -> {
      // The to-position of the fixture work instruction is a vessel slot. It converts to the visit
      // part followed by three slot parts, "01.01.82".
      LocPosition locPosition = getWiToPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, null, null);
      assertEquals("VESSEL.9850905.01.01.82", adapter.getPosition());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      LocPosition wiPos = getWiToPosition();
      // Worked example: the seven-character slot "0010182" is split 3 + 2 + 2 into "001.01.82". A
      // three-digit leading part is therefore kept as given, not trimmed to two digits.
      LocPosition posWith7Chars = LocPosition.createVesselPosition(wiPos.resolveOutboundCarrierVisit(), "0010182", wiPos.getPosOrientation(), true);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(posWith7Chars, null, null, null);
      assertEquals("VESSEL.9850905.001.01.82", adapter.getPosition());
    }).throwIfError();
  }

  public void testInvalidVesselPositions() {
    // Five-character and eight-character vessel slots are not converted. The failure shows up as
    // ERROR_CODE_EXTENSION_EXECUTION_FAILED in the MessageCollector that invoke returns, and the
    // test checks that collector instead of calling throwIfError. The conversion runs inside
    // getConfiguredN4EciPositionAdapter, so the helper's return value is not needed.
    MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        LocPosition wiPos = getWiToPosition();
        LocPosition posWith5Chars = LocPosition.createVesselPosition(wiPos.resolveOutboundCarrierVisit(), "01018", wiPos.getPosOrientation(), true);
        getConfiguredN4EciPositionAdapter(posWith5Chars, null, null, null);
      }
    });
    assertTrue(mc.containsMessage(ExtensionPropertyKeys.ERROR_CODE_EXTENSION_EXECUTION_FAILED));

    mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        LocPosition wiPos = getWiToPosition();
        LocPosition posWith8Chars = LocPosition.createVesselPosition(wiPos.resolveOutboundCarrierVisit(), "00101082", wiPos.getPosOrientation(), true);
        getConfiguredN4EciPositionAdapter(posWith8Chars, null, null, null);
      }
    });
    assertTrue(mc.containsMessage(ExtensionPropertyKeys.ERROR_CODE_EXTENSION_EXECUTION_FAILED));
  }

  public void testBargeBlankSlotPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // A generic vessel visit with a null slot yields only the visit part, "VESSEL.GEN_VESSEL".
      // In the next test the bay-only slot "03" is appended unchanged as ".03", so a partial
      // vessel slot is neither padded nor split.
      LocPosition locPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), null, null, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, null, null);
      assertEquals("VESSEL.GEN_VESSEL", adapter.getPosition());
    }).throwIfError();

  }

  public void testBargeBayOnlySlotPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), "03", null, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, null, null);
      assertEquals("VESSEL.GEN_VESSEL.03", adapter.getPosition());
    }).throwIfError();
  }

  public void testWatersideTPPositionForAscOrder() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("W10412.1", _ufv20FtGkey);
      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertEquals("WSTP.W104.2.041.1", adapter.getPosition());
    }).throwIfError();
  }

  /**
   * TP requires ECI adapter is aware of the WI's CHE assignment.
   */
  public void testWatersideTPPositionForAgvOrder() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("W10412.1", _ufv20FtGkey);
      setRackStatus(locPosition, false);
      // One position is converted twice. AGV gets only "WSTP.W104.2", while ASC gets the extra
      // "041.1" part, so here the CHE kind in the ValueObject alone decides how much of the slot
      // is emitted.
      IN4PositionAdapter adapterForAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertEquals("WSTP.W104.2", adapterForAgv.getPosition());
      IN4PositionAdapter adapterForAsc = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      // should include slot number (position info) for ASC
      assertEquals("WSTP.W104.2.041.1", adapterForAsc.getPosition());
    }).throwIfError();
  }
  public void testLsTpForAgvOrder () {
    sessionForYard1111().invokeRunnable(() -> {
      // The length passed in is BASIC20, even though the unit is the 40 ft fixture. For AGV the
      // landside TP result carries only the block "L301" and the part "3".
      LocPosition locPosition = updateUfvPosition("L30013.1", _ufv40FtGkey);
      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertEquals("LSTP.L301.3", adapter.getPosition());
    }).throwIfError();
  }
  public void testLsTpForAscOrder () {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("L30013.1", _ufv40FtGkey);
      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertEquals("LSTP.L301.3.001.1", adapter.getPosition());
    }).throwIfError();
  }

  // With support for rail op, the landside tp position string will contain posbin.
  public void testLandsideTPPositionWithRailOpSupport()
  {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("L10014.1", _ufv40FtGkey);
      setRackStatus(locPosition, false);
      AbstractBin tpBin = locPosition.getPosBin();
      AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2);
      if (tzBin != null)
      {
        setRailMoveKindsAllowed(tzBin);
      }
      else
      {
        fail("Could not setup test tz block.");
      }
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertEquals("LSTP.L101.4.001.1", adapter.getPosition());
    }).throwIfError();
  }

  // With support for rail op, the landside rack position string will contain posbin.
  public void testLandsideRackPositionWithRailOpSupportForAsc()
  {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("L10011.1", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      updateRailMoveKinds(locPosition);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertEquals("LSRACK.L101.1.001.1", adapter.getPosition());
    }).throwIfError();
  }

  // With support for rail op, the landside rack position string will contain posbin.
  public void testLandsideRackPositionWithRailOpSupportForAgv()
  {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("L10011.1", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      updateRailMoveKinds(locPosition);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertEquals("LSRACK.L101.1", adapter.getPosition());
    }).throwIfError();
  }

  public void testLandsideRackPositionWithRailOpSupportForAgvAtFacilityLevel()
  {
    sessionForYard1111().invokeRunnable(() -> {
      // Runs the same rail rack set-up and AGV conversion as the test above. throwIfError fails
      // the test if the session recorded an error during set-up or conversion.
      LocPosition locPosition = updateUfvPosition("L10011.1", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      updateRailMoveKinds(locPosition);
      getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
    }).throwIfError().hasError();
  }

  /**
   * TP requires ECI adapter is aware of the WI's CHE. Actual adapter calls use the work instruction object
   */
  public void testRailTPPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // Only the work instruction key is passed here, with no CHE kind or length. The non-rack
      // rail slot "R002001" gives "RCTP.R101.002", with no parts after the three-digit value.
      LocPosition locPosition = updateUfvPosition("R002001", _ufv40FtGkey);
      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("RCTP.R101.002", adapter.getPosition());
    }).throwIfError();
  }

  /**
   * TP requires ECI adapter is aware of the WI's CHE. Actual adapter calls use the work instruction object
   */
  public void testRailRackPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // When "R001003" is flagged as a rack, it converts to "RCRACK.R101.001". Like the rail TP,
      // it carries no lane or tier-style trailing parts.
      LocPosition locPosition = updateUfvPosition("R001003", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("RCRACK.R101.001", adapter.getPosition());
    }).throwIfError();
  }

  /**
   * TP requires ECI adapter is aware of the WI's CHE. Actual adapter calls use the work instruction object
   */
  public void testWatersideRackPositionWithTier() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("W10412.3", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      // For AGV always return slot 2.
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.AGV);
      assertEquals("WSRACK.W104.2", adapter.getPosition());
      // For ASC add rack if multi-level.
      IN4PositionAdapter adapterForCheKindAsc = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.ASC);
      assertEquals("WSRACK.W104.2.041.3", adapterForCheKindAsc.getPosition());
      // Add slot for unspecified
      IN4PositionAdapter adapterNullCheKind = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("WSRACK.W104.2.041.3", adapterNullCheKind.getPosition());
      // Add slot for QC
      IN4PositionAdapter adapterQcCheKind = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.QC);
      assertEquals("WSRACK.W104.2.041.3", adapterQcCheKind.getPosition());
    }).throwIfError();
  }

  /**
   * Case where rack has single tier. ECI adapter is then aware of the WI's CHE.
   */
  public void testWatersideRackPositionWithoutTier() {
    sessionForYard1111().invokeRunnable(() -> {
      // The slot "W10412" has no dotted suffix, yet ASC, QC and an unset CHE kind still get
      // "041.1", so a trailing "1" is supplied. AGV gets only "WSRACK.W104.2".
      LocPosition locPosition = updateUfvPosition("W10412", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      // For ASCs add slot if on WI
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.ASC);
      String adapterPosition = adapter.getPosition();
      assertEquals("WSRACK.W104.2.041.1", adapterPosition);

      // For AGVs, exclude slot.
      IN4PositionAdapter adapterForAgv = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.AGV);
      assertEquals("WSRACK.W104.2", adapterForAgv.getPosition());
      getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.ITV);
      assertEquals("WSRACK.W104.2", adapterForAgv.getPosition());

      // null results in slot suffix
      IN4PositionAdapter adapterNullCheKind = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("WSRACK.W104.2.041.1", adapterNullCheKind.getPosition());
      // QC slot suffix
      IN4PositionAdapter adapterQcCheKind = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, CheKindEnum.QC);
      assertEquals("WSRACK.W104.2.041.1", adapterQcCheKind.getPosition());
    }).throwIfError();
  }

  /**
   * Creates Landside rack position (no LANE).
   */
  public void testLandsideRackPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("L10012.1", _ufv40FtGkey);
      setRackStatus(locPosition, true);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertEquals("LSRACK.L101.2.001.1", adapter.getPosition());

      IN4PositionAdapter adapterWithNullCheKindEnum = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, null);
      assertEquals("LSRACK.L101.2.001.1", adapterWithNullCheKindEnum.getPosition());
    }).throwIfError();
  }

  /**
   * ECI adapter is aware of the CHE offering the move as well as the length of the unit.
   * @throws BizViolation
   */
  public void testTranstainerTzBlockForAsc() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // Worked example for the CLTP block "3TZ": slot "3T0031" gives "003" for BASIC20 and "004"
      // for BASIC40, and slot "3T0021" gives "001" and "002". For ASC, the basic length in the
      // ValueObject moves the value up by one for 40s, and the result ends with ".1".
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), "3T0031", null, null, true);
      IN4PositionAdapter adapterFor20sonAsc = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertNotNull(adapterFor20sonAsc);
      assertEquals("Unexpected position transformation for 20's on ASC", "CLTP.3TZ.1.003.1", adapterFor20sonAsc.getPosition());
      IN4PositionAdapter adapterFor40sonAsc = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ASC);
      assertNotNull(adapterFor40sonAsc);
      assertEquals("Unexpected position transformation for 40's on ASC", "CLTP.3TZ.1.004.1", adapterFor40sonAsc.getPosition());

      LocPosition locPositionForEvenSlot = LocPosition.createYardPosition(getYrd1111(), "3T0021", null, null, true);
      IN4PositionAdapter adapterFor20sonAscInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      assertNotNull(adapterFor20sonAscInEvenSlot);
      assertEquals("Unexpected position transformation for 20's on ASC", "CLTP.3TZ.1.001.1", adapterFor20sonAscInEvenSlot.getPosition());
      IN4PositionAdapter adapterFor40sonAscInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ASC);
      assertNotNull(adapterFor40sonAscInEvenSlot);
      assertEquals("Unexpected position transformation for 40's on ASC", "CLTP.3TZ.1.002.1", adapterFor40sonAscInEvenSlot.getPosition());
    }).throwIfError();
  }

  /**
   * ECI adapter is aware of the CHE offering the move as well as the length of the unit.
   * @throws BizViolation
   */
  public void testTranstainerTzBlockForRtg() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), "3T0031", null, null, true);
      // RTG gets exactly the strings ASC gets for both slots and both lengths, including the
      // trailing ".1".
      IN4PositionAdapter adapterFor20sonRtg = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.RTG);
      assertNotNull(adapterFor20sonRtg);
      assertEquals("Unexpected position transformation for 20's on RTG", "CLTP.3TZ.1.003.1", adapterFor20sonRtg.getPosition());
      IN4PositionAdapter adapterFor40sonRtg = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.RTG);
      assertNotNull(adapterFor40sonRtg);
      assertEquals("Unexpected position transformation for 40's on RTG", "CLTP.3TZ.1.004.1", adapterFor40sonRtg.getPosition());

      LocPosition locPositionForEvenSlot = LocPosition.createYardPosition(getYrd1111(), "3T0021", null, null, true);
      IN4PositionAdapter adapterFor20sonRtgInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.RTG);
      assertNotNull(adapterFor20sonRtgInEvenSlot);
      assertEquals("Unexpected position transformation for 20's on RTG", "CLTP.3TZ.1.001.1", adapterFor20sonRtgInEvenSlot.getPosition());
      IN4PositionAdapter adapterFor40sonRtgInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.RTG);
      assertNotNull(adapterFor40sonRtgInEvenSlot);
      assertEquals("Unexpected position transformation for 40's on RTG", "CLTP.3TZ.1.002.1", adapterFor40sonRtgInEvenSlot.getPosition());
    }).throwIfError();
  }

  /**
   * ECI adapter is aware of the CHE offering the move as well as the length of the unit.
   * @throws BizViolation
   */
  public void testTranstainerTzBlockForAgv() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // For AGV, both lengths give the BASIC40 value: "004" for "3T0031" and "002" for "3T0021".
      // There is no trailing ".1", so for AGV the length does not change the result.
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), "3T0031", null, null, true);
      IN4PositionAdapter adapterFor20sOnAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertNotNull(adapterFor20sOnAgv);
      assertEquals("Unexpected position transformation for 20's on AGV", "CLTP.3TZ.1.004", adapterFor20sOnAgv.getPosition());
      IN4PositionAdapter adapterFor40sOnAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.AGV);
      assertNotNull(adapterFor40sOnAgv);
      assertEquals("Unexpected position transformation for 40's on AGV", "CLTP.3TZ.1.004", adapterFor40sOnAgv.getPosition());

      LocPosition locPositionForEvenSlot = LocPosition.createYardPosition(getYrd1111(), "3T0021", null, null, true);
      IN4PositionAdapter adapterFor20sOnAgvInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertNotNull(adapterFor20sOnAgvInEvenSlot);
      assertEquals("Unexpected position transformation for 20's on AGV", "CLTP.3TZ.1.002", adapterFor20sOnAgvInEvenSlot.getPosition());
      IN4PositionAdapter adapterFor40sOnAgvInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.AGV);
      assertNotNull(adapterFor40sOnAgvInEvenSlot);
      assertEquals("Unexpected position transformation for 40's on AGV", "CLTP.3TZ.1.002", adapterFor40sOnAgvInEvenSlot.getPosition());
    }).throwIfError();
  }

  /**
   * ECI adapter is aware of the CHE offering the move as well as the length of the unit.
   * @throws BizViolation
   */
  public void testTranstainerTzBlockForAutoTruck() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // The ITV kind behaves like AGV: the BASIC40 value is used for both lengths and the trailing
      // part is dropped. The variable names and messages still say AGV.
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), "3T0031", null, null, true);
      IN4PositionAdapter adapterFor20sOnAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ITV);
      assertNotNull(adapterFor20sOnAgv);
      assertEquals("Unexpected position transformation for 20's on AGV", "CLTP.3TZ.1.004", adapterFor20sOnAgv.getPosition());
      IN4PositionAdapter adapterFor40sOnAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ITV);
      assertNotNull(adapterFor40sOnAgv);
      assertEquals("Unexpected position transformation for 40's on AGV", "CLTP.3TZ.1.004", adapterFor40sOnAgv.getPosition());

      LocPosition locPositionForEvenSlot = LocPosition.createYardPosition(getYrd1111(), "3T0021", null, null, true);
      IN4PositionAdapter adapterFor20sOnAgvInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ITV);
      assertNotNull(adapterFor20sOnAgvInEvenSlot);
      assertEquals("Unexpected position transformation for 20's on AGV", "CLTP.3TZ.1.002", adapterFor20sOnAgvInEvenSlot.getPosition());
      IN4PositionAdapter adapterFor40sOnAgvInEvenSlot = getConfiguredN4EciPositionAdapter(locPositionForEvenSlot, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ITV);
      assertNotNull(adapterFor40sOnAgvInEvenSlot);
      assertEquals("Unexpected position transformation for 40's on AGV", "CLTP.3TZ.1.002", adapterFor40sOnAgvInEvenSlot.getPosition());
    }).throwIfError();
  }

  /**
   * ECI adapter is aware of the CHE offering the move as well as the length of the unit.
   * @throws BizViolation
   */
  public void testGateReceivalOnCantileverTP() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // A truck position for visit "TR3103" gets its bin replaced by the TP bin of "3T0031". For
      // RTG it then converts to the same "CLTP.3TZ.1.003.1" and "CLTP.3TZ.1.004.1" as the yard
      // position, so the CLTP form here follows the bin, not the truck location type.
      LocPosition truckPosition = LocPosition.createTruckPosition(CarrierVisit.findOrCreateActiveTruckVisit(getFcy111(), "TR3103"), "1", null, "TIP");
      LocPosition tpPosition = LocPosition.createYardPosition(getYrd1111(), "3T0031", null, null, true);
      truckPosition.setPosBin(tpPosition.getPosBin());
      IN4PositionAdapter adapterForGateReceivalWith20s = getConfiguredN4EciPositionAdapter(truckPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.RTG);
      assertNotNull(adapterForGateReceivalWith20s);
      assertEquals("Unexpected gate receival position transformation for 20's", "CLTP.3TZ.1.003.1", adapterForGateReceivalWith20s.getPosition());
      IN4PositionAdapter adapterForGateReceivalWith40s = getConfiguredN4EciPositionAdapter(truckPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.RTG);
      assertNotNull(adapterForGateReceivalWith40s);
      assertEquals("Unexpected gate receival position transformation for 40's", "CLTP.3TZ.1.004.1", adapterForGateReceivalWith40s.getPosition());
    }).throwIfError();

    // This second session repeats the gate receival with the bin of "3T0021". It expects "001.1"
    // for BASIC20 and "002.1" for BASIC40, matching the yard TP results.
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition truckPosition = LocPosition.createTruckPosition(CarrierVisit.findOrCreateActiveTruckVisit(getFcy111(), "TR3103"), "1", null, "TIP");
      LocPosition tpPosition = LocPosition.createYardPosition(getYrd1111(), "3T0021", null, null, true);
      truckPosition.setPosBin(tpPosition.getPosBin());
      IN4PositionAdapter adapterForGateReceivalWith20s = getConfiguredN4EciPositionAdapter(truckPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.RTG);
      assertNotNull(adapterForGateReceivalWith20s);
      assertEquals("Unexpected gate receival position transformation for 20's", "CLTP.3TZ.1.001.1", adapterForGateReceivalWith20s.getPosition());
      IN4PositionAdapter adapterForGateReceivalWith40s = getConfiguredN4EciPositionAdapter(truckPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.RTG);
      assertNotNull(adapterForGateReceivalWith40s);
      assertEquals("Unexpected gate receival position transformation for 40's", "CLTP.3TZ.1.002.1", adapterForGateReceivalWith40s.getPosition());
    }).throwIfError();
  }

  public void testCantileverTPPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      AbstractBin bin = resolveBin("C0014.1", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv40FtGkey, EquipBasicLengthEnum.BASIC40);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 4L);
      _hibernateApi.saveOrUpdate(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 5L);
      _hibernateApi.saveOrUpdate(bin);
      IN4PositionAdapter adapterForAscAnd20s = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ASC);
      assertEquals("CLTP.C101.004.5.1", adapterForAscAnd20s.getPosition());

      IN4PositionAdapter adapterForAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.AGV);
      assertEquals("CLTP.C101.004.5", adapterForAgv.getPosition());

      IN4PositionAdapter adapterForAutoTruck = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ITV);
      assertEquals("CLTP.C101.004.5", adapterForAutoTruck.getPosition());
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  public void testCantileverRackPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      AbstractBin bin = resolveBin("C0011.1", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv40FtGkey, EquipBasicLengthEnum.BASIC40);
      setRackStatus(locPosition, true);
      assert bin != null;
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 6L);
      _hibernateApi.saveOrUpdate(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 5L);
      _hibernateApi.saveOrUpdate(bin);
      _hibernateApi.flush();

      IN4PositionAdapter adapterForAgv = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.AGV);
      assertEquals("CLRACK.C101.006", adapterForAgv.getPosition());

      IN4PositionAdapter adapterForAutoTruck = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ITV);
      assertEquals("CLRACK.C101.006", adapterForAutoTruck.getPosition());

      IN4PositionAdapter adapterForAsc = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ASC);
      assertEquals("CLRACK.C101.006.5.1", adapterForAsc.getPosition());
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 20' straddle containers
   */
  public void test20StraddleFtClTpPositionForAgvAndSectionEvenLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      // Worked example: the section is marked EVEN, the row is set to 2, the bin's column to 3,
      // and a stack is created at index 4 in the same section. A 20 ft unit for AGV then reads
      // "CLTP.C101.002.4", which reports 4, the index of the stack created here, not the bin's own
      // 3.
      AbstractBin bin = resolveBin("C0013", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv20FtGkey, EquipBasicLengthEnum.BASIC20);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      YardStack pairedStack = YardStack.updateOrCreateYardStack(yardSection, 4L);
      _hibernateApi.save(pairedStack);

      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      assertEquals("CLTP.C101.002.4", adapter.getPosition());
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 20' straddle containers
   */
  public void test20StraddleFtClTpPositionForAgvAndSectionOddLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      // With ODD lengths allowed, the same row 2 and column 3, and no extra stack created, AGV
      // gets "CLTP.C101.002.3", the bin's own column. The downcast assertion requires the bin to
      // be a YardStack before its index is written.
      AbstractBin posBin = resolveBin("C0015", "C101");
      LocPosition locPosition = updateUfvPosition(posBin, _ufv20FtGkey, EquipBasicLengthEnum.BASIC20);
      YardSection yardSection = _hibernateApi.downcast(posBin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);

      YardStack yardStack = _hibernateApi.downcast(posBin, YardStack.class);
      assert yardStack != null : "yardStack is null";
      Long originalRowIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long originalColIndex = (Long) posBin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      posBin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(posBin);

      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, originalRowIndex);
      posBin.setFieldValue(BlockField.AST_COL_INDEX, originalColIndex);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 20' straddle containers - Even Slot
   */
  public void test20StraddleFtClTpPositionForAgvAndSectionOddLgthAndEvenSlotIndex() {
    sessionForYard1111().invokeRunnable(() -> {
      // This test repeats the ODD section set-up on bin "C0015" with row 2 and column 3. It
      // expects the same "CLTP.C101.002.3" for a 20 ft unit on AGV.
      AbstractBin bin = resolveBin("C0015", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv20FtGkey, EquipBasicLengthEnum.BASIC20);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      yardSection.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
      Long indexBefore = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long rowBefore = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.AGV);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, indexBefore);
      bin.setFieldValue(BlockField.AST_COL_INDEX, rowBefore);
      _hibernateApi.flush();
    }).throwIfError();
  }

  public void test20StraddleFtClTpPositionForAscAndSectionEvenLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      AbstractBin bin = resolveBin("C0016", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv20FtGkey, EquipBasicLengthEnum.BASIC20);
      setRackStatus(locPosition, false);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3.1", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 20' straddle containers
   */
  public void test20StraddleFtClTpPositionForAscAndSectionOddLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      AbstractBin bin = resolveBin("C0015", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv20FtGkey, EquipBasicLengthEnum.BASIC20);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC20, CheKindEnum.ASC);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3.1", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 40' straddle containers
   */
  public void test40StraddleFtClTpPositionForAgvAndSectionEvenLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      // A 40 ft unit at row 2 and column 3 gives "CLTP.C101.002.3" for AGV, the bin's own column.
      // Compare the 20 ft EVEN case, where a stack created at index 4 was reported instead.
      AbstractBin bin = resolveBin("C0016", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv40FtGkey, EquipBasicLengthEnum.BASIC40);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      setRackStatus(locPosition, false);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.AGV);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
      _hibernateApi.flush();
    }).throwIfError();
  }

  /**
   * For 40' straddle containers
   */
  public void test40StraddleFtClTpPositionForAscAndSectionEvenLgth() {
    sessionForYard1111().invokeRunnable(() -> {
      AbstractBin bin = resolveBin("C0016", "C101");
      LocPosition locPosition = updateUfvPosition(bin, _ufv40FtGkey, EquipBasicLengthEnum.BASIC40);
      setRackStatus(locPosition, false);
      YardSection yardSection = _hibernateApi.downcast(bin.getAbnParentBin(), YardSection.class);
      assert yardSection != null;
      Long valueBeforeIndex = (Long) yardSection.getFieldValue(BlockField.ASN_ROW_INDEX);
      Long valueBeforeRow = (Long) bin.getFieldValue(BlockField.AST_COL_INDEX);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, 2L);
      _hibernateApi.save(yardSection);
      bin.setFieldValue(BlockField.AST_COL_INDEX, 3L);
      _hibernateApi.save(bin);

      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, EquipBasicLengthEnum.BASIC40, CheKindEnum.ASC);
      String position = adapter.getPosition();
      assertEquals("CLTP.C101.002.3.1", position);
      yardSection.setFieldValue(BlockField.ASN_ROW_INDEX, valueBeforeIndex);
      bin.setFieldValue(BlockField.AST_COL_INDEX, valueBeforeRow);
    }).throwIfError();
  }

  public void testAgvPosition() {
    // The work instruction is first returned to PLANNED with no assignments. It is then given an
    // ITV work assignment on AGV01 at CARRY_UNDERWAY. Its from-position then converts to just
    // "AGV.AGV01", with no carry or door parts.
    sessionForYard1111().invokeRunnable(() -> {
      resetWi();
      updateWiUnderwayOnAgv();
      LocPosition locPosition = getWiFromPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      String adapterPosition = adapter.getPosition();
      assertEquals("AGV.AGV01", adapterPosition);
    }).throwIfError();
  }

  public void testAutoTruckPosition() {
    // The same flow with AGV11 as the ITV assignment gives "AGV.AGV11". The auto-truck fixture is
    // reported with the same "AGV" prefix.
    sessionForYard1111().invokeRunnable(() -> {
      resetWi();
      updateWiUnderwayOnAutoTruck();
      LocPosition locPosition = getWiFromPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      String adapterPosition = adapter.getPosition();
      assertEquals("AGV.AGV11", adapterPosition);
    }).throwIfError();
  }


  public void testAgvPositionOnCheAdapter() {
    sessionForYard1111().invokeRunnable(() -> {
      // Worked mapping from the five cases below. Carry positions CENTER, AFT, FWD and UNKNOWN
      // become "C", "R", "F" and "U", with carriage slots "2", "3", "1" and "0". Door directions
      // FWD, AFT and UNKNOWN become "F", "R" and "U". Nulls for both behave like UNKNOWN.
      N4EciPositionOnCheAdapter cheAdapter1 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _agvGkey, CarryPositionEnum.CENTER, DoorDirectionEnum.FWD);
      assertEquals("AGV.AGV01.C.F", cheAdapter1.getPosition());
      assertEquals("2", cheAdapter1.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter2 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _agvGkey, CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);
      assertEquals("AGV.AGV01.R.U", cheAdapter2.getPosition());
      assertEquals("3", cheAdapter2.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter3 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _agvGkey, CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      assertEquals("AGV.AGV01.F.R", cheAdapter3.getPosition());
      assertEquals("1", cheAdapter3.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter4 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _agvGkey, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.AFT);
      assertEquals("AGV.AGV01.U.R", cheAdapter4.getPosition());
      assertEquals("0", cheAdapter4.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter5 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _agvGkey, null, null);
      // With nulls, getPosition and the built LocPosition's operational position id agree on
      // "AGV.AGV01.U.U". The LocPosition's slot holds only the short name "AGV01".
      assertEquals("AGV.AGV01.U.U", cheAdapter5.getPosition());
      assertEquals("AGV01", cheAdapter5.getCheShortName());
      assertEquals("AGV01", cheAdapter5.getLocPosition().getPosSlot());
      assertEquals("AGV.AGV01.U.U", cheAdapter5.getLocPosition().getPosOperationalPosId());
      assertEquals("0", cheAdapter5.getSlotOnCarriage());
    }).throwIfError();
  }

  public void testAutoTruckPositionOnCheAdapter() {
    sessionForYard1111().invokeRunnable(() -> {
      // The auto-truck CHE follows the same carry and door mapping as AGV01. Every string keeps
      // the "AGV" prefix with the short name "AGV11".
      N4EciPositionOnCheAdapter cheAdapter1 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _autoTruckGkey, CarryPositionEnum.CENTER, DoorDirectionEnum.FWD);
      assertEquals("AGV.AGV11.C.F", cheAdapter1.getPosition());
      assertEquals("2", cheAdapter1.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter2 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _autoTruckGkey, CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);
      assertEquals("AGV.AGV11.R.U", cheAdapter2.getPosition());
      assertEquals("3", cheAdapter2.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter3 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _autoTruckGkey, CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      assertEquals("AGV.AGV11.F.R", cheAdapter3.getPosition());
      assertEquals("1", cheAdapter3.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter4 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _autoTruckGkey, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.AFT);
      assertEquals("AGV.AGV11.U.R", cheAdapter4.getPosition());
      assertEquals("0", cheAdapter4.getSlotOnCarriage());

      N4EciPositionOnCheAdapter cheAdapter5 = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(),
          _autoTruckGkey, null, null);
      assertEquals("AGV.AGV11.U.U", cheAdapter5.getPosition());
      assertEquals("AGV11", cheAdapter5.getCheShortName());
      assertEquals("AGV11", cheAdapter5.getLocPosition().getPosSlot());
      assertEquals("AGV.AGV11.U.U", cheAdapter5.getLocPosition().getPosOperationalPosId());
      assertEquals("0", cheAdapter5.getSlotOnCarriage());
    }).throwIfError();
  }

  public void testAscSpreaderPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // This test uses a CHE work assignment, not the ITV one, on ASC01 at CARRY_UNDERWAY. The
      // from-position then converts to "ASCSPREADER.ASC01".
      resetWi();
      updateWiUnderwayOnAsc();
      LocPosition locPosition = getWiFromPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("ASCSPREADER.ASC01", adapter.getPosition());
    }).throwIfError();
  }

  public void testAscSpreaderPositionForRtg() {
    sessionForYard1111().invokeRunnable(() -> {
      resetWi();
      // Before the assignment, ASC01 is changed to an automated RTG within this session. The
      // result is still "ASCSPREADER.ASC01", so an automated RTG gets the same spreader form here.
      WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
      Che che = Che.findCheByShortNameProxy("ASC01");
      assertNotNull(che);
      che.updateCheKindEnum(CheKindEnum.RTG);
      che.setCheIsAutomated(true);
      workInstruction.updateWiCheWorkAssignment(createWorkAssignment(che));
      workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

      LocPosition locPosition = getWiFromPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("ASCSPREADER.ASC01", adapter.getPosition());
    }).throwIfError();
  }

  public void testAscSpreaderPositionOnCheAdapter() {
    sessionForYard1111().invokeRunnable(() -> {
      // Built directly from the ASC CHE key with UNKNOWN carry and door, the on-CHE adapter gives
      // "ASCSPREADER.ASC01". This has none of the carry and door parts that the AGV form has.
      Che che = Che.findCheByShortNameProxy("ASC01");
      String adapterPosition = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), che.getCheGkey(),
          CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN).getPosition();
      assertEquals("ASCSPREADER.ASC01", adapterPosition);
    }).throwIfError();
  }

  public void testAscSpreaderPositionOnCheAdapterForRtg() {
    sessionForYard1111().invokeRunnable(() -> {
      Che che = Che.findCheByShortNameProxy("ASC01");
      assertNotNull("Could not find che for:ASC01", che);
      che.updateCheKindEnum(CheKindEnum.RTG);
      che.setCheIsAutomated(true);
      // ASC01 is made an automated RTG before the adapter is built, and the spreader string is
      // unchanged. The change is flushed at the end of the session.
      String adapterPosition = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), che.getCheGkey(),
          CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN).getPosition();
      assertEquals("ASCSPREADER.ASC01", adapterPosition);
      _hibernateApi.flush();
    }).throwIfError();
  }

  public void testAscRehandleMoveKind()
  {
    // This test needs no session or adapter configuration. It calls the static transformer
    // instance directly, and YardShift maps to "YARD".
    assertEquals("YARD", AUTO_DB_FIELD_TRANSFORMER.convertN4WiMoveKindToAutoDb(WiMoveKindEnum.YardShift));
  }

  public void testQcSpreaderPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // A CHE assignment on QC101 uses PUT_UNDERWAY rather than CARRY_UNDERWAY. The from-position
      // then converts to "QCSPREADER.QC101".
      resetWi();
      updateWiUnderwayOnQc();
      LocPosition locPosition = getWiFromPosition();
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("QCSPREADER.QC101", adapter.getPosition());
    }).throwIfError();
  }

  public void testQcSpreaderPositionOnCheAdapter() {
    sessionForYard1111().invokeRunnable(() -> {
      // The on-CHE adapter for the QC key, with UNKNOWN carry and door, gives the same
      // "QCSPREADER.QC101" as the work instruction route.
      String adapterPosition = new N4EciPositionOnCheAdapter(ContextHelper.getThreadUserContext(), _qcGkey,
          CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN).getPosition();
      assertEquals("QCSPREADER.QC101", adapterPosition);
    }).throwIfError();
  }

  public void testQcStackPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // The apron logical block is found or created, and the unit is moved to its name. The bin is
      // then set on the returned position explicitly before converting, and the result is
      // "QCSTACK", the same as the APRN slot in testYardPosition.
      AbstractBin apronBin = YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
      assertNotNull(apronBin);
      LocPosition locPosition = updateUfvPosition(apronBin.getAbnName(), _ufv40FtGkey);
      locPosition.setPosBin(apronBin);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, null, null);
      assertEquals("QCSTACK", adapter.getPosition());
    }).throwIfError();
  }

  public void testQcPlatformPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // The QC slot "QC101WC.1" converts to "QCPLATFORM.QC101.WS.C", passing the work instruction
      // key and no CHE kind.
      LocPosition locPosition = updateUfvPosition("QC101WC.1", _ufv40FtGkey);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("QCPLATFORM.QC101.WS.C", adapter.getPosition());
    }).throwIfError();
  }

  public void testQcTzPosition() {
    sessionForYard1111().invokeRunnable(() -> {
      // "QC10111.1" gives "QCTP.QC101.1", and in the next test "QC10112.1" gives "QCTP.QC101.2".
      // Only the last digit before the dot differs, and it becomes the final part.
      LocPosition locPosition = updateUfvPosition("QC10111.1", _ufv40FtGkey);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("QCTP.QC101.1", adapter.getPosition());
    }).throwIfError();
  }

  public void testQcTzPositionLane2() {
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition locPosition = updateUfvPosition("QC10112.1", _ufv40FtGkey);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("QCTP.QC101.2", adapter.getPosition());
    }).throwIfError();
  }

  public void testMaintenancePosition() throws BizViolation {
    String destinationTzPosition = "MAINT.02WS.1";
    // Delegates to assertMaintenanceRechargePositions with group "MAINTENANCE". That helper builds
    // the destination block and expects "MAINT.02WS.1" to convert back to itself.
    assertMaintenanceRechargePositions("MAINTENANCE", "MAINT.02WS.1");
  }

  public void testRechargePosition() throws BizViolation {
    String destinationTzPosition = "RECH.02WS.1";
    // This is the same round-trip check for the "RECHARGE" group, expecting "RECH.02WS.1" to come
    // back unchanged.
    assertMaintenanceRechargePositions("RECHARGE", "RECH.02WS.1");
  }

  public void testXRayPosition() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // The slot "XR0012" gives "X-RAY.XRY.2", passing only the work instruction key.
      LocPosition locPosition = updateUfvPosition("XR0012", _ufv40FtGkey);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, _wi40FtGkey, null, null);
      assertEquals("X-RAY.XRY.2", adapter.getPosition());
    }).throwIfError();
  }

  public void testNotOnTerminalPosition() throws BizViolation {
    final String destinationTzPosition = "OUT.NOT_ON_TERMINAL";
    // The location string is parsed into a LocPosition before any session is opened. Converting it
    // inside the session must return the identical string, so the OUT position round-trips
    // unchanged.
    final LocPosition destLocPosition = TransformersHelper.createLocPositionFromLocString(destinationTzPosition);
    assertNotNull("destination location is null", destLocPosition);

    sessionForYard1111().invokeRunnable(() -> {
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(destLocPosition, null, null, null);
      assertNotNull("N4EciPosition is null", adapter);
      String autodbPosition = adapter.getPosition();
      assertNotNull("autodbPosition is null", autodbPosition);
      assertEquals("cannot convert correctly from autodb position to N4 position", "OUT.NOT_ON_TERMINAL", autodbPosition);
    }).throwIfError();
  }

  public void testTranstainerBlockPos() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // A transtainer block slot uses the plain YARD form. "3R003A.1" gives "YARD.3RTG.A.003.1",
      // with the letter moved ahead of the three-digit value and ".1" kept.
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), "3R003A.1", null, null, true);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, null, null);
      assertNotNull(adapter);
      assertEquals("Unexpected position transformation", "YARD.3RTG.A.003.1", adapter.getPosition());
    }).throwIfError();

  }

  @SuppressWarnings("ConstantConditions")
  public void testParallelBufferPosition() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // The first session builds block "P" from the default straddle block field changes, with
      // ABN_Z_INDEX_MAX set to 1. It switches the block to BUFFER_PARALLEL and creates its
      // sections and stacks, then checks that ABM_SECTION descendants exist before the second
      // session converts.
      FieldChanges fcs = YardTestUtils.getDefaultStraddleBlockFieldChanges();
      fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1L);
      String pbBlockCode = "P";
      StackBlock parallelBuffersBlock = YardTestUtils.findOrCreateStackBlock(pbBlockCode, fcs);
      assertNotNull(parallelBuffersBlock);
      parallelBuffersBlock.updateAyblkBlockType(YardBlockTypeEnum.BUFFER_PARALLEL);
      YardTestUtils.createOrUpdateSectionsAndStacks(parallelBuffersBlock, 1, 25, 1, 1, YardTestUtils.getDefaultStraddleSectionFieldChanges(), true);
      assertTrue(parallelBuffersBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      String testPbName = "P005";
      EquipBasicLengthEnum equipBasicLengthEnum = EquipBasicLengthEnum.BASIC20;
      // In a fresh session, the slot "P005" with BASIC20 converts for AGV to "PB.P005". The slot
      // name is kept whole after the "PB" prefix, with no split or padding.
      LocPosition locPosition = LocPosition.createYardPosition(getYrd1111(), testPbName, null, equipBasicLengthEnum, true);
      assertNotNull(locPosition);
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(locPosition, null, equipBasicLengthEnum, CheKindEnum.AGV);
      assertNotNull(adapter);
      String eciPositionStr = adapter.getPosition();
      //noinspection SpellCheckingInspection
      assertEquals("PB.P005", eciPositionStr);
    }).throwIfError();
  }

  @NotNull
  @Override
  protected String getYardModelCode() {
    //noinspection SpellCheckingInspection
    return YARD_MODEL_CODE;
  }

  /**
   * Converts a position by running the autodb/teams ECI extension once, at call time, on a
   * ValueObject that holds the position under WI_FROM_POS_SLOT. The work instruction key, CHE kind
   * and basic length are set only when non-null, so passing null leaves that field unset. A
   * failure in the transform therefore happens inside the caller's session, as
   * testInvalidVesselPositions needs. The returned adapter treats any non-String result as
   * unsupported, and getPosition then returns null.
   */
  @NotNull
  private static IN4PositionAdapter getConfiguredN4EciPositionAdapter(
      @NotNull final LocPosition inLocPosition, @Nullable Serializable inWiGkey,
      @Nullable final EquipBasicLengthEnum inEquipBasicLengthEnum,
      @Nullable CheKindEnum inCheKindEnum
  ) {
    // The same metafield id is used twice: as the key the position is stored under, and as the
    // field the extension is asked to transform.
    final MetafieldId locPositionMetafieldId = InventoryBizMetafield.WI_FROM_POS_SLOT;
    ValueObject fromPosVao = new ValueObject(null);
    fromPosVao.setFieldValue(locPositionMetafieldId, inLocPosition);
    if (inWiGkey != null) {
        fromPosVao.setFieldValue(MovesField.WI_GKEY,inWiGkey);
    }
    if (inCheKindEnum != null) {
        fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM,inCheKindEnum);
    }
    if (inEquipBasicLengthEnum != null) {
        fromPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, inEquipBasicLengthEnum);
    }
    // The adapter id is resolved from the configuration for type "autodb" and "teams" on every
    // call. The result is computed here once and captured by the anonymous adapter.
    final Object transformationResult = EciExtensionUtils.transformN4ToEci(
        EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"),
        locPositionMetafieldId,
        fromPosVao);
    return new IN4PositionAdapter() {
      @Override
      public boolean isUnsupportedPosition() {
        // A null result is also unsupported, because instanceof is false for null. This keeps
        // getPosition from ever calling toString on null.
        return !(transformationResult instanceof String);
      }

      @Override
      @Nullable
      public String getPosition() {
        if (isUnsupportedPosition()) {
          return null;
        }
        // On a String, toString returns the same string, so the transform's output is passed
        // through unchanged.
        return transformationResult.toString();
      }
    };
  }
   /**
    * Finds the stack block by name, then finds the bin for an internal slot string in the
    * STOWAGE_CONTAINERS bin context. Both lookups are asserted non-null, so a missing fixture
    * fails here rather than later with a NullPointerException.
    */
   private static AbstractBin resolveBin(String inPosSlot,String inBlockName) {
     StackBlock clTz = YardTestUtils.findStackBlock(inBlockName);
     assertNotNull(clTz);
     AbstractBin posBin = clTz.findDescendantBinFromInternalSlotString(inPosSlot,BinContext.findBinContext("STOWAGE_CONTAINERS"));
     assertNotNull("Bin not found for=" + inPosSlot,posBin);
     return posBin;
   }

  /**
   * Builds a yard position directly from a bin, with an empty slot string, the given length and
   * 1L. It logs the position, then records it as the unit's last known position stamped with the
   * current time. The position built here is returned, not reread from the unit.
   */
  private LocPosition updateUfvPosition(@NotNull AbstractBin inPosBin, @NotNull Serializable inUfvGkey, EquipBasicLengthEnum inLengthEnum) {
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
    LocPosition position = LocPosition.createYardPosition(getYrd1111(), inPosBin, "", inLengthEnum, 1L);
    LogUtils.forceLogAtDebug(LOGGER, position);
    ufv.updateLastKnownPosition(position, new Date());
    return position;
  }

  /**
   * Moves a unit by slot string. The thread data source is switched to AUTOMATION before
   * updateYardSlot and is not switched back here. A BizViolation is wrapped by BizFailure.wrap and
   * rethrown, so this method can be called from the Runnable lambdas, which cannot throw checked
   * exceptions. The result is the unit's last known position after the update.
   */
  @NotNull
  private static LocPosition updateUfvPosition(@NotNull String inSlot, @NotNull Serializable inUfvGkey) {
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, inUfvGkey);
    try {
      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
      ufv.updateYardSlot(inSlot);
    } catch (BizViolation inViolation) {
      throw BizFailure.wrap(inViolation);
    }
    return ufv.getUfvLastKnownPosition();
  }

  @NotNull
  private static WorkAssignment createWorkAssignment(@NotNull Che inChe ) {
    return  WorkAssignment.create(inChe, WaStatusEnum.UNKNOWN,WaMovePurposeEnum.UNKNOWN);
  }

  /**
   * Finds or creates the stack status for the position's bin and sets its rack flag. The flush
   * writes the change before the next conversion runs.
   */
  private static void setRackStatus(@NotNull Position inPosition, boolean inIsRack) {
    StackStatus status = YardTestUtils.findOrCreateStackStatus(inPosition.getPosBin());
    StackStatusUtils.updateRackStatus(status, inIsRack);
    HibernateApi.getInstance().flush();
  }

  @Nullable
  private LocPosition getWiFromPosition() {
    // Reads the from-position of the fixture 40 ft work instruction in the current session. The
    // CHE tests convert this position after setting the move stage.
    WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    return wi.getWiFromPosition();
  }

  @Nullable
  private LocPosition getWiToPosition() {
    WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    return wi.getWiToPosition();
  }

  @Nullable
  private LocPosition getUfvPosition() {
    // Reads the last known position of the 40 ft fixture unit in the current session.
    UnitFacilityVisit ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv40FtGkey);
    return ufv.getUfvLastKnownPosition();
  }

  /**
   * Assigns QC101 through the CHE work assignment and sets PUT_UNDERWAY. The QC spreader test
   * relies on this pairing.
   */
  private void updateWiUnderwayOnQc() {
    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    Che che = Che.findCheByShortNameProxy("QC101");
    assertNotNull(che);
    workInstruction.updateWiCheWorkAssignment(createWorkAssignment(che));
    workInstruction.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
  }

  /**
   * Assigns ASC01 through the CHE work assignment and sets CARRY_UNDERWAY.
   */
  private void updateWiUnderwayOnAsc() {
    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    Che che = Che.findCheByShortNameProxy("ASC01");
    assertNotNull(che);
    workInstruction.updateWiCheWorkAssignment(createWorkAssignment(che));
    workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
  }

  /**
   * Assigns AGV01 through the ITV work assignment, not the CHE one, and sets CARRY_UNDERWAY.
   */
  private void updateWiUnderwayOnAgv() {
    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    Che che = Che.findCheByShortNameProxy("AGV01");
    assertNotNull(che);
    workInstruction.updateWiItvWorkAssignment(createWorkAssignment(che));
    workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
  }

  /**
   * Assigns AGV11 through the ITV work assignment and sets CARRY_UNDERWAY, the same as the AGV01
   * helper.
   */
  private void updateWiUnderwayOnAutoTruck() {
    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    Che che = Che.findCheByShortNameProxy("AGV11");
    assertNotNull(che);
    workInstruction.updateWiItvWorkAssignment(createWorkAssignment(che));
    workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
  }

  /**
   * Returns the fixture work instruction to PLANNED. It clears both the CHE and ITV assignments
   * and both dispatch flags, so each CHE test begins from the same state whatever an earlier test
   * assigned.
   */
  private void resetWi() {
    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi40FtGkey);
    workInstruction.updateWiMoveStage(WiMoveStageEnum.PLANNED);
    workInstruction.updateWiCheWorkAssignment(null);
    workInstruction.updateWiItvWorkAssignment(null);
    workInstruction.updateWiEcStateDispatch(false);
    workInstruction.updateWiEcStateItvDispatch(false);
  }

  /**
   * In its own session, resets the test data for the group and sets up the destination ASC block
   * and its TZ. It then allows move kind Other and initializes stack statuses for the block. After
   * that session, the destination string is parsed and converted in a second session and must come
   * back identical.
   */
  private void assertMaintenanceRechargePositions(@NotNull String inTzaGroupName, @NotNull String inDestinationTzPosition) throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestDataForTzaGroupName(inTzaGroupName, inDestinationTzPosition);
      data.reset();
      StackBlock ascBlock = ControlTestUtils.initAscBlock(data.getDestinationAscBlockName());
      ControlTestUtils.initWsTz(ascBlock, data.getDestinationAscBlockTzName(), data.getDestinationTzaGroupName(), WiMoveKindEnum.Other);
      YardTestUtils.createOrUpdateMoveKindsAllowed(ascBlock, WiMoveKindEnum.Other);
      YardTestUtils.initializeStackStatusForBlock(ascBlock);
    }).throwIfError();

    // The string is parsed between the two sessions, after the block set-up has run to completion.
    final LocPosition destLocPosition = TransformersHelper.createLocPositionFromLocString(inDestinationTzPosition);
    assertNotNull("locPosition is null", destLocPosition);
    sessionForYard1111().invokeRunnable(() -> {
      IN4PositionAdapter adapter = getConfiguredN4EciPositionAdapter(destLocPosition, null, null, null);
      assertNotNull("adapter is null", adapter);
      String autodbPosition = adapter.getPosition();
      assertNotNull("autodbPosition is null", autodbPosition);
      assertEquals(inDestinationTzPosition, autodbPosition);
    }).throwIfError();
  }
  /**
   * Opens its own session, even when called from inside another one. For each ABM_STACK under the
   * given bin, it replaces the stack's allowed move kinds with RailDisch and RailLoad and updates
   * the record. A null list is skipped without failing.
   */
  private void setRailMoveKindsAllowed(AbstractBin inTzBlock)
  {
    sessionForYard1111().invokeRunnable(() -> {
      List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
      if (tpoints != null)
      {
        for (AbstractBin tpoint : tpoints)
        {
          MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
          String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad});
          mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
          _hibernateApi.update(mka);
        }
      }
    }).throwIfError();
  }

  /**
   * The target bin is the level-2 ancestor of the position's bin. If that ancestor is null, the
   * test fails instead of setting move kinds.
   */
  private void updateRailMoveKinds(LocPosition inLocPosition)
  {
    AbstractBin tpBin = inLocPosition.getPosBin();
    AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2);
    if (tzBin != null)
    {
      setRailMoveKindsAllowed(tzBin);
    }
    else
    {
      fail("Could not setup test tz block.");
    }
  }

  //~ Static Fields/Initializers /////////////////////////////////////////
  private static final String YARD_MODEL_CODE = "EciPaN4a";
  /**
   * A shared transformer instance, called directly by testAscRehandleMoveKind with no session or
   * extension configuration.
   */
  private static final AbstractN4ToAutoDbFieldTransformer AUTO_DB_FIELD_TRANSFORMER = new AbstractN4ToAutoDbFieldTransformer();
  /**
   * The logger that updateUfvPosition writes the created position to when it moves a unit by bin.
   */
  private static final Logger LOGGER = Logger.getLogger(N4EciPositionAdapterSaTestSuite.class);
}
