/*
 * Drives the brewing screen in Robolectric with a connected test scale from TestApp. Each test
 * sends readings, clicks buttons and checks the shown texts, colors and navigation destination.
 * Every test starts from setUp, so the water target is 300 and the scale last read 20 g.
 */
package reflex.smartcafe.coffee_tea_brewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.click;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.pick;
import static reflex.smartcafe.coffee_tea_brewing.TestApp.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrewingScreenTest {
    MainActivity activity;
    TestApp scale;

    /** Water 300 (a reading of 20 g at 1:15), then Start Brewing. */
    @Before
    public void setUp() {
        activity = TestApp.launch().get();
        scale = TestApp.connect();
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        click(activity, R.id.btnStartBrewing);
    }

    String progress() {
        return text(activity, R.id.tvCentreData_brew);
    }

    void tick(int seconds) {
        TestApp.passSeconds(seconds);
    }

    @Test
    public void startBrewingHandsOnWaterAndTare() {
        assertEquals(R.id.brewingFragment, TestApp.destination(activity));
        // No reading has arrived on this screen yet, so both numbers show without a decimal.
        assertEquals("0/300", progress());
        assertEquals("Duration", text(activity, R.id.tvTitleDuration_brew));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        scale.send(20.0);
        click(activity, R.id.btnSet_cafe);
        // Tare/Zero before Start makes the 20 g reading the zero, so 170 then shows 150.0 of
        // 300.0.
        click(activity, R.id.btnTareZero_cafe);
        click(activity, R.id.btnStartBrewing);
        scale.send(170.0);
        assertEquals("150.0/300.0", progress());
    }

    @Test
    public void progressFollowsTheReadings() {
        scale.send(150.0);
        assertEquals("150.0/300.0", progress());
        // 150 of 300 is half, so the text reads 50% and the bar stands at 50.
        assertEquals("50%", text(activity, R.id.tvPercentage_brew));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progressBar_brew)).getProgress());
        scale.send(3001.0);
        assertEquals("overload/300.0", progress());
        click(activity, R.id.btnTare_brew);
        assertEquals("0/300.0", progress());
        scale.send(150.0);
        // A second tare at 150 moves the zero there, so 160 then shows 10.0.
        click(activity, R.id.btnTare_brew);
        assertEquals("0/300.0", progress());
        scale.send(160.0);
        assertEquals("10.0/300.0", progress());
        click(activity, R.id.btnUnitChange_brew);
        pick(1);
        // Unit 1 shows ounces here: 10 g is 0.353 oz and the 300 g target is 10.582 oz.
        assertEquals("0.353/10.582", progress());
    }

    @Test
    public void scaleScreenUnitsBeyondTheBrewingListShowOunces() {
        activity.convertUnit(3, true, "");
        scale.send(150.0);
        // 150 g is 5.291 oz, over the same 10.582 oz target.
        assertEquals("5.291/10.582", progress());
    }

    @Test
    public void timerCountsAndHighlightsTheSteps() {
        click(activity, R.id.btnStart_brew);
        tick(15);
        assertEquals("00:15", text(activity, R.id.tvTimer_brew));
        // At 15 s the first step row has the gray highlight and the second row has none yet.
        assertEquals(Color.parseColor("#AAAAAA"), ((ColorDrawable) activity.findViewById(R.id.layout_row_1).getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.layout_row_2).getBackground() == null);
        click(activity, R.id.btnPause_brew);
        tick(5);
        click(activity, R.id.btnStart_brew);
        click(activity, R.id.btnStart_brew);
        tick(30);
        // The 5 paused seconds are not counted: 15 + 30 gives 00:45, and by then the second row is
        // highlighted.
        assertEquals("00:45", text(activity, R.id.tvTimer_brew));
        assertEquals(Color.parseColor("#AAAAAA"), ((ColorDrawable) activity.findViewById(R.id.layout_row_2).getBackground()).getColor());
        click(activity, R.id.btnReset_brew);
        assertEquals("00:00", text(activity, R.id.tvTimer_brew));
    }

    @Test
    public void finishedBrewIsRecordedAndListed() {
        click(activity, R.id.btnStart_brew);
        scale.send(0.0);
        tick(1);
        scale.send(40.0);
        tick(1);
        // The weight rose 40 g in one second, so the flow rate reads 40.0.
        assertEquals("40.0", text(activity, R.id.tvFlowRate_brew));
        scale.send(100.0);
        tick(1);
        click(activity, R.id.btnStart_brew);
        click(activity, R.id.btnHistory_brew);
        assertEquals(R.id.recordingListFragment, TestApp.destination(activity));
        // RecordingListFragment shows the date, a line break, then flow_weight, so this brew's
        // stored weight text is "100.0/300.0".
        assertTrue(TestApp.rows(activity).endsWith("\n100.0/300.0|"));
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.brewingFragment, TestApp.destination(activity));
    }

    @Test
    public void backReturnsToTheScaleScreen() {
        click(activity, R.id.btnBack_brew);
        assertEquals(R.id.smartCafeFragment, TestApp.destination(activity));
        click(activity, R.id.btnStartBrewing);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.smartCafeFragment, TestApp.destination(activity));
        click(activity, R.id.btnStartBrewing);
        // Sends a Back key press to the focused view, the path a hardware Back key takes.
        activity.findViewById(R.id.btnBack_brew).getRootView().findFocus()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.smartCafeFragment, TestApp.destination(activity));
        activity.onBackPressed();
        // The scale screen has no earlier screen left, so Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
