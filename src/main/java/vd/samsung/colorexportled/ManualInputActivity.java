/*
 * Lets the user enter a device address and an optional PIN, then connects to the box and moves on
 * to ConnectionActivity. initView wires the views, restores the last saved address from the
 * "appData" preferences, and refills any values already typed in this session. checkValue enables
 * Add whenever UI test mode is on or the field holds text. Add hands the configured box to
 * dManager and either navigates at once in UI mode or opens the socket. connectCallback then
 * requests cabinet info, counts one success per active master cabinet, positions the cabinets,
 * clones the box, saves its IP and navigates. The PIN comes back from EnterNumberDialog through
 * the changePin handler.
 */
package vd.samsung.colorexportled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.dialog.EnterNumberDialog;
import vd.samsung.colorexportled.util.Logger;
import vd.samsung.colorexportled.util.OnKeyboardVisibilityListener;

public class ManualInputActivity extends BaseActivity implements View.OnClickListener, OnKeyboardVisibilityListener {
    private static final String TAG = "ManualInputActivity";
    private Context     context;
    private TextView    tvTitle;
    private TextView    tvGuideMsg;
    private Button      btnAdd;
    private TextView btnPin;
    private CheckBox    chk_IPv6;

    private EditText    inputIp;
    private ConstraintLayout mainTitle;
    /**
     * Mirrors the address field through afterTextChanged and outlives each initView call, so a
     * re-inflated layout can be refilled with it.
     */
    private String      ipAddress   = "";
    private String      devicePin   = "";
    private boolean     selectIPv6  = false;
    /**
     * The one box object this screen configures; every Add overwrites its name, IP and PIN and
     * passes this same instance to dManager.
     */
    private Sbox sbox        = new Sbox(1);
    private SharedPreferences appData;
    private String ipPrefer;

    private LinearLayout mSwitchUIMode;
    private ProgressDialog asyncDialog;
    private EnterNumberDialog enterNumberDialog;

    private Button      btnSearch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG,"onCreate");
        context = this;

        // The orientation is read before initView because initView looks up views in whichever
        // layout is set here.
        final int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_port_manual_input);
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_manual_input);
        }

        initView();
        // Dialog
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    private void initView() {
            mainTitle = findViewById(R.id.layout_mainTitle);
            tvTitle = findViewById(R.id.tv_title);
            tvGuideMsg = findViewById(R.id.tv_guide_msg);

            btnAdd = findViewById(R.id.manual_input_btn_add);
            btnAdd.setOnClickListener(this);
            btnPin = findViewById(R.id.manual_input_btn_pin);
            btnPin.setOnClickListener(this);

            // Showing or hiding the keyboard re-runs checkValue through onVisibilityChanged.
            setKeyboardVisibilityListener(this);

            mSwitchUIMode = findViewById(R.id.debug_mode);
            mSwitchUIMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dManager.isUIMode()) {
                        Toast.makeText(context, "UI Test Mode Off ", Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(false);
                    }
                    else
                    {
                        Toast.makeText(context, "UI Test Mode On ", Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(true);
                    }
                    // In UI mode Add is enabled even with an empty field, so toggling the mode
                    // must re-evaluate the button.
                    checkValue();
                }
            });

            chk_IPv6    = (CheckBox) findViewById(R.id.manual_inpu_chk_IPv6);
            chk_IPv6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // selectIPv6 is later sent to dManager as 0x01 or 0x00 and is used to restore
                    // the checkbox when initView runs again.
                    selectIPv6 = isChecked;
                    if(chk_IPv6.isChecked()){
                        // Free text without suggestions, so IPv6 colons and hex letters can be
                        // typed.
                        inputIp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }else{
                        inputIp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        inputIp.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                    }
                }
            });

            inputIp     = (EditText)findViewById(R.id.manual_input_ip);
            inputIp.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 checkValue();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkValue();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only afterTextChanged updates ipAddress; the other two callbacks just
                    // re-evaluate the Add button.
                    ipAddress = s.toString();
                    checkValue();
                }
            });

            tvTitle.setText(R.string.manual_input_L);
            tvGuideMsg.setText(R.string.manual_input_des);

            appData = context.getSharedPreferences("appData", MODE_PRIVATE);
            // The "IP" key is written only after a full successful connection in connectCallback,
            // so it holds the last address that fully connected.
            ipPrefer = appData.getString("IP", "");

            // Only when nothing was typed in this session: setText fires the watcher, which would
            // overwrite ipAddress with the stored address.
            if(!ipPrefer.equals("") && ipAddress.equals("")){
                sbox.setIP(ipPrefer);
                inputIp.setText(ipPrefer);
            }
            // When initView runs again for a new layout, this puts back the address typed earlier
            // in the session.
            if(!ipAddress.equals("")){inputIp.setText(ipAddress);}
            if(!devicePin.equals("")){
                // A PIN entered earlier is shown with the entered-PIN style rather than the
                // placeholder style.
                btnPin.setText(devicePin);
                btnPin.setTextAppearance(context, R.style.search_devices_enter_pin_num_btn);
            }

            // setChecked fires the checkbox listener, which also restores the text-mode input
            // type.
            if(selectIPv6){chk_IPv6.setChecked(true);}
            checkValue();
    }

    private void showConnectFailPopup(Result r){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the popup on the UI thread with the Result taken from the failed message.
                showErrorPopup(r);
            }
        });
    }

    /**
     * Total Master Cabinet Count
     * @return number of master cabinets whose first cabinet is active
     */
    private int totalMasterCabinet() {
        //  전체 캐비넷 정보를 가져온, 마스터 캐비넷 정보를 가져온다.
        int totalCnt = 0;
        // Active Cabinet Count
        for(int i=0; i<dManager.getOriSBOX().getMasterCabinetArray().size(); i++) {
            // Only element 0 of each master group is tested. For example, groups whose first
            // cabinets are active, active and inactive give 2.
            if(dManager.getOriSBOX().getMasterCabinetArray().get(i).get(0).isActiveCabinet())
                totalCnt++;
        }

        Logger.d(TAG, "totalMasterCabinet : " + totalCnt);
        return totalCnt;
    }

    private void gotoConnectionActivity(){
        Intent intent = new Intent(context, ConnectionActivity.class);
        // Clearing the task makes ConnectionActivity the new root, so Back does not return to this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.manual_input_btn_add:
                checkValue();
                sbox.setName("Sbox-1");
                // The IP is read straight from the field, not from ipAddress.
                sbox.setIP(inputIp.getText().toString());
                sbox.setPIN(devicePin);
                dManager.setOriSBOX(sbox);
                dManager.setIPv6( selectIPv6 ? 0x01:0x00);

                // Connect
                if(dManager.isUIMode()) {
                    // UI test mode skips all networking and navigates immediately.
                    gotoConnectionActivity();
                }else
                {
                    asyncDialog.setMessage("Connecting...");
                    asyncDialog.show();
                    // A box left connected by an earlier attempt whose later step failed is closed,
                    // so Add connects afresh instead of sending nothing.
                    if(dManager.getOriSBOX().isConnection()) dManager.getOriSBOX().closeSocket();
                    // The socket is opened only when no connection exists; the outcome arrives as
                    // a Handler_Connect_Sbox_Result message.
                    if(!dManager.getOriSBOX().isConnection()){
                        dManager.getOriSBOX().connectSbox(connectCallback);
                    }
                }
                break;
            case R.id.manual_input_btn_pin:

                String pinText = btnPin.getText().toString();
                // While the button still shows its placeholder label, null is passed so the dialog
                // opens empty; otherwise the current PIN pre-fills it.
                if(pinText.equals(context.getResources().getString(R.string.search_btn_pin_U))) pinText = null;

                enterNumberDialog = new EnterNumberDialog(context, 0, changePin, 1, pinText);
                enterNumberDialog.show();
                break;
        }
    }

    /**
     * Counts successful master-cabinet results for the current connection; it is reset whenever
     * the socket connects, so each Add starts from zero.
     */
    int connectCnt = 0;
    /**
     * Bound to the main looper, so the UI work in each branch runs on the main thread whichever
     * thread posts the message.
     */
    private Handler connectCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any obj but 1 is a failure and hides the spinner so the error popup is not covered by it.
            if ((int) msg.obj != Constants.Handler_Connect_SUCCESS && asyncDialog != null && asyncDialog.isShowing()) {
                asyncDialog.dismiss();
            }

            if (msg.what == Constants.Handler_Connect_Sbox_Result) {
                if((int) msg.obj == Constants.Handler_Connect_SUCCESS){
                    connectCnt = 0;
                    // The same handler receives the cabinet replies, which arrive as
                    // Handler_Connect_MCabinet_Result messages.
                    dManager.getOriSBOX().getCabinetInfo(connectCallback);
                }else{
                    Logger.d(TAG, "Connect Fail" );
                    Result r = (Result)msg.getData().getSerializable("Result");
                    showConnectFailPopup(r);
                }
            }else if (msg.what == Constants.Handler_Connect_MCabinet_Result) {
                // All Sbox(Sbox+Cabinet) Info Callback
                if((int) msg.obj == Constants.Handler_Connect_SUCCESS){
                    // With 2 active master cabinets, the first success gives 1 < 2 and waits, and
                    // the second gives 2 and proceeds. With none active, the first success already
                    // proceeds because 1 >= 0.
                    connectCnt += 1;
                    //  하나의 Sbox가 생성된 후에(전체 캐비넷 정보, 마스터 캐비넷 정보 모두 등록된 상태), 전체 캐비넷 위치파악을 1회만 동작해야 한다.
                    if(connectCnt >= totalMasterCabinet()) {
                        dManager.getOriSBOX().getCabinetPosition();
                        // Origin Sbox 정보를 얻고, 이것을 복재하여 연결된  SBOX에 Add 한다.
                        dManager.setSBOX( dManager.cloneArray(dManager.getOriSBOX()) );

                        SharedPreferences appData   = getSharedPreferences("appData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = appData.edit();
                        // Saves the IP of the cloned box, which initView will offer next time.
                        editor.putString("IP", dManager.getSBOX().getIP());

                        // commit writes synchronously, so the address is stored before this
                        // activity is left.
                        editor.commit();

                        if (asyncDialog != null && asyncDialog.isShowing()) {
                            asyncDialog.dismiss();
                        }
                        gotoConnectionActivity();
                    }
                }else{
                    Logger.d(TAG, "Connect Fail" );
                    Result r = (Result)msg.getData().getSerializable("Result");
                    showConnectFailPopup(r);
                }
            }
        }
    };

    private void checkValue() {

        // Outside UI mode the field counts as filled unless it is empty or exactly one space; two
        // spaces still enable Add.
        if(dManager.isUIMode() ){
            btnAdd.setEnabled(true);
        }else if( (!inputIp.getText().toString().equals("") && !inputIp.getText().toString().equals(" ")) )
            btnAdd.setEnabled(true);
        else
            btnAdd.setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // The layout is re-inflated here, and initView rebinds every view and listener and
            // refills them from ipAddress, devicePin and selectIPv6.
            setContentView(R.layout.activity_port_manual_input);
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_manual_input);
        }
        initView();
    }

    @Override
    protected void onResume() {

        // Re-reads the saved address on each resume.
        ipPrefer = appData.getString("IP", "");
        super.onResume();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        checkValue();
    }

    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // Detects the keyboard by comparing the root view height with the visible window frame.
        final View parentView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 100 dp, plus 48 dp on API 21 and above, to allow for the system
            // bars. That is 148 dp, or 444 px at density 3.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= 21 ? 48 : 0);
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // The listener fires only when the state flips, not on every layout pass.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }

    private final Handler changePin = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // what 0 carries an entered PIN. what 2 resets the button to the given text in the
            // default style and clears devicePin. Any other value only re-runs checkValue.
            if (msg.what == 0) {
                btnPin.setText(msg.obj.toString());
                btnPin.setTextAppearance(context, R.style.search_devices_enter_pin_num_btn);
                devicePin = msg.obj.toString();
            } else if (msg.what == 2) {
                btnPin.setText(msg.obj.toString());
                btnPin.setTextAppearance(context, R.style.text_black_500_13);
                devicePin = "";
            }
            checkValue();
        }
    };


}
