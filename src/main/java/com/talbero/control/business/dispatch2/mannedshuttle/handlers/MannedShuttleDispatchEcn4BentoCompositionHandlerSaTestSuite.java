/*
 * Checks the bento tree that Ecn4BentoCompositionHandler builds, once with a single work
 * instruction and once with a twin. Each test puts mocked work instructions and positions on a
 * BasicDispatchContext, and puts the CHE short name and id on the wrapped request. It then runs
 * process and reads the stored root node back to compare every field against the inputs. The mocks
 * expect each getter exactly once and are verified at the end, so extra or missing reads by the
 * handler also fail the test.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Iterator;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@code Ecn4BentoCompositionHandler} class.
 */
public class MannedShuttleDispatchEcn4BentoCompositionHandlerSaTestSuite {

    @Test
    public void testSingleWiDispatchRequest() {
        Ecn4BentoCompositionHandler handler = new Ecn4BentoCompositionHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        // The test calls process directly, so the context is built with no handlers.
        IDispatchContext context = new BasicDispatchContext( request, ImmutableList.of());
        WorkInstruction wi = EasyMock.createMock( WorkInstruction.class );
        LocPosition fromPos = EasyMock.createMock( LocPosition.class );
        LocPosition toPos = EasyMock.createMock( LocPosition.class );
        // Small distinct numbers make each field traceable: cheId 1 narrows to short 1, and
        // version 2 and pkey 3 narrow to int 2 and 3.
        Long cheId = 1L;
        Long wiXpsObjectVersion = 2L;
        Long wiPkey = 3L;
        String cheShortName = "Test";
        String fromPosSlot = "fromPos";
        String toPosSlot = "toPos";
        // The expected purpose equals the fixed value returned by the base handler's
        // getCheMovePurpose.
        String movePurpose = "Unknown";

        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS, fromPos );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS, toPos );
        // The literal matches cheShortName, which the assertions below compare against.
        request.putValue( MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME, "Test" );
        request.putValue( MannedShuttleDispatchKeys.REQUEST_CHE_ID, cheId );

        // No resolver is set here; every input comes from the values put on the context and
        // request above.
        handler.setDispatchContext( context );
        // There is no getWiGkey expectation here: with no twin, the trace line that reads gkeys is
        // never reached, and an unexpected call on the mock would fail the test.
        EasyMock.expect( wi.getWiXpsObjectVersion() ).andReturn( wiXpsObjectVersion ).once();
        EasyMock.expect( wi.getWiPkey() ).andReturn( wiPkey ).once();
        EasyMock.expect( fromPos.getPosSlot() ).andReturn( fromPosSlot ).once();
        EasyMock.expect( toPos.getPosSlot() ).andReturn( toPosSlot ).once();

        EasyMock.replay( wi, fromPos, toPos );

        handler.process();

        // The handler stored the node on the request, yet it is read through the context, relying
        // on the context's lookup to reach values stored on the request.
        BentoNode result = (BentoNode) context.findResource( MannedShuttleDispatchKeys.REQUEST_ECN4_DISPATCH_BENTO );

        Assert.assertEquals( result.getString("cheNaturalKey"), cheShortName );
        Assert.assertEquals( result.getShort("cheId"), cheId.shortValue() );
        Assert.assertEquals( result.getString("cheMovePurpose"), movePurpose );
        Assert.assertEquals( result.getBoolean("ManuallyDispatched"), Boolean.FALSE );
        Assert.assertEquals( result.getString("workInstructionNominatedChassis"), "" );

        // With one work instruction the root has a single WORK_INSTRUCTION child, so findNode
        // returns that node.
        BentoNode wiNode = result.findNode( "WORK_INSTRUCTION" );

        Assert.assertEquals( wiNode.getInteger("workInstructionVersion"), wiXpsObjectVersion.intValue() );
        Assert.assertEquals( wiNode.getInteger("workInstructionPKey"), wiPkey.intValue() );
        Assert.assertEquals( wiNode.getString("workInstructionFromPosition"), fromPosSlot );
        Assert.assertEquals( wiNode.getString("workInstructionToPosition"), toPosSlot );

        EasyMock.verify( wi, fromPos, toPos );
    }

    @Test
    public void testTwinWiDispatchRequest() {
        Ecn4BentoCompositionHandler handler = new Ecn4BentoCompositionHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext( request, ImmutableList.of());
        // twinWi1 plays the main work instruction and twinWi2 plays the twin, matching the keys
        // they are stored under below.
        WorkInstruction twinWi1 = EasyMock.createMock( WorkInstruction.class );
        LocPosition fromPosWi1 = EasyMock.createMock( LocPosition.class );
        LocPosition toPosWi1 = EasyMock.createMock( LocPosition.class );
        String cheShortName = "Test";
        Long cheId = 1L;
        Long wiXpsObjectVersion1 = 2L;
        Long wiPkey1 = 3L;
        Long wiGkey1 = 6L;
        String fromPosSlot1 = "fromPosWi1";
        String toPosSlot1 = "toPosWi1";
        WorkInstruction twinWi2 = EasyMock.createMock( WorkInstruction.class );
        LocPosition fromPosWi2 = EasyMock.createMock( LocPosition.class );
        LocPosition toPosWi2 = EasyMock.createMock( LocPosition.class );
        Long wiXpsObjectVersion2 = 4L;
        Long wiPkey2 = 5L;
        Long wiGkey2 = 7L;
        String fromPosSlot2 = "fromPosWi2";
        String toPosSlot2 = "toPosWi2";
        String movePurpose = "Unknown";

        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, twinWi1 );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS, fromPosWi1 );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS, toPosWi1 );
        request.putValue( MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME, "Test" );
        request.putValue( MannedShuttleDispatchKeys.REQUEST_CHE_ID, cheId );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi2 );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, fromPosWi2 );
        context.putValue( MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_TO_POS, toPosWi2 );

        handler.setDispatchContext( context );
        EasyMock.expect( twinWi1.getWiXpsObjectVersion() ).andReturn( wiXpsObjectVersion1 ).once();
        EasyMock.expect( twinWi1.getWiPkey() ).andReturn( wiPkey1 ).once();
        EasyMock.expect( fromPosWi1.getPosSlot() ).andReturn( fromPosSlot1 ).once();
        EasyMock.expect( toPosWi1.getPosSlot() ).andReturn( toPosSlot1 ).once();
        // getWiGkey is expected once on each instruction because the handler's trace message
        // concatenates both gkeys whether or not trace logging is enabled.
        EasyMock.expect( twinWi1.getWiGkey() ).andReturn( wiGkey1 ).once();
        EasyMock.expect( twinWi2.getWiXpsObjectVersion() ).andReturn( wiXpsObjectVersion2 ).once();
        EasyMock.expect( twinWi2.getWiPkey() ).andReturn( wiPkey2 ).once();
        EasyMock.expect( fromPosWi2.getPosSlot() ).andReturn( fromPosSlot2 ).once();
        EasyMock.expect( toPosWi2.getPosSlot() ).andReturn( toPosSlot2 ).once();
        EasyMock.expect( twinWi2.getWiGkey() ).andReturn( wiGkey2 ).once();

        EasyMock.replay( twinWi1, fromPosWi1, toPosWi1, twinWi2, fromPosWi2, toPosWi2 );

        handler.process();

        BentoNode result = (BentoNode) context.findResource( MannedShuttleDispatchKeys.REQUEST_ECN4_DISPATCH_BENTO );

        Assert.assertEquals( result.getString("cheNaturalKey"), cheShortName );
        Assert.assertEquals( result.getShort("cheId"), cheId.shortValue() );
        Assert.assertEquals( result.getString("cheMovePurpose"), movePurpose );
        Assert.assertEquals( result.getBoolean("ManuallyDispatched"), Boolean.FALSE );
        Assert.assertEquals( result.getString("workInstructionNominatedChassis"), "" );

        // The test relies on the children coming back in the order they were added: the main
        // instruction's node first, then the twin's.
        Iterator<BentoNode> twinWiNodes = result.getNodesIterator();

        BentoNode twinWiNode1 = twinWiNodes.next();

        Assert.assertEquals( twinWiNode1.getInteger("workInstructionVersion"), wiXpsObjectVersion1.intValue() );
        Assert.assertEquals( twinWiNode1.getInteger("workInstructionPKey"), wiPkey1.intValue() );
        Assert.assertEquals( twinWiNode1.getString("workInstructionFromPosition"), fromPosSlot1 );
        Assert.assertEquals( twinWiNode1.getString("workInstructionToPosition"), toPosSlot1 );

        BentoNode twinWiNode2 = twinWiNodes.next();

        // The values 4 and 5 differ from the first node's 2 and 3, so a swapped or duplicated node
        // would fail here.
        Assert.assertEquals( twinWiNode2.getInteger("workInstructionVersion"), wiXpsObjectVersion2.intValue() );
        Assert.assertEquals( twinWiNode2.getInteger("workInstructionPKey"), wiPkey2.intValue() );
        Assert.assertEquals( twinWiNode2.getString("workInstructionFromPosition"), fromPosSlot2 );
        Assert.assertEquals( twinWiNode2.getString("workInstructionToPosition"), toPosSlot2 );

        EasyMock.verify( twinWi1, fromPosWi1, toPosWi1, twinWi2, fromPosWi2, toPosWi2 );
    }
}
