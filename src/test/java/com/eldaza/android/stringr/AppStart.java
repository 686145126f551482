package com.eldaza.android.stringr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README), not a test: CI's test run leaves it out, the start command names it.
 * It starts the backend stand-in, then the app under Robolectric the way the launcher does, prints
 * the texts of each screen it reaches and writes a PNG screenshot of it into target/start/. A fresh
 * install shows the intro; its button opens MainActivity, whose first screen is the request list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup().get();
        if (activity.isFinishing()) {
            Intent intro = shadowOf(app).getNextStartedActivity();
            activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
            show(activity, "intro");
            activity.findViewById(R.id.btnIntroStart).performClick();
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        }
        show(activity, "main");
    }

    /**
     * Lets the screen load for a few seconds, then prints its texts and writes its screenshot.
     */
    private static void show(Activity activity, String name) throws Exception {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
