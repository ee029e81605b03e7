/*
 * Starts the terminal data module once for the class with one extra planned work instruction that
 * has no work queue, then posts form requests to the CHE endpoints. Each reply's trailing code is
 * checked first, then the stored entities are read back through the Hibernate API. All tests share
 * one store, so changes made by an earlier method are visible to later ones. In name order,
 * ladenDispatch runs before yardDivert, which acts on WI 40063 once the laden dispatch has given
 * it to CHE 40040.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dispatch, laden dispatch, service move, WI correction and divert of stored CHEs and WIs through the running start
 * (see the README). The methods run in name order: the divert undispatches the load that the laden dispatch delivers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheDispatchOnTerminalDataTest {

    /**
     * Shared by every test in the class; started once before them and stopped once after.
     */
    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // WI 40059 is saved without a work queue; dispatchOfAWiWithoutWorkQueueIsRefused asks for
        // exactly this WI.
        _start = TerminalDataStart.start("hibernateApi.save(new WorkInstruction(wiGkey: 40059L, wiPkey: 1009L, wiMoveStage: WiMoveStageEnum.PLANNED))");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void dispatchGivesTheItvTheLoadFromTheTransferZone() throws Exception {
        // A reply ending in value="NONE" carries no error code; refused requests end in their own
        // code instead.
        assertTrue(TerminalDataStart.post("che/dispatchRequest", "cheGKey=40039&wiGKey=40061&wiPKey=1011").endsWith("value=\"NONE\"/>"));
        // Read back by the WI gkey; the request's wiPKey is not used for the lookup.
        final WorkAssignment wa = HibernateApi.getInstance().get(WorkInstruction.class, 40061L).getWiItvWorkAssignment();
        assertEquals(Long.valueOf(40039L), wa.getWorkassignmentChe().getCheGkey());
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, wa.getWorkassignmentMovePurposeEnum());
    }

    @Test
    public void dispatchOfAWiWithoutWorkQueueIsRefused() throws Exception {
        // CHE 40037 is used by every refused or empty request, and serviceMove later checks that
        // it holds no work assignment, so none of these calls may create one.
        assertTrue(TerminalDataStart.post("che/dispatchRequest", "cheGKey=40037&wiGKey=40059&wiPKey=1009").endsWith("WQ_NULL_FOR_WI\"/>"));
    }

    @Test
    public void ladenDispatchDeliversTheLoadTheItvCarries() throws Exception {
        // Only the CHE is given; the carried load, WI 40063, is found from it.
        assertTrue(TerminalDataStart.post("che/dispatchLadenCheRequest", "cheGKey=40040").endsWith("value=\"NONE\"/>"));
        final WorkAssignment wa = HibernateApi.getInstance().get(WorkInstruction.class, 40063L).getWiItvWorkAssignment();
        assertEquals(Long.valueOf(40040L), wa.getWorkassignmentChe().getCheGkey());
        // The purpose is ITV_DELIVER, whereas a dispatch from the transfer zone gives ITV_RECEIVE.
        assertEquals(WaMovePurposeEnum.ITV_DELIVER, wa.getWorkassignmentMovePurposeEnum());
    }

    @Test
    public void ladenDispatchOfAnItvCarryingNothingIsRefused() throws Exception {
        // CHE 40037 carries nothing, so there is no load for a laden dispatch to deliver.
        assertTrue(TerminalDataStart.post("che/dispatchLadenCheRequest", "cheGKey=40037").endsWith("MANUAL_LADEN_DISPATCH_FAILED\"/>"));
    }

    @Test
    public void yardDivertUndispatchesTheCarriedLoadAndCarriesTheNewMove() throws Exception {
        // This runs last in name order, after WI 40063 has been given to CHE 40040. The yard slot
        // becomes the destination of the new yard move.
        assertTrue(TerminalDataStart.post("che/divertAgvToYard", "wiGKey=40063&wiPKey=1013&wqGKey=70010&wqPKey=70011&yardSlot=A01.09.1")
                .endsWith("value=\"NONE\"/>"));
        final WorkInstruction load = HibernateApi.getInstance().get(WorkInstruction.class, 40063L);
        // The load goes back to PLANNED, undispatched.
        assertEquals(WiMoveStageEnum.PLANNED, load.getWiMoveStage());
        // The new yard move is reached as the load's previous WI and is already being carried.
        final WorkInstruction yardMove = load.getPreviousWorkInstruction();
        assertEquals("A01.09.1", yardMove.getWiToPosition().getPosSlot());
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, yardMove.getWiMoveStage());
    }

    @Test
    public void serviceMoveWithoutParkingDeckerLicenceDispatchesNothing() throws Exception {
        // The reply carries no error code here either, so "nothing dispatched" shows only as the
        // absence of a work assignment for 40037.
        assertTrue(TerminalDataStart.post("che/wowiMove", "cheGKey=40037&dest=GRP1").endsWith("value=\"NONE\"/>"));
        // Every stored work assignment is scanned, including those created by earlier tests for
        // other CHEs.
        for (Object wa : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"))) {
            assertNotEquals(Long.valueOf(40037L), ((WorkAssignment) wa).getWorkassignmentChe().getCheGkey());
        }
    }

    @Test
    public void correctionNamesTheCheOrWiNotStored() throws Exception {
        // WI 40099 is not stored, so the WI error is reported; the empty wiPKey is sent as it is.
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40037&wiGKey=40099&wiPKey=&carryPos=FWD&doorDirection=NORTH")
                .endsWith("ERROR_NO_WI_FOUND\"/>"));
        // The same gkey 40099 now names the CHE, which is not stored, so the CHE error is reported
        // instead.
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40099&wiGKey=40050&wiPKey=1001&carryPos=FWD&doorDirection=NORTH")
                .endsWith("ERROR_NO_CHE_FOUND\"/>"));
    }

    @Test
    public void correctionPutsTheWiOnTheItvAtItsCarryPositionAndDoorDirection() throws Exception {
        // carryPos FWD with doorDirection AFT, the pair the assertions below look for.
        assertTrue(TerminalDataStart.post("che/correctWiOnCheRequest", "cheGKey=40042&wiGKey=40071&wiPKey=1021&carryPos=FWD&doorDirection=AFT")
                .endsWith("value=\"NONE\"/>"));
        final WorkInstruction wi = HibernateApi.getInstance().get(WorkInstruction.class, 40071L);
        // The door direction is stored on the unit's facility visit, not on the WI.
        assertEquals(DoorDirectionEnum.AFT, wi.getWiUfv().getUfvDoorDirection());
        // the unit's position on the ITV: forward, doors aft
        assertEquals("AGV.ITV04.F.R", wi.getWiUfv().getUfvLastKnownPosition().getPosOperationalPosId());
        // The WI now names ITV 40042, the CHE of the request.
        assertEquals(40042L, wi.getWiItv().getCheGkey().longValue());
    }
}
