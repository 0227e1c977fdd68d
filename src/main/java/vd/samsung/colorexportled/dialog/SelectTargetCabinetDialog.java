/*
 * Shows an LED layout's cabinets as a grid of square cells and lets the user mark cabinets as
 * target or reference on a working Sbox copy. initView picks a portrait or landscape layout, wires
 * the buttons and spinner, and waits for the first global layout so the table parent has a
 * measured size before any grid is built. The spinner chooses between all active cabinet groups
 * and a single group, and each redraw rebuilds the cabinet table plus a module grid behind it. In
 * calibration type 0 a cabinet click opens SelectTargetModuleDialog and closes this one, while
 * other types toggle the cabinet mark here. OK saves a clone of the working Sbox into DataManager,
 * and OK and cancel both notify the parent through its Handler.
 */
package vd.samsung.colorexportled.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

/**
 * Target state values used throughout: 0 is unmarked, 1 is marked in the target section, and 2 is
 * marked in the reference section. Any section string other than "reference" is handled as the
 * target section.
 */
public class SelectTargetCabinetDialog extends Dialog implements View.OnClickListener {
    /**
     * Receives an empty Message when OK or cancel closes the dialog, and is passed on to
     * SelectTargetModuleDialog so that dialog can notify the same parent.
     */
    private Handler reloadParentView;
    private String ClassName = "SelectTargetCabinetDialog";
    /**
     * Holds the Configuration orientation read in initView; -1 until then. Every size and layout
     * branch keys off it.
     */
    private int currentOri = -1;
    /**
     * Working Sbox that all selection edits go into; DataManager's saved SBOX only changes when OK
     * is pressed.
     */
    private Sbox insideSbox;
    /**
     * Refers to insideSbox's master cabinet array, so setTarget calls made through it in
     * clickCabinet and resetCabinet change insideSbox directly.
     */
    private ArrayList<ArrayList<Cabinet>> masterCabinetList = null;
    private TextView btnOK, btnCANCEL, btnRESET;
    private TableLayout cabinetChild;
    private LinearLayout cabinetParent;
    private String thisSection;
    private Context thisContext;
    private LinearLayout backCabinetParent;
    private TableLayout backCabinetChild;

   /**
    * Parent size cached per orientation the first time a grid is built; a pair stays in use once
    * either value is non-zero, so later redraws and changeLayout calls skip re-measuring.
    */
   private int landParentWidth = 0;
   private int landParentHeight = 0;
   private int portParentWidth = 0;
   private int portParentHeight = 0;

    private Spinner spinner;
    /**
     * Spinner position: 0 means ALL, and n means the n-th active cabinet group in spinner order.
     */
    private int spinnerNum;
    private DataManager dManager;

    /**
     * Starts with the ALL filter (spinnerNum 0).
     */
    public SelectTargetCabinetDialog(@NonNull Context context, String section, Handler handler,
                                     Sbox cloneSbox) {
        super(context);
        thisContext = context;
        thisSection = section;
        reloadParentView = handler;
        insideSbox = cloneSbox;
        spinnerNum = 0;
    }
    /**
     * Takes an initial spinner position, which lets the dialog reopen on the same group filter it
     * was left on.
     */
    public SelectTargetCabinetDialog(@NonNull Context context, String section, Handler handler,
                                     Sbox cloneSbox, int spinnerNum) {
        super(context);
        thisContext = context;
        thisSection = section;
        reloadParentView = handler;
        insideSbox = cloneSbox;
        this.spinnerNum = spinnerNum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Builds the whole view tree. It can run again through changeLayout, so it re-reads the
     * orientation and reloads the content view each time.
     */
    private void initView(){
        // Portrait and landscape each have their own layout file. Both must define the same view
        // ids, because every findViewById below is shared.
        currentOri = thisContext.getResources().getConfiguration().orientation;
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.dialog_port_selectmc_cabinet);
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.dialog_land_selectmc_cabinet);
        }

        dManager = DataManager.getInstance();
        // Registers this instance with the shared DataManager, which makes it reachable through
        // DataManager.
        dManager.setCabinetDialog(this);
        btnOK = findViewById(R.id.selectMCD_bottom_btn_ok);
        btnCANCEL = findViewById(R.id.selectMCD_bottom_btn_cancel);
        btnRESET = findViewById(R.id.selectMCD_bottom_btn_reset);
        btnOK.setOnClickListener(this);
        btnCANCEL.setOnClickListener(this);
        btnRESET.setOnClickListener(this);
        // Must be assigned before resetBtEnable and btnOkEnabled, because both walk this list.
        masterCabinetList = insideSbox.getMasterCabinetArray();
        // Sets RESET and OK enablement from the current marks before anything is drawn.
        resetBtEnable();
        btnOkEnabled();
        TextView title = findViewById(R.id.selectMCD_cabinet_tv_title);
        // The reference section gets its own title string; otherwise the title from the layout
        // stays.
        if (thisSection.equals("reference")) {     // title for the reference section
            title.setText(R.string.selectMCD_Cabinet_title_reference);
        }
        backCabinetParent = findViewById(R.id.selectMC_cabinet_ll_backModule_Parent);
        backCabinetChild = findViewById(R.id.selectMC_cabinet_tl_backModule_Child);
        // The module background stays hidden until the grids exist, and it is only ever shown in
        // calibration type 0.
        backCabinetParent.setVisibility(View.GONE);
        cabinetParent = findViewById(R.id.selectMC_cabinet_ll_tableParent);
        // getMeasuredWidth and getMeasuredHeight are zero before the first layout pass. Building
        // the grids inside this callback gives the cell-size arithmetic real parent dimensions.
        cabinetParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.d(ClassName, "onGlobalLayout" + cabinetParent.getWidth() + "/" + cabinetParent.getHeight());
                createCabinetCategory(spinnerNum);       // spinner data
                // the parent is measured now, so the child sizes can be computed
                if (dManager.getCalibrationType() == 0) {   // mixing
                    backCabinetParent.setVisibility(View.VISIBLE);
                }
                // Removing the listener makes the build run only once per initView; without this,
                // every later layout pass would tear down and rebuild the table.
                cabinetParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        cabinetChild = findViewById(R.id.selectMC_cabinet_tl_tableChild);

        spinner = findViewById(R.id.selectMCD_cabinet_spinner);
        // Runs right away, before the layout callback, because it only needs masterCabinetList and
        // not any measured size.
        createSpinner();
    }

    /**
     * Re-inflates for the current orientation. Sizes already cached for that orientation are
     * reused, and the other orientation's cache is left as it is.
     */
    public void changeLayout(){
        initView();
    }

    /**
     * Replaces the handler that OK and cancel notify, and that is passed on to the module dialog.
     */
    public void changeHandler(Handler handler) {
        reloadParentView = handler;
    }

    // create cabinet category
    private void createCabinetCategory(int category){



        // Category 0 draws every active group. Any other value selects one group by counting only
        // groups whose first cabinet is active, the same rule createSpinner uses for its entries.
        // Example: groups 0 (inactive), 1 and 2 (active) give spinner positions 1 and 2, which map
        // to list indices 1 and 2.
        if(category == 0){
            // ALL
            createCabinet();
        }else {
            // only the selected active cabinet group
            ArrayList<Cabinet> selectedGroup = new ArrayList<>();
            // check is the running index among active groups, and it is compared with category-1
            // because spinner position 0 is ALL.
            int check = 0;
            for(int i =0; i<masterCabinetList.size();i++){
                if(masterCabinetList.get(i).get(0).isActiveCabinet()){
                    if(check == category-1){
                        selectedGroup = masterCabinetList.get(i);
                    }
                    check++;
                }
            }
            // If no active group matches the category, selectedGroup stays an empty list when it
            // is passed on here.
            createCabinetCut(selectedGroup);
        }

    }

    // spinner create cabinet category

    private void createSpinner() {

        ArrayList<String> entries = new ArrayList<>();
        // setNotifyOnChange(true) refreshes the adapter after each add call below.
        ArrayAdapter<String> arrAdapt = new ArrayAdapter<>(thisContext, R.layout.support_simple_spinner_dropdown_item, entries);
        arrAdapt.setNotifyOnChange(true);

        arrAdapt.add("ALL");
        // one entry per cabinet group whose first cabinet is active, as createCabinetCategory counts them
        for (int i = 0; i< masterCabinetList.size(); i++){
            // Each test looks at the group's first cabinet and breaks as soon as it passes, so a
            // group adds at most one entry. The label is the raw list index plus one, so labels
            // skip inactive groups while positions do not.
            for (int z = 0; z< masterCabinetList.get(i).size(); z++) {
                if (masterCabinetList.get(i).get(0).isActiveCabinet()) {
                    arrAdapt.add(String.valueOf(i+1));
                    break;
                }
            }
        }
        spinner.setAdapter(arrAdapt);
        // animate=false jumps straight to the restored position; both branches pass spinnerNum,
        // since 0 is the ALL entry.
        if(spinnerNum == 0){       // reset spinner
            spinner.setSelection(0, false);
        }else{
            spinner.setSelection(spinnerNum, false);
        }
        // Each user selection stores the position and redraws the grid for that filter.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerNum = position;
                createCabinetCategory(spinnerNum);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // enables OK when the selection differs from the saved data
    private void btnOkEnabled(){
        // OK starts disabled and is enabled when any active cabinet differs from DataManager's
        // saved SBOX at the same list indices: in type 0 by comparing each module's mark,
        // otherwise by comparing the cabinet's own mark. Both arrays must have the same group,
        // cabinet and module counts for these index lookups to work.
        btnOK.setEnabled(false);
        for (int y = 0; y< masterCabinetList.size(); y++) {
            for (int z = 0; z< masterCabinetList.get(y).size(); z++) {
                if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                    // setup mixing
                    if (dManager.getCalibrationType() == 0) {
                        // Type 0 (mixing) compares marks per module, because in that mode
                        // selection happens in SelectTargetModuleDialog.
                        for (int x = 0; x < masterCabinetList.get(y).get(z).getModuleArr().size(); x++) {
                            if (thisSection.equals("reference")) {
                                if (masterCabinetList.get(y).get(z).getModuleArr().get(x).isTarget() != dManager.getSBOX().getMasterCabinetArray().get(y).get(z).getModuleArr().get(x).isTarget()) {
                                    btnOK.setEnabled(true);
                                }
                            } else {
                                if (masterCabinetList.get(y).get(z).getModuleArr().get(x).isTarget() != dManager.getSBOX().getMasterCabinetArray().get(y).get(z).getModuleArr().get(x).isTarget()) {
                                    btnOK.setEnabled(true);
                                }
                            }
                        }
                    }else{  // setup normal
                        // Every type other than 0 compares marks at cabinet level.
                        if (thisSection.equals("reference")) {
                            if (masterCabinetList.get(y).get(z).isTarget() != dManager.getSBOX().getMasterCabinetArray().get(y).get(z).isTarget()) {
                                btnOK.setEnabled(true);
                            }
                        } else {
                            if (masterCabinetList.get(y).get(z).isTarget() != dManager.getSBOX().getMasterCabinetArray().get(y).get(z).isTarget()) {
                                btnOK.setEnabled(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the full-layout view: the module background first, then one clickable square
     * TextView per cabinet position over the whole matrix.
     */
    private void createCabinet() {               // draws all active cabinets
        // create background cabinet
        createBackgroundModule();  // create Background matrix of module count- <<caution>> So real Cabinet Position find from get real row and Column.
        // Clears the previous table so repeated redraws from the spinner, clicks or reset do not
        // stack rows.
        cabinetChild.removeAllViews();

        // The distinct real positions of active cabinets, sorted, map dense table indices to real
        // coordinates. Example: real rows {0,1,4,5} make table row 2 show real row 4. Each list
        // must hold at least as many entries as the row and column totals below.
        ArrayList<Integer> cabinetRealRow  = getCabinetRealRow(masterCabinetList);
        ArrayList<Integer> cabinetRealCol  = getCabinetRealCol(masterCabinetList);
        Collections.sort(cabinetRealRow);
        Collections.sort(cabinetRealCol);
        Logger.d(ClassName, "createCabinet findCabinet Size " + cabinetRealRow.size() + " / " + cabinetRealCol.size());


        // Total matrix size from DataManager sets how many table rows and columns are drawn.
        int row = dManager.getCabinetTotalMatrixCnt().getHeight();  // MAX Cabinet Row
        int col = dManager.getCabinetTotalMatrixCnt().getWidth();  // MAX Cabinet Col
        // Size of the first group, in cabinets; it marks where the wider separators between groups
        // go.
        int cabinetRow = getCabinetSize().getHeight();
        int cabinetCol = getCabinetSize().getWidth();
        int tableWidth = 0;
        int tableHeight = 0;
        // Measures cabinetParent only when this orientation's cache is still 0 by 0.
        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            if (portParentWidth == 0 && portParentHeight == 0) {
                portParentWidth = cabinetParent.getMeasuredWidth();
                portParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = portParentWidth;
            tableHeight = portParentHeight;
        } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            if (landParentWidth == 0 && landParentHeight == 0) {
                landParentWidth = cabinetParent.getMeasuredWidth();
                landParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = landParentWidth;
            tableHeight = landParentHeight;
        }

        Logger.d(ClassName, "createCabinet Size " + tableWidth + " / " + tableHeight);
        int line;
        // The cell side is the smaller of the per-column width share and the per-row height share,
        // minus the group column or row count. Example: an 800x600 parent with 8 columns and 4
        // rows gives 100 against 150, so line = 800/8 - cabinetCol, which is 98 for a group width
        // of 2.
        if (tableWidth / col > tableHeight / row) {
            line = tableHeight / row - cabinetRow;
        } else {
            line = tableWidth / col - cabinetCol;
        }

        Logger.d(ClassName, "createCabinet line " + line);
        TableRow[] tableRow = new TableRow[row];

        TextView[][] tv = new TextView[row][col];

        for (int tr = 0; tr < row; tr++) {
            tableRow[tr] = new TableRow(thisContext);
            for (int td = 0; td < col; td++) {
                Logger.d(ClassName, "createCabinet   " + tr + " / " + cabinetRealRow.get(tr) + " / " + td + " / " + cabinetRealCol.get(td));
                // Looks up the cabinet at the mapped real position.
                Cabinet cabinet = findCabinet(cabinetRealRow.get(tr), cabinetRealCol.get(td), masterCabinetList);

                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                tv[tr][td] = new TextView(thisContext);
                tv[tr][td].setText("ID " + cabinet.getID());
                // The tag "cabinet_<row>_<col>" holds the real position, and clickCabinet parses
                // it back to find the cabinet.
                tv[tr][td].setTag("cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());
                Logger.d(ClassName, "createCabinet setting tag  " + cabinet.getServerID() + " / " + cabinet.getID() + " / " + cabinet.getRowPosition() + " / " + cabinet.getColumnPosition());
                tv[tr][td].setGravity(Gravity.CENTER);

                // Only calibration type 1 colors cells by mark. A cell marked in the other section
                // is shown dim, and one marked in this section gets the select or reference style.
                if (dManager.getCalibrationType() == 1) {        // setup normal
                    setMatrixColor( tv[tr][td], "default");
                    if (cabinet.isTarget() == 2) {
                        if (thisSection.equals("target")) {
                            setMatrixColor(tv[tr][td], "dim");
                        } else {
                            setMatrixColor(tv[tr][td], "reference");
                        }

                    }

                    if (cabinet.isTarget() == 1) {
                        if (thisSection.equals("reference")) {
                            setMatrixColor(tv[tr][td], "dim");
                        } else {
                            setMatrixColor(tv[tr][td], "select");
                        }
                    }
                }

                layoutParams.width = line;
                layoutParams.height = line;

                // Separators are 4px after every cabinetCol-th column and 1px otherwise, with none
                // after the last column. Example: cabinetCol 2 over 6 columns gives right margins
                // 1,4,1,4,1,0. Rows follow the same rule using cabinetRow.
                if (td != col - 1) {      // wider gap between cabinet blocks
                    if ((td + 1) % (cabinetCol) == 0) {
                        layoutParams.rightMargin = 4;
                    } else {
                        layoutParams.rightMargin = 1;
                    }
                }
                if (tr != row - 1) {
                    if ((tr + 1) % (cabinetRow) == 0) {
                        layoutParams.bottomMargin = 4;
                    } else {
                        layoutParams.bottomMargin = 1;
                    }
                }

                tv[tr][td].setLayoutParams(layoutParams);
                // These views have no id, so onClick sends them to its default branch and
                // clickCabinet.
                tv[tr][td].setOnClickListener(this);
                tableRow[tr].addView(tv[tr][td]);
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            tableRow[tr].setLayoutParams(layoutParams);
            cabinetChild.addView(tableRow[tr]);
        }
    }

    /**
     * Collects each row position once, in first-seen order, from every cabinet of a group whose
     * first cabinet is active. Callers sort the result before using it as a table-index map.
     */
    private ArrayList<Integer> getCabinetRealRow(ArrayList<ArrayList<Cabinet>> cabinetList) {
        ArrayList<Integer> distinctRows = new ArrayList<>();
        ArrayList<Integer> rowPositions = new ArrayList<>();
        for (int listIndex = 0; listIndex < cabinetList.size(); listIndex++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(listIndex);
            if (cabinets.get(0).isActiveCabinet()) {
                for (int j = 0; j < cabinets.size(); j++) {
                    Cabinet cabinet = cabinets.get(j);
                    Logger.d(ClassName,"getCabinetRealRow  " + cabinet.getRowPosition());
                    rowPositions.add(cabinet.getRowPosition());
                }
            }
        }
        // Removes duplicates with contains, which keeps the first occurrence of each position.
        for (int i = 0; i < rowPositions.size(); i++) {
            if (!distinctRows.contains(rowPositions.get(i))) {
                distinctRows.add(rowPositions.get(i));
            }
        }
        return distinctRows;
    }

    /**
     * Same as getCabinetRealRow, using column positions.
     */
    private ArrayList<Integer> getCabinetRealCol(ArrayList<ArrayList<Cabinet>> cabinetList) {
        ArrayList<Integer> distinctCols = new ArrayList<>();
        ArrayList<Integer> colPositions = new ArrayList<>();
        for (int listIndex = 0; listIndex < cabinetList.size(); listIndex++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(listIndex);
            if (cabinets.get(0).isActiveCabinet()) {
                for (int j = 0; j < cabinets.size(); j++) {
                    Cabinet cabinet = cabinets.get(j);
                    Logger.d(ClassName,"getCabinetRealCol  " + cabinet.getColumnPosition());
                    colPositions.add(cabinet.getColumnPosition());
                }
            }
        }
        for (int i = 0; i < colPositions.size(); i++) {
            if (!distinctCols.contains(colPositions.get(i))) {
                distinctCols.add(colPositions.get(i));
            }
        }
        return distinctCols;
    }

     // create Background matrix of cabinet count
    private void createBackgroundModule() {
        // Builds the same matrix, position map and cell size as createCabinet, but each cell is a
        // GridView of the cabinet's modules and receives no click listener. It fills the separate
        // backCabinetChild table shown behind the cabinet table in mixing mode.
        ArrayList<Integer> cabinetRealRow  = getCabinetRealRow(masterCabinetList);
        ArrayList<Integer> cabinetRealCol  = getCabinetRealCol(masterCabinetList);
        Collections.sort(cabinetRealRow);
        Collections.sort(cabinetRealCol);

        backCabinetChild.removeAllViews();

        int row = dManager.getCabinetTotalMatrixCnt().getHeight();  // MAX Cabinet Row
        int col = dManager.getCabinetTotalMatrixCnt().getWidth();  // MAX Cabinet Col
        int cabinetRow = getCabinetSize().getHeight();
        int cabinetCol = getCabinetSize().getWidth();
        int tableWidth = 0;
        int tableHeight = 0;
        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            if(portParentWidth == 0 && portParentHeight == 0){
                portParentWidth = cabinetParent.getMeasuredWidth();
                portParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = portParentWidth;
            tableHeight = portParentHeight;
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            if(landParentWidth == 0 && landParentHeight == 0){
                landParentWidth = cabinetParent.getMeasuredWidth();
                landParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = landParentWidth;
            tableHeight = landParentHeight;
        }

        Logger.d(ClassName, "createCabinet Size " + tableWidth + " / " + tableHeight);
        int line;
        if (tableWidth/col > tableHeight/row) {
            line = (tableHeight/row) - (cabinetRow);
        }else{
            line = (tableWidth/col) - (cabinetCol);
        }

        Logger.d(ClassName, "createCabinet line " + line);
        TableRow[] tableRow = new TableRow[row];

        GridView[][] gridViews = new GridView[row][col];

        for (int tr = 0; tr < row; tr++) {
            tableRow[tr] = new TableRow(thisContext);
            for (int td = 0; td < col; td++) {
                Logger.d(ClassName,"tr "+ tr + " td " + td);
                Cabinet cabinet = findCabinet(cabinetRealRow.get(tr), cabinetRealCol.get(td), masterCabinetList);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                gridViews[tr][td] = new GridView(thisContext);
                gridViews[tr][td].setTag("cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());
                Logger.d(ClassName,"cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());
                // The GridView column count comes from the cabinet's module column positions
                // through getSpanCount.
                gridViews[tr][td].setNumColumns(getSpanCount(cabinet));
                gridViews[tr][td].setHorizontalSpacing(1);
                gridViews[tr][td].setVerticalSpacing(1);
                gridViews[tr][td].setVerticalScrollBarEnabled(false);
                gridViews[tr][td].setHorizontalScrollBarEnabled(false);

                // Each adapter gets the cabinet cell side, which it divides by the module row and
                // column counts to size module cells.
                MyAdapter adapter = new MyAdapter(thisContext, R.layout.adapter_cabinet, cabinet.getModuleArr(), line);
                gridViews[tr][td].setAdapter(adapter);

                layoutParams.width = line;
                layoutParams.height = line;

                if (td != col-1) {      // 1px gap between cabinets
                    if ((td+1) % cabinetCol == 0) {
                        layoutParams.rightMargin = 4;       // <<< big cabinet grid 4px setup
                    } else {
                        layoutParams.rightMargin = 1;
                    }
                }
                if (tr != row-1) {
                    if ((tr+1) % cabinetRow == 0) {
                        layoutParams.bottomMargin = 4;
                    } else {
                        layoutParams.bottomMargin = 1;
                    }
                }

                gridViews[tr][td].setLayoutParams(layoutParams);

                tableRow[tr].addView(gridViews[tr][td]);
            }
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            tableRow[tr].setLayoutParams(layoutParams);
            backCabinetChild.addView(tableRow[tr]);

        }
    }

    /**
     * Column count for a cabinet's module GridView is (highest module column + 1) divided by
     * (column of the first module + 1), using integer division. Example: a first module at column
     * 0 and a highest column of 3 give 4 columns.
     * With no modules both values stay -1, become 0, and the division throws, so the cabinet needs
     * at least one module.
     */
    private int getSpanCount(Cabinet cabinet) {
        int spanNum = 1;

        int firstCol = -1;
        int col = -1;

        for (int j = 0; j < cabinet.getModuleArr().size(); j++) {
            // Only the first module in the list sets firstCol; col tracks the highest column over
            // all modules.
            if (j == 0) {
                if (firstCol <= cabinet.getModuleArr().get(j).getColumnPosition()) {
                    firstCol = cabinet.getModuleArr().get(j).getColumnPosition();
                }
            }

            if (col <= cabinet.getModuleArr().get(j).getColumnPosition()) {
                col = cabinet.getModuleArr().get(j).getColumnPosition();
            }
        }

        firstCol++;
        col++;

        // A quotient of 0 keeps the default of 1 column.
        if (col / firstCol > 0) {
            spanNum = col / firstCol;
        }

        Logger.d(ClassName,"getSpanCount result " + spanNum);
        return spanNum;
    }

    /**
     * Returns the number of cabinet matrices.
     */
    private Size getCabinetCutMatrixCnt(ArrayList<Cabinet> mCabinetArr) {
        // The width counts cabinets on the group's first row, and the height counts cabinets on
        // its first column. Example: a group spanning rows 2..3 and columns 4..6 has 3 cabinets on
        // row 2 and 2 on column 4, giving Size(3, 2). A group whose first cabinet is inactive
        // gives Size(0, 0).
        int row = 0;
        int col = 0;

        if (mCabinetArr.get(0).isActiveCabinet()) {
            for (int k = 0; k < mCabinetArr.size(); k++) {
                Cabinet cabinet = mCabinetArr.get(k);
                Log.d(ClassName, String.valueOf(cabinet.getRowPosition()));
                Log.d(ClassName, String.valueOf(getCabinetCutStart(mCabinetArr).getHeight()));
                // getCabinetCutStart is evaluated again on every iteration and each time scans the
                // whole group.
                if (cabinet.getRowPosition() == getCabinetCutStart(mCabinetArr).getHeight()) col++;
                if (cabinet.getColumnPosition() == getCabinetCutStart(mCabinetArr).getWidth()) row++;
            }
        }

        return new Size(col, row);
    }

    /**
     * Returns the starting matrix of the cabinet cut.
     */
    private Size getCabinetCutStart(ArrayList<Cabinet> mCabinetArr) {
        int row = 999;     // start high, the minimum is searched
        int col = 999;

        // If the first cabinet is inactive, both values stay 999.
        if (mCabinetArr.get(0).isActiveCabinet()) {
            for (int k = 0; k < mCabinetArr.size(); k++) {
                Cabinet cabinet = mCabinetArr.get(k);

                if (cabinet.getRowPosition() < row) row = cabinet.getRowPosition();
                if (cabinet.getColumnPosition() < col) col = cabinet.getColumnPosition();
            }
        }

        // Size(width, height) holds (column, row), so callers read the start row from getHeight
        // and the start column from getWidth.
        return new Size(col, row);
    }


    /**
     * Redraws only one group. Table positions are offsets from the group's minimum row and column
     * instead of going through the sorted real-position map.
     */
    private void createCabinetCut(ArrayList<Cabinet> cabinetArrayList) {   // draws one cabinet group
        // create background cabinet
        createBackgroundModuleCut(cabinetArrayList);  // create Background matrix of module count-

        cabinetChild.removeAllViews();

        // The group's own counts replace the total matrix size, so the same space is shared among
        // fewer cells and each cell comes out larger.
        int row = getCabinetCutMatrixCnt(cabinetArrayList).getHeight();  // MAX Cabinet Row
        int col = getCabinetCutMatrixCnt(cabinetArrayList).getWidth();  // MAX Cabinet Col
        int startRow = getCabinetCutStart(cabinetArrayList).getHeight();
        int startColumn = getCabinetCutStart(cabinetArrayList).getWidth();
        int cabinetRow = getCabinetSize().getHeight();
        int cabinetCol = getCabinetSize().getWidth();
        int tableWidth = 0;
        int tableHeight = 0;
        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            if(portParentWidth == 0 && portParentHeight == 0){
                portParentWidth = cabinetParent.getMeasuredWidth();
                portParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = portParentWidth;
            tableHeight = portParentHeight;
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            if(landParentWidth == 0 && landParentHeight == 0){
                landParentWidth = cabinetParent.getMeasuredWidth();
                landParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = landParentWidth;
            tableHeight = landParentHeight;
        }

        Logger.d(ClassName, "createCabinet Size " + tableWidth + " / " + tableHeight);
        int line;
        if (tableWidth/col > tableHeight/row) {
            line = (tableHeight/row) - (cabinetRow);
        }else{
            line = (tableWidth/col) - (cabinetCol);
        }

        Logger.d(ClassName, "createCabinet line " + line);
        TableRow[] tableRow = new TableRow[row];

        TextView[][] tv = new TextView[row][col];

        for (int tr = 0; tr < row; tr++) {
            tableRow[tr] = new TableRow(thisContext);
            for (int td = 0; td < col; td++) {
                // Real position = table index + group start. This expects the group to fill a
                // contiguous rectangle; the lookup searches the whole master list.
                Cabinet cabinet = findCabinet(tr+startRow, td+startColumn, masterCabinetList);
                Logger.d(ClassName, "createCabinet cut  " + tr + startRow);
                Logger.d(ClassName, "createCabinet  cut  " + td + startColumn);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                tv[tr][td] = new TextView(thisContext);
                tv[tr][td].setText("ID " + cabinet.getID());
                tv[tr][td].setTag("cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());
                tv[tr][td].setGravity(Gravity.CENTER);

                if (dManager.getCalibrationType() == 1) {        //  setup normal
                    setMatrixColor(tv[tr][td], "default");
                    if (cabinet.isTarget() == 2) {
                        if (thisSection.equals("target")) {
                            setMatrixColor(tv[tr][td], "dim");
                        } else {
                            setMatrixColor(tv[tr][td], "reference");
                        }

                    }

                    if (cabinet.isTarget() == 1) {
                        if (thisSection.equals("reference")) {
                            setMatrixColor(tv[tr][td], "dim");
                        } else {
                            setMatrixColor(tv[tr][td], "select");
                        }
                    }
                }

                layoutParams.width = line;
                layoutParams.height = line;

                if (td != col-1) {      // wider gap between cabinet blocks
                    if ((td + 1) % (cabinetCol) == 0) {
                        layoutParams.rightMargin = 4;
                    } else {
                        layoutParams.rightMargin = 1;
                    }
                }
                if (tr != row-1) {
                    if ((tr + 1) % (cabinetRow) == 0) {
                        layoutParams.bottomMargin = 4;
                    } else {
                        layoutParams.bottomMargin = 1;
                    }
                }

                tv[tr][td].setLayoutParams(layoutParams);
                tv[tr][td].setOnClickListener(this);
                tableRow[tr].addView(tv[tr][td]);
            }
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            tableRow[tr].setLayoutParams(layoutParams);
            cabinetChild.addView(tableRow[tr]);

        }
    }

    /**
     * Builds the module background for one group, with the same offsets and cell size as
     * createCabinetCut, so each GridView sits behind its cabinet's TextView.
     */
    private void createBackgroundModuleCut(ArrayList<Cabinet> cabinetArrayList){  // cabinet count
        backCabinetChild.removeAllViews();

        int row = getCabinetCutMatrixCnt(cabinetArrayList).getHeight();  // MAX
        int col = getCabinetCutMatrixCnt(cabinetArrayList).getWidth();  // MAX
        int startRow = getCabinetCutStart(cabinetArrayList).getHeight();
        int startColumn = getCabinetCutStart(cabinetArrayList).getWidth();
        int cabinetRow = getCabinetSize().getHeight();
        int cabinetCol = getCabinetSize().getWidth();
        int tableWidth = 0;
        int tableHeight = 0;
        if(currentOri == Configuration.ORIENTATION_PORTRAIT){
            if(portParentWidth == 0 && portParentHeight == 0){
                portParentWidth = cabinetParent.getMeasuredWidth();
                portParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = portParentWidth;
            tableHeight = portParentHeight;
        }else if(currentOri == Configuration.ORIENTATION_LANDSCAPE){
            if(landParentWidth == 0 && landParentHeight == 0){
                landParentWidth = cabinetParent.getMeasuredWidth();
                landParentHeight = cabinetParent.getMeasuredHeight();
            }
            tableWidth = landParentWidth;
            tableHeight = landParentHeight;
        }
        Logger.d(ClassName, "createBackgroundModuleCut Size " + tableWidth + " / " + tableHeight);
        Logger.d(ClassName,"createBackgroundModuleCut 1  MAX --  " + row + " / " + col);
        Logger.d(ClassName,"createBackgroundModuleCut 2  Start --  " + startRow + " / " + startColumn);

        int line;
        if (tableWidth/col > tableHeight/row) {
            line = (tableHeight/row) - (cabinetRow);
        }else{
            line = (tableWidth/col) - (cabinetCol);
        }

        Logger.d(ClassName, "createCabinet line " + line);
        TableRow[] tableRow = new TableRow[row];

        GridView[][] gridViews = new GridView[row][col];
        for (int tr = 0; tr < row; tr++) {
            tableRow[tr] = new TableRow(thisContext);

            for (int td = 0; td < col; td++) {
                // Same offset lookup as createCabinetCut, which keeps both tables aligned cell for
                // cell.
                Cabinet cabinet = findCabinet(tr+startRow, td+startColumn , masterCabinetList);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                gridViews[tr][td] = new GridView(thisContext);
                gridViews[tr][td].setTag("cabinet_" + cabinet.getRowPosition() + "_" + cabinet.getColumnPosition());

                gridViews[tr][td].setNumColumns(getSpanCount(cabinet));
                gridViews[tr][td].setHorizontalSpacing(1);
                gridViews[tr][td].setVerticalSpacing(1);
                gridViews[tr][td].setVerticalScrollBarEnabled(false);
                gridViews[tr][td].setHorizontalScrollBarEnabled(false);

                MyAdapter adapter = new MyAdapter(thisContext, R.layout.adapter_cabinet, cabinet.getModuleArr(), line);
                gridViews[tr][td].setAdapter(adapter);

                layoutParams.width = line;
                layoutParams.height = line;

                if (td != col-1) {      // 1px gap between cabinets
                    if ((td+1) % cabinetCol == 0) {
                        layoutParams.rightMargin = 4;       // <<< big cabinet grid 4px setup
                    } else {
                        layoutParams.rightMargin = 1;
                    }
                }
                if (tr != row-1) {
                    if ((tr+1) % cabinetRow == 0) {
                        layoutParams.bottomMargin = 4;
                    } else {
                        layoutParams.bottomMargin = 1;
                    }
                }

                gridViews[tr][td].setLayoutParams(layoutParams);

                tableRow[tr].addView(gridViews[tr][td]);
            }
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            tableRow[tr].setLayoutParams(layoutParams);
            backCabinetChild.addView(tableRow[tr]);

        }
    }

    // end create cabinet category


    private Size getCabinetSize() {
        // Reads the group size from the first group: the width is its active cabinets at absolute
        // row 0 and the height is its active cabinets at absolute column 0. Example: active
        // cabinets at rows 0..2 and columns 0..1 give Size(2, 3).
        int row = 0;
        int col = 0;

        for (int i = 0; i < masterCabinetList.get(0).size(); i++) {
            Cabinet dCabinet = masterCabinetList.get(0).get(i);
            if (dCabinet.isActiveCabinet()) {
                if (dCabinet.getRowPosition() == 0) {
                    col++;
                }
                if (dCabinet.getColumnPosition() == 0) {
                    row++;
                }
            }
        }

        return new Size(col, row);
    }

    /**
     * Module grid size: the width is the number of modules at row 0, and the height is the number
     * at column 0. Module positions are taken as starting at 0 within each cabinet.
     */
    private Size getModuleSize(ArrayList<Module> modules) {
        int row = 0;
        int col = 0;

        for (int i = 0; i < modules.size(); i++) {
            Module mModule = modules.get(i);
            if (mModule.getRowPosition() == 0) {
                col++;
            }
            if (mModule.getColumnPosition() == 0) {
                row++;
            }
        }

        return new Size(col, row);
    }

    /**
     * Returns the ID of the module at the given position, or 0 if none matches.
     */
    private int getModuleID(int row, int column, ArrayList<Module> modules) {
        int id = 0;

        for (int i = 0; i < modules.size(); i++) {
            Module mModule = modules.get(i);
            if (row == mModule.getRowPosition() && column == mModule.getColumnPosition()) {
                id = mModule.getID();
                break;
            }
        }

        return id;
    }

    /**
     * Returns the list index of the module at the given position, or 0 if none matches, so the
     * caller falls back to the first module.
     */
    private int getModuleIndex(int row, int column, ArrayList<Module> modules) {
        int index = 0;

        for (int i = 0; i < modules.size(); i++) {
            Module mModule = modules.get(i);
            if (row == mModule.getRowPosition() && column == mModule.getColumnPosition()) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Linear search across all groups, stopping at the first exact row and column match. With no
     * match the variable still holds the last cabinet visited; it is null only when every group
     * list is empty.
     */
    private Cabinet findCabinet(int rowPos, int colPos, ArrayList<ArrayList<Cabinet>> cabinetList) {
        Cabinet cabinet = null;

        boolean check = false;

        for (int i = 0; i < cabinetList.size(); i++) {
            ArrayList<Cabinet> cabinets = cabinetList.get(i);
            for (int j = 0; j < cabinets.size(); j++) {
                cabinet = cabinets.get(j);
                if ((cabinet.getRowPosition() == rowPos) && (cabinet.getColumnPosition() == colPos)) {
                    check = true;
                    break;
                }
            }

            if (check) break;
        }

        return cabinet;
    }


    // cabinet matrix color
    private void setMatrixColor(TextView textView, String type) {
        // Applies the text style and background for a mark. Callers first set "default", then may
        // override it; any other type string leaves the view unchanged.
        if (type.equals("select")) {
            textView.setTextAppearance(R.style.text_white_700_12);
            textView.setBackgroundResource(R.drawable.bg_target);
        } else if (type.equals("default")) {
            textView.setTextAppearance(R.style.text_black_600_12);
            textView.setBackgroundResource(R.drawable.bg_default_cabinet);
        } else if (type.equals("reference")) {
            textView.setTextAppearance(R.style.text_white_700_12);
            textView.setBackgroundResource(R.drawable.bg_reference);
        } else if (type.equals("dim")) {
            textView.setTextAppearance(R.style.text_white_700_12);
            textView.setBackgroundResource(R.drawable.bg_dim);
        }
    }

    /**
     * Module-cell variant of setMatrixColor: the text style is the same for every type, and no
     * "dim" type exists, so only default, select and reference backgrounds apply.
     */
    private void setBackgroundMatrixColor(TextView textView, String type) {   //  background default matrix color setup
        if (type.equals("select")) {
            textView.setTextAppearance(R.style.text_black_500_10);
            textView.setBackgroundResource(R.drawable.bg_target);
        } else if (type.equals("default")) {
            textView.setTextAppearance(R.style.text_black_500_10);
            textView.setBackgroundResource(R.drawable.bg_default_cabinet);
        } else if (type.equals("reference")) {
            textView.setTextAppearance(R.style.text_black_500_10);
            textView.setBackgroundResource(R.drawable.bg_reference);
        }
    }

    @Override
    public void onClick(View view) {
        // The three buttons are matched by id. Everything else reaching here is a dynamically
        // created cabinet cell.
        switch (view.getId()) {
            case R.id.selectMCD_bottom_btn_cancel:
                // Cancel notifies the parent and closes; the edits in insideSbox are not passed to
                // DataManager.
                reloadParentView.sendMessage(new Message());
                dismiss();
                break;
            case R.id.selectMCD_bottom_btn_ok:
                // Makes this the new baseline that btnOkEnabled compares against in later dialogs.
                dManager.setSBOX(dManager.cloneArray(insideSbox));      // store the edited selection
                reloadParentView.sendMessage(new Message());
                dismiss();
                break;
            case R.id.selectMCD_bottom_btn_reset:
                // Marks are cleared first, then both buttons are re-evaluated from the new state,
                // and the grid is redrawn for the current filter.
                resetCabinet();
                btnOkEnabled();
                resetBtEnable();
                createCabinetCategory(spinnerNum);
                break;

            default:
                // btnOkEnabled runs after the click, because a click may have changed a mark.
                clickCabinet(view);
                btnOkEnabled();
                break;
        }
    }


    /**
     * Passes the cloned Sbox together with the current working copy and the spinner position, then
     * dismisses this dialog; the module dialog takes over from there.
     */
    private void showModuleDialog(Cabinet cabinet, Sbox cloneSbox) {
        new SelectTargetModuleDialog(thisContext, thisSection, cabinet, reloadParentView, cloneSbox, insideSbox, spinnerNum).show();
        dismiss();
    }

    private void clickCabinet(View view) {
        // Tag "cabinet_<row>_<col>" split on "_" gives the row at index 1 and the column at index
        // 2.
        String tagString = (String) view.getTag();
        int tr = Integer.parseInt(tagString.split("_")[1]);
        int td = Integer.parseInt(tagString.split("_")[2]);
        // In type 0 the cabinet is looked up in a fresh clone of insideSbox, so module edits
        // happen in that clone and not in this dialog's list.
        if (dManager.getCalibrationType() == 0) {
            Sbox cloneSbox = dManager.cloneArray(insideSbox);
            Cabinet cloneCabinet = findCabinet(tr, td, cloneSbox.getMasterCabinetArray());
            Logger.d(ClassName, "clickCabinet - ServerID : " + cloneCabinet.getServerID() + " / CabinetID : " + cloneCabinet.getID() + " / row : " + tr + " / col : " + td);
            showModuleDialog(cloneCabinet, cloneSbox);
        } else {
            Cabinet cabinet = findCabinet(tr, td, masterCabinetList);
            Logger.d(ClassName, "clickCabinet - ServerID : " + cabinet.getServerID() + " / CabinetID : " + cabinet.getID() + " / row : " + tr + " / col : " + td);
            // In other types the click toggles the cabinet's own mark in this dialog's list. A
            // cabinet marked by the other section (state 1 here) does not respond.
            if (thisSection.equals("reference")) {      // reference STATE = 2
                if (cabinet.isTarget() == 2) {
                    cabinet.setTarget(0);
                } else if (cabinet.isTarget() == 0) {
                    // Counts active cabinets (size) and those already marked 2 (count). Marking is
                    // allowed only when count < size - 1, so at least one active cabinet stays
                    // unmarked after the change. Example: 4 active with 2 marked gives 2 < 3, so
                    // it marks; with 3 marked, 3 < 3 fails and the click does nothing.
                    int count = 0;
                    int size = 0;
                    for (int i = 0; i < masterCabinetList.size(); i++) {
                        for (int j = 0; j < masterCabinetList.get(i).size(); j++) {
                            if (masterCabinetList.get(i).get(j).isActiveCabinet()) {
                                if (masterCabinetList.get(i).get(j).isTarget() == 2) {
                                    count++;
                                }
                                size++;
                            }
                        }
                    }
                    if (count < size - 1) {     // at least one active cabinet stays unselected
                        cabinet.setTarget(2);
                    }
                }
            } else {
                // Target section mirror: it toggles between 0 and 1, leaves cabinets in state 2
                // alone, and applies the same count limit.
                if (cabinet.isTarget() == 1) {
                    cabinet.setTarget(0);
                } else if (cabinet.isTarget() == 0) {
                        int count = 0;
                        int size = 0;
                        for (int i = 0; i < masterCabinetList.size(); i++) {
                            for (int j = 0; j < masterCabinetList.get(i).size(); j++) {
                                if (masterCabinetList.get(i).get(j).isActiveCabinet()) {     // count active cabinets
                                    if (masterCabinetList.get(i).get(j).isTarget() == 1) {
                                        count++;
                                    }
                                    size++;
                                }
                            }
                        }
                        if (count < size - 1) {     // at least one active cabinet stays unselected
                            cabinet.setTarget(1);
                        }
                }
            }
            // Redraws so the new mark color appears, while keeping the current group filter.
            createCabinetCategory(spinnerNum);
        }
        // Runs in both branches; in type 0 the dialog is already being dismissed at this point.
        resetBtEnable();
    }

    /**
     * RESET is enabled when any active cabinet carries this section's mark (2 for reference, 1 for
     * target): in type 0 checked on its modules, otherwise on the cabinet itself.
     */
    private void resetBtEnable() {
        btnRESET.setEnabled(false);
        if (dManager.getCalibrationType() == 0) {
            for (int y = 0; y< masterCabinetList.size(); y++) {
            for (int z = 0; z< masterCabinetList.get(y).size(); z++) {
                if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                    if (thisSection.equals("reference")) {
                        for (int i = 0; i < masterCabinetList.get(y).get(z).getModuleArr().size(); i++) {
                            if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 2) {
                                btnRESET.setEnabled(true);
                            }
                        }

                    } else {
                        for (int i = 0; i < masterCabinetList.get(y).get(z).getModuleArr().size(); i++) {
                            if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 1) {
                                btnRESET.setEnabled(true);
                            }
                        }
                    }
                }
            }}
        }else {
            for (int y = 0; y< masterCabinetList.size(); y++) {
                for (int z = 0; z< masterCabinetList.get(y).size(); z++) {
                    if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                        if (thisSection.equals("reference")) {
                            if (masterCabinetList.get(y).get(z).isTarget() == 2) {
                                btnRESET.setEnabled(true);
                            }
                        } else {
                            if (masterCabinetList.get(y).get(z).isTarget() == 1) {
                                btnRESET.setEnabled(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears only the current section's marks and leaves the other section's marks in place. It
     * only changes active cabinets.
     */
    public void resetCabinet() {
        Logger.d(ClassName, "resetCabinet");
        if (dManager.getCalibrationType() == 0) {
            for (int y = 0; y < masterCabinetList.size(); y++) {        //  reset module selection (mixing)
                for (int z = 0; z < masterCabinetList.get(y).size(); z++) {
                    if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                        if (thisSection.equals("reference")) {
                            // In type 0 each cabinet's mark is rebuilt from its modules: it takes
                            // the other section's mark if any module still holds it, otherwise 0.
                            // Example: a reference reset on modules [2,1,0] leaves [0,1,0] and
                            // sets the cabinet to 1.
                            int otherMarkCount = 0;
                            for (int i = 0; i < masterCabinetList.get(y).get(z).getModuleArr().size(); i++) {
                                if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 2) {
                                    masterCabinetList.get(y).get(z).getModuleArr().get(i).setTarget(0);
                                } else if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 1) {
                                    otherMarkCount++;
                                }
                            }
                            if (otherMarkCount > 0) {
                                masterCabinetList.get(y).get(z).setTarget(1);
                            } else {
                                masterCabinetList.get(y).get(z).setTarget(0);
                            }
                        } else {
                            int otherMarkCount = 0;
                            for (int i = 0; i < masterCabinetList.get(y).get(z).getModuleArr().size(); i++) {
                                if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 1) {
                                    masterCabinetList.get(y).get(z).getModuleArr().get(i).setTarget(0);
                                } else if (masterCabinetList.get(y).get(z).getModuleArr().get(i).isTarget() == 2) {
                                    otherMarkCount++;
                                }
                            }
                            if (otherMarkCount > 0) {
                                masterCabinetList.get(y).get(z).setTarget(2);
                            } else {
                                masterCabinetList.get(y).get(z).setTarget(0);
                            }
                        }
                    }
                }
            }
        }else {
            // In type 1 only the cabinet marks are cleared; module marks are not touched.
            for (int y = 0; y < masterCabinetList.size(); y++) {        // reset cabinet selection (normal)
                for (int z = 0; z < masterCabinetList.get(y).size(); z++) {
                    if (masterCabinetList.get(y).get(z).isActiveCabinet()) {
                        if (thisSection.equals("reference")) {
                            if (masterCabinetList.get(y).get(z).isTarget() == 2) {
                                masterCabinetList.get(y).get(z).setTarget(0);
                            }
                        } else {
                            if (masterCabinetList.get(y).get(z).isTarget() == 1) {
                                masterCabinetList.get(y).get(z).setTarget(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales by the logical density (densityDpi / DENSITY_DEFAULT). Example: 10dp at a density of 2
     * gives 20px. Rounding applies only to the final product.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);       // converts dp to px using the logical density
    }

    /**
     * Fills one cabinet's GridView with module cells sized from the cabinet cell side, each
     * colored by its module's mark.
     */
    class MyAdapter extends BaseAdapter {
        ArrayList<Module> modules;            // modules of one cabinet
        /**
         * gridRow and gridColumn form a row-major cursor over module positions that advances once
         * per getView call. The cell shown depends on the order of calls, not on the position
         * argument alone.
         */
        int gridRow;
        int gridColumn;
        LayoutInflater inf;
        int layout;
        /**
         * Cabinet cell side in pixels; getView divides it by the module grid size.
         */
        int line;
        Context context;

        public MyAdapter(Context context, int layout, ArrayList<Module> modules, int line) {
            this.context = context;
            this.modules = modules;
            this.layout = layout;
            this.line = line;
            inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Object getItem(int i) {
            return modules.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused; a new one is inflated only when none is provided.
            if (view == null) {
                view = inf.inflate(layout, null);
            }
            // Position 0 restarts the cursor, so each pass that starts at the first item is laid
            // out from the top-left module.
            if (i == 0) {
                gridRow = 0;
                gridColumn = 0;
            }
            // Recomputed on every call from the whole module list; it gives the wrap limits for
            // the cursor and the divisors for the cell size.
            Size moduleSize = getModuleSize(modules);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            TextView cell = (TextView) view.findViewById(R.id.adapter_tv_cabinet);

            // module ID number
            Module mModule = modules.get(getModuleIndex(gridRow, gridColumn, modules));
            cell.setText(String.valueOf(mModule.getID()));
            cell.setGravity(Gravity.CENTER);
            setBackgroundMatrixColor(cell, "default");
            if (mModule.isTarget() == 2) {
                setBackgroundMatrixColor(cell, "reference");
            }

            if (mModule.isTarget() == 1) {
                setBackgroundMatrixColor(cell, "select");
            }
            // Integer division truncates the cell size. Example:
            // a line of 98 over 4 module columns gives 24, and 2px stay unused.
            layoutParams.width = line / moduleSize.getWidth();
            layoutParams.height = line / moduleSize.getHeight();

            cell.setLayoutParams(layoutParams);

            // Moves one column right and wraps to the next row at the module grid width, and back
            // to row 0 after the last row. Example: a 3 by 2 grid visits
            // (0,0),(0,1),(0,2),(1,0),(1,1),(1,2), then returns to (0,0).
            gridColumn++;
            if (gridColumn > moduleSize.getWidth() - 1) {
                gridColumn = 0;
                gridRow++;
            }
            if (gridRow > moduleSize.getHeight() - 1) {
                gridRow = 0;
            }

            return view;
        }
    }

}
