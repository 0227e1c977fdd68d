/*
 * Shows a popup of single-digit boxes with plus and minus buttons, used either to enter a
 * four-digit PIN (type 0) or a three-digit cabinet count (type 1). onCreate builds the views for
 * the type and then calls setData, which prefills the boxes from presetPin, the Sbox PIN or the
 * Sbox cabinet count. onClick keeps each box between 0 and 9. OK, Cancel and Delete each report to
 * the caller's Handler and then close the dialog. OK for type 1 also writes the entered count back
 * into the Sbox.
 */
package vd.samsung.colorexportled.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vd.samsung.colorexportled.R;
import vd.samsung.colorexportled.control.DataManager;
import vd.samsung.colorexportled.control.Sbox;
import vd.samsung.colorexportled.util.Logger;

/**
 * 숫자나 핀번호 입력하는 팝업
 * - type : 0 : pin번호 넣는 팝업
 *          1 : 구분자 번호 넣는 팝업
 */
public class EnterNumberDialog  extends Dialog implements View.OnClickListener{

    /**
     * Tag passed to Logger.d for the digit-split debug lines.
     */
    private String ClassName = "EnterNumberDialog";

    private DataManager dManager;

    /**
     * Used by the Delete button to resolve the search_btn_pin_U string for the result message.
     */
    private Context thisContext;
    /**
     * Taken from DataManager.getOriSBOX() in setData. Type 1 reads its cabinet count to prefill
     * the boxes, and OK writes the new count back through setNumberOfCabinet.
     */
    private Sbox sbox;


    // View
    private TextView popupTitle;
    private TextView btnCancel;
    private TextView btnOk;
    private TextView btnDelete;

    /**
     * Digit boxes from left to right. OK joins their texts in this order. pin_4 is looked up only
     * for type 0, so it stays null for type 1.
     */
    private EditText pin_1;
    private EditText pin_2;
    private EditText pin_3;
    private EditText pin_4;

    /**
     * Each plus button raises its own box by one. pin4_plus is wired only for type 0.
     */
    private RelativeLayout pin1_plus;
    private RelativeLayout pin2_plus;
    private RelativeLayout pin3_plus;
    private RelativeLayout pin4_plus;

    /**
     * Each minus button lowers its own box by one. pin4_minus is wired only for type 0.
     */
    private RelativeLayout pin1_minus;
    private RelativeLayout pin2_minus;
    private RelativeLayout pin3_minus;
    private RelativeLayout pin4_minus;

    /**
     * 생성자
     * @param context 열어주는 화면
     * @param popupType    어떤 팝업인지
     * @param handler 결과를 받는 핸들러
     * @param clickNumber 클릭 번호
     * @param presetPin      핀번호
     */
    public EnterNumberDialog(Context context, int popupType, Handler handler, int clickNumber, String presetPin) {
        // Only stores the arguments. The views do not exist until onCreate, which Dialog runs when
        // the popup is first shown.
        super(context);
        thisContext = context;
        this.popupType = popupType;
        hanlder = handler;
        clickNum = clickNumber;
        this.presetPin = presetPin;
    }

    /**
     * PIN to prefill, as a digit string for Integer.parseInt. When it is null or empty, the boxes
     * keep the layout's default text and Delete is hidden.
     */
    private String presetPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(popupType == 0) {
            setContentView(R.layout.activity_search_devices_pin_popup);
        } else {
            // The number entry shares the PIN layout; its three digits leave the fourth box hidden.
            setContentView(R.layout.activity_search_devices_pin_popup);
            ((View) findViewById(R.id.device_pin_4).getParent()).setVisibility(View.GONE);
        }

        dManager = DataManager.getInstance();
        // Replaces the dialog window's default background with the colorTransparency resource.
        getWindow().getDecorView().setBackgroundResource(R.color.colorTransparency);

        popupTitle  = (TextView)findViewById(R.id.pin_popup_title);

        btnOk       = (TextView)findViewById(R.id.pin_popup_btn_ok);
        btnOk.setOnClickListener(this);

        btnCancel   = (TextView)findViewById(R.id.pin_popup_btn_cancel);
        btnCancel.setOnClickListener(this);

        btnDelete   = (TextView)findViewById(R.id.pin_popup_btn_delete);
        btnDelete.setOnClickListener(this);

        // The first three boxes exist in both types. The fourth is fetched below only for a PIN,
        // because for type 1 its row is hidden.
        pin_1       = (EditText)findViewById(R.id.device_pin_1);
        pin_2       = (EditText)findViewById(R.id.device_pin_2);
        pin_3       = (EditText)findViewById(R.id.device_pin_3);

        pin1_plus   = (RelativeLayout)findViewById(R.id.popup_btn1_plus);
        pin1_plus.setOnClickListener(this);

        pin2_plus   = (RelativeLayout)findViewById(R.id.popup_btn2_plus);
        pin2_plus.setOnClickListener(this);

        pin3_plus   = (RelativeLayout)findViewById(R.id.popup_btn3_plus);
        pin3_plus.setOnClickListener(this);


        pin1_minus   = (RelativeLayout)findViewById(R.id.popup_btn1_minus);
        pin1_minus.setOnClickListener(this);

        pin2_minus   = (RelativeLayout)findViewById(R.id.popup_btn2_minus);
        pin2_minus.setOnClickListener(this);

        pin3_minus   = (RelativeLayout)findViewById(R.id.popup_btn3_minus);
        pin3_minus.setOnClickListener(this);

        // For type 1 the fourth-box fields stay null. Their branches in onClick then never match a
        // clicked view, since a clicked view is never null.
        if(popupType == 0) {
            pin_4       = (EditText)findViewById(R.id.device_pin_4);

            pin4_plus   = (RelativeLayout)findViewById(R.id.popup_btn4_plus);
            pin4_plus.setOnClickListener(this);

            pin4_minus   = (RelativeLayout)findViewById(R.id.popup_btn4_minus);
            pin4_minus.setOnClickListener(this);
        }

        // Must run after every view above is found, because setData writes into the title, the
        // Delete button and the boxes.
        setData();
    }

    /**
     * 클릭 번호
     */
    private int clickNum;

    /**
     * 결과를 받는 핸들러
     */
    private Handler hanlder;

    /**
     * 화면 넘버
     */
    private int handlerNum;

    /**
     * 팝업 종류 : 0 - 핀번호, 1 - 구분자 번호
     */
    private int popupType;

    /**
     * data 가져와서 set
     */
    private void setData() {
        // If DataManager has no SBOX, sbox keeps its previous value, which is null on first use.
        // The type 1 branch below reads it either way.
        if(dManager.getOriSBOX() != null) {
            sbox = dManager.getOriSBOX();
        }
        if(popupType == 0) {
            if(handlerNum == 2) {
                popupTitle.setText(R.string.input_device_pin);
                btnDelete.setVisibility(View.VISIBLE);

                if (dManager.getOriSBOX() != null) {
                    sbox = dManager.getOriSBOX();
                }

                int pinValue = Integer.parseInt(sbox.getPIN());
                int fir = pinValue / 1000;
                int sec = pinValue % 1000 / 100;
                int thi = pinValue % 1000 % 100 / 10;
                int four = pinValue % 1000 % 100 % 10;

                Logger.d(ClassName, "fir - " + fir + ", sec - " + sec + ", thi - " + thi);

                pin_1.setText(String.format("%d", fir));
                pin_2.setText(String.format("%d", sec));
                pin_3.setText(String.format("%d", thi));
                pin_4.setText(String.format("%d", four));
            } else {
                // Without a preset PIN, the title and boxes keep what the layout defines, and
                // Delete is hidden because there is nothing to remove.
                if(presetPin == null || presetPin.equals("")) {
                    btnDelete.setVisibility(View.GONE);
                } else {
                    popupTitle.setText(R.string.input_device_pin);
                    btnDelete.setVisibility(View.VISIBLE);

                    // Splits the number by place value so leading zeros come back. For example,
                    // "0472" parses to 472, giving 0, 472%1000/100=4, 472%100/10=7 and 472%10=2.
                    // Each box gets one digit for values 0 to 9999.
                    int pinValue = Integer.parseInt(presetPin);
                    int fir = pinValue / 1000;
                    int sec = pinValue % 1000 / 100;
                    int thi = pinValue % 1000 % 100 / 10;
                    int four = pinValue % 1000 % 100 % 10;

                    Logger.d(ClassName, "fir - " + fir + ", sec - " + sec + ", thi - " + thi);

                    pin_1.setText(String.format("%d", fir));
                    pin_2.setText(String.format("%d", sec));
                    pin_3.setText(String.format("%d", thi));
                    pin_4.setText(String.format("%d", four));
                }
            }
        } else if(popupType == 1) {
            // Delete is offered only when a count above zero is already set.
            if(sbox.getNumberOfCabinet() > 0) {
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }

            int cabinetCount = sbox.getNumberOfCabinet();

            // Same place-value split over three digits. For example, a count of 37 gives 37/100=0,
            // 37%100/10=3 and 37%10=7.
            int fir = cabinetCount / 100;
            int sec = cabinetCount % 100 / 10;
            int thi = cabinetCount % 100 % 10;

            Logger.d(ClassName, "fir - " + fir + ", sec - " + sec + ", thi - " + thi);

            pin_1.setText(String.format("%d", fir));
            pin_2.setText(String.format("%d", sec));
            pin_3.setText(String.format("%d", thi));
        }
    }

    @Override
    public void onClick(View view) {

        if(view == btnOk) {
            // A new Message has what equal to 0, which is the OK code for a PIN. The type 1 branch
            // never changes it.
            Message msg = new Message();
            String pin = "";

            if(popupType == 0) {
                // Joining the texts keeps leading zeros, so boxes 0, 4, 7, 2 give "0472". This
                // string goes to the handler in msg.obj.
                pin = pin_1.getText().toString() + pin_2.getText().toString() + pin_3.getText().toString() + pin_4.getText().toString();
                msg.what = 0;

                if(handlerNum == 2) {
                    sbox.setPIN(pin);
                }
            } else {

                // The three texts are parsed as one number, so "0", "3", "7" store 37. For type 1,
                // pin stays "", so msg.obj carries an empty string.
                sbox.setNumberOfCabinet(Integer.valueOf(pin_1.getText().toString() + pin_2.getText().toString() + pin_3.getText().toString()));
            }
            msg.obj = pin;

            // handleMessage is called directly, not sent through the queue. The caller's code
            // therefore runs synchronously inside this click, before dismiss().
            hanlder.handleMessage(msg);
            dismiss();
        } else if (view == btnCancel) {
            Message msg = new Message();

            // Cancel on a PIN reports what 1 with no obj. For type 1, what stays 0.
            if(popupType == 0) {
                msg.what = 1;
            }
            hanlder.handleMessage(msg);


            dismiss();

        } else if(view == btnDelete) {
            Message msg = new Message();
            // Delete reports what 2, with the search_btn_pin_U text as obj, for either type.
            msg.obj = thisContext.getResources().getString(R.string.search_btn_pin_U);
            /**
             * 버튼 종류 판단 2 : delete
             */
            msg.what = 2;

            hanlder.handleMessage(msg);
            dismiss();

        } else if(view == pin1_plus) {
            // An empty box is set to "0" first, so Integer.valueOf below never parses an empty
            // string.
            if(pin_1.getText().toString().equals("")) {
                pin_1.setText(String.format("%d", 0));
            }

            // Raises the digit only while it is under 9, so there is no wrap. A 9 stays 9, and an
            // empty box goes to 0 and then 1.
            if(Integer.valueOf(pin_1.getText().toString()) < 9) {
                pin_1.setText(String.format("%d", Integer.valueOf(pin_1.getText().toString()) + 1));
            }


        } else if (view == pin2_plus) {
            if(pin_2.getText().toString().equals("")) {
                pin_2.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_2.getText().toString()) < 9) {
                pin_2.setText(String.format("%d", Integer.valueOf(pin_2.getText().toString()) + 1));
            }

        } else if (view == pin3_plus) {
            if(pin_3.getText().toString().equals("")) {
                pin_3.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_3.getText().toString()) < 9) {
                pin_3.setText(String.format("%d", Integer.valueOf(pin_3.getText().toString()) + 1));
            }

        } else if(view == pin4_plus) {
            // This branch matches only for type 0, since pin4_plus is null otherwise.
            if(pin_4.getText().toString().equals("")) {
                pin_4.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_4.getText().toString()) < 9) {
                pin_4.setText(String.format("%d", Integer.valueOf(pin_4.getText().toString()) + 1));
            }

        } else if(view == pin1_minus) {
            if(pin_1.getText().toString().equals("")) {
                pin_1.setText(String.format("%d", 0));
            }

            // Lowers the digit only while it is above 0, so 0 stays 0 and an empty box ends at 0.
            if(Integer.valueOf(pin_1.getText().toString()) > 0) {
                pin_1.setText(String.format("%d", Integer.valueOf(pin_1.getText().toString()) - 1));
            }

        } else if (view == pin2_minus) {
            if(pin_2.getText().toString().equals("")) {
                pin_2.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_2.getText().toString()) > 0) {
                pin_2.setText(String.format("%d", Integer.valueOf(pin_2.getText().toString()) - 1));
            }

        } else if (view == pin3_minus) {
            if(pin_3.getText().toString().equals("")) {
                pin_3.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_3.getText().toString()) > 0) {
                pin_3.setText(String.format("%d", Integer.valueOf(pin_3.getText().toString()) - 1));
            }

        } else if(view == pin4_minus) {
            // This branch matches only for type 0, since pin4_minus is null otherwise.
            if(pin_4.getText().toString().equals("")) {
                pin_4.setText(String.format("%d", 0));
            }

            if(Integer.valueOf(pin_4.getText().toString()) > 0) {
                pin_4.setText(String.format("%d", Integer.valueOf(pin_4.getText().toString()) - 1));
            }

        }


    }
}
