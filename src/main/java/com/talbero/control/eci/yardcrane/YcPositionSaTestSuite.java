/*
 * Tests that YcPosition turns slot strings into yard-crane positions (bay type, block, row,
 * column, tier) and back, against yard data rebuilt before each test. setUp calls resetTestData,
 * which in one Hibernate session passes block 04A with WSTZ, LSTZ and crane ASC01 to
 * initAscBlockAndChe and builds block 20ASC with its 20SWS and 20SLS cantilever zones and crane
 * ASC20. A second session then calls initClTz for the straddle zone CLTZ01 on 04A.
 * testCreateYcPosition and testToNavisLocSlot check the same slot/position pairs in opposite
 * directions, so a change to the slot format has to keep both tests in step.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * startHibernateAtYard1111 and endHibernate are inherited, and each test that reads yard data
 * wraps its work between the two calls.
 */
public class YcPositionSaTestSuite  extends BaseControlTestCase {
	/**
	 * Constructor.
	 *
	 * @param inTestName test method name
	 */
	public YcPositionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Test
	public void testCreateYcPosition() {
		startHibernateAtYard1111();
		UserContext userContext = EciConfigurationHelper.getUserContext("yardcrane");

		//stack slot
		IYcPosition pos = YcPosition.create("040191.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.RMG.getName(), pos.getBayType());
		assertEquals("04A", pos.getBlock());
		assertEquals("019", pos.getRow());
		assertEquals("1", pos.getCol());
		assertEquals("1", pos.getTier());

		//stack
		pos = YcPosition.create("04019", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.RMG.getName(), pos.getBayType());
		assertEquals("04A", pos.getBlock());
		assertEquals("019", pos.getRow());
		assertEquals("0", pos.getCol());
		assertEquals("0", pos.getTier());
		// The same stack with a 40-foot length is expected to move from row 019 to 020, the same
		// position that "04020" gives below. Both rows therefore map to row 020 for 40-foot units.
		pos = YcPosition.create("04019", EquipBasicLengthEnum.BASIC40, null, null, userContext);
		assertEquals(YcBayType.RMG.getName(), pos.getBayType());
		assertEquals("04A", pos.getBlock());
		assertEquals("020", pos.getRow());
		assertEquals("0", pos.getCol());
		assertEquals("0", pos.getTier());

		pos = YcPosition.create("04020", EquipBasicLengthEnum.BASIC40, null, null, userContext);
		assertEquals(YcBayType.RMG.getName(), pos.getBayType());
		assertEquals("04A", pos.getBlock());
		assertEquals("020", pos.getRow());
		assertEquals("0", pos.getCol());
		assertEquals("0", pos.getTier());

		// The 40-foot move to row 020 also applies to a full slot, while column and tier stay as
		// written.
		pos = YcPosition.create("040191.1", EquipBasicLengthEnum.BASIC40, null, null, userContext);
		assertEquals(YcBayType.RMG.getName(), pos.getBayType());
		assertEquals("04A", pos.getBlock());
		assertEquals("020", pos.getRow());
		assertEquals("1", pos.getCol());
		assertEquals("1", pos.getTier());

		//hi-row
		pos = YcPosition.create("WS0411.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.HIGH_ROW.getName(), pos.getBayType());
		assertEquals("WSTZ", pos.getBlock());
		assertEquals("041", pos.getRow());
		assertEquals("1", pos.getCol());
		assertEquals("1", pos.getTier());

		//low-row
		pos = YcPosition.create("LS0011.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.LOW_ROW.getName(), pos.getBayType());
		assertEquals("LSTZ", pos.getBlock());
		assertEquals("001", pos.getRow());
		assertEquals("1", pos.getCol());
		assertEquals("1", pos.getTier());

		//hi-col
		pos = YcPosition.create("200017.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.HIGH_COL.getName(), pos.getBayType());
		assertEquals("20SWS", pos.getBlock());
		assertEquals("001", pos.getRow());
		assertEquals("7", pos.getCol());
		assertEquals("1", pos.getTier());

		//low-col
		pos = YcPosition.create("200011.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.LOW_COL.getName(), pos.getBayType());
		assertEquals("20SLS", pos.getBlock());
		assertEquals("001", pos.getRow());
		assertEquals("1", pos.getCol());
		assertEquals("1", pos.getTier());

		//straddle hi-col tz
		pos = YcPosition.create("C0011.1", EquipBasicLengthEnum.BASIC20, null, null, userContext);
		assertEquals(YcBayType.HIGH_COL.getName(), pos.getBayType());
		assertEquals("CLTZ01", pos.getBlock());
		assertEquals("1", pos.getRow());
		assertEquals("001", pos.getCol());
		assertEquals("1", pos.getTier());

		// Closes the session opened at the start of this test.
		endHibernate();
	}


	@Test
	public void testToNavisLocSlot() {
		startHibernateAtYard1111();
		UserContext userContext = EciConfigurationHelper.getUserContext("yardcrane");

		// This is the inverse of create. Each call passes the fields that testCreateYcPosition
		// expects and must rebuild the same slot string.
		String tp = YcPosition.toNavisLocSlot(YcBayType.RMG.getName(), "04A", "019", "1", "1", userContext);
		assertEquals("040191.1", tp);

		tp = YcPosition.toNavisLocSlot(YcBayType.HIGH_ROW.getName(), "WSTZ", "041", "1", "1", userContext);
		assertEquals("WS0411.1", tp);


		tp = YcPosition.toNavisLocSlot(YcBayType.LOW_ROW.getName(), "LSTZ", "001", "1", "1", userContext);
		assertEquals("LS0011.1", tp);

		tp = YcPosition.toNavisLocSlot(YcBayType.HIGH_COL.getName(), "20SWS", "001", "7", "1", userContext);
		assertEquals("200017.1", tp);


		tp = YcPosition.toNavisLocSlot(YcBayType.LOW_COL.getName(), "20SLS", "001", "1", "1", userContext);
		assertEquals("200011.1", tp);


		// The straddle zone is given the short row and the three-digit column in that order,
		// mirroring the swap seen in create.
		tp = YcPosition.toNavisLocSlot(YcBayType.HIGH_COL.getName(), "CLTZ01", "1", "001", "1", userContext);
		assertEquals("C0011.1", tp);


		endHibernate();
	}

	@Test
	public void testCreateLocPositionFromSlotString(){
		// This test runs without startHibernateAtYard1111, unlike the other two. The slot string
		// is expected back unchanged, typed as a YARD location.
		LocPosition locPos = YcPosition.createLocPositionFromSlotString("040191", EciConfigurationHelper.getUserContext("yardcrane"));
		assertEquals("040191",locPos.getPosSlot());
		assertEquals(LocTypeEnum.YARD,locPos.getPosLocType());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The yard and crane data are rebuilt before every test method rather than once per class.
		resetTestData();
	}

	private void resetTestData(){
		startHibernateAtYard1111();
		initChe();
		resetYardAndCheData();
		endHibernate();

		// The straddle-zone setup looks up block 04A, which initChe names, so it runs in its own
		// session opened after the first one has ended.
		startHibernateAtYard1111();
		initHighColStraddleTz();
		endHibernate();
	}


	private static void initHighColStraddleTz(){
		// Move kinds given to the straddle zone: yard moves plus vessel load and discharge.
		final WiMoveKindEnum[] wiMoveKindEnums = {WiMoveKindEnum.YardMove,
				WiMoveKindEnum.VeslLoad,WiMoveKindEnum.VeslDisch};

		StackBlock asc01 = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(),ASC_BLOCK1);
		ControlTestUtils.initClTz(asc01,HC_STRADDLE_TZ_BLOCK,wiMoveKindEnums);
	}

	/**
	 * Builds the second ASC block with its wheeled cantilever TZ blocks and crane.
	 */
	private static void resetYardAndCheData() {
		// Block 20ASC is set up with 20SWS as its Ws cantilever zone, 20SLS as its Ls cantilever
		// zone, and ASC20 as its crane.
		AscBlockData ascBlockWithWheeledTz =  new AscBlockData(ASC_BLOCK2).setWsCantileverTzName(HC_WHEELED_TZ2)
				.setLsCantileverTzName(LC_TZ_BLOCK)
				.setCheName(ASC_CHE2);

        AscBlockBuilder ascBlockBuilder = new AscBlockBuilder()
                .addBlock(ascBlockWithWheeledTz)
                .setStowageBlockProperties(getAscBlockProperties())
                .setWsCantileverTzBlockProperties(getDefaultWsCantileverWheeledTzBlockProperties())
                .setLsCantileverTzBlockProperties(getDefaultLsCantileverWheeledTzBlockProperties());

		ascBlockBuilder.build();
	}

	private static AscBlockProperties getAscBlockProperties() {
		return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				1,
				20,
				2,
				6);
	}

	/**
	 * Properties for the Ls zone: associated COLLOW and given LS_MOVE_KIND. testCreateYcPosition
	 * expects 20SLS slots to report LOW_COL.
	 */
	private static TzBlockProperties getDefaultLsCantileverWheeledTzBlockProperties() {
		return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
				YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
				1,
				20,
				1,
				1,
				TZBlockAssociationEnum.COLLOW,
				LS_MOVE_KIND, false);
	}

	/**
	 * Properties for the Ws zone: associated COLHIGH and given WS_MOVE_KIND. testCreateYcPosition
	 * expects 20SWS slots to report HIGH_COL, with column 7.
	 */
	private static TzBlockProperties getDefaultWsCantileverWheeledTzBlockProperties() {
		return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
				YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
				1,
				20,
				7,
				7,
				TZBlockAssociationEnum.COLHIGH,
				WS_MOVE_KIND, false);
	}


	private void initChe() {
		// The tests expect WSTZ slots to be HIGH_ROW and LSTZ slots to be LOW_ROW. The CHE gkey of
		// the returned crane is kept in _fetchCheGkey.
		_fetchCheGkey = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK1, HR_WHEELED_TZ1, LR_WHEELED_TZ, ASC_CHE1).getCheGkey();
	}


	/**
	 * Move kinds for the Ws cantilever zone of 20ASC: vessel load and discharge plus yard moves.
	 */
	private static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslLoad,
			WiMoveKindEnum.VeslDisch,
			WiMoveKindEnum.YardMove};

	/**
	 * Move kinds for the Ls cantilever zone of 20ASC: receivals, deliveries and yard moves.
	 */
	private static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Receival,
			WiMoveKindEnum.Delivery,
			WiMoveKindEnum.YardMove};

	private static final String ASC_BLOCK2 = "20ASC";
	private static final String ASC_CHE2 = "ASC20";
	private static final String HC_WHEELED_TZ2 = "20SWS";
	/**
	 * Each *_TP constant is the tier-1 slot string of its zone, and matches the literals asserted
	 * in testToNavisLocSlot.
	 */
	private static final String HC_WHEELED_TZ2_TP = "200017.1";
	private static final String LC_TZ_BLOCK = "20SLS";
	private static final String LC_TZ_BLOCK_TP = "200011.1";
	private static final String ASC_CHE1 = "ASC01";

	private static final String ASC_BLOCK1 = "04A";
	private static final String ASC_BLOCK1_SLOT = "040191.1";
	private static final String ASC_BLOCK1_YARD_SECTION = "04019";
	private static final String ASC_BLOCK1_YARD_SECTION_40ft = "04020";
	private static final String HR_WHEELED_TZ1 = "WSTZ";
	private static final String HR_WHEELED_TZ1_TP = "WS0411.1";
	private static final String LR_WHEELED_TZ = "LSTZ";
	private static final String LR_WHEELED_TZ_TP = "LS0011.1";
	private static final String HC_STRADDLE_TZ_BLOCK = "CLTZ01";
	private static final String HC_STRADDLE_TZ_TP = "C0011.1";

	private Serializable _fetchCheGkey;
	private UserContext _userContext;


}
