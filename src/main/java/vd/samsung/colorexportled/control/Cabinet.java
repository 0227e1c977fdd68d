/*
 * Models one LED cabinet reached over an MDC socket connection, and keeps its connection handle,
 * product details and red, green and blue gains. connectMasterCabinet opens the socket on a
 * background thread, stores the handle in serverID, then queries product details and reports to a
 * Handler. Every later query or gain write goes through the same SocketConnectManager with that
 * serverID and this cabinet's ID, so a connect must succeed first. Each command reads its Result
 * the same way: type 3 (timeout) is returned untouched, a reply whose byte 4 is 0x41 becomes type
 * 1 (Ack), and anything else becomes type 0 with "MDC CMD Nak". The gain setters only change
 * fields; setCabinetGain and setModuleGain are what push those values to the device.
 */
package vd.samsung.colorexportled.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import java.util.ArrayList;

import vd.samsung.colorexportled.Constants;
import vd.samsung.colorexportled.util.Logger;

public class Cabinet implements Cloneable {
    private String TAG = "Cabinet";

    /**
     * Only the three-argument constructor creates this manager, and every method that sends a
     * frame calls it directly, so those methods need an instance built that way.
     */
    private SocketConnectManager mSCManager;

    /**
     * Target ID passed with every frame this class sends. It is 2 unless the int constructor or
     * setID changes it.
     */
    private int ID = 2; // Default ID

    private Size Resolution;

    private int rowPosition = 0;
    private int columnPosition = 0;
    private String PIN = "0000";
    /**
     * PORT is passed to connectMDC; PIN appears only in the connect log line.
     */
    private int PORT = 1515;
    /**
     * Socket handle returned by connectMDC. A negative value marks a failed connect and is stored
     * as is.
     */
    private int serverID = 0;
    /**
     * Gains go to the device as unsigned 16-bit big-endian pairs, so only 0 to 65535 survives; the
     * default 15000 is sent as 0x3A, 0x98.
     */
    private int RedGain = 15000;
    private int GreenGain = 15000;
    private int BlueGain = 15000;
    private int numberOfModule = 6;

    private boolean isMasterCabinet = false;
    private boolean isCombineRGB = false;
    /**
     * isChangeGainValus and isChangeGain are separate flags, changed only through their setters;
     * no method here reads either one.
     */
    private boolean isChangeGainValus = false;

    private boolean isChangeGain = false;

    private Handler connectCallbackListner;
    private String IP;

    private ArrayList<Module> moduleArr = null;
    /**
     * Filled by getProductInformation from the device replies, or by setProductInformation.
     * modules decides which frame layout setModuleGain builds.
     */
    private byte pitch;
    private byte phySize;
    private byte aspectRatio;
    private byte modules;
    /**
     * Taken from byte 8 of the auto-ID reply.
     */
    private int cabinetLength;

    private int isTarget = 0;
    private boolean isSelect = false;
    private boolean isActiveCabinet = false;

    /**
     * Chooses one combined frame in setModuleGain over three per-colour frames. It starts false.
     */
    private boolean isFastMode = false;

    /**
     * Query frames are laid out as 0xaa, a command byte, 0x00, a data length and that many data
     * bytes, then a trailing 0x00. The cabinet ID reaches sendMDCProtocol as a separate argument.
     */
    private final byte[] GET_PRODUCT_INFORMATION    = {(byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x01, (byte) 0x83, (byte) 0x00};

    private final byte[] GET_PRODUCT_SIZE   = {(byte) 0xaa, (byte) 0x8c, (byte) 0x00, (byte) 0x01,
            (byte) 0xa0, (byte) 0x00};

    private final byte[] GET_CABINET_GAIN = { (byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x02, (byte) 0x9c, (byte) 0x33, (byte) 0x00};
    private final byte[] GET_CABINET_AUTOID = { (byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x01, (byte) 0xc3, (byte) 0x00};

    public Cabinet(boolean _isMasterCabinet, String _ip, boolean _isActiveCabinet) {

        isMasterCabinet = _isMasterCabinet;
        IP = _ip;
        isActiveCabinet = _isActiveCabinet;
        mSCManager = new SocketConnectManager();
    }

    /**
     * Sets the same product fields a successful query would set, without any traffic to the
     * device.
     */
    public void setProductInformation(byte _pitch, Size _Resolution, byte _phySize, byte _aspectRatio, byte _modules) {
        pitch = _pitch;
        Resolution = _Resolution;
        phySize = _phySize;
        aspectRatio = _aspectRatio;
        modules = _modules;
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
        this.RedGain = redGain;
    }

    public int getGreenGain() {
        return GreenGain;
    }

    public void setGreenGain(int greenGain) {
        this.GreenGain = greenGain;
    }

    public int getBlueGain() {
        return BlueGain;
    }

    public void setBlueGain(int blueGain) {
        this.BlueGain = blueGain;
    }

    public int getNumberOfModule() {
        return numberOfModule;
    }

    public void setNumberOfModule(int numberOfModule) {
        this.numberOfModule = numberOfModule;
    }

    public ArrayList<Module> getModuleArr() {
        return moduleArr;
    }

    public void setModuleArr(ArrayList<Module> moduleArr) {
        this.moduleArr = moduleArr;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Sets only the ID. The socket manager, IP and the master and active flags keep their defaults
     * of null, null and false.
     */
    public Cabinet(int _id) {
        ID = _id;
    }

    public void setID(int id) {
        ID = id;
    }

    public int getID() {
        return ID;
    }

    public boolean isCombineRGB() {
        return isCombineRGB;
    }

    public void setCombineRGB(boolean combineRGB) {
        isCombineRGB = combineRGB;
    }

    public boolean isChangeGainValus() {
        return isChangeGainValus;
    }

    public void setChangeGainValus(boolean changeGainValus) {
        isChangeGainValus = changeGainValus;
    }

    /**
     * Object.clone makes a shallow copy: primitives such as gains and positions are copied, while
     * the manager, module list, Resolution and Handler are shared with the original.
     */
    @Override
    public Cabinet clone() throws CloneNotSupportedException {
        return (Cabinet) super.clone();
    }

    public boolean isMasterCabinet() {
        return isMasterCabinet;
    }

    public void setMasterCabinet(boolean masterCabinet) {
        isMasterCabinet = masterCabinet;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    /**
     * Returns at once. The thread connects, runs getProductInformation when the handle is
     * non-negative, and in every branch sends one message with what set to
     * Handler_Connect_MCabinet_Result and the Result stored under the key "Result". Result type 2
     * marks a local failure: no manager, or a refused connect.
     */
    public void connectMasterCabinet(Handler listener) {

        connectCallbackListner = listener;

        Thread connectThread = new Thread() {
            @Override
            public void run() {
                super.run();

                Logger.d(TAG, "connectMasterCabinet IP:" + IP + " PORT : " + PORT + " PIN : " + PIN);

                Message msg = new Message();
                msg.what = Constants.Handler_Connect_MCabinet_Result;
                Bundle bundle = new Bundle();
                Result result = null;
                if (mSCManager == null) {
                    msg.obj = Constants.Handler_Connect_FAIL;
                    result = new Result(2, "mSCManager NULL", null, null);
                } else {
                    // serverID is overwritten even when the connect fails, so later commands on
                    // this cabinet carry the negative handle.
                    serverID = mSCManager.connectMDC(IP, PORT, DataManager.getInstance().isIPv6());

                    if (serverID >= 0) {
                        result = getProductInformation();
                        if (result.getType() != 1) {
                            // msg.obj is 1 only for an Ack (type 1); a missing manager, a failed
                            // connect, a Nak (type 0) or a timeout (type 3) gives 0.
                            msg.obj = Constants.Handler_Connect_FAIL;
                        } else {
                            msg.obj = Constants.Handler_Connect_SUCCESS;
                        }
                    } else {
                        msg.obj = Constants.Handler_Connect_FAIL;
                        result = new Result(2, "Connection Fail", null, null);
                    }
                }

                bundle.putSerializable("Result", result);
                msg.setData(bundle);

                // Posted to the listener's looper: the masters connect on threads of their own,
                // and the listener counts their results one at a time.
                connectCallbackListner.sendMessage(msg);
            }
        };
        connectThread.start();
    }



    /**
     * Reads the size reply of cabinetID, not of this cabinet, and takes bytes 9-12 as a horizontal
     * and a vertical 16-bit value. Unlike the other commands, it does not test for type 3.
     */
    public Size getCabinetPosition(int cabinetID){

        Size tempStart = new Size(0,0);

        // The query goes to cabinetID over this cabinet's connection (serverID), and the Ack
        // reply must reach byte 12. No reply or a Nak leaves the position at 0,0.
        Result result_size = mSCManager.sendMDCProtocol(GET_PRODUCT_SIZE, cabinetID, false, serverID, true);
        byte[] resultIn_Size = result_size.getIn();
        if (resultIn_Size == null || resultIn_Size[4] != 0x41) return tempStart;
        // Example: bytes 0x01, 0x40, 0x00, 0xB4 give width 0x0140 = 320 and height 0x00B4 = 180.
        tempStart = ConvertResolution(String.format(" %02X", resultIn_Size[9]), String.format(" %02X", resultIn_Size[10]), String.format(" %02X", resultIn_Size[11]), String.format(" %02X", resultIn_Size[12]));
        Logger.d(TAG, "getCabinetPosition H :" + tempStart.getWidth() + " / Ve " + tempStart.getHeight() );

        return tempStart;
    }

    /**
     * Runs on the connect thread. On Ack it fills pitch, Resolution, phySize, aspectRatio, modules
     * and cabinetLength, and returns the product reply's Result marked type 1.
     */
    private Result getProductInformation() {
        Logger.d(TAG, "getProductInformation ++ ");
        // All three queries go out before any result is checked. Only the first one's timeout
        // stops the method at once; the size and ID replies must be Acks as well, else it is a
        // Nak.
        Result result = mSCManager.sendMDCProtocol(GET_PRODUCT_INFORMATION, ID, false, serverID, true);
        Result result_size = mSCManager.sendMDCProtocol(GET_PRODUCT_SIZE, ID, false, serverID, true);
        Result result_id = mSCManager.sendMDCProtocol(GET_CABINET_AUTOID, ID, false, serverID, true);

        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();

        // Test mode replaces the reply with a fixed array whose byte 4 is 0x41, so its
        // part of the Ack check passes.
        if(DataManager.getInstance().isTestMode()) {
            resultIn = new byte[]{(byte) 0xaa, (byte) 0xff, (byte) 0x02, (byte) 0x08, (byte) 0x41, (byte) 0xd0, (byte) 0x83, (byte) 0x0b, (byte) 0x35, (byte) 0x05, (byte) 0x03, (byte) 0x01, (byte) 0xe6};
        }

        // The size and ID replies tested here always come from the device, even in test mode, so
        // they must be real Acks before the fixed test arrays below are used.
        if (resultIn != null && resultIn[4] == 0x41 && result_size.getIn() != null && result_size.getIn()[4] == 0x41
                && result_id.getIn() != null && result_id.getIn()[4] == 0x41) {
            Logger.d(TAG, "onReceiveData Ack");
            Logger.d(TAG, "Pitch : " + String.format(" %02X", resultIn[7]));
            // Byte 8 is only logged. Resolution comes from the size reply instead.
            Logger.d(TAG, "Resolution : " + String.format(" %02X", resultIn[8]));
            Logger.d(TAG, "Phy size : " + String.format(" %02X", resultIn[9]));
            Logger.d(TAG, "Aspect Ratio : " + String.format(" %02X", resultIn[10]));
            Logger.d(TAG, "Modules : " + String.format(" %02X", resultIn[11]));

            pitch = resultIn[7];

            byte[] resultIn_Size = result_size.getIn();
            if(DataManager.getInstance().isTestMode()) {
                resultIn_Size = new byte[]{(byte) 0xaa, (byte) 0xff, (byte) 0x02, (byte) 0x0d, (byte) 0x41, (byte) 0x8c, (byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xd0, (byte) 0x01, (byte) 0x0E, (byte) 0x00, (byte) 0xf0, (byte) 0x01, (byte) 0x0E, (byte) 0x5B};
            }

            // Width comes from size-reply bytes 13-14 and height from 15-16; getCabinetPosition
            // reads bytes 9-12 of the same reply.
            Size tempResolution = ConvertResolution(String.format(" %02X", resultIn_Size[13]), String.format(" %02X", resultIn_Size[14]), String.format(" %02X", resultIn_Size[15]), String.format(" %02X", resultIn_Size[16]) );
            byte[] resultIn_id = result_id.getIn();
            Logger.d(TAG, "Last Device ID : " + String.format(" %02X", resultIn_id[8]));
            // Stored from a signed byte, so a reply value of 0x80 or above becomes negative.
            cabinetLength = resultIn_id[8];

            // UI mode fixes the resolution at 320 by 360 whatever the size reply says.
            if(DataManager.getInstance().isUIMode()) {
                Resolution = new Size(320, 360);
            } else {
                Resolution = tempResolution;
            }

            phySize = resultIn[9];
            aspectRatio = resultIn[10];

            // Test mode sets modules to 2, overriding byte 11 even of the fixed test reply.
            if(DataManager.getInstance().isTestMode()) {
                modules = 0x02;
            } else {
                modules = resultIn[11];
            }

            result.setType(1);
        } else {
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }

    /**
     * Each argument is one byte formatted as " %02X". Formatter prints a negative byte as its
     * unsigned value, so 0xD0 becomes "D0". After the spaces are stripped, each pair forms four
     * hex digits with the first byte high. Example: " 07", " 80", " 04", " 38" give 0x0780 = 1920
     * by 0x0438 = 1080.
     */
    private Size ConvertResolution(String width1, String width2, String height1, String height2) {

        String stringWidth = ""; //Width - H
        String stringHeight = ""; //Height - V
        stringWidth = width1+width2;
        stringHeight = height1+height2;
        int intWidth = 0;
        int intHeight = 0;
        stringWidth = stringWidth.replaceAll(" ", "");
        stringHeight = stringHeight.replaceAll(" ", "");
        intWidth = Integer.parseInt(stringWidth, 16);
        intHeight = Integer.parseInt(stringHeight, 16);
        return new Size(intWidth, intHeight);
    }



    /**
     * Replaces the three gain fields only on Ack; a timeout or Nak leaves them unchanged. Each
     * gain is two reply bytes, high byte first, masked with 0xFF so that bytes above 0x7F don't
     * sign-extend: red from bytes 8-9, green from 16-17, blue from 24-25. Example: 0x3A, 0x98 give
     * 15000.
     */
    public Result getCabinetColorGain() {
        Logger.d(TAG, "getCabinetColorGain ++ ");
        Result result = mSCManager.sendMDCProtocol(GET_CABINET_GAIN, ID, false, serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {
            Logger.d(TAG, "onReceiveData Ack");
            RedGain = 0;
            GreenGain = 0;
            BlueGain = 0;
            RedGain = (resultIn[8] & 0xFF) << 8;
            RedGain = RedGain | (resultIn[9] & 0xFF);
            GreenGain = (resultIn[16] & 0xFF) << 8;
            GreenGain = GreenGain | (resultIn[17] & 0xFF);
            BlueGain = (resultIn[24] & 0xFF) << 8;
            BlueGain = BlueGain | (resultIn[25] & 0xFF);
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }

    /**
     * Sends the current field values, so the gain setters must run first. After 0x9c 0x33, red,
     * green and blue each follow as a high/low pair, with six zero bytes between them. This is the
     * same layout that getCabinetColorGain reads back.
     */
    public Result setCabinetGain() {

        Result  result = null;

        byte[] txData = new byte[25];
        int index = 0;

        txData[index++] = (byte)0xaa;
        txData[index++] = (byte)0xd0;
        txData[index++] = 0;
        txData[index++] = (byte)0x14; // 20 data bytes
        txData[index++] = (byte)0x9c;
        txData[index++] = (byte)0x33;
        // Only the low 16 bits of a gain are sent. 15000 goes out as 0x3A, 0x98, while 70000
        // (0x11170) goes out as 0x11, 0x70.
        txData[index++] = (byte)((RedGain & 0xFF00) >> 8);
        txData[index++] = (byte)(RedGain & 0x00FF);
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        // No mask is needed here, because the byte cast keeps only the low 8 bits; the result
        // equals the masked form used for red and blue.
        txData[index++] = (byte) (GreenGain >> 8);
        txData[index++] = (byte) GreenGain;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)0x00;
        txData[index++] = (byte)((BlueGain & 0xFF00) >> 8);
        txData[index++] = (byte)(BlueGain & 0x00FF);
        // Trailing byte left at 0x00, as in the fixed query frames. The frame has 25 bytes: 4
        // header, 20 data and 1 trailing.
        txData[index++] = (byte)0x00;

        result = mSCManager.sendMDCProtocol(txData, ID, false, serverID, true);

        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {
            Logger.d(TAG, "onReceiveData Ack");
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }

    /**
     * Writes one module's gains. The frame is addressed with this cabinet's ID and serverID, and
     * the module's own ID goes inside the payload. A timeout or Nak ends the method at once, so on
     * success the caller gets the last frame's Ack: the blue frame, or the single fast-mode frame.
     */
    public Result setModuleGain(Module module) {
        Logger.d(TAG, "module Red " + module.getRedGain() + ", Green " + module.getGreenGain() + ", Blue " + module.getBlueGain());

        Result  result = null;

        if(isFastMode) {
            byte[] txData;

            int index = 0;

            // Fast mode always builds the multi-module frame
            modules = 2;

            // The assignment above overwrites the cabinet's modules field, so after any fast-mode
            // write getModules and later slow-mode calls see 2.
            if(modules == 1) {
                txData = new byte[24];
            } else {
                txData = new byte[25];
            }
            txData[index++] = (byte)0xaa;
            txData[index++] = (byte)0xd0;
            txData[index++] = 0;

            if(modules == 1) {
                txData[index++] = (byte)0x13; //19
                txData[index++] = (byte) (0x0f | ((module.getID() << 4) & 0x70));
            } else {
                txData[index++] = (byte)0x14; //20
                // The module ID is masked to 7 bits. The 0x33 and the gain layout that follow
                // match the frame from setCabinetGain.
                txData[index++] = (byte) (0x7f & module.getID());
                txData[index++] = (byte)0x33;
            }

            txData[index++] = (byte)((module.getRedGain() & 0xFF00) >> 8);
            txData[index++] = (byte)(module.getRedGain() & 0x00FF);
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)((module.getGreenGain() & 0xFF00) >> 8);
            txData[index++] = (byte)(module.getGreenGain() & 0x00FF);
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)0x00;
            txData[index++] = (byte)((module.getBlueGain() & 0xFF00) >> 8);
            txData[index++] = (byte)(module.getBlueGain() & 0x00FF);
            txData[index++] = (byte)0x00;

            result = mSCManager.sendMDCProtocol(txData, ID, false, serverID, true);

            if (result.getType() == 3) {
                Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
                return result;
            }

            byte[] resultIn = result.getIn();
            if (resultIn != null && resultIn[4] == 0x41) {
                Logger.d(TAG, "onReceiveData Ack");
                result.setType(1);
            } else {
                Logger.d(TAG, "onReceiveData Nak");
                result.setType(0);
                result.setMsg("MDC CMD Nak");
                return result;
            }

        } else {
            // Three 0x92 frames go out, red (i 0), then green (i 1), then blue (i 2). Each carries
            // six payload bytes holding only its own colour's gain, at offsets 0-1, 2-3 or 4-5
            // respectively.
            for (int i = 0; i < 3; i++) {
                byte[] txData;

                int index = 0;

                // modules value 1 selects a 13-byte frame with one packed address byte. Any other
                // value, including the default 0, selects a 14-byte frame with separate ID and
                // channel bytes. The length byte counts the command, the address and the payload:
                // 1+1+6 = 8, or 1+2+6 = 9.
                if (modules == 1) {
                    txData = new byte[13];
                } else {
                    txData = new byte[14];
                }

                txData[index++] = (byte) 0xaa;
                txData[index++] = (byte) 0xd0;
                txData[index++] = 0;

                if(modules == 1) {
                    txData[index++] = (byte) 0x08;
                } else {
                    txData[index++] = (byte) 0x09;
                }

                txData[index++] = (byte) 0x92; // MDC command

                if (i == 0) {

                    if(modules == 1) {
                        // The module ID goes into bits 4-6 and the colour code into the low bits.
                        // ID 2 gives 0x03 | 0x20 = 0x23 for red. ID 8 shifts to 0x80, which the
                        // 0x70 mask clears, leaving 0x03.
                        txData[index++] = (byte) (0x03 | ((module.getID() << 4) & 0x70));
                    } else {
                        txData[index++] = (byte) (0x7f & module.getID());
                        // In this layout the channel bytes 0x03, 0x13 and 0x23 go with the red,
                        // green and blue frames.
                        txData[index++] = (byte) 0x03;
                    }

                    txData[index++] = (byte)((module.getRedGain() & 0xFF00) >> 8);
                    txData[index++] = (byte)(module.getRedGain() & 0x00FF);
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                } else if (i == 1) {

                    if(modules == 1) {
                        txData[index++] = (byte) (0x07 | ((module.getID() << 4) & 0x70));
                    } else {
                        txData[index++] = (byte) (0x7f & module.getID());
                        txData[index++] = (byte) 0x13;
                    }

                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = (byte)((module.getGreenGain() & 0xFF00) >> 8);
                    txData[index++] = (byte)(module.getGreenGain() & 0x00FF);
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                } else if (i == 2) {
                    if(modules == 1) {
                        txData[index++] = (byte) (0x0b | ((module.getID() << 4) & 0x70));
                    } else {
                        txData[index++] = (byte) (0x7f & module.getID());
                        txData[index++] = (byte) 0x23;
                    }

                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = 0x00;
                    txData[index++] = (byte)((module.getBlueGain() & 0xFF00) >> 8);
                    txData[index++] = (byte)(module.getBlueGain() & 0x00FF);
                }

                // Trailing byte, left at 0x00 as in every other frame here.
                txData[index++] = (byte) 0x00;

                result = mSCManager.sendMDCProtocol(txData, ID, false, serverID, true);

                if (result.getType() == 3) {
                    Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
                    return result;
                }

                byte[] resultIn = result.getIn();
                if (resultIn != null && resultIn[4] == 0x41) {
                    Logger.d(TAG, "onReceiveData Ack");
                    result.setType(1);
                } else {
                    Logger.d(TAG, "onReceiveData Nak");
                    result.setType(0);
                    result.setMsg("MDC CMD Nak");
                    return result;
                }
            } // i for
        } // else end

        return result;
    }

    public boolean isActiveCabinet() {
        return isActiveCabinet;
    }

    public void setActiveCabinet(boolean activeCabinet) {
        isActiveCabinet = activeCabinet;
    }

    public int isTarget() {
        return isTarget;
    }

    public void setTarget(int target) {
        isTarget = target;
    }

    public Size getResolution() {
        return Resolution;
    }

    public byte getModules() {
        return modules;
    }

    public byte getPitch() {
        return pitch;
    }

    public byte getPhySize() {
        return phySize;
    }

    public byte getAspectRatio() {
        return aspectRatio;
    }

    public int getCabinetLength() {
        return cabinetLength;
    }

    public boolean isChangeGain() {
        return isChangeGain;
    }

    public void setChangeGain(boolean changeGain) {
        isChangeGain = changeGain;
    }

    /**
     * Cached from the last Ack of getModuleCCON, setModuleCCON or setModuleCCOFF. isModuleCCON
     * reads only this cache, which starts false.
     */
    private boolean isModuleCC = false;

    /**
     * All three use command 0x99. The query has one data byte; the two set frames have two data
     * bytes, the first being 0x00 for off or 0x01 for on.
     */
    private final byte[] GET_MODULE_CC_ON = {(byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x01, (byte) 0x99, (byte) 0x00};
    private final byte[] SET_MODULE_CC_OFF = {(byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x02, (byte) 0x99, (byte) 0x00, (byte) 0x00};
    private final byte[] SET_MODULE_CC_ON = {(byte) 0xaa, (byte) 0xd0, (byte) 0x00, (byte) 0x02, (byte) 0x99, (byte) 0x01, (byte) 0x00};

    public boolean isModuleCCON() {
        return isModuleCC;
    }

    public Result getModuleCCON(){


        // The CC commands pass DataManager's secure-mode flag, where the product and gain commands
        // pass false.
        Result result = mSCManager.sendMDCProtocol(GET_MODULE_CC_ON, ID, DataManager.getInstance().isSecureMode(), serverID, true);

        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {

            String resultHex = "";

            // Each byte adds " XX". Because of the leading space, split(" ") starts with an empty
            // token, so token k+1 is byte k and token [7] is byte 6. Example: a reply starting aa
            // ff 02 03 41 99 01 splits into "", AA, FF, 02, 03, 41, 99, 01, so [7] is "01" and the
            // flag becomes true. Any value other than exactly 01 gives false.
            for(byte b : resultIn) {
                resultHex = resultHex + String.format(" %02X", b);
            }

            isModuleCC = resultHex.split(" ")[7].equals("01");

            Logger.mdcLog(TAG, "getMooduleCCON " + isModuleCC);

            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }
    public Result setModuleCCON(){

        // The cached flag follows the reply, not the request, so it can stay false even after this
        // Ack.
        Result result = mSCManager.sendMDCProtocol(SET_MODULE_CC_ON, ID, DataManager.getInstance().isSecureMode(), serverID, true);

        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {

            String resultHex = "";

            for(byte b : resultIn) {
                resultHex = resultHex + String.format(" %02X", b);
            }

            // Same parse as getModuleCCON: the flag comes from reply byte 6 of the Ack, not from
            // the value just sent.
            isModuleCC = resultHex.split(" ")[7].equals("01");

            Logger.mdcLog(TAG, "setModuleCCON " + isModuleCC);

            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }

    /**
     * Mirrors setModuleCCON with data byte 0x00. A timeout or Nak leaves isModuleCC at its earlier
     * value.
     */
    public Result setModuleCCOFF(){

        Result result = mSCManager.sendMDCProtocol(SET_MODULE_CC_OFF, ID, DataManager.getInstance().isSecureMode(), serverID, true);

        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }

        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {

            String resultHex = "";

            for(byte b : resultIn) {
                resultHex = resultHex + String.format(" %02X", b);
            }

            isModuleCC = resultHex.split(" ")[7].equals("01");

            Logger.mdcLog(TAG, "setModuleCCOFF " + isModuleCC);

            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }

        return result;
    }
}
