/*
 * Starts the app and replays steps read from the steps system property, one whitespace-separated
 * word each, settling animations after every step. Afterwards it prints the visible texts of the
 * screen and, when one is showing, of the latest dialog, then the latest toast, and draws the
 * window into a PNG file. Steps run strictly in the given order, so scale must come before any
 * packet step.
 */
package reflex.smartcafe.coffee_tea_brewing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reflex.smartcafe.coffee_tea_brewing.IDUtils.HexUtil;

/**
 * Starts the app under Robolectric as Android does (MyApplication, then MainActivity), prints the
 * showing screen's visible texts and writes its screenshot to target/smartcafe.png.
 * Run: mvn -q test -Dtest=StartApp
 * Steps, in order, as -Dsteps="..." (the README lists them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp scale = null;
        // An empty property splits into a single empty step that matches no branch, so the app is
        // only launched and settled once.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            // The value is whatever follows the first colon; for colon-free steps indexOf gives -1
            // and the value is the whole step, which those branches ignore.
            String value = step.substring(step.indexOf(':') + 1);
            if (step.equals("scale")) {
                scale = TestApp.connect();
            } else if (step.startsWith("packet:")) {
                // Hex text becomes raw bytes, so any packet, well-formed or not, can be sent;
                // scale is null here unless a scale step came earlier.
                scale.send(HexUtil.hexStringToBytes(value));
            } else if (step.startsWith("click:")) {
                // The value is a view id's resource name, looked up at run time.
                activity.findViewById(activity.getResources().getIdentifier(value, "id", activity.getPackageName())).performClick();
            } else if (step.startsWith("menu:")) {
                ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, Integer.parseInt(value), 0);
            } else if (step.startsWith("pick:")) {
                TestApp.pick(Integer.parseInt(value));
            } else if (step.startsWith("type:")) {
                // Steps are split on whitespace, so a plus stands for each space in typed text.
                TestApp.type(value.replace('+', ' '));
            } else if (step.equals("ok")) {
                TestApp.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (step.startsWith("wait:")) {
                TestApp.passSeconds(Integer.parseInt(value));
            } else if (step.equals("back")) {
                activity.onBackPressed();
            }
            // Settling after each step lets drawers and dialogs finish animating before the next
            // step acts on them.
            TestApp.settle(activity);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the decor's laid-out size, which the 360 × 760 dp qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/smartcafe.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/smartcafe.png");
    }

    private static void printTexts(View view) {
        // Hidden or fully clipped views are skipped with their whole subtree, so only on-screen
        // text prints, in depth-first order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
