/*
 * Tests EciSqlQueryFacadeImpl against a class mock of EciSqlQueryManagerImpl, covering
 * create-or-update of a query override and listing an adapter's overrides. Each test records one
 * manager call and replays the manager, context and collector. It then calls the facade and
 * verifies that the facade returned what the manager produced.
 */
package com.talbero.control.eci.client;

import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.api.IEciSqlQueryManager;
import com.talbero.control.eci.client.impl.EciSqlQueryFacadeImpl;
import com.talbero.control.eci.client.impl.EciSqlQueryManagerImpl;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class EciSqlQueryOverrideFacadeSaTestSuite {

    @Test
    public void testCreateOrUpdate() {
        // EasyMock mocks the concrete manager class and hands it to the facade through the
        // IEciSqlQueryManager interface.
        IEciSqlQueryManager mockManager = createMock(EciSqlQueryManagerImpl.class);

        EciSqlQueryOverride original = new EciSqlQueryOverride();
        original.setQueryName("test-query");
        original.setQueryContent("select * from test_query");

        UserContext mockContext = createMock(UserContext.class);
        MessageCollector mockMc = createMock(MessageCollector.class);
        // The fourth matcher uses a cast anyObject rather than anyString, so it also matches null.
        // The returned override is named "test-query", not the "updateStatus" passed in, so
        // equality below shows the result came from the manager.
        expect(mockManager.createOrUpdate(anyObject(UserContext.class),
                anyObject(MessageCollector.class),
                anyString(), (String)anyObject(), anyString()))
                .andReturn(original);

        // The context and collector have no recorded calls, so the facade may only pass them
        // through; invoking any method on them fails the test.
        replay(mockManager, mockContext, mockMc);
        IEciSqlQueryFacade facade = new EciSqlQueryFacadeImpl(mockManager);
        EciSqlQueryOverride result = facade.createOrUpdateEciSqlOverride(
                mockContext, mockMc, "updateStatus", "select * from another_table", "yardCrane");

        verify(mockManager, mockContext, mockMc);

        Assert.assertNotNull(result);
        Assert.assertEquals(original, result);

    }

    @Test
    public void testGetAllOverriddenQueries() {
        IEciSqlQueryManager mockManager = createMock(EciSqlQueryManagerImpl.class);

        EciSqlQueryOverride original = new EciSqlQueryOverride();
        original.setQueryName("test-query");
        original.setQueryContent("select * from test_query");

        UserContext mockContext = createMock(UserContext.class);
        MessageCollector mockMc = createMock(MessageCollector.class);
        // Any context, collector and adapter name yield a one-element list holding the prepared
        // override.
        expect(mockManager.getAdapterSqlQueryOverrides(anyObject(UserContext.class), anyObject(MessageCollector.class),
                anyString())).andReturn(Collections.singletonList(original));

        replay(mockManager, mockContext, mockMc);
        IEciSqlQueryFacade facade = new EciSqlQueryFacadeImpl(mockManager);

        List<EciSqlQueryOverride> queries = facade.getAllOverriddenSqlQueriesForAdapter(
                mockContext, mockMc, "yardCrane");

        verify(mockManager, mockContext, mockMc);

        Assert.assertNotNull(queries);
        // Exactly one element, matching the singleton list from the manager, and equal to the
        // prepared override.
        Assert.assertEquals(1, queries.size());
        Assert.assertEquals(original, queries.get(0));
    }
}
