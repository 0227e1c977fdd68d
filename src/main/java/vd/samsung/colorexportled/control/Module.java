/*
 * Holds one module's grid position, selection and target flags, and its red, green and blue gains,
 * and reads those gains from the device over MDC through its own SocketConnectManager.
 * getModuleColorGain is the only method that talks to the device. Version 1 sends three requests,
 * one per colour. Any other version sends one request whose reply carries all three gains. Both
 * paths patch shared command arrays in place before each send, and a complete read sets isGetData
 * so later calls return at once without asking again. The setters only store values; nothing here
 * acts on the change or combine flags.
 */
package vd.samsung.colorexportled.control;

import android.os.Handler;

import vd.samsung.colorexportled.util.Logger;

public class Module implements Cloneable {
    private String			TAG             = "Module";
    /**
     * Only bits 0-2 reach the version-1 command byte and bits 0-6 the version-2 byte; higher bits
     * are masked off.
     */
    private int             ID               = 0;
    private int             rowPosition     = 0;
    private int             columnPosition  = 0;
    /**
     * Kept as an int, not a boolean; only setTarget and isTarget() touch it here.
     */
    private int             isTarget        = 0;
    /**
     * Becomes true only after a complete acknowledged read; once true, getModuleColorGain returns
     * without sending and the stored gains stand.
     */
    private boolean         isGetData       = false;

    /**
     * Gains start at 15000 until the device is read; each read value is built from two reply
     * bytes, high byte first, so it lies in 0 to 65535.
     */
    private int             RedGain         = 15000;
    private int             GreenGain       = 15000;
    private int             BlueGain        = 15000;

    private boolean         isModuleCombineRGB       = false;
    private boolean         moduleChangeGainValus    = false;
    private boolean         isChangeGain             = false;

    /**
     * Final fixes only the reference. Byte 5 is rewritten here, and sendMDCProtocol rewrites byte
     * 2 and the last byte, on every send.
     */
    private final byte[]    GET_MODULE_GAIN_TYPE1     = {(byte)0xAA, (byte)0xD0, 0x00, 0x02, (byte)0x92, 0x00, 0x00};
    private final byte[]    GET_MODULE_GAIN_TYPE2     = {(byte)0xAA, (byte)0xD0, 0x00, 0x03, (byte)0x92, 0x00, 0x33, 0x00};

    /**
     * This is a separate instance per module, not the getInstance singleton; the native send
     * methods are instance methods on it.
     */
    private SocketConnectManager scManager;

    private Handler         connectCallbackListner;

    private boolean         isSelect    = false;

    public Module(int ID){
        this.ID = ID;
        scManager = new SocketConnectManager();
    }

    public int getID() {
        return ID;
    }

    public int getRowPosition() {
        return rowPosition;
    }

    public void setRowPosition(int rowPosition) {
        this.rowPosition = rowPosition;
    }

    public int getColumnPosition() {
        return columnPosition;
    }

    public void setColumnPosition(int columnPosition) {
        this.columnPosition = columnPosition;
    }

    public int getRedGain() {
        return RedGain;
    }

    public void setRedGain(int redGain) {
        RedGain = redGain;
    }

    public int getGreenGain() {
        return GreenGain;
    }

    public void setGreenGain(int greenGain) {
        GreenGain = greenGain;
    }

    public int getBlueGain() {
        return BlueGain;
    }

    public void setBlueGain(int blueGain) {
        BlueGain = blueGain;
    }

    public boolean isModuleCombineRGB() {
        return isModuleCombineRGB;
    }

    public void setModuleCombineRGB(boolean moduleCombineRGB) {
        isModuleCombineRGB = moduleCombineRGB;
    }

    public boolean isModuleChangeGainValus() {
        return moduleChangeGainValus;
    }

    public void setModuleChangeGainValus(boolean moduleChangeGainValus) {
        this.moduleChangeGainValus = moduleChangeGainValus;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Object.clone makes a shallow copy: ID, position, flags and gains are copied, but the command
     * arrays and scManager are shared with the original.
     */
    @Override
    public Module clone() throws CloneNotSupportedException {
        return (Module) super.clone();
    }

    /**
     * Returns type 3 on timeout. It returns type 0 with message "MDC CMD Nak" when the reply is
     * missing or not acknowledged. It returns type 1 once all gains are read. cabinetId becomes
     * command byte 2, and serverID is passed through to the native send.
     */
    public Result getModuleColorGain(int serverID, int cabinetId, byte version){
        Logger.d(TAG, "getModuleColorGain ++ ");
        // In the cached case the Result carries no message and no bytes, so callers must not read
        // getIn from it.
        if(isGetData) return new Result(1,null, null, null);
        if (version == 1) {
            Result result =null;
            // Gains are zeroed before the loop, so a timeout or NAK partway through leaves earlier
            // colours read and later ones at 0, with isGetData still false.
            RedGain = 0;
            GreenGain = 0;
            BlueGain = 0;
            for (int k = 0; k < 3; k++) {
                if (k == 0) {
                    // Byte 5 puts ID bits 0-2 in its upper nibble and a colour selector in its low
                    // bits; for ID 3 and k=0 this gives 0x30 | 0x03 = 0x33, and k=1 and k=2 give
                    // 0x37 and 0x3B.
                    GET_MODULE_GAIN_TYPE1[5] = (byte) ((((ID << 4) & 0x70) | 0x03));
                }
                if (k == 1) {
                    GET_MODULE_GAIN_TYPE1[5] = (byte) ((((ID << 4) & 0x70) | 0x07));
                }
                if (k == 2) {
                    GET_MODULE_GAIN_TYPE1[5] = (byte) ((((ID << 4) & 0x70) | 0x0B));
                }

                // The reply is awaited up to 10 s. A null reply or a failed wait comes back as
                // type 0 with no input bytes, which the check below treats as a NAK.
                result = scManager.sendMDCProtocol(GET_MODULE_GAIN_TYPE1, cabinetId, false, serverID, true);
                if (result.getType() == 3) {
                    Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
                    return result;
                } else {

                    byte[] resultIn = result.getIn();
                    // Reply byte 4 is compared with 0x41 to tell an ACK from a NAK; an ACK reply
                    // must be at least 14 bytes, since index 13 is read.
                    if (resultIn != null && resultIn[4] == (byte) 0x41) {
                        Logger.d(TAG, "getModuleColorGain onReceiveData Ack");
                        if (k == 0) {
                            // Each colour has its own offset in its own reply (red 8-9, green
                            // 10-11, blue 12-13), high byte first; bytes 0x3A 0x98 give 0x3A98 =
                            // 15000.
                            RedGain = (resultIn[8] & 0xFF) << 8;
                            RedGain |= (resultIn[9] & 0xFF);

                        }
                        if (k == 1) {
                            GreenGain = (resultIn[10] & 0xFF) << 8;
                            GreenGain |= (resultIn[11] & 0xFF);
                        }
                        if (k == 2) {
                            BlueGain = (resultIn[12] & 0xFF) << 8;
                            BlueGain |= (resultIn[13] & 0xFF);
                        }
                        // The send reported type 0; marking 1 here lets the final Result report
                        // success.
                        result.setType(1);
                    } else {
                        Logger.d(TAG, "getModuleColorGain onReceiveData Nack");
                        result.setType(0);
                        result.setMsg("MDC CMD Nak");
                        return result;
                    }
                }
            }
            Logger.d(TAG, "RedGain : " + RedGain + " GreenGain : " + GreenGain + " BlueGain : " + BlueGain);
            // Reached only when all three requests were acknowledged, so a partial read is fetched
            // again on the next call.
            isGetData = true;
            return result;
        } else {
            Result result =null;
            // Version 2 keeps ID bits 0-6 in byte 5 and needs only one request.
            GET_MODULE_GAIN_TYPE2[5] = (byte) (ID & 0x7F);
            result = scManager.sendMDCProtocol(GET_MODULE_GAIN_TYPE2, cabinetId, false, serverID, true);
            if (result.getType() == 3) {
                Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
                return result;
            } else {
                byte[] resultIn = result.getIn();
                // This reply must be at least 27 bytes, since blue is read from indexes 25 and 26.
                if (resultIn != null && resultIn[4] == (byte) 0x41) {
                    Logger.d(TAG, "getModuleColorGain onReceiveData Ack");
                    Logger.d(TAG, "resultIn[9] : " + String.format(" %02X", resultIn[9]));
                    RedGain = 0;
                    GreenGain = 0;
                    BlueGain = 0;
                    // Red, green and blue come from indexes 9-10, 17-18 and 25-26, each high byte
                    // first.
                    RedGain = (resultIn[9] & 0xFF) << 8;
                    RedGain |= (resultIn[10] & 0xFF);
                    GreenGain = (resultIn[17] & 0xFF) << 8;
                    GreenGain |= (resultIn[18] & 0xFF);
                    BlueGain = (resultIn[25] & 0xFF) << 8;
                    BlueGain |= (resultIn[26] & 0xFF);
                    Logger.d(TAG, "RedGain : " + RedGain + " GreenGain : " + GreenGain + " BlueGain : " + BlueGain);
                    result.setType(1);
                } else {
                    Logger.d(TAG, "getModuleColorGain onReceiveData Nack");
                    result.setType(0);
                    result.setMsg("MDC CMD Nak");
                }
            }
            // The flag is set only after an ACK, so after a NAK the next call asks again.
            isGetData = result.getType() == 1;
            return result;
        }
    }

    public int isTarget(){
        return isTarget;
    }

    public void setTarget(int isTarget){
        this.isTarget = isTarget;
    }

    public boolean isChangeGain() {
        return isChangeGain;
    }

    public void setChangeGain(boolean changeGain) {
        isChangeGain = changeGain;
    }

    /**
     * True only after a full acknowledged read, so false means the gains may be defaults or partly
     * zeroed.
     */
    public boolean isGetData() {
        return isGetData;
    }

}
