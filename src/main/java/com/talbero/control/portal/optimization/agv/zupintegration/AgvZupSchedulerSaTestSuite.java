package com.talbero.control.portal.optimization.agv.zupintegration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.data.importer.ZoneUsePlannerExcelDataImporter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 *  This test case loads the data from the AgvZoneUsePlannerDataSmall.xlsx file. Validates it.
 *  Check for the presence of Asc Move, Resource Supply and Visit Appointment entries.
 */
public class AgvZupSchedulerSaTestSuite extends BaseMockEciControlTestCase {
    public AgvZupSchedulerSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    /**
     * This is the only method JUnit runs here. It keeps the suite non-empty while the import test
     * is disabled.
     */
    public void testDummy() {
        assertTrue("Test to avoid empty test suite warning", true);
    }

    private static final String ZUP_DATA_SMALL = "testdata/excel/AgvZoneUsePlannerDataSmall.xlsx";

    /**
     * Not run by JUnit, as the name lacks the test prefix.
     */
    public void doNotTestZupDataImport() {
        changeModelForYard1111("394661");
        startHibernateAtYard1111();

        // clean up.
        ControlTestUtils.purgeMovesAndHistory();
        // Moves are purged and deleted in their own session. That session ends before the import,
        // so the import starts without existing moves.
        IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        moveManager.deleteMoves();
        endHibernate();

        startHibernateAtYard1111();
        // The data source is set on this thread before the importer runs in the new session.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        // Steps: ZUP importer reads ZUP info from Excel file.
        ZoneUsePlannerExcelDataImporter importer = new ZoneUsePlannerExcelDataImporter(ZUP_DATA_SMALL);

        // Expected Result: no error
        MessageCollector mc = (MessageCollector) importer.execute();
        // The collector's messages are joined one per line into the failure text.
        assertFalse("Error found: " + StringUtils.join(mc.getMessages(), "\n"), mc.hasError());

        // Expected Result: AscMove saved into database
        endHibernate();
        // A fresh session makes the queries below read what the import wrote to the database.
        startHibernateAtYard1111();

        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        // Only existence is checked, not row counts.
        assertTrue("No Asc move data imported", _hibernateApi.existsByDomainQuery(dq));

        // Expected Result: ZoneVisitAppointment saved into database
        dq = QueryUtils.createDomainQuery("ZoneVisitAppointment");
        assertTrue("No Visit appointment data imported", _hibernateApi.existsByDomainQuery(dq));

        // Expected Result: zoneResourceSupply saved into database
        dq = QueryUtils.createDomainQuery("ZoneResourceSupply");
        assertTrue("No Resource supply data imported", _hibernateApi.existsByDomainQuery(dq));

        endHibernate();
    }
}
