package app.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.eldaza.android.stringr.R;

import app.logs.StringrLogger;

/**
 * Asks the user to rate the app in the store. init counts the times the prompt was due since the
 * first one; show asks once the market action's days and count are reached, unless the user has
 * rated or declined for good. Rating opens the store page (the market URL) as a plain intent.
 */
public final class RatingPrompt {
    private static final String PREFERENCES = "ratingPrompt";
    private static MarketAction marketAction = new MarketAction(0, 0);

    private RatingPrompt() {
    }

    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        preferences.edit()
                .putLong("firstDue", preferences.getLong("firstDue", System.currentTimeMillis()))
                .putInt("timesDue", preferences.getInt("timesDue", 0) + 1)
                .apply();
    }

    public static void setMarketAction(MarketAction action) {
        marketAction = action;
    }

    public static void show(Context context) {
        SharedPreferences preferences = preferences(context);
        long days = (System.currentTimeMillis() - preferences.getLong("firstDue", System.currentTimeMillis())) / 86400000L;
        if (preferences.getBoolean("done", false) || days < marketAction.days || preferences.getInt("timesDue", 0) < marketAction.times) {
            return;
        }
        final MarketAction action = marketAction;
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, button) -> openStore(context, action.url))
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, (dialog, button) -> preferences.edit().putBoolean("done", true).apply())
                .show();
    }

    private static void openStore(Context context, String url) {
        preferences(context).edit().putBoolean("done", true).apply();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            StringrLogger.error("No store app opens " + url);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Where rating leads, and after how many days and how many due prompts the user is asked.
     */
    public static class MarketAction {
        final int days;
        final int times;
        String url;

        public MarketAction(int days, int times) {
            this.days = days;
            this.times = times;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
