/*
 * Gates entry to ManualInputActivity behind a passcode screen. onCreate picks the portrait or
 * landscape layout, and initView wires it up: a TextWatcher copies every edit into the pass field,
 * and the OK button compares the typed text with a fixed code. A match opens ManualInputActivity
 * as a fresh task, and anything else shows an error dialog. On an orientation change the layout is
 * swapped and initView runs again, refilling the field from pass.
 */
package vd.samsung.colorexportled;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import vd.samsung.colorexportled.util.Logger;

public class ActivateActivity extends BaseActivity{
    private static final String TAG = "ActivateActivity";
    /**
     * Kept so the anonymous listeners can build the Intent and the dialog, since inside them this
     * refers to the listener.
     */
    private Context context;
    /**
     * Latest text of the passcode field. It starts empty and outlives the views, so a rebuilt
     * layout can be refilled with it.
     */
    private String pass = "";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");
        context = this;

        // Only portrait and landscape choose a layout here.
        int currentOri = getApplicationContext().getResources().getConfiguration().orientation;

        if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_activate);
        }

        else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_land_activate);
        }

        initView();
    }

    private void initView(){
        TextView ver= (TextView)findViewById(R.id.calibration_version);
        ver.setText(Constants.VERSION);

        final EditText active_pw = (EditText)findViewById(R.id.activate_input_pw);
        active_pw.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                pass = s.toString();
            }
        });
        // On the first call pass is still empty and the field keeps its inflated content. After an
        // orientation change the new EditText gets the earlier input back, and that setText fires
        // afterTextChanged, which writes the same value into pass again.
        if(!pass.equals("")){
            active_pw.setText(pass);
        }

        Button btOK = (Button)findViewById(R.id.activate_bt_ok);
        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reads the field directly rather than pass, and needs an exact match with no
                // trimming.
                if(active_pw.getText().toString().equals("1111")){
                    Intent intent = new Intent(context, ManualInputActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes this screen and everything beneath
                    // it, so Back from ManualInputActivity cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                else {
                    // The click already runs on the UI thread, so runOnUiThread runs the Runnable
                    // at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.progressSpinerTheme);
                            builder.setMessage(R.string.active_err_msg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // OK only closes the dialog, and the typed text stays in
                                        // the field for another try.
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs instead of recreating the Activity, so this instance and its pass survive. The new
        // layout brings fresh views that need their listeners and text set again.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_port_activate);
            initView();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_land_activate);
            initView();
        }
    }
}
