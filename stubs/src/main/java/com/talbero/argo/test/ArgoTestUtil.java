/*
 * Builds scope types for the web services and finds a yard's system context inside a persistence
 * template. It also makes counter-based ids, shifts dates, compiles Groovy class path resources
 * through a GroovyClassCache and sends basic web service requests. Every EC parameter, shared
 * parameter, setting, purge and AHT call throws UnsupportedOperationException from hostOnly.
 */
package com.talbero.argo.test;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's test utilities: only what this module calls.
 * What needs the host's own tables (EC parameters, purges, shared parameters, settings) is not part of this
 * stand-in and fails when called.
 */
public final class ArgoTestUtil {

    private static final AtomicLong UNIQUE_COUNTER = new AtomicLong(System.currentTimeMillis());
    private static final GroovyClassCache IN_MEMORY_CLASS_CACHE = new GroovyClassCache();

    private ArgoTestUtil() {
    }

    /**
     * @return the scope ids as a web service type
     */
    public static ScopeCoordinateIdsWsType getScopeCoordinatesWSType(final String inOperatorId, final String inComplexId,
                                                                     final String inFacilityId, final String inYardId) {
        ScopeCoordinateIdsWsType wsType = new ScopeCoordinateIdsWsType();
        wsType.setOperatorId(inOperatorId);
        wsType.setComplexId(inComplexId);
        wsType.setFacilityId(inFacilityId);
        wsType.setYardId(inYardId);
        return wsType;
    }

    /**
     * Finds the yard of the given ids and returns the system user at that yard.
     *
     * @return the system user at the yard
     */
    public static UserContext getSystemUserContext(final String inOperatorId, final String inComplexId,
                                                   final String inFacilityId, final String inYardId) {
        List<Serializable> yardGkey = new ArrayList<>(1);
        new PersistenceTemplate(UserContextUtils.getSystemUserContext()).invokeRunnable(() -> {
            Operator opr = Operator.findOperator(inOperatorId);
            Complex cpx = Complex.findComplex(inComplexId, opr);
            Facility fcy = Facility.findFacility(inFacilityId, cpx);
            Yard yrd = Yard.findYard(inYardId, fcy);
            yardGkey.add((Serializable) yrd.getYrdGkey());
        });
        if (yardGkey.isEmpty()) {
            throw new IllegalStateException("no yard " + inOperatorId + "/" + inComplexId + "/" + inFacilityId + "/" + inYardId);
        }
        return ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, Long.valueOf(((Number) yardGkey.get(0)).longValue()));
    }

    /**
     * @param inPrefix the start of the id
     * @param inDigits how many digits follow the prefix
     * @return an id not handed out before in this JVM (within the digits given)
     */
    public static String getUniqueId(final String inPrefix, final int inDigits) {
        long next = UNIQUE_COUNTER.incrementAndGet();
        String digits = Long.toString(next);
        if (digits.length() > inDigits) {
            digits = digits.substring(digits.length() - inDigits);
        }
        StringBuilder id = new StringBuilder(inPrefix);
        for (int i = digits.length(); i < inDigits; i++) {
            id.append('0');
        }
        return id.append(digits).toString();
    }

    /**
     * @return the date moved by the given minutes
     */
    public static Date incrementByMinute(final Date inDate, final int inMinutes) {
        return new Date(inDate.getTime() + TimeUnit.MINUTES.toMillis(inMinutes));
    }

    /**
     * Compiles the groovy file at the given class path location with a new class cache and returns a new instance.
     *
     * @param inPath the class path location
     * @return the instance
     */
    public static <T> T createGroovyClassInstance(final String inPath) throws IOException, BizViolation {
        return createGroovyClassInstance(new GroovyClassCache(), inPath);
    }

    /**
     * Compiles the groovy file at the given class path location with the given class cache and returns a new instance.
     *
     * @param inCache the class cache
     * @param inPath the class path location
     * @return the instance
     */
    @SuppressWarnings("unchecked")
    public static <T> T createGroovyClassInstance(final GroovyClassCache inCache, final String inPath)
            throws IOException, BizViolation {
        String source = readResource(inPath);
        try {
            Class<?> groovyClass = inCache.getGroovyClass(source);
            return (T) groovyClass.getDeclaredConstructor().newInstance();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("could not create an instance of " + inPath, e);
        }
    }

    /**
     * Like {@link #createGroovyClassInstance(String)}, but with one class cache kept in memory for all calls.
     *
     * @param inPath the class path location
     * @return the instance
     */
    public static <T> T createGroovyClassInstanceInMemClassCache(final String inPath) throws IOException, BizViolation {
        return createGroovyClassInstance(IN_MEMORY_CLASS_CACHE, inPath);
    }

    private static String readResource(final String inPath) throws IOException {
        String path = inPath.startsWith("/") ? inPath.substring(1) : inPath;
        try (InputStream in = ArgoTestUtil.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("no resource " + inPath);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a request to the web services as the given user.
     *
     * @param inUserContext the user
     * @param inScope the scope ids joined by '/'
     * @param inXmlRequest the request
     * @return the response
     */
    public static String invokeBasicWS(final UserContext inUserContext, final String inScope, final String inXmlRequest) {
        if (inScope.split("/").length != 4) {
            throw new IllegalArgumentException("scope is not OPERATOR/COMPLEX/FACILITY/YARD: " + inScope);
        }
        return new ArgoWebServicesFacade(inUserContext).basicInvoke(inScope, inXmlRequest);
    }

    /** Sets the EC parameter of the given id. */
    public static void createOrUpdateEcParameter(final String inId, final String inValue) {
        throw hostOnly("EC parameters");
    }

    /** Sets the EC parameter TRKSSQ. */
    public static void setTRKSSQEcParameter(final String inValue) {
        createOrUpdateEcParameter("TRKSSQ", inValue);
    }

    /** Sets the EC parameter PTTDTR. */
    public static void setPTTDTREcParameter(final String inValue) {
        createOrUpdateEcParameter("PTTDTR", inValue);
    }

    /** Sets the EC parameter TRKDIR. */
    public static void setTRKDIREcParameter(final String inValue) {
        createOrUpdateEcParameter("TRKDIR", inValue);
    }

    /** Sets the EC parameter ASCDRT. */
    public static void setASCDRTEcParameter(final String inValue) {
        createOrUpdateEcParameter("ASCDRT", inValue);
    }

    /** Creates or updates a set of shared parameters. */
    public static void createOrUpdateSharedParameters(final String inId, final Map<String, String> inValues, final String inName) {
        throw hostOnly("shared parameters");
    }

    /** Sets a yes/no setting at the user's scope. */
    public static void setBooleanConfig(final UserContext inUserContext, final BooleanConfig inConfig, final boolean inValue) {
        throw hostOnly("settings");
    }

    /** Purges a carrier visit of the given complex. */
    public static void purgeCarrierVisit(final Serializable inComplexGkey, final String inCarrierVisitId) {
        throw hostOnly("purging carrier visits");
    }

    /** Purges a carrier visit at the user's complex. */
    public static void purgeCarrierVisit(final UserContext inUserContext, final String inCarrierVisitId) {
        throw hostOnly("purging carrier visits");
    }

    /** Purges the integration errors table. */
    public static void purgeIntegrationErrorsTable() {
        throw hostOnly("purging integration errors");
    }

    /** Purges all CHEs. */
    public static void purgeAllChes() {
        throw hostOnly("purging CHEs");
    }

    /** @return the AHTs of the current yard */
    public static List<Che> findAllAhtsInYard() {
        throw hostOnly("finding AHTs");
    }

    private static UnsupportedOperationException hostOnly(final String inWhat) {
        return new UnsupportedOperationException(inWhat + " need the host platform's test database");
    }
}
