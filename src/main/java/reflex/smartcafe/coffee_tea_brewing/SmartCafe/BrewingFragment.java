/*
 * Drives a brewing screen that shows the live scale weight against a water target, runs a
 * one-second step timer and saves the brew as a recording. Scale readings arrive through
 * notificationWeightReadingUpdate, which picks the scale to follow and hands off to
 * handleWeightEntry. That method subtracts the tare, converts to the chosen unit and writes
 * "weight/target" text into tvCentreData, which the tare button and updateChartProgress later
 * parse back. The runnable reposts itself every second and calls runTimer, which samples weight
 * and flow into lists that saveRecording writes to two tables when Stop is pressed. Button
 * listeners and the timer share isTimerRunning, isPaused, isStartPress and totalSeconds, and
 * onCreateView must run before any callback because it sets activity, the views and the lists.
 */
package reflex.smartcafe.coffee_tea_brewing.SmartCafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;

import reflex.smartcafe.coffee_tea_brewing.ActivityListener;
import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDLog;
import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDUtilityManager;
import reflex.smartcafe.coffee_tea_brewing.LanguagePicker.LocalizationHelper;
import reflex.smartcafe.coffee_tea_brewing.MainActivity;
import reflex.smartcafe.coffee_tea_brewing.R;

/**
 * Registers itself with MainActivity in onCreateView, so scale readings, language changes and
 * connection changes reach this fragment.
 */
public class BrewingFragment extends Fragment implements ActivityListener {
    NavController navController;
    MainActivity activity;

    View rootView;
    ImageButton btnBack;
    Button btnTare, btnReset, btnStart, btnPause, btnHistory;
    TextView tvTimer;

    LinearLayout row_1, row_2, row_3, row_4, row_5;
    TextView tvTitleTotalDuration, tvTitleDescription, tvTitleDuration;
    TextView tvDiscription_row_1, tvDiscription_row_2, tvDiscription_row_3, tvDiscription_row_4, tvDiscription_row_5;
    TextView tvDuration_row_1, tvDuration_row_2, tvDuration_row_3, tvDuration_row_4, tvDuration_row_5;

    TextView tvPercentage, tvCentreData, tvFlowRate;

    private Handler handler;

    private ProgressBar progressBar;


    /**
     * isStartPress decides whether runTimer updates the timer text and step rows. Start sets it,
     * and Pause and Reset clear it.
     */
    Boolean isPaused = false, isStartPress = false;
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Positions follow the order set in doLocalizeUI, gram first and then ounce. currentUnitType
     * is used as an index into this list.
     */
    ArrayList<String> unitTypes;
    /**
     * Every distinct non-empty address seen, in arrival order. For scales other than nutridisk and
     * nutriscale, the first entry becomes current_Connectd_Device.
     */
    ArrayList<String> arrMac_Address;
    /**
     * Both lists gain one entry per timer tick and are saved as JSON by saveRecording.
     */
    ArrayList<Float> arrWeightReadings;
    ArrayList<Float> arrFlowRate;

    Bundle arguments;
    String strWater;
    /**
     * Grams subtracted from each raw reading in handleWeightEntry. It starts from the "TareValue"
     * argument and is replaced by the tare button.
     */
    float tareValue;
    String current_Connectd_Device;
    /**
     * Latest raw reading as received, before tare or unit conversion. The overload limits are
     * checked against this value.
     */
    float weightInGram;
    /**
     * Tared weight in the unit on display, read by runTimer on each tick.
     */
    float itemWeight;
    int currentUnitType;
    String currentUnitString;
    TextView tvConnectStatus;
    int scale_capacity;
    Button btnUnitChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_brewing, container, false);
        activity = (MainActivity) getActivity();

        btnBack = rootView.findViewById(R.id.btnBack_brew);
        btnTare = rootView.findViewById(R.id.btnTare_brew);
        btnReset = rootView.findViewById(R.id.btnReset_brew);
        btnStart = rootView.findViewById(R.id.btnStart_brew);
        btnPause = rootView.findViewById(R.id.btnPause_brew);
        btnHistory = rootView.findViewById(R.id.btnHistory_brew);

        tvTimer = rootView.findViewById(R.id.tvTimer_brew);
        row_1 = rootView.findViewById(R.id.layout_row_1);
        row_2 = rootView.findViewById(R.id.layout_row_2);
        row_3 = rootView.findViewById(R.id.layout_row_3);
        row_4 = rootView.findViewById(R.id.layout_row_4);
        row_5 = rootView.findViewById(R.id.layout_row_5);
        tvTitleTotalDuration = rootView.findViewById(R.id.tvTitleTotalDuration_brew);
        tvTitleDescription = rootView.findViewById(R.id.tvTitleDescription_brew);
        tvTitleDuration = rootView.findViewById(R.id.tvTitleDuration_brew);

        tvDiscription_row_1 = rootView.findViewById(R.id.tvDiscription_row_1);
        tvDiscription_row_2 = rootView.findViewById(R.id.tvDiscription_row_2);
        tvDiscription_row_3 = rootView.findViewById(R.id.tvDiscription_row_3);
        tvDiscription_row_4 = rootView.findViewById(R.id.tvDiscription_row_4);
        tvDiscription_row_5 = rootView.findViewById(R.id.tvDiscription_row_5);

        tvDuration_row_1 = rootView.findViewById(R.id.tvDuration_row_1);
        tvDuration_row_2 = rootView.findViewById(R.id.tvDuration_row_2);
        tvDuration_row_3 = rootView.findViewById(R.id.tvDuration_row_3);
        tvDuration_row_4 = rootView.findViewById(R.id.tvDuration_row_4);
        tvDuration_row_5 = rootView.findViewById(R.id.tvDuration_row_5);

        tvCentreData = rootView.findViewById(R.id.tvCentreData_brew);
        tvPercentage = rootView.findViewById(R.id.tvPercentage_brew);
        tvFlowRate = rootView.findViewById(R.id.tvFlowRate_brew);

        tvConnectStatus = rootView.findViewById(R.id.tvTitle_Alert_info_brew);
        btnUnitChange = rootView.findViewById(R.id.btnUnitChange_brew);

        progressBar = rootView.findViewById(R.id.progressBar_brew);

        // The editor is used only by actionChangeUnit to store the last chosen unit.
        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        editor = preferences.edit();

        // The list must exist before doLocalizeUI runs, because that method clears and refills it.
        unitTypes = new ArrayList<>();
        unitTypes.add(LocalizationHelper.getLocalizedString(activity, R.string.UNIT_GRAM));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity, R.string.UNIT_OZ));

        arrMac_Address = new ArrayList<>();
        current_Connectd_Device = "";

        doLocalizeUI();

        // strWater is the target as text and must parse as a number in handleWeightEntry. Without
        // arguments the target and tare are both 0.
        arguments = getArguments();
        if (arguments != null) {
            strWater = arguments.getString("WATER", "0");
            if (strWater == null)
                strWater = "0";
            tareValue = arguments.getFloat("TareValue", 0);
        } else {
            strWater = "0";
            tareValue = 0;
        }

        arrWeightReadings = new ArrayList<>();
        arrFlowRate = new ArrayList<>();

        // Uses the same "weight/target" shape that handleWeightEntry writes, so the tare button
        // and updateChartProgress can split it before the first reading arrives.
        tvCentreData.setText(String.format("0/%s", strWater));

        btnTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "weight/target" text is formatted in the device's locale, so a decimal comma
                // is read as a point. After the split on "/", the last part is the target.
                String current_Text = tvCentreData.getText().toString();
                if (current_Text.contains(","))
                    current_Text = current_Text.replace(",", ".");
                String[] currentData = current_Text.split("/");
                // Only the target part is parsed, so this still works when the weight part reads
                // "overload". Example: "12.5/250" gives 250.0.
                float brew_weight = Float.valueOf(currentData[currentData.length - 1]);
                // A negative raw reading sets the tare to 0. Otherwise the raw reading becomes the
                // tare, so raw 180 g makes a later raw 195 g show 15.
                if (weightInGram < 0) {
                    tareValue = 0.0f;
                } else {
                    tareValue = weightInGram;
                }
                // The target is printed from a float here, so "250" becomes "250.0" until the next
                // reading redraws it. weightInGram stays 0 until the next reading arrives.
                tvCentreData.setText(String.format("0/%s", brew_weight));
                weightInGram = 0.0f;
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset zeroes the count and stops the tick chain. Row highlights and the sampled
                // reading lists stay as they are.
                totalSeconds = 0;
                isTimerRunning = false;
                isPaused = false;
                if (handler != null && runnable != null)
                    handler.removeCallbacks(runnable);
                tvTimer.setText("00:00");
                isStartPress = false;
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the tick chain before leaving, so the runnable no longer reposts itself.
                if (handler != null && runnable != null)
                    handler.removeCallbacks(runnable);

                IDUtilityManager.hideKeyboard(activity);
                activity.onBackPressed();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Start/Stop state is kept in the button's own label, compared literally with
                // "Start". A press with any other label takes the Stop branch, which stops the
                // timer and saves a recording of the samples gathered so far.
                if (btnStart.getText().toString().equals("Start")) {
                    btnStart.setText("Stop");
                    isStartPress = true;
                    // isTimerRunning keeps a second press from starting a second chain of ticks.
                    if (!isTimerRunning) {
                        isTimerRunning = true;
                        // A Handler built without a Looper binds to the current thread's looper.
                        // This click runs on the main thread, so every tick runs there too.
                        handler = new Handler();
                        handler.postDelayed(runnable, 1000);
                    }
                    if (isPaused) {
                        isPaused = false;
                    }
                } else {
                    btnStart.setText("Start");
                    isPaused = false;
                    isTimerRunning = false;
                    if (handler != null && runnable != null)
                        handler.removeCallbacks(runnable);
                    saveRecording();
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause removes the pending tick, so totalSeconds freezes. A later Start posts a
                // new tick and clears isPaused.
                isTimerRunning = false;
                isPaused = true;
                if (handler != null && runnable != null)
                    handler.removeCallbacks(runnable);
                isStartPress = false;
            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.action_brewingFragment_to_recordingListFragment);
            }
        });


        ImageButton btnHelp = rootView.findViewById(R.id.btnHelp_brew);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.action_brewingFragment_to_chatActivity);
            }
        });

        // Tints the tare button's background with a fixed colour.
        DrawableCompat.setTint(btnTare.getBackground(), Color.parseColor("#451F0C"));


        btnUnitChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChangeUnit();
            }
        });

        // Sets the initial status label. Later each weight reading refreshes it.
        if (activity != null)
            updateBlueToothStatus(activity.isConnected);

        // The root view needs focus to receive key events, so this listener can pass the back key
        // to the activity.
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();
        this.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button's click listener
                    activity.onBackPressed();
                    return true;
                }
                return false;
            }
        });

        if (activity != null) {
            // Done last, because weight callbacks use the views and lists set up above.
            activity.setActivityListener(this);
            activity.showBackButton(true);
        }

        return rootView;
    }

    /**
     * Seconds counted by runTimer and shown as mm:ss. Reset zeroes it.
     */
    int totalSeconds = 0;

    /**
     * Called once per second by runnable. Minutes wrap at 60, so 3600 seconds shows 00:00.
     * Example: 135 seconds gives 02:15. Each tick also records the weight shown and the weight
     * gained since the last tick, the flow rate, for saveRecording.
     */
    private void runTimer() {
        // While isPaused is true, a tick records a sample but does not advance the count.
        if (!isPaused)
            totalSeconds++;
        // Flow is the change since the previous sample, and the first sample is compared with 0.
        // Example: samples 0, 12.0 and 20.5 give flows 0, 12.0 and 8.5.
        float lastWeight = arrWeightReadings.isEmpty() ? 0 : arrWeightReadings.get(arrWeightReadings.size() - 1);
        arrWeightReadings.add(itemWeight);
        arrFlowRate.add(itemWeight - lastWeight);
        tvFlowRate.setText(String.format("%.1f", itemWeight - lastWeight));
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        String timeString = String.format("%02d:%02d", minutes, seconds);

        // highlight the step row and play a sound when its time is reached
        if (isStartPress) {
            // Exact equality means each row fires once on its second: 15, 45, 90, 135 and 180 for
            // rows 1 to 5. After Reset the count restarts, so the rows can fire again.
            if (totalSeconds == 15) {
                row_1.setBackgroundColor(Color.parseColor("#AAAAAA"));
                playSoundAndVibrate();
            } else if (totalSeconds == 45) {
                row_2.setBackgroundColor(Color.parseColor("#AAAAAA"));
                playSoundAndVibrate();
            } else if (totalSeconds == 90) {
                row_3.setBackgroundColor(Color.parseColor("#AAAAAA"));
                playSoundAndVibrate();
            } else if (totalSeconds == 135) {
                row_4.setBackgroundColor(Color.parseColor("#AAAAAA"));
                playSoundAndVibrate();
            } else if (totalSeconds == 180) {
                row_5.setBackgroundColor(Color.parseColor("#AAAAAA"));
                playSoundAndVibrate();
            }
            tvTimer.setText(timeString);
        }
    }

    /**
     * Runs runTimer and then posts itself again 1000 ms later. The loop ends only through
     * removeCallbacks, called by Pause, Stop, Reset, Back and onDestroy. It reads the handler
     * field, so Start must set that field before the first post.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runTimer();
            handler.postDelayed(runnable, 1000);
        }
    };

    Boolean isTimerRunning = false;

    /**
     * The timer goes on while another screen shows over this one; once the screen is gone for
     * good, its runnable stops reposting itself.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null && runnable != null)
            handler.removeCallbacks(runnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The history and help buttons use navController, so they work only once this has run.
        navController = Navigation.findNavController(view);
    }

    /**
     * Plays the default notification sound. The 500 ms vibration happens only when a ringtone was
     * found.
     */
    private void playSoundAndVibrate() {
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), defaultRingtoneUri);
        if (ringtone != null) {
            ringtone.play();
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }

    @Override
    public void notificationWeightReadingUpdate(float weight, String macAddress, int scale_capacity) {
        if (activity != null) {
            // Checking the size first keeps unitTypes.get within range when the activity's unit
            // index is outside the list.
            if (activity.currentUnitType < unitTypes.size()) {
                if (unitTypes != null) {
                    currentUnitType = activity.currentUnitType;
                    currentUnitString = unitTypes.get(currentUnitType);
                }
            }

            this.scale_capacity = scale_capacity;
            if (macAddress != null && macAddress.length() > 0 && !arrMac_Address.contains(macAddress)) {
                arrMac_Address.add(macAddress);
            }

            if (activity.deviceConnected.equals("nutridisk") || activity.deviceConnected.equals("nutriscale")) {
                weightInGram = weight;
                handleWeightEntry();
            } else {
                if (current_Connectd_Device.length() == 0 && arrMac_Address.size() > 0) {
                    current_Connectd_Device = arrMac_Address.get(0);

                    weightInGram = weight;
                    handleWeightEntry();
                } else if (current_Connectd_Device.equals(macAddress)) {
                    weightInGram = weight;
                    handleWeightEntry();
                }
            }
            updateBlueToothStatus(activity.isConnected);
        }
    }

    @Override
    public void notificationBatteryStatusUpdate(int value) {

    }

    @Override
    public void languageDidChange() {
        doLocalizeUI();
    }

    /**
     * Rebuilds the unit names in the same order, so unit indices keep their meaning, then relabels
     * buttons and column titles in the current language.
     */
    void doLocalizeUI() {

        unitTypes.clear();
        unitTypes.add(LocalizationHelper.getLocalizedString(activity, R.string.UNIT_GRAM));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity, R.string.UNIT_OZ));

        btnTare.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_button_tare));
        btnReset.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_button_reset));
        btnStart.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_button_start));
        btnPause.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_button_pause));
        btnHistory.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_button_history));
        tvTitleTotalDuration.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_title_total_duration));
        tvTitleDescription.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_title_description));
        tvTitleDuration.setText(LocalizationHelper.getLocalizedString(activity, R.string.brewing_title_duration));
    }

    /**
     * Inserts one row into local_recording with isUploaded and isDeleted set to 0. Only if that
     * insert succeeds does it insert the same values into local_recording_merge. The success alert
     * appears only when both inserts succeed, and failures are only logged.
     */
    void saveRecording() {
        Random rand = new Random();

        // Generate random integers in range 100000 to 200000
        int rand_int1 = rand.nextInt(100001) + 100000;

        // Example: nextInt returning 53042 gives 153042, so the id is "sc-153042". The same id
        // fills both _id and record_id.
        String strRecordId = String.format("sc-%d", rand_int1);
        String strDate = IDUtilityManager.getUTCPosixFormateDate(new Date());
        // Each array turns the sample list into JSON text with one number per tick. Numbers
        // contain no single quotes, so these strings are not quote-doubled.
        JSONArray weight_readings_json_array = new JSONArray(arrWeightReadings);
        JSONArray flow_rate_readings_json_array = new JSONArray(arrFlowRate);

        // single quotes are doubled so the values stay inside their SQL literals
        String flow_rate = tvFlowRate.getText().toString().replace("'", "''");
        // flow_rate is the last flow shown, and flow_weight is the whole "weight/target" text at
        // the moment of saving.
        String flow_weight = tvCentreData.getText().toString().replace("'", "''");
        String flow_rate_readings = flow_rate_readings_json_array.toString();
        String weight_readings = weight_readings_json_array.toString();
        // The user id comes from the activity's preferences and is empty when none is stored.
        String user_id = activity.preferences.getString(Constant.App_User_ID, "").replace("'", "''");
        boolean success = false;
        String query_to_local = String.format("insert into local_recording(_id,record_id, date,flow_rate,flow_weight,flow_rate_readings,weight_readings,user_id,isUploaded,isDeleted) values('%s','%s','%s','%s','%s','%s','%s','%s',%d,%d)", strRecordId, strRecordId, strDate, flow_rate, flow_weight, flow_rate_readings, weight_readings, user_id, 0, 0);
        success = activity.dbManager.executeQuery(query_to_local);
        if (success) {
            IDLog.d("saveRecording local: success");

            String query_to_merge = String.format("insert into local_recording_merge(_id,record_id, date,flow_rate,flow_weight,flow_rate_readings,weight_readings,user_id,isDeleted) values('%s','%s','%s','%s','%s','%s','%s','%s',%d)", strRecordId, strRecordId, strDate, flow_rate, flow_weight, flow_rate_readings, weight_readings, user_id, 0);
            success = activity.dbManager.executeQuery(query_to_merge);
            if (success) {
                IDLog.d("saveRecording merge: success");
                IDUtilityManager.showOKAlert(activity, Constant.MSG_SUCCESS, "saved successfully");
            } else {
                IDLog.d("saveRecording merge: Error");
            }
        } else {
            IDLog.d("saveRecording local: Error");
        }
    }

    /**
     * Recomputes the display from weightInGram: it refreshes the unit, subtracts the tare, formats
     * weight and target, applies the overload limits and posts the view update. It is called for
     * each accepted reading and by changeUnit.
     */
    public void handleWeightEntry() {
        if (activity != null) {
            currentUnitType = activity.currentUnitType;

            if (currentUnitType < this.unitTypes.size()) {
                if (unitTypes != null)
                    currentUnitString = this.unitTypes.get(currentUnitType);
            }
        } else {
            currentUnitString = this.unitTypes.get(currentUnitType);
        }


        // strWater must hold a number, or Float.valueOf throws NumberFormatException. A decimal
        // comma of the device's locale is read as a point.
        float fWaterByUnit = Float.valueOf(strWater.replace(",", "."));

        // Net weight in grams. Example: raw 260 with tare 10 gives 250.
        float fWeight = weightInGram - tareValue;
        String strData;
        String strTarget;

        // In grams, nutridisk and nutriscale cast to int, which truncates: 12.9 shows as "12".
        // Other scales use readingDecimal places, 1 to 3, and any other value rounds with %.0f.
        // Example: readingDecimal 2 with 250 shows "250.00".
        if (currentUnitType == Constant.UNIT_GRAM) {
            // gram
            String strWeightInGram = String.format("%d", (int) fWeight);
            String strWaterInGram = String.format("%d", (int) fWaterByUnit);

            strData = strWeightInGram;

            if (!activity.deviceConnected.equals("nutridisk") && !activity.deviceConnected.equals("nutriscale")) {
                if (activity.readingDecimal == 1) {
                    strWeightInGram = String.format("%.1f", fWeight);
                    strWaterInGram = String.format("%.1f", fWaterByUnit);
                    strData = strWeightInGram;
                } else if (activity.readingDecimal == 2) {
                    strWeightInGram = String.format("%.2f", fWeight);
                    strWaterInGram = String.format("%.2f", fWaterByUnit);
                    strData = strWeightInGram;
                } else if (activity.readingDecimal == 3) {
                    strWeightInGram = String.format("%.3f", fWeight);
                    strWaterInGram = String.format("%.3f", fWaterByUnit);
                    strData = strWeightInGram;
                } else {
                    strWeightInGram = String.format("%.0f", fWeight);
                    strWaterInGram = String.format("%.0f", fWaterByUnit);
                    strData = strWeightInGram;
                }
            }
            strTarget = strWaterInGram;

        } else {
            // ounce
            fWeight = (float) (fWeight * 0.035274);
            strData = String.format("%.3f", fWeight);
            fWaterByUnit = (float) (fWaterByUnit * 0.035274);
            strTarget = String.format("%.3f", fWaterByUnit);
        }

        // Stored in the display unit, so runTimer samples what the user sees.
        this.itemWeight = fWeight;

        // Limits are checked on the raw reading, before tare and conversion: above 4999.0 for
        // readingDecimal 0, 3000.0 for 1 and 500.0 for 2. Other readingDecimal values never
        // overload. Example: readingDecimal 1 with raw 3200 shows "overload/250.0".
        if (activity.readingDecimal == 0) {
            if (weightInGram > 4999.0)
                strData = "overload";
        } else if (activity.readingDecimal == 1) {
            if (weightInGram > 3000.0)
                strData = "overload";
        } else if (activity.readingDecimal == 2) {
            if (weightInGram > 500.0)
                strData = "overload";
        }

        // The anonymous Runnable can only capture final locals, so the results are copied here.
        final String finalWeightText = strData;
        final String finalTargetText = strTarget;
        final float finalWeightNow = fWeight;
        final float finalWeightWater = fWaterByUnit;

        // runOnUiThread runs the block at once when already on the main thread and otherwise
        // queues it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCentreData.setText(String.format("%s/%s", finalWeightText, finalTargetText));
                btnUnitChange.setText(currentUnitString);
                // On overload the percentage and progress bar keep their last values.
                if (!finalWeightText.equals("overload")) {
                    // Weight and target are in the same unit, so the ratio does not depend on the
                    // unit. A zero target gives NaN or Infinity, which shows as 0%. Example:
                    // 125/250 shows "50%".
                    float fPercentage = finalWeightNow / finalWeightWater;
                    if (Float.isNaN(fPercentage) || Float.isInfinite(fPercentage))
                        fPercentage = 0.0f;
                    tvPercentage.setText(String.format("%.0f%%", fPercentage * 100));

                    updateChartProgress();
                }
            }
        });
    }


    /**
     * Parses back the text handleWeightEntry just wrote, after turning a decimal comma into a
     * point. It is called only when the weight part is numeric. Example: "125/250" gives 50, and
     * 66.7 is truncated to 66 by the int cast.
     */
    private void updateChartProgress() {
        String current_Text = tvCentreData.getText().toString();
        if (current_Text.contains(","))
            current_Text = current_Text.replace(",", ".");
        String[] currentData = current_Text.split("/");
        float current_weight = Float.valueOf(currentData[0]);
        float brew_weight = Float.valueOf(currentData[currentData.length - 1]);

        float iPercentage = 100.0f * (current_weight / brew_weight);
        if (Float.isNaN(iPercentage) || Float.isInfinite(iPercentage))
            iPercentage = 0.0f;
        progressBar.setProgress((int) iPercentage);
    }


    /**
     * Shows the unit names in a dialog. A chosen position is saved with commit, which writes
     * synchronously, and is then passed to activity.convertUnit as the unit index. The cancel
     * button only closes the dialog.
     */
    public void actionChangeUnit() {
        AlertDialog.Builder builder_list = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_select_unitlist, null);
        builder_list.setView(dialogView);

        ListView listView = dialogView.findViewById(R.id.listview);
        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, unitTypes);
        listView.setAdapter(arrayAdapter);

        Button button = dialogView.findViewById(R.id.buttoncancellist);
        final AlertDialog alertDialog = builder_list.create();
        Window window = alertDialog.getWindow();
        // The window exists once create has run, so its size and gravity are set between create
        // and show.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt("reflex.smartcafe.coffee_tea_brewing_last_unit", position);
                editor.commit();
                activity.convertUnit(position, true, "");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Redraws from the last raw reading without waiting for a new one. When activity is set,
     * handleWeightEntry reads the unit again from activity.currentUnitType, so that value must
     * already match unitType.
     */
    public void changeUnit(int unitType) {
        this.currentUnitType = unitType;
        handleWeightEntry();
    }

    @Override
    public void updateBlueToothStatus(Boolean isConnected) {
        if (isConnected) {
            activity.checkForUserToMac();
            tvConnectStatus.setText(R.string.CONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleConnect);
        } else {
            tvConnectStatus.setText(R.string.DISCONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleDisconnect);
        }
    }


}
