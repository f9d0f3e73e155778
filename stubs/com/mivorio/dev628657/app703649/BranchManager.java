package com.mivorio.dev628657.app703649;

/**
 * Stand-in for the deep-link service: it is not rebuilt here, so no link is resolved.
 */
public final class BranchManager {
    public static class Holder {
        public static final BranchManager INSTANCE = new BranchManager();
    }
}
