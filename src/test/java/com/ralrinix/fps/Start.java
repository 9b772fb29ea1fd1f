/*
 * Launches LaunchActivity with a PaymentServer running, lets it settle, prints every visible
 * non-empty text, and renders the screen and dialogs to one PNG. Native graphics mode gives the
 * bitmap real pixels. The window is drawn first, then each showing dialog is drawn centred over a
 * half-transparent black layer, so each further dialog darkens what lies under it once more.
 */
package com.ralrinix.fps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrinix.fps.stub.PaymentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric, the app's host here, launches the manifest's launcher activity with
 * the stand-in servers running, lets it run, then prints the texts of the visible views and
 * dialogs and saves the window as target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PaymentServer server = new PaymentServer().start();
        try {
            ActivityController<LaunchActivity> controller =
                    Robolectric.buildActivity(LaunchActivity.class).setup();
            // 30 rounds of 100 ms looper time and 20 ms real sleep: 3 s of app time and at least
            // 0.6 s of waiting, so server answers can arrive between rounds.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // get() returns the launched activity even if it is finishing, which the heading line
            // then marks.
            Activity activity = controller.get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size, which setup() has already measured.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) {
                    continue;
                }
                View window = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(window);
                // Alpha 128 of 255 dims everything drawn so far to about half before the dialog is
                // laid on top.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                // save and restore bracket the shift, so every dialog is centred from the same
                // origin.
                canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath());
        } finally {
            // Stopped in finally, so the server closes even when drawing or writing fails.
            server.stop();
        }
    }

    /**
     * A hidden or gone view is skipped with its whole subtree; texts print depth first, in child
     * order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
