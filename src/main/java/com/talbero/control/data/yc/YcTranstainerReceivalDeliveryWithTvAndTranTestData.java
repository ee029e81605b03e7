/*
 * Combines a receival fixture and a delivery fixture that use the same truck position into one
 * scenario, with one gate and one truck visit. The factory builds both sub-fixtures and moves the
 * delivery unit and origin so they cannot overlap with the receival unit and destination.
 * Destination-side values and CHE names are read from the receival fixture, and origin-side values
 * from the delivery fixture. resetShared must run first: it purges, rebuilds the yard and stores
 * the gate and visit keys that resetReceivalData and resetDeliveryData reload. Both sub-fixtures
 * are static, so they are shared by every instance.
 */
package com.talbero.control.data.yc;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcTranstainerReceivalDeliveryWithTvAndTranTestData
{
  /**
   * Keys of the shared gate, truck visit and the two transactions. resetShared and the reset
   * methods set them, and the reset methods reload entities from them.
   */
  private Serializable                                _gateGkey;
  private Serializable                                _trvdGkey;
  private Serializable                                _recTranGkey;
  private Serializable                                _delTranGkey;
  /**
   * Static: each factory call replaces these for every instance created earlier.
   */
  private static YcTranstainerReceivalWithTvAndTranTestData _ycTranstainerReceivalWithTvAndTranTestData;
  private static YcTranstainerDeliveryWithTvAndTranTestData _ycTranstainerDeliveryWithTvAndTranTestData;


  public void initYardAndChes() throws BizViolation
  {
    // Only the receival fixture's yard setup runs; the delivery fixture uses the same layout.
    _ycTranstainerReceivalWithTvAndTranTestData.initYardAndChes();
  }

  @NotNull
  public static YcTranstainerReceivalDeliveryWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition inTruckContainerPosition)
  {
    YcTranstainerReceivalDeliveryWithTvAndTranTestData testData = new YcTranstainerReceivalDeliveryWithTvAndTranTestData();
    // Each cast depends on the factory returning its own subclass; otherwise a ClassCastException
    // is thrown here.
    _ycTranstainerReceivalWithTvAndTranTestData = (YcTranstainerReceivalWithTvAndTranTestData) YcTranstainerReceivalWithTvAndTranTestData.getTestDataForTruckPosition(inTruckContainerPosition);
    _ycTranstainerDeliveryWithTvAndTranTestData = (YcTranstainerDeliveryWithTvAndTranTestData) YcTranstainerDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(inTruckContainerPosition);

    // Delivery uses its own unit and origin, distinct from the receival unit and destination
    _ycTranstainerDeliveryWithTvAndTranTestData.setOrigin("010043.1");
    _ycTranstainerDeliveryWithTvAndTranTestData.setOriginPositionEcsFormat("YARD.01ASC.1.0043.1");
    _ycTranstainerDeliveryWithTvAndTranTestData.setUnitId("TEST0000002");
    // These checks are Java assert statements, so they run only when assertions are enabled.
    assert !_ycTranstainerDeliveryWithTvAndTranTestData.getOrigin().equals(_ycTranstainerReceivalWithTvAndTranTestData.getDestination());
    assert !_ycTranstainerDeliveryWithTvAndTranTestData.getOriginPositionEcsFormat().equals(_ycTranstainerReceivalWithTvAndTranTestData.getDestinationPositionEcsFormat());
    assert !_ycTranstainerDeliveryWithTvAndTranTestData.getUnitId().equals(_ycTranstainerReceivalWithTvAndTranTestData.getUnitId());
    // The returned object holds no sub-fixture itself; all its getters read the static fields set
    // just above.
    return testData;
  }

  public String getChassisId()
  {
    // The chassis, the CHE names, the truck and the destination values below all come from the
    // receival fixture.
    return _ycTranstainerReceivalWithTvAndTranTestData.getChassisId();
  }

  public String getFetchCheName()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getFetchCheName();
  }

  public String getCarryCheName()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getCarryCheName();
  }

  public String getPutCheName()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getPutCheName();
  }

  public String getTruckIdOrLicenseNbr()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getTruckIdOrLicenseNbr();
  }

  public String getDestinationAscBlock()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getDestinationAscBlock();
  }

  public String getDestinationAscLsTzName()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getDestinationAscLsTzName();
  }

  public String getDestination()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getDestination();
  }

  public String getDestinationPositionEcsFormat()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getDestinationPositionEcsFormat();
  }

  public String getDestinationLsTzPos()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getDestinationLsTzPos();
  }

  public String getAutoDbPosDestinationAscLsTz()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getAutoDbPosDestinationAscLsTz();
  }

  /**
   * Origin-side values come from the delivery fixture, which reflect the overrides made in the
   * factory.
   */
  public String getOriginAscBlock()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getOriginAscBlock();
  }

  public String getOriginAscLsTzName()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getOriginAscLsTzName();
  }

  public String getOrigin()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getOrigin();
  }

  public String getOriginPositionEcsFormat()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getOriginPositionEcsFormat();
  }

  public String getOriginLsTzPos()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getOriginLsTzPos();
  }

  public String getAutoDbPosOriginAscLsTz()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getAutoDbPosOriginAscLsTz();
  }

  /**
   * Reloads the gate and visit stored by resetShared. It then creates chassis equipment, which the
   * delivery path does not do, sets the gate tasks, and submits a done transaction with 1 as its
   * second argument. Delivery uses 2 on the same visit.
   */
  public void resetReceivalData() throws BizViolation
  {
    Gate gate = (Gate) HibernateApi.getInstance().get(Gate.class, _gateGkey);
    TruckVisitDetails trvd = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, _trvdGkey);

    _ycTranstainerReceivalWithTvAndTranTestData.createChassisEquipment();
    YcTranstainerReceivalWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);
    TruckTransaction recTran = _ycTranstainerReceivalWithTvAndTranTestData.createTransaction(trvd, 1);
    _ycTranstainerReceivalWithTvAndTranTestData.submitTransactionDoneForGate(trvd, recTran);
    // Kept so a test can reach the receival transaction after the session changes.
    _recTranGkey = recTran.getPrimaryKey();
  }

  public void resetDeliveryData() throws BizViolation
  {
    Gate gate = (Gate) HibernateApi.getInstance().get(Gate.class, _gateGkey);
    TruckVisitDetails trvd = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, _trvdGkey);

    YcTranstainerDeliveryWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);
    TruckTransaction delTran = _ycTranstainerDeliveryWithTvAndTranTestData.createTransaction(trvd, 2);
    _ycTranstainerDeliveryWithTvAndTranTestData.submitTransactionDoneForGate(trvd, delTran);
    _delTranGkey = delTran.getPrimaryKey();
  }

  /**
   * Order matters: both units and the three CHEs, named by the receival fixture, are purged before
   * the yard and CHEs are rebuilt. The gate and visit are created afterwards, so the reset methods
   * can find them by key.
   */
  public void resetShared() throws BizViolation
  {
    ControlTestUtils.purgeUnit(_ycTranstainerReceivalWithTvAndTranTestData.getUnitId());
    ControlTestUtils.purgeUnit(_ycTranstainerDeliveryWithTvAndTranTestData.getUnitId());
    ControlTestUtils.purgeChes(getFetchCheName(),getCarryCheName(),getPutCheName());
    initYardAndChes();
    _gateGkey = _ycTranstainerReceivalWithTvAndTranTestData.createTestGate().getPrimaryKey();
    _trvdGkey = _ycTranstainerReceivalWithTvAndTranTestData.createTruckVisit().getPrimaryKey();

  }
  /**
   * Receival is checked at the put instruction, delivery at the fetch instruction.
   */
  public Serializable getReceivalPutWiGkey()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getPutWiGkey();
  }

  public Serializable getDeliveryFetchWiGkey()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getFetchWiGkey();
  }

  public Serializable getDeliveryUyvGkey()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getUyvGkey();
  }

  public Serializable getReceivalUyvGkey()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getUyvGkey();
  }

  public String getDeliveryUnitId()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getUnitId();
  }

  public String getReceivalUnitId()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getUnitId();
  }

  public UnitFacilityVisit getReceivalUfv()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getUfv();
  }

  public UnitFacilityVisit getDeliveryUfv()
  {
    return _ycTranstainerDeliveryWithTvAndTranTestData.getUfv();
  }

  /**
   * The ASC is the receival fixture's fetch CHE; the delivery fixture's crane is not read here.
   */
  public Che getAscChe()
  {
    return _ycTranstainerReceivalWithTvAndTranTestData.getFetchChe();
  }

  /**
   * Arrives the truck for receival first, then for delivery.
   */
  public void arriveTruckAtTp() throws BizViolation
  {
    _ycTranstainerReceivalWithTvAndTranTestData.arriveTruckAtTp();
    _ycTranstainerDeliveryWithTvAndTranTestData.arriveTruckAtTp();
  }

  public void arriveTruckAtTpForDelivery() throws BizViolation
  {
    _ycTranstainerDeliveryWithTvAndTranTestData.arriveTruckAtTp();
  }


  private static final Logger LOGGER = Logger.getLogger(YcTranstainerReceivalDeliveryWithTvAndTranTestData.class);

}
