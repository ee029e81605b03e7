/*
 * Checks that calculating work-instruction positions for an AGV carry in a vessel discharge gives
 * the test data's QCTP position as the ECI origin.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.UnitManager;

import org.jetbrains.annotations.NotNull;

public class TeamsPositionTransformerSaTestSuite extends BaseMockEciControlTestCase
{
	public TeamsPositionTransformerSaTestSuite(@NotNull final String inTestName)
	{
		super(inTestName);
	}

	public void testQcStackPositionForDischWa() throws BizViolation
	{
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		startHibernateAtYard1111();
		testData.reset(true);
		endHibernate();

		// The automated yard move to APRN is recorded in its own session, after the reset session
		// has ended and before positions are calculated in a third session.
		startHibernateAtYard1111();
		UnitManager unitManager = (UnitManager)Roastery.getBean("unitManager");
		unitManager.recordAutomatedUnitYardMove(testData.getUfv(), "APRN", null, null);
		endHibernate();

		startHibernateAtYard1111();
		ValueObject valueObject = testData.getCarryWi().getValueObject();
		TeamsWorkInstructionUtil.calculatePositionsForWi(valueObject, testData.getCarryWi(), CheKindEnum.AGV);
		endHibernate();

		// The origin is read from the same value object that was passed to
		// calculatePositionsForWi.
		assertEquals("Origin position in Teams format should be ", testData.getTeamsPosQcTp(), valueObject.getFieldAsString(EciBizMetafield.ECI_WI_ORIGIN));
	}
}
