/*
 * Tests EciSqlQueryManagerImpl's createOrUpdate and getAdapterSqlQueryOverrides against an
 * EasyMock HibernateApi that replaces the database. The cases cover updating an entity that the
 * lookup finds, creating one when the lookup returns null, and failures where a thrown exception
 * must end in a message on the collector and a null or empty result. The create path calls the
 * static ContextHelper.getThreadFacility, so PowerMock's class rewriting is needed. The class runs
 * either as JUnit 4 through PowerMockRunner or as JUnit 3 through suite().
 */
package com.talbero.control.eci.client;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Facility;
import com.talbero.control.eci.client.api.IEciSqlQueryManager;
import com.talbero.control.eci.client.impl.EciSqlQueryManagerImpl;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * PrepareForTest loads ContextHelper through PowerMock's classloader, which is what lets
 * mockStatic replace its static methods in testCreateEntity.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ContextHelper.class)
public class EciSqlQueryOverrideManagerSaTestSuite extends TestCase {
    /**
     * A JUnit 3 TestCase needs this name-taking constructor so that suite() can build one instance
     * per test method.
     */
    public EciSqlQueryOverrideManagerSaTestSuite(String inName) {
        super(inName);
    }

    /**
     * This wraps the class in a PowerMockSuite so that JUnit 3 runners also get the PowerMock
     * classloader.
     */
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite(EciSqlQueryOverrideManagerSaTestSuite.class.getSimpleName(), new Class[]{EciSqlQueryOverrideManagerSaTestSuite.class});
    }

    @Test
    public void testUpdateEntity() {
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setQueryName("testQuery");
        eciSqlQueryOverride.setQueryContent("select * from query_test");

        HibernateApi hibernateApiMock = createMock(HibernateApi.class);
        // Because of once(), a second lookup call fails the mock immediately.
        expect(hibernateApiMock.getUniqueEntityByDomainQuery(anyObject())).andReturn(eciSqlQueryOverride).once();
        // With no count given, EasyMock expects exactly one save; the returned key 444L is never
        // asserted.
        expect(hibernateApiMock.save(anyObject())).andReturn(444L);

        String sqlQuery = "select * from app_status";
        UserContext userContext = createMock(UserContext.class);
        MessageCollector messageCollector = createMock(MessageCollector.class);
        // These mocks come from createMock, so any call without an expectation throws. userContext
        // and messageCollector have none, so the update path must not touch either of them.
        replay(hibernateApiMock, userContext, messageCollector);

        IEciSqlQueryManager eciSqlQueryManager = new EciSqlQueryManagerImpl(hibernateApiMock);
        EciSqlQueryOverride applicationStatus = eciSqlQueryManager.createOrUpdate(userContext, messageCollector,
                "testQuery", sqlQuery, "yardCrane");

        // This fails if the lookup or the save was not called, so the manager must save the entity
        // it found.
        verify(hibernateApiMock, userContext, messageCollector);

        Assert.assertNotNull(applicationStatus);
        Assert.assertEquals("testQuery", applicationStatus.getQueryName());
    }

    @Test
    public void testUpdateEntityThrowsException() {
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setQueryName("testQuery");
        eciSqlQueryOverride.setQueryContent("select * from query_test");

        HibernateApi hibernateApiMock = createMock(HibernateApi.class);
        // No save is recorded here, so any save after the failed lookup would fail the test.
        expect(hibernateApiMock.getUniqueEntityByDomainQuery(anyObject()))
                .andThrow(new RuntimeException("Error reading database")).once();

        String sqlQuery = "select * from app_status";
        UserContext userContext = createMock(UserContext.class);

        MessageCollector messageCollector = createMock(MessageCollector.class);
        // Calling the mock while it is still recording registers the expectation: appendMessage
        // must receive exactly one message, whatever its value.
        messageCollector.appendMessage(anyObject());
        expectLastCall();

        replay(hibernateApiMock, userContext, messageCollector);

        IEciSqlQueryManager eciSqlQueryManager = new EciSqlQueryManagerImpl(hibernateApiMock);
        EciSqlQueryOverride applicationStatus = eciSqlQueryManager.createOrUpdate(userContext, messageCollector,
                "testQuery", sqlQuery, "yardCrane");

        // After the exception the manager returns null instead of rethrowing.
        Assert.assertNull(applicationStatus);
        verify(hibernateApiMock, userContext, messageCollector);
    }

    @Test
    public void testCreateEntity() {
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setQueryName("testQuery");
        eciSqlQueryOverride.setQueryContent("select * from query_test");

        HibernateApi hibernateApiMock = createMock(HibernateApi.class);
        // A null lookup result sends createOrUpdate down the create branch, which then saves once.
        expect(hibernateApiMock.getUniqueEntityByDomainQuery(anyObject())).andReturn(null).once();
        expect(hibernateApiMock.save(anyObject())).andReturn(444L);

        UserContext userContext = createMock(UserContext.class);
        MessageCollector messageCollector = createMock(MessageCollector.class);

        final Facility facility = createMock(Facility.class);
        // mockStatic swaps in stubs for ContextHelper's static methods, and the create path must
        // call getThreadFacility exactly once to obtain the facility.
        PowerMock.mockStatic(ContextHelper.class);
        expect(ContextHelper.getThreadFacility()).andReturn(facility);


        replay(hibernateApiMock, userContext, messageCollector, facility);
        // EasyMock's replay does not cover static mocks, so ContextHelper has to be switched to
        // playback separately.
        PowerMock.replay(ContextHelper.class);

        IEciSqlQueryManager eciSqlQueryManager = new EciSqlQueryManagerImpl(hibernateApiMock);
        String sqlQuery = "select * from app_status";
        EciSqlQueryOverride applicationStatus = eciSqlQueryManager.createOrUpdate(userContext, messageCollector,
                "testQuery", sqlQuery, "yardCrane");

        verify(hibernateApiMock, userContext, messageCollector, facility);
        // This confirms that getThreadFacility was actually called during creation.
        PowerMock.verify(ContextHelper.class);

        Assert.assertNotNull(applicationStatus);
        // No existing entity was found, so the name "testQuery" must come from the argument passed
        // to createOrUpdate.
        Assert.assertEquals("testQuery", applicationStatus.getQueryName());
    }

    @Test
    public void testGetAdapterQueries() {
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setQueryName("testQuery");
        eciSqlQueryOverride.setQueryContent("select * from query_test");

        HibernateApi hibernateApiMock = createMock(HibernateApi.class);
        // The stubbed query result is a one-element list holding the prepared entity.
        expect(hibernateApiMock.findEntitiesByDomainQuery(anyObject()))
                .andReturn(Collections.singletonList(eciSqlQueryOverride)).once();
        replay(hibernateApiMock);

        IEciSqlQueryManager eciSqlQueryManager = new EciSqlQueryManagerImpl(hibernateApiMock);
        UserContext userContext = createMock(UserContext.class);
        MessageCollector messageCollector = createMock(MessageCollector.class);
        List<EciSqlQueryOverride> allSqlQueries = eciSqlQueryManager.getAdapterSqlQueryOverrides(userContext, messageCollector, "yardCrane");

        Assert.assertNotNull(allSqlQueries);
        Assert.assertEquals(1, allSqlQueries.size());
        // assertEquals compares with equals, checking that the manager hands back the stubbed
        // element.
        Assert.assertEquals(eciSqlQueryOverride, allSqlQueries.get(0));
    }

    @Test
    public void testGetAdapterQueriesThrowsException() {
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setQueryName("testQuery");
        eciSqlQueryOverride.setQueryContent("select * from query_test");

        HibernateApi hibernateApiMock = createMock(HibernateApi.class);
        // The failure happens inside findEntitiesByDomainQuery, which exercises the manager's
        // error branch.
        expect(hibernateApiMock.findEntitiesByDomainQuery(anyObject())).andThrow(new RuntimeException("Error connecting to db")).once();
        replay(hibernateApiMock);

        IEciSqlQueryManager eciSqlQueryManager = new EciSqlQueryManagerImpl(hibernateApiMock);
        UserContext userContext = createMock(UserContext.class);
        MessageCollector messageCollector = createMock(MessageCollector.class);
        messageCollector.appendMessage(anyObject());
        expectLastCall();

        List<EciSqlQueryOverride> queries = eciSqlQueryManager.getAdapterSqlQueryOverrides(userContext, messageCollector, "yardCrane");
        // The manager must return an empty list rather than null; a null here would throw instead
        // of failing the assertion.
        Assert.assertTrue(queries.isEmpty());
    }
}
