/*
 * Settings screen for the podcast player, read back through getPlayerType.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast screens' preferences: whether episodes are streamed or downloaded first.
 */
public class PodcastPreferences extends PreferenceActivity {
    private static final String KEY_PLAYER_TYPE = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayerType getPlayerType(Context context) {
        // Defaults to STREAM when nothing is stored. The stored string must be the name of a
        // PlayerType constant, or valueOf throws.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
