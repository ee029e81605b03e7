/*
 * Gives REST service tests the operator, complex, facility and yard ids of yard 1111, plus user
 * contexts. setUp opens a Hibernate session at the yard, walks yard to facility to complex to
 * operator for the ids, and always closes the session. getBaseRequestParams relies on setUp having
 * run first.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.portal.UserContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Base test class for Control REST services tests that needs a user context.
 */
@SuppressWarnings("all")
public class BaseControlRestServicesTestCase extends BaseControlTestCase {

    private static final Logger LOGGER = Logger.getLogger(BaseControlRestServicesTestCase.class);

    /**
     * These four ids are null until setUp fills them.
     */
    protected String _operatorId;
    protected String _complexId;
    protected String _facilityId;
    protected String _yardId;
    protected static final String REST_BEAN_PACKAGE = "com.talbero.control.rest.beans";
    /**
     * Filled lazily by getUserContextForYard1111.
     */
    private UserContext _userContext;

    public BaseControlRestServicesTestCase(String inS) {
        super(inS);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @BeforeTest
    public void setUp() throws Exception {
        super.setUp();
        initializeTestScopes();
        createAndAssignAdminRole();

        // The finally block closes this session even if an entity lookup throws.
        startHibernateAtYard1111();

        try {
            Yard yard = getYrd1111();
            Facility fcy = yard.getYrdFacility();
            Complex cpx = fcy.getFcyComplex();

            _yardId = yard.getYrdId();
            _facilityId = fcy.getFcyId();
            _complexId = cpx.getCpxId();
            _operatorId = cpx.getCpxOperator().getOprId();

            LOGGER.debug("The scope is " + _operatorId + "/" + _complexId + "/" + _facilityId + "/" + _yardId);

        } finally {

            endHibernate();
        }

    }

    /**
     * A new map is built on every call, so callers may add request-specific keys without affecting
     * other tests.
     */
    protected Map<String, Object> getBaseRequestParams() {
        Map<String, Object> queryParams = new HashMap<String, Object>();

        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        return queryParams;
    }

    /**
     * A session is opened only while no context is cached; if the lookup returns null, the
     * assertion fails and a later call tries again.
     */
    protected UserContext getUserContextForYard1111() {
        if (_userContext == null) {
            startHibernateAtYard1111();

            try {
                _userContext = ContextHelper.getThreadUserContext();
            } finally {
                endHibernate();
            }

            assertNotNull("The user context could not be created", _userContext);
        }
        return _userContext;
    }

    /**
     * Unlike the yard variant, this one opens a session at facility 111 and reads the context on
     * every call, with no caching.
     */
    protected UserContext getUserContextForFacility111() {

        UserContext userContext = null;
        startHibernateAtFcy111();

        try {
            userContext = ContextHelper.getThreadUserContext();
        } finally {
            endHibernate();
        }

        assertNotNull("The user context could not be created", userContext);
        return userContext;

    }



}
