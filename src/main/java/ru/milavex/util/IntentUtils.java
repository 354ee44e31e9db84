package ru.milavex.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /**
     * Offers the text to every app that takes plain text.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
