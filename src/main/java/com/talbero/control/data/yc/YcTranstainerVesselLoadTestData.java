/*
 * Builds a vessel load scenario in which an ASC fetches a container from an ASC block, a UTR-pool
 * ITV carries it, and a QC puts it onto the vessel. getVesselLoadJobTestData fills a new instance
 * with fixed names and positions. initYardAndChes builds two ASC blocks with waterside TZs, stages
 * one ITV at a starting yard slot and initializes the QC. initUnits purges and recreates the unit,
 * plans its load at the QC's point of work, and keeps the planned WI gkey as the carry WI. The
 * constants at the end supply the ITV name, the pool name and the starting slot used by the yard
 * setup.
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
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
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

/**
 * Vessel load from a transtainer (ASC) block test data, carried by a UTR.
 */
@SuppressWarnings("unused")

public class YcTranstainerVesselLoadTestData extends BasicVesselLoadJobTestData {

	/**
	 * Get vessel loadd job data.
	 *
	 * @return YcTranstainerVesselLoadTestData
	 */
	@NotNull
	public static YcTranstainerVesselLoadTestData getVesselLoadJobTestData() {
		// The carry CHE name is the same string as UTR1, which is the name initYardAndChes uses to
		// create the ITV.
		YcTranstainerVesselLoadTestData testData = new YcTranstainerVesselLoadTestData();
		testData.setUnitId("TEST0000001");
		testData.setFetchCheName("ASC01");
		testData.setCarryCheName("UTR01");
		testData.setPutCheName("QC101");
		testData.setLocSlotItv("AGV01.C.F");
		testData.setPosOnItvEcsFormat("AGV.AGV01.C.F");
		// The origin equals ORIGIN1, and initUnits creates the unit at this slot.
		testData.setOrigin("010142.1");
		testData.setOriginPositionEcsFormat("YARD.01ASC.1.014.1");
		testData.setDestination("010182");
		testData.setDestinationPositionEcsFormat("VESSEL.C11.01.01.82");
		testData.setOriginAscBlockName("01ASC");
		testData.setOriginAscBlockTzName("01WS");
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
	 * init units
	 *
	 * @throws BizViolation if something goes wrong with lookups
	 */
	@Override
	public void initUnits() throws BizViolation {
		// Any unit or reference left with the same ids is removed before creation, so repeated
		// runs begin from the same state.
		ControlTestUtils.purgeUnitAndRef(getUnitId(), getQcRefId());
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
		_uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// The container length comes from the visit that was just created, so it matches what unit
		// creation assigned.
		setContainerLength(getUnitNominalLength(ufv));
		_ufvGkey = ufv.getUfvGkey();

		// The point of work is found from the put CHE's id in the thread's yard, and the WI
		// returned by planUnitLoad becomes the carry WI.
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(getPutChe().getCheId(), ContextHelper.getThreadYard());
		_carryWiGkey = ControlTestUtils.planUnitLoad(uyv, getCvId(), getDestination(), pow).getWiGkey(); 
		// No work assignment exists yet, so dispatch later starts from a null WA gkey.
		_carryWaGkey = null;
		// verify that container has seq number 1
		//noinspection unchecked
		Assert.assertEquals("TEST0000001 should have sequence 1", 1L, getCarryWi().getWiSequence().longValue());
		// CARRY_WI_EMT is fixed once, when the class initializes, so every test in the same run
		// shares that estimate.
		getCarryWi().setEstimatedMoveTime(CARRY_WI_EMT);

		//Lashing constraints used to ensure a transfer queue on MVC. Simulate by creating on in BB.
		ControlTestUtils.findOrCreateTransferQueue();
		
		// simulate QuayMoveUtility
		getCarryWi().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
	}


	/**
	 * init yard
	 *
	 * @throws BizViolation bizy
	 */
	@Override
	public void initYardAndChes() throws BizViolation {
		// These asserts make this setup run only once per instance, as in the receival data.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// The TZ name goes in the second argument with a null third, matching the waterside TZ
		// properties set on the builder.
		AscBlockData fetchBlockSet = new AscBlockData(
				getOriginAscBlockName(), getOriginAscBlockTzName(),
				null, getFetchCheName());
		//If we have a second ASC, ensure that it does not get staged with the fetch CHE.
		AscBlockData startBlockSet = new AscBlockData(
				"02ASC", "02WS",
				null, "ASC02");
		// Both blocks get the same stowage and waterside TZ properties, but only the fetch block's
		// detail is read back and only its CHE gkey is stored.
		AscBlockBuilder builder = new AscBlockBuilder().
				addBlock(fetchBlockSet).addBlock(startBlockSet).
				setStowageBlockProperties(getAscBlockProperties()).
				setWsTzBlockProperties(getDefaultWsTzBlockProperties());
		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
		_fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();

		//Stage an ITV at a starting pos in the Transtainer area so it is available for the truck pos.
		//TODO: set up multiple ITVs to verify that only appropriate one is chosen (within BB distance)
		LocPosition utrStartingPos = null;
		try {
			utrStartingPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), UTR_STARTING_LOC, null, EquipBasicLengthEnum.BASIC20, true);
        } catch (Exception e) {
            // A failed creation is only logged; utrStartingPos then stays null and the assert
            // below stops the setup with its message.
            LOGGER.error("Exception creating UTR starting loc", e);
        }
		Assert.assertNotNull("UTR starting loc should not be null", utrStartingPos);

		ChePool chePool = ControlTestUtils.findOrCreateChePool(CARRY_CHE_POOL_NAME);
		Che utrChe = null, utrChe2 = null, utrChe3 = null;
		// The ITV joins the UTR pool, is set WORKING and gets the starting slot as its last known
		// position, and its gkey becomes the carry CHE gkey.
		utrChe = ControlTestUtils.findOrCreateChe(UTR1, CheKindEnum.ITV, chePool, null);
		utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
		utrChe.setCheLastKnownLocPos(utrStartingPos);
		_carryCheGkey = utrChe.getCheGkey();
		// The QC is initialized from the put CHE name and the QC TZ slot set by the factory.
		Che qcChe = ControlTestUtils.initQcChe(getPutCheName(), getLocSlotQcTz());
		_putCheGkey = qcChe.getCheGkey();

		// create layout
		prepareYardLayout(false);
	}

	private static AscBlockProperties getAscBlockProperties() {
		return new AscBlockProperties(
				YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2, 20, 2, 9);
	}

	private static TzBlockProperties getDefaultWsTzBlockProperties() {
		return new TzBlockProperties(
				YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
				YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
				2, 20, 1, 1,
				TZBlockAssociationEnum.COLHIGH, //this should be based on WS block name
				new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove},
				false);
	}
	
	/**
	 * The value is not final and is computed at class initialization: at time T milliseconds it
	 * becomes T + 180000, because converting 3 minutes to milliseconds gives 180000.
	 */
	public static Date CARRY_WI_EMT = new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));

	public static final String CARRY_CHE_POOL_NAME = "UTR_POOL";

    public static final String UTR1 = "UTR01";
	public static final String ORIGIN1 = "010142.1";
	
	private static final String BAY = "01";
	private static final String ROW = "01";
	private static final String TIER2 = "84";
	private static final String TIER3 = "86";
	
    /**
     * These concatenate to "010184" and "010186", which share the "0101" prefix of the load
     * destination "010182" and differ only in the last pair.
     */
    public static final String DESTINATION2 = BAY+ROW+TIER2;
    public static final String DESTINATION3 = BAY+ROW+TIER3;
    
    /**
     * This equals the origin TZ position set in the factory.
     */
    public static final String ASC_WSTZ_SLOT = "010141.1";
    
    //in far right bay
    public static final String UTR_STARTING_LOC = "020141.1";
    public static final String FAR_RIGHT_EDGE_OF_BLOCK_LOC = "010402.1";
	
}
