package com.jalsaro.dzikirpagipetangoffline;

/**
 * How audio is played: streamed from its source as it plays.
 */
public enum PlayerType {
    STREAM
}
