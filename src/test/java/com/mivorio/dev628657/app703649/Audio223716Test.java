/*
 * Runs the shared screen tests on Audio223716 with its talk names and manager status.
 */
package com.mivorio.dev628657.app703649;

public class Audio223716Test extends AudioScreenTest<Audio223716> {
    public Audio223716Test() {
        super(Audio223716.class, "talk", "Talk", "Talk Radio", Audio223716_PlaylistManager::getStatus);
    }
}
