/*
 * Checks that issueReeferDisconnectIfNotIssuedAlready lets each unit id reach
 * issueReeferDisconnect only once. A partial mock replaces only issueReeferDisconnect, so the real
 * duplicate check on the issued-id set runs. Four calls over two units must then produce exactly
 * two disconnects.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.inventory.business.units.Unit;

import junit.framework.TestCase;

import org.easymock.EasyMock;

/**
 * Tests that a reefer disconnect order is issued only once per unit.
 */
public class AscPluggedReeferComponentMockSaTestSuite extends TestCase
{


    public void testIssueReeferDisconnectForDuplicateUnitIds() throws Exception
    {
        Unit unit1 = createUnit("unit1");
        Unit unit2 = createUnit("unit2");

        AscPluggedReeferComponent ascPluggedReeferComponent = createAscPluggedReeferComponent();
        ascPluggedReeferComponent.issueReeferDisconnect((Unit)EasyMock.anyObject(), EasyMock.anyString());
        // Two calls: unit1 via job1 and unit2 via job3; job2 and job4 are skipped because their
        // unit ids are already in the set.
        EasyMock.expectLastCall().times(2);

        EasyMock.replay(unit1, unit2, ascPluggedReeferComponent);

        ascPluggedReeferComponent.issueReeferDisconnectIfNotIssuedAlready(unit1, "job1");
        ascPluggedReeferComponent.issueReeferDisconnectIfNotIssuedAlready(unit1, "job2");
        ascPluggedReeferComponent.issueReeferDisconnectIfNotIssuedAlready(unit2, "job3");
        ascPluggedReeferComponent.issueReeferDisconnectIfNotIssuedAlready(unit2, "job4");

        EasyMock.verify(unit1, unit2, ascPluggedReeferComponent);
    }

    private AscPluggedReeferComponent createAscPluggedReeferComponent()
    {
        // withConstructor runs the real constructor so the issued-orders set field is initialised;
        // only the named method is mocked.
        return (AscPluggedReeferComponent) EasyMock.createMockBuilder(AscPluggedReeferComponent.class)
                .withConstructor().addMockedMethod("issueReeferDisconnect", Unit.class, String.class)
                .createMock();
    }

    private Unit createUnit(String inUnitId)
    {
        Unit unit = EasyMock.createMock(Unit.class);
        // anyTimes because each call reads the id for both the contains check and the add.
        EasyMock.expect(unit.getUnitId()).andReturn(inUnitId).anyTimes();
        return unit;
    }

}
