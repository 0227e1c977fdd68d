/*
 * Shows a dialog where the user marks the modules of one cabinet as targets (state 1) or
 * references (state 2), depending on whether the section is "reference" or anything else. The
 * module grid is built only after the parent layout has been measured, with one cell per row and
 * column position, coloured by each module's state. Each cell click toggles that module's state
 * and redraws the grid. Edits are compared with a saved Sbox copy, so OK is enabled only when some
 * active module differs. OK sets the cabinet's own state from its modules and replaces the saved
 * copy with a clone of the edited Sbox, and both OK and Cancel then open the cabinet-selection
 * dialog and close this one.
 */
package vd.samsung.colorexportled.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.Cabinet;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Module;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

/**
 * The dialog handles clicks on the three buttons and on every grid cell itself, and onClick tells
 * them apart by view ID.
 */
public class SelectTargetModuleDialog extends Dialog implements View.OnClickListener {
	private String									ClassName	= "SelectTargetModuleDialog";
	private DataManager				dManager;
	private Context									thisContext;
	private Handler									reloadParentView;
	/**
	 * Compared only against "reference"; any other value makes the dialog work on targets.
	 */
	private String									thisSection;
	private Cabinet									viewCabinet	= null;
	/**
	 * Module list of viewCabinet; clicks and reset change the state of its modules directly.
	 */
	private ArrayList<Module>						viewModule	= new ArrayList<Module>();
	private boolean									resetBtnEnabled	= false;
	/**
	 * Edited Sbox, whose active cabinets are counted to cap how many modules may be marked, and
	 * which is compared with cloneOriginSbox.
	 */
	private Sbox									insideSbox;
	/**
	 * Saved Sbox handed back to the cabinet dialog; after OK it is a fresh clone of insideSbox.
	 */
	private Sbox									cloneOriginSbox;

	/**
	 * Not used here except to pass on to SelectTargetCabinetDialog.
	 */
	private int										spinnerNum;

	private LinearLayout							moduleParent;
	private TableLayout								moduleChild;
	private TextView								btnOK, btnCANCEL, btnRESET;

	/**
	 * cloneSbox is the Sbox being edited and originSbox the saved copy; the cabinet's module list
	 * is fetched once, here.
	 */
	public SelectTargetModuleDialog(Context context, String section, Cabinet cabinet, Handler handler, Sbox cloneSbox, Sbox originSbox, int spinnerNum)
	{
		super(context);
		this.thisContext	= context;
		this.thisSection	= section;
		this.viewCabinet	= cabinet;
		this.viewModule		= cabinet.getModuleArr();
		this.reloadParentView	= handler;
		this.insideSbox		= cloneSbox;
		this.cloneOriginSbox	= originSbox;
		this.spinnerNum		= spinnerNum;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView()
	{
		// Portrait and landscape each get their own layout, and the code looks up views in both by
		// the same IDs.
		int currentOri = thisContext.getResources().getConfiguration().orientation;
		if(currentOri == Configuration.ORIENTATION_PORTRAIT)
		{
			setContentView(R.layout.dialog_port_selectmc_module);
		} else if(currentOri == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.dialog_land_selectmc_module);
		}

		dManager = DataManager.getInstance();
		dManager.setModuleDialog(this);

		TextView title = (TextView) findViewById(R.id.selectMCD_module_tv_title);
		if(thisSection.equals("reference"))
			title.setText(R.string.selectMCD_Module_title_reference);
		btnOK		= (TextView) findViewById(R.id.selectMCD_bottom_btn_ok);
		btnCANCEL	= (TextView) findViewById(R.id.selectMCD_bottom_btn_cancel);
		btnRESET	= (TextView) findViewById(R.id.selectMCD_bottom_btn_reset);
		btnOK.setOnClickListener(this);
		btnCANCEL.setOnClickListener(this);
		btnRESET.setOnClickListener(this);
		// OK starts disabled unless insideSbox already differs from the saved copy.
		btnOkEnabled();
		
		moduleParent = (LinearLayout) findViewById(R.id.selectMCD_module_ll_tableParent);
		ViewTreeObserver obs = moduleParent.getViewTreeObserver();
		// Cell sizes depend on the parent's measured size, which is zero before layout, so the
		// table is built in the first global layout pass and the listener removes itself so it
		// runs once per initView.
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Logger.d(ClassName, "onGlobalLayout"+ moduleParent.getWidth() + "/" + moduleParent.getHeight());
				// View가 모두 그려지면 실행
				createTable();
				moduleParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		// moduleChild is used only inside the listener, which runs after this assignment.
		moduleChild	= (TableLayout) findViewById(R.id.selectMCD_module_tl_tableChild);
	}

	/**
	 * Re-runs the whole setup: the content view is set again and a new table is built after the
	 * next layout pass.
	 */
	public void changeLayout()
	{ initView(); }
	public void changeHandler(Handler hand)
	{ this.reloadParentView	= hand; }
	
	private void btnOkEnabled()
	{
		btnOK.setEnabled(checkDiffTarget());
	}

	private void createTable() {
		Logger.d(ClassName, "createModule moduleParent Visible "+moduleParent.getVisibility());
		Logger.d(ClassName, "createModule moduleChild  Visible "+moduleChild.getVisibility());

		// Grid size is one more than the largest 0-based row and column found; modules at rows
		// 0..1 and columns 0..2 give a 2 x 3 grid, and an empty list gives 1 x 1.
		int rowMax = 0;
		int colMax = 0;
		for(int x=0; x<viewModule.size(); x++){
			if(rowMax< viewModule.get(x).getRowPosition())
				rowMax= viewModule.get(x).getRowPosition();
			if(colMax< viewModule.get(x).getColumnPosition())
				colMax= viewModule.get(x).getColumnPosition();
		}
		rowMax = rowMax +1;
		colMax = colMax +1;

		moduleChild.removeAllViews();	// 새로 그리기전에 기존 모듈 View을 삭제후 실행
		int newWidth = moduleParent.getMeasuredWidth();
		int newHeight = moduleParent.getMeasuredHeight();
		Logger.d(ClassName, "createModule Size "+ newWidth +" / "+ newHeight);

		// The smaller of the per-column width and per-row height, less colMax, gives square cells;
		// a 600 x 400 parent with 4 columns and 2 rows compares 150 with 200 and gets 150 - 4 =
		// 146.
		int label_size;
		if((newWidth/colMax)>(newHeight/rowMax))
			label_size = (newHeight/rowMax) - colMax;
		else
			label_size = (newWidth/colMax) - colMax;

		// Leftover space is split into equal outer margins that centre the grid; in the example
		// above, (600 - 584) / 2 = 8 and (400 - 292) / 2 = 54.
		int margin_widthAdjustSize = (newWidth - (label_size*colMax)) / 2;
		int margin_heightAdjustSize = (newHeight - (label_size*rowMax)) / 2;

		TableRow[] localTR = new TableRow[rowMax];

		TextView[][] localTextView = new TextView[rowMax][colMax];
		for(int row=0; row<rowMax; row++){
			localTR[row]= new TableRow(thisContext);
			for(int col=0; col<colMax; col++){
				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				localTextView[row][col] = new TextView(thisContext);
				localTextView[row][col].setGravity(Gravity.CENTER);
				// Positions without a module show 0, the value getModuleID returns when nothing is
				// found.
				localTextView[row][col].setText(String.valueOf(getModuleID(row, col, viewModule)));
				// clickModule parses this tag to recover the cell's row and column.
				localTextView[row][col].setTag("module_"+row+"_"+col);

				setMatrixColor(localTextView[row][col], "default");

				// The cell takes the state of the module at its own position, as its text does.
				for (int i = 0; i < viewModule.size(); i++)
				{
					if (viewModule.get(i).getRowPosition() != row || viewModule.get(i).getColumnPosition() != col)
						continue;
					// A module marked for the other section is dimmed, so both roles stay visible
					// but distinct; state 0 keeps the default look.
					if (viewModule.get(i).isTarget() == 2)
					{
						if (thisSection.equals("target"))
							setMatrixColor(localTextView[row][col], "dim");
						else
							setMatrixColor(localTextView[row][col], "reference");
					}
					if (viewModule.get(i).isTarget() == 1)
					{
						if (thisSection.equals("reference"))
							setMatrixColor(localTextView[row][col], "dim");
						else
							setMatrixColor(localTextView[row][col], "select");
					}
				}

				// Inner gaps are 3dp; the first and last rows and columns then have their outer
				// margin replaced by the centring margins.
				if(row>0)	lp.topMargin = dpToPx(3);
				if(col>0)	lp.leftMargin = dpToPx(3);
				lp.width = label_size;
				// Height is 3dp less than the width, which leaves room for the 3dp gap between
				// rows.
				lp.height = label_size-dpToPx(3);
				lp.weight = 1f;

				if(row==0)
					lp.topMargin = margin_heightAdjustSize;
				if(row==rowMax-1)
					lp.bottomMargin = margin_heightAdjustSize;
				if(col==0)
					lp.leftMargin = margin_widthAdjustSize;
				if(col==colMax-1)
					lp.rightMargin = margin_widthAdjustSize;

				localTextView[row][col].setLayoutParams(lp);
				localTextView[row][col].setOnClickListener(this);
				localTR[row].addView(localTextView[row][col]);
			}
			TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			tableRowParams.weight = 1f;
			localTR[row].setLayoutParams(tableRowParams);
			moduleChild.addView(localTR[row]);
		}
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// At a density of 2.0, 3dp becomes 6px.
		return Math.round(dp * displayMetrics.density);
	}

	private void showCabinetDialog()
	{
		// Passes the saved copy rather than insideSbox, so Cancel hands back the copy this dialog
		// was given and OK hands back the new clone.
		SelectTargetCabinetDialog selectCabinetDialog = new SelectTargetCabinetDialog(thisContext, thisSection,
				reloadParentView, cloneOriginSbox, spinnerNum);
		selectCabinetDialog.show();
		dismiss();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		
			case R.id.selectMCD_bottom_btn_cancel:
				btnCANCEL_Click();
				break;
			case R.id.selectMCD_bottom_btn_ok:
				btnOK_Click();
				break;
			case R.id.selectMCD_bottom_btn_reset:
				btnRESET_Click();
				break;
				
			default:
				// Any other clicked view is a grid cell, since only cells and the three buttons
				// use this listener; OK is re-checked after every change.
				clickModule(v);
				btnOkEnabled();
				break;
	    }
	} // end of onClick()

	private void btnCANCEL_Click()
	{
		// Module states changed by clicks are not restored here; only the unchanged saved copy is
		// passed on.
		showCabinetDialog();
		dismiss();
	}
	
	private void btnOK_Click()
	{
		setCabinetTarget();
		// Runs after setCabinetTarget, so the clone already holds the cabinet's new state and
		// becomes the baseline passed to the cabinet dialog.
		cloneOriginSbox = dManager.cloneArray(insideSbox);  //cancel처리를 위한 복사
		showCabinetDialog();
		dismiss();
	}

	// Module state: 0 = none, 1 = target, 2 = reference; the cabinet takes the majority state
	private void setCabinetTarget()
	{
		int referenceCount = 0, targetCount = 0;
		for (int i = 0; i < viewModule.size(); i++)
		{
			if(viewModule.get(i).isTarget()  == 2){
				++referenceCount;
			}
			if(viewModule.get(i).isTarget()  == 1) {
				++targetCount;
			}
		}

		// Ties go to reference: 2 reference and 2 target modules set state 2, while 1 reference
		// and 3 targets set state 1.
		if((targetCount == 0) && (referenceCount == 0))
		{
			viewCabinet.setTarget(0);

		}else if(referenceCount >= targetCount)
		{
			viewCabinet.setTarget(2);

		}else if(targetCount > referenceCount)
		{
			viewCabinet.setTarget(1);

		}
	}

	private void btnRESET_Click()
	{
		resetViewModule();
		btnOkEnabled();
		createTable();
	}

	private void resetViewModule()
	{
		resetBtnEnabled = true;
		for(int i = 0; i< viewModule.size(); i++)
		{
			// Only the current section's marks are cleared; modules marked for the other section
			// keep state 2 or 1.
			if(thisSection.equals("reference"))
			{
				if(viewModule.get(i).isTarget()  == 2)
					viewModule.get(i).setTarget(0);
			}
			else
			{
				if(viewModule.get(i).isTarget()  == 1)
					viewModule.get(i).setTarget(0);
			}
		}
	}

	/**
	 * Any other type string leaves the view unchanged.
	 */
	private void setMatrixColor(TextView textView, String type) {
		if(type.equals("select")){
			textView.setTextAppearance(R.style.text_white_700_12);
			textView.setBackgroundResource(R.drawable.bg_target);
		}
		else if(type.equals("default")){
			textView.setTextAppearance(R.style.text_black_600_12);
			textView.setBackgroundResource(R.drawable.bg_default_cabinet);
		}
		else if(type.equals("reference")){
			textView.setTextAppearance(R.style.text_white_700_12);
			textView.setBackgroundResource(R.drawable.bg_reference);
		}
		else if(type.equals("dim")){  // Module reference, target check (dimmed)
			textView.setTextAppearance(R.style.text_white_700_12);
			textView.setBackgroundResource(R.drawable.bg_dim);
		}
	}

	private void clickModule(View v) {
		String tag = (String) v.getTag();
		// The tag is "module_row_col", so parts 1 and 2 are the row and column.
		int row = Integer.parseInt(tag.split("_")[1]);
		int col = Integer.parseInt(tag.split("_")[2]);

		int num = getModuleID(row, col, viewModule);
		for (int x = 0; x < viewModule.size(); x++) {
			// Every module whose ID equals the cell's ID is changed.
			if (viewModule.get(x).getID() == num) {
				if (thisSection.equals("reference")) {
					if (viewModule.get(x).isTarget() == 2) {
						viewModule.get(x).setTarget(0);
					} else if (viewModule.get(x).isTarget() != 1) {
						int referenceCount = 0;
						int activeModuleCount = 0;

						for (int i = 0; i < insideSbox.getMasterCabinetArray().size(); i++)
							for (int j = 0; j < insideSbox.getMasterCabinetArray().get(i).size(); j++)
								if (insideSbox.getMasterCabinetArray().get(i).get(j).isActiveCabinet())
									for (int k = 0; k < insideSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().size(); k++)
									{
										if(insideSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().get(k).isTarget()  == 2){
											++referenceCount;
										}
										++activeModuleCount;
									}
						// Counts span every active cabinet in insideSbox, and a mark is added only
						// while at least two active modules are not references; with 10 active
						// modules, 8 references allow a ninth (8 < 9), but 9 refuse a tenth.
						if (referenceCount < (activeModuleCount - 1))
							viewModule.get(x).setTarget(2);
					}
				} else {
					if (viewModule.get(x).isTarget() == 1) {
						viewModule.get(x).setTarget(0);
					} else if (viewModule.get(x).isTarget() != 2) {
						int targetCount = 0;
						int activeModuleCount = 0;

						for (int i = 0; i < insideSbox.getMasterCabinetArray().size(); i++)
							for (int j = 0; j < insideSbox.getMasterCabinetArray().get(i).size(); j++)
								if (insideSbox.getMasterCabinetArray().get(i).get(j).isActiveCabinet())
									for (int k = 0; k < insideSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().size(); k++)
									{
										if(insideSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().get(k).isTarget()  == 1){
											++targetCount;
										}
										++activeModuleCount;
									}

						// Same cap for targets: with 5 active modules, 3 targets allow a fourth,
						// after which clicks on unmarked modules change nothing.
						if (targetCount < (activeModuleCount - 1))
							viewModule.get(x).setTarget(1);
					}
				}
			}
		}
		// The table is rebuilt so the colours show the new states.
		createTable();
	}

	/**
	 * Returns the ID of the first module at the position, or 0 when none is there.
	 */
	private int getModuleID(int row, int col, ArrayList<Module> modules) {
		for (int i = 0; i < modules.size(); i++) {
			Module module = modules.get(i);
			if (row == module.getRowPosition()
					&& col == module.getColumnPosition())
				return module.getID();
		}
		return 0;
	}

	// True when any active module's state differs from the saved copy
	private boolean checkDiffTarget()
	{
		// Walks both Sboxes by the same indexes, so they must share a cabinet layout and module
		// counts; whether a cabinet is active is read from the saved copy only.
		for (int i = 0; i < cloneOriginSbox.getMasterCabinetArray().size(); i++)
			for (int j = 0; j < cloneOriginSbox.getMasterCabinetArray().get(i).size(); j++)
				if(cloneOriginSbox.getMasterCabinetArray().get(i).get(j).isActiveCabinet())
					for(int k = 0; k < cloneOriginSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().size(); k++)
						if(cloneOriginSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().get(k).isTarget()
								!= insideSbox.getMasterCabinetArray().get(i).get(j).getModuleArr().get(k).isTarget())
							return true;
		return false;
	}
}
// end of class SelectTargetModuleDialog
