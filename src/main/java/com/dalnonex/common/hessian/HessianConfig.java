package com.dalnonex.common.hessian;

/**
 * Process-wide Hessian settings. While tag caching is on, the repository client speaks Hessian 2,
 * where a class definition is sent once per message and later instances refer to it by tag;
 * otherwise it speaks Hessian 1.
 */
public final class HessianConfig {
    private static volatile boolean tagCaching;

    private HessianConfig() {
    }

    public static void enableTagCaching(boolean enabled) {
        tagCaching = enabled;
    }

    public static boolean isTagCachingEnabled() {
        return tagCaching;
    }
}
