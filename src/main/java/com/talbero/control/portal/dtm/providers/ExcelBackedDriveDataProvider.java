/*
 * Serves integer distances between waypoints that are read from a spreadsheet.
 * resetFileAndWaypointNamePattern clears all state, stores the file and name pattern, and calls
 * readFile. readFile fills a distance table from the "Yard path matrix" sheet, keyed by two
 * zero-padded names, and then loads time-ordered dynamic waypoint mappings from named ranges.
 * getDriveData converts both waypoints to this provider's coordinate system, resolves unregistered
 * ones through the dynamic mapping at the given time, and returns the table entry for the pair.
 * readFile must have run before getDriveData, because the distance table is only created there.
 */
package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.batik.dom.util.HashTable;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExcelBackedDriveDataProvider implements IDriveDataProvider
{
	public static final String BEAN_ID = "excelBackedDriveDataProvider";

	private static final Logger LOGGER = Logger.getLogger(ExcelBackedDriveDataProvider.class);

	protected File _file;
	private ExcelHandler _excelHandler;
	/**
	 * Static waypoints keyed by getNameKey() of the ExcelBackedAhtWaypoint built in
	 * createWaypoint; getDriveData treats any name missing here as dynamic.
	 */
	protected Map<String, IAhtWaypoint> _registeredWaypoints = new HashMap<String, IAhtWaypoint>();
	protected Map<String, IAhtWaypoint> _registeredDynamicWaypoints = new HashMap<String, IAhtWaypoint>();
	/**
	 * Maps a dynamic waypoint's raw name to its transition times, each mapped to the actual
	 * waypoint name valid from that time on; the value "N/A" marks a period with no valid
	 * location.
	 */
	protected Map<String, TreeMap<Date, String>> _dynamicWaypointMap = new HashMap<>();

	/**
	 * Stays null until loadWaypoints runs, so a lookup before readFile fails.
	 */
	private HashTable _distanceTable;
	/**
	 * Length of the longest header name, used as the pad width so that keys built at load time and
	 * at lookup time match.
	 */
	private int _keySize = 0;
	private int _agvLadenVelocity = 1;
	private int _agvUnladenVelocity = 1;
	private String _waypointNamePattern;

	/**
	 * Resets all loaded state and reloads the waypoints from the given file.
	 *
	 * @param inFile                	A file object.
	 * @param inWaypointNamePattern		Regex pattern for extracting waypoint names from X/Y location name.
	 */
	public void resetFileAndWaypointNamePattern(File inFile, String inWaypointNamePattern)
	{
		// New maps and a zero key size keep waypoints from a previously loaded file from
		// surviving; readFile then replaces the distance table.
		_registeredWaypoints = new HashMap<String, IAhtWaypoint>();
		_registeredDynamicWaypoints = new HashMap<String, IAhtWaypoint>();
		_dynamicWaypointMap = new HashMap<>();
		_keySize = 0;
		_agvLadenVelocity = 1;
		_agvUnladenVelocity = 1;
		_file = inFile;
		_waypointNamePattern = inWaypointNamePattern;
		// A BizViolation while reading reaches the caller as a BizFailure.
		try
		{
			readFile();
		}
		catch (BizViolation inBizViolation)
		{
			throw BizFailure.wrap(inBizViolation);
		}
	}

	private String getHashTableKey(String inWaypointName1, String inWaypointName2, int inKeySize)
	{
		// Fixed-width padding keeps pairs apart: with width 2, ("1","12") gives "0112" and
		// ("11","2") gives "1102", which would both be "112" unpadded; leftPad does not shorten a
		// name longer than the width.
		return StringUtils.leftPad(inWaypointName1, inKeySize, "0") + StringUtils.leftPad(inWaypointName2, inKeySize, "0");
	}

	/**
	 * Returns the same String object when the name has no dynamic mapping, and getDriveData relies
	 * on that. Otherwise floorEntry picks the latest transition at or before the time: with
	 * 08:00→"12" and 10:00→"N/A", 09:30 yields "12", 10:15 throws for "N/A", and 07:00 throws
	 * because no entry exists.
	 */
	public String mapDynamicWaypointToActual(String inWaypointName, Date inTimeAtWaypoint) throws BizViolation {
		String waypointName;
		TreeMap<Date, String> wpMap = _dynamicWaypointMap.get(inWaypointName);
		// If this is not a dynamic POW, just return the waypoint name given
		if (wpMap == null)
			return inWaypointName;
		Map.Entry<Date, String> e = wpMap.floorEntry(inTimeAtWaypoint);
		if (e == null) {
			throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
					new Object[]{new String("Drive time manager: Dynamic waypoint not found for given time")});
		}
		if (e.getValue().equals("N/A")) {
			throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
					new Object[]{new String("Drive time manager: Dynamic waypoint has no valid location at given time")});
		}
		waypointName = e.getValue();
		return waypointName;
	}

	@Override
	public double getDriveData(IAhtWaypoint inWpOrig,
	                             IAhtWaypoint inWpDest,
	                             CheJobStepStateEnum inJobStepState,
	                             Date inTimeAtOrig,
				     			 Date inTimeAtDest) throws BizViolation
	{
		int distance = 0;
		String dynWpName;

		// Convert input waypoint to coordinate system
		IAhtWaypoint wpOrig = inWpOrig.convertToCoordSystem(this);
		IAhtWaypoint wpDest = inWpDest.convertToCoordSystem(this);

		if (wpOrig == null)
		{
			throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
			                          new Object[]{new String("Drive time manager: Origin waypoint "
			                                                  + inWpOrig.getNameKey() +
			                                                  " not found in data provider")});
		}
		if (wpDest == null)
		{
			throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
			                          new Object[]{new String("Drive time manager: Destination waypoint " +
			                                                  inWpDest.getNameKey() +
			                                                  " not found in data provider")});
		}

		String origName = wpOrig.getNameKey();
		String destName = wpDest.getNameKey();

		// The reference comparison detects the unchanged String returned for a name with no
		// dynamic mapping, so a name that is neither registered nor dynamic is rejected instead of
		// being looked up as-is.
		if (_registeredWaypoints.get(wpOrig.getNameKey()) == null )
		{
			dynWpName = mapDynamicWaypointToActual(origName, inTimeAtOrig);
			if (dynWpName == origName) {
				throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
						new Object[]{new String("Drive time manager: Origin waypoint not found in data provider")});
			}
			origName = dynWpName;
		}
		if (_registeredWaypoints.get(wpDest.getNameKey()) == null)
		{
			dynWpName = mapDynamicWaypointToActual(destName, inTimeAtDest);
			if (dynWpName == destName) {
				throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
						new Object[]{new String("Drive time manager: Destination waypoint not found in data provider")});
			}
			destName = dynWpName;
		}

		// The key uses the resolved actual names and the same _keySize as loadWaypoints.
		String hashKey = getHashTableKey(origName, destName, _keySize);
		Object tableEntry = _distanceTable.get(hashKey);

		// Look up the distance between the two waypoints
		if (tableEntry != null)
		{
			// Values are stored as autoboxed Integer in loadWaypoints.
			distance = ((Number) tableEntry).intValue();
		}
		else
		{
			throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
			                          new Object[]{new String("Drive time manager: Entry not found in data provider: "
			                                                  + hashKey)});
		}
		return distance;
	}

	@Override
	public void invalidate(@NotNull Collection<IAhtWaypoint> inAgvWaypoints) {

	}

	@Override
	public void invalidate(@NotNull Serializable inYardKey, boolean inWaitForRebuild) {

	}

	public void loadDistanceMatrixForSelectedWaypoints(Collection<IAhtWaypoint> inWpList)  throws BizViolation
	{

	}

	public void loadDistanceMatrixForAllWaypoints() throws BizViolation
	{

	}

	public void readFile() throws BizViolation
	{
		// loadWaypoints must run first because it activates the matrix sheet; the dynamic mappings
		// are read from named ranges afterwards.
		_excelHandler = ExcelHandler.open(_file.getPath());
		loadWaypoints();
		loadDynamicWaypoints();
	}

	protected void loadWaypoints() throws BizViolation
	{
		// Build registered waypoints
		_excelHandler.activateSheet("Yard path matrix");
		// Header names are read from row 0, starting at column 1 and moving right until the first
		// null cell; empty-string cells are skipped without ending the scan.
		int col = 1;
		int row = 0;
		Object value;

		do {
			value = _excelHandler.readCell(row, col);
			if (value == null) {
				// Probably reached end of headers
			} else {
				String wpName = value.toString();
				if (!wpName.isEmpty()) {
					// A numeric cell reads as a Double, so 12 becomes "12.0" and is trimmed back
					// to "12".
					if (wpName.endsWith(".0")) {
						wpName = wpName.substring(0, wpName.length()-2);
					}
					createWaypoint(wpName);
					_keySize = Math.max(_keySize, wpName.length());
				}
			}
			col++;
		} while (value != null);

		// The matrix is taken as square: rows 1..n and columns 1..n, where n is the number of
		// distinct registered name keys.
		int numWaypoints = _registeredWaypoints.size();
		_distanceTable = new HashTable(numWaypoints * numWaypoints);

		for (int r=1; r<(_registeredWaypoints.size()+1); r++) {
			String rowName;
			String colName;

			// Row names come from column 0, and intValue turns 12.0 into "12", so they match the
			// trimmed header names.
			value = _excelHandler.readCell(r, 0);
			if (value instanceof Number) {
				rowName = String.valueOf(((Number)value).intValue());
			} else {
				rowName = value.toString();
			}

			int distance = 0;

			for (int c=1; c<(_registeredWaypoints.size()+1); c++) {
				value = _excelHandler.readCell(0, c);
				if (value instanceof Number) {
					colName = String.valueOf(((Number)value).intValue());
				} else {
					colName = value.toString();
				}
				String hashKey = getHashTableKey(rowName, colName, _keySize);
				value = _excelHandler.readCell(r, c);
				// Numbers are truncated by intValue, strings are parsed (a non-numeric string
				// throws NumberFormatException), and an empty cell aborts the load.
				if (value instanceof Number) {
					distance = ((Number)value).intValue();
				} else if (value instanceof  String) {
					distance = Integer.parseInt((String)value);
				} else if (value == null){
					throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null,
							new Object[]{new String("Row and Cell have no value")});
				}
				_distanceTable.put(hashKey, distance);
			}
		}
	}

	protected void loadDynamicWaypoints() throws BizViolation {
		CellRangeIterator berthIter, powIter, timeIter;
		Date transTime;
		String wpName, dynWPName;

		// Row i of DynamicPOWberthings belongs to the i-th name in QuayPOWList, and column j to
		// the j-th time in POWTransitionTimes.
		berthIter = _excelHandler.readRange("DynamicPOWberthings");
		powIter = _excelHandler.readRange("QuayPOWList");
		// For each waypoint, we need to do the following:
		// (1) get name
		// (2) create dynamic POW
		// (3) add berthings and times to TreeMap
		while(powIter.hasNext()) {
			dynWPName = powIter.nextString();
			createDynamicWaypoint(dynWPName);
			// The times range is read again for each POW, so every POW walks the same list of
			// transition times, while berthIter moves one cell per time.
			timeIter = _excelHandler.readRange("POWTransitionTimes");
			while (timeIter.hasNext()) {
				transTime = timeIter.nextDate();
				wpName = berthIter.nextString();
				if (wpName.endsWith(".0")) {
					wpName = wpName.substring(0, wpName.length()-2);
				}
				// The lookup uses the raw dynWPName, the same key createDynamicWaypoint just
				// stored.
				_dynamicWaypointMap.get(dynWPName).put(transTime, wpName);
			}
			// Move on to next row in berthing sheet
			berthIter.endOfRow();
		}
	}

	protected void createWaypoint(String inWPName)
	{
		// Since we are reading values from an excel file here, we will use an index of list +1 as PK
		int index = _registeredWaypoints.size() + 1;
		Integer primaryKey = index;

		IAhtWaypoint myWaypoint = new ExcelBackedAhtWaypoint(primaryKey,
		                                                     inWPName,
		                                                     _waypointNamePattern);
		_registeredWaypoints.put(myWaypoint.getNameKey(), myWaypoint);
	}

	protected void createDynamicWaypoint(String inName)
	{
		int index = _registeredDynamicWaypoints.size() + 1;
		Integer primaryKey = index;

		IAhtWaypoint myWaypoint = new ExcelBackedAhtWaypoint(primaryKey,
				inName,
				_waypointNamePattern);
		_registeredDynamicWaypoints.put(myWaypoint.getNameKey(), myWaypoint);

		// Each call starts an empty TreeMap under the raw name, replacing any earlier one with
		// that name.
		_dynamicWaypointMap.put(inName, new TreeMap<Date, String> ());
	}

	@Override
	public IAhtWaypoint getWaypoint(String inWPName)
	{
		if (inWPName == null)
		{
			return null;
		}
		// Look up a registered waypoint first, then fall back to dynamic waypoints
		IAhtWaypoint waypoint = _registeredWaypoints.get(inWPName);
		if (waypoint == null)
		{
			waypoint = _registeredDynamicWaypoints.get(inWPName);
		}
		return waypoint;
	}

}
