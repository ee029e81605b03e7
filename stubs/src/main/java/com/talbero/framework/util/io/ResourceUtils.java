package com.talbero.framework.util.io;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/** Stand-in for the host platform's resource loading: only what this module calls. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** @return the resource at the path on the class path, or else the file at the path, or null when neither exists */
    public static Resource loadResource(final String inPath) {
        Resource resource = new ClassPathResource(inPath.startsWith("/") ? inPath.substring(1) : inPath);
        if (resource.exists()) {
            return resource;
        }
        resource = new FileSystemResource(inPath);
        return resource.exists() ? resource : null;
    }
}
