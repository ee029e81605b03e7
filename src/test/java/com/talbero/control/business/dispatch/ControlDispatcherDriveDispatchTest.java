/*
 * Starts the module once with terminal data read from a Groovy script. It then dispatches a
 * servicing drive to a yard position for the automated ITV with gkey 40039 and checks that the
 * resulting work assignment carries the servicing move purpose. The dispatch runs as the system
 * user of yard scope 4, and the thread's context is cleared afterwards.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.host.ModuleStart;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A drive dispatch of the example terminal data's automated ITV AGV03 (gkey 40039) through the started module's
 * control dispatcher.
 */
public class ControlDispatcherDriveDispatchTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // Both properties are set before ModuleStart.start, so the start picks up the data file
        // and a free port.
        System.setProperty(ModuleStart.DATA_PROPERTY, "src/test/resources/terminal-data.groovy");
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** The drive assignment's type reaches the drive instruction, so a servicing drive gives a servicing work assignment. */
    @Test
    public void driveDispatchKeepsTheDriveType() throws Exception {
        // Yard 4 is both the scope of the user context and the yard read below, so the position is
        // created within the scope the dispatch runs at.
        UserContext.setThreadUserContext(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, 4L));
        try {
            Yard yard = HibernateApi.getInstance().get(Yard.class, 4L);
            LocPosition destination = LocPosition.createYardPosition(yard, "A01.09.1", null, EquipBasicLengthEnum.BASIC20, true);
            IControlDispatcher dispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");
            // The drive instruction type and the move purpose are both SERVICING. If the type were
            // lost on the way to the drive instruction, the work assignment would show a different
            // purpose and the assert would fail.
            WorkAssignment wa = dispatcher.dispatch(new CheDriveAssignment(destination, DriveInstructionTypeEnum.SERVICING), 40039L,
                    WaMovePurposeEnum.ITV_SERVICING);
            assertEquals(WaMovePurposeEnum.ITV_SERVICING, wa.getWorkassignmentMovePurposeEnum());
        } finally {
            // Cleared in finally so the system context does not remain on the thread after the
            // test.
            UserContext.setThreadUserContext(null);
        }
    }
}
