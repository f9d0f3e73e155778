/*
 * Runs the shared screen tests on Audio223714 with its morning names and manager status.
 */
package com.mivorio.dev628657.app703649;

public class Audio223714Test extends AudioScreenTest<Audio223714> {
    public Audio223714Test() {
        super(Audio223714.class, "morning", "Morning", "Morning Mix", Audio223714_PlaylistManager::getStatus);
    }
}
