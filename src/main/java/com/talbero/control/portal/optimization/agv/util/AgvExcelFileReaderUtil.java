/*
 * Turns sheets of an Excel workbook into lists of AGV, POW and work-instruction stat records, and
 * builds cell range iterators over sheets, named ranges and areas. Every reader first calls
 * createCellRangeIteratorFromSheet, which activates the named sheet on the shared ExcelHandler and
 * reads it whole, so after a reader runs that sheet is the handler's active one. Readers treat row
 * 0 as a header, walk the remaining rows by fixed column positions and cast each cell to the type
 * expected there. The two WI readers then keep only the records whose job ids appear in a range
 * the caller supplies, in that range's order. The handler must already hold a loaded workbook.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.poi.ss.util.CellReference;
import org.jetbrains.annotations.NotNull;

/**
 * Convert the contents of the Excel workbook into a set of objects.
 *
 */
public class AgvExcelFileReaderUtil {

//--------------------------------------------------------------------------
/**
 * Read the data from the POW STATS sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvPOWStatsRecord> readPOWStats(
            @NotNull ExcelHandler inExcelHandler, String inPowSheetName)
    {
        // Positions passed to getRelative(row, col) below are relative to the range the handler
        // returned for the whole sheet.
        CellRangeIterator powStatsListIterator = createCellRangeIteratorFromSheet(inExcelHandler, inPowSheetName);
        List<ExcelAgvPOWStatsRecord> powStatsList = new LinkedList<ExcelAgvPOWStatsRecord>();
        int numberOfRows = powStatsListIterator.getNbrRows();
        powStatsListIterator.getNbrCols();
        // Row 0 is the header, so data starts at 1. Reading stops at the first row whose name cell
        // is missing, empty or "Productivity", so nothing below such a row is read, even if more
        // POW rows follow it.
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvPOWStatsRecord powStatsRecord = new ExcelAgvPOWStatsRecord();
            // The first column must hold text; a cell that is not a String makes this cast throw
            // ClassCastException and ends the whole read.
            String powName = (String) powStatsListIterator.getRelative(i, 0);
            //check for end of data or JobScheduling stuff.
            if ("Productivity".equals(powName) || powName == null || powName.isEmpty())
            {
                break;
            }
            powStatsRecord._powName = powName;
            // Counts arrive as Double and the int cast truncates toward zero, so 12.9 becomes 12.
            // A cell holding anything other than a Double makes the cast throw and aborts the
            // read.
            powStatsRecord._jobCountAfterStartDate = (int)((Double)powStatsListIterator.getRelative(i, 1)).doubleValue();
            powStatsRecord._jobCountInBucket = (int)((Double)powStatsListIterator.getRelative(i, 2)).doubleValue();
            powStatsRecord._jobCountTotal = (int)((Double)powStatsListIterator.getRelative(i, 3)).doubleValue();
            // Date columns must come back as java.util.Date objects; the cast fails on any other
            // value.
            powStatsRecord._lastPowAccessBeforeStartDate = (Date) powStatsListIterator.getRelative(i, 4);
            powStatsRecord._lastSequenceBeforeStartDate = (int)((Double)powStatsListIterator.getRelative(i, 5)).doubleValue();
            powStatsRecord._highestHourlyActivity = (int)((Double)powStatsListIterator.getRelative(i, 6)).doubleValue();
            powStatsRecord._highestHourlyActivityStartTime = (Date) powStatsListIterator.getRelative(i, 7);
            // Kept as Double, so unlike the count columns the fraction is not truncated.
            powStatsRecord._percentageOfRemainingJobs = (Double)powStatsListIterator.getRelative(i, 8);
            powStatsList.add(powStatsRecord);
        }
        return powStatsList;
    }

//--------------------------------------------------------------------------
/**
 * Read the data from the POW simple stats sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvPOWStatsRecord>
    readSimplePOWStats(@NotNull ExcelHandler inExcelHandler, String inPowSheetName)
    {
        // Same sheet walk and stop rule as readPOWStats, but the layout differs from column 4 on:
        // the percentage moves to column 6, and the last-access and highest-hourly times are
        // integer offsets in columns 7 and 8 instead of dates.
        CellRangeIterator powStatsListIterator = createCellRangeIteratorFromSheet(inExcelHandler, inPowSheetName);
        List<ExcelAgvPOWStatsRecord> powStatsList = new LinkedList<ExcelAgvPOWStatsRecord>();
        int numberOfRows = powStatsListIterator.getNbrRows();
        powStatsListIterator.getNbrCols();
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvPOWStatsRecord powStatsRecord = new ExcelAgvPOWStatsRecord();
            String powName = (String) powStatsListIterator.getRelative(i, 0);
            //check for end of data or JobScheduling stuff.
            if ("Productivity".equals(powName) || powName == null || powName.isEmpty())
            {
                break;
            }
            powStatsRecord._powName = powName;
            powStatsRecord._jobCountAfterStartDate = (int)((Double)powStatsListIterator.getRelative(i, 1)).doubleValue();
            powStatsRecord._jobCountInBucket = (int)((Double)powStatsListIterator.getRelative(i, 2)).doubleValue();
            powStatsRecord._jobCountTotal = (int)((Double)powStatsListIterator.getRelative(i, 3)).doubleValue();
            powStatsRecord._lastSequenceBeforeStartDate = (int)((Double)powStatsListIterator.getRelative(i, 4)).doubleValue();
            powStatsRecord._highestHourlyActivity = (int)((Double)powStatsListIterator.getRelative(i, 5)).doubleValue();
            powStatsRecord._percentageOfRemainingJobs = (Double)powStatsListIterator.getRelative(i, 6);
            // Offsets are truncated to int the same way as counts, so 90.0 becomes 90.
            powStatsRecord._lastPowAccessOffset = (int)((Double)powStatsListIterator.getRelative(i, 7)).doubleValue();
            powStatsRecord._highestHourlyStartOffset = (int)((Double)powStatsListIterator.getRelative(i, 8)).doubleValue();
            powStatsList.add(powStatsRecord);
        }
        return powStatsList;
    }

//--------------------------------------------------------------------------
/**
 * Read the data from the AGV STATS sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvAGVStatsRecord> readAGVStats(@NotNull ExcelHandler inExcelHandler)
    {
        // The sheet name is fixed here, unlike the POW readers, which take it from the caller. If
        // activating or reading the sheet fails with BizViolation, the helper rethrows it as
        // IllegalArgumentException.
        CellRangeIterator agvStatsListIterator = createCellRangeIteratorFromSheet(inExcelHandler, "AGV STATS");
        List<ExcelAgvAGVStatsRecord> agvStatsList = new LinkedList<ExcelAgvAGVStatsRecord>();
        int numberOfRows = agvStatsListIterator.getNbrRows();
        agvStatsListIterator.getNbrCols();
        // Same stop rule as the POW readers: the first missing, empty or "Productivity" id ends
        // the list.
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvAGVStatsRecord agvStatsRecord = new ExcelAgvAGVStatsRecord();
            String agvId = (String) agvStatsListIterator.getRelative(i, 0);
            //check for end of data or JobScheduling stuff.
            if ("Productivity".equals(agvId) || agvId == null || agvId.isEmpty())
            {
                break;
            }
            agvStatsRecord._agvId = agvId;
            // Text columns are cast straight to String; any non-String value other than null makes
            // the cast throw ClassCastException.
            agvStatsRecord._statusAtStartDate = (String)agvStatsListIterator.getRelative(i, 1);
            agvStatsRecord._lastJobTypeBeforeStartDate = (String)agvStatsListIterator.getRelative(i, 2);
            agvStatsRecord._lastJobBeforeStartDate = (String) agvStatsListIterator.getRelative(i, 3);
            agvStatsRecord._powOfLastJobBeforeStartDate = (String) agvStatsListIterator.getRelative(i, 4);
            agvStatsRecord._estimatedCompletionTimeOfInProgressJob = (Date)agvStatsListIterator.getRelative(i, 5);
            agvStatsRecord._lastKnownPos = (String)agvStatsListIterator.getRelative(i, 6);
            agvStatsRecord._timeAtLastKnownPos = (Date)agvStatsListIterator.getRelative(i, 7);
            agvStatsRecord._lastKnownPosNoSlot = (String)agvStatsListIterator.getRelative(i, 8);
            agvStatsRecord._positionWhenInProgressJobIsDone = (String)agvStatsListIterator.getRelative(i, 9);
            agvStatsList.add(agvStatsRecord);
        }
        return agvStatsList;
    }

//--------------------------------------------------------------------------
/**
 * Read the data from the AGV simple stats sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvAGVStatsRecord> readSimpleAGVStats(@NotNull ExcelHandler inExcelHandler)
    {
        // Reads the simpler "AGV" sheet. Columns 0 to 3 match the full sheet, the last known
        // position sits in column 4, and the completion time and position time are integer offsets
        // in columns 5 and 6 rather than dates.
        CellRangeIterator agvStatsListIterator = createCellRangeIteratorFromSheet(inExcelHandler, "AGV");
        List<ExcelAgvAGVStatsRecord> agvStatsList = new LinkedList<ExcelAgvAGVStatsRecord>();
        int numberOfRows = agvStatsListIterator.getNbrRows();
        agvStatsListIterator.getNbrCols();
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvAGVStatsRecord agvStatsRecord = new ExcelAgvAGVStatsRecord();
            String agvId = (String) agvStatsListIterator.getRelative(i, 0);
            //check for end of data or JobScheduling stuff.
            if ("Productivity".equals(agvId) || agvId == null || agvId.isEmpty())
            {
                break;
            }
            agvStatsRecord._agvId = agvId;
            agvStatsRecord._statusAtStartDate = (String)agvStatsListIterator.getRelative(i, 1);
            agvStatsRecord._lastJobTypeBeforeStartDate = (String)agvStatsListIterator.getRelative(i, 2);
            agvStatsRecord._lastJobBeforeStartDate = (String) agvStatsListIterator.getRelative(i, 3);
            agvStatsRecord._lastKnownPos = (String) agvStatsListIterator.getRelative(i, 4);
            // Both offsets are truncated to int like the counts in the POW readers.
            agvStatsRecord._ectOffset = (int)((Double)agvStatsListIterator.getRelative(i, 5)).doubleValue();
            agvStatsRecord._lastKnownPosTimeOffset = (int)((Double)agvStatsListIterator.getRelative(i, 6)).doubleValue();
            agvStatsList.add(agvStatsRecord);
        }
        return agvStatsList;
    }

//--------------------------------------------------------------------------
/**
 * Read the data from the WI STATS sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvMoveRecord> readWIStats(@NotNull ExcelHandler inExcelHandler, CellRangeIterator inRange)
    {
        // inRange plays no part until the whole sheet has been parsed; it only selects and orders
        // the records returned.
        CellRangeIterator moveListIterator = createCellRangeIteratorFromSheet(inExcelHandler, "WI STATS");
        List<ExcelAgvMoveRecord> wiStatsList = new LinkedList<ExcelAgvMoveRecord>();
        int numberOfRows = moveListIterator.getNbrRows();
        moveListIterator.getNbrCols();
        // Unlike the stats readers, a row with no job id is skipped and reading continues, so gaps
        // in the sheet do not cut the list short, and there is no "Productivity" stop.
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvMoveRecord wiStatRecord = new ExcelAgvMoveRecord();
            String jobId = (String)moveListIterator.getRelative(i, 0);
            if (jobId == null || jobId.isEmpty())  //skip rows without a job id
            {
                continue;
            }
            wiStatRecord._jobID = jobId;
            wiStatRecord._jobChe = (String)moveListIterator.getRelative(i, 1);
            wiStatRecord._jobPOW = (String)moveListIterator.getRelative(i, 2);
            wiStatRecord._moveKind = (String)moveListIterator.getRelative(i, 3);
            wiStatRecord._startWaypoint = (String)moveListIterator.getRelative(i, 4);
            wiStatRecord._endWaypoint = (String)moveListIterator.getRelative(i, 5);
            wiStatRecord._originalJobDoneTime = (Date)moveListIterator.getRelative(i, 6);
            wiStatRecord._jobDoneTime = (Date)moveListIterator.getRelative(i, 7);
            wiStatRecord._fetchTime = (Date)moveListIterator.getRelative(i, 8);
            // The sequence number is truncated to int, so 3.0 becomes 3.
            wiStatRecord._seqAtPOW = (int)((Double)moveListIterator.getRelative(i, 9)).doubleValue();
            wiStatRecord._latestFetchTime = (Date)moveListIterator.getRelative(i, 10);
            wiStatRecord._dispatchTime = (Date)moveListIterator.getRelative(i, 11);
            wiStatRecord._departToOrigin = (Date)moveListIterator.getRelative(i, 12);
            wiStatRecord._arriveAtOrigin = (Date)moveListIterator.getRelative(i, 13);
            wiStatRecord._loadedAtOrigin = (Date)moveListIterator.getRelative(i, 14);
            wiStatRecord._departToDestination = (Date)moveListIterator.getRelative(i, 15);
            wiStatRecord._arriveAtDestination = (Date)moveListIterator.getRelative(i, 16);
            // Each difference column is read in its own try block. A cell that fails to read or
            // cast leaves just that field at its default, the row is still kept, and the other
            // differences are unaffected.
            try
            {
                wiStatRecord._departOrigDiff = (Double)moveListIterator.getRelative(i, 17);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            try
            {
                wiStatRecord._arriveOrigDiff = (Double)moveListIterator.getRelative(i, 18);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            try
            {
                wiStatRecord._loadedDiff = (Double)moveListIterator.getRelative(i, 19);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            try
            {
                wiStatRecord._departDestDiff = (Double)moveListIterator.getRelative(i, 20);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            try
            {
                wiStatRecord._arriveDestDiff = (Double)moveListIterator.getRelative(i, 21);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            try
            {
                wiStatRecord._completedDiff = (Double)moveListIterator.getRelative(i, 22);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            // Status and laden drive time have no guard, so a bad cell in column 23 or 24 aborts
            // the whole read, unlike the difference columns above.
            wiStatRecord._status = (String)moveListIterator.getRelative(i, 23);
            wiStatRecord._ladenDriveTime = (Double)moveListIterator.getRelative(i, 24);
            try
            {
                // Vessel position is optional in the same way as the difference columns.
                wiStatRecord._vesselPosition = (String)moveListIterator.getRelative(i, 25);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            wiStatsList.add(wiStatRecord);
        }
        // The result is built by walking inRange, not the sheet, so its order follows the order of
        // the ids in inRange.
        List<ExcelAgvMoveRecord> filteredList = new LinkedList<ExcelAgvMoveRecord>();
//loop over given range, fetch objects from readWIStats based on jobId

        int smallerNumberOfColumns = inRange.getNbrCols();
        int smallerNumberOfRows = inRange.getNbrRows();
        // A range with more than one row is taken as a vertical list: row 0 is skipped as a header
        // and ids come from column 0 of rows 1 onward. A single-row range is taken as a horizontal
        // list: every column of row 0 is an id and no header is skipped. For example, a 3x1 range
        // "JOB", "J1", "J2" looks up J1 and J2, while a 1x3 range "J1", "J2", "J3" looks up all
        // three.
        if (smallerNumberOfRows > 1)
        {
            for (int i = 1; i < smallerNumberOfRows; i++)
            {
                String currentJobId = (String)inRange.getRelative(i, 0);
                if (currentJobId == null)
                {
                    continue;
                }
                // Linear search for the first record with this id. Because of the break, a
                // duplicate id in the sheet only ever yields its first record, while a duplicate
                // id in inRange adds that record twice. Ids with no match are dropped silently, so
                // the result can be shorter than inRange.
                for (ExcelAgvMoveRecord wiStatRecord : wiStatsList)
                {
                    if (currentJobId.equals(wiStatRecord._jobID))
                    {
                        filteredList.add(wiStatRecord);
                        break;
                    }

                }
            }

        } else
        {
            for (int i = 0; i < smallerNumberOfColumns; i++)
            {
                String currentJobId = (String)inRange.getRelative(0, i);
                if (currentJobId == null)
                {
                    continue;
                }
                for (ExcelAgvMoveRecord wiStatRecord : wiStatsList)
                {
                    if (currentJobId.equals(wiStatRecord._jobID))
                    {
                        filteredList.add(wiStatRecord);
                        break;
                    }
                }
            }
        }
            return filteredList;

    }

//--------------------------------------------------------------------------
/**
 * Read the data from the WI simple stats sheet
 *
 * @param inExcelHandler	ExcelHandler object for an open workbook
 */
    public static Collection<ExcelAgvMoveRecord> readSimpleWIStats(@NotNull ExcelHandler inExcelHandler, CellRangeIterator inRange)
    {
        // Reads the simpler "AGV WI" sheet, where the job id is in column 1 and column 0 holds the
        // numeric key.
        CellRangeIterator moveListIterator = createCellRangeIteratorFromSheet(inExcelHandler,"AGV WI");
        List<ExcelAgvMoveRecord> wiStatsList = new LinkedList<ExcelAgvMoveRecord>();
        int numberOfRows = moveListIterator.getNbrRows();
        moveListIterator.getNbrCols();
        for (int i = 1; i < numberOfRows; i++)
        {
            ExcelAgvMoveRecord wiStatRecord = new ExcelAgvMoveRecord();
            String jobId = (String)moveListIterator.getRelative(i, 1);
            //check for end of data or JobScheduling stuff.
            if (jobId == null || jobId.isEmpty())
            {
                continue;
            }
            wiStatRecord._jobID = jobId;
            // The key cell must arrive as Double and is truncated to long. This line has no guard,
            // so a row that has a job id but an empty or non-numeric key aborts the read.
            wiStatRecord._ufvKey = (long)((Double) moveListIterator.getRelative(i, 0)).doubleValue();
            wiStatRecord._jobPOW = (String)moveListIterator.getRelative(i, 2);
            wiStatRecord._moveKind = (String)moveListIterator.getRelative(i, 3);
            wiStatRecord._startWaypoint = (String) moveListIterator.getRelative(i, 4);
            wiStatRecord._endWaypoint = (String)moveListIterator.getRelative(i, 5);
            try
            {
                wiStatRecord._vesselPosition = (String) moveListIterator.getRelative(i, 6);
            }
            catch (Exception inOtherE)
            {
                //ignore empty cell
            }
            wiStatRecord._status = (String)moveListIterator.getRelative(i, 7);
            // The record is added before the offset and location fields are set. The list holds
            // the same object, so those later assignments still appear in it. If the offset cast
            // on the next line throws, the whole read aborts.
            wiStatsList.add(wiStatRecord);
            wiStatRecord._latestFetchTimeOffset = (int)((Double)moveListIterator.getRelative(i, 8)).doubleValue();
            // The source location is read as a group. If any of its four cells fails, the group
            // stops at that cell: fields set before it keep their values and the rest stay at
            // their defaults. For example, a tier cell that fails leaves block, bay and cell set.
            try
            {
                wiStatRecord._fromBlock = (String)moveListIterator.getRelative(i, 9);
                wiStatRecord._fromBay = (int)((Double)moveListIterator.getRelative(i, 10)).doubleValue();
                wiStatRecord._fromCell = (int)((Double)moveListIterator.getRelative(i, 11)).doubleValue();
                wiStatRecord._fromTier = (int)((Double)moveListIterator.getRelative(i, 12)).doubleValue();
            }
            catch (Exception inOtherE)
            {
                //ignore

            }
            // Same group rule for the destination location in columns 13 to 16.
            try
            {
                wiStatRecord._toBlock = (String)moveListIterator.getRelative(i, 13);
                wiStatRecord._toBay = (int)((Double)moveListIterator.getRelative(i, 14)).doubleValue();
                wiStatRecord._toCell = (int)((Double)moveListIterator.getRelative(i, 15)).doubleValue();
                wiStatRecord._toTier = (int)((Double)moveListIterator.getRelative(i, 16)).doubleValue();
            }
            catch (Exception inOtherE)
            {
                //ignore
            }

        }
        List<ExcelAgvMoveRecord> filteredList = new LinkedList<ExcelAgvMoveRecord>();
//loop over given range, fetch objects from readSimpleWIStats based on jobId

        int smallerNumberOfColumns = inRange.getNbrCols();
        int smallerNumberOfRows = inRange.getNbrRows();
        // Same layout rule as readWIStats, except that a multi-row range takes its ids from column
        // 1, matching this sheet's job id column. A single-row range still reads every column of
        // row 0.
        if(smallerNumberOfRows > 1)
        {
            for (int i = 1; i < smallerNumberOfRows; i++)
            {
                String currentJobId = (String) inRange.getRelative(i, 1);
                if(currentJobId == null)
                {
                    continue;
                }
                // Same first-match lookup: a duplicate id in the range repeats a record, and
                // unmatched ids are dropped.
                for(ExcelAgvMoveRecord wiStatRecord : wiStatsList )
                {
                    if(currentJobId.equals(wiStatRecord._jobID))
                    {
                        filteredList.add(wiStatRecord);
                        break;
                    }

                }
            }

        }else
        {
            for (int i = 0; i < smallerNumberOfColumns; i++)
            {
                String currentJobId = (String) inRange.getRelative(0, i);
                if(currentJobId == null)
                {
                    continue;
                }
                for(ExcelAgvMoveRecord wiStatRecord : wiStatsList )
                {
                    if(currentJobId.equals(wiStatRecord._jobID))
                    {
                        filteredList.add(wiStatRecord);
                        break;
                    }

                }
            }
        }


        return filteredList;
    }

//--------------------------------------------------------------------------
    /**
     * The caller is expected to have loaded a workbook onto the ExcelHandled instance already.
     *
     * @param inExcelHandler	ExcelHandler object for an open workbook
     * @param inSheetName		name of sheet that is expected to be the currently active sheet in the handler
     *
     * @return					A cell range iterator for the specified sheet, or appropriate exception.
     */
        public static CellRangeIterator createCellRangeIteratorFromSheet(@NotNull ExcelHandler inExcelHandler, @NotNull String inSheetName)
        {
            try
            {
                // The sheet must be activated first, because readSheet takes no sheet name and
                // reads the handler's active sheet. The handler stays on this sheet afterwards.
                inExcelHandler.activateSheet(inSheetName);
                return inExcelHandler.readSheet();
            }
            catch (BizViolation inBizViolation)
            {
                // Wrapped so callers get an unchecked IllegalArgumentException whose cause is the
                // BizViolation; the reader methods let it propagate.
                throw new IllegalArgumentException(inBizViolation);
            }
        }

    //--------------------------------------------------------------------------
        /**
         * The caller is expected to have loaded a workbook onto the ExcelHandled instance already.
         *
         * @param inExcelHandler	ExcelHandler object for an open workbook
         * @param inRangeName    the range to get
         * @param inSheetName			name of sheet that is expected to be the currently active sheet in the handler
         *
         */
        public static CellRangeIterator createCellRangeIterator(@NotNull ExcelHandler inExcelHandler,
                                                                 String inRangeName, String inSheetName)
        {
            try
            {
                // The range is looked up through the handler by its name alone.
                return inExcelHandler.readRange(inRangeName);
            }
            catch (BizViolation inBizViolation)
            {
                // Same wrapping as in createCellRangeIteratorFromSheet.
                throw new IllegalArgumentException(inBizViolation);
            }
        }

    //--------------------------------------------------------------------------
        /**
         * The caller is expected to have loaded a workbook onto the ExcelHandled instance already.
         *
         * @param inExcelHandler	ExcelHandler object for an open workbook
         * @param inAreaCoordinates	represents the top left cell "B3" and the bottom right cell "D8" of the range
         * @param inSheetName			name of sheet that is expected to be the currently active sheet in the handler
         * @return						an area iterator, or null if the area could not be read

         */
        public static CellRangeIterator createAreaIterator(@NotNull ExcelHandler inExcelHandler, String inAreaCoordinates,
                                                           String inSheetName)
        {
            // Splits text such as "B3:D8" into its two corner cells. StringTokenizer drops empty
            // tokens, so "B3:" gives one token and "B3:D8:E9" gives three, and the check below
            // rejects both.
            StringTokenizer tokenizer = new StringTokenizer(inAreaCoordinates, ":");
            if (tokenizer.countTokens() != 2)
            {
                throw new IllegalArgumentException("invalid range coordinates: " + inAreaCoordinates);
            }
            try
            {
                inExcelHandler.activateSheet(inSheetName);
                // Tokens are consumed in order, so the first is the top-left corner and the second
                // the bottom-right.
                return inExcelHandler.readArea(tokenizer.nextToken(), tokenizer.nextToken());
            }
            catch (BizViolation inBizViolation)
            {
                // Unlike createCellRangeIteratorFromSheet, a BizViolation here yields null instead
                // of an exception, so callers must check the result. Malformed coordinate text is
                // still rejected with IllegalArgumentException before the sheet is touched.
                return null;
            }
        }

    //--------------------------------------------------------------------------
        /**
         * @param inExcelHandler	ExcelHandler object for an open workbook
         * @param inTopLeftCell		coordinates for top-left cell, i.e. A2
         * @param inNbrRows			number of rows in range
         * @param inNbrCols			number of columns in range
         * @param inSheetName			name of sheet that is expected to be the currently active sheet in the handler

         */
        public static CellRangeIterator createAreaIterator(@NotNull ExcelHandler inExcelHandler, String inTopLeftCell, int inNbrRows, int inNbrCols, String inSheetName)
        {
            try
            {
                inExcelHandler.activateSheet(inSheetName);
                // CellReference parses the A1-style text into zero-based indices: "C5" gives row 4
                // and column 2, which readAreaBySize then combines with the given row and column
                // counts.
                CellReference cellReferenceTopLeft = new CellReference(inTopLeftCell);
                int rowTopLeft = cellReferenceTopLeft.getRow();
                int columnTopLeft = cellReferenceTopLeft.getCol();
                return inExcelHandler.readAreaBySize(rowTopLeft, columnTopLeft, inNbrRows, inNbrCols);
            }
            catch (BizViolation inBizViolation)
            {
                // Returns null on BizViolation, as the other area overload does.
                return null;
            }
        }

    //--------------------------------------------------------------------------
        /**
         * Read waypoint records from simple WI sheet.
         *
         * @param inExcelHandler	ExcelHandler object for an open workbook
         */
            public static Collection<String> readSimpleWaypoints(@NotNull ExcelHandler inExcelHandler)
            {
                // Walks the same "AGV WI" sheet with the same job-id test in column 1 as
                // readSimpleWIStats, but collects waypoint names instead of records.
                CellRangeIterator moveListIterator = createCellRangeIteratorFromSheet(inExcelHandler,"AGV WI");
                List<String> filteredList = new LinkedList<String>();
                String waypointName;
                String jobId;
                int numberOfRows = moveListIterator.getNbrRows();
                moveListIterator.getNbrCols();
                for (int i = 1; i < numberOfRows; i++)
                {

                    jobId = (String)moveListIterator.getRelative(i, 1);
                    //check for end of data or JobScheduling stuff.
                    if (jobId == null || jobId.isEmpty())
                    {
                        continue;
                    }
                    // Start waypoint (column 4) and end waypoint (column 5) are each added only if
                    // not already present, so every name appears once, in first-seen order: rows A
                    // to B and B to C give [A, B, C]. Each contains call is a linear scan of the
                    // list. An empty waypoint cell that reads as null is added at most once, since
                    // LinkedList.contains also matches null.
                    waypointName =  (String) moveListIterator.getRelative(i, 4);
                    if(!filteredList.contains(waypointName))
                    {
                        filteredList.add(waypointName);
                    }
                    waypointName = (String)moveListIterator.getRelative(i, 5);
                    if(!filteredList.contains(waypointName))
                    {
                        filteredList.add(waypointName);
                    }
                }
                return filteredList;
            }


}
