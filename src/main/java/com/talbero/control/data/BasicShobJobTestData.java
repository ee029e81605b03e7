/*
 * Turns the vessel discharge fixture into a job where the container is loaded back onto the vessel
 * it arrived on. initUnits creates the unit on the vessel, makes its outbound carrier the inbound
 * one, and plans a load to the destination slot. That load is planned at the point of work of the
 * QC named as the fetch CHE. Carry WIs must never be dispatched, and the QC move is dispatched
 * directly.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import junit.framework.Assert;

@SuppressWarnings("serial")

public class BasicShobJobTestData extends BasicVesselDschOnAgvJobTestData {

	@Override
  public void initUnits() throws BizViolation {

		// add the unit
		ControlTestUtils.purgeUnitAndRef(this.getUnitId(), this.getQcRefId());


	  // The unit id and QC ref are purged first, so the unit can be created again on the vessel at
	  // the origin slot.
	  UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(
			  this.getUnitId(), "4200", this.getCvId(), this.getOrigin());

		this._uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		// the unit leaves on the same carrier it arrived on
		ufv.updateObCv(ufv.getInboundCarrierVisit());
		this.setContainerLength(this.getUnitNominalLength(ufv));
		this._ufvGkey = ufv.getUfvGkey();

		// The point of work is looked up by the fetch CHE's id in the current yard and used for
		// the planned load.
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(this.getFetchChe().getCheId(),
		                                                       ContextHelper.getThreadYard());
	  this._carryWiGkey = ControlTestUtils.planUnitLoad(
			  uyv, this.getCvId(), this.getDestination(), pow
	  ).getWiGkey();

		this._carryWaGkey = null;

	}

  /**
   * Assert.fail throws, so the return is never reached and any call fails the test.
   */
  @Override
  public WorkAssignment dispatchCarryWi() throws BizViolation {

    // SHOB WIs must never be dispatched.

    Assert.fail("SHOB WIs should not be dispatched");
    return null;

  }

	@Override
	public WorkAssignment initiateQcMove() throws BizViolation {
	  return this.dispatchQcMove();
	}


	////////////// Generic Fields ///////////////

	public static final String POS_BACK_ON_VESSEL     = "030282";
	public static final String AUTODB_POS_BACK_ON_VESSEL 	= "VESSEL.CLAD01.03.02.82";

	public static BasicShobJobTestData getDefaultData() {
		BasicShobJobTestData testData = new BasicShobJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	@Override
	public void populateWitDefaultValues() {

		super.populateWitDefaultValues();

		// Replaces the parent's destination with the slot back on the vessel and its ECS form.
		this.setDestination(POS_BACK_ON_VESSEL);
		this.setDestinationPositionEcsFormat(AUTODB_POS_BACK_ON_VESSEL);

	}

}
