/*
 * Builds the tree of bento nodes for a manned shuttle dispatch. The DISPATCH_REQUEST root carries
 * the CHE's short name and id plus fixed flags, with one WORK_INSTRUCTION child for the main work
 * instruction and a second child for its twin when one is present. Every input is read through
 * findResource from values earlier steps stored, such as the CHE id put by CheStatusValidation.
 * The finished root is stored on the dispatch request under REQUEST_ECN4_DISPATCH_BENTO, and the
 * protected builders let a subclass change one part of the tree.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Creates the bento nodes for the ECN4 dispatch request.
 */
public class Ecn4BentoCompositionHandler extends AbstractDispatchHandler {
    private static final Logger LOGGER = Logger.getLogger( Ecn4BentoCompositionHandler.class );

    @Override
    public void process() {
        BentoNode requestNode = createDispatchRequestNode();

        // Children are added in list order, so the main work instruction's node always comes
        // before the twin's.
        for ( BentoNode wiNode : createWorkInstructionNodes() ) {
            requestNode.addChildNode( wiNode );
        }
        getDispatchRequest().putValue( MannedShuttleDispatchKeys.REQUEST_ECN4_DISPATCH_BENTO, requestNode );
    }

    /**
     * Creates the dispatch request bento node.
     */
    protected BentoNode createDispatchRequestNode() {
        BentoNode requestNode = new BentoNode("DISPATCH_REQUEST");

        requestNode.addString("cheNaturalKey", (String) findResource( MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME ) );
        // The Long id is narrowed to a short, so values outside -32768..32767 wrap; for example,
        // 70000 becomes 4464.
        requestNode.addShort("cheId", ((Long) findResource( MannedShuttleDispatchKeys.REQUEST_CHE_ID )).shortValue() );
        requestNode.addString("cheMovePurpose", getCheMovePurpose() );
        requestNode.addBoolean("ManuallyDispatched", Boolean.FALSE );
        requestNode.addString("workInstructionNominatedChassis", "" );

        return requestNode;
    }

    /**
     * Creates the wi bento nodes.
     */
    protected List<BentoNode> createWorkInstructionNodes() {
        List<BentoNode> bentoNodes = new ArrayList<>();

        // normal wi node
        WorkInstruction wi = (WorkInstruction) findResource( MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION );
        LocPosition fromPos = (LocPosition) findResource( MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS );
        LocPosition toPos = (LocPosition) findResource( MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS );
        BentoNode wiNode = createBentoNode( wi, fromPos, toPos );
        bentoNodes.add( wiNode );

        // The twin is optional. When it is absent only one child node is produced, and the twin
        // position keys are never read.
        Optional<WorkInstruction> twinWiOptional = findResourceOptional( MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION );

        if ( twinWiOptional.isPresent()) {
            WorkInstruction twinWi = twinWiOptional.get();
            LocPosition twinFromPos = (LocPosition) findResource( MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS );
            LocPosition twinToPos = (LocPosition) findResource( MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_TO_POS );
            BentoNode twinWiNode = createBentoNode( twinWi, twinFromPos, twinToPos );

            bentoNodes.add( twinWiNode );

            // The message string, including both getWiGkey calls, is built before the logger
            // checks the trace level, so those calls run even with trace logging off.
            LOGGER.trace( "Adding twin node with wi gkey " + twinWi.getWiGkey() + " for wi " + wi.getWiGkey() );
        }

        return bentoNodes;
    }

    /**
     * Creates a bento node from a wi.
     */
    protected BentoNode createBentoNode( WorkInstruction inWi, LocPosition inFromPos, LocPosition inToPos ) {
        BentoNode wiNode = new BentoNode( "WORK_INSTRUCTION" );

        // Version and primary key are narrowed from Long to int with intValue, so values beyond
        // the int range wrap.
        wiNode.addInteger("workInstructionVersion", inWi.getWiXpsObjectVersion().intValue());
        wiNode.addInteger("workInstructionPKey", inWi.getWiPkey().intValue());
        wiNode.addString("workInstructionFromPosition", inFromPos.getPosSlot() );
        wiNode.addString("workInstructionToPosition", inToPos.getPosSlot() );

        return wiNode;
    }

    /**
     * Returns the cheMovePurpose to be added to the bento node.
     */
    protected String getCheMovePurpose() {
        // Returns a fixed value here; a subclass can override this to supply a different purpose.
        return "Unknown";
    }
}
