package com.talbero.control.util.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects relative file paths from an optional glob expression and an optional manifest file,
 * both resolved against the effective base path.
 */
public class PathCollector {

    //########################################################################
    //# Configuration
    public void setInputFileManifestPath( @Nullable Path inInputFileManifestPath ) {
        LOGGER.debug( String.format( "inputFileManifestPath(%s)", inInputFileManifestPath ) );
        _inputFileManifestPath = inInputFileManifestPath;
    }

    /**
     * Sets the optional input glob expression used to load document files in {@link #collect(Collection)}. The glob
     * expression is interpreted relative to the effective base path.  Note that this is expected to be a <em>relative</em> glob
     * expression.  Paths to files specified in a glob expression are collected from the directory-based filesystem
     * as determined by {@link #getEffectiveBasePath()}.
     *
     * @param inInputGlobExpression the optional input glob expression used to load file paths in {@link #collect(Collection)}
     * @throws IllegalArgumentException if {@code inInputGlobExpression} appears to be absolute
     * @see #collect(Collection)
     * @see #getEffectiveBasePath()
     */
    public void setInputGlobExpression( @Nullable String inInputGlobExpression ) {
        // The check runs before the assignment, so a rejected expression leaves the previous value
        // in place. Null is accepted and means no glob.
        Preconditions.checkArgument( isValidRelativeGlobExpression( inInputGlobExpression ), "invalid relative glob expression(%s)", inInputGlobExpression );
        LOGGER.debug( String.format( "inputGlobExpression(%s)", inInputGlobExpression ) );
        _inputGlobExpression = inInputGlobExpression;
    }

    /**
     * Sets the optional base path that is against paths, including glob expressions, are resolved.  If the glob expression is
     * relative, the base path setting here represents the parent directory of the glob expression.
     *
     * @param inBasePath the optional base path that is against paths, including glob expressions, are resolved
     * @see #setInputGlobExpression(String)
     */
    public void setBasePath( @Nullable Path inBasePath ) {
        LOGGER.debug( String.format( "basePath(%s)", inBasePath ) );
        _basePath = inBasePath;
    }


    /**
     * Returns null when no manifest has been set.
     */
    public Path getInputFileManifestPath() {
        return _inputFileManifestPath;
    }

    /**
     * Returns the glob expression, if configured - otherwise, returns {@code null} if unspecified.
     *
     * @return the glob expression, if configured; otherwise, returns {@code null} if unspecified
     * @see #setInputGlobExpression(String)
     * @see #setBasePath(Path)
     */
    @Nullable
    public String getInputGlobExpression() {
        return _inputGlobExpression;
    }


    /**
     * Returns the base path setting here represents the parent directory of the glob expression.
     *
     * @return the base path setting here represents the parent directory of the glob expression
     * @see #setInputGlobExpression(String)
     * @see #setBasePath(Path)
     */
    @Nullable
    public Path getBasePath() {
        return _basePath;
    }

    @NotNull
    public Path getEffectiveBasePath() {
        // An unset base path falls back to ".", so resolution follows the process working
        // directory.
        return _basePath != null ? _basePath : DEFAULT_BASE_PATH;
    }


    //########################################################################
    //# API
    public void collect( @NotNull final Collection<Path> inOutPathCollection ) throws IOException {
        // Glob matches are appended first and manifest entries after them. Both go into the
        // caller's collection, which is never cleared here.
        FileGlobResolver.loadRelativeFilesystemGlobPaths( inOutPathCollection, false, getEffectiveBasePath(), Integer.MAX_VALUE, _inputGlobExpression );
        loadPathsFromManifest( inOutPathCollection );
    }


    //########################################################################
    //# Implementation
    private static boolean isValidRelativeGlobExpression( @Nullable String inInputGlobExpressionToUse ) {
        if ( inInputGlobExpressionToUse == null ) {
            return true;
        }
        return !inInputGlobExpressionToUse.startsWith( "/" ) && !inInputGlobExpressionToUse.startsWith( "\\" ) && !inInputGlobExpressionToUse.contains( ":" );
    }

    private void loadPathsFromManifest( @NotNull final Collection<Path> inOutPaths ) throws IOException {
        if ( _inputFileManifestPath == null ) {
            return;
        }

        // Manifest and its entries are resolved relative to the effective base path.
        final Path effectiveBasePath = getEffectiveBasePath();
        // Path.resolve returns an absolute manifest path unchanged. A relative one is taken as
        // being under the base path.
        final Path resolvedInputFileManifestPath = effectiveBasePath.resolve( _inputFileManifestPath );
        // Reads the whole file with the platform default charset, one entry per line. A missing
        // file throws IOException after any glob paths have already been added.
        final List<String> manifestEntries = Files.readAllLines( resolvedInputFileManifestPath, Charset.defaultCharset() );
        for ( String manifestEntry : manifestEntries ) {
            final Path resolvedManifestEntryPath = effectiveBasePath.resolve( Paths.get( manifestEntry ) );
            // Resolving and then relativizing makes every entry relative to the base. For example,
            // base "/data" with entry "/data/logs/a.log" gives "logs/a.log", and "/other/b.log"
            // gives "../other/b.log". A blank line becomes an empty path.
            inOutPaths.add( effectiveBasePath.relativize( resolvedManifestEntryPath ) );
        }
    }


    //########################################################################
    //# Data Members
    private static final Logger LOGGER = Logger.getLogger( PathCollector.class );

    private static final Path DEFAULT_BASE_PATH = Paths.get( "." );

    private Path _inputFileManifestPath;
    private String _inputGlobExpression;
    private Path _basePath;
}
