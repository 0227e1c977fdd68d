/*
 * Finds hosts on the phone's Wi-Fi subnet and lets the user pick one S-Box, enter its PIN and go
 * on to manual input or connection setup. onCreate picks the layout by orientation, binds the
 * views and starts a scan. searchDevice takes the subnet from the DHCP gateway, and sendPing
 * probes each host on its own thread. Reachable hosts are added to arrListItem on the UI thread,
 * and createList shows them through ItemAdapter, whose rows keep at most one item checked. Add and
 * Manual store the chosen box in the shared DataManager; outside UI test mode, Add first connects
 * it and waits on connectCallback before opening ConnectionActivity.
 */
package vd.samsung.colorexportled;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Result;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.dialog.EnterNumberDialog;
import vd.samsung.colorexportled.util.Logger;

/**
 * SearchDeviceActivity.java
 * Describe the connection step activity.
 * Control the S-Box search and Manual using DataManager
 * Control Enter PIN Number Dialog
 *
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "SearchDeviceActivity";

    /**
     * Set to this activity in onCreate and used for toasts, dialogs, intents and the adapter.
     */
    private Context context;

    /**
     * Holds the hosts found by the scan. Items are added only on the UI thread, from the probe
     * threads' callbacks, and Search clears it. Every ItemAdapter that createList builds wraps
     * this same list.
     */
    private ArrayList<Deviceitem> arrListItem = new ArrayList<Deviceitem>();
    /**
     * Once an adapter exists this is the same object as arrListItem; the row handlers and the Add
     * and Manual buttons read the check marks from it.
     */
    private ArrayList<Deviceitem> list;

    /**
     * Kept as a field so initView can tell, after a rotation, whether the PIN dialog is still
     * open.
     */
    private EnterNumberDialog enterNumberDialog;
    private ItemAdapter itemAdapter;

    private ConstraintLayout mainTitle;
    private TextView tvTitle;         //Step L Title
    private TextView tvGuideMsg;      //Step L Guide Message
    /**
     * Looked up only when the orientation is portrait, and every write to it is under the same
     * check.
     */
    private TextView portGuideMsg;    //Step P Guide Message
    private Button btnManual;
    private Button btnAdd;
    private TextView btnPin;
    private Button btnSearch;
    private Button btnCancel;
    private LinearLayout layoutList;
    private LinearLayout layoutNoList;
    private LinearLayout layoutNoListLoading;
    private ListView listView;

    private LinearLayout mSwitchUIMode;

    /**
     * Shared singleton that carries the chosen S-Box and the UI test mode flag to the other
     * screens.
     */
    private DataManager dManager;

    private WifiManager wifiManager;
    /**
     * Gateway and own address in dotted form; a probed host equal to either is left out of the
     * results.
     */
    private String routerAddress , myAddress , mySSID;
    /**
     * First three octets of the gateway followed by a dot, e.g. "192.168.0."; sendPing appends the
     * host number to it.
     */
    private String searchIp;
    // The entered PIN, kept so initView can restore the button after a rotation; empty while none.
    private String devicePin = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");

        context = this;

        dManager = DataManager.getInstance();

        // The layout is chosen from the current orientation; onConfigurationChanged swaps between
        // the same two layouts.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_search_devices);

        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_search_devices);
        }

        // initView must run before searchDevice, because createList, reached from the scan, writes
        // to the list views that initView binds.
        initView();
        searchDevice();
    }

    /**
     * Control screen activity
     */
    private void initView() {
        // Rebinds every view from the current content view. It runs again after each rotation, so
        // the view fields always refer to the newest layout.
        mainTitle = findViewById(R.id.layout_mainTitle);
        tvTitle = findViewById(R.id.tv_title);
        tvGuideMsg = findViewById(R.id.tv_guide_msg);

        layoutList = findViewById(R.id.search_list);
        layoutNoList = findViewById(R.id.search_no_list);
        layoutNoListLoading = findViewById(R.id.search_no_list_loading);

        btnManual = findViewById(R.id.search_btn_manual);
        btnManual.setOnClickListener(this);

        btnAdd = findViewById(R.id.search_btn_add);
        btnAdd.setOnClickListener(this);

        btnPin = findViewById(R.id.search_btn_pin);
        btnPin.setOnClickListener(this);
        // A non-empty devicePin means a PIN was entered earlier, so its text and style are put
        // back on the newly bound button.
        if(!devicePin.equals("")){
            btnPin.setText(devicePin);
            btnPin.setTextAppearance(context, R.style.search_devices_enter_pin_num_btn);
        }

        btnSearch = findViewById(R.id.search_btn_search);
        btnSearch.setOnClickListener(this);

        btnCancel = findViewById(R.id.search_btn_cancel);
        btnCancel.setOnClickListener(this);


        //UI Test Mode Switch
        mSwitchUIMode = findViewById(R.id.debug_mode);
        // Toggles the DataManager UI test mode; in that mode Add skips the connection and opens
        // ConnectionActivity directly.
        mSwitchUIMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dManager.isUIMode()) {
                    Toast.makeText(context, "UI Test Mode Off ", Toast.LENGTH_SHORT).show();
                    dManager.setUIMode(false);
                }else {
                    Toast.makeText(context, "UI Test Mode On ", Toast.LENGTH_SHORT).show();
                    dManager.setUIMode(true);
                }
            }
        });

        // list is assigned only in the ItemAdapter constructor. It is therefore null on the first
        // call from onCreate and set after a rotation rebuilds the views; Add is enabled only while
        // a device is checked, as the row handlers keep it.
        boolean anyChk = false;
        for (int i = 0; list != null && i < list.size(); i++) if (list.get(i).getChk()) anyChk = true;
        if(anyChk){
            btnAdd.setEnabled(true);
        }else{
            btnAdd.setEnabled(false);
        }

        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            portGuideMsg = findViewById(R.id.search_devices_port_guide_msg);
        }
        // While the PIN dialog is still showing, the connection title stays; otherwise the device
        // search title is shown, as changePin also sets once the dialog returns.
        if(enterNumberDialog != null && enterNumberDialog.isShowing()){
            tvTitle.setText(R.string.search_connection_L);
            tvGuideMsg.setText(R.string.search_connection_des);
            if (currentOri == Configuration.ORIENTATION_PORTRAIT){
                portGuideMsg.setText(R.string.search_connection_des);
            }
        }else{
            tvTitle.setText(R.string.search_devices_L);
            tvGuideMsg.setText(R.string.search_devices_des);
            if (currentOri == Configuration.ORIENTATION_PORTRAIT){
                portGuideMsg.setText(R.string.search_devices_des);
            }
        }
    }

    /**
     * Read the gateway and own address of the Wi-Fi network and start the scan
     */
    private void searchDevice() {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int gatewayIp = dhcpInfo.gateway;
        routerAddress = String.format("%d.%d.%d.%d",
                (gatewayIp & 0xff)
                ,(gatewayIp >> 8 & 0xff)
                ,(gatewayIp >> 16 & 0xff)
                ,(gatewayIp >> 24 & 0xff));

        searchIp = String.format("%d.%d.%d." ,
                (gatewayIp & 0xff)
                ,(gatewayIp >> 8 & 0xff)
                ,(gatewayIp >> 16 & 0xff));

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // getIpAddress uses the same byte order; Formatter.formatIpAddress turns it into the
        // dotted form that each probed host is compared against.
        myAddress = Formatter.formatIpAddress(ip);

        mySSID = wifiInfo.getSSID();

        Logger.d(TAG, " routerAddress  >> " + routerAddress);
        Logger.d(TAG, " myAddress  >> " + myAddress);
        Logger.d(TAG, " SSID  >> " + mySSID);
        Logger.d(TAG, " BSSID  >> " + wifiInfo.getBSSID());

        sendPing();
    }

    private void sendPing(){
        // Starts one thread per candidate, with i running from 0 to 255 and host number i + 1
        // appended to searchIp. The method returns without waiting for any of the threads.
        for ( int i = 0; i <= 255; i++ ){
            String Ip = searchIp + (i+1);
            // j copies i because the anonymous thread can only capture an effectively final value.
            // The name uses j + 1, so the name number equals the last octet: host .5 is listed as
            // S-Box5.
            final int j = i;
            Thread t = new Thread() {
                public void run() {
                    try {
                        InetAddress ia = InetAddress.getByName(Ip);
                        // Each probe waits up to 3000 ms; a host that does not answer just ends
                        // its thread.
                        if (ia.isReachable(3000) ) {

                            Logger.d(TAG, "search IPv4 >> " + Ip );
                            Logger.d(TAG, "search NAME >> " + ia.getHostName() );

                            // The router and this phone also answer, so they are dropped before an
                            // item is made.
                            if(!Ip.equals(routerAddress) && !Ip.equals(myAddress)) {
                                Deviceitem deviceitem = new Deviceitem("S-Box" + (j + 1), Ip, false);
                                // The list backs the adapter, so it is only changed on the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        arrListItem.add(deviceitem);
                                        if(itemAdapter != null)
                                            itemAdapter.notifyDataSetChanged();
                                        // The first device found shows the list and attaches the adapter.
                                        if(arrListItem.size() == 1) createList();
                                    }
                                });
                            }
                        }
                    } catch (UnknownHostException e) {
                        // A failed lookup or probe is logged and ends only that host's thread; the
                        // other probes go on.
                        Log.d("UnknownHost Exception", String.valueOf(e));
                    } catch (IOException e) {
                        Log.d("IO Exception", String.valueOf(e));
                    } catch (IllegalArgumentException e) {
                        Log.d("IllegalArgumentExceptio", String.valueOf(e));
                    }
                }
            };
            t.start();
        }
        // Runs as soon as the threads are started, not after they finish. It sees only the entries
        // already added at that moment; later hits arrive through runOnUiThread, the first of
        // which shows the list.
        createList();
    }

    private void createList(){
        // Notifies the previous adapter, then builds a new one over the same arrListItem. That
        // constructor also points list at it again.
        if(itemAdapter != null)
            itemAdapter.notifyDataSetChanged();
        listView =  findViewById(R.id.devices_listView);

        // The row layout follows the orientation, just as the screen layout does.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            itemAdapter = new ItemAdapter(context, R.layout.layout_port_devices_list_row, arrListItem);
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            itemAdapter = new ItemAdapter(context, R.layout.layout_land_devices_list_row, arrListItem);
        }

        // With no hosts, the empty message shows and the loading view hides. Otherwise the list
        // shows and the new adapter is attached.
        if(arrListItem.size() <= 0){
            layoutList.setVisibility(View.GONE);
            layoutNoList.setVisibility(View.VISIBLE);
            layoutNoListLoading.setVisibility(View.GONE);
        }else{
            layoutList.setVisibility(View.VISIBLE);
            layoutNoList.setVisibility(View.GONE);
            layoutNoListLoading.setVisibility(View.GONE);
            listView.setAdapter(itemAdapter);
        }

    }

    /**
     *  Define button click actions
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn_add:
            case R.id.search_btn_manual:
                // list is set only by the ItemAdapter constructor. createList always runs at the
                // end of sendPing, which onCreate reaches, so list is set before any click.
                Logger.d(TAG, ">>>>>>>>>>>size = " + list.size() );
                // Name, IP and PIN are copied only from a checked row, and single selection leaves
                // at most one. With no row checked, which Manual allows, the Sbox is stored as
                // constructed.
                Sbox sbox = new Sbox(1);
                for (int i = 0 ; i<list.size(); i++) {
                    if (list.get(i).getChk()) {
                        sbox.setName(list.get(i).getName());
                        sbox.setIP(list.get(i).getIp());
                        sbox.setPIN(devicePin);
                    }
                }

                dManager.setOriSBOX(sbox);

                Intent intent;

                // Both buttons store the same S-Box in DataManager first; only the next screen
                // differs. Add connects the box first, as manual input does; connectCallback then
                // opens connection setup.
                if (v.getId() == R.id.search_btn_manual) {
                    intent = new Intent(context, ManualInputActivity.class);
                } else if (!dManager.isUIMode()) {
                    // The break skips startActivity, because connectCallback opens
                    // ConnectionActivity once the box and its cabinets have answered.
                    sbox.connectSbox(connectCallback);
                    break;
                } else {
                    intent = new Intent(context, ConnectionActivity.class);
                }
                startActivity(intent);

                break;

            case R.id.search_btn_pin:
                tvTitle.setText(R.string.search_connection_L);
                tvGuideMsg.setText(R.string.search_connection_des);

                int currentOri = getApplicationContext().getResources().getConfiguration().orientation;
                if (currentOri == Configuration.ORIENTATION_PORTRAIT){
                    portGuideMsg.setText(R.string.search_connection_des);
                }

                // The current button text is passed to the dialog as its starting value only when
                // its colour matches colorTheme; otherwise the dialog gets an empty string.
                String textPin = "";
                if (btnPin.getCurrentTextColor() == getResources().getColor(R.color.colorTheme)) {
                    textPin = btnPin.getText().toString();
                }

                enterNumberDialog = new EnterNumberDialog(context, 0  , changePin, 0 , textPin);
                enterNumberDialog.show();
                break;

            case R.id.search_btn_search:
                // A new scan starts from an empty list, so the hosts found before are not added twice.
                arrListItem.clear();
                // Add stays disabled until a row in the new results is checked.
                btnAdd.setEnabled(false);
                layoutNoList.setVisibility(View.GONE);
                layoutNoListLoading.setVisibility(View.VISIBLE);
                sendPing();
                break;

            case R.id.search_btn_cancel:
                // Only swaps the loading view for the empty message. Probe threads that have
                // already started keep running and can still add hosts.
                layoutNoListLoading.setVisibility(View.GONE);
                layoutNoList.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Custom ListView Adapter
     */
    private class ItemAdapter extends ArrayAdapter {
        /**
         * Row layout resource; it is inflated into a new LinearLayout for each row that is not
         * recycled.
         */
        private int mResource;
        private Context mContext;

        public ItemAdapter(Context context, int resource, ArrayList<Deviceitem> _list) {
            super(context, resource, _list);
            mResource =  resource;
            // Points the outer list at the adapter's data, so list and arrListItem become the same
            // object.
            list = _list;
            mContext = context;
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LinearLayout itemView;

            // The inflated row is wrapped in a LinearLayout, so a recycled convertView can be cast
            // back to that type.
            if (convertView == null) {
                itemView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(mResource, itemView, true);
            } else {
                itemView = (LinearLayout)convertView;
            }

            // Deal with view components
            TextView name = itemView.findViewById(R.id.devices_sBox_name);
            name.setText(list.get(position).getName());

            TextView ip = itemView.findViewById(R.id.devices_sBox_ip);
            ip.setText(list.get(position).getIp());

            // CheckBox
            final CheckBox checkBox = itemView.findViewById(R.id.devices_check_btn);
            // Listeners are set again on every bind, because a recycled row may have served
            // another position.
            checkBox.setChecked(list.get(position).getChk());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single selection: every other item is cleared, so anyChecked can only be true
                    // for this row. The add button is enabled only while one row is checked.
                    list.get(position).setChk(checkBox.isChecked());
                    Boolean anyChecked = false;
                    for (int i = 0 ; i < list.size(); i++){
                        if (i != position){
                            list.get(i).setChk(false);
                        }
                        if(list.get(i).getChk()){
                            anyChecked = true;
                        }
                    }
                    // Redraws the list so that rows cleared by the loop lose their marks.
                    itemAdapter.notifyDataSetChanged();
                    if(anyChecked){
                        btnAdd.setEnabled(true);
                    }else{
                        btnAdd.setEnabled(false);
                    }
                }
            });

            LinearLayout clickItem = itemView.findViewById(R.id.devices_check_layout);
            clickItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row layout flips the check box, then runs the same
                    // single-selection update as the box itself.
                    if(checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                    list.get(position).setChk(checkBox.isChecked());
                    Boolean anyChecked = false;
                    for (int i = 0 ; i < list.size(); i++){
                        if (i != position){
                            list.get(i).setChk(false);
                        }
                        if(list.get(i).getChk()){
                            anyChecked = true;
                        }
                    }
                    itemAdapter.notifyDataSetChanged();
                    if(anyChecked){
                        btnAdd.setEnabled(true);
                    }else{
                        btnAdd.setEnabled(false);
                    }
                }
            });

            return itemView;
        }
    }

    /**
     * ListView Item Data
     */
    private class Deviceitem {
        /**
         * Row data: the display name "S-Box" plus the host number, the dotted IP, and the check
         * mark.
         */
        private String name;
        private int pin;
        private String ip;
        /**
         * Boxed Boolean; its only creator, sendPing, always passes false.
         */
        private Boolean chk;

        public Deviceitem(String name, String ip, Boolean chk) {
            this.name = name;
            this.ip = ip;
            this.chk = chk;
        }

        public String getName() { return this.name; }
        public int getPin() { return this.pin; }
        public String getIp() { return this.ip; }
        public Boolean getChk() { return this.chk; }
        public void setChk(Boolean chk) { this.chk = chk; }
    }

    /**
     * Change screen orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this instead of recreating the activity, so arrListItem, devicePin and
        // enterNumberDialog survive. The layout is swapped, the views are rebound and a fresh
        // adapter is attached to the new list view.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_search_devices);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_land_search_devices);
        }
        initView();
        createList();
    }
    /**
     * Connect results of Add, as on manual input: what 0 is the box, what 1 one master cabinet;
     * obj 1 is success. Once every active master cabinet has answered, the box becomes the working
     * SBOX and connection setup opens.
     */
    private int connectCnt = 0;
    /**
     * Bound to the main looper, so the messages from the Sbox connect and cabinet calls are
     * handled on the UI thread.
     */
    private final Handler connectCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Sbox sbox = dManager.getOriSBOX();
            // Any failed step ends the flow and shows the Result that the message carries under
            // the key "Result".
            if ((int) msg.obj != Constants.Handler_Connect_SUCCESS) {
                Result r = (Result) msg.getData().getSerializable("Result");
                runOnUiThread(() -> showErrorPopup(r));
            } else if (msg.what == Constants.Handler_Connect_Sbox_Result) {
                // The counter is reset each time the box answers, so each attempt counts cabinet
                // answers from zero.
                connectCnt = 0;
                sbox.getCabinetInfo(this);
            } else {
                // Example: three master groups whose first cabinets are active, inactive and
                // active give active = 2, so the second cabinet answer opens setup. With no active
                // group, the first answer does.
                int active = 0;
                for (ArrayList<Cabinet> group : sbox.getMasterCabinetArray()) {
                    if (group.get(0).isActiveCabinet()) active++;
                }
                if (++connectCnt >= active) {
                    sbox.getCabinetPosition();
                    // The result of dManager.cloneArray(sbox), not sbox itself, is stored as the
                    // working SBOX.
                    dManager.setSBOX(dManager.cloneArray(sbox));
                    startActivity(new Intent(context, ConnectionActivity.class));
                }
            }
        }
    };

    /**
     * Control the Enter PIN Number Dialog callback handler
     */
    private final Handler changePin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with what 0 carries the entered PIN in obj, which updates the button and
            // devicePin. Every message, whatever its what, restores the device search title and
            // guide.
            if(msg.what==0) {
                btnPin.setText(msg.obj.toString());
                btnPin.setTextAppearance(context , R.style.search_devices_enter_pin_num_btn );
                devicePin = msg.obj.toString();
            }

            tvTitle.setText(R.string.search_devices_L);
            tvGuideMsg.setText(R.string.search_devices_des);

            if(getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                portGuideMsg.setText(R.string.search_devices_des);
            }
        }
    };
}
