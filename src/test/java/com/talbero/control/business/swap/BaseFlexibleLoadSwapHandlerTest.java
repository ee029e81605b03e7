/*
 * The test saves two planned vessel-load WIs of one queue, each on its own vessel slot. It calls
 * Handler.executeInternal first with empty parameters, then with an ECS load swap request naming
 * both WIs by gkey. The first call must leave sequence and slot untouched; the second must trade
 * both between the two WIs. Handler replaces the host-supplied configuration and validator with
 * the module's base classes, adjusted so that ECS requests are allowed and no event is recorded.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.external.control.load.swap.EFlexibleLoadSwapHandler;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/**
 * The flexible load swap handler as the general code extension gets it (QcTasks.performLoadSwapIfRequired hands it
 * its parameters with the request under {@link EFlexibleLoadSwapHandler#LOAD_SWAP_REQUEST}). Its configuration and
 * validator are the host's code-extension libraries, so the handler is given the module's own: swaps asked for by
 * the ECS allowed, no service events (they need the host's services manager), the base validator.
 */
public class BaseFlexibleLoadSwapHandlerTest {

    /** Without a request nothing changes; the ECS's request runs the ECS strategy: the two moves trade sequence and slot. */
    @Test
    public void requestRunsChosenStrategyWithoutRequestNothing() {
        // The queue itself is never saved; only the WIs are, through loadWi.
        WorkQueue wq = new WorkQueue();
        LocPosition firstSlot = vesselSlot();
        // A separate slot object for each WI, so assertSame can tell which slot a WI ends up on.
        LocPosition secondSlot = vesselSlot();
        WorkInstruction first = loadWi(wq, 1L, firstSlot);
        WorkInstruction second = loadWi(wq, 2L, secondSlot);
        Map<String, Object> params = new HashMap<>();

        // With no request in the parameters the handler still returns a non-null result, and the
        // checks below show the second WI unchanged.
        assertNotNull(new Handler().executeInternal(params));
        assertEquals(Long.valueOf(2L), second.getWiSequence());
        assertSame(secondSlot, second.getWiPosition());

        // The request is built after loadWi has saved both WIs, because it refers to them through
        // getWiGkey.
        params.put(EFlexibleLoadSwapHandler.LOAD_SWAP_REQUEST, new LoadSwapRequestByEcs("R1", "V1", "QC01",
                second.getWiGkey(), "U2", null, null, first.getWiGkey(), "U1", null, null));
        assertNotNull(new Handler().executeInternal(params));
        // Both fields of both WIs are checked, since a swap that traded only the sequence, or only
        // the slot, would leave a mismatched pair.
        assertEquals(Long.valueOf(1L), second.getWiSequence());
        assertSame(firstSlot, second.getWiPosition());
        assertEquals(Long.valueOf(2L), first.getWiSequence());
        assertSame(secondSlot, first.getWiPosition());
    }

    private static WorkInstruction loadWi(final WorkQueue inWq, final long inSequence, final LocPosition inPosition) {
        // The Move subclass is used, so the compound fields named in its Javadoc resolve on this
        // WI.
        WorkInstruction wi = new Move();
        wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
        wi.updateWiTwinWith(TwinWithEnum.NONE);
        wi.updateWiSequence(inSequence);
        wi.updateWiPosition(inPosition);
        wi.updateWiWorkQueue(inWq);
        // Every WI gets a unit facility visit of its own through the generic field setter.
        wi.setFieldValue(UnitField.WI_UFV, new UnitFacilityVisit());
        HibernateApi.getInstance().save(wi);
        return wi;
    }

    private static LocPosition vesselSlot() {
        // Only the location type is set; the slot has no further position detail.
        LocPosition slot = new LocPosition();
        slot.setPosLocType(LocTypeEnum.VESSEL);
        return slot;
    }

    /**
     * A move that also answers the compound fields the swap's event recorder notes (the position's name, the
     * projected port of discharge), which the host resolves along their paths and the entity stand-in does not.
     */
    public static final class Move extends WorkInstruction {
        /** @return the name of the move's position */
        public String getWiPosName() {
            // Returns null when the move has no position, instead of dereferencing it.
            return getWiPosition() == null ? null : getWiPosition().getPosName();
        }

        /** @return the projected port of discharge of the move's unit: none here */
        public Object getWiUyvUfvUnitRtgProjPod() {
            return null;
        }
    }

    /** The handler with the module's configuration and validator in place of the host's libraries. */
    private static final class Handler extends BaseFlexibleLoadSwapHandler {
        @Override
        protected IFlexibleLoadSwapConfiguration getLoadSwapConfig() {
            // A new base configuration is made on every call. Apart from the two overrides below
            // it keeps the base settings.
            return new BaseLoadSwapConfiguration() {
                @Override
                public LoadSwapInitiator getAllowedSwapInitiator() {
                    // The request in the test is a LoadSwapRequestByEcs, so allowing only ECS lets
                    // it through.
                    return LoadSwapInitiator.ECS;
                }

                @Override
                public boolean shouldRecordEventOnSuccessfulSwap() {
                    return false;
                }
            };
        }

        @Override
        protected IFlexibleLoadSwapValidator getLoadSwapValidator() {
            return new BaseFlexibleLoadSwapValidator();
        }
    }
}
