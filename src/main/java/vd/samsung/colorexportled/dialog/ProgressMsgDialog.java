package vd.samsung.colorexportled.dialog;

/**
 * 진행중인 메세지 팝업
 */
public class ProgressMsgDialog {
}
