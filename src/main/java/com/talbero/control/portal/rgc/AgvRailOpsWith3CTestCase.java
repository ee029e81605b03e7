/*
 * Integration test that stores a Groovy script from the classpath as a database digital asset and
 * then runs it through the remote generic-invoke web service, once for a rail load and once for a
 * rail discharge. setUp opens a yard-scoped Hibernate session, creates or refreshes the asset and
 * closes the session; tearDown deletes the asset in a new yard-scoped session. Each yard-scoped
 * user context depends on the yard key, which is resolved once under a global context and cached
 * in a field. The web-service loop feeds each script result back as the next request until the
 * script reports done or error.
 */
package com.talbero.control.portal.rgc;

import com.talbero.argo.ArgoAssetsField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.DigitalAssetTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.N4EntityScoper;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reports.DigitalAsset;
import com.talbero.argo.business.security.ArgoUser;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.types.v1_0.ResponseType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.BaseConfigurationProperties;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.www.services.argoservice.ArgoServiceLocator;
import com.talbero.www.services.argoservice.ArgoServicePort;

import java.io.Serializable;
import java.net.URL;

import javax.xml.rpc.Stub;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

public class AgvRailOpsWith3CTestCase extends ManualHibernateTestCase {

    /**
     * Primary key of the test yard; null until initializeTestScopes first resolves it, then reused
     * for every later context.
     */
    private Serializable _yrdGkey;
    /**
     * Set by setUp; tearDown deletes the asset only when this is non-null.
     */
    private DigitalAsset _plugin;

    private static final String OPR = "DPW";
    private static final String CPX = "DPWR";
    private static final String FCY = "RWG";
    private static final String YRD = "RWG";
    private static final String CONFIGURATION_PROPERTIES = "ConfigurationProperties";

    public AgvRailOpsWith3CTestCase(final String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(AbstractTaskHandler.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);

        // A session must be open here because findOrCreateGroovyPlugIn saves and flushes through
        // HibernateApi.
        startHibernateAtYardRWG();

        //create plugin
        _plugin = findOrCreateGroovyPlugIn();

        endHibernate();

        // The check runs after endHibernate, so a null asset fails the test without leaving the
        // session open.
        assertNotNull("Plugin could not be created!", _plugin);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();

        // A new yard-scoped session is needed because setUp closed its own; the asset is found
        // again by its id before deletion.
        if (_plugin != null) {
            startHibernateAtYardRWG();
            deleteGroovyPlugIn(_plugin.getDaId());
            endHibernate();
        }
    }

    public void testRailLoadWithWebService() {
        callWebServiceForRailOperation(("LOAD"));
    }

    public void testRailDischargeWithWebService() {
        callWebServiceForRailOperation(("DISCHARGE"));
    }

    /**
     * The first request carries the operation type and a cleanUp step, and every later request
     * sends the previous result string as its parameters. The loop stops only when a result
     * contains execute:DONE or execute:ERROR.
     */
    public void callWebServiceForRailOperation(String inOperationType) {
        try {
            ScopeCoordinateIdsWsType scope = new ScopeCoordinateIdsWsType();
            scope.setOperatorId(OPR);
            scope.setComplexId(CPX);
            scope.setFacilityId(FCY);
            scope.setYardId(YRD);

            ArgoServiceLocator service = new ArgoServiceLocator();
            ArgoServicePort port = service.getArgoServicePort(new URL(ARGO_SERVICE_URL));
            Stub stub = (Stub) port;

            // The JAX-RPC stub sends these credentials with each call made through the port.
            stub._setProperty(javax.xml.rpc.Stub.USERNAME_PROPERTY, "admin");
            stub._setProperty(javax.xml.rpc.Stub.PASSWORD_PROPERTY, "admin");

            // Pipe-separated KEY:VALUE pairs; for a load this is OPTYPE:LOAD|EXECUTE:cleanUp,
            // which the base helper turns into parameter XML.
            String responseStr = "OPTYPE:" + inOperationType + "|" + "EXECUTE:cleanUp";

            do {
                String paramsStr = AgvRailOpsWith3CTestBase.convertDelimitedStringToParamsString(responseStr);
                // class-location database makes the server load the script stored as a digital
                // asset in setUp, matched by the file name.
                String groovyXml = "<groovy class-name=\"" + GROOVY_PLUGIN_FILE + "\" class-location=\"database\">\n"
                        + "    <parameters>\n"
                        + "        " + paramsStr
                        + "    </parameters>\n"
                        + "</groovy>";

                //Call method
                GenericInvokeResponseWsType response = port.genericInvoke(scope, groovyXml);
                ResponseType commonResponse = response.getCommonResponse();
                assertNotNull("common response should not be null", commonResponse);
                String status = commonResponse.getStatus();
                assertNotNull("status should not be null", status);
                QueryResultType[] qrs = commonResponse.getQueryResults();
                assertNotNull("Query results should not be null", qrs);
                // Only the first query result is read; it holds the script's reply.
                assertNotNull("Query result elements should not be null", qrs[0]);

                // The reply becomes the input for the next pass, so the script controls each
                // following step.
                responseStr = qrs[0].getResult();
                LOGGER.info("result from groovy: " + responseStr);
            } while (!responseStr.contains("execute:DONE") && !responseStr.contains("execute:ERROR"));

            // The loop exits on either marker, so this assertion fails the test only when the
            // script ended with ERROR.
            assertFalse("An error occurred...", responseStr.contains("execute:ERROR"));
        } catch (Exception throwable) {
            LOGGER.error("error while executing generic webservice for groovy ", throwable);
            // Any exception, including a failed connection or a null result string, becomes a test
            // failure with the exception attached.
            failOnException("Error executing webservices call", throwable);
        }
    }

    /**
     * The script is read from the classpath on every call, so the stored bytes follow the current
     * file; an existing asset has its byte array replaced instead of being duplicated. getBytes
     * uses the platform default charset.
     */
    private static DigitalAsset findOrCreateGroovyPlugIn() {
        DigitalAsset digitalAsset = DigitalAsset.findGroovyClass(GROOVY_PLUGIN_FILE);
        boolean isCreating = (digitalAsset == null);

        String groovyScript = ArgoUtils.loadClasspathFileAsString(GROOVY_PLUGIN_PATH + "/" + GROOVY_PLUGIN_FILE + ".groovy");

        if (isCreating) {
            digitalAsset = DigitalAsset.createDigitalAsset(DigitalAssetTypeEnum.GROOVY, GROOVY_PLUGIN_FILE, GROOVY_PLUGIN_FILE, groovyScript.getBytes());
            HibernateApi.getInstance().save(digitalAsset);
        } else {
            digitalAsset.setFieldValue(ArgoAssetsField.DA_BYTE_ARRAY, groovyScript.getBytes());
            HibernateApi.getInstance().saveOrUpdate(digitalAsset);
        }
        // The flush writes the insert or update within the open session before the asset is
        // returned.
        HibernateApi.getInstance().flush();
        return digitalAsset;
    }

    private static void deleteGroovyPlugIn(final String inGroovyPluginId) {
        // A null or empty id leaves the database untouched, as does an id that no longer matches
        // an asset.
        if (StringUtils.isNotEmpty(inGroovyPluginId)) {
            DigitalAsset digitalAsset = DigitalAsset.findGroovyClass(inGroovyPluginId);
            if (digitalAsset != null) {
                HibernateApi.getInstance().delete(digitalAsset);
            }
        }
    }

    /**
     * Wraps the same yard-scoped user context that startHibernateAtYardRWG uses.
     */
    public PersistenceTemplate sessionForYardRWG() {
        return new PersistenceTemplate(getTestUserContextAtYrdRWG());
    }

    private void startHibernateAtYardRWG() {
        UserContext uc = getTestUserContextAtYrdRWG();
        startHibernateWithUser(uc);
    }

    /**
     * Order matters: resolve the yard key, open a global session to find or create the user, build
     * the yard-scoped context, then end that session before the context is returned.
     */
    private UserContext getTestUserContextAtYrdRWG() {
        initializeTestScopes();

        // create a test user
        startHibernateWithGlobalUser();
        ArgoUser user = ArgoUser.findOrCreateArgoUser("admin", "admin", "admin", "admin");

        ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
        N4EntityScoper scoper = (N4EntityScoper) Roastery.getBeanFactory().getBean("entityScoper");
        // Relies on _yrdGkey having been filled by initializeTestScopes just above.
        ScopeCoordinates scopeCoordinates = scoper.getScopeCoordinates(ScopeEnum.YARD, _yrdGkey);
        UserContext userContext = contextProvider.createUserContext(user.getBuserGkey(), "admin", scopeCoordinates);

        endHibernate();

        return userContext;
    }

    private void startHibernateWithGlobalUser() {
        UserContext globalUserContext = getTestUserContextGlobal();
        startHibernateWithUser(globalUserContext);
    }

    private static UserContext getTestUserContextGlobal() {
        // An empty coordinate array together with user key 0 forms the global scope used for
        // lookups that must not be limited to a yard.
        ScopeCoordinates sc = new ScopeCoordinates(new Long[0]);
        return UserContextUtils.createUserContext(0L, "global", sc);
    }

    private void initializeTestScopes() {
        // get the yard
        if (_yrdGkey == null) {
            startHibernateWithGlobalUser();
            // With COMMIT, Hibernate flushes only at commit and not before each of the lookup
            // queries below.
            HibernateApi.getInstance().setFlushMode(FlushMode.COMMIT);
            Operator opr = Operator.findOperator(OPR);
            Complex cpx = Complex.findComplex(CPX, opr);
            Facility fcy = Facility.findFacility(FCY, cpx);
            // Each lookup is narrowed by its parent, so the yard is found only under the
            // configured operator, complex and facility.
            Yard yrd = Yard.findYard(YRD, fcy);

            _yrdGkey = yrd.getYrdGkey();
            endHibernate();
        }
    }

    /**
     * Evaluated at class load, so the configuration bean must exist before the class is first
     * used.
     */
    private static final BaseConfigurationProperties BC = (BaseConfigurationProperties) Roastery.getBean(CONFIGURATION_PROPERTIES);
    /**
     * The service is expected on the local host at the port taken from the configuration bean.
     */
    private static final String ARGO_SERVICE_URL = "http://localhost:" + BC.getPort() + "/apex/services/argoservice";

    /**
     * The script file is loaded from this classpath folder with a .groovy suffix.
     */
    private static final String GROOVY_PLUGIN_PATH = "testdata/groovy/rail";
    /**
     * Serves as the Groovy class name in the request XML and as both names of the stored asset.
     */
    private static final String GROOVY_PLUGIN_FILE = "AgvRailOps3CGroovyStub";
    private static final Logger LOGGER = Logger.getLogger(AgvRailOpsWith3CTestCase.class);
}
