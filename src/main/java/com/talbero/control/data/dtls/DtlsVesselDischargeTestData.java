/*
 * Builds a vessel discharge scenario in which unit TEST40FT001 is fetched by quay crane QC102,
 * then carried and put into slot A002006.1 by automated straddle carrier ASTR001. initYardAndChes
 * makes sure three logical blocks exist, sets up the carrier and the automated destination block,
 * creates the crane with its transfer zone and sets the crane's point of work to A4 mode. The
 * initUnits overload takes che gkeys from the caller instead. Both paths assert that the gkeys are
 * unset on entry. populateWitDefaultValues supplies every name and position, and getTestData calls
 * it for you.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import junit.framework.Assert;

public class DtlsVesselDischargeTestData extends BasicVesselDschToYardJobTestData {
	
	public static final String	UNIT_ID = "TEST40FT001";
	
	public static final String FETCH_CHE_NAME = "QC102";
	public static final String CARRY_CHE_NAME = "ASTR001";
	public static final String PUT_CHE_NAME = "ASTR001";
	public static final String CV_ID= "C11";
	public static final String LOC_SLOT_QC_TZ = "QC102T";
	public static final String LOC_SLOT_QC_TP = "QC10211.A";
	private static final String BAY = "01";
	private static final String ALT_BAY = "05";
	private static final String ROW = "01";
	private static final String TIER = "82";
	/**
	 * Bay, row and tier are concatenated, giving "010182" here and "050182" for ALT_ORIGIN.
	 */
	public static final String ORIGIN = BAY+ROW+TIER;
	public static final String ALT_ORIGIN = ALT_BAY+ROW+TIER;
	
	// Destination block name
	private String _destBlock;
	private String _cvId;
	private String _locSlotQcTz;
	private String _liftEciPos;
	private String _groundingEciPos;
	
	@Override
	public void initYardAndChes() throws BizViolation {
		// Ensure the logical block APRN is present
		YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
		// Ensure the logical block EQPC is present
		YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
		// Ensure the logical block FDEC is present
		YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);
		
		// The gkeys must be unset, so this method runs once per instance unless they are cleared
		// first.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);	
		
		// Purge existing ASTR che and initialize 
		ControlTestUtils.purgeChes(getCarryCheName(), getCarryCheName(), getCarryCheName());
		// configure the put che like the carry che i.e. ASTR/Strad
		_carryCheGkey = ControlTestUtils.initAstrChe(getCarryCheName()).getCheGkey();
		// The put che is the same carrier as the carry che.
		_putCheGkey = _carryCheGkey;
		
		// Location settings
		// The destination block is an automated strad block
		StackBlock astrBlock = ControlTestUtils.initStradBlock(getDestBlockName());
		Assert.assertNotNull(astrBlock);
		DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
		// The door direction comes from DEST_DOOR_DIR (SOUTH) and is set before the block is
		// saved.
		astrBlock.updateStkblkDirection(DEST_DOOR_DIR);
		HibernateApi.getInstance().saveOrUpdate(astrBlock);
		
		// Create a QC che
		Che qcChe = ControlTestUtils.initQcChe(getFetchCheName(), getLocSlotQcTz(), TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
		// After setup the fetch che is the QC.
		_fetchCheGkey = qcChe.getCheGkey();
		
		// The transfer zone block is marked automated by name, after initQcChe has created the
		// crane.
		DtlsControlTestUtils.setBlockAutomated(getLocSlotQcTz(), true);
		
		// Change QC POW to Auto mode
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}
	
	/* (non-Javadoc)
	 * @see com.talbero.control.data.BasicVesselDschToYardJobTestData#initUnits(java.io.Serializable, java.io.Serializable, java.io.Serializable)
	 */
	@Override
	public void initUnits(
            Serializable inFetchCheGkey, Serializable inCarryCheGkey,
            Serializable inPutCheGkey) throws BizViolation {
		// Stores the caller's gkeys before delegating, so the no-argument initUnits runs with all
		// three che gkeys already set.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);
		_fetchCheGkey = inFetchCheGkey;
		_carryCheGkey = inCarryCheGkey;
		_putCheGkey = inPutCheGkey;
		initUnits();
	}

	@Override
	public WorkAssignment dispatchCarryWi() throws BizViolation {
		// Requires an existing carry instruction and no assignment. It then dispatches that single
		// instruction, with null for the second instruction and unit.
		Assert.assertNull(getCarryWaGkey());
		Assert.assertNotNull(getCarryWi());
		resetCarryChe();
		WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
				getCarryCheName(),
				new Date(),
				(Long) getCarryWiGkey(),
				getUnitId(),
				null,
				null);
		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}
	
	@Override
	protected String getQcTzTier(){
		return "A";
	}
		
	public String getDestBlockName() {
    	return _destBlock;
	}

	public void setDestBlockName(String inOriginBlockName) {
		_destBlock = inOriginBlockName;
	}

    public String getLiftEciPos() {
    	return _liftEciPos;
	}

	public void setLiftEciPos(String inLiftEciPos) {
		_liftEciPos = inLiftEciPos;
	}

    public String getGroundingEciPos() {
    	return _groundingEciPos;
	}

	public void setGroundingEciPos(String inGroundingEciPos) {
		_groundingEciPos = inGroundingEciPos;
	}
	
	/**
	 * Returns the constant directly; there is no field that could change it.
	 */
	public CompassDirectionEnum getDestDoorDir(){
		return DEST_DOOR_DIR;
	}
	
	public static DtlsVesselDischargeTestData getTestData() {
		DtlsVesselDischargeTestData testData = new DtlsVesselDischargeTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	@Override
	public void populateWitDefaultValues() {	
		setUnitId(UNIT_ID);
		setFetchCheName(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutCheName(PUT_CHE_NAME);
		setCarryCheKind(CheKindEnum.SC);
		setDestBlockName(DEST_BLOCK_NAME);
		setOrigin(ORIGIN);
		setDestination(DESTINATION);
		setCvId(CV_ID);
		setLocSlotQcTz(LOC_SLOT_QC_TZ);
		setCvId(CV_ID);
		setQcRefId(QC_REF_ID); 			
		setQcTransId(QC_TRANS_ID);
		// Drops the last character of the transfer zone slot, so "QC102T" becomes the main trolley
		// slot "QC102".
		setLocSlotQcMainTrolley(LOC_SLOT_QC_TZ.substring(0, LOC_SLOT_QC_TZ.length()-1));
		setAutoDbPosQcMainTrolley(QC_MAIN_TROLLEY_ECI_POS);
		setLocSlotQcTz(LOC_SLOT_QC_TZ);
		setAutoDbPosQcTp(QC_TP_ECI_POS);
		// The unit is lifted at the crane lane position and grounded at the destination stack
		// position.
		setLiftEciPos(QC_TP_ECI_POS);
		setGroundingEciPos(DEST_ECI_POS);
		setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS));
	}
		
	//PosTpBerthSlot
	public static final	String[] QC_TP_POS_PARTS= { "QC102" , "1", "12500", "A" };
	/**
	 * Evaluates to "ASTR001_TEST40FT001_REF".
	 */
	public static final String QC_REF_ID = "ASTR001_"+UNIT_ID + "_REF";
	public static final String QC_MAIN_TROLLEY_ECI_POS = "QCSPREADER.QC102.M.C.C";
	public static final String QC_TP_ECI_POS = "QCLANE.QC102.1.A.C";

	public static final String DESTINATION = "A002006.1";

	/**
	 * Takes the first character of DESTINATION, giving block "A".
	 */
	public static final String DEST_BLOCK_NAME = DESTINATION.substring(0, 1);
	
	/**
	 * The same slot as DESTINATION, split into four parts and written as "YARD.A.002.006.1" for
	 * ECI.
	 */
	public static final String[] DEST_FIXED_STACK_POS_PARTS = { "A" , "002", "006", "1" };
	public static final String DEST_ECI_POS = "YARD.A.002.006.1";
	public static final CompassDirectionEnum DEST_DOOR_DIR = CompassDirectionEnum.SOUTH;
}
