/*
 * Drives MainActivity under Robolectric to check the total-time label, the dial and hang-up cycle,
 * the status log with battery levels, the Start and Stop buttons and the wake lock. setUp first
 * posts a sticky battery level of 80% so the activity sees it at launch, then records each hang-up
 * broadcast in hangUps. Time moves only when the main looper's clock is idled, so each wait is an
 * exact number of seconds. Started activities are read back one at a time from the shadow's queue.
 */
package ch.scs.mod.calltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<Intent> hangUps = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run before the activity is built so the level is already posted when it starts; the
        // START line's 80% comes from here.
        battery(80);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Like the phone, the test hears the hang-up only as a receiver holding CALL_PRIVILEGED.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hangUps.add(intent);
            }
        }, new IntentFilter(Intent.ACTION_MEDIA_BUTTON), "android.permission.CALL_PRIVILEGED", null);
    }

    private void battery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Sticky, so the level stays readable after delivery; idling zero seconds delivers it
        // without moving the clock.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle(0);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void type(int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Repeat 10 s plus end-call 20 s means the first dial comes 30 s after Start, each hang-up 20
     * s after its dial and the next dial 10 s later.
     */
    private void start(String cycles) {
        type(R.id.edtNumber, "0441234567");
        type(R.id.edtRepeat, "10");
        type(R.id.edtEndCall, "20");
        type(R.id.edtEnd, cycles);
        activity.findViewById(R.id.btnStart).performClick();
    }

    private void assertDialed() {
        // getNextStartedActivity removes what it returns, so each call checks one dial and a later
        // null means no further dial.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0441234567", call.getDataString());
    }

    @Test
    public void launchShowsTheFormAndHoldsTheWakeLockUntilDestroyed() {
        for (int id : new int[] {R.id.edtNumber, R.id.edtRepeat, R.id.edtEndCall, R.id.edtEnd,
                R.id.lblClalcTime, R.id.btnStart, R.id.lblStatus}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.INVISIBLE, visibility(R.id.btnStop));
        assertEquals("Total time [sec]: 0", text(R.id.lblClalcTime));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A run is pending at destroy; a minute of idling passes its 30 s first dial, yet nothing
        // starts.
        start("2");
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
        idle(60);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void totalTimeIsRepeatPlusEndCallTimesCyclesAndZeroWhenAFieldIsEmptyOrNoCycles() {
        type(R.id.edtRepeat, "10");
        type(R.id.edtEndCall, "20");
        type(R.id.edtEnd, "2");
        // (10 + 20) × 2 = 60; zero cycles or an empty repeat field give the zero text.
        assertEquals("Total time [sec]:60", text(R.id.lblClalcTime));
        type(R.id.edtEnd, "0");
        assertEquals("Total time [sec]: 0", text(R.id.lblClalcTime));
        type(R.id.edtRepeat, "");
        type(R.id.edtEnd, "3");
        assertEquals("Total time [sec]: 0", text(R.id.lblClalcTime));
    }

    @Test
    public void runDialsAndHangsUpEachCycleThenLogsTheBatteryUse() {
        // With a field empty, Start does nothing.
        activity.findViewById(R.id.btnStart).performClick();
        start("2");
        assertEquals("**** START **** Battery=80%\n", text(R.id.lblStatus));
        assertEquals(View.INVISIBLE, visibility(R.id.btnStart));
        assertEquals(View.VISIBLE, visibility(R.id.btnStop));
        // Nothing at 29 s, a call at 30 s.
        idle(29);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1);
        assertDialed();
        assertTrue(text(R.id.lblStatus).matches("(?s).*\n\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d start\n"));
        idle(19);
        assertTrue(hangUps.isEmpty());
        idle(1);
        assertEquals(1, hangUps.size());
        KeyEvent key = hangUps.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.ACTION_UP, key.getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
        assertTrue(text(R.id.lblStatus).endsWith(" stop\n"));
        // Lowering the level before the run ends makes the summary read 74% and a use of 74 − 80 =
        // −6%.
        battery(74);
        idle(10);
        assertDialed();
        // By t = 120 s the second hang-up (t = 80 s) is done and no third dial came at t = 90 s,
        // so two cycles end the run.
        idle(60);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, hangUps.size());
        assertTrue(text(R.id.lblStatus).endsWith(" stop\n**** STOP **** Battery=74%\n Battery Use: -6%\n"));
        assertEquals(View.VISIBLE, visibility(R.id.btnStart));
        assertEquals(View.INVISIBLE, visibility(R.id.btnStop));
    }

    @Test
    public void stopShowsStartAndTheNextTickEndsTheRun() {
        start("5");
        idle(30);
        assertDialed();
        activity.findViewById(R.id.btnStop).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.btnStart));
        assertEquals(View.INVISIBLE, visibility(R.id.btnStop));
        // Start again before the old tick: only the new run dials.
        activity.findViewById(R.id.btnStart).performClick();
        idle(30);
        assertDialed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btnStop).performClick();
        // 300 s would cover many 30 s cycles, yet nothing dials and the summary shows the
        // unchanged 80%.
        idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(text(R.id.lblStatus).endsWith(" stop\n**** STOP **** Battery=80%\n Battery Use: 0%\n"));
    }
}
