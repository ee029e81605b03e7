/*
 * Computes shortest distances over directed SimPath edges with a Dijkstra-style search: the
 * constructor groups paths by their source bin, and each search pushes candidate paths into a Heap
 * ordered by accumulated shortestPath, settling a bin the first time it is popped. Settled bins
 * are tracked through a VISITED attribute on the SimBin objects themselves, so searches must not
 * overlap. Results are new SimPath objects from the start bin to each reachable bin.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortestPath {

    public ShortestPath(Map<String, SimPath> inDirectPaths) {
        for (SimPath path : inDirectPaths.values()) {
            SimBin bin = path.getFrom();
            List<SimPath> paths = _binPaths.get(path.getFrom());
            if (paths == null) {
                paths = new ArrayList<>();
                _binPaths.put(bin, paths);
            }
            paths.add(path);
        }
    }

    public Map<String, SimPath> findShortPath() {
        Map<String, SimPath> distances = new HashMap<>();
        for (SimBin bin : _binPaths.keySet()) {
            distances.putAll(findShortPath(bin));
        }
        return distances;
    }

    /**
     * inFrom must have outgoing paths, because its adjacency list is iterated without a null
     * check.
     */
    public Map<String, SimPath> findShortPath(SimBin inFrom) {
        // Clears the VISITED flags left by an earlier call, also on bins that paths only lead to.
        for (SimBin bin : _binPaths.keySet()) {
            bin.setAttribute(VISITED, false);
            for (SimPath path : _binPaths.get(bin)) {
                path.getTo().setAttribute(VISITED, false);
            }
        }

        Comparator<SimPath> myComp = new Comparator<SimPath>() {
            @Override
            public int compare(SimPath inPath1, SimPath inPath2) {
                return inPath1.getShortestPath() == inPath2.getShortestPath() ? 0
                    : inPath1.getShortestPath() < inPath2.getShortestPath() ? -1 : 1;
            }
        };
        Heap<SimPath> myHeap = new Heap<>(myComp);
        // Marking the start first keeps paths that lead back to it from producing a result entry.
        inFrom.setAttribute(VISITED, true);
        for (SimPath path : _binPaths.get(inFrom)) {
            path.setShortestPath(path.getDistance());
            myHeap.insert(path);
        }

        Map<String, SimPath> distances = new HashMap<>();
        SimPath closestPath = myHeap.getRoot();
        while (closestPath != null) {
            // A bin can be queued by several paths, and the later, longer entries are skipped
            // here. Example: with A to B 5, A to C 2 and C to B 1, the search settles C at 2, then
            // B at 3 through C, and discards the A to B entry at 5.
            if (Boolean.TRUE.equals(closestPath.getTo().getAttribute(VISITED))) {
                closestPath = myHeap.getRoot();
                continue;
            }

            long lowestScore = closestPath.getShortestPath();
            SimBin toSimBin = closestPath.getTo();
            toSimBin.setAttribute(VISITED, true);
            SimPath newPath = new SimPath(inFrom, toSimBin, lowestScore);
            distances.put(newPath.getId(), newPath);

            List<SimPath> simPaths = _binPaths.get(toSimBin);
            if (simPaths != null) {
                for (SimPath path : simPaths) {
                    path.setShortestPath(lowestScore + path.getDistance());
                    myHeap.insert(path);
                }
            }
            closestPath = myHeap.getRoot();
        }
        return distances;
    }

    private Map<SimBin, List<SimPath>> _binPaths = new HashMap<>();
    private static final String VISITED = "VISITED";
    private static final String PATH = "PATH";
}
