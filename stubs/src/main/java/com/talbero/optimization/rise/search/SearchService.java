package com.talbero.optimization.rise.search;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.engine.HeuristicSearchEngine;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.engine.SearchEngine;
import com.talbero.optimization.rise.search.engine.TabuSearchEngine;
import com.talbero.optimization.rise.search.future.BasicSearchFuture;
import com.talbero.optimization.rise.search.future.SearchFuture;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the optimisation library's search service: runs a search command, by its search name, on a thread of its own. */
public class SearchService {

    private final AppContext _context;
    private final Map<String, SearchEngine> _engines = new HashMap<>();

    /**
     * @param inContext the shell's context, the parent of each search's context
     */
    public SearchService(final AppContext inContext) {
        _context = inContext;
        _engines.put("tabu search", new TabuSearchEngine());
        _engines.put("heuristic search", new HeuristicSearchEngine());
    }

    /** @return the future of the search the command asks for; fails on an unknown search name */
    public SearchFuture execute(final SearchCommand inCommand) {
        SearchEngine engine = _engines.get(inCommand.getSearchName());
        if (engine == null) {
            throw new IllegalArgumentException("unknown search: " + inCommand.getSearchName());
        }
        BasicSearchFuture future = new BasicSearchFuture(() -> engine.run(inCommand, _context));
        Thread thread = new Thread(future, "rise-search");
        thread.setDaemon(true);
        thread.start();
        return future;
    }
}
