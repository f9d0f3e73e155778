/*
 * Runs the shared screen tests on Audio223715 with its evening names and manager status.
 */
package com.mivorio.dev628657.app703649;

public class Audio223715Test extends AudioScreenTest<Audio223715> {
    public Audio223715Test() {
        super(Audio223715.class, "evening", "Evening", "Evening Mix", Audio223715_PlaylistManager::getStatus);
    }
}
