/*
 * Unit tests for AutoDbOrderGenerator.getOriginPosOnTruck, run through PowerMock so the static
 * EciExtensionUtils can be stubbed. Each test builds EasyMock value objects that answer field
 * reads with fixed values, replays them, and calls the method with a move purpose and an optional
 * given origin position. It then checks the returned Short and verifies the mocks. The cases cover
 * a laden redirect, a supplied origin position and an extension transform that returns null.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PrepareForTest lets PowerMock prepare EciExtensionUtils so its static methods can be mocked; the
 * RunWith annotation serves JUnit 4 runners, and suite() serves JUnit 3.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({EciExtensionUtils.class})
public class AutoDbOrderGeneratorMockSaTestSuite extends TestCase {

    // Wraps the class in a PowerMockSuite so that a JUnit 3 run also loads the prepared classes
    // through PowerMock.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite(AutoDbOrderGeneratorMockSaTestSuite.class.getSimpleName(), AutoDbOrderGeneratorMockSaTestSuite.class);
    }

    /**
     * When movePurpose is LADEN_REDIRECT, originPosOnTruck is expected to be null.
     */
    public void testOriginPosOnTruckForLadenRedirect() throws Exception {
        ValueObject wiValueObject = EasyMock.createMock(ValueObject.class);
        UserContext userContext = EasyMock.createMock(UserContext.class);
        // Each stub allows any number of calls, so verify passes whether or not the method reads
        // these fields.
        EasyMock.expect(wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION)).andReturn("truck").anyTimes();
        EasyMock.expect(wiValueObject.getFieldValue(MovesField.WI_GKEY)).andReturn(0L).anyTimes();
        EasyMock.expect(wiValueObject.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS)).andReturn(null).anyTimes();
        EasyMock.replay(wiValueObject, userContext);
        // The given origin position is null, the short is zero and the name is autodb, so the
        // LADEN_REDIRECT purpose is what the null result is checked against.
        Short originPosOnTruck = AutoDbOrderGenerator.getOriginPosOnTruck(userContext, null, null, (short) 0, "autodb", wiValueObject, WaMovePurposeEnum.LADEN_REDIRECT);
        assertNull("OriginPosOnTruck is not null for WaMovePurposeEnum.LADEN_REDIRECT :", originPosOnTruck);
        EasyMock.verify(wiValueObject);
    }

    /**
     * A given origin position on truck is expected to be returned as is.
     */
    public void testOriginPosOnTruckWhenUnitArrivalPositionExists() throws Exception {
        ValueObject wiValueObject = EasyMock.createMock(ValueObject.class);
        UserContext userContext = EasyMock.createMock(UserContext.class);
        EasyMock.expect(wiValueObject.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION)).andReturn("truck").anyTimes();
        EasyMock.expect(wiValueObject.getFieldValue(MovesField.WI_GKEY)).andReturn(0L).anyTimes();
        EasyMock.expect(wiValueObject.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS)).andReturn(null).anyTimes();
        final Short expectedOriginPosOnTruck = 5;
        EasyMock.replay(wiValueObject, userContext);
        // With TRANSFER_IN and 5 as the given position, the returned Short must equal 5.
        final Short originPosOnTruck = AutoDbOrderGenerator.getOriginPosOnTruck(userContext, null, expectedOriginPosOnTruck, (short) 0, "autodb", wiValueObject, WaMovePurposeEnum.TRANSFER_IN);
        assertEquals("OriginPosOnTruck is not as expected:", expectedOriginPosOnTruck, originPosOnTruck);
        EasyMock.verify(wiValueObject);
    }

    /**
     * With the extension transform for ECI_ASC_POS_ON_TRUCK returning null, originPosOnTruck is expected to be null.
     */
    public void testOriginPosOnTruckWhenVehicleTypeIsUtr() throws Exception {
        ValueObject inputValues = EasyMock.createMock(ValueObject.class);
        EasyMock.expect(inputValues.getFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH)).andReturn(EquipBasicLengthEnum.BASIC20).anyTimes();
        EasyMock.expect(inputValues.getFieldValue(ControlField.POS_SLOT_ON_CARRIAGE)).andReturn(1).anyTimes();
        // Guards the metafield constant that is used below as a matcher argument.
        assertNotNull(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);

        UserContext userContext = EasyMock.createMock(UserContext.class);
        // Static mocking must begin before the transformN4ToEci expectation is recorded, and
        // PowerMock.replay further down switches that mock to replay mode.
        PowerMock.mockStatic(EciExtensionUtils.class);
        EasyMock.expect(EciExtensionUtils.transformN4ToEci(EasyMock.eq("autodb"), EasyMock.eq(EciBizMetafield.ECI_ASC_POS_ON_TRUCK),
                EasyMock.anyObject(ValueObject.class))).andReturn(null).anyTimes();

        ValueObject wiValueObject = EasyMock.createMock(ValueObject.class);
        EasyMock.expect(wiValueObject.getFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH)).andReturn(EquipBasicLengthEnum.BASIC20).anyTimes();
        EasyMock.expect(wiValueObject.getFieldValue(UnitField.WI_UFV_POS_SLOT_ON_CARRIAGE)).andReturn(1).anyTimes();

        EasyMock.replay(inputValues, wiValueObject, userContext);
        PowerMock.replay(EciExtensionUtils.class);
        // Passes short 2 here, unlike 0 in the other tests; the null stubbed transform should
        // still yield a null origin position.
        final Short originPosOnTruck = AutoDbOrderGenerator.getOriginPosOnTruck(userContext, null, null, (short) 2, "autodb", wiValueObject, WaMovePurposeEnum.TRANSFER_IN);
        assertEquals("OriginPosOnTruck is not as expected:", null, originPosOnTruck);
        EasyMock.verify(inputValues,wiValueObject);
        // Verifies the static mock the same way as the instance mocks above it.
        PowerMock.verify(EciExtensionUtils.class);
    }

}
