/*
 * Writes a small spreadsheet into a temporary folder, one sheet per kind of input with its header
 * row first. The importer builds an AutomationWorldModel from it through a fresh builder. The test
 * then checks blocks, machines, units, shortest paths, the crane's queue and pending assignment,
 * the ASC configuration and which agents the builder kept. setEmtStart is called before execute
 * because the discharge's estimated move time is checked against that start.
 */
package com.talbero.control.simulation.automation;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.service.CarmgSchedulerServiceAgent;
import com.talbero.util.excel.ExcelHandler;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Builds the world model of a simulation the way it starts: a model builder with the default agents and the importer
 * reading a tiny spreadsheet (one ASC block with a waterside transfer zone, two bollards, a vessel bay, a crane POW
 * with one queue, an ASC, a unit and one discharge), then checks what the model holds.
 */
public class AutomationExcelModelImporterTest {

    /**
     * TemporaryFolder makes a fresh folder for each test and removes it afterwards.
     */
    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void importBuildsWorldModel() throws Exception {
        final String path = new File(_tmp.getRoot(), "sim.xls").getPath();
        final ExcelHandler excel = ExcelHandler.create();
        // The helper writes each area from cell 0,0, so row 0 holds the headers and every later
        // row is one record.
        sheet(excel, "Quay", new Object[][]{{"Berth", "Bollard"}, {"Q1", "B1"}, {"Q1", "B2"}});
        // A01 spans rows 1 to 4, column 1 and tiers 1 to 2. TZW01 has the same rows with one tier,
        // belongs to A01 and has a rack; null cells stay empty.
        sheet(excel, "Block", new Object[][]{
                {"Block Name", "First Row", "Last Row", "First Column", "Last Column", "First Tier", "Last Tier",
                        "TZ Association", "TZ Type", "Main Block", "Has Rack"},
                {"A01", 1, 4, 1, 1, 1, 2, "NONE", null, null, null},
                {"TZW01", 1, 4, 1, 1, 1, 1, "ROWHIGH", "WATERSIDE", "A01", Boolean.TRUE}});
        // Each row is one directed path. B1 and TZW01 link both ways at 300, while B2 leads to B1
        // at 50 with no path back.
        sheet(excel, "Path", new Object[][]{{"Path From", "Path To", "Distance"},
                {"B1", "TZW01", 300}, {"TZW01", "B1", 300}, {"B2", "B1", 50}});
        // Bay 1 of vessel V1 has B1 as its closest bollard, so paths from V1-1 start at B1.
        sheet(excel, "Vessel", new Object[][]{{"Vessel", "Vessel Bay", "Closest Bollard"}, {"V1", 1, "B1"}});
        sheet(excel, "POW", new Object[][]{{"POW", "Crane", "Push Rate", "Pool"}, {"QC1", "QC1", 30, "P1"}});
        sheet(excel, "Queue", new Object[][]{{"Queue", "Queue POW"}, {"QC1-V1-1", "QC1"}});
        // The ASC works A01 and then TZW01, and this order is checked as assigned locations 0 and
        // 1.
        sheet(excel, "ASC", new Object[][]{{"ASC Worker", "ASC Location", "Block Range", "Zone Range"},
                {"ASC1", "A01.1.1.1", "A01", "TZW01"}});
        // The Truck sheet holds only its header, so no trucks are built.
        sheet(excel, "Truck", new Object[][]{{"Truck Id", "Truck Location", "Truck Pool"}});
        sheet(excel, "Unit", new Object[][]{{"Unit", "Location", "Unit Transfer Location"}, {"U1", "V1.1.2.3", "TZW01"}});
        sheet(excel, "Work", new Object[][]{
                {"Work Unit", "Work Queue", "Work POW", "Work Type", "Transfer Location", "To Location", "EMT"},
                {"U1", "QC1-V1-1", "QC1", "DSCH", "TZW01", "A01.2.1.1", 10}});
        excel.saveAs(path);

        final AutomationModelBuilder builder = new AutomationModelBuilder("tiny");
        final AutomationExcelModelImporter importer = new AutomationExcelModelImporter(builder, path);
        // A fixed start of 1000000000 ms is used, and only the offset from it is checked.
        final Date start = new Date(1000000000L);
        importer.setEmtStart(start);
        final AutomationWorldModel model = importer.execute();

        // blocks, machines and units where the sheets put them
        assertTrue(Boolean.TRUE.equals(model.getBlock("A01").getAttribute("isAsc")));
        assertTrue(model.getBlock("TZW01").isTZ());
        final SimChe asc = model.getChe("ASC1");
        assertEquals("A01.1.1.1", asc.getLocation().getId());
        assertEquals("A01", asc.getAssignedLocations().get(0).getId());
        assertEquals("TZW01", asc.getAssignedLocations().get(1).getId());
        assertEquals("V1.1.2.3", model.getUnit("U1").getLocation().getId());
        // The unit goes through TZW01, whose TZ association is ROWHIGH, and that value is checked
        // as the unit's preferred transfer location.
        assertEquals(TransferLocationEnum.ROWHIGH, model.getUnit("U1").getAttribute("unitPreferredXferLocation"));
        // transfer zone slots below the middle row lose the rack of their block
        assertEquals(Boolean.FALSE, model.getBlock("TZW01.1.1.1").getAttribute("locHasRack"));
        assertEquals(Boolean.TRUE, model.getBlock("TZW01.2.1.1").getAttribute("locHasRack"));

        // shortest paths between end points, through the zone's zero paths and the vessel bay's bollard
        assertEquals(350L, model.getPath("B2->A01").getDistance());
        // V1-1 starts at B1, so its path is 300 + 0 = 300.
        assertEquals(300L, model.getPath("V1-1->A01").getDistance());
        // Nothing leads back to B2, since only B2 to B1 was given, so this lookup gives null.
        assertNull(model.getPath("A01->B2"));

        // the crane's queue sits at its bay's bollard; the discharge is its one assignment, one cycle after the start
        final SimChe qc = model.getChe("QC1");
        // The POW has only the one queue from the Queue sheet, so the first value of its map is
        // that queue.
        final SimWorkQueue queue = model.getPOW("QC1").getWorkQueues().values().iterator().next();
        assertEquals("B1", queue.getLocation().getId());
        assertEquals(1, qc.getPendingAssignments().size());
        // peek reads the head of the pending assignments without removing it.
        final SimAssignment assignment = qc.getPendingAssignments().peek();
        final SimWork work = assignment.getAssignedWork().get(0);
        assertEquals("U1", work.getUnit().getId());
        // 120000 ms is two minutes after the start given to the importer.
        assertEquals(new Date(start.getTime() + 120000L), work.getAttribute("workEstimatedMoveTime"));
        assertEquals(TransferLocationEnum.ROWHIGH, work.getAttribute("workPreferredXferLocation"));

        // without a CARMG_MODE sheet the CARMG agents go; the ASC scheduler gets its configuration
        final SimAscSchedulerConfiguration ascConfig = (SimAscSchedulerConfiguration) model.getConfig("ASC_CFG");
        assertNotNull(ascConfig);
        // Agents are looked up by class name, and the CARMG scheduler agent must be gone.
        assertFalse(builder.containsAgent(CarmgSchedulerServiceAgent.class.getName()));
    }

    private static void sheet(final ExcelHandler inExcel, final String inName, final Object[][] inCells) throws Exception {
        inExcel.createSheet(inName);
        inExcel.writeArea(0, 0, inCells);
    }
}
