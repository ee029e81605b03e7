/*
 * Tests how a work instruction's EMT time horizon is translated between a WorkInstruction and its
 * XPS wrappers: XpwWorkInstruction writes into the wrapped instruction, and XprWorkInstruction
 * reads from it. The write tests expect -1 and null to clear the field, other values including 0
 * to be stored as given, and -2 to take the configured default for yard moves created by an XPS
 * user. The read tests expect a null field to be reported as -1. The two config tests change that
 * default, check it in a new startHibernateAtYard1111 bracket, then persist the original value
 * again.
 */
package com.talbero.control.business.xps.mediators;

import com.talbero.argo.ContextHelper;
import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.XprWorkInstruction;
import com.talbero.inventory.business.moves.XpwWorkInstruction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class WorkInstructionDefaultEmtHorizonSaTestSuite extends BaseControlTestCase {
    public WorkInstructionDefaultEmtHorizonSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Keys passed as the first constructor argument of XpwWorkInstruction; the config test passes
     * the second one when it builds an instruction after the setting has changed.
     */
    private static final Serializable DUMMYYARDGKEY = 1;
    private static final Serializable DUMMYYARDGKEY2 = 2;

    /**
     * One wrapper and one instruction are reused, so each assertion reads back the latest write:
     * -1 gives null, 120 gives 120, 0 gives 0 and null gives null.
     */
    public void testWorkInstructionWrite() throws Exception {
        WorkInstruction workInstruction = new WorkInstruction();
        XpwWorkInstruction xpwWorkInstruction = new XpwWorkInstruction(DUMMYYARDGKEY, workInstruction);
        xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(-1L);
        assertNull("XPS update of -1 should set the field as null", workInstruction.getWiEmtTimeHorizonMin());

        xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(120L);
        assertEquals("XPS update of a value should set the field as the same value if it is not -1", 120L,
                     workInstruction.getWiEmtTimeHorizonMin().longValue());

        // 0 is checked on its own to show that it is stored as a value and not treated like -1.
        xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(0L);
        assertEquals("XPS update of a value should set the field as the same value if it is not -1", 0L,
                     workInstruction.getWiEmtTimeHorizonMin().longValue());

        xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(null);
        assertNull("XPS update of null should set the field as null", workInstruction.getWiEmtTimeHorizonMin());
    }

    /**
     * The wrapper keeps the tester instance, so values set on the tester after construction show
     * up in later reads: null gives -1, 120 gives 120, null gives -1 again, and 0 gives 0.
     */
    public void testWorkInstructionRead() throws Exception {
        XprWorkInstructionTester workInstructionTester = new XprWorkInstructionTester();
        XprWorkInstruction xprWorkInstruction = new XprWorkInstruction(workInstructionTester);
        assertEquals("Null should be sent to XPS as -1", -1L, xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());

        workInstructionTester.setWiEmtTimeHorizonMin(120L);
        assertEquals("Emt Time Horizon value should be sent to XPS as the same value, if it is not null", 120L,
                     xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());

        workInstructionTester.setWiEmtTimeHorizonMin(null);
        assertEquals("Null should be sent to XPS as -1", -1L, xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());

        workInstructionTester.setWiEmtTimeHorizonMin(0L);
        assertEquals("Emt Time Horizon value should be sent to XPS as the same value, if it is not null", 0L,
                     xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());
    }

    public void testWorkInstructionWriteForYardMovesCreatedManuallyByXPSUser() {
        startHibernateAtYard1111();
        WorkInstruction workInstruction = new WorkInstruction();
        XpwWorkInstruction xpwWorkInstruction = new XpwWorkInstruction(DUMMYYARDGKEY, workInstruction);
    	// -2 is the special input here: the test expects the field to take the configured default
    	// instead of -2.
    	xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(-2L);
    	UserContext userContext = ContextHelper.getThreadUserContext();
        assertNotNull(userContext);
    	// The original setting is kept both for this comparison and for restoring it at the end of
    	// the test.
    	long originalValue = InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(userContext);
        assertEquals("XPS update of -2 should set the field to N4 setting value",
                     originalValue, workInstruction.getWiEmtTimeHorizonMin().longValue());
        // Change the setting
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        // The new value is persisted at the highest scope level in the user context's coordinates,
        // with the coordinate gkey taken for that same level.
        ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
        long scope = scopeCoordinates.getMaxScopeLevel();
        Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        Object inValue = 11L;
        cp.persistConfigSetting(userContext, InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER, inValue, scope, scopeGkey);
        // The bracket is closed after persisting and a new one is opened before the instruction is
        // built, so the -2 lookup runs after the persisted change.
        endHibernate();
        startHibernateAtYard1111();
        workInstruction = new WorkInstruction();
        xpwWorkInstruction = new XpwWorkInstruction(DUMMYYARDGKEY2, workInstruction);
    	xpwWorkInstruction.setWorkinstructionEmtTimeHorizonMin(-2L);
        assertEquals("XPS update of -2 should set the field to 11", 11L, workInstruction.getWiEmtTimeHorizonMin().longValue());
        endHibernate();

        // Revert to original setting
        startHibernateAtYard1111();
    	// The user context, config provider and scope are looked up again inside the new bracket
    	// instead of reusing the ones obtained before endHibernate.
    	userContext = ContextHelper.getThreadUserContext();
        cp = (ConfigProvider) Roastery.getBean("configProvider");
        scopeCoordinates = userContext.getScopeCoordinate();
        scope = scopeCoordinates.getMaxScopeLevel();
        scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        // Writing the captured original value back keeps the changed setting from leaking into
        // later tests.
        inValue = originalValue;
        cp.persistConfigSetting(userContext, InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER, inValue, scope, scopeGkey);
        // The restore is checked in the same bracket by reading the setting back through the user
        // context.
        assertEquals("Setting Should Change",
        		originalValue, InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(userContext));
        endHibernate();
    }

    /**
     * The override only redeclares setWiEmtTimeHorizonMin with the same protected access. Because
     * it is declared in this test's package, this test class is allowed to call the setter
     * directly.
     */
    private class XprWorkInstructionTester extends WorkInstruction {
        public XprWorkInstructionTester() {
        }

        @Override
        protected void setWiEmtTimeHorizonMin(Long inEmtTimeHorizonMin) {
            super.setWiEmtTimeHorizonMin(inEmtTimeHorizonMin);
        }

    }

    /**
     * The field is set to the configured default and is expected to be read back unchanged. After
     * 11 is persisted, 11 is set and read back the same way, and then the original setting is
     * restored.
     */
    public void testWorkInstructionReadForYardMovesWithDefaultSettingValue() {
        startHibernateAtYard1111();
    	// With defaults. Original value.
    	XprWorkInstructionTester workInstructionTester = new XprWorkInstructionTester();
        XprWorkInstruction xprWorkInstruction = new XprWorkInstruction(workInstructionTester);
        // Get N4 set value.
        UserContext userContext = ContextHelper.getThreadUserContext();
        assertNotNull(userContext);
        // Kept as a Long so it can be passed directly to setWiEmtTimeHorizonMin and unboxed with
        // longValue for the comparisons.
        Long originalValue = InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(userContext);
        workInstructionTester.setWiEmtTimeHorizonMin(originalValue);
        assertEquals("Emt Time Horizon Value Should be the same value as N4 value in XPS",
                originalValue.longValue(), xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());
    	// Change the setting
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
        long scope = scopeCoordinates.getMaxScopeLevel();
        Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        Object inValue = 11L;
        cp.persistConfigSetting(userContext, InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER, inValue, scope, scopeGkey);
        endHibernate();
        startHibernateAtYard1111();
        // A new tester and wrapper are built inside the new bracket instead of reusing the objects
        // from the closed one.
        workInstructionTester = new XprWorkInstructionTester();
        xprWorkInstruction = new XprWorkInstruction(workInstructionTester);
        workInstructionTester.setWiEmtTimeHorizonMin(11L);
        assertEquals("Emt Time Horizon Value Should be the same value as N4 value in XPS",
        		11L, xprWorkInstruction.getWorkinstructionEmtTimeHorizonMin().longValue());
        endHibernate();
        // Revert to original setting
        startHibernateAtYard1111();
    	userContext = ContextHelper.getThreadUserContext();
        cp = (ConfigProvider) Roastery.getBean("configProvider");
        scopeCoordinates = userContext.getScopeCoordinate();
        scope = scopeCoordinates.getMaxScopeLevel();
        scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        // The original value is written back at the same scope level and gkey that were used when
        // 11 was persisted.
        inValue = originalValue;
        cp.persistConfigSetting(userContext, InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER, inValue, scope, scopeGkey);
        assertEquals("Setting Should Change",
        		originalValue.longValue(), InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER.getValue(userContext));
        endHibernate();
    }
}
