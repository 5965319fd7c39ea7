/*
 * Drives a repeated phone-call test. The user enters a number, a call count, a call length and a
 * pause, and the activity dials, hangs up and redials on a main-thread Handler until the count is
 * reached or Stop is pressed. onClick reads the fields into shared state and calls startTest,
 * which schedules a tagged tick. Each tick bumps cycleNow and calls startCall, which dials,
 * schedules a hang-up through stopCall and schedules the next tick. A battery receiver keeps
 * batteryLevel current for the start and end logs, and a wake lock held from onCreate to onDestroy
 * keeps the screen on.
 */
package ch.scs.mod.calltest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity  implements View.OnClickListener{
    private static final String TAG = "MainActivity";
    private Button btnStart;
    private Button btnStop;
    private TextView lblStatus;
    private TextView lblCalcTime;
    private EditText edtNumber;
    private EditText edtRepeat;
    private EditText edtEndCallAfter;
    private EditText edtEnd;
    private int cycles;
    private Time dtNow;
    private int repeatAfter;
    private int endCall ;
    /**
     * Counts the calls dialed in the current run; each tick raises it before startCall compares it
     * with cycles.
     */
    private int cycleNow;
    private  String number;
    private Handler handler ;
    protected  PowerManager.WakeLock mWakeLock;
    private  int batteryLevel;
    /**
     * Holds the battery level captured at Start, which is subtracted from the final level to
     * report what the run used.
     */
    private  int batteryStart;
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this fires once with the current state on
     * registration and again on each change; a missing level extra reads as 0.
     */
    private BroadcastReceiver batteryInfoReceiver =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel =intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        dtNow  = new Time();
        handler = new Handler();

        // prevent display go to sleep mode
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Held until onDestroy, so the screen stays dimmed but on during long runs.
        mWakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();
        registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        lblStatus = findViewById(R.id.lblStatus);
         lblCalcTime= findViewById(R.id.lblClalcTime);
        edtNumber= findViewById(R.id.edtNumber);
        edtRepeat= findViewById(R.id.edtRepeat);
        edtEndCallAfter= findViewById(R.id.edtEndCall);
        edtEnd= findViewById(R.id.edtEnd);

        btnStart= findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
        btnStop= findViewById(R.id.btnStop);
        btnStop.setOnClickListener(this);
        edtEnd= findViewById(R.id.edtEnd);
        // Only edits to edtEnd trigger this recalculation, so changing the pause or the call
        // length alone leaves the shown total unchanged until edtEnd is edited again.
        edtEnd.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String tCycles  = edtEnd.getText().toString();
                String trepeatAfter = edtRepeat.getText().toString();
                String tendCall =edtEndCallAfter.getText().toString();

                // An empty field shows a zero total instead of passing an empty string to
                // Integer.parseInt in setCalcTime.
                if ((tCycles.isEmpty() || trepeatAfter.isEmpty() || tendCall.isEmpty()) ) {
                    Log.v(TAG, "visibility true");
                    lblCalcTime.setText("Total time [sec]: 0" );
                }

                else {
                    setCalcTime(tCycles, trepeatAfter, tendCall);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    }

    @Override
    public void onDestroy() {
        // Cancels only the ticks posted with the TAG token, then undoes the receiver registration
        // and the wake lock taken in onCreate.
        handler.removeCallbacksAndMessages(TAG);
        unregisterReceiver(batteryInfoReceiver);
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(findViewById(R.id.btnStart))) {
            // Start does nothing unless all three numeric fields have text; the phone number may
            // be empty.
            if (edtEnd.getText().toString().isEmpty() || edtRepeat.getText().toString().isEmpty() || edtEndCallAfter.getText().toString().isEmpty()) return;
            // A new run cancels the tick still pending from a stopped one.
            handler.removeCallbacksAndMessages(TAG);
            btnStart.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            lblStatus.setText( lblStatus.getText().toString() + "**** START **** Battery="+ batteryLevel + "%\n");
            batteryStart= batteryLevel;
            number =  edtNumber.getText().toString();
            cycles=  Integer.parseInt(edtEnd.getText().toString());
            repeatAfter=  Integer.parseInt(edtRepeat.getText().toString());
            endCall =   Integer.parseInt(edtEndCallAfter.getText().toString());
            // Counting starts at 0 and each tick increments before comparing, so cycles of 3 dials
            // at counts 1, 2 and 3, and the fourth tick prints the summary.
            cycleNow=0;

            startTest();
        }

        if (v.equals(findViewById(R.id.btnStop))) {
            btnStart.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            // The pending tick stays scheduled and will increment the count past cycles, so the
            // STOP summary appears only when that tick fires.
            cycleNow=cycles;
        }
    }

    private void startTest(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                cycleNow++;
                if (BuildConfig.DEBUG) Log.v(TAG, "start Test in for");
                startCall();
            }
        };

        // Each tick waits the full call length plus the pause, so even the first call starts late:
        // repeat 10 and end call 20 give 30000 ms between dials.
        // Ticks carry TAG as their token, so Start and onDestroy cancel them and not a pending hang-up.
        handler.postAtTime(r, TAG, SystemClock.uptimeMillis() + (repeatAfter+endCall )*1000);
    }

    private void startCall() {
        if (BuildConfig.DEBUG) Log.v(TAG, "startCall");
        String lsNow;
        dtNow.setToNow();
        lsNow = dtNow.format("%y.%m.%d %H:%M:%S");

        // With cycles of 0, the first tick already sees 1 > 0 and ends the run without dialing.
        if (cycleNow <= cycles) {
            lblStatus.setText(lblStatus.getText().toString() + lsNow + " start" + "\n");
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            startActivity(callIntent);

            Runnable r = new Runnable() {
                 @Override
                public void run() {
                    dtNow.setToNow();
                    String lsNow = dtNow.format("%y.%m.%d %H:%M:%S");
                    lblStatus.setText(lblStatus.getText().toString() + lsNow + " stop" + "\n");
                    stopCall();
                }
             };

            // This hang-up is posted without the TAG token, so it survives both Start and
            // onDestroy cancelling ticks.
            handler.postDelayed(r, endCall*1000);
            // The next tick is scheduled right after dialing, so dials are spaced by the call
            // length plus the pause, whenever the hang-up runs.
            startTest();
        }
        else{
            btnStart.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            // Battery use is the end level minus the start level, so draining from 80 to 74 prints
            // -6.
            lblStatus.setText( lblStatus.getText().toString() + "**** STOP **** Battery=" + batteryLevel + "%\n" + " Battery Use: "  + (batteryLevel- batteryStart ) + "%\n" );

        }
    }

    private void stopCall() {
        if (BuildConfig.DEBUG)Log.v(TAG, "Stop" );
        Intent intent;
        KeyEvent keyEvent;
        intent = new Intent("android.intent.action.MEDIA_BUTTON");
        // Sent as a media button, this key event simulates
        // releasing a headset hook button to end the call.
        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        intent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
        // Only receivers holding CALL_PRIVILEGED get this ordered broadcast.
        sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
    }

    private void setCalcTime( String pcycles,  String prepeatAfter,  String pendCall)
    {
        // Locals, so editing edtEnd mid-run leaves the running test's fields alone.
        int cycles=  Integer.parseInt(pcycles);
        int repeatAfter=  Integer.parseInt(prepeatAfter);
        int endCall = Integer.parseInt(pendCall);
        // For example, cycles 5, pause 10 and call length 20 give (10+20)*5 = 150 seconds.
        if (cycles!= 0){
             lblCalcTime.setText("Total time [sec]:" + (repeatAfter+endCall )*cycles );
        }
        else
        {
            lblCalcTime.setText("Total time [sec]: 0" );
        }
    }

}
