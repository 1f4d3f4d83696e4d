package com.garlevex.fulltudj.viralmo;

/**
 * How the audio is played; STREAM (ordinal 0) is the PLAYER_TYPE extra's 0.
 */
public enum PlayerType {
    STREAM
}
