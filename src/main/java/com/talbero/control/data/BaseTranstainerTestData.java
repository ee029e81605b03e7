/*
 * Test data for a transtainer move: it builds a stowage block with a landside TZ and a landside
 * cantilever TZ, an ASC CHE and a carry CHE, places one container, and plans its yard move.
 * resetImpl runs initYardAndChes and then initUnits. The unit, the planned work instruction and
 * the three blocks are given fixed orientations: door NORTH, block direction SOUTH. Keys for the
 * CHEs, unit visits and work instruction are stored, and the getters reload the entities from
 * them.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class BaseTranstainerTestData extends BaseSingleCntrMoveTestData {

	/**
	 * The yard and CHEs are built before the unit is created and its move planned.
	 */
	@Override
	protected void resetImpl() throws BizViolation{
		initYardAndChes();
		initUnits();
	}

	@Override
	public void initUnits() throws BizViolation {
		// Purges any unit with the same id first, so each reset starts from a single freshly
		// created unit.
		ControlTestUtils.purgeUnit(getUnitId());
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
		_uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// Replaces the container length default (40 in populateWitDefaultValues) with the created
		// unit's nominal length.
		setContainerLength(getUnitNominalLength(ufv));
		LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
		// Copies the last known position's type, location, key and slot, adding a NORTH
		// orientation. The unit's position and door direction then match the work instruction's
		// NORTH door direction set below.
		LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
		HibernateApi.getInstance().saveOrUpdate(ufv);
		_ufvGkey = ufv.getUfvGkey();

		// Plans the yard move from the unit's current position to getDestination() and saves the
		// work instruction with a NORTH door. Its key is stored, and the ASC work assignment key
		// is cleared because nothing is dispatched yet.
		WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, getDestination());
		ascWi.updateWiDoorDirection(DoorDirectionEnum.NORTH);
		HibernateApi.getInstance().saveOrUpdate(ascWi);
		HibernateApi.getInstance().flush();

		_ascWiGkey = ascWi.getWiGkey();
		_ascWaGkey = null;
	}

	@Override
	public void initYardAndChes() throws BizViolation{
		// Both CHE keys must still be null. CHEs already named like the ASC and carry CHEs are
		// purged so the builder can create them anew.
		Assert.assertNull(_ascCheGkey);
		Assert.assertNull(_carryCheGkey);
		ControlTestUtils.purgeChe(getAscCheName());
		ControlTestUtils.purgeChe(getCarryCheName());
		
        // One AscBlockData instance ties the block name, both TZ names and the ASC CHE name
        // together. The build() result map is keyed by this same instance, which is how the ASC
        // CHE key is read back below.
        AscBlockData ascBlockData = new AscBlockData(getAscBlock())
				.setLsTzName(getAscBlockTz())
				.setLsCantileverTzName(getLsCantileverTzName())
				.setCheName(getAscCheName());
		AscBlockBuilder builder = new AscBlockBuilder()
						.addBlock(ascBlockData)
						.setStowageBlockProperties(getAscBlockProperties())
						.setLsTzBlockProperties(getDefaultLsTzBlockProperties())
						.setLsCantileverTzBlockProperties(getDefaultLsCantileverTzBlockProperties());
		Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
		_ascCheGkey = detail.get(ascBlockData).getAscCheGkey();
		_carryCheGkey = ControlTestUtils.initUTRChe(getCarryCheName()).getCheGkey();
		// Each of the three built blocks is looked up by name, asserted to exist and turned to
		// SOUTH. A single flush writes all three afterwards.
		StackBlock ascBlock = YardTestUtils.findStackBlock(getAscBlock());
		Assert.assertNotNull(ascBlock);
		ascBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		HibernateApi.getInstance().saveOrUpdate(ascBlock);
		StackBlock ltzBlock = YardTestUtils.findStackBlock(getAscBlockTz());
		Assert.assertNotNull(ltzBlock);
		ltzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		HibernateApi.getInstance().saveOrUpdate(ltzBlock);
		StackBlock lcltzBlock = YardTestUtils.findStackBlock(getLsCantileverTzName());
		Assert.assertNotNull(lcltzBlock);
		lcltzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		HibernateApi.getInstance().saveOrUpdate(lcltzBlock);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Re-initialises only the ASC CHE; the carry CHE is left as it is.
	 */
	@Override
	public void resetCheStates() throws BizViolation{
		ControlTestUtils.initAscChe(getAscCheName());
	}

	/**
	 * Goes through the work instruction rather than _ascWaGkey, which initUnits leaves null.
	 */
	@NotNull
	public WorkAssignment getAscWaFromWi() {
		WorkInstruction wi = getAscWi();
		return wi.getWiCheWorkAssignment();
	}

	/**
	 * Uses the default ASC block and section field changes with fixed numeric arguments.
	 */
	private static AscBlockProperties getAscBlockProperties() {
		return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2,
				20, 2, 9);
	}

	/**
	 * Uses wheeled TZ field changes with ROWLOW association and accepts Receival, Delivery and
	 * YardMove. It is public and static so other tests can reuse it.
	 */
	public static TzBlockProperties getDefaultLsTzBlockProperties() {
		return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
										YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
										1, 1, 2, 9,
										TZBlockAssociationEnum.ROWLOW,
										new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove},
										false);
	}

	/**
	 * Uses the same move kinds as the landside TZ, but with transtainer TZ field changes, COLLOW
	 * association and different numeric arguments.
	 */
	public static TzBlockProperties getDefaultLsCantileverTzBlockProperties() {
		return new TzBlockProperties(YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
										YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
										2, 20, 1, 1,
										TZBlockAssociationEnum.COLLOW,
										new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove},
										false);
	}

	public Che getAscChe() {
		return (Che) HibernateApi.getInstance().load(Che.class, _ascCheGkey);
	}

	/**
	 * Loads the carry CHE by _carryCheGkey, which is set in initYardAndChes.
	 */
	public Che getItvChe() {
		return (Che) HibernateApi.getInstance().load(Che.class, _carryCheGkey);
	}

	/**
	 * Factory returning an instance with the defaults below already applied; the yard and unit are
	 * not yet built.
	 */
	public static BaseTranstainerTestData getTestData() {
		BaseTranstainerTestData testData = new BaseTranstainerTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	/**
	 * The superclass defaults are applied first, so the values set here override any of the same
	 * fields. For example, the unit is "TEST0000001", moved from "230107.1" to "230102.1" in block
	 * "23ASC" by "ASC23", carried by the ITV "UTR01".
	 */
	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();
		setUnitId("TEST0000001");
		setContainerLength(40);
		setCarryCheName("UTR01");
		setCarryCheKind(CheKindEnum.ITV);
		setAscCheName("ASC23");
		setAscBlock("23ASC");
		setAscBlockTz("23ELS");
		setLsCantileverTzName("23SLS");
		setOrigin("230107.1");
		setDestination("230102.1");			
	}

	/**
	 * getter for the workinstruction
	 */
	@NotNull
	public WorkInstruction getAscWi() {
		// Rebuilt from the key stored by initUnits, so initUnits must have run.
		return WorkInstruction.hydrate(getAscWiGkey());
	}

	public String getLsCantileverTzName() {
		return _lsCantileverTzName;
	}

	public void setLsCantileverTzName(String inLsCantileverTzName) {
		_lsCantileverTzName = inLsCantileverTzName;
	}

	public Serializable getAscWiGkey() {
		return _ascWiGkey;
	}

	public String getAscBlock() {
		return _ascBlock;
	}

	public void setAscBlock(String inAscBlock) {
		_ascBlock = inAscBlock;
	}

	public String getAscBlockTz() {
		return _ascBlockTz;
	}

	public void setAscBlockTz(String inAscBlockTz) {
		_ascBlockTz = inAscBlockTz;
	}

	public String getAscCheName() {
		return _ascCheName;
	}

	public void setAscCheName(String inAscCheName) {
		_ascCheName = inAscCheName;
	}

    protected Serializable _ascCheGkey;
	protected Serializable _ascWaGkey;
	protected Serializable _ascWiGkey;

	protected String _ascCheName;
    protected String _ascBlock;
    protected String _ascBlockTz;
	protected String _lsCantileverTzName;
}
