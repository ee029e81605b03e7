/*
 * Test case for the CONTROL ESB configuration context, built on the control test base class. Its
 * single test asserts a constant and so passes whenever the base setUp and tearDown succeed. Two
 * static helpers manage a MessageProcessingGroup named "Test": one deletes every group with that
 * name, and the other creates one tied to a separate cluster service. Each helper runs its work
 * inside a PersistenceTemplate transaction under the system user context.
 */
package com.talbero.control.esb;

import com.talbero.carina.diagnostic.business.ClusterService;
import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.SystemField;
import com.talbero.framework.business.atoms.InboundMessageTypeEnum;
import com.talbero.framework.configuration.business.MessageGroupCluster;
import com.talbero.framework.configuration.business.MessageProcessingGroup;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ControlEsbConfigContextSaTestSuite extends BaseControlTestCase {

    @Override
    protected void tearDown() throws Exception {
        // Does nothing beyond the base class tearDown.
        super.tearDown();
    }

    private static final String[] ESB_CONFIG_FILES = new String[]{
    };
    /**
     * Create a common Constructor for the test class to execute the test case from test suite.
     *
     * @param inTestName - Name of the test case
     */
    public ControlEsbConfigContextSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * assertTrue(true) cannot fail, so any failure here comes from the base class fixture.
     */
    public void testRestartPollingThread() {
        assertTrue(true);
    }


    /**
     * Deletes a MessageProcessingGroup instance with name set to TEST_MESSAGE_PROCESSING_GROUP_NAME
     */
    private static void deleteMessageProcessingGroup() {
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Matches groups whose name field equals TEST_MESSAGE_PROCESSING_GROUP_NAME, so
                // every group with that name is targeted, not only one made by the helper below.
                DomainQuery dq = QueryUtils.createDomainQuery(
                    "MessageProcessingGroup").
                    addDqPredicate(PredicateFactory.eq(
                    SystemField.MSGPROCGRP_NAME, TEST_MESSAGE_PROCESSING_GROUP_NAME));

                HibernateApi.getInstance().deleteByDomainQuery(dq);
            }
        });
    }


    /**
     * Creates a MessageProcessingGroup instance with name set to TEST_MESSAGE_PROCESSING_GROUP_NAME,
     * bound to a test cluster service rather than the current node
     */
    private static void createMessageProcessingGroupExcludingCurrentNode() {
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The cluster service uses "Test node" as its key, type and name, with scope level
                // 1, so the new group points at that service rather than the current node.
                ClusterService clusterService = new ClusterService();
                clusterService.setClusterServiceKey("Test node");
                clusterService.setClusterServiceScopeLevel(1L);
                clusterService.setClusterServiceType("Test node");
                clusterService.setClusterServiceName("Test node");

                MessageGroupCluster msgGrpCls = new MessageGroupCluster();
                msgGrpCls.setMsggrpclsClusterService(clusterService);

                MessageProcessingGroup msgProGroup = new MessageProcessingGroup();
                // The group gets exactly one cluster link and the ECI_ESB inbound message type.
                msgProGroup.setMsgprocgrpMessageGroupClusters(Collections.singleton(msgGrpCls));
                msgProGroup.setMsgprocgrpMessageType(InboundMessageTypeEnum.ECI_ESB);
                msgProGroup.setMsgprocgrpName(ControlEsbConfigContextSaTestSuite.TEST_MESSAGE_PROCESSING_GROUP_NAME);

                // Saves run in reference order: the cluster service first, then the group cluster
                // that points to it, then the group that holds that cluster.
                HibernateApi.getInstance().save(clusterService);
                HibernateApi.getInstance().save(msgGrpCls);
                HibernateApi.getInstance().save(msgProGroup);
            }
        });

    }

    protected static final String TEST_MESSAGE_PROCESSING_GROUP_NAME = "Test";
    private static final Logger LOGGER = Logger.getLogger(ControlEsbConfigContextSaTestSuite.class);
}
