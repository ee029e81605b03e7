/*
 * Writes a one-row maneuver spreadsheet to a temporary file and loads it into the Excel-backed
 * maneuver provider. The provider is then asked for the time of an AGV leaving an ASC transfer
 * zone for a lane. The named ranges tell the provider where the operation, the carry stages and
 * the speed values are. The test expects each job step state to pick up exactly one of the two
 * values.
 */
package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Tests of {@link ExcelBackedManeuverProvider}.
 */
public class ExcelBackedManeuverProviderTest {

    /**
     * Driving away from an ASC transfer zone adds the ASC pull-out of the step's laden state only, not both variants.
     */
    @Test
    public void testPullOutTakesTheStepsLadenVariant() throws Exception {
        File file = File.createTempFile("maneuvers", ".xls");
        // deleteOnExit removes the temporary workbook only when the JVM ends, not after the test.
        file.deleteOnExit();
        // The workbook and the stream are closed here before the provider reads the file, so the
        // complete file is on disk by then.
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Maneuvers");
            Row first = sheet.createRow(0);
            first.createCell(0).setCellValue("ASC pull-out");
            // "Empty" in column B lines up with 10 in column D, and "Full" in column C lines up
            // with 30 in column E.
            first.createCell(1).setCellValue("Empty");
            first.createCell(2).setCellValue("Full");
            first.createCell(3).setCellValue(10d);
            first.createCell(4).setCellValue(30d);
            // The provider finds the table through these workbook names, not through fixed cell
            // addresses.
            addName(workbook, "DriveOperations", "Maneuvers!$A$1");
            addName(workbook, "CarryStages", "Maneuvers!$B$1:$C$1");
            addName(workbook, "SpeedCharacteristics", "Maneuvers!$D$1:$E$1");
            workbook.write(out);
        }
        ExcelBackedManeuverProvider provider = new ExcelBackedManeuverProvider();
        // resetFile loads the written workbook, and the queries below run against it.
        provider.resetFile(file);

        AhtWorker agv = new AhtWorker(1L, "AGV01");
        ExcelBackedAhtWaypoint ascTz = new ExcelBackedAhtWaypoint(1L, "A012-WS");
        ExcelBackedAhtWaypoint lane = new ExcelBackedAhtWaypoint(2L, "L01");
        // TOSHIPTODROPCNTR expects 30, the Full value alone. A sum of both variants would give 40.
        assertEquals(30d, provider.getManeuverTime(agv, ascTz, lane, CheJobStepStateEnum.TOSHIPTODROPCNTR), 0d);
        // TOROWTOCOLLECTCNTR expects 10, the Empty value.
        assertEquals(10d, provider.getManeuverTime(agv, ascTz, lane, CheJobStepStateEnum.TOROWTOCOLLECTCNTR), 0d);
    }

    /**
     * Defines a workbook-level name that refers to the given sheet range.
     */
    private static void addName(HSSFWorkbook inWorkbook, String inName, String inFormula) {
        Name name = inWorkbook.createName();
        name.setNameName(inName);
        name.setRefersToFormula(inFormula);
    }
}
