package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the game services' sample helper BaseGameUtils (game sign-in is not rebuilt): shows
 * the error of a sign-in result.
 */
public class BaseGameUtils {
    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            int errorDescription) {
        new AlertDialog.Builder(activity)
                .setMessage(errorDescription)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
