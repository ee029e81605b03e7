/*
 * Integration test that registers a scripted WorkInstruction trigger and checks that a rail-load
 * work instruction keeps its RailLoad move kind after code sets it to Other. setUp builds the
 * yard, CHEs and units in one Hibernate session at yard 1111. The test then uses two sessions: in
 * the first it places the instruction on a track plan slot and tries to change its kind, and in
 * the second it reads the kind again. The finally block removes the trigger in its own
 * transaction, whether the test passed or failed.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.ExtensionInjection;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MoveKindAvoidOtherSaTestSuite extends BaseControlTestCase {
	/**
	 * Default rail-load fixture; setUp fills it, and the test reads the carry work instruction and
	 * the track plan slot name from it.
	 */
	BasicRailLoadJobTestData _data;

	public MoveKindAvoidOtherSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// Clears moves and history before loading, so moves left by earlier runs are not part of
		// the data this test checks.
		purgeMovesAndHistory();
		_data = BasicRailLoadJobTestData.getDefaultData();
		_data.initYardAndChes();
		_data.initUnits();
		endHibernate();

		// Raised to DEBUG so the describeWi output logged in the test is actually written.
		org.apache.log4j.Logger.getLogger(MoveKindAvoidOtherSaTestSuite.class).setLevel(Level.DEBUG);
	}


	public void testAvoidOtherMoveKind() {
		// One-element array so the anonymous callback in finally can read a key that is assigned
		// inside try; it stays null if creating the trigger throws, and the callback then deletes
		// nothing.
		final Serializable[] extensionTriggerGkey = new Serializable[1];
		try {
			extensionTriggerGkey[0] = createExtensionTrigger("NavisWorkInstructionInterceptor.groovy", "NavisWorkInstructionInterceptor", "WorkInstruction");
			assertNotNull(extensionTriggerGkey[0]);

			startHibernateAtYard1111();
			WorkInstruction wi = _data.getCarryWi();
			String railTpName = _data.getTrackPlanTzSlot();
			// Assign the wi_position to a tp, and notify that event to the workInstruction interceptor to change the wi_moveKind
			LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), railTpName + ".1", null, EquipBasicLengthEnum.BASIC20, true);
			wi.setFieldValue(MovesField.WI_POSITION, pos);
			Logger.getLogger(MoveKindAvoidOtherSaTestSuite.class).debug(wi.describeWi());

			// Placing the instruction on the track plan slot must give RailLoad before the
			// override is attempted.
			assertEquals(WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

			wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Other); // Systems do not allow this to change

			// Ending this session means the RailLoad check below runs only after the session that
			// made the change has closed.
			endHibernate();

			startHibernateAtYard1111();

			assertEquals(WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

			endHibernate();
		} catch (BizViolation bv) {
			failOnException("Setting the work instruction position or move kind failed", bv);
		} finally {
			// Delete Extension with new Transaction
			sessionForYard1111().invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					if (extensionTriggerGkey[0] != null) {
						ExtensionInjection trigger = (ExtensionInjection) MoveKindAvoidOtherSaTestSuite.this._hibernateApi.load(ExtensionInjection.class, extensionTriggerGkey[0]);
						ArgoUtils.carefulDelete(trigger);
					}
				}
			});
		}
	}

	public Serializable createExtensionTrigger(String inGroovyFileName, String inExtensionName, String inEntityName) {
		String groovy = TestFileUtils.getFileContentsAsString("testdata/" + inGroovyFileName);

		UserContext systemUserContext = UserContextUtils.getSystemUserContext();

		return ExtensionTestUtils.createOrUpdateExtensionTrigger(systemUserContext, inExtensionName, groovy, inEntityName,systemUserContext.getScopeCoordinate(),getTestUserContextAtFcy111().getScopeCoordinate());
	}

}
