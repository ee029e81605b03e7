/*
 * Sets up a refuel job with no container: the parent builds the yard and CHEs, then a carry CHE of
 * kind ASH and a recharge block are created and the yard layout is prepared. Both forms of
 * initUnits do nothing, so resetImpl only runs initYardAndChes. The destination and its ECS form
 * are both the refuel slot.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import junit.framework.Assert;

@SuppressWarnings("serial")
public class BasicRefuelJobTestData extends BaseSingleCntrMoveTestData
{

	@Override
	protected void resetImpl() throws BizViolation
	{
		this.initYardAndChes();
	}

	@Override
	public void initUnits() throws BizViolation
	{
		//do nothing
	}

	@Override
	public void initUnits(	Serializable inFetchCheGkey,
							Serializable inCarryCheGkey,
							Serializable inPutCheGkey) throws BizViolation
	{
		//do nothing
	}

	@Override
	public void initYardAndChes() throws BizViolation
	{
		// The parent runs first, and the carry CHE key must still be null after it, because it is
		// assigned only here.
		super.initYardAndChes();

		// The carry CHE gkey must not be set yet.
		Assert.assertNull(this._carryCheGkey);

    ControlTestUtils.purgeChe(this.getCarryCheName());
	  this._carryCheGkey = ControlTestUtils.initAhtChe(this.getCarryCheName(),
                                                     CheKindEnum.ASH).getCheGkey();

	  // The recharge block must exist before the yard layout is prepared; the test fails at once
	  // if it is null.
	  StackBlock refuel = ControlTestUtils.initRechargeBlock();
	  Assert.assertNotNull(refuel);
		this.prepareYardLayout(true);
	}

  /**
   * Re-initialises the ASH carry CHE by name without changing the stored gkey.
   */
  @Override
  public void resetCheStates() throws BizViolation {
    ControlTestUtils.initAhtChe(this.getCarryCheName(), CheKindEnum.ASH);
  }

	///////////// Destination-Dependent Fields /////////////

	private String _originAscBlockName;
	/**
	 * populateWitDefaultValues does not set this field, so getOriginTzName returns null unless
	 * setOriginAscBlockTzName is called.
	 */
	private String _originAscBlockTzName;

	private String _originTzPosition;
	private String _autodbPosDestTz;

	//////////////////////////////////////////

	/**
	 * the refuel slot, used both as destination and as destination ECS position.
	 */
	private static final String REFUEL_SLOT  		 = "RE0011.1";
	private static final String AUTODB_REFUEL_DESTINATION = "REFUEL.RECH.2";

	public static BasicRefuelJobTestData getTestData() {
		BasicRefuelJobTestData testData = new BasicRefuelJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();

		// The carry CHE name overrides the parent's default, and both destination strings are set
		// to REFUEL_SLOT.
		this.setCarryCheName("SH01");
		this.setAutoDbPosDestinationTz(AUTODB_REFUEL_DESTINATION);

		this.setDestination(REFUEL_SLOT);
		this.setDestinationPositionEcsFormat(REFUEL_SLOT);
	 }

	public String getOriginAscBlockName() {
		return this._originAscBlockName;
	}

	public void setOriginAscBlockName(String inOriginAscBlockName) {
		this._originAscBlockName = inOriginAscBlockName;
	}

	public String getOriginAscBlockTzName() {
		return this._originAscBlockTzName;
	}


	public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
		this._originAscBlockTzName = inOriginAscBlockTzName;
	}

	@Override
	public String getOriginTzPosition() {
		return this._originTzPosition;
	}

	public void setOriginTzPosition(String inOriginTzPosition) {
		this._originTzPosition = inOriginTzPosition;
	}

	@Override
	public String getOriginTzName() {
		return this.getOriginAscBlockTzName();
	}

	@Override
	public String getItvPositionAtDestTzEcsFormat() {
		return this._autodbPosDestTz;
	}

	public void setAutoDbPosDestinationTz(String inAutoDbPosDestinationTz) {
		this._autodbPosDestTz = inAutoDbPosDestinationTz;
	}

}
