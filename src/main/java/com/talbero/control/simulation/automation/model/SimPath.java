/*
 * A directed edge from one bin to another, carrying a distance and a separate shortest-path value.
 * Its id has the form "from->to", built by buildPathId.
 */
package com.talbero.control.simulation.automation.model;

public class SimPath extends SimObject {
	public SimPath(SimBin inFromLocation, SimBin inToLocation, long inDistance) {
		super(buildPathId(inFromLocation, inToLocation));
		_from = inFromLocation;
		_to = inToLocation;
		_distance = inDistance;
		// The shortest-path value starts at 0 whatever the distance is, and only setShortestPath
		// changes it.
		_shortestPath = 0;
	}

	public static String buildPathId(SimBin inFromBin, SimBin inToBin) {
		return inFromBin.getId() + DELIM + inToBin.getId();
	}

	/**
	 * This string overload produces the same form as the bin overload, so ids built from bin ids
	 * match path ids; for example, "A" and "B" give "A->B".
	 */
	public static String buildPathId(String inFrom, String inTo) {
		return inFrom + DELIM + inTo;
	}

	public SimBin getFrom() {
		return _from;
	}

	public SimBin getTo() {
		return _to;
	}

	public long getDistance() {
		return _distance;
	}

	public void setDistance(long inDistance) {
		_distance = inDistance;
	}

	public long getShortestPath() {
		return _shortestPath;
	}

	public void setShortestPath(long inShortestPath) {
		_shortestPath = inShortestPath;
	}

	private SimBin _from;
	private SimBin _to;
	private long _distance;
	private long _shortestPath;

	public static final long HUGE_DISTANCE = 100000000;

	private static final String DELIM = "->";
}
