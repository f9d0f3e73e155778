package com.mivorio.dev628657.app703649;

/**
 * How the player takes web audio: streamed as it plays.
 */
public enum StreamMode {
    STREAM
}
