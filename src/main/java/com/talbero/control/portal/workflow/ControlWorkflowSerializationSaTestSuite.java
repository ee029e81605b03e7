/*
 * Exercises a workflow engine's handling of a Serializable object passed on an event. The first
 * scenario saves a BPMN resource group to the database and starts a process instance for entity
 * 333 of type Demo. It checks that the instance is active and waiting on two events, then
 * publishes one of them carrying an EciPosition built from a yard position. The second scenario
 * publishes the other event against the instance with process id 66. It then checks that the
 * instance is complete and its WorkflowProcessInstance row is gone. Only the always-passing method
 * has a name starting with test; the scenarios use the donttest prefix.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.workflow.business.ResourceGroupLoader;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.portal.IWorkflowEventSender;
import com.talbero.workflow.portal.RetryingWorkflowEventSender;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Some test cases for serialization in JBpm.
 *
 */
public class ControlWorkflowSerializationSaTestSuite extends BaseArgoTestCase {
    private static final Logger LOGGER = Logger.getLogger(ControlWorkflowSerializationSaTestSuite.class);

    /**
     * Constants shared by both scenarios; ENTITY_GKEY is both the gkey put in the start parameters
     * and the primary key that published events carry and that the active-instance lookup matches
     * on.
     */
    class WorkflowSerializationTest {
        static final long ENTITY_GKEY = 333;
        static final String ENTITY_CLASS = "Demo";
        static final String WORKFLOW_DEFINITION = "Demo";
        static final String CL_TZ = "CLTZ01";
        static final String CL_TP = "C0011";
        static final String ASC_BLOCK_NAME = "02ASC";
    }

    /**
     * Passes the test name through to the base test case.
     */
    public ControlWorkflowSerializationSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Gives the suite at least one method named test..., and it always passes.
     */
    public void testSatisfyNoTestsErrorOnTc() {
        assertTrue(true);
    }

    /**
     *  Tests starting a workflow instance, with the workflow instance waiting on an event.
     *  Also publishes the event.
     */
    public void donttestRunWorkflowPartially() {

        //Get Workflow Facade
        IWorkflowBizFacade wf = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
        assertNotNull(wf);

        //Init a message collector
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        //Create Workflow Parameters Add Entity Type
        Map<String, Object> workflowParmeter = createWorkflowParmeter(WorkflowSerializationTest.ENTITY_GKEY, WorkflowSerializationTest.ENTITY_CLASS,
        WorkflowSerializationTest.WORKFLOW_DEFINITION);

        //Start process and get Process Id
        long pid = 0L;
        // Maps the BPMN file path to its resource type string; the map is the whole content of the
        // resource group saved below.
        Map<String, String> resourcesMap = new HashMap<String, String>();
        resourcesMap.put("testdata/bpmn/demo.bpmn", "org.drools.builder.ResourceType.BPMN2");
        Resources resources = new Resources("demoWorkflow", IResources.ExecutionType.DATABASE,
                resourcesMap);
        // The resource group is saved in its own Hibernate session before startProcessInstance is
        // called with the same Resources object.
        loadWorkflow(resources);
        pid = (Long) wf.startProcessInstance(getTestUserContextAtYrd1111(), mc, resources, WorkflowSerializationTest.ENTITY_CLASS, workflowParmeter);
        assertNotNull(pid);
        LOGGER.info("Started the process with ID " + pid);

        //Check workflow instance and assert Active Get process  variable and assert
        HashMap<MetafieldId, Serializable> attributeMap = new HashMap<MetafieldId, Serializable>();
        try {
            // Opens a session in the yard 1111 context for the state checks and object creation;
            // the finally block ends it even when an assertion or BizViolation aborts the block.
            startHibernateAtYard1111();
            assertTrue(WorkflowTestUtils.isProcessActive(getTestUserContextAtYrd1111(), mc, pid, WorkflowSerializationTest.WORKFLOW_DEFINITION,
                    WorkflowSerializationTest.ENTITY_GKEY, null));
            // Both event names must be reported active for this process, entity gkey and entity
            // class, so the instance is waiting on AcceptOrderEvent and CompleteOrderEvent.
            Set<String> nameSet = new HashSet<String>();
            nameSet.add("AcceptOrderEvent");
            nameSet.add("CompleteOrderEvent");
            assertTrue(WorkflowTestUtils.isEventActive(getTestUserContextAtYrd1111(), mc, pid, WorkflowSerializationTest.WORKFLOW_DEFINITION, WorkflowSerializationTest.ENTITY_GKEY, WorkflowSerializationTest.ENTITY_CLASS,
                    nameSet));

            //Added Serializable Object
            init();
            LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), WorkflowSerializationTest.CL_TP, "", EquipBasicLengthEnum.BASIC20, true);
            assertNotNull(locPosition);

            // The EciPosition goes into the event attributes under TEST_SERIALIZABLE, so the
            // published event carries a non-primitive Serializable value besides the primary key.
            EciPosition eciPosition = new EciPosition(getTestUserContextAtYrd1111(), locPosition);
            assertNotNull(eciPosition);
            attributeMap.put(MetafieldIdFactory.valueOf("TEST_SERIALIZABLE"), eciPosition);
        } catch (BizViolation inBizViolation) {
            // A BizViolation from init or from creating the position becomes a test failure rather
            // than an error.
            fail(inBizViolation.getLocalizedMessage());
        } finally {
            endHibernate();
        }

        //Publish an event and check
        publishEvent(WorkflowSerializationTest.ENTITY_GKEY, WorkflowSerializationTest.ENTITY_CLASS, "AcceptOrderEvent", mc, attributeMap);
    }

    /**
     *  Complete the workflow instance started above
     *
     *  TODO PUNT it starts with the hard coded process id of 66, so tests above need to be fixed.
     */
    public void donttestCompleteWorkflow() {

        long pid = 66;
        //Init a message collector
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        HashMap<MetafieldId, Serializable> attributeMap = new HashMap<MetafieldId, Serializable>();

        //Check workflow instance and assert Active Get process  variable and assert
        try {
            startHibernateAtYard1111();
            assertTrue(WorkflowTestUtils.isProcessActive(getTestUserContextAtYrd1111(), mc, pid, WorkflowSerializationTest.WORKFLOW_DEFINITION,
                    WorkflowSerializationTest.ENTITY_GKEY, null));

            LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), WorkflowSerializationTest.CL_TP, "", EquipBasicLengthEnum.BASIC20, true);
            assertNotNull(locPosition);

            EciPosition eciPosition = new EciPosition(getTestUserContextAtYrd1111(), locPosition);
            assertNotNull(eciPosition);
            attributeMap.put(MetafieldIdFactory.valueOf("TEST_SERIALIZABLE"), eciPosition);
        } catch (BizViolation inBizViolation) {
            fail(inBizViolation.getLocalizedMessage());
        } finally {
            endHibernate();
        }
        //Publish an event and check
        publishEvent(WorkflowSerializationTest.ENTITY_GKEY, WorkflowSerializationTest.ENTITY_CLASS, "CompleteOrderEvent", mc, attributeMap);
        // Any message from the instance lookup or from a sender fails the test here, before the
        // completion checks.
        assertTrue(mc.getMessageCount() == 0);

        //ASSERT PROCESS IS COMPLETE.
        try {
            startHibernateAtYard1111();
            // Completion is checked in a fresh session, after the event has been sent outside any
            // session.
            assertTrue(WorkflowTestUtils.isProcessComplete(getTestUserContextAtYrd1111(), mc, pid, WorkflowSerializationTest.WORKFLOW_DEFINITION, WorkflowSerializationTest.ENTITY_GKEY, WorkflowSerializationTest.ENTITY_CLASS));
        } finally {
            endHibernate();
        }
        //ASSERT there is no WorkflowInstance (deleted)
        try {
            startHibernateAtYard1111();
            // After completion, no WorkflowProcessInstance may be found for the process id.
            WorkflowProcessInstance workflowInstance = WorkflowProcessInstance.getWorkflowProcessInstanceByProcessId(pid);
            assertNull(workflowInstance);
        } finally {
            endHibernate();
        }
    }

    /**
     *  Saves the given workflow resources to the DB.
     */
    private void loadWorkflow(@NotNull IResources inResources) {
        // The save runs as the system user, not as the test user used to start the process.
        UserContext userContext = UserContextUtils.getSystemUserContext();
        MessageCollectorFactory.createMessageCollector();

        ResourceGroupLoader loader = (ResourceGroupLoader) PortalApplicationContext.getBean("resourceGroupLoader");
        // The session is opened and ended directly around the save; an exception from
        // saveResourceGroup propagates out of the method.
        startHibernate();
        loader.saveResourceGroup(userContext, inResources);
        endHibernate();
    }

    /**
     * Builds the start parameters under fixed WORKFLOW_* keys; the gkey is autoboxed to a Long and
     * each call puts in a new random UUID as the event guid.
     */
    private Map<String, Object> createWorkflowParmeter(long inEntityGkey, String inEntityClass, String inWorkflowDefinition) {
        Map<String, Object> parm = new HashMap<String, Object>();
        parm.put("WORKFLOW_ENTITY_GKEY", inEntityGkey);
        parm.put("WORKFLOW_ENTITY_TYPE", inEntityClass);
        parm.put("WORKFLOW_USER_CONTEXT", getTestUser());
        parm.put("WORKFLOW_EVENT_GUID", UUID.randomUUID());
        parm.put("WORKFLOW_PROCESS_NAME", inWorkflowDefinition);
        return parm;
    }

    //Method to Publish an event from entityGkey, entityClass and eventName.
    private void publishEvent(long inEntityGkey, String inEntityClass, String inEvent, MessageCollector inMessageCollector, HashMap<MetafieldId, Serializable> inAdditionalAttributeMap) {
        // Looks up the workflow facade bean and hands off to the full overload with the caller's
        // extra attributes.
        publishEvent(inEntityGkey, inEntityClass, inEvent, inMessageCollector, (IWorkflowBizFacade) PortalApplicationContext
                .getBean("workflowBizFacade"), inAdditionalAttributeMap);
    }

    /**
     * Looks up the workflow facade bean and hands off to the overload that sends only the primary
     * key.
     */
    private void publishEvent(long inEntityGkey, String inEntityClass, String inEvent, MessageCollector inMessageCollector) {
        publishEvent(inEntityGkey, inEntityClass, inEvent, inMessageCollector, (IWorkflowBizFacade) PortalApplicationContext
                .getBean("workflowBizFacade"));
    }

    //Publishes the event with only the primary key as attribute
    private void publishEvent(long inEntityGkey, String inEntityClass, String inEvent, MessageCollector inMessageCollector, IWorkflowBizFacade inWorkflowBizFacade) {
        // The map holds only PRIMARY_KEY; the full overload puts the same key again, so the result
        // is unchanged.
        HashMap<MetafieldId, Serializable> attributeMap = new HashMap<MetafieldId, Serializable>();
        attributeMap.put(MetafieldId.PRIMARY_KEY, inEntityGkey);
        publishEvent(inEntityGkey, inEntityClass, inEvent, inMessageCollector, inWorkflowBizFacade, attributeMap);
    }

    /**
     * Builds one event and delivers it to every active instance of the entity; messages from each
     * send go into the caller's collector.
     */
    private void publishEvent(long inEntityGkey, String inEntityClass, String inEvent, MessageCollector inMessageCollector, IWorkflowBizFacade inWorkflowBizFacade, HashMap<MetafieldId, Serializable> inAdditionalAttributeMap) {
        LOGGER.debug("publishing event " + inEvent);
        HashMap<MetafieldId, Serializable> attributeMap = new HashMap<MetafieldId, Serializable>();
        // PRIMARY_KEY is put first, so an entry for it in the additional map overrides the gkey.
        // With gkey 333 and a TEST_SERIALIZABLE entry, the map ends up with two entries: 333 and
        // the position.
        attributeMap.put(MetafieldId.PRIMARY_KEY, inEntityGkey);
        attributeMap.putAll(inAdditionalAttributeMap);
        BaseBusEvent awe = new BaseBusEvent(getTestUser(), inEvent, inEntityClass, MetafieldId.PRIMARY_KEY, attributeMap);
        // Instances are found from the event itself, by its entity name and the value of its
        // primary-key field, which is the gkey put into the map above.
        List<Serializable> pids = inWorkflowBizFacade.lookupActiveWorkflowInstancesBy(awe.getUserContext(), inMessageCollector, awe.getPrimaryEntityName(),
                (Serializable) awe.getFieldValue(awe.getPrimaryKeyField()));
        // Each process id gets its own RetryingWorkflowEventSender; if the lookup returns no ids,
        // nothing is sent and no message is added.
        for (Serializable pid : pids) {
            IWorkflowEventSender sender = new RetryingWorkflowEventSender(awe.getUserContext(), awe.getEventType(), awe, pid);
            MessageCollectorUtils.appendMessages(inMessageCollector, sender.send());
        }
    }

    /**
     * The flush writes the block setup to the database before later queries in the same session
     * run.
     */
    private void init() throws BizViolation {
        ControlTestUtils.initAscBlock(WorkflowSerializationTest.ASC_BLOCK_NAME);
        HibernateApi.getInstance().flush();
    }
}
