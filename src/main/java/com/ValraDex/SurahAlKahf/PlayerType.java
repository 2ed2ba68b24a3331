/*
 * Names the two ways an episode can be played: streamed, or downloaded first.
 */
package com.ValraDex.SurahAlKahf;

/**
 * How a podcast episode is played: streamed, or downloaded into the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
