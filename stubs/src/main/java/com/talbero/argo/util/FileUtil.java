package com.talbero.argo.util;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's file helpers: only what this module calls. */
public class FileUtil {
    private FileUtil() {
    }

    /** The absolute path of the build's output folder (target, under the working directory). */
    @NotNull
    public static String getBuildFolderPath() {
        return new File("target").getAbsolutePath();
    }
}
