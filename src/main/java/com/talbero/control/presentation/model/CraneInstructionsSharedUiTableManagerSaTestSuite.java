/*
 * Exercises the crane-instruction table manager's computeActionsToEnable, which takes the selected
 * rows and returns three flags read here in the order undo-complete, suspend, resume. One
 * ValueObject is changed between steps and re-added to a cleared list, so each step keeps any
 * field that an earlier step set and did not overwrite. The expected results are as follows: a
 * planned, unsuspended row enables only suspend; a planned, suspended row enables only resume; a
 * complete row enables only undo-complete. A row with no status, or a selection mixing a complete
 * and a planned row, enables nothing.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.PresentationHelper;
import com.talbero.framework.presentation.TestRequestContext;
import com.talbero.framework.presentation.context.ContextSaTestBase;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.context.StandAloneTestPresentationRequestContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CraneInstructionsSharedUiTableManagerSaTestSuite extends ContextSaTestBase {

    /**
     * Static, yet replaced in setUp before every test method, so state left by one test's calls
     * does not reach the next.
     */
    private static CraneInstructionsSharedUiTableManager _ciSharedUiTableManager;

    public CraneInstructionsSharedUiTableManagerSaTestSuite(String inName) {
        super(inName);

    }

    @Before
    public void setUp() {
        _ciSharedUiTableManager = new CraneInstructionsSharedUiTableManager(new TestRequestContext(), new PresentationHelper());
    }

    @Test
    public void testSuspendStatusForCraneInstructionsFromVh() throws BizViolation {
        // Only the suspend state is set on this first row and its status stays unset; the expected
        // result is that no action is enabled.
        ValueObject ciValueHolder1 = new ValueObject("CraneInstructions");
        ciValueHolder1.setFieldValue(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
        List<ValueHolder> ciValueHolder1List = new ArrayList<ValueHolder>();
        ciValueHolder1List.add(ciValueHolder1);

        boolean[] enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, false, false, false);

        // From here on the same row object is reused, with its status and suspend state
        // overwritten before each call.
        ciValueHolder1.setFieldValue(ControlField.CI_STATUS, CraneInstructionStatusEnum.PLANNED);
        ciValueHolder1.setFieldValue(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
        ciValueHolder1List.clear();
        ciValueHolder1List.add(ciValueHolder1);

        enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, false, true, false);

        ciValueHolder1.setFieldValue(ControlField.CI_STATUS, CraneInstructionStatusEnum.PLANNED);
        ciValueHolder1.setFieldValue(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.SUSPEND);
        ciValueHolder1List.clear();
        ciValueHolder1List.add(ciValueHolder1);

        enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, false, false, true);

        ciValueHolder1.setFieldValue(ControlField.CI_STATUS, CraneInstructionStatusEnum.COMPLETE);
        ciValueHolder1.setFieldValue(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
        ciValueHolder1List.clear(); ciValueHolder1List.add(ciValueHolder1);

        enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, true, false, false);


        // Only the status is rewritten here; the suspend state is still NONE from the step above,
        // so this repeats the complete case and must give the same flags.
        ciValueHolder1.setFieldValue(ControlField.CI_STATUS, CraneInstructionStatusEnum.COMPLETE);
        ciValueHolder1List.clear(); ciValueHolder1List.add(ciValueHolder1);
        enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, true, false, false);

        // A second, planned row is selected alongside the complete one; with the two rows
        // disagreeing, every flag is expected to be false.
        ValueObject ciValueHolder1_2 = new ValueObject("CraneInstructions");
        ciValueHolder1_2.setFieldValue(ControlField.CI_STATUS,CraneInstructionStatusEnum.PLANNED);
        ciValueHolder1_2.setFieldValue(ControlField.CI_SUSPEND_STATE, WiSuspendStateEnum.NONE);
        ciValueHolder1List.clear();
        ciValueHolder1List.add(ciValueHolder1);
        ciValueHolder1List.add(ciValueHolder1_2);

        enabledActions = _ciSharedUiTableManager.computeActionsToEnable(ciValueHolder1List);
        assertEnabledMenuItems(enabledActions, false, false, false);

    }


    //Test Register Framework Context
    protected RequestContext createRequestContext() {
        // Gives the framework a standalone presentation request context for the base class's test
        // user; the overload below does the same for an already authenticated user context.
        return new StandAloneTestPresentationRequestContext(getTestUser().getUserId());
    }

    protected RequestContext createRequestContext(UserContext inAuthenticatedUserContext) {
        return new StandAloneTestPresentationRequestContext(inAuthenticatedUserContext.getUserId());
    }


    //Private
    private void assertEnabledMenuItems(boolean[] inEnabledActions,
                                        boolean inEnabledUndoComplete,
                                        boolean inEnabledSuspendCi,
                                        boolean inEnabledResumeCi) {

        // The flags are read by position: 0 is undo-complete, 1 is suspend and 2 is resume, so any
        // change to the order of the manager's array breaks these checks.
        assertEquals("UndoComplete menu should not be enabled ", inEnabledUndoComplete, inEnabledActions[0]);
        assertEquals("SuspendCi menu should not be enabled ", inEnabledSuspendCi, inEnabledActions[1]);
        assertEquals("ResumeCi menu should not be enabled ", inEnabledResumeCi, inEnabledActions[2]);

    }


}
