/*
 * Drives a brewing screen that shows live scale readings, turns a reading into water and coffee
 * amounts using a ratio and a grind factor, and saves the result as a recipe in two local SQL
 * tables. The hosting MainActivity pushes readings through the ActivityListener callbacks once
 * onViewCreated registers the fragment. notificationWeightReadingUpdate filters those readings by
 * scale address and passes them to handleWeightEntry, which subtracts the tare, converts units,
 * flags overload and writes the reading view. actionSet later reads that displayed text back, so
 * Set and Save depend on what the reading view shows, not on the raw number. Unit state is shared
 * with the activity: positions in unitTypes serve as unit numbers, and the activity's
 * currentUnitType is copied into this fragment whenever a reading is shown.
 */
package reflex.smartcafe.coffee_tea_brewing.SmartCafe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reflex.smartcafe.coffee_tea_brewing.ActivityListener;
import reflex.smartcafe.coffee_tea_brewing.ChatActivity;
import reflex.smartcafe.coffee_tea_brewing.Constant;
import reflex.smartcafe.coffee_tea_brewing.IDUtils.HexUtil;
import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDLog;
import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDUtilityManager;
import reflex.smartcafe.coffee_tea_brewing.LanguagePicker.LocalizationHelper;
import reflex.smartcafe.coffee_tea_brewing.MainActivity;
import reflex.smartcafe.coffee_tea_brewing.R;

/**
 * Implements ActivityListener so the activity can deliver weight, battery, language and connection
 * events. Views and the activity reference are bound in onCreateView, and every listener is wired
 * in onViewCreated, which needs those fields to be set first.
 */
public class SmartCafeFragment extends Fragment implements ActivityListener {
    View rootView;
    MainActivity activity;
    /**
     * Raw gram reading captured by Tare. handleWeightEntry subtracts it from each later reading,
     * and it is passed on to the brewing screen. A negative reading tares to 0.
     */
    float tareValue;
    TextView tvWeight,tvConnectStatus;
    ImageButton btnWater, btnCoffee,btnRatio,btnGrind;
    Button btnSet, btnTare, btnSave, btnRecipe;
    Button btnUnitChange,btnUnitChange_Water,btnUnitChange_Coffee,btnStartBrewing;
    TextView tvWeight_Water,tvWeight_Coffee,tvWeight_Ratio;
    SeekBar seekBar;
    SegmentedButtonGroup segmentedButtonGroup;
    NavController navController;
    ImageButton btnMenu;
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String strLoginCompanySel,strCountrySel;

    /**
     * Factor applied to the water amount to get the coffee amount. The grind segments set it from
     * 0.85 at position 0 down to 0.81 at position 4, and the start value 0.84 matches the segment
     * selected at start-up.
     */
    float coffeeGrindUnit = 0.84f;
    /**
     * Flips on every actionSet call, so it is true after an odd number of Set presses. Save runs
     * actionSet first only while it is false.
     */
    Boolean isSetPressed = false;
    /**
     * Label of the current unit, taken from unitTypes. actionSet uses whole-number output only
     * when this equals "g".
     */
    public String currentUnitString;

    public int currentUnitType;

    /**
     * Scale addresses seen in readings, in order of first arrival and without repeats. The first
     * one becomes the scale whose readings are shown.
     */
    ArrayList<String> arrMac_Address;
    /**
     * Address of the scale whose readings are shown. It stays empty until the first reading
     * arrives from a device other than nutridisk or nutriscale.
     */
    String current_Connectd_Device;


    /**
     * Grind names indexed by segment position and stored with a saved recipe. Its five entries
     * line up with the five grind factors.
     */
    String[] arrCoffreGrind = {"coarse","medium", "fine", "extrafine", "trukish"};

    HashMap recipe_data_received;
    /**
     * Name typed in the Save dialog. It is set just before saveRecipe runs, which reads it.
     */
    String recipeName_for_save;
    /**
     * Capacity reported with the latest reading. For SC02 scales it is both the overload limit and
     * the capacity sent to performMacPosting.
     */
    int scale_capacity;
    ArrayList<String> unitTypes;
    /**
     * weightInGram is the latest raw reading from the selected scale, before tare. itemWeight
     * holds the tared value in the displayed unit.
     */
    float weightInGram,itemWeight;


    /**
     * Inflates the layout, binds every view and sets start values that must agree: segment 1 with
     * factor 0.84, and seek bar 15 with the label "1:15". doLocalizeUI needs activity, unitTypes
     * and the buttons in place before it runs, because it writes to all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_smartcafe_scale, container,false);

        activity = (MainActivity)(getActivity());

        activity.setDrawerLocked(false);

        // Seeded with two entries, then rebuilt in full by doLocalizeUI before this method
        // returns.
        unitTypes = new ArrayList<String>();
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_GRAM));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_OZ));

        // The editor is kept so the unit picker can store the last chosen unit.
        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        editor = preferences.edit();

        arrMac_Address = new ArrayList<>();
        current_Connectd_Device="";

        strLoginCompanySel = preferences.getString(Constant.PREF_LOGIN, "");

        tvConnectStatus = rootView.findViewById(R.id.tvTitle_Alert_info);

        strCountrySel = preferences.getString(Constant.PREF_COUNTRY, "");


        btnSet = rootView.findViewById(R.id.btnSet_cafe);
        btnTare = rootView.findViewById(R.id.btnTareZero_cafe);
        btnUnitChange = rootView.findViewById(R.id.btnUnitChange_cafe);
        btnUnitChange_Water = rootView.findViewById(R.id.btnChangeUnit_water);
        btnUnitChange_Coffee= rootView.findViewById(R.id.btnChangeUnit_coffee);

        btnWater = rootView.findViewById(R.id.btn_water);
        btnCoffee = rootView.findViewById(R.id.btn_coffee);
        btnRatio = rootView.findViewById(R.id.btn_ratio);
        btnGrind = rootView.findViewById(R.id.btn_grind);

        btnSave = rootView.findViewById(R.id.btnSave_cafe);
        btnRecipe = rootView.findViewById(R.id.btnRecipes_cafe);

        tvWeight_Water = rootView.findViewById(R.id.tvWeightReading_water);
        tvWeight_Coffee = rootView.findViewById(R.id.tvWeightReading_coffee);
        tvWeight_Ratio = rootView.findViewById(R.id.tvWeightReading_ratio);

        seekBar = rootView.findViewById(R.id.seekBar);
        btnStartBrewing = rootView.findViewById(R.id.btnStartBrewing);

        segmentedButtonGroup = rootView.findViewById(R.id.segmentedButtonGroup);
        // Position 1 matches the initial coffeeGrindUnit of 0.84, so the segment and the factor
        // agree before any tap.
        segmentedButtonGroup.setPosition(1,true);


        tareValue = 0f;

        doLocalizeUI();

        // Maps segment positions 0 to 4 to factors 0.85 to 0.81. A position outside that range
        // leaves the factor unchanged.
        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                switch(position){
                    case 0:
                        coffeeGrindUnit = 0.85f;
                        break;
                    case 1:
                        coffeeGrindUnit = 0.84f;
                        break;
                    case 2:
                        coffeeGrindUnit = 0.83f;
                        break;
                    case 3:
                        coffeeGrindUnit = 0.82f;
                        break;
                    case 4:
                        coffeeGrindUnit = 0.81f;
                        break;
                }
            }
        });

        // Label and progress start in step at 15. After that, onProgressChanged rewrites the
        // label, and actionSet parses the number after the colon; progress 0 would give "1:0" and
        // zero water.
        tvWeight_Ratio.setText("1:15");

        seekBar.setProgress(15);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes here. Water and coffee are recalculated only when Set is
                // pressed.
                tvWeight_Ratio.setText(String.format("1:%d",progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        tvWeight = rootView.findViewById(R.id.tvWeightReading_Info);

        // Index into unitTypes. handleWeightEntry shows grams for 0, kilograms for 1, pounds for 2
        // and ounces for any other index.
        currentUnitType = Constant.UNIT_GRAM;
        currentUnitString = "g"; //g

        return rootView;
    }

    /**
     * Wires all buttons once the view exists, since findNavController looks the controller up from
     * the view hierarchy. It then registers this fragment with the activity so readings start
     * arriving, and shows the current connection state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navController = Navigation.findNavController(view);

        ImageButton btnHelp = rootView.findViewById(R.id.btnHelp_brew);
        btnMenu = rootView.findViewById(R.id.btnMenu_cafe);

        // Help opens ChatActivity as a separate screen.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatIntent = new Intent(activity, ChatActivity.class);
                startActivity(chatIntent);
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened only when the activity has one.
                if (activity.drawerLayout != null) {
                    activity.drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSet(btnSet);
            }
        });

        // Stores the current raw reading as the tare and shows 0 at once; later readings display
        // weight minus this value. Example: tare at 150 g, then a reading of 400 g shows 250.
        btnTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(weightInGram < 0){
                    tareValue = 0;
                }
                else {
                    tareValue = weightInGram;
                }
                tvWeight.setText("0");
                weightInGram = 0;

                // An emulator has no scale, so a fixed packet and address are fed to the
                // activity's SC02 reading handler to produce a reading.
                if(IDUtilityManager.isEmulator()){
                    String value = "CA100F02020003E85A00050050FB198AB0F6D5";
                    byte[] dataValue = HexUtil.hexStringToBytes(value);
                    activity.deviceConnected = "SC02";
                    activity.sc02ScaleReadValueForCharacteristic(dataValue,"00:00:00:01");
                }

            }
        });

        btnUnitChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUnitChangeCafe(btnUnitChange);
            }
        });
        btnUnitChange_Water.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUnitChangeWater(btnUnitChange_Water);
            }
        });
        btnUnitChange_Coffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUnitChangeCoffee(btnUnitChange_Coffee);
            }
        });

        btnWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, LocalizationHelper.getLocalizedString(activity,R.string.cafe_msg_hot_water), Toast.LENGTH_SHORT).show();
            }
        });
        btnCoffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(activity, LocalizationHelper.getLocalizedString(activity,R.string.cafe_msg_brew_yield), Toast.LENGTH_SHORT).show();

            }
        });
        btnRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(activity, LocalizationHelper.getLocalizedString(activity,R.string.cafe_msg_ratio_grind), Toast.LENGTH_SHORT).show();
            }
        });

        btnGrind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, LocalizationHelper.getLocalizedString(activity,R.string.cafe_msg_grind_size), Toast.LENGTH_SHORT).show();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save needs a non-zero coffee amount. The text is read with a decimal comma
                // turned into a point, as actionSet does.
                if(Float.valueOf(tvWeight_Coffee.getText().toString().replace(",", ".")) == 0){
                    IDUtilityManager.showOKAlert(activity,"Unable to save recipe with 0g of tea or coffee","");

                }
                else {

                    if (recipe_data_received == null) { // only when no recipe was loaded

                        // Fills the water and coffee fields from the current reading, unless the
                        // last Set press left isSetPressed true.
                        if(!isSetPressed){
                            actionSet(btnSet);
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
                        final EditText edittext = new EditText(activity);
                        edittext.setHint("  enter here");

                        alertDialogBuilder.setMessage("");
                        alertDialogBuilder.setTitle("Recipe Name!");

                        alertDialogBuilder.setView(edittext);

                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strRecipeName = edittext.getText().toString();
                                // An empty name closes the dialog without saving.
                                if (strRecipeName.length() > 0) {
                                    IDUtilityManager.hideKeyboard(activity);
                                    recipeName_for_save = strRecipeName;
                                    saveRecipe();
                                }
                            }
                        });

                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                IDLog.d("setNegativeButton");
                            }
                        });

                        alertDialogBuilder.show();

                    }
                }

            }
        });

        btnRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                navController.navigate(R.id.action_smartCafeFragment_to_recipeListFragment);

            }
        });

        btnStartBrewing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBrewingFragment();
            }
        });


        // Registering as listener here means readings reach this fragment only after its views and
        // listeners exist.
        if (activity != null) {
            activity.showBackButton(false);
            updateBlueToothStatus(activity.isConnected);
            activity.setActivityListener(this);
        }

        // Seeds a reading of 100 in an emulator so Set and Save have a value without a scale.
        if(IDUtilityManager.isEmulator()){
            weightInGram = 100.0f;
            tvWeight.setText("100");
        }



    }

    /**
     * Called by the activity for each reading. It syncs the unit with the activity, records the
     * capacity and the sender address, then chooses which readings to show. For nutridisk and
     * nutriscale every reading goes to handleWeightEntry; for other devices only readings from the
     * first address recorded do. The connection label is refreshed on every call, whether or not
     * the reading was shown.
     */
    @Override
    public void notificationWeightReadingUpdate(float weightInGram, String MacAddress, int capacity) {
        if(activity != null) {

            if (activity.currentUnitType < unitTypes.size() && unitTypes != null)
            {
                currentUnitType = activity.currentUnitType;
                currentUnitString = unitTypes.get(currentUnitType);
            }

            scale_capacity = capacity;


            if(MacAddress != null && MacAddress.length() > 0) {

                // Keeps each address once, in arrival order.
                if(!arrMac_Address.contains(MacAddress)){
                    arrMac_Address.add(MacAddress);
                }
            }



            if(!activity.deviceConnected.equals("nutridisk") && !activity.deviceConnected.equals("nutriscale")){

                // On the first reading that carries an address, the earliest recorded address is
                // selected and this reading is shown.
                if(current_Connectd_Device.length() == 0 && arrMac_Address.size()>0){
                    current_Connectd_Device =  arrMac_Address.get(0);
                    this.weightInGram = weightInGram;
                    handleWeightEntry();
                }
                else{
                    // Readings from any other scale are dropped and leave weightInGram unchanged.
                    if(current_Connectd_Device.equals(MacAddress)){
                        this.weightInGram = weightInGram;
                        handleWeightEntry();
                    }
                }

            }
            else{
                this.weightInGram = weightInGram;
                handleWeightEntry();
            }


            updateBlueToothStatus(activity.isConnected);
        }
    }

    @Override
    public void notificationBatteryStatusUpdate(int battery){

    }

    /**
     * Relabels the screen. The displayed reading and unit button keep their old text until the
     * next handleWeightEntry.
     */
    @Override
    public void languageDidChange() {
        doLocalizeUI();
    }

    /**
     * Sets the title and button labels and rebuilds unitTypes. Positions in this list are used as
     * unit numbers: the pickers pass the tapped position to convertUnit and changeUnit, and
     * handleWeightEntry looks labels up by activity.currentUnitType, so the entries must keep this
     * order. The list has 20 entries, or 29 when isChinaSpecific is true.
     */
    void doLocalizeUI(){


        activity.toolbar.setTitle(LocalizationHelper.getLocalizedString(activity,R.string.app_name));

        // The same list object is kept and refilled, so anything holding a reference to it sees
        // the new contents.
        unitTypes.clear();
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_GRAM));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_KG));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_LB));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_OZ));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_FLOZ));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_ML_WATER));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_ML_MILK));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_GN));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CT));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_DWT));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_OZT));

        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_BUTTER));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_ALL_PURPOSE_FLOUR));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_CONFECTIONAR_SUGAR));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_BREAD_FLOUR));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_ROLLED_OATS));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_WHITE_SUGAR));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_BROWN_SUGAR));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_TBSP_HONEY_MOLASSES_SYRUP));
        unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CUP_HONEY_MOLASSES_SYRUP));

        if (activity.isChinaSpecific()){
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_MONEY_CONTINENTAL));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_MONEY_HONG_KONG));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_MONEY_TAIWAN));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_TWO_CONTINENTAL));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_TWO_TAIWAN));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_TWO_HONG_KONG));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_JIN_CONTINENTAL));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_JIN_TAIWAN));
            unitTypes.add(LocalizationHelper.getLocalizedString(activity,R.string.UNIT_JIN_HONG_KONG));
        }

        btnTare.setText(LocalizationHelper.getLocalizedString(activity,R.string.cafe_button_tare));
        btnSet.setText(LocalizationHelper.getLocalizedString(activity,R.string.cafe_button_set));
        btnStartBrewing.setText(LocalizationHelper.getLocalizedString(activity,R.string.cafe_button_start_brew));
        btnSave.setText(LocalizationHelper.getLocalizedString(activity,R.string.cafe_button_save));
        btnRecipe.setText(LocalizationHelper.getLocalizedString(activity,R.string.cafe_button_recipes));

    }



    /**
     * Turns the raw weightInGram into display text. It subtracts the tare, then converts or
     * formats by unit, and replaces the text with "overload" when the raw reading passes the
     * device's limit. It reports the capacity through performMacPosting, then writes the text and
     * the unit label on the UI thread. The activity's device type and readingDecimal are read on
     * every call.
     */
    public void handleWeightEntry(){

        if (activity != null) {
            // The activity's unit overrides any value set on this fragment. The label is updated
            // only when the index is inside unitTypes.
            currentUnitType = activity.currentUnitType;

            if(currentUnitType < unitTypes.size() && unitTypes != null){
                currentUnitString = unitTypes.get(currentUnitType);
            }

        }
        else{
            currentUnitString = unitTypes.get(currentUnitType);
        }

        float newWeightValue = weightInGram - tareValue;

        String strWeightDisplay ;

        // In grams, readingDecimal picks 0 to 3 decimals: 220.456 with readingDecimal 2 shows
        // "220.46". Kilograms and pounds show three decimals, and any other unit shows ounces with
        // three decimals: 220 g becomes "7.760".
        if(currentUnitType == Constant.UNIT_GRAM){
            strWeightDisplay = String.format("%d",(int)newWeightValue);

            // For nutridisk and nutriscale, the gram reading stays a truncated whole number: 220.9
            // shows "220".
            if(!activity.deviceConnected.equals("nutridisk") && !activity.deviceConnected.equals("nutriscale")){
                if(activity.readingDecimal == 1){
                    strWeightDisplay = String.format("%.1f",newWeightValue);

                }
                else if(activity.readingDecimal == 2){
                    strWeightDisplay = String.format("%.2f",newWeightValue);

                }
                else if(activity.readingDecimal == 3){
                    strWeightDisplay = String.format("%.3f",newWeightValue);

                }
                else{
                    // Any other readingDecimal rounds instead: 220.6 shows "221".
                    strWeightDisplay = String.format("%.0f",newWeightValue);
                }
            }

        }
        else if(currentUnitType == Constant.UNIT_KG){
            newWeightValue = newWeightValue / 1000;
            strWeightDisplay = String.format("%.3f",newWeightValue);
        }
        else if(currentUnitType == Constant.UNIT_LB){
            newWeightValue = (float) (0.0022046 * newWeightValue);
            strWeightDisplay = String.format("%.3f",newWeightValue);
        }
        else{
            newWeightValue = (float) (0.035274 * newWeightValue);
            strWeightDisplay = String.format("%.3f",newWeightValue);
        }
        // Holds the value after tare, in the displayed unit.
        itemWeight = newWeightValue;

        // Limits are checked against the raw reading before tare, so a tared container still
        // counts toward overload. smartchef01 allows 15000, and SC02 allows its reported capacity.
        // Other devices get a limit chosen by readingDecimal: 0 gives 5000 with overload above
        // 4999, 1 gives 3000, 2 gives 500, and any other value gives 5000 with no overload check.
        String strCapacity = "15000";
        if(activity.deviceConnected.equals("smartchef01")){
            if(weightInGram > 15000){
                strWeightDisplay = "overload";
            }
        }
        else if(activity.deviceConnected.equals("SC02")){
            strCapacity = String.format("%d",scale_capacity);
            // Rounding first means 2000.4 passes a capacity of 2000, while 2000.5 shows overload.
            if (Math.round(weightInGram) > scale_capacity){
                strWeightDisplay = "overload";
            }
        }
        else{

            if(activity.readingDecimal == 0){
                strCapacity = "5000";
                if(weightInGram > 4999){
                    strWeightDisplay = "overload";
                }
            }
            else if(activity.readingDecimal == 1){
                strCapacity = "3000";
                if(weightInGram > 3000){
                    strWeightDisplay = "overload";
                }
            }
            else if(activity.readingDecimal == 2){
                strCapacity = "500";
                if(weightInGram > 500){
                    strWeightDisplay = "overload";
                }
            }
            else{
                strCapacity = "5000";
            }
        }




        // Sent on every shown reading, with the capacity text chosen above.
        activity.performMacPosting(strCapacity);

        // Copied to a final local so the Runnable can capture it. runOnUiThread keeps the view
        // updates on the UI thread, whichever thread delivered the reading.
        final String finalWeightText = strWeightDisplay;
        activity.runOnUiThread(new Runnable() {
            @Override

            public void run() {
                tvWeight.setText(finalWeightText);
                btnUnitChange.setText(currentUnitString);

            }
        });
    }

    /**
     * Builds a fixed list of five brewing alerts and gathers the current screen values as text. It
     * inserts one row into local_recipes and, if that works, the same row without isUploaded into
     * local_recipes_merge. The success alert appears only when both inserts succeed; failures are
     * only logged.
     */
    void saveRecipe(){

        // Alerts are numbered 1 to 5 with durations 15, 30, 45, 45 and 45, all stored as strings.
        // A JSON error leaves the array holding the alerts added so far.
        JSONArray alertArray= new JSONArray();
        JSONObject alertObject = new JSONObject();
        try {

            alertObject.put("srno","1");
            alertObject.put("desc",LocalizationHelper.getLocalizedString(activity,R.string.brewing_alert_1));
            alertObject.put("duration","15");
            alertArray.put(alertObject);

            alertObject = new JSONObject();
            alertObject.put("srno","2");
            alertObject.put("desc",LocalizationHelper.getLocalizedString(activity,R.string.brewing_alert_2));
            alertObject.put("duration","30");
            alertArray.put(alertObject);

            alertObject = new JSONObject();
            alertObject.put("srno","3");
            alertObject.put("desc",LocalizationHelper.getLocalizedString(activity,R.string.brewing_alert_3));
            alertObject.put("duration","45");
            alertArray.put(alertObject);

            alertObject = new JSONObject();
            alertObject.put("srno","4");
            alertObject.put("desc",LocalizationHelper.getLocalizedString(activity,R.string.brewing_alert_4));
            alertObject.put("duration","45");
            alertArray.put(alertObject);

            alertObject = new JSONObject();
            alertObject.put("srno","5");
            alertObject.put("desc",LocalizationHelper.getLocalizedString(activity,R.string.brewing_alert_5));
            alertObject.put("duration","45");
            alertArray.put(alertObject);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // nextInt(100001) gives 0 to 100000, so ids run from sc-100000 to sc-200000. _id and
        // record_id get the same value.
        String recipeId = String.format("sc-%d",new Random().nextInt(100001) + 100000);
        String recipeRecord_Id = recipeId;


        // Values are taken from what the views show, so they carry the displayed rounding and
        // units.
        String strWeight = escapeSqlText(tvWeight.getText().toString());
        String strUnit = escapeSqlText(btnUnitChange.getText().toString());
        // The segment position indexes the grind names, and positions 0 to 4 cover all five.
        String strCoffeeGrind = escapeSqlText(arrCoffreGrind[segmentedButtonGroup.getPosition()]);

        String posixFormatDateTime = escapeSqlText(IDUtilityManager.getUTCPosixFormateDate(new Date()));
        // quotes are doubled so the text stays inside the SQL string literals
        String recipeName = escapeSqlText(recipeName_for_save);
        String coffeeVal = escapeSqlText(tvWeight_Coffee.getText().toString());
        String coffeeUnit = escapeSqlText(btnUnitChange_Coffee.getText().toString());
        String waterVal = escapeSqlText(tvWeight_Water.getText().toString());
        String waterUnit = escapeSqlText(btnUnitChange_Water.getText().toString());
        String ratioVal = escapeSqlText(tvWeight_Ratio.getText().toString());
        String alertData = escapeSqlText(alertArray.toString());
        String user_id = escapeSqlText(activity.preferences.getString(Constant.App_User_ID, ""));
        recipeId = escapeSqlText(recipeId);
        recipeRecord_Id = escapeSqlText(recipeRecord_Id);

        // The outer format only inserts the column list and value template after the table name.
        // Placeholders inside an argument are not reformatted, so the result still holds fourteen
        // quoted %s slots and two %d slots for the flags, which the next format call fills.
        String strInsertQuery_LocalRecipes = String.format("insert into local_recipes%s","(_id,record_id, date,name,coffee,coffee_unit,water,water_unit,ratio,coffee_grind,coffee_grind_unit,coffee_grind_size,alert_data,user_id,isUploaded,isDeleted)"
                + " values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d,%d)");


        int isUpload = 0;
        boolean isDeleted = false;


        // Arguments follow the column order, so coffee_grind gets the scale reading text,
        // coffee_grind_unit the main unit label and coffee_grind_size the grind name. isUploaded
        // and isDeleted are both written as 0.
        String finalQuery = String.format(strInsertQuery_LocalRecipes,recipeId,recipeRecord_Id,posixFormatDateTime,recipeName,coffeeVal,coffeeUnit,waterVal,waterUnit,ratioVal,strWeight,strUnit,strCoffeeGrind,
                 alertData,user_id,isUpload,isDeleted?1:0);

        boolean response = activity.dbManager.executeQuery(finalQuery);

        // The merge row is written only after the local row succeeds, so a failed first insert
        // leaves both tables untouched. A failed merge insert leaves the local row in place.
        if (response) {
            IDLog.d("saveRecipe_toLocalDB local: success");

            // for merge table

            String strInsertQuery_local_recipes_merge = String.format("insert into local_recipes_merge%s","(_id,record_id, date,name,coffee,coffee_unit,water,water_unit,ratio,coffee_grind,coffee_grind_unit,coffee_grind_size,alert_data,user_id,isDeleted)"
                    + " values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d)");


            // Same values as the local row minus isUploaded: fourteen text slots and one %d for
            // isDeleted.
            String finalmergeQuery = String.format(strInsertQuery_local_recipes_merge,recipeId,recipeRecord_Id,posixFormatDateTime,recipeName,coffeeVal,coffeeUnit,waterVal,waterUnit,ratioVal,strWeight,strUnit,strCoffeeGrind,
                    alertData,user_id,isDeleted?1:0);

            boolean response2 = activity.dbManager.executeQuery(finalmergeQuery);
            if(response2){
                IDLog.d("saveRecipe_toLocalDB merge: success");
                IDUtilityManager.showOKAlert(activity, Constant.MSG_SUCCESS,"saved successfully");
            }
            else{
                IDLog.d("saveRecipe_toLocalDB merge: Error");
            }


        } else {
            IDLog.d("saveRecipe_toLocalDB local: Error");
        }
    }

    /**
     * Doubles each single quote, so it's becomes it''s inside a quoted value. A null input is
     * returned as null, which String.format then writes as the text null.
     */
    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * When connected, asks the activity to run checkForUserToMac and shows the connected label in
     * the connect colour; otherwise shows the disconnected label. Called at start-up and after
     * every reading notification.
     */
    @Override
    public void updateBlueToothStatus(Boolean isReconnected){
        if(isReconnected){
            activity.checkForUserToMac();
            tvConnectStatus.setText(R.string.CONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleConnect);
        }
        else{
            tvConnectStatus.setText(R.string.DISCONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleDisconnect);
        }
    }

    /**
     * Shows unitTypes in a centred dialog. A tap stores the position under the last-unit
     * preference key, using commit, which writes synchronously, then hands the position to
     * activity.convertUnit. This fragment does not change its own unit here: handleWeightEntry
     * takes the unit from activity.currentUnitType on the next reading.
     */
    public void actionUnitChangeCafe(View view){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.alert_select_unitlist, null);

        dialogBuilder.setView(dialogView);
        final ListView listView = dialogView.findViewById(R.id.listview);

        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, unitTypes);
        listView .setAdapter(arrayAdapter);

        final AlertDialog alertDialog = dialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // List view Item Clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // save state to shared preferences
                editor.putInt("reflex.smartcafe.coffee_tea_brewing_last_unit", position);
                editor.commit();

                activity.convertUnit(position,true, "");

                alertDialog.dismiss();
            }
        });

        // Cancel Button Clicked
        Button btnCancel = dialogView.findViewById(R.id.buttoncancellist);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
      }

    /**
     * Sets the unit and redraws the reading. handleWeightEntry then replaces currentUnitType with
     * activity.currentUnitType whenever activity is set.
     */
    public void changeUnit(int unitType)
    {
        currentUnitType = unitType;
        handleWeightEntry();
    }

    /**
     * Same picker as for the main unit, but the tapped position goes to changeUnit with "coffee".
     * Only the coffee field and its unit button change, and nothing is stored in preferences.
     */
    public void actionUnitChangeCoffee(View view){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.alert_select_unitlist, null);

        dialogBuilder.setView(dialogView);
        final ListView listView = dialogView.findViewById(R.id.listview);

        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, unitTypes);
        listView .setAdapter(arrayAdapter);

        final AlertDialog alertDialog = dialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // List view Item Clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeUnit(position,"coffee");
                alertDialog.dismiss();
            }
        });

        // Cancel Button Clicked
        Button btnCancel = dialogView.findViewById(R.id.buttoncancellist);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Water counterpart of actionUnitChangeCoffee: the tapped position rewrites the water field
     * and its unit button.
     */
    public void actionUnitChangeWater(View view){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.alert_select_unitlist, null);

        dialogBuilder.setView(dialogView);
        final ListView listView = dialogView.findViewById(R.id.listview);

        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, unitTypes);
        listView .setAdapter(arrayAdapter);

        final AlertDialog alertDialog = dialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // List view Item Clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeUnit(position,"water");
                alertDialog.dismiss();
            }
        });

        // Cancel Button Clicked
        Button btnCancel = dialogView.findViewById(R.id.buttoncancellist);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Replaces the field text with the raw scale reading, before tare, converted to the chosen
     * unit; the field's previous value is not used. Example: a reading of 500 g picked as
     * kilograms gives "0.500". Units other than gram, kilogram, pound and ounce set the field to
     * "0" but still change its unit label. A field name other than coffee or water changes
     * nothing.
     */
    public void changeUnit(int unitType, String fieldName){
        String convertedValue="0";
        // unitType must be a valid position in unitTypes; the pickers pass the tapped row.
        String newUnit = unitTypes.get(unitType) ;

        switch (unitType)
        {
            case Constant.UNIT_GRAM:

                convertedValue = String.format("%d",(int)weightInGram);
                break;

            case Constant.UNIT_KG:

                float convertedKgValue = weightInGram /1000;
                convertedValue = String.format("%.3f",convertedKgValue);
                break;

            case Constant.UNIT_LB:

                // 500 g × 0.0022046 = 1.1023, shown as "1.102".
                float convertedLbValue = (float) (0.0022046 * weightInGram);
                convertedValue = String.format("%.3f",convertedLbValue);

                break;

            case Constant.UNIT_OZ:

                // 500 g × 0.035274 = 17.637, shown as "17.637".
                float convertedOzValue = (float) (0.035274 * weightInGram);
                convertedValue = String.format("%.3f",convertedOzValue);


                break;

            default:

                break;
        }

        if(fieldName.equals("coffee")){
            tvWeight_Coffee.setText(convertedValue);
            btnUnitChange_Coffee.setText(newUnit);
        }
        else if(fieldName.equals("water")){
            tvWeight_Water.setText(convertedValue);
            btnUnitChange_Water.setText(newUnit);
        }

    }

    /**
     * Water is the reading times the ratio, and coffee is the water times coffeeGrindUnit. For
     * example, a reading of 20 at 1:15 gives 300 water and 300 × 0.84 = 252 coffee. Negative
     * readings and overload leave both fields unchanged, but isSetPressed still flips.
     */
    public void actionSet(View view){

        // Uses the displayed text, which is already net of tare and in the current unit, so water
        // and coffee come out in that unit.
        String coffeeTotalItem = tvWeight.getText().toString();

        // The reading is formatted in the device's locale, so a decimal comma is read as a point.
        // "overload" shows no number: NaN leaves the fields as a negative reading does.
        if(coffeeTotalItem.contains(",")){
            coffeeTotalItem = coffeeTotalItem.replace(",",".");
        }
        float coffeeCount = coffeeTotalItem.equals("overload") ? Float.NaN : Float.valueOf(coffeeTotalItem);

        if(coffeeCount >= 0){

            // Commas are removed, and the text after the last colon is the multiplier: "1:15"
            // gives 15. A label with no colon is parsed whole.
            String ratioText = tvWeight_Ratio.getText().toString();
            if(ratioText.contains(",")){
                ratioText = ratioText.replace(",","");
            }

            String[] ratio = ratioText.split(":");
            String strRatio = ratio[ratio.length - 1] ;
            float ratioValue = Float.valueOf(strRatio);

            float waterCount = coffeeCount * (ratioValue);

            // currentUnitString holds the localized unit label, so whole-number output is used
            // only when that label is exactly "g". Any other label gets one decimal: 0.5 oz at
            // 1:16 gives water "8.0", and coffee 8 × 0.84 = 6.72, shown as "6.7".
            if(currentUnitString.equals("g")){
                tvWeight_Water.setText(String.format("%.0f",waterCount));
            }
            else{
                tvWeight_Water.setText(String.format("%.1f",waterCount));
            }

            float coffeeGrind = waterCount * coffeeGrindUnit;

            if(currentUnitString.equals("g")){
                tvWeight_Coffee.setText(String.format("%.0f",coffeeGrind));
            }
            else{
                tvWeight_Coffee.setText(String.format("%.1f",coffeeGrind));
            }



         }
         else{
            Log.d(Constant.TEXT_LOG,"WeightReading is not good");
         }

        // Toggles on every call, whether or not the reading was usable.
        if(!isSetPressed){
            isSetPressed = true;
        }
        else{
            isSetPressed = false;
        }

    }

    /**
     * Hands the water text as shown and the raw tare to the brewing screen, under the keys WATER
     * and TareValue. The water is whatever the last Set produced, and its unit is not passed.
     */
    public void gotoBrewingFragment(){

        Bundle bundle = new Bundle();
        bundle.putString("WATER", tvWeight_Water.getText().toString());
        bundle.putFloat("TareValue", tareValue);
        navController.navigate(R.id.action_smartCafeFragment_to_brewingFragment,bundle);
    }



}
