package com.lanretix.au.android.brandgarden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): does what Android does at launch, the application and then the launcher
 * activity Splash, answers a first run's sex dialog (Women), waits for its background work, writes
 * target/start-screen.png and prints the texts on the screen. Not one of the tests (surefire leaves
 * it out unless named with -Dtest).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash's start-up work runs in the background and must settle before its dialog can be
        // looked for.
        Looping.settle(3000, 60000);
        Dialog first = ShadowDialog.getLatestDialog();
        // Only a first run shows the sex dialog, recognised by its women button. A returning run
        // goes straight on.
        if (first != null && first.isShowing() && first.findViewById(R.id.dialog_womens) != null) {
            // First run: the sex dialog is answered as a user would
            first.findViewById(R.id.dialog_womens).performClick();
            Looping.settle(3000, 60000);
        }
        // Runs the delayed work: the ranking after the sex choice, the staggered banner images
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Looping.settle(3000, 60000);
        View root = splash.getWindow().getDecorView();
        print(root);
        // A dialog still showing after start-up is printed too, and becomes the view written to a
        // second file.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView());
            root = dialog.getWindow().getDecorView();
        }
        // The main window is always written, with any dialog left out since it has its own window.
        write(splash.getWindow().getDecorView(), new File("target/start-screen.png"));
        if (root != splash.getWindow().getDecorView()) {
            write(root, new File("target/start-dialog.png"));
        }
    }

    private static void write(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk, so its children are skipped even if they are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so the printout holds only readable lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
