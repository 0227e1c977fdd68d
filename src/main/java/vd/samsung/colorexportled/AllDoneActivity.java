/*
 * Final screen of the flow. It plays a looping circle animation and offers two buttons: Done
 * closes the app through BaseActivity.appFinish, and More restarts the process at
 * ConnectionActivity through resetCalibrationIntent. One layout serves both orientations. initView
 * sizes spacers, the message and the bottom bar from the current rotation, and it runs again on
 * every configuration change.
 */
package vd.samsung.colorexportled;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AllDoneActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "AllDoneActivity";
    /**
     * Background of the doneCircles view, cast once startCircleAnimation has set the animation
     * resource.
     */
    private AnimationDrawable frameAnimation = null;
    private Button btn_more;
    private Button btn_done;
    /**
     * Views whose visibility or size initView changes with the rotation.
     */
    private LinearLayout emptyTopArea, emptyBotttomArea, linearLayoutBottom;
    private TextView tv_all_done_guid_msg;
    private Context context;
    private ProgressDialog asyncDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_alldone);

        btn_more = (Button)findViewById(R.id.btn_more);
        btn_done = (Button)findViewById(R.id.btn_done);
        emptyTopArea = (LinearLayout)findViewById(R.id.emptyTopArea);
        emptyBotttomArea = (LinearLayout)findViewById(R.id.emptyBotttomArea);
        linearLayoutBottom = (LinearLayout)findViewById(R.id.bottomLayout);
        tv_all_done_guid_msg = (TextView)findViewById(R.id.tv_all_done_guid_msg);

        initView();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCircleAnimation();
            }
        });

        // Spinner dialog that neither Back nor an outside touch can dismiss.
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    private void initView(){
        // getOrientation reduces rotation to two cases. ROTATION_0 shows both spacers, a
        // full-width message and a dp68 bottom bar. Any other rotation, for example ROTATION_270,
        // falls into the else branch.
        if (getOrientation() == Surface.ROTATION_0) {
            emptyTopArea.setVisibility(View.VISIBLE);
            emptyBotttomArea.setVisibility(View.VISIBLE);
            tv_all_done_guid_msg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dp68)));
        } else {
            emptyTopArea.setVisibility(View.GONE);
            emptyBotttomArea.setVisibility(View.GONE);

            // Without the spacers, the message is held to dp484 wide and centred so that it does
            // not span the wide screen.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp484), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            tv_all_done_guid_msg.setLayoutParams(params);
            linearLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dp47)));
        }

        setButtonListener();
    }

    private void setButtonListener() {
        btn_more.setOnClickListener(this);
        btn_done.setOnClickListener(this);
    }

    /**
     * Sets the animation list as the background before reading it back, so getBackground returns
     * an AnimationDrawable and the cast succeeds.
     */
    private void startCircleAnimation(){
        ImageView diagram = (ImageView)findViewById(R.id.doneCircles);
        diagram.setBackgroundResource(R.drawable.all_done_circle_animation);

        frameAnimation = (AnimationDrawable) diagram.getBackground();
        frameAnimation.start();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this Activity as their listener, so the view id tells them apart.
        switch (v.getId()){
            case R.id.btn_done:
                appFinish();
                break;

            case R.id.btn_more:
                resetCalibrationIntent(context);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the rotation-dependent sizes to the same views, since this layout is not
        // reloaded.
        super.onConfigurationChanged(newConfig);

        initView();
        setButtonListener();
    }
}
