/*
 * Test fixture for a vessel load job with three machines: a fetch crane created together with its
 * stowage and WS TZ blocks by AscBlockBuilder, a carry CHE, and a put QC, plus a vessel
 * destination slot. getTestData fills default names and positions through
 * populateWitDefaultValues. Those names must be set before initYardAndChes builds the yard and
 * machines into the inherited gkey fields, and before initUnits places the unit.
 * dispatchPendingCarryWa then uses the private AshTasks to move the carry work assignment toward
 * the fetch crane.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class TlsVesselLoadJobTestData extends BasicVesselLoadJobTestData {

  @Override
  public void initYardAndChes() throws BizViolation {

    // logical yard data
    YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
    YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
    YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);

    // Equipment data
    Assert.assertNull(_fetchCheGkey);
    Assert.assertNull(_carryCheGkey);
    Assert.assertNull(_putCheGkey);
    // Only the carry CHE is purged by name before initAhtChe recreates it; the fetch crane comes
    // from the block builder below.
    ControlTestUtils.purgeChe(getCarryCheName());

    Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
    _carryCheGkey = carryChe.getCheGkey();

    // The TZ name comes from the getOriginTzName override, so with the defaults the block pairs
    // A09 with W09 and the crane ASC09W.
    AscBlockData fetchBlockSet = new AscBlockData(getOriginAscBlockName(), getOriginTzName(), null, getFetchCheName());

    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(fetchBlockSet)
        .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
        .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());

    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

    // The detail map is keyed by the same AscBlockData instance passed to addBlock, so
    // fetchBlockSet is the lookup key for every value read from it.
    _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();

    // Create the put crane
    Che qcChe = ControlTestUtils.initQcChe(getPutCheName(), getLocSlotQcTz(), TlsControlTestUtils.getQcTzBlockFieldChanges(),
        false);
    _putCheGkey = qcChe.getCheGkey();

    // The stowage block gets the TZ group name, and its WS TZ block gkey is kept as the origin TZ.
    _originBlockGkey = detail.get(fetchBlockSet).getStowageBlockGkey();
    TlsControlTestUtils.assignTzGroupName(_originBlockGkey);
    _originTzBlockGkey = detail.get(fetchBlockSet).getWsTzBlockGkey();

    TlsControlTestUtils.assignBackReachTzGroupName(getPutCheName());

    // The WS TZ block is reloaded by gkey so its rack status can be updated.
    StackBlock originTz = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
    ControlTestUtils.updateTzBlockRackStatus(originTz, true);

    // The carry CHE starts with lift status FULL.
    carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

    ControlTestUtils.layoutYardWithBollards();
  }

  @Override
  public void initUnits() throws BizViolation {
    super.initUnits();

    // The carry WI gets the current time as its estimated move time.
    getCarryWi().setEstimatedMoveTime(new Date());
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_ufvGkey);
    LocPosition uflp = ufv.getUfvLastKnownPosition();
    // The unit keeps its last known location type, id, gkey and slot, and only the door direction
    // is replaced with NORTH before correctPosition applies it.
    LocPosition moveUfvPosition = LocPosition.createLocPosition(uflp.getPosLocType(), uflp.getPosLocId(),
        uflp.getPosLocGkey(), uflp.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
    ufv.correctPosition(moveUfvPosition, true);

    updateDoorDirections(DoorDirectionEnum.NORTH, DoorDirectionEnum.FWD);
  }

  /**
   * The returned instance has its defaults filled in, but initYardAndChes and initUnits are left
   * for the caller.
   */
  public static TlsVesselLoadJobTestData getTestData() {
    TlsVesselLoadJobTestData testData = new TlsVesselLoadJobTestData();
    testData.populateWitDefaultValues();
    return testData;
  }


  @Override
  public void populateWitDefaultValues() {
    super.populateWitDefaultValues();
    setUnitId("TEST4000011");
    setFetchCheName("ASC09W");
    setCarryCheName("SH01");
    setPutCheName("QC01");
    setCarryCheKind(CheKindEnum.ASH);

    // origin data with asc fetch crane
    setOriginAscBlockName("A09");
    // The origin position parts are the block A09 followed by "A", "01", "A". The same values,
    // joined with dots after "YARD", give the ECS string set below.
    setOriginParts(new PositionParts(new String[]{getOriginAscBlockName(), "A", "01", "A"}));
    setOriginAscBlockTzName("W09");
    setOriginTzPosParts(new PositionParts(new String[]{getOriginAscBlockTzName(), "A", "01", "A"}));

    // destination data
    setDestinationParts(new PositionParts("%s%s%s", new String[]{"05", "01", "82"}));
    setCvId("C11");
    setAutoDbPosQcTp(TlsVesselLoadJobTestData.TLS_POS_QC_TP);
    setOriginPositionEcsFormat("YARD.A09.A.01.A");
    setDestinationPositionEcsFormat("VESSEL.C11.05.01.82");

    setLocSlotQcTz("QCH01");
  }

  @NotNull
  public WorkAssignment dispatchPendingCarryWa(boolean inIsArrivedAtDestination) throws BizViolation {
    WorkAssignment carryWa = getCarryWi().getWiItvWorkAssignment();
    Assert.assertNotNull(carryWa);
    getControlDispatcher().dispatchPendingWorkAssignment(carryWa);

    _ashTasks.processAhtTravelToAscToLoad(carryWa, new Date());

    if (inIsArrivedAtDestination) {
      _ashTasks.processAhtAtAscToLoad(carryWa, getEciPositionFor(getAutoDbPosQcTp()), new Date());
    }
    return carryWa;
  }

  /**
   * Returns the TZ block name ("W09" by default), so initYardAndChes builds the block with that
   * TZ.
   */
  @Override
  public String getOriginTzName() {
    return getOriginAscBlockTzName();
  }

  /**
   * Both WS TZ slot constants hold the same string.
   */
  public static final String TLS_POS_WSTZ_SLOT = "WSRACK.W09.1";
  public static final String TLS_ASC_POS_WSTZ_SLOT = "WSRACK.W09.1";
  public static final String TLS_POS_QC_TP = "QCTP.QC01";
  public static final String BAY = "05";
  public static final String ROW = "01";
  public static final String TIER = "82";
  public static final String TLS_POS_DESTINATION = "VESSEL.C11.05.01.82";

  /**
   * Records carry-machine events for dispatchPendingCarryWa.
   */
  private final AshTasks _ashTasks = new AshTasks();

}
