package com.talbero.control.rest.resources;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dispatch, laden dispatch, service move and WI correction of stored CHEs and WIs through the running start, as far
 * as each gets before the host's business (see the README).
 */
public class CheDispatchOnTerminalDataTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        _start = TerminalDataStart.start("hibernateApi.save(new WorkInstruction(wiGkey: 40059L, wiPkey: 1009L, wiMoveStage: WiMoveStageEnum.PLANNED))");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void dispatchOfAWiWithoutWorkQueueIsRefused() throws Exception {
        assertTrue(TerminalDataStart.post("che/dispatchRequest", "cheGKey=40037&wiGKey=40059&wiPKey=1009").endsWith("WQ_NULL_FOR_WI\"/>"));
    }

    @Test
    public void ladenDispatchOfAnItvCarryingNothingIsRefused() throws Exception {
        assertTrue(TerminalDataStart.post("che/dispatchLadenCheRequest", "cheGKey=40038").endsWith("MANUAL_LADEN_DISPATCH_FAILED\"/>"));
    }

    @Test
    public void serviceMoveWithoutParkingDeckerLicenceDispatchesNothing() throws Exception {
        assertTrue(TerminalDataStart.post("che/wowiMove", "cheGKey=40037&dest=GRP1").endsWith("value=\"NONE\"/>"));
        assertEquals(0, HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment")).size());
    }

    @Test
    public void correctionNamesTheCheOrWiNotStored() throws Exception {
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40037&wiGKey=40099&wiPKey=&carryPos=FWD&doorDirection=NORTH")
                .endsWith("ERROR_NO_WI_FOUND\"/>"));
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40099&wiGKey=40050&wiPKey=1001&carryPos=FWD&doorDirection=NORTH")
                .endsWith("ERROR_NO_CHE_FOUND\"/>"));
    }

    @Test
    public void correctionPutsTheWiOnTheItvAtItsCarryPositionAndDoorDirection() throws Exception {
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40042&wiGKey=40071&wiPKey=1021&carryPos=FWD&doorDirection=AFT")
                .endsWith("value=\"NONE\"/>"));
        final com.talbero.inventory.business.moves.WorkInstruction wi =
                HibernateApi.getInstance().get(com.talbero.inventory.business.moves.WorkInstruction.class, 40071L);
        assertEquals(com.talbero.inventory.business.atoms.DoorDirectionEnum.AFT, wi.getWiUfv().getUfvDoorDirection());
        // the unit's position on the ITV: forward, doors aft
        assertEquals("AGV.ITV04.F.R", wi.getWiUfv().getUfvLastKnownPosition().getPosOperationalPosId());
        assertEquals(40042L, wi.getWiItv().getCheGkey().longValue());
    }
}
