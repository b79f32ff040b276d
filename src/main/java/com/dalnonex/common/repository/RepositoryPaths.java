package com.dalnonex.common.repository;

/**
 * Helpers for repository object paths, which use "/" as the separator and "/" as the root.
 */
public final class RepositoryPaths {
    private RepositoryPaths() {
    }

    /** Joins a folder path and an object name with exactly one "/" between them. */
    public static String join(String path, String name) {
        if (path == null || path.length() == 0)
            path = "/";
        if (name == null || name.length() == 0)
            return path;
        return path.endsWith("/") ? path + name : path + "/" + name;
    }
}
