/*
 * Checks which points of work the UpdateYardWIEstimatedMoveTime code extension selects for
 * estimated move time updates. setUp loads the system-provided extensions once, then clears moves
 * and all A4 work queues, points of work and shifts, so each test starts without A4 data. Each
 * test builds its data in one session and queries in a later session. The result always comes from
 * the extension instance's getApplicablePowsForMoveTimeUpdate. The expected outcomes are: an empty
 * list when no A4 point of work exists, only the A4-dispatched yard POW when several kinds exist,
 * and nothing once that POW's work queue is deactivated.
 */
package com.talbero.control.business.emt;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.external.inventory.AbstractUpdateWIEstimatedMoveTime;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * - getApplicablePowForEmtUpdate handles the case where no Pow exists and returns an empty list
 * - getApplicablePowForEmtUpdate handles multiple  potential POW (AGV, ITV, road) and returns the proper list with the A4 dispatched POW
 * - getApplicablePowForEmtUpdate updates list of applicable POWs to remove the POW if WQ is not active
 */

public class FindPowApplicableForEmtUpdateSaTestSuite extends BaseArgoTestCase {
	
	private static final String GROOVY_NAME = "UpdateYardWIEstimatedMoveTime";

    public FindPowApplicableForEmtUpdateSaTestSuite(String inTestMethodName) {
        super(inTestMethodName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // The flag is static while a new test instance is created per test method, so the
        // extension load happens only once for all tests run in the same class loader.
        if (!_isInitialized) {
            ControlTestUtils.loadSystemProvidedCodeExtensions();
            _isInitialized = true;
        }

        // The two purge groups run in separate sessions, and each session is ended before the next
        // one opens.
        startHibernateAtYard1111();
        ControlTestUtils.purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.purgeAllA4WorkQueues();
        ControlTestUtils.purgeAllA4DispatchedPows();
        ControlTestUtils.purgeAllA4WorkShifts();
        endHibernate();
    }

    public void testNoPowReturnsEmptyList() throws Exception {
        startHibernateAtYard1111();

        // Guards the precondition that setUp removed every active A4 POW. Otherwise an empty
        // result from the extension would prove nothing.
        List<PointOfWork> powWithA4DispatchMode = getA4Pows();
        assertTrue("No POW with dispatch mode A4 should be found, but found " + powWithA4DispatchMode, powWithA4DispatchMode.isEmpty());

        List<PointOfWork> powThatNeedsMoveTimeUpdate = getApplicablePowForEmtUpdate();
        assertTrue("getApplicablePowForMoveTimeUpdate should return an empty list" + powThatNeedsMoveTimeUpdate, powThatNeedsMoveTimeUpdate.isEmpty());

        endHibernate();
    }

    public void testApplicablePowForEmtUpdate() throws Exception {
        startHibernateAtYard1111();

        ChePool ahtPool = ControlTestUtils.findOrCreateChePool("AHT_POOL");
        ChePool utrPool = ControlTestUtils.findOrCreateChePool("UTR_POOL");

        // One AGV in AHT_POOL and one working ITV truck in UTR_POOL give the two yard POWs their
        // equipment pools.
        ControlTestUtils.initAgvChe("AGV191", "AHT_POOL");
        ControlTestUtils.initChe("TT1011", CheKindEnum.ITV, CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK, CheStatusEnum.WORKING, "UTR_POOL");

        Che qcChe = ControlTestUtils.setupQcChe("QC101");
        PointOfWork qcPow = PointOfWork.findPowByChe(qcChe);
        assertEquals("POW cheId should match QC cheId", qcChe.getCheId(), qcPow.getPointofworkCheId());

        // Only INTER_AGV is switched to A4. INTER_UTR, the road POW and the QC POW keep their
        // dispatch modes, so exactly one POW is expected below.
        PointOfWork interAgv = findOrCreatePow("INTER_AGV", ahtPool);
        interAgv.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

        PointOfWork interUtr = findOrCreatePow("INTER_UTR", utrPool);

        PointOfWork roadPow = findOrCreatePow("ROAD", null);
        roadPow.setPointofworkIsRoadPow(true);

        // Each POW except the road POW gets a shift starting now. Each work queue is then tied to
        // its POW through updateWqFirstRelatedShift.
        WorkShift loadShift = InventoryTestUtils.findOrCreateWorkShift("load", qcPow, ArgoUtils.timeNow(), 8L);
        WorkShift yardShiftAgv = InventoryTestUtils.findOrCreateWorkShift("yardAgv", interAgv, ArgoUtils.timeNow(), 8L);
        WorkShift yardShiftUtr = InventoryTestUtils.findOrCreateWorkShift("yardUtr", interUtr, ArgoUtils.timeNow(), 8L);

        // The AGV yard queue is named INTER. The deactivation step below finds it through this
        // queue's gkey.
        WorkQueue yardWqAgv = InventoryTestUtils.findOrCreateWorkQueue("INTER", WqTypeEnum.YARD);
        yardWqAgv.updateWqFirstRelatedShift(yardShiftAgv);

        WorkQueue loadWq = InventoryTestUtils.findOrCreateWorkQueue("LOAD", WqTypeEnum.LOAD);
        loadWq.updateWqFirstRelatedShift(loadShift);

        WorkQueue yardWqUtr = InventoryTestUtils.findOrCreateWorkQueue("INTER_UTR", WqTypeEnum.YARD);
        yardWqUtr.updateWqFirstRelatedShift(yardShiftUtr);

        endHibernate();


        startHibernateAtYard1111();

        // The POW is reloaded by gkey in the new session, so contains() compares it against
        // entities from the same session as the extension's result.
        PointOfWork expectedPow = PointOfWork.hydrate(interAgv.getPointofworkGkey());
        List<PointOfWork> applicablePowForWiEmtUpdate = getApplicablePowForEmtUpdate();
        assertEquals("Expecting one POW to be found for EMT update", 1, applicablePowForWiEmtUpdate.size());
        assertTrue(String.format("Expecting (%s) for EMT update", expectedPow), applicablePowForWiEmtUpdate.contains(expectedPow));

        endHibernate();

        startHibernateAtYard1111();
        // The queue is deactivated in the current session without ending it first, and the
        // extension is queried right after. The now empty result shows that an inactive queue
        // removes its POW.
        WorkQueue interAgvWq = WorkQueue.hydrate(yardWqAgv.getWqGkey());
        interAgvWq.setActive(false);
        List<PointOfWork> applicablePowForWiEmtUpdate1 = getApplicablePowForEmtUpdate();
        assertTrue("No POW should be found for EMT update", applicablePowForWiEmtUpdate1.isEmpty());

        endHibernate();
    }

    /**
     * The POW is looked up by name in the thread's yard with a show-all filter, so an obsolete POW
     * with that name is reused and set back to ACTIVE instead of a second one being created. The
     * pool argument is used only when nothing is found, so an existing POW keeps its current pool.
     */
    private PointOfWork findOrCreatePow(@NotNull String inPowName, @Nullable ChePool inChePool) {
        DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork")
                .addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_NAME, inPowName))
                .addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_YARD, ContextHelper.getThreadYardKey()));
        dq.setFilter(ObsoletableFilterFactory.createShowAllFilter());
        PointOfWork pow = (PointOfWork)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
        if (pow == null) {
            pow = ControlTestUtils.findOrCreatePow(inPowName, inChePool);
        }
        if (LifeCycleStateEnum.OBSOLETE.equals(pow.getLifeCycleState())) {
            pow.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
        }
        return pow;
    }

    @SuppressWarnings("unchecked")
    private List<PointOfWork> getApplicablePowForEmtUpdate() throws Exception {
        assertNotNull(ContextHelper.getThreadUserContext());

        Extension extension = Extension.findExtension(GROOVY_NAME, ContextHelper.getThreadUserContext().getScopeCoordinate());
        if (extension == null) {
            // With no extension at the current scope, the last one of all extensions with this
            // name is taken, in the order findExtensions returns them.
            final List<Extension> extensions = Extension.findExtensions(GROOVY_NAME);
            if (extensions != null && !extensions.isEmpty()) {
                extension = extensions.get(extensions.size() - 1);
            }
        }
        assertNotNull(extension);

        List<PointOfWork> powList = new ArrayList<PointOfWork>();

        final IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
        final Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
        // An instance of any other class leaves the list empty. A non-A4 result is then
        // indistinguishable from an extension of the wrong type.
        if (extensionClassInstance instanceof AbstractUpdateWIEstimatedMoveTime) {
            powList.addAll(((AbstractUpdateWIEstimatedMoveTime)extensionClassInstance).getApplicablePowsForMoveTimeUpdate());
        }
        return powList;
    }

    private List<PointOfWork> getA4Pows() {
        // Only POWs in A4 dispatch mode are matched. The active filter excludes obsolete ones.
        DomainQuery query = QueryUtils.createDomainQuery("PointOfWork")
                .addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, PowDispatchModeEnum.A4));
        query.setFilter(ObsoletableFilterFactory.createShowActiveFilter());


        return HibernateApi.getInstance().findEntitiesByDomainQuery(query);
    }

    private static boolean _isInitialized = false;
}
