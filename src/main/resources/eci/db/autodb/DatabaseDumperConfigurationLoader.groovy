/*
 * Database dumper configuration for an ECI adapter of type autodb (and teams, which uses this one), run by
 * StandardDatabaseDumperConfiguration.loadConfigurationUsingScript with the bindings eciAdapterId,
 * databaseDumperConfiguration and dateRange.
 * It dumps the autodb tables that the module reads and writes; of a table that has an update time, only the records
 * whose update time lies in the date range (all records when the range is open).
 */
import com.google.common.base.Function
import com.talbero.control.util.ImmutableRenderableArrayTemplate

import java.sql.Timestamp
import java.text.SimpleDateFormat

def tableNames = ['AGV_COMMANDS', 'AGV_ORDERS', 'AGV_STATUS', 'AREA_STATUS', 'ASC_COMMANDS', 'ASC_ORDERS', 'ASC_STATUS',
                  'BERTH_STATUS', 'DRIVE_TIME_STATUS', 'QC_COMMANDS', 'QC_ORDERS', 'QC_STATUS', 'QC_WORK_QUEUE_STATUS',
                  'SPARCS_APPLICATION_STATUS', 'TRUCK_STATUS', 'WORK_INSTRUCTION_STATUS', 'WORK_QUEUE_BUFFER_STATUS']

def updateTimeColumns = [AGV_COMMANDS: 'AGVCOM_UPDATED', AGV_ORDERS: 'AGVORD_UPDATED', ASC_COMMANDS: 'ASCCOM_UPDATED',
                         ASC_ORDERS: 'ASCORD_UPDATED', QC_COMMANDS: 'QCCOM_UPDATED', SPARCS_APPLICATION_STATUS: 'UPDATED',
                         WORK_INSTRUCTION_STATUS: 'UPDATED', WORK_QUEUE_BUFFER_STATUS: 'WQBS_UPDATED']

databaseDumperConfiguration.setTableNames(tableNames)

Long startMillis = dateRange.firstValue
Long endMillis = dateRange.secondValue
if (startMillis != null || endMillis != null) {
    databaseDumperConfiguration.setQueryForTableFn({ String tableName ->
        String column = updateTimeColumns[tableName.toUpperCase()]
        if (column == null) {
            return null
        }
        def conditions = []
        def values = []
        if (startMillis != null) {
            conditions << "${column} >= ?".toString()
            values << new Timestamp(startMillis)
        }
        if (endMillis != null) {
            conditions << "${column} <= ?".toString()
            values << new Timestamp(endMillis)
        }
        return new ImmutableRenderableArrayTemplate(dateRange.format(column, new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')),
                                                    'where ' + conditions.join(' and '), values as Object[])
    } as Function)
}
