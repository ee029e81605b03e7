/*
 * Checks shouldEnableSwapAbort against a selection list that grows and whose row statuses are
 * changed between assertions. Each assertion builds a new manager, so no state carries over
 * between checks. In these cases, NEW, REQUESTED and ACCEPTED enable the abort, and ABORTED and
 * COMPLETE do not.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.PresentationHelper;
import com.talbero.framework.presentation.TestRequestContext;
import com.talbero.framework.presentation.context.ContextSaTestBase;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.context.StandAloneTestPresentationRequestContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;

import java.util.ArrayList;
import java.util.List;

public class CheSwapSharedUiTableManagerSaTestSuite extends ContextSaTestBase {

    public CheSwapSharedUiTableManagerSaTestSuite(final String inName) {
        super(inName);
    }

    public void testSwapAbortEnabledBasedOnUserSelection() throws BizViolation {
        ValueObject swapVh1;
        ValueObject swapVh2;
        List<ValueHolder> selectedCheSwaps = new ArrayList<ValueHolder>();
        // An empty selection must leave the action disabled.
        assertSwapAbortEnabled(selectedCheSwaps, false) ;

        swapVh1 = new ValueObject("CheSwap");
        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.NEW );
        selectedCheSwaps.add(swapVh1);
        assertSwapAbortEnabled(selectedCheSwaps, true) ;

        // The same object is changed in place; the list holds a reference to it, so the next check
        // sees the new status.
        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.ABORTED );
        assertSwapAbortEnabled(selectedCheSwaps, false) ;

        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.REQUESTED );
        assertSwapAbortEnabled(selectedCheSwaps, true) ;

        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.COMPLETE );
        assertSwapAbortEnabled(selectedCheSwaps, false) ;

        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.ACCEPTED );
        assertSwapAbortEnabled(selectedCheSwaps, true) ;

        // Second row is COMPLETE while the first is ACCEPTED, so one incomplete row is enough and
        // the expected result is true.
        swapVh2 = new ValueObject("CheSwap");
        swapVh2.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.COMPLETE );
        selectedCheSwaps.add(swapVh2);

        assertSwapAbortEnabled(selectedCheSwaps, true) ;

        // With ABORTED and COMPLETE, no row is incomplete, so the expected result is false.
        swapVh1.setFieldValue(ControlField.CSW_STATUS, CheSwapStatusEnum.ABORTED );
        assertSwapAbortEnabled(selectedCheSwaps, false) ;


    }


    @Override
    protected RequestContext createRequestContext() {
        // Builds the stand-alone context from the test user's id.
        return new StandAloneTestPresentationRequestContext(getTestUser().getUserId());
    }

    @Override
    protected RequestContext createRequestContext(final UserContext inAuthenticatedUserContext) {
        return new StandAloneTestPresentationRequestContext(inAuthenticatedUserContext.getUserId());
    }

    private void assertSwapAbortEnabled( final List<ValueHolder> inSelectedSwapList, final boolean inExpectingTrue) {
        // A new manager per call, with a test request context and helper, keeps each assertion
        // independent.
        CheSwapSharedUiTableManager cheSwapMgr = new CheSwapSharedUiTableManager(new TestRequestContext(), new PresentationHelper());
        boolean enableAbort = cheSwapMgr.shouldEnableSwapAbort(inSelectedSwapList);
        assertEquals("shouldEnableSwapAbort", inExpectingTrue, enableAbort);
    }
}
