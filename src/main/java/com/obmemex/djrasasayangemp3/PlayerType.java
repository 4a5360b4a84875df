package com.obmemex.djrasasayangemp3;

/** How tracks are played; the PLAYER_TYPE extra 0 is STREAM. */
public enum PlayerType {
    STREAM
}
