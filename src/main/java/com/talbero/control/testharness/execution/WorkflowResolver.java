/*
 * Maps a dispatched work assignment onto a fixed, ordered sequence of task handlers for a
 * BasicWorkflowExecution. createExecution builds the execution, then loads the assignment inside a
 * PersistenceTemplate and asserts that it exists and has status UNKNOWN. It then calls
 * configureWorkflowExecution, which picks one workflow method from the move purpose first and then
 * from the CHE kind and job type. Each workflow method adds its handler list in order and, for the
 * ASC flows and three of the AGV flows, an abort supplier that loads a Groovy handler only when
 * abort() is called.
 */
package com.talbero.control.testharness.execution;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtQc;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtAsc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Arrays;

import org.junit.Assert;

/**
 * Given the primary key of a {@link com.talbero.argo.business.xps.model.WorkAssignment}, this
 * class attempts to load an instance of {@link WorkflowExecution} that is used
 * to control a testcase's execution manually.
 */
public class WorkflowResolver {

    /**
     * Handler that fires on aborted ASC orders.
     */
    final static String ASC_ABORT_HANDLER_PATH = "extension/system/taskhandler/asc/HandleAscOrderAborted.groovy";

    /**
     * Groovy handler that the AGV flows registering an abort supplier load on abort.
     */
    final static String AGV_ABORT_HANDLER_PATH = "extension/system/taskhandler/agv/HandleAgvOrderAborted.groovy";

    private WorkflowResolver() {}

    /**
     * Creates a configured and validated WorkflowExecution instance that has not yet been used.  This should
     * only be called once a test case has dispatched its work assignment and prior to any 'flow' methods being called.
     * @param inUserContext Valid user context which can be used to read from the database.
     * @param inWaGkey Primary key of a work assignment that is dispatched and ready for workflow execution.
     * @return A fully configured and validated workflow execution that is ready for use by a test case.
     */
    static WorkflowExecution createExecution( final UserContext inUserContext, final Long inWaGkey ) {
        // internal, mutable instance for local configuration
        final BasicWorkflowExecution execution = new BasicWorkflowExecution( inUserContext, inWaGkey );
        // Lookup, assertions and configuration all run in one invokeRunnable, so the assignment's
        // CHE and enums are read inside the same template that loaded it; if anything propagates
        // from here, the execution is never returned.
        new PersistenceTemplate( inUserContext )
                .invokeRunnable( () -> {
                    // is this test stubbed?
                    // todo: test upstream and throw here with useful message
                    WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get( WorkAssignment.class, inWaGkey );
                    // A null lookup result fails with an AssertionError naming the key.
                    Assert.assertNotNull( "work assignment not present in db: " + inWaGkey, wa );

                    // will we be able to orchestrate this test?
                    // todo: test upstream and throw here with useful message
                    Assert.assertEquals( "wa must be already dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum() );
                    // Only reached after both assertions pass; it throws
                    // UnsupportedOperationException for assignments that no branch covers.
                    configureWorkflowExecution( execution, wa );

                } ).throwIfError();
        return execution;
    }

    /**
     * Configures the workflow and various related fields for a WorkAssignment, based on what tools are currently
     * implemented for each type of WorkAssignment.  Throws UnsupportedOperationException if no workflow matches.
     * @param inWorkflow Workflow for which all properties are laid out.
     * @param inWa WorkAssignment that needs the handler stubbed in.
     */
    static void configureWorkflowExecution( final BasicWorkflowExecution inWorkflow, final WorkAssignment inWa ) throws Exception {
        final WaMovePurposeEnum movePurpose = inWa.getWorkassignmentMovePurposeEnum();
        // The job type only matters in the ASH and AGV branches below.
        CheInstructionTypeEnum cheInstructionType = inWa.getWorkassignmentJobType();

        // Move purpose is tested before the CHE, so an inbound, outbound or intrastack purpose
        // selects an ASC flow whatever CHE the assignment has.
        if ( AscMove.isInbound( movePurpose ) ) {
            ascInbound( inWorkflow );
            return;
        }
        if ( AscMove.isOutbound( movePurpose ) ) {
            ascOutbound( inWorkflow );
            return;
        }
        if ( AscMove.isIntrastack( movePurpose ) ) {
            ascIntrastack( inWorkflow );
            return;
        }
        // Laden redirect has its own ASC flow and is tested after the three AscMove categories.
        if ( WaMovePurposeEnum.LADEN_REDIRECT == movePurpose ) {
            ascLadenRedirect( inWorkflow );
            return;
        }
        // QC assignments are told apart only by isSingleTrolleyQc: a true result gets the flow
        // starting with HandleQcUnknownCntrOnQc, and any other QC gets the platform flow.
        if ( inWa.getWorkassignmentChe().isCheOfKind( CheKindEnum.QC ) ) {
            if ( inWa.getWorkassignmentChe().isSingleTrolleyQc() ) {
                qcMoveWithoutPlatform( inWorkflow );
                return;
            }
            qcMoveWithPlatform( inWorkflow );
            return;
        }
        // An ASH with a job type other than AGV_ROW_RECEIVE or AGV_VSL_DELIVER is not rejected
        // here; it falls through to the AGV check and, failing that, to the exception.
        if ( inWa.getWorkassignmentChe().isCheOfKind( CheKindEnum.ASH ) ) {
            if ( CheInstructionTypeEnum.AGV_ROW_RECEIVE.equals( cheInstructionType ) ) {
                ashReceiveFromAsc( inWorkflow );
                return;
            }
            if ( CheInstructionTypeEnum.AGV_VSL_DELIVER.equals( cheInstructionType ) ) {
                ashDeliverToQC( inWorkflow );
                return;
            }
        }
        // Four job types are covered; for instance AGV_ROW_DELIVER selects agvDeliverToAsc, the
        // only AGV flow with HandleAgvExitedOrigin.
        if ( inWa.getWorkassignmentChe().isAgvOrAutoTruck() ) {
            if ( CheInstructionTypeEnum.AGV_ROW_RECEIVE.equals( cheInstructionType ) ) {
                agvReceiveFromAsc( inWorkflow );
                return;
            }
            if ( CheInstructionTypeEnum.AGV_ROW_DELIVER.equals( cheInstructionType ) ) {
                agvDeliverToAsc( inWorkflow );
                return;
            }
            if ( CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals( cheInstructionType ) ) {
                agvReceiveAtQc( inWorkflow );
                return;
            }
            if ( CheInstructionTypeEnum.AGV_VSL_DELIVER.equals( cheInstructionType ) ) {
                agvDeliverToQc( inWorkflow );
                return;
            }
        }
        // Reached for any assignment that no branch above returned on; the message names the move
        // purpose and the job type.
        throw new UnsupportedOperationException( "cannot create a test WorkflowExecution for " + movePurpose.getName()
                + " and job type" + cheInstructionType );
    }

    /**
     * Creates a task handler from the groovy file at the given path.
     * @param inPath Full path to groovy file (e.g. default abort path)
     * @return A groovy version of a task handler.
     */
    static IWorkflowTaskHandler createTaskHandlerFromGroovy( final String inPath ) {
        // The result of as is cast to the handler interface, so an object that is not a task
        // handler fails with ClassCastException; here this happens only inside abort suppliers,
        // that is, when abort() runs.
        return (IWorkflowTaskHandler) GroovyHelper.create( inPath )
                .as( IWorkflowTaskHandler.class );
    }

    /**
     * Inbound ASC flow of eight handlers, with HandleAscAtTzUnladen between acceptance and lift;
     * advancePast(HandleAscContainerLifted) therefore posts the first five.
     */
    static void ascInbound( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAscInitializeOrder(),
                new HandleAscOrderSent(),
                new HandleAscOrderAccepted(),
                new HandleAscAtTzUnladen(),
                new HandleAscContainerLifted(),
                new HandleAscOrderProgressUpdated(),
                new HandleAscContainerLanded(),
                new HandleAscOrderCompleted()
        ) );

        // The supplier defers the Groovy load to each abort() call, so a missing or broken script
        // only fails tests that abort.
        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( ASC_ABORT_HANDLER_PATH ) );
    }

    /**
     * Intrastack uses the inbound list without HandleAscAtTzUnladen, seven handlers in all.
     */
    static void ascIntrastack( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAscInitializeOrder(),
                new HandleAscOrderSent(),
                new HandleAscOrderAccepted(),
                new HandleAscContainerLifted(),
                new HandleAscOrderProgressUpdated(),
                new HandleAscContainerLanded(),
                new HandleAscOrderCompleted()
        ) );

        // Same lazily built ASC abort handler as the inbound flow.
        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( ASC_ABORT_HANDLER_PATH ) );
    }

    /**
     * Outbound lifts before the HandleAscAtTzLaden step, which sits between the progress update
     * and the landing.
     */
    static void ascOutbound( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAscInitializeOrder(),
                new HandleAscOrderSent(),
                new HandleAscOrderAccepted(),
                new HandleAscContainerLifted(),
                new HandleAscOrderProgressUpdated(),
                new HandleAscAtTzLaden(),
                new HandleAscContainerLanded(),
                new HandleAscOrderCompleted()
        ) );

        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( ASC_ABORT_HANDLER_PATH ) );
    }

    /**
     * Laden redirect has six handlers with no lift and no AtTz step, going from the progress
     * update straight to the landing.
     */
    static void ascLadenRedirect( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAscInitializeOrder(),
                new HandleAscOrderSent(),
                new HandleAscOrderAccepted(),
                new HandleAscOrderProgressUpdated(),
                new HandleAscContainerLanded(),
                new HandleAscOrderCompleted()
        ) );

        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( ASC_ABORT_HANDLER_PATH ) );
    }

    /**
     * No abort supplier is set, so abort() fails its null check for QC flows.
     * HandleQcUnknownCntrHandled and HandleQcKnownCntrHandled each appear twice;
     * advancePast(HandleQcUnknownCntrHandled) posts only the first copy, and repeating it fails as
     * already visited, so the second copy is reached by advancing past
     * HandleQcUnknownCntrIdentified or by complete().
     */
    static void qcMoveWithPlatform( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleQcUnknownCntrHandled(),
                new HandleQcUnknownCntrHandled(),
                new HandleQcUnknownCntrIdentified(),
                new HandleQcKnownCntrHandled(),
                new HandleQcKnownCntrHandled(),
                new HandleQcKnownCntrOffQc()
        ) );
    }

    /**
     * Single-trolley QC flow of five handlers: it starts with HandleQcUnknownCntrOnQc, lists each
     * later step once and sets no abort supplier.
     */
    static void qcMoveWithoutPlatform( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleQcUnknownCntrOnQc(),
                new HandleQcUnknownCntrHandled(),
                new HandleQcUnknownCntrIdentified(),
                new HandleQcKnownCntrHandled(),
                new HandleQcKnownCntrOffQc()
        ) );
    }

    /**
     * ASH flows register no abort supplier; this one travels to the ASC and ends once loaded
     * there.
     */
    static void ashReceiveFromAsc( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAshInitializeOrder(),
                new HandleAshOrderSent(),
                new HandleAshTravelToAscToLoad(),
                new HandleAshAtAscToLoad(),
                new HandleAshLoadedAtAsc()
        ) );
    }

    /**
     * Same shape as ashReceiveFromAsc, but with travel, arrival and unload at the QC.
     */
    static void ashDeliverToQC( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAshInitializeOrder(),
                new HandleAshOrderSent(),
                new HandleAshTravelToQcToUnload(),
                new HandleAshAtQcToUnload(),
                new HandleAshUnloadedAtQc()
        ) );
    }

    /**
     * AGV pickup at the ASC, five handlers, with the Groovy AGV abort.
     */
    static void agvReceiveFromAsc( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAgvInitializeOrder(),
                new HandleAgvOrderSent(),
                new HandleAgvTravelToAscToLoad(),
                new HandleAgvAtAscToLoad(),
                new HandleAgvLoadedAtAsc()
        ) );

        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( AGV_ABORT_HANDLER_PATH ) );
    }

    /**
     * Unlike the other AGV flows, this one sets no abort supplier, so abort() fails its null check
     * for AGV_VSL_DELIVER assignments.
     */
    static void agvDeliverToQc( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAgvInitializeOrder(),
                new HandleAgvOrderSent(),
                new HandleAgvTravelToQcToUnload(),
                new HandleAgvAtQcToUnload(),
                new HandleAgvUnloadedAtQc()
        ) );
    }

    /**
     * AGV pickup at the QC, five handlers, with the AGV abort supplier.
     */
    static void agvReceiveAtQc( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAgvInitializeOrder(),
                new HandleAgvOrderSent(),
                new HandleAgvTravelToQcToLoad(),
                new HandleAgvAtQcToLoad(),
                new HandleAgvLoadedAtQc()
        ) );

        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( AGV_ABORT_HANDLER_PATH ) );
    }

    /**
     * AGV delivery to the ASC adds HandleAgvExitedOrigin between travel and arrival, making six
     * handlers.
     */
    static void agvDeliverToAsc( final BasicWorkflowExecution inWorkflow ) {
        inWorkflow.addTaskHandlers( Arrays.asList(
                new HandleAgvInitializeOrder(),
                new HandleAgvOrderSent(),
                new HandleAgvTravelToAscToUnload(),
                new HandleAgvExitedOrigin(),
                new HandleAgvAtAscToUnload(),
                new HandleAgvUnloadedAtAsc()
        ) );

        inWorkflow.setAbortTaskHandler( () -> createTaskHandlerFromGroovy( AGV_ABORT_HANDLER_PATH ) );
    }
}
