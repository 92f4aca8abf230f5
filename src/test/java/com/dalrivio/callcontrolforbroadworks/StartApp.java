/*
 * start launches MainActivity, takes the account screen it starts, and passes each screen to show.
 * show writes the visible texts and renders the window's decor view into a PNG. Sign-in counts as
 * done when the account screen finishes; if its status text fills first, it counts as failed.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start (README): launches MainActivity against the stand-ins, prints the texts of the
 * screen it shows and writes a screenshot; with -Dusername and -Dpassword it signs in through the
 * account screen and shows the main screen the same way (texts and PNGs in target/screens, printed by
 * the start script). Not part of the test run (no *Test name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = launch(MainActivity.class);
        Activity account = startNext(main);
        show(account, "account");
        String user = System.getProperty("username");
        // With no username given, only the account screen is recorded.
        if (user == null || user.isEmpty()) return;
        typeAndSignIn(account, user, System.getProperty("password", ""));
        idle(500);
        // After 500 ms the screen may already have finished. Otherwise the test waits for either
        // finishing or an error in the status text, whichever comes first.
        if (!account.isFinishing()) {
            waitFor("sign-in", () -> account.isFinishing() || text(account.findViewById(R.id.account_status_textview)).length() > 0);
        }
        if (!account.isFinishing()) {
            show(account, "account-error");
            return;
        }
        // Main is resumed after sign-in, and three seconds of idling let it load before it is
        // captured.
        resume(main);
        idle(3000);
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        StringBuilder texts = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        collectTexts(root, texts);
        // 720 by 1280 pixels matches the configured 360 by 640 dp at xhdpi, which is 2 pixels per
        // dp. The view is measured and laid out at that size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        texts.append("screenshot: ").append(png.getPath()).append('\n');
        Files.writeString(new File(dir, name + ".txt").toPath(), texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Non-empty text wins over the hint. A hint is written in brackets only for an empty
            // field.
            if (t != null && t.length() > 0) texts.append(t).append('\n');
            else if (hint != null && hint.length() > 0) texts.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
