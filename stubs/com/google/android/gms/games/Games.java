/*
 * Stand-in for Google Play Games, a sign-in service that is not rebuilt: an unlock is logged, and
 * the achievements screen is an intent for Play Games' own activity.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /**
     * This does nothing, while Play Games shows its popups over the given view.
     */
    public static void setViewForPopups(GoogleApiClient apiClient, View gamesContentView) {
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient apiClient, String id) {
            Log.i("Games", "Achievement unlocked: " + id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient apiClient) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
