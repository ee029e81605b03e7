/*
 * Tests the purging of work assignments against a real database. Each test saves a WorkAssignment,
 * usually with a linked job step projection, drive instruction, work instruction and workflow
 * records. It then moves the WA's last status time into the past with raw SQL, so that the age
 * limit in a purge setting applies. Some tests only ask ControlPurgeManager which keys its purge
 * queries select; others run the purge bean and then look up what is left. Each phase runs between
 * a startHibernate call and endHibernate, and every purge setting a test changes is put back in a
 * finally block.
 */
package com.talbero.control.purge;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlPurgeManager;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.model.PurgeQuery;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.business.util.JbpmUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.drools.KnowledgeBase;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test methods follow the testXxx naming and the setUp hook of the base case. The base case also
 * supplies the session helpers, setting accessors, user contexts and the invokePurgeBean call used
 * throughout.
 */
public class PurgeWorkAssignmentSaTestSuite extends BaseArgoTestCase {


    /**
     * Passes the test name straight to the base case; there is no other state to set up.
     */
    public PurgeWorkAssignmentSaTestSuite(String inS) {

		  super(inS);
	}

	/**
	 * Runs before every test, so each test starts with the moves and history data already cleared
	 * by ControlTestUtils.
	 */
	protected void setUp() throws Exception {
		super.setUp();
        // The clearing needs an open session, so one is opened at the yard before
        // purgeMovesAndHistory runs.
        startHibernateAtYard1111();
		try {
			ControlTestUtils.purgeMovesAndHistory();
		} finally {
			// In a finally block, so the session is closed even when the purge throws, and the
			// next session in the test does not find one still open.
			endHibernate();
		}
	}

    // Test the data selection part  of Purge business logic

    public void testPurgeWorkAssignment() {

        // Declared outside the try so the finally block can write the original value back after
        // the test body finishes or fails.
        Long previousSetting = null;
		try{

            // Purge settings are read and written in their own session opened by
            // startHibernateAtFcy111, apart from the yard user session that creates the test data.
            startHibernateAtFcy111();
            previousSetting  			= (Long) getSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
            // A one-day limit against the five-day back-dating done later by
            // updateWaLastDateInPast puts this WA four days past the cutoff, so it should be a
            // purge candidate.
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, 1); // Purge in a day
            // Closing the session here lets the changed setting take effect before the data is
            // built and the purge queries are computed.
            endHibernate();

            UserContext userContext = getTestUserContextAtYrd1111();
            // The data is created under the yard test user, so ContextHelper.getThreadYard and
            // getThreadFacility below resolve to that user's scope.
            startHibernateWithUser(userContext);

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // COMPLETED is the status this test expects the age-based WA purge query to select.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            // The WA must be saved first, because every dependent record below refers to it by the
            // primary key that save assigns.
            HibernateApi.getInstance().save(wa);

            // Fails early if save gave no key, since all later links and lookups depend on it.
            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());


            //Creation of JobStepProjection for WorkAssignment.

            JobStepProjection jsp = new JobStepProjection();
            // The projection refers to the WA by key rather than by object, so the WA row it
            // points at must already exist.
            jsp.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE);
            jsp.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, wa.getPrimaryKey());
            jsp.setFieldValue(ArgoField.JSP_JOB_EXECUTION_ORDER, JobExecutionOrderEnum.SINGLE);
            // The saved projection gives the WA a dependent row, as it would have in a live
            // system.
            HibernateApi.getInstance().save(jsp);

            assertNotNull("JobStepProjection is not created", jsp.getPrimaryKey());


            // Definition of position and Che

            Che agv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            String slot1  = "F08A";
            LocPosition locPos = null;
            // createYardPosition declares BizViolation. The empty catch leaves locPos null, so the
            // assertNotNull below is the check that turns a failed position into a test failure.
            try {
                locPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "F08A", null, EquipBasicLengthEnum.BASIC20, false);
            } catch (BizViolation e) {

            }
            assertNotNull(locPos);

            // The session is closed and a new one opened between the equipment setup and the
            // workflow records; agv and locPos are used again in the new session.
            endHibernate();

            startHibernateWithUser(userContext);

            //Creation of ResourceGroup and CompiledResource for WorkflowProcessInstance


            ResourceGroup resourceGroup = new ResourceGroup(UserContextUtils.getSystemUserContext().getUserId());
            // The name and description TEST differ from the TEST1 and TEST2 used by the other
            // tests that build a resource group.
            resourceGroup.setFieldValue(WorkflowField.RESGRP_NAME, "TEST");
            resourceGroup.setFieldValue(WorkflowField.RESGRP_DESCRIPTION, "TEST");
            // The group is scoped at the minimum scope level of the Opr1 test context, and the
            // Opr1 key is stored as a string in the scope gkey field.
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_LEVEL, getTestUserContextAtOpr1().getScopeCoordinate().getMinScopeLevel());
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_GKEY, getOpr1().getPrimaryKey().toString());

            // Saved before the compiled resource, because that record copies this group's version
            // number and primary key.
            HibernateApi.getInstance().save(resourceGroup);

            CompiledResource compiledResource = new CompiledResource();
            // The compiled resource records the same version number as the group it was compiled
            // from.
            compiledResource.setFieldValue(WorkflowField.CR_VERSION_NUMBER, resourceGroup.getResgrpVersionNumber());
            compiledResource.setFieldValue(WorkflowField.CR_RESOURCE_GROUP, resourceGroup.getPrimaryKey());
            // A knowledge base is built for the group, and its marshaled form is stored as the
            // compiled resource data.
            KnowledgeBase knowledgeBase = JbpmUtils.getKnowledgeBaseFor(resourceGroup);
            compiledResource.setFieldValue(WorkflowField.CR_COMPILED_RESOURCE_DATA, JbpmUtils.getMarshaledKnowledgeBaseFor(knowledgeBase));
            compiledResource.setFieldValue(WorkflowField.CR_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            compiledResource.setFieldValue(WorkflowField.CR_CREATED, new Date());

            // Must be saved before the process instance, which stores this record's primary key as
            // its compiled resource.
            HibernateApi.getInstance().save(compiledResource);


            //Creation of WorkflowProcessInstance

            WorkflowProcessInstance workflowProcessInstance = new WorkflowProcessInstance();
            // The process id and session id are plain test values; each test that builds a process
            // instance uses its own pair (101/301 here, 100/300 and 102/302 elsewhere).
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_ID, new Long(101));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_SESSION_ID, new Integer(301));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_NAME, "com.talbero.control.business.bpmn.AgvReposition");
            // The instance points at the WA through a generic pair of entity gkey and entity type
            // (the WA's entity name), not through a typed reference.
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_GKEY, wa.getPrimaryKey());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_TYPE, wa.getEntityName());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATED, new Date());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_COMPILED_RESOURCE, compiledResource.getPrimaryKey());

            // This process instance is the one reloaded by key after the purge.
            HibernateApi.getInstance().save(workflowProcessInstance);


            //Creation of DriveInstruction for WorkAssignment

            DriveInstruction driveInstruction = DriveInstruction.findOrCreateDriveInstructionToPosition(agv, locPos, DriveInstructionTypeEnum.NONE);
            // The drive instruction found or created for the AGV and yard position is attached to
            // the WA and marked COMPLETE at the test yard.
            driveInstruction.setDiWorkAssignment(wa);
            driveInstruction.setDiStatus(DriveInstructionStatusEnum.COMPLETE);
            driveInstruction.setDiYard(getYrd1111());
            // Saving again after the setters stores the WA link, status and yard on the returned
            // instruction.
            HibernateApi.getInstance().save(driveInstruction);

            assertNotNull("DriveInstruction is not created", driveInstruction.getPrimaryKey());


            //Creation of Work Instruction

            WorkInstruction workInstruction = new WorkInstruction();
            // The same WA key fills both the CHE and ITV work assignment fields, and also the WQ
            // pkey field.
            workInstruction.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, wa.getPrimaryKey());
            // The yard position built earlier is used as the instruction's position, and the
            // facility comes from the thread's user context.
            workInstruction.setFieldValue(MovesField.WI_POSITION, locPos);
            workInstruction.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacility().getPrimaryKey());

            HibernateApi.getInstance().save(workInstruction);

            assertNotNull("WorkInstruction is not created", workInstruction.getPrimaryKey());

            // The key is copied into a local so later sessions can use it to find the WA after
            // this session ends.
            Serializable waGkey = wa.getPrimaryKey();

            // Ending the save session here comes before the raw SQL update, which changes the row
            // those saves wrote.
            endHibernate();

            //now change the Work assignment creation date.
            startHibernateWithUser(userContext);

            // The separate session and the direct SQL mean the timestamp written is the one the
            // purge query later compares against the limit.
            updateWaLastDateInPast(wa); //we are going to make the dates in the past. It won't work if update changed column too. so have to call directly.
            endHibernate();


            startHibernateWithUser(userContext);
            // Checks selection only: the WA key must be among those returned by the WorkAssignment
            // purge query that ControlPurgeManager builds for this user at the current time.
            verifyPurgeCandidateData(waGkey, userContext, "WorkAssignment");

            endHibernate();

			// Then invoke the purge bean.

            startHibernateWithUser(userContext);
            // Runs the purge through the base case's purge bean in its own session, after the
            // selection check has passed.
            invokePurgeBean();
            endHibernate();


            // A new session is opened so the lookups below are not served from the session that
            // ran the purge.
            startHibernateWithUser(userContext);

            // The WA and then the process instance are looked up with load by the keys they were
            // saved under.
            WorkAssignment newWa = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, wa.getPrimaryKey());
            assertNotNull("Work Assignment is not purged...", newWa);

            WorkflowProcessInstance newWFPI  = (WorkflowProcessInstance) HibernateApi.getInstance().load(WorkflowProcessInstance.class, workflowProcessInstance.getPrimaryKey());
            assertNotNull("WorkflowProcessInstance of Work Assigment is not purged...", newWFPI);

            endHibernate();

        } finally {

            // Runs whether the test passed or failed, putting back the value read at the start so
            // later tests see the original purge limit.
            startHibernateAtFcy111();
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, previousSetting);
            endHibernate();

        }

    }


    /**
     * Test purge business logic to make sure that WorkInstruction entities keep their WorkAssignment references
     * when the WorkAssignment is not selected for purge.
     */
    public void testWorkAssignmentNotToPurge() {

        // Declared outside the try so the finally block can restore it.
        Long previousSetting = null;
		try{

            startHibernateAtFcy111();
            previousSetting  			= (Long) getSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
            // Ten days against five days of back-dating: the WA is five days old, under the
            // ten-day cutoff, so it must not be selected.
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, 10); // Purge in 10 days
            endHibernate();

            UserContext userContext = getTestUserContextAtYrd1111();
            startHibernateWithUser(userContext);

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // Same COMPLETED WA as in the purge case; only the age limit differs.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            HibernateApi.getInstance().save(wa);

            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());


            //Creation of JobStepProjection for WorkAssignment.

            JobStepProjection jsp = new JobStepProjection();
            // Same projection as in the purge case, linked to this test's WA key.
            jsp.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE);
            jsp.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, wa.getPrimaryKey());
            jsp.setFieldValue(ArgoField.JSP_JOB_EXECUTION_ORDER, JobExecutionOrderEnum.SINGLE);
            HibernateApi.getInstance().save(jsp);

            assertNotNull("JobStepProjection is not created", jsp.getPrimaryKey());


            // Definition of position and Che

            Che agv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            String slot1  = "F08A";
            LocPosition locPos = null;
            try {
                // A failed position creation is caught here and shows up as the assertNotNull
                // failure below.
                locPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "F08A", null, EquipBasicLengthEnum.BASIC20, false);
            } catch (BizViolation e) {

            }
            assertNotNull(locPos);

            endHibernate();

            startHibernateWithUser(userContext);

            //Creation of ResourceGroup and CompiledResource for WorkflowProcessInstance


            ResourceGroup resourceGroup = new ResourceGroup(UserContextUtils.getSystemUserContext().getUserId());
            // The name TEST1 differs from the other tests' resource groups.
            resourceGroup.setFieldValue(WorkflowField.RESGRP_NAME, "TEST1");
            resourceGroup.setFieldValue(WorkflowField.RESGRP_DESCRIPTION, "TEST1");
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_LEVEL, getTestUserContextAtOpr1().getScopeCoordinate().getMinScopeLevel());
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_GKEY, getOpr1().getPrimaryKey().toString());

            HibernateApi.getInstance().save(resourceGroup);

            CompiledResource compiledResource = new CompiledResource();
            // Version number and group key are copied from the group saved just above, so that
            // group must be saved first.
            compiledResource.setFieldValue(WorkflowField.CR_VERSION_NUMBER, resourceGroup.getResgrpVersionNumber());
            compiledResource.setFieldValue(WorkflowField.CR_RESOURCE_GROUP, resourceGroup.getPrimaryKey());
            KnowledgeBase knowledgeBase = JbpmUtils.getKnowledgeBaseFor(resourceGroup);
            compiledResource.setFieldValue(WorkflowField.CR_COMPILED_RESOURCE_DATA, JbpmUtils.getMarshaledKnowledgeBaseFor(knowledgeBase));
            compiledResource.setFieldValue(WorkflowField.CR_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            compiledResource.setFieldValue(WorkflowField.CR_CREATED, new Date());

            HibernateApi.getInstance().save(compiledResource);


            //Creation of WorkflowProcessInstance

            WorkflowProcessInstance workflowProcessInstance = new WorkflowProcessInstance();
            // This test's own process and session id pair, 100 and 300.
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_ID, new Long(100));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_SESSION_ID, new Integer(300));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_NAME, "com.talbero.control.business.bpmn.AgvReposition");
            // Links the process instance to the WA through entity gkey and entity type, as in the
            // purge case.
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_GKEY, wa.getPrimaryKey());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_TYPE, wa.getEntityName());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATED, new Date());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_COMPILED_RESOURCE, compiledResource.getPrimaryKey());

            HibernateApi.getInstance().save(workflowProcessInstance);


            //Creation of DriveInstruction for WorkAssignment

            DriveInstruction driveInstruction = DriveInstruction.findOrCreateDriveInstructionToPosition(agv, locPos, DriveInstructionTypeEnum.NONE);
            // The drive instruction is attached to the WA and marked COMPLETE, as in the purge
            // case.
            driveInstruction.setDiWorkAssignment(wa);
            driveInstruction.setDiStatus(DriveInstructionStatusEnum.COMPLETE);
            driveInstruction.setDiYard(getYrd1111());
            HibernateApi.getInstance().save(driveInstruction);

            assertNotNull("DriveInstruction is not created", driveInstruction.getPrimaryKey());


            //Creation of Work Instruction

            WorkInstruction workInstruction = new WorkInstruction();
            // Both WA reference fields hold the WA key; the check further down expects both to
            // still be set.
            workInstruction.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_POSITION, locPos);
            workInstruction.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacility().getPrimaryKey());

            HibernateApi.getInstance().save(workInstruction);

            assertNotNull("WorkInstruction is not created", workInstruction.getPrimaryKey());

            // The WI key is captured so the instruction can be looked up again in a later session.
            Serializable wiGkey = workInstruction.getWiGkey();
            Serializable waGkey = wa.getPrimaryKey();

            endHibernate();

            //now change the Work assignment creation date.
            startHibernateWithUser(userContext);

            // Both the drive instruction's changed column and the WA's status time are set five
            // days back, so the records are as old as in the purge case while the limit is ten
            // days.
            updateDiChangedDateInPast(driveInstruction);
            updateWaLastDateInPast(wa); //we are going to make the dates in the past. It won't work if update changed column too. so have to call directly.
            endHibernate();

            startHibernateWithUser(userContext);
            // Asserts the WA key is absent from the WorkAssignment purge query. This test never
            // runs the purge bean, so the checks below look at the records as they were saved.
            verifyPurgeCandidateDataNotToDelete(waGkey, userContext, "WorkAssignment");

            endHibernate();

            startHibernateWithUser(userContext);

            // Make sure that Work Instruction still has its WorkAssignment references.
            DomainQuery dqWi = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName()).addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, wiGkey));
            WorkInstruction dbWorkInstruction = (WorkInstruction) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dqWi);
            assertNotNull("WorkInstruction is not found.", dbWorkInstruction);

            // Each WA reference field is checked separately, so either link being cleared fails
            // the test.
            assertNotNull("WorkInstruction does not have WorkAssignment Reference.", dbWorkInstruction.getWiItvWorkAssignment());
            assertNotNull("WorkInstruction does not have WorkAssignment Reference.", dbWorkInstruction.getWiCheWorkAssignment());

            endHibernate();



            startHibernateWithUser(userContext);

            // The WA and process instance are loaded by key in a fresh session.
            WorkAssignment newWa = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, wa.getPrimaryKey());
            assertNotNull("Work Assignment is not purged...", newWa);

            WorkflowProcessInstance newWFPI  = (WorkflowProcessInstance) HibernateApi.getInstance().load(WorkflowProcessInstance.class, workflowProcessInstance.getPrimaryKey());
            assertNotNull("WorkflowProcessInstance of Work Assigment is not purged...", newWFPI);

            endHibernate();

        } finally {

            // Puts the original ten-day-test setting value back even if an assertion failed.
            startHibernateAtFcy111();
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, previousSetting);
            endHibernate();

        }

    }


    /**
     * Same setup as the completed case, but with ABORTED status, an AGV from initAgvChe and no
     * workflow records. It checks only that the WA purge query selects the WA and does not run the
     * purge bean.
     */
    public void testPurgeAbortedWorkAssignment() {

        Long previousSetting = null;
		try{

            startHibernateAtFcy111();
            previousSetting  			= (Long) getSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
            // One day against five days of back-dating puts the aborted WA past the cutoff.
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, 1); // Purge in a day
            endHibernate();

            UserContext userContext = getTestUserContextAtYrd1111();
            startHibernateWithUser(userContext);

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // ABORTED rather than COMPLETED; the selection check below expects this status to be
            // picked up too.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            HibernateApi.getInstance().save(wa);

            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());


            //Creation of JobStepProjection for WorkAssignment.

            JobStepProjection jsp = new JobStepProjection();
            jsp.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE);
            // The projection refers to the WA key, as in the other tests.
            jsp.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, wa.getPrimaryKey());
            jsp.setFieldValue(ArgoField.JSP_JOB_EXECUTION_ORDER, JobExecutionOrderEnum.SINGLE);
            HibernateApi.getInstance().save(jsp);

            assertNotNull("JobStepProjection is not created", jsp.getPrimaryKey());


            // Definition of position and Che

            Che agv = ControlTestUtils.initAgvChe("AGV01");
            String slot1  = "F08A";
            LocPosition locPos = null;
            try {
                locPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "F08A", null, EquipBasicLengthEnum.BASIC20, false);
            } catch (BizViolation e) {

            }
            // Fails here if the yard position could not be created in the catch above.
            assertNotNull(locPos);


            //Creation of DriveInstruction for WorkAssignment

            DriveInstruction driveInstruction = DriveInstruction.findOrCreateDriveInstructionToPosition(agv, locPos, DriveInstructionTypeEnum.NONE);
            // The drive instruction is tied to the aborted WA and marked COMPLETE at the test
            // yard.
            driveInstruction.setDiWorkAssignment(wa);
            driveInstruction.setDiStatus(DriveInstructionStatusEnum.COMPLETE);
            driveInstruction.setDiYard(getYrd1111());
            HibernateApi.getInstance().save(driveInstruction);

            assertNotNull("DriveInstruction is not created", driveInstruction.getPrimaryKey());

            //Creation of Work Instruction

            WorkInstruction workInstruction = new WorkInstruction();
            // Unlike the other tests, this one also puts the WA key into WI_PKEY, besides both WA
            // reference fields and the WQ pkey.
            workInstruction.setFieldValue(MovesField.WI_PKEY, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_POSITION, locPos);
            workInstruction.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacility().getPrimaryKey());

            HibernateApi.getInstance().save(workInstruction);

            assertNotNull("WorkInstruction is not created", workInstruction.getPrimaryKey());

            // Captured before the session closes for use in the later selection check.
            Serializable waGkey = wa.getPrimaryKey();




            endHibernate();

            //now change the Work assignment creation date.
            startHibernateWithUser(userContext);

            // Back-dates only the WA; no drive instruction date is changed in this test.
            updateWaLastDateInPast(wa); //we are going to make the dates in the past. It won't work if update changed column too. so have to call directly.
            endHibernate();


            startHibernateWithUser(userContext);
            // The only check in this test: the WA key must be among the keys the WorkAssignment
            // purge query selects.
            verifyPurgeCandidateData(waGkey, userContext, "WorkAssignment");

            endHibernate();


        } finally {

            // Restores the setting read at the start of the test.
            startHibernateAtFcy111();
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, previousSetting);
            endHibernate();

        }

    }


  /**
     * Test purge business logic with Qc work assignment
     */

    public void testPurgeQcWorkAssignmentInAcceptedState() {

        // Declared outside the try for restoration in the finally block.
        Long previousSetting = null;
        // Names used to create the quay crane and the vessel visit whose position the work
        // instruction uses.
        final String qcName = "QC101";
        final String lineId = "ke1";
        final String cvId = "kep1";
		try{

            startHibernateAtFcy111();
            previousSetting  			= (Long) getSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS);
            // One day against five days of back-dating puts this accepted QC move past the cutoff.
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, 1); // Purge in a day
            endHibernate();

            UserContext userContext = getTestUserContextAtYrd1111();
            startHibernateWithUser(userContext);

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // ACCEPTED with purpose QC_MOVE and the given identifier; the queries before and after
            // the purge filter on the same status and purpose.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.QC_MOVE);
            wa.setWorkassignmentIdentifier("unsolicited-eci:qc_commands");
            HibernateApi.getInstance().save(wa);

            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());


            //Creation of JobStepProjection for WorkAssignment.

            JobStepProjection jsp = new JobStepProjection();
            jsp.setFieldValue(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE);
            // Links the projection to the WA key.
            jsp.setFieldValue(ArgoField.JSP_WORK_ASSIGNMENT, wa.getPrimaryKey());
            jsp.setFieldValue(ArgoField.JSP_JOB_EXECUTION_ORDER, JobExecutionOrderEnum.SINGLE);
            HibernateApi.getInstance().save(jsp);

            assertNotNull("JobStepProjection is not created", jsp.getPrimaryKey());


            // Create Qc
            ControlTestUtils.initQcChe(qcName,qcName+'T');
            // The QC created just above uses qcName plus the character 'T' (QC101T) as its second
            // value. The vessel visit made here for kep1 on line ke1 supplies the stow position.
            CarrierVisit cv = createTestVesselVisit(cvId, lineId);
            // A vessel stow position on that visit stands in for the yard slot used by the other
            // tests' work instructions.
            LocPosition stowPos = LocPosition.createVesselPosition(cv, "654322", null);
            // createVesselPosition is not wrapped in a catch, so only a null result is checked
            // here.
            assertNotNull(stowPos);

            // The QC, visit and position are created in their own session before the workflow
            // records.
            endHibernate();

            startHibernateWithUser(userContext);

            //Creation of ResourceGroup and CompiledResource for WorkflowProcessInstance


            ResourceGroup resourceGroup = new ResourceGroup(UserContextUtils.getSystemUserContext().getUserId());
            // The name TEST2 differs from the other tests' resource groups.
            resourceGroup.setFieldValue(WorkflowField.RESGRP_NAME, "TEST2");
            resourceGroup.setFieldValue(WorkflowField.RESGRP_DESCRIPTION, "TEST2");
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_LEVEL, getTestUserContextAtOpr1().getScopeCoordinate().getMinScopeLevel());
            resourceGroup.setFieldValue(WorkflowField.RESGRP_SCOPE_GKEY, getOpr1().getPrimaryKey().toString());

            HibernateApi.getInstance().save(resourceGroup);

            CompiledResource compiledResource = new CompiledResource();
            compiledResource.setFieldValue(WorkflowField.CR_VERSION_NUMBER, resourceGroup.getResgrpVersionNumber());
            compiledResource.setFieldValue(WorkflowField.CR_RESOURCE_GROUP, resourceGroup.getPrimaryKey());
            // The knowledge base is built for this group and marshaled into the compiled resource
            // data.
            KnowledgeBase knowledgeBase = JbpmUtils.getKnowledgeBaseFor(resourceGroup);
            compiledResource.setFieldValue(WorkflowField.CR_COMPILED_RESOURCE_DATA, JbpmUtils.getMarshaledKnowledgeBaseFor(knowledgeBase));
            compiledResource.setFieldValue(WorkflowField.CR_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            compiledResource.setFieldValue(WorkflowField.CR_CREATED, new Date());

            HibernateApi.getInstance().save(compiledResource);


            //Creation of WorkflowProcessInstance

            WorkflowProcessInstance workflowProcessInstance = new WorkflowProcessInstance();
            // This test's own process and session id pair, 102 and 302, with its own process name.
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_ID, new Long(102));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_SESSION_ID, new Integer(302));
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_PROCESS_NAME, "com.talbero.control.business.bpmn.QcUnknownCntrMove");
            // Links the process instance to the WA through entity gkey and entity type.
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_GKEY, wa.getPrimaryKey());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_ENTITY_TYPE, wa.getEntityName());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATOR, UserContextUtils.getSystemUserContext().getUserId());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_CREATED, new Date());
            workflowProcessInstance.setFieldValue(WorkflowField.WPI_COMPILED_RESOURCE, compiledResource.getPrimaryKey());

            HibernateApi.getInstance().save(workflowProcessInstance);

            //Creation of Work Instruction

            WorkInstruction workInstruction = new WorkInstruction();
            // The WI refers to the WA through both reference fields, which the disjunction query
            // below checks after the purge.
            workInstruction.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, wa.getPrimaryKey());
            workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, wa.getPrimaryKey());
            // Uses the vessel stow position rather than a yard slot.
            workInstruction.setFieldValue(MovesField.WI_POSITION, stowPos);
            workInstruction.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacility().getPrimaryKey());

            HibernateApi.getInstance().save(workInstruction);

            assertNotNull("WorkInstruction is not created", workInstruction.getPrimaryKey());

            Serializable wiGkey = workInstruction.getWiGkey();
            // Both keys are copied before the session ends for the queries after the purge.
            Serializable waGkey = wa.getPrimaryKey();

            endHibernate();

            //now change the Work assignment creation date.
            startHibernateWithUser(userContext);

            // Five days back against a one-day limit.
            updateWaLastDateInPast(wa); //we are going to make the dates in the past. It won't work if update changed column too. so have to call directly.
            endHibernate();

            startHibernateWithUser(userContext);
            // The WA key, the ACCEPTED status and the QC_MOVE purpose are all required to match.
            DomainQuery dq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName()).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, waGkey)).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ACCEPTED)).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,WaMovePurposeEnum.QC_MOVE));
            Serializable[] waKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
            // Exactly one key before the purge confirms the WA is stored with the status and
            // purpose the purge must handle.
            assertTrue("Work Assignment is not purged...", waKeys.length == 1);
            endHibernate();

			// Then invoke the purge bean.

            startHibernateWithUser(userContext);
            // Runs the purge bean in its own session once the pre-purge count is confirmed.
            invokePurgeBean();
            endHibernate();

            startHibernateWithUser(userContext);
            // The same three predicates as before the purge, so a drop from one key to zero is
            // measured on the same filter.
            DomainQuery dqAfterPurge = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName()).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, waGkey)).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ACCEPTED)).addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,WaMovePurposeEnum.QC_MOVE));
            Serializable[] waKeysAfterPurge = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dqAfterPurge);
            // Zero keys means the accepted QC-move WA is no longer stored with that key, status
            // and purpose.
            assertTrue("Work Assignment is not purged...", waKeysAfterPurge.length == 0);
            endHibernate();

            startHibernateWithUser(userContext);
            // Matches the WI by its gkey and by either WA reference equal to the WA key.
            DomainQuery dqWi = QueryUtils.createDomainQuery("WorkInstruction")
                    .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, wiGkey))
                    .addDqPredicate(new Disjunction()
                    .add(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, waGkey))
                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, waGkey))
                    	);
            WorkInstruction dbWorkInstruction = (WorkInstruction)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dqWi);
            // A null result means either the WI is gone or neither of its references still points
            // at the purged WA.
            assertNull("WorkInstruction found for the WA "+waGkey, dbWorkInstruction);
			endHibernate();

            startHibernateWithUser(userContext);

            // The process instance that pointed at the WA by entity gkey is loaded again by its
            // own key.
            WorkflowProcessInstance newWFPI  = (WorkflowProcessInstance) HibernateApi.getInstance().load(WorkflowProcessInstance.class, workflowProcessInstance.getPrimaryKey());
            assertNotNull("WorkflowProcessInstance of Work Assigment is not purged...", newWFPI);
            endHibernate();

        } finally {

            // Restores the setting read at the start.
            startHibernateAtFcy111();
            setSetting(ArgoConfig.PURGE_WORK_ASSIGNMENTS, previousSetting);
            endHibernate();

        }

    }
    
    /**
     * Testing that a pending dispatch work assignment older than the setting is purged
     */
    public void testPurgePendingDispatchWorkAssignment() {

        // Both are declared outside the try: the setting for restoration in finally, and the key
        // for the lookup after the purge.
        Long previousWaSetting = null;
        Serializable waGkey = null;
        try {

            // The pending dispatch limit is read and written in a session opened by
            // startHibernateAtCpx11, not the one used for the other purge setting.
            startHibernateAtCpx11();
            previousWaSetting = (Long) getSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
            // Two hours against three hours of back-dating puts the WA one hour past the cutoff.
            setSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS, 2); // Purge after 2 hours.
            endHibernate();

            // The WA itself is created in a yard session, so getThreadYard supplies the yard it is
            // stored under.
            startHibernateAtYard1111();

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // PENDING_DISPATCH is the status that the hour-based setting applies to in these two
            // tests.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
            HibernateApi.getInstance().save(wa);
            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());
            // Kept outside the session so the lookup after the purge can use it.
            waGkey = wa.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();
	        // Moves the status time three hours back instead of the five days used for the other
	        // statuses.
	        updatePendingDispatchWaLastDateInPast(wa);
	        endHibernate();

            // Invoke the purge bean to purge old Work Assignment entities.
            startHibernateAtYard1111();
            // No selection check here; the purge bean is run directly.
            invokePurgeBean();
            endHibernate();

            startHibernateAtYard1111();
            // An empty key array means no WA with that gkey is left.
            Serializable waList[] = findWorkAssignment(waGkey);
            assertEquals("Work Assignment is not purged...", 0, waList.length);
            endHibernate();

        } finally {

            // Restores the pending dispatch setting in the same kind of session in which it was
            // read.
            startHibernateAtCpx11();
            setSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS, previousWaSetting);
            endHibernate();

        }

    }

    /**
     * Testing that a pending dispatch work assignment younger than the setting is not purged
     */
    public void testPurgeDoNotDeletePendingDispatchWorkAssignment() {

        // Declared outside the try for the finally block and the lookup after the purge.
        Long previousWaSetting = null;
        Serializable waGkey = null;
        try {

            startHibernateAtCpx11();
            previousWaSetting = (Long) getSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS);
            // Five hours against three hours of back-dating: the WA is two hours short of the
            // cutoff, so it must survive.
            setSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS, 5); // Purge after 5 hours
            endHibernate();

            startHibernateAtYard1111();

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentPkey(1l);
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            // Same PENDING_DISPATCH WA as the purge case; only the limit differs.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
            HibernateApi.getInstance().save(wa);
            assertNotNull("WorkAssignment is not created", wa.getPrimaryKey());
            waGkey = wa.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();
	        // The same three-hour back-dating as the purge case.
	        updatePendingDispatchWaLastDateInPast(wa);
	        endHibernate();

            // Invoke the purge bean to purge old Work Assignment entities.
            startHibernateAtYard1111();
            // The purge bean runs in full; survival of the WA depends only on the five-hour limit.
            invokePurgeBean();
            endHibernate();

            startHibernateAtYard1111();
            Serializable waList[] = findWorkAssignment(waGkey);
            // Exactly one key means the young pending dispatch WA was left in place.
            assertEquals("Work Assignment is purged...", 1, waList.length);
            endHibernate();

        } finally {

            // Restores the pending dispatch setting.
            startHibernateAtCpx11();
            setSetting(ArgoConfig.PURGE_PENDING_DISPATCH_WORK_ASSIGNMENTS, previousWaSetting);
            endHibernate();

        }

    }



    /**
     * Writes a last_status_update of three hours ago straight to the WA table, bypassing the
     * entity layer. With the pending dispatch limits of 2 and 5 hours, that time falls on opposite
     * sides of the cutoff in the two tests.
     */
    private void updatePendingDispatchWaLastDateInPast(WorkAssignment inWorkAssignment) {

		// The data source comes from the dbHelper bean, so the JDBC update runs against the same
		// database the entities were saved to.
		DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");

		try {
			JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());

			Calendar cal = Calendar.getInstance();

			// Calendar.add also moves the date when needed: at 01:30 the result is 22:30 on the
			// previous day.
			cal.add(Calendar.HOUR, -3);

            // Both values are bound as parameters; the row is matched by the WA gkey, and getTime
            // turns the Calendar into the Date written.
            jt.update("UPDATE xps_workassignment set last_status_update = ? where gkey = ?" , cal.getTime(), inWorkAssignment.getWorkassignmentGkey());
		} catch (Exception e) {
				
			// Any exception from the bean lookup or the update is handed to the base case's
			// assertException with this message.
			assertException(e, "Exception while trying to update WorkAssignment last date.");
		}

	}


    /**
     * Returns the keys of WAs with the given gkey, so the result has length one while the WA
     * exists and zero once it is gone.
     */
    private Serializable[] findWorkAssignment(Serializable inWaGkey) {
        DomainQuery waDq = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey));
        return HibernateApi.getInstance().findPrimaryKeysByDomainQuery(waDq);
    }


    /**
     * Same direct SQL as the pending dispatch helper, but five days back, for the tests whose
     * limits are set in days (1 or 10 here).
     */
    private void updateWaLastDateInPast(WorkAssignment inWorkAssignment) {

		DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");

		try {
			JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());

			Calendar cal = Calendar.getInstance();

			// DAY_OF_MONTH rolls across month ends: five days before 3 March is 26 February in a
			// non-leap year.
			cal.add(Calendar.DAY_OF_MONTH, -5);

            // Matches the row by the WA gkey; the entity's own update path is not used, so no
            // other column is touched.
            jt.update("UPDATE xps_workassignment set last_status_update = ? where gkey = ?" , cal.getTime(), inWorkAssignment.getWorkassignmentGkey());
		} catch (Exception e) {
				
			assertException(e, "Exception while trying to update WorkAssignment last date.");
		}

	}


    /**
     * Sets the drive instruction's changed column to five days ago through the same kind of direct
     * JDBC update.
     */
    private void updateDiChangedDateInPast(DriveInstruction inDriveInstruction) {

		DatabaseHelper dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");

		try {
			JdbcTemplate jt = new JdbcTemplate(dbHelper.getDataSource());

			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.DAY_OF_MONTH, -5);

            // The instruction is matched by its own gkey in the drive instruction table.
            jt.update("UPDATE ctl_drive_instruction set changed = ? where gkey = ?" , cal.getTime(), inDriveInstruction.getDiGkey());
		} catch (Exception e) {
				
			// Failures are reported through assertException with a drive instruction message.
			assertException(e, "Exception while trying to update DriveInstruction changed date.");
		}

	}
	
	

  
     /**
      * Asserts that the given key is among the keys selected by the purge query for the named
      * entity. It handles "WorkAssignment" and "DriveInstruction", and returns after the first
      * query whose entity matches.
      */
     private void verifyPurgeCandidateData(Serializable inGkey, UserContext inUserContext, String inEntity) {
       ControlPurgeManager manager = new ControlPurgeManager();
       // One timestamp is taken and passed in, so all age cutoffs in the returned queries are
       // computed from the same moment.
       long now = ArgoUtils.timeNowMillis();
       // The map holds one PurgeQuery per key; only the DomainQuery inside each is used here.
       Map<String, PurgeQuery> purgeQueries = manager.getPurgeQueries(inUserContext, now);
       for (Map.Entry<String, PurgeQuery> entry : purgeQueries.entrySet()) {
           PurgeQuery pq = entry.getValue();
           DomainQuery dq = pq.getDomainQuery();
           // The first test limits this branch to a WorkAssignment request; the second picks the
           // query built for that entity.
           if ((inEntity.equals("WorkAssignment")) && (inEntity.equals(dq.getEntityId().getEntityName()))) {
               // Runs the purge query without deleting anything, giving the keys the purge would
               // select.
               Serializable[] primaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
               assertNotNull("List of WA Gkeys are null.", primaryKeys);
               boolean hasThisWa = false;
               for (Serializable gkey : primaryKeys) {
                   if (gkey.equals(inGkey)) {
                       hasThisWa = true;
                       break;
                   }
               }
               // A key that is missing from the selected keys fails here with the WA message.
               assertTrue("WorkAssignment not selected for purge.", hasThisWa);
               // Returns after the first matching query, so any later query for the same entity is
               // not checked.
               return;
           }
           // The same check for drive instructions, reached only when inEntity is
           // "DriveInstruction".
           if ((inEntity.equals("DriveInstruction")) && (inEntity.equals(dq.getEntityId().getEntityName()))) {
               Serializable[] primaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
               assertNotNull("List of DI Gkeys are null.", primaryKeys);
               boolean hasThisDi = false;
               for (Serializable gkey : primaryKeys) {
                   if (gkey.equals(inGkey)) {
                       hasThisDi = true;
                       break;
                   }
               }
               assertTrue("DriveInstruction not selected for purge.", hasThisDi);
               // If no query in the map targets the requested entity, the loop ends without any
               // assertion.
               return;
           }
       }
   }

    /**
     * Reverse of verifyPurgeCandidateData for work assignments only: the key must be absent from
     * the keys the WorkAssignment purge query selects.
     */
    private void verifyPurgeCandidateDataNotToDelete(Serializable inGkey, UserContext inUserContext, String inEntity) {
        ControlPurgeManager manager = new ControlPurgeManager();
        long now = ArgoUtils.timeNowMillis();
        // Queries are built at the current time, so the ten-day cutoff is measured from now.
        Map<String, PurgeQuery> purgeQueries = manager.getPurgeQueries(inUserContext, now);
        for (Map.Entry<String, PurgeQuery> entry : purgeQueries.entrySet()) {
            PurgeQuery pq = entry.getValue();
            DomainQuery dq = pq.getDomainQuery();
            if ((inEntity.equals("WorkAssignment")) && (inEntity.equals(dq.getEntityId().getEntityName()))) {
                // The purge query is only run to get keys; no rows are removed.
                Serializable[] primaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
                assertNotNull("List of WA Gkeys are null.", primaryKeys);
                boolean hasThisWa = false;
                for (Serializable gkey : primaryKeys) {
                    if (gkey.equals(inGkey)) {
                        hasThisWa = true;
                        break;
                    }
                }
                // The assertion fails if the young WA was selected.
                assertFalse("WorkAssignment selected for purge.", hasThisWa);
                return;
            }
        }
	}
}
