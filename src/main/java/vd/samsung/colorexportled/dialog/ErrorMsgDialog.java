/*
 * Shows an error popup whose text comes from a string resource given to the constructor, or from
 * setMessage after the popup is showing. The OK button has no behaviour of its own: setOkBt
 * attaches the caller's listener, which decides what tapping OK does.
 */
package vd.samsung.colorexportled.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import vd.samsung.colorexportled.R;

/**
 * 에러 메세지 팝업
 *
 */
public class ErrorMsgDialog extends Dialog {

    private String ClassName = "ErrorMsgDialog";


    private Context thisContext;

    /**
     * String resource id for the message. The value 0 means none was given, and the layout's own
     * text is kept.
     */
    private int thisMsg = 0;

    /**
     * 생성자
     * @param context : 열리는 화면
     */
    public ErrorMsgDialog(Context context) {
        super(context);
        thisContext = context;

    }

    public ErrorMsgDialog(Context context, int message) {
        super(context);
        thisContext = context;
        thisMsg = message;
    }


    /**
     * View
     */
    private TextView errorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error_popup);

        getWindow().getDecorView().setBackgroundResource(R.color.colorTransparency);

        errorMsg = (TextView)findViewById(R.id.error_msg);

        if(thisMsg != 0) {
            // thisMsg is passed as an int, so it resolves to the string resource with that id.
            errorMsg.setText(thisMsg);
        }

    }

    /**
     * errorMsg exists only after onCreate, which show() triggers, so call this after show().
     */
    public void setMessage(String msg) {
        errorMsg.setText(msg);
    }

    /**
     * Like setMessage, this needs the layout from onCreate, so it must be called after show(). The
     * listener given here is the only one the OK button gets.
     */
    public void setOkBt(View.OnClickListener ok) {

        TextView btnOK = (TextView)findViewById(R.id.error_popup_btn_ok);
        btnOK.setOnClickListener(ok);
    }

}
