/*
 * Static helpers that walk a folder tree with Files.walkFileTree and keep each folder or file
 * whose path, made relative to the base folder, matches a glob PathMatcher. Both resolve methods
 * create a new list and hand it to loadRelativeFilesystemGlobPaths. That method walks the tree for
 * one glob, sorts that glob's matches and appends them. The logger level can be changed at run
 * time to trace single matches.
 */
package com.talbero.control.util.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves glob expressions (as of {@link java.nio.file.FileSystem#getPathMatcher(String)} with the "glob"
 * syntax) against a base folder of the filesystem. The expressions are relative to the base folder, and the paths
 * found are given relative to it, sorted.
 */
public final class FileGlobResolver {

    /**
     * Only static members are used, so no instance is created.
     */
    private FileGlobResolver() {
    }

    /**
     * Sets the level of this class's logger.
     *
     * @param inLevel the new level
     */
    public static void setLogLevel(@Nullable final Level inLevel) {
        // In log4j, a null level makes the logger inherit its parent's level.
        LOGGER.setLevel(inLevel);
    }

    /**
     * Resolves the globs against the base folder and all folders below it, following no links.
     *
     * @param inBasePath the base folder
     * @param inGlobExpressions relative glob expressions
     * @return the matching paths, relative to the base folder, sorted
     * @throws IOException if the folders cannot be read
     */
    @NotNull
    public static List<Path> resolveRelativeFilesystemGlobPaths(@NotNull final Path inBasePath, @NotNull final String... inGlobExpressions)
            throws IOException {
        // Each glob is resolved and sorted on its own, and the results are appended in argument
        // order. The whole list is therefore sorted only within each glob's part, and a path
        // matched by two globs appears twice. For example, globs "*.log" and "a*" over a base
        // folder holding a.log give a.log twice.
        final List<Path> paths = new ArrayList<>();
        for (String globExpression : inGlobExpressions) {
            // A depth of Integer.MAX_VALUE lets the walk descend through every folder level.
            loadRelativeFilesystemGlobPaths(paths, false, inBasePath, Integer.MAX_VALUE, globExpression);
        }
        return paths;
    }

    /**
     * Resolves the glob against the base folder down to the given depth.
     *
     * @param inBasePath the base folder
     * @param inFollowLinks whether symbolic links are followed
     * @param inMaxDepth the number of folder levels searched; 1 for the base folder's own entries only
     * @param inGlobExpression relative glob expression
     * @return the matching paths, relative to the base folder, sorted
     * @throws IOException if the folders cannot be read
     */
    @NotNull
    public static List<Path> resolveRelativeFilesystemGlobPaths(@NotNull final Path inBasePath, final boolean inFollowLinks,
                                                                final int inMaxDepth, @Nullable final String inGlobExpression)
            throws IOException {
        final List<Path> paths = new ArrayList<>();
        loadRelativeFilesystemGlobPaths(paths, inFollowLinks, inBasePath, inMaxDepth, inGlobExpression);
        return paths;
    }

    /**
     * Adds the paths that match the glob to the collection, relative to the base folder and sorted. A null glob
     * adds nothing.
     *
     * @param inOutPaths the collection the paths are added to
     * @param inFollowLinks whether symbolic links are followed
     * @param inBasePath the base folder
     * @param inMaxDepth the number of folder levels searched; 1 for the base folder's own entries only
     * @param inGlobExpression relative glob expression
     * @throws IOException if the folders cannot be read
     */
    public static void loadRelativeFilesystemGlobPaths(@NotNull final Collection<Path> inOutPaths, final boolean inFollowLinks,
                                                       @NotNull final Path inBasePath, final int inMaxDepth,
                                                       @Nullable final String inGlobExpression)
            throws IOException {
        if (inGlobExpression == null) {
            return;
        }
        final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:" + inGlobExpression);
        final List<Path> matchingPaths = new ArrayList<>();
        // Without FOLLOW_LINKS, a symbolic link to a folder is reported as a file and is not
        // entered.
        final Set<FileVisitOption> options = inFollowLinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class);
        LOGGER.debug(String.format("resolving glob(%s) at(%s) depth(%s)", inGlobExpression, inBasePath, inMaxDepth));
        // Folders at the depth limit reach visitFile instead of preVisitDirectory. Both callbacks
        // call addIfMatching, so such folders are still matched. A depth of 0 visits only the base
        // folder, which is then skipped.
        Files.walkFileTree(inBasePath, options, inMaxDepth, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path inDirectory, final BasicFileAttributes inAttributes) {
                addIfMatching(inDirectory);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path inFile, final BasicFileAttributes inAttributes) {
                addIfMatching(inFile);
                return FileVisitResult.CONTINUE;
            }

            private void addIfMatching(final Path inPath) {
                final Path relativePath = inBasePath.relativize(inPath);
                // The base folder relativizes to an empty path. Skipping it keeps the base folder
                // itself out of the results.
                if (relativePath.toString().isEmpty()) {
                    return;
                }
                if (pathMatcher.matches(relativePath)) {
                    LOGGER.trace(String.format("matched(%s)", relativePath));
                    matchingPaths.add(relativePath);
                }
            }
        });
        // Sorting happens before appending, so entries already in the collection keep their place
        // ahead of this glob's matches.
        Collections.sort(matchingPaths);
        inOutPaths.addAll(matchingPaths);
    }

    private static final Logger LOGGER = Logger.getLogger(FileGlobResolver.class);
}
