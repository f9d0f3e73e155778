/*
 * Runs the shared screen tests on Audio223718 with its chill names and manager status.
 */
package com.mivorio.dev628657.app703649;

public class Audio223718Test extends AudioScreenTest<Audio223718> {
    public Audio223718Test() {
        super(Audio223718.class, "chill", "Chill", "Chill Out", Audio223718_PlaylistManager::getStatus);
    }
}
