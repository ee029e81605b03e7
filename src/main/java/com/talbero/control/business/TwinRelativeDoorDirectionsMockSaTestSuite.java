/*
 * Tests TwinRelativeDoorDirections.checkEciPosVesselArrangement with deques that are empty or that
 * hold null entries. Each case builds a partial mock with EasyMock's mock builder, so the method
 * under test runs its real code. Only the last case mocks a method,
 * eciPosArrangementDefinedForTwinOnAgvCase. The first three cases expect false. The last, whose
 * first element is non-null and whose last is null, expects true once the mocked check approves
 * the element. verify after each call confirms the recorded expectations were met.
 */
package com.talbero.control.business;

import com.talbero.control.eci.EciPosition;

import java.util.Deque;
import java.util.LinkedList;

import junit.framework.TestCase;

import org.easymock.EasyMock;

public class TwinRelativeDoorDirectionsMockSaTestSuite extends TestCase {

    public TwinRelativeDoorDirectionsMockSaTestSuite(String inS) {
        super(inS);
    }

    // Tests that the method correctly handles an empty collection and collections whose first and/or last entries are null.
    public void testCheckEciPosVesselArrangementDequeEmptyOrNullElements() throws Exception {

        // Test the collection being empty
        Deque<EciPosition> eciPositionsEmpty = new LinkedList<EciPosition>();
        // Without addMockedMethod no methods are mocked, so checkEciPosVesselArrangement runs its
        // real code on the empty deque.
        TwinRelativeDoorDirections twinRelDdEmpty = EasyMock.createMockBuilder(TwinRelativeDoorDirections.class).createMock();
        EasyMock.replay(twinRelDdEmpty);
        boolean areEciPositionsNull = twinRelDdEmpty.checkEciPosVesselArrangement(eciPositionsEmpty);
        
        assertFalse("There are no EciPosition objects in the collection, but method returned true",areEciPositionsNull);
        EasyMock.verify(twinRelDdEmpty);
        
        // Test the first entry in the collection being null
        TwinRelativeDoorDirections twinRelDdFirstNull = EasyMock.createMockBuilder(TwinRelativeDoorDirections.class).createMock();
        Deque<EciPosition> eciPositionsFirstNull = new LinkedList<EciPosition>();
        eciPositionsFirstNull.add(null);
        EasyMock.replay(twinRelDdFirstNull);
        boolean areEciPositionsNullFirst = twinRelDdFirstNull.checkEciPosVesselArrangement(eciPositionsFirstNull);

        assertFalse("The only entry in the collection is null, but the method returned true",areEciPositionsNullFirst);
        EasyMock.verify(twinRelDdFirstNull);

        // Test the last and first element are null        
        TwinRelativeDoorDirections twinRelDdLastAndFirstNull = EasyMock.createMockBuilder(TwinRelativeDoorDirections.class).createMock();
        Deque<EciPosition> eciPositionsLastAndFirstNull = new LinkedList<EciPosition>();
        // eciPos1 has no recorded expectations, so the method must return false for a null first
        // and last entry without calling anything on it.
        EciPosition eciPos1 = EasyMock.createMock(EciPosition.class);
        eciPositionsLastAndFirstNull.add(null);
        eciPositionsLastAndFirstNull.add(eciPos1);
        eciPositionsLastAndFirstNull.add(null);
        EasyMock.replay(eciPos1, twinRelDdLastAndFirstNull);
        boolean areEciPositionsNullLastAndFirst = twinRelDdLastAndFirstNull.checkEciPosVesselArrangement(eciPositionsLastAndFirstNull);

        assertFalse("The last and first entry in the collection are null, but the method returned true",areEciPositionsNullLastAndFirst);
        EasyMock.verify(eciPos1, twinRelDdLastAndFirstNull);

        // Test that a null final entry is handled.
        TwinRelativeDoorDirections twinRelDdLastNull = EasyMock.createMockBuilder(TwinRelativeDoorDirections.class).addMockedMethod("eciPosArrangementDefinedForTwinOnAgvCase").createMock();
        
        EciPosition eciPos2 = EasyMock.createMock(EciPosition.class);
                
        // eciPos2 must be checked at least once; the null expectation is anyTimes, so the case
        // passes whether or not the trailing null is passed to the check.
        EasyMock.expect(twinRelDdLastNull.eciPosArrangementDefinedForTwinOnAgvCase(eciPos2)).andReturn(Boolean.TRUE).atLeastOnce();
        EasyMock.expect(twinRelDdLastNull.eciPosArrangementDefinedForTwinOnAgvCase(null)).andReturn(Boolean.TRUE).anyTimes();

        Deque<EciPosition> eciPositionsLastNull = new LinkedList<EciPosition>();
        eciPositionsLastNull.add(eciPos2);
        eciPositionsLastNull.add(null);
        
        EasyMock.replay(eciPos2, twinRelDdLastNull);
        boolean areEciPositionsValid = twinRelDdLastNull.checkEciPosVesselArrangement(eciPositionsLastNull);

        assertTrue("The EciPosition object should have been validated by this method",areEciPositionsValid);
        EasyMock.verify(eciPos2, twinRelDdLastNull);

    }

}
