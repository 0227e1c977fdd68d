/*
 * Shows the connection setup screen for the box held by DataManager: box name and IP, model type
 * text, PIN, and a list of active cabinet groups, with buttons to go to manual input or on to
 * calibration. onCreate picks a layout by orientation, and initView binds the views and then runs
 * createList and setData, which read DataManager's two boxes. onConfigurationChanged repeats that
 * chain after swapping layouts. In UI mode, dummyList2 builds a fake box and stores it in
 * DataManager before setData reads it. ItemAdapter and SBoxGroup turn each active group into one
 * list row.
 */
package vd.samsung.colorexportled;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

public class ConnectionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ConnectionActivity";

    private Context context;

    private ConstraintLayout mainTitle ;
    private TextView tvTitle ;
    private TextView tvGuideMsg;
    private Button btnManual;
    private Button btnConnect;
    private Button btnSearch;
    private TextView text_type;
    private TextView text_pin;
    private CheckBox sbox_setting;
    private ListView listView;

    private ListView groupListView;

    private ArrayList<Sbox> arrayList;
    /**
     * Rows for the group list. setData only appends, so this must be replaced with an empty list
     * before views are rebuilt, as onConfigurationChanged does, or rows would repeat.
     */
    private ArrayList<SBoxGroup> groupListItem = new ArrayList<>();
    private ItemAdapter itemAdapter;
    /**
     * Set by ItemAdapter's constructor to the list it was built with; getView reads rows from here
     * rather than from the adapter, so the most recently built adapter's list is used.
     */
    private ArrayList<SBoxGroup> list;

    private ProgressDialog asyncDialog;

    /**
     * Box from DataManager.getSBOX as of the last setData call.
     */
    private Sbox sbox;

    private DataManager dManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        context = this;

        dManager = DataManager.getInstance();

        // Only portrait and landscape pick a layout, and initView's findViewById calls rely on one
        // of them having been set.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_port_connection_setup);
        }
        else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_connection_setup);
        }

        initView();

        // The spinner is set up here but not shown in this class; it can't be dismissed by
        // touching outside or by back.
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    private void initView(){
        mainTitle = (ConstraintLayout) findViewById(R.id.layout_mainTitle);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvGuideMsg = (TextView) findViewById(R.id.tv_guide_msg);
        btnManual = (Button) findViewById(R.id.connection_setup_btn_manual);
        btnManual.setOnClickListener(this);
        btnConnect = (Button) findViewById(R.id.connection_setup_btn_connect);
        btnConnect.setOnClickListener(this);
        text_type = (TextView) findViewById(R.id.text_model_type);
        text_pin = (TextView) findViewById(R.id.text_device_pin);
        sbox_setting = (CheckBox) findViewById(R.id.check_sbox_setting);
        // Disabled so the user can't toggle it; only setData changes its state.
        sbox_setting.setEnabled(false);
        sbox_setting.setOnClickListener(this);

        groupListView = (ListView) findViewById(R.id.sbox_group_list);

        tvTitle.setText(R.string.connection_setup);
        tvGuideMsg.setText(R.string.connection_setup_des);

        // Must run after all views are bound, since createList and setData write into text_type,
        // text_pin, sbox_setting and groupListView.
        createList();
    }

    private void createList(){
        // The original box supplies the name and IP, while setData reads the working box from
        // getSBOX.
        Sbox sbox = dManager.getOriSBOX();

        TextView name = (TextView) findViewById(R.id.device_connect_sBox_name);
        name.setText(sbox.getName());
        // Model version 1 replaces the box's own name with a fixed string.
        if(sbox.getModelVersionInt() == 1){
            name.setText(R.string.mbox_model_name);
        }

        TextView ip = (TextView) findViewById(R.id.device_connect_sBox_ip);
        ip.setText(sbox.getIP());

        setData();
    }

    private void setData(){

        // Refreshes any adapter from an earlier pass before a new one replaces it below.
        if(itemAdapter != null){
            itemAdapter.notifyDataSetChanged();
        }

        // In UI mode the fake box is built here so that getSBOX below returns it.
        if(dManager.isUIMode()){
            dummyList2();
        }

        sbox = dManager.getSBOX();

        ArrayList<ArrayList<Cabinet>> mCabinetArr = sbox.getMasterCabinetArray();

        // Each inner list is one group led by its master cabinet; element 0 is read, so each group
        // must hold at least one cabinet.
        for(int j=0; j<mCabinetArr.size(); j++){
            ArrayList<Cabinet> cabinetArr = mCabinetArr.get(j);

            // Only groups whose first cabinet is active get a row; inactive groups are skipped
            // entirely.
            if(cabinetArr.get(0).isActiveCabinet()) {
                Logger.d(TAG, ">>>>>>>>>>>>> active true~~~~~~~ - " );
                // The name joins the index with a literal "1", e.g. j = 2 gives "Group21". The row
                // shows the first cabinet's IP and the group's cabinet count. getView does not
                // display this name.
                SBoxGroup sBoxGroup = new SBoxGroup("Group" + j + "1", cabinetArr.get(0).getIP(), cabinetArr.size());
                groupListItem.add(sBoxGroup);
            }
        }

        // The row layout follows the current orientation, matching the screen layout chosen in
        // onCreate.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            itemAdapter = new ItemAdapter(context, R.layout.layout_port_sbox_group_list_row , groupListItem);
        }
        else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            itemAdapter = new ItemAdapter(context, R.layout.layout_land_sbox_group_list_row , groupListItem);
        }

        groupListView.setAdapter(itemAdapter);

        // Model type 0 shows the UHD label; any other value shows FHD.
        if(sbox.getModelType() == 0){
            text_type.setText(R.string.with_cabinet_UHD);
        } else {
            text_type.setText(R.string.with_cabinet_FHD);
        }

        // Model version 1 overrides the label set just above.
        if(sbox.getModelVersionInt() == 1){
            text_type.setText(R.string.the_wall_luxury);
        }


        text_pin.setText(sbox.getPIN());

        // The box is only ever checked here, never unchecked, so a stale check stays until the
        // view is rebuilt.
        if(sbox.isExistingSetting()){
            sbox_setting.setChecked(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds DataManager's fake boxes on each resume in UI mode; the list already shown is
        // not rebuilt here.
        if(dManager.isUIMode()){
            dummyList2();
        }
    }

    /**
     * Bound to the main looper, so sendMessage from onClick queues this work until after the click
     * handler returns.
     */
    @SuppressLint("HandlerLeak")
    private Handler pattenrOffCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Closes DataManager's socket before leaving for manual input.
            dManager.destroySocket();

            Intent intent_manual = new Intent(context, ManualInputActivity.class);
            // CLEAR_TASK with NEW_TASK starts ManualInputActivity as the only activity in a fresh
            // task, so back does not return here.
            intent_manual.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_manual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ConnectionActivity.this.startActivity(intent_manual);
            ConnectionActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connection_setup_btn_manual:
                // Pattern -1 is stored on the working box before the socket is closed by the
                // handler.
                if(dManager.getSBOX() != null) {
                    dManager.getSBOX().setPattern(-1);
                }
                // No what or data is needed; any message triggers the handler.
                pattenrOffCallback.sendMessage(new Message());
                break;
            case R.id.connection_setup_btn_connect:
                // Same task-clearing flags as manual input, so calibration replaces this screen.
                Intent intent_calibration = new Intent(context, CalibrationActivity.class);
                intent_calibration.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_calibration.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ConnectionActivity.this.startActivity(intent_calibration);
                ConnectionActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_connection_setup);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_land_connection_setup);
        }

        // Fresh list so setData does not append groups on top of those from the previous layout.
        groupListItem = new ArrayList<>();

        // Rebinds every view field to the newly set layout, then rebuilds the list.
        initView();
    }

    /**
     * Builds a fake box where every group has dummyCabinetRow × dummyCabinetColumn cabinets, each
     * holding a module grid, and stores it as the original box and a clone as the working box.
     * Each group's rows are offset by dummyCabinetRow × its index, so groups stack downward.
     */
    private void dummyList(){
        int sboxId = 1;
        Sbox sbox = new Sbox(sboxId);

        ArrayList<ArrayList<Cabinet>> cabinetArr = new ArrayList<>();

        for(int i=0; i< dManager.dummyMasterCabinetCnt; i++) {
            ArrayList<Cabinet> cabinets = new ArrayList<>();
            int cRow = 0;
            int cColumn = 0;

            for (int y = 0; (y < dManager.dummyCabinetRow*dManager.dummyCabinetColumn) | (cRow > dManager.dummyCabinetRow); y++) {
                Cabinet newCabinet = new Cabinet(sboxId + 1 + y);

                if (y == 0) {
                    newCabinet.setMasterCabinet(true);
                }

                if (i == 0) {
                    // The next step sets every cabinet active, so this branch has no lasting
                    // effect.
                    newCabinet.setActiveCabinet(true);
                } else {
                    newCabinet.setActiveCabinet(false);
                }

                newCabinet.setActiveCabinet(true);

                newCabinet.setRowPosition(dManager.dummyCabinetRow * i + cRow);
                newCabinet.setColumnPosition(cColumn);

                Logger.d(TAG, ">>>>> i - " +i + " ::: row - " + newCabinet.getRowPosition() + " :::: col - " + newCabinet.getColumnPosition());

                newCabinet.setSelect(false);

                ArrayList<Module> modules = new ArrayList<>();

                int mRow = 0;
                int mColumn = 0;

                for (int z = 0; (z < dManager.dummyModuleRow * dManager.dummyModuleColumn) | (mRow > dManager.dummyModuleRow); z++) {
                    Module newModule = new Module(z + 1);
                    modules.add(newModule);
                    modules.get(z).setRowPosition(mRow);
                    modules.get(z).setColumnPosition(mColumn);
                    modules.get(z).setSelect(false);
                    mColumn++;
                    if(mColumn > dManager.dummyModuleColumn - 1){
                        mColumn = 0;
                        mRow++;
                    }
                }

                newCabinet.setModuleArr(modules);


                cabinets.add(newCabinet);
                cColumn++;
                // Fills cabinets row by row: with 2 columns, cabinets 0,1,2 land at columns 0,1,0
                // with the row moving to 1 on the third.
                if(cColumn > dManager.dummyCabinetColumn -1){
                    cColumn = 0;
                    cRow++;
                }
            }

            cabinetArr.add(cabinets);

        }
        sbox.setMasterCabinetArray(cabinetArr);
        dManager.setOriSBOX(sbox);
        dManager.setSBOX(dManager.cloneArray(sbox));
    }

    /**
     * Grid size in cabinets for each fake group: groups 0 and 1 are 4×4, and any other index has
     * zero size, so it yields an empty group.
     */
    private Size dummyMasterCabinetSize(int idx){
        if(idx == 0)
            return new Size(4,4);
        else if(idx == 1)
            return new Size(4,4);
        else if(idx == 2)
            return new Size(0,0);
        else
            return new Size(0,0);
    }

    /**
     * Builds the fake box used in UI mode. Group 0 covers rows 0–3 and columns 0–3, and group 1
     * sits below it at rows 4–7 and columns 0–3. Groups 2 and above get no cabinets from
     * dummyMasterCabinetSize. The result is stored as the original box and a clone as the working
     * box.
     */
    private void dummyList2(){
        int sboxId = 1;
        Sbox sbox = new Sbox(sboxId);

        ArrayList<ArrayList<Cabinet>> cabinetArr = new ArrayList<>();
        int startRow = 0;
        int startCol = 0;
        for(int i=0; i< dManager.dummyMasterCabinetCnt; i++) {
            // Ids restart at sboxId + 1 for each group, so group 0 and group 1 both hold cabinets
            // numbered 2 to 17.
            int id = sboxId + 1;

            ArrayList<Cabinet> cabinets = new ArrayList<>();
            int row = dummyMasterCabinetSize(i).getHeight();
            int col = dummyMasterCabinetSize(i).getWidth();

            for (int j = 0; j < row; j++) {
                for (int k = 0; k < col; k++, id++) {
                    Cabinet newCabinet = new Cabinet(id);

                    if (j == 0 && k == 0) {
                        newCabinet.setMasterCabinet(true);
                    }

                    newCabinet.setActiveCabinet(true);
                    // groups 1 and 3 sit below group 0, groups 2 and 3 to its right
                    if(i == 0 || i == 2)
                        newCabinet.setRowPosition(startRow + j);
                    else
                        newCabinet.setRowPosition(startRow + j + dummyMasterCabinetSize(0).getHeight());
                    if(i == 2 || i == 3)
                        newCabinet.setColumnPosition(startCol + k + dummyMasterCabinetSize(0).getWidth());
                    else
                        newCabinet.setColumnPosition(startCol + k);

                    Logger.d(TAG, ">>>>> i - " + i + " ::: row - " + newCabinet.getRowPosition() + " :::: col - " + newCabinet.getColumnPosition());

                    newCabinet.setSelect(false);

                    ArrayList<Module> modules = new ArrayList<>();

                    int mRow = 0;
                    int mColumn = 0;

                    // Modules fill row-major: with dummyModuleColumn 3, modules 1–4 get positions
                    // (0,0), (0,1), (0,2), (1,0).
                    for (int z = 0; (z < dManager.dummyModuleRow * dManager.dummyModuleColumn) | (mRow > dManager.dummyModuleRow); z++) {
                        Module newModule = new Module(z + 1);
                        modules.add(newModule);
                        modules.get(z).setRowPosition(mRow);
                        modules.get(z).setColumnPosition(mColumn);
                        modules.get(z).setSelect(false);
                        mColumn++;
                        if (mColumn > dManager.dummyModuleColumn - 1) {
                            mColumn = 0;
                            mRow++;
                        }
                    }

                    newCabinet.setModuleArr(modules);


                    cabinets.add(newCabinet);
                }
            }

            cabinetArr.add(cabinets);
        }
        sbox.setMasterCabinetArray(cabinetArr);
        // The working box is a clone, so edits through getSBOX leave the original box untouched.
        dManager.setOriSBOX(sbox);
        dManager.setSBOX(dManager.cloneArray(sbox));
    }

    /**
     * Renders one SBoxGroup per row by inflating the given row layout into a LinearLayout wrapper.
     */
    private class ItemAdapter extends ArrayAdapter {
        private int mResource;
        private Context mContext;
        public ItemAdapter(Context context, int resource, ArrayList<SBoxGroup> _list) {
            super(context, resource, _list);
            this.mResource = resource;
            ConnectionActivity.this.list = _list;
            this.mContext = context;
        }

        @Override
        public @NonNull
        View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LinearLayout itemView;
            // A recycled row is reused as is; only a new row inflates the layout.
            if (convertView == null) {
                itemView = new LinearLayout(getContext());

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(mResource, itemView, true);
            } else {
                itemView = (LinearLayout) convertView;
            }

            TextView groupName = itemView.findViewById(R.id.group_list_name);
            // The label comes from the row position, e.g. position 0 shows "group1", not from
            // SBoxGroup's stored name.
            groupName.setText("group" + (position + 1));
            TextView groupIp = itemView.findViewById(R.id.group_list_ip_address);
            groupIp.setText(list.get(position).getIp());
            CheckBox groupSetup = itemView.findViewById(R.id.group_check_sbox_setting);
            groupSetup.setEnabled(false);
            TextView cabinetNum = itemView.findViewById(R.id.text_cabinet_num);
            // Shows the group's cabinet count taken from its inner list size in setData, e.g. 16
            // for a 4×4 fake group.
            cabinetNum.setText(String.format("%d",list.get(position).getCabinet()));

            return itemView;
        }
    }

    /**
     * Holds one list row: a group name, the first cabinet's IP and the group's cabinet count.
     */
    private class SBoxGroup{
        private String name;
        private String ip;
        private int cabinet;

        public SBoxGroup(String name, String ipAddr, int cabinet) {
            this.name = name;
            this.ip = ipAddr;
            this.cabinet = cabinet;
        }

        public String getName() {
            return name;
        }

        public String getIp() {
            return ip;
        }

        public int getCabinet() {
            return cabinet;
        }
    }
}
