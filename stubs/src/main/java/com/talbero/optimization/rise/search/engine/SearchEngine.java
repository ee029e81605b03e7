package com.talbero.optimization.rise.search.engine;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.nio.file.Path;

/** Stand-in for the optimisation library's search engine (runs one kind of search). */
public interface SearchEngine {

    /** The key of the directory a search writes its files to. */
    TypedKey<Path> SEARCH_ENGINE_DIR = TypedKey.create("searchEngineDir", Path.class);

    /** @return the result of running the command in a child of the context */
    SearchResult run(SearchCommand inCommand, AppContext inContext);
}
