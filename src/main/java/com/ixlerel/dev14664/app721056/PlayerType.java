/*
 * Declares a single mode, STREAM; no other handling can be chosen.
 */
package com.ixlerel.dev14664.app721056;

/**
 * How the player handles remote tracks.
 */
public enum PlayerType {
    STREAM
}
