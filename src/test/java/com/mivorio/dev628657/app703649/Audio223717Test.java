/*
 * Runs the shared screen tests on Audio223717 with its jazz names and manager status.
 */
package com.mivorio.dev628657.app703649;

public class Audio223717Test extends AudioScreenTest<Audio223717> {
    public Audio223717Test() {
        super(Audio223717.class, "jazz", "Jazz", "Jazz Corner", Audio223717_PlaylistManager::getStatus);
    }
}
