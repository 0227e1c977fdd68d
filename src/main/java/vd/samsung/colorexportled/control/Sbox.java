/*
 * Talks to one display controller over the MDC socket protocol and holds the layout of the
 * cabinets behind it. connectSbox starts a probe; when the probe answers, a worker thread opens a
 * plain or secure session, then reads the model version, the model name and the list of master
 * cabinet addresses, and reports to the registered Handler. The master cabinet list holds one
 * inner list per reply entry, with the master at index 0, and every later step shares it:
 * getCabinetPosition pads each active list and computes grid positions, and the gain methods walk
 * it to read or write per-module colour gains. The methods that send a command through mSCManager
 * first check isConnection and use the serverID from the connect step. Results follow one
 * convention: 1 is success, 0 is a rejected or malformed reply, 2 is a missing or failed
 * connection, and type 3 from sendMDCProtocol is passed back unchanged.
 */
package vd.samsung.colorexportled.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import java.io.IOException;
import java.util.ArrayList;

import vd.samsung.colorexportled.Constants;
import vd.samsung.colorexportled.util.Logger;

public class Sbox implements Cloneable {
    private String TAG = "Sbox";
    private String IP;
    /**
     * Port used for the probe and for both connect variants unless changed; no setter exists, so
     * every instance uses 1515.
     */
    private int PORT = 1515;
    private String name;
    /**
     * Sent inside the "MDCAUTH<<PIN>>" string when secure mode is on; setPIN must run before
     * connectSbox for a different PIN to take effect.
     */
    private String PIN = "0000";
    /**
     * Session handle returned by connectMDC or connectSecureMDC; a negative value marks a failed
     * connect. It is passed to every sendMDCProtocol call.
     */
    private int serverID = 0;
    /**
     * Gate checked by the command methods. It is set true as soon as a session opens, before the
     * setup queries run, and set false by closeSocket or at the start of each connect attempt.
     */
    private boolean isConnection = false;
    /**
     * Passed to every command as the target ID; the constructor overwrites the default.
     */
    private int ID = 0x01;
    private int modelType = 0;
    /**
     * 0 or 1 as chosen by DistModel from the model-name prefix; setCabinetData uses it to pick its
     * table of per-channel pixel offsets, so getModelVersion must have run before positions are
     * computed.
     */
    private int modelVersion = 0;
    private int groupType = 0;
    private int numberOfCabinet = 8;
    private boolean isExistingSetting = true;
    /**
     * Outer index is the position of the entry in the master cabinet reply, and setCabinetData
     * uses it as the channel. Each inner list starts with the master cabinet, and
     * setCabinetSetting appends further cabinets to it. A reply that is acknowledged replaces the
     * whole list.
     */
    private ArrayList<ArrayList<Cabinet>> masterCabinetArr = null;
    /**
     * Command frames handed to sendMDCProtocol together with ID and serverID. SET_WHITE_PATTERN is
     * the one array modified later: setPattern writes its byte 5 in place, so the last value
     * written stays in the field.
     */
    private final byte MASTER_CABINET_CONFIGURATION[] = { (byte) 0xAA, 0x1B, 0x00, 0x01, (byte) 0x84, 0x00 };
    private final byte MASTER_CABINET_CONFIGURATION_IPV6[] = { (byte) 0xAA, (byte)0xd2, 0x00, 0x00, 0x01, 0x60, 0x00 };
    private final byte DEVICE_NAME[] = { (byte) 0xAA, 0x67, 0x00, 0x00, 0x00 };
    private final byte SET_WHITE_PATTERN[] = { (byte) 0xAA, (byte) 0xFE, 0x00, 0x02, 0x51, 0x04, 0x00 };
    private final byte GET_CABINET_POSITION[] = { (byte) 0xAA, (byte) 0xd2, 0x00, 0x00, 0x02, 0x40, 0x00, 0x00 };
    private final byte GET_MODEL_VERSION[] = { (byte)0xaa, (byte)0xd2, 0x00, 0x00, 0x01, 0x32, 0x00};
    private final byte GET_MODULE_CC_ON[] = { (byte) 0xAA, (byte) 0xD0, 0x00, 0x01, (byte) 0x99, 0x00 };
    private final byte SET_MODULE_CC_OFF[] = { (byte) 0xAA, (byte) 0xD0, 0x00, 0x02, (byte) 0x99, 0x00, 0x00 };
    private final byte SET_MODULE_CC_ON[] = { (byte) 0xAA, (byte) 0xD0, 0x00, 0x02, (byte) 0x99, 0x01, 0x00 };
    /**
     * Last value read from a module CC reply by any of the three module CC methods, whichever
     * command was sent.
     */
    private boolean isModuleCC = false;
    /**
     * Each Sbox creates its own manager; the connect, every command and closeSocket go through it,
     * while the first checkSecureMDC call goes through the shared
     * SocketConnectManager.getInstance() instead.
     */
    private SocketConnectManager mSCManager = new SocketConnectManager();
    /**
     * Receives the connect outcome; connectSbox sets it, so it is non-null once a connect has
     * started.
     */
    private Handler connectCallbackListner;

    /**
     * Returns the value DistModel stored, 0 until a model version has been read.
     */
    public int getModelVersionInt() {
        return modelVersion;
    }

    /**
     * Callback for the initial probe: one of the two methods is invoked, and the connect either
     * proceeds or fails from there.
     */
    public interface SocketReceiveData {
        void onReceiveData(byte[] data);

        void onReceiveDataException(IOException e);
    }

    public Sbox(int _id) {
        this.ID = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getNumberOfCabinet() {
        return numberOfCabinet;
    }

    public void setNumberOfCabinet(int numberOfCabinet) {
        this.numberOfCabinet = numberOfCabinet;
    }

    public boolean isExistingSetting() {
        return isExistingSetting;
    }

    public void setExistingSetting(boolean existingSetting) {
        this.isExistingSetting = existingSetting;
    }

    /**
     * Returns the live list, not a copy, so changes by the caller are seen by getCabinetPosition
     * and the gain methods.
     */
    public ArrayList<ArrayList<Cabinet>> getMasterCabinetArray() {
        return this.masterCabinetArr;
    }

    public void setMasterCabinetArray(ArrayList<ArrayList<Cabinet>> cabinetArray) {
        this.masterCabinetArr = cabinetArray;
    }

    public String getPIN() {
        return this.PIN;
    }

    public void setPIN(String PIN) {
        this.PIN = PIN;
    }

    public void setCmdCallbackListner(Handler connectCallbackListner) {
        this.connectCallbackListner = connectCallbackListner;
    }

    /**
     * Runs the three setup queries in order and stops at the first whose type is not 1. The
     * version query must come first, because setCabinetData later reads the modelVersion it sets.
     * The address query follows isIPv6(), where 0 selects the four-byte form.
     */
    private Result sBoxSetting() {
        Result result = getModelVersion();
        if (result.getType() != 1)
            return result;
        result = getModelName();
        if (result.getType() != 1)
            return result;

        if(DataManager.getInstance().isIPv6() == 0) {
            result = getMasterCabinetIP();
        } else {
            result = getMasterCabinetIPv6();
        }
        if (result.getType() != 1)
            return result;

        return result;
    }

    private void checkSecureMDC() {
        // Probe step: only when the probe answers does the real connect start; a probe IOException
        // goes straight to a failure message.
        SocketConnectManager.getInstance().checkSecureMDC(IP, PORT, new SocketReceiveData() {
            @Override
            public void onReceiveData(byte[] data) {
                Logger.d(TAG, "onReceiveData ");
                // Connect and setup run on a new thread because each query waits for a socket
                // reply.
                Thread SSLsocketConnectThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Built before the branch but used only by the secure connect.
                        String AuthStr = "MDCAUTH<<" + PIN + ">>";
                        Logger.d(TAG, "sslConnectStart IP:" + IP + " PORT : " + PORT);
                        // Reset first so a failed reconnect leaves the object marked disconnected.
                        isConnection = false;
                        Message msg = new Message();
                        msg.what = Constants.Handler_Connect_Sbox_Result;
                        Bundle bundle = new Bundle();
                        Result result;
                        if (mSCManager == null) {
                            msg.obj = Constants.Handler_Connect_FAIL;
                            result = new Result(2, "mSCManager NULL", null, null);
                        } else {
                            // Secure mode sends the PIN string; plain mode connects without it.
                            // Both take the IPv6 flag and return the session handle.
                            if(DataManager.getInstance().isSecureMode()){
                                serverID = mSCManager.connectSecureMDC(IP, PORT, AuthStr, DataManager.getInstance().isIPv6());
                            } else {
                                serverID = mSCManager.connectMDC(IP, PORT, DataManager.getInstance().isIPv6());
                            }
                            // isConnection becomes true here even if sBoxSetting then fails, so
                            // the object stays connected and commands can still be sent after a
                            // setup failure.
                            if (serverID >= 0) {
                                isConnection = true;
                                result = sBoxSetting();
                                if (result.getType() == 1) {
                                    msg.obj = Constants.Handler_Connect_SUCCESS;
                                } else {
                                    msg.obj = Constants.Handler_Connect_FAIL;
                                }
                            } else {
                                isConnection = false;
                                msg.obj = Constants.Handler_Connect_FAIL;
                                result = new Result(2, "Connection Fail", null, null);
                            }
                        }
                        // The listener reads the outcome from msg.obj (SUCCESS or FAIL) and the
                        // detailed Result under the "Result" key of the bundle.
                        bundle.putSerializable("Result", result);
                        msg.setData(bundle);
                        // handleMessage is called directly instead of going through the Handler's
                        // queue, so the listener runs synchronously on this worker thread, not on
                        // the Handler's Looper thread.
                        connectCallbackListner.handleMessage(msg);
                    }
                };
                SSLsocketConnectThread.start();
            }

            @Override
            public void onReceiveDataException(IOException e) {
                // Same message shape as the thread's failure path, with a type 2 "Connection Fail"
                // Result; it runs on whichever thread delivers the probe exception.
                Message msg = new Message();
                msg.what = Constants.Handler_Connect_Sbox_Result;
                msg.obj = Constants.Handler_Connect_FAIL;
                Bundle bundle = new Bundle();
                Result result = new Result(2, "Connection Fail", null, null);
                bundle.putSerializable("Result", result);
                msg.setData(bundle);
                connectCallbackListner.handleMessage(msg);
            }
        });
    }
    
    /**
     * Entry point for connecting: stores the listener, then starts the probe. The method returns
     * at once and the outcome arrives later through the listener.
     */
    public void connectSbox(Handler Listner) {
        this.connectCallbackListner = Listner;
        checkSecureMDC();
    }
    
    /**
     * Clears the flag before closing, so command methods return "Not Connect" from then on even if
     * the close call throws.
     */
    public void closeSocket() {
        isConnection = false;
        if (mSCManager == null) {
            Logger.d(TAG, "closeSocket mSCManager NULL");
            return;
        }
        mSCManager.closeSecureMDC();
    }

    /**
     * Prepares one channel of masterCabinetArr: pads it to the cabinet count the master reports,
     * then gives each cabinet an ID, grid position and module layout. The caller must make sure
     * index channel exists and that its list is non-empty.
     */
    private void setCabinetSetting(int channel) {
        ArrayList<Cabinet> currentCabinetArr = masterCabinetArr.get(channel);
        // The master's reported length minus one is the number of cabinets handled here, master
        // included; a reported 5 gives 4 cabinets with IDs 2 to 5.
        int cabinetLenght = currentCabinetArr.get(0).getCabinetLength() - 1;
        Logger.d(TAG, "setCabinetSetting cabinetLenght " + cabinetLenght);
        // When the list is shorter, blank cabinets are appended that carry the master's serverID
        // and product data (pitch, resolution, size, aspect ratio, modules), so each can be placed
        // with the master's resolution. A longer list is not trimmed, and entries past the count
        // get no ID or position.
        if (currentCabinetArr.size() != cabinetLenght) {
            Cabinet masterC = currentCabinetArr.get(0);
            final int serverID = masterC.getServerID();
            int cLen = currentCabinetArr.size();
            for(int k = cLen; k < cabinetLenght; k++) {
                Cabinet c = new Cabinet(false, "", true);
                c.setServerID(serverID);
                c.setProductInformation(masterC.getPitch(), masterC.getResolution(), masterC.getPhySize(), masterC.getAspectRatio(), masterC.getModules());
                currentCabinetArr.add(c);
            }
        }

        Logger.d(TAG, "channel Cabinet Length " + masterCabinetArr.get(channel).size());
        // IDs start at 2 for the master at index 0 and increase by one per cabinet; the same ID is
        // passed to getCabinetPosition and stored by setCabinetData.
        int cabinetID = 2;
        for (int i = 0; i < cabinetLenght; i++) {
            Logger.d(TAG, "idx " + cabinetID);
            Cabinet c = currentCabinetArr.get(i);
            // The returned Size is a pixel offset whose width is used as the column and whose
            // height as the row.
            Size cabinetPosition = c.getCabinetPosition(cabinetID++);
            Logger.d(TAG,i + ". cabinetID " + (cabinetID - 1) + ". cabinetX : " + cabinetPosition.getWidth() + ", cabinetY : " + cabinetPosition.getHeight());
            setCabinetData(c, (cabinetID - 1), 0, cabinetPosition.getHeight(), cabinetPosition.getWidth(), channel);
        }
    }

    /**
     * Stores the ID, turns a pixel offset into a grid position in cabinet units, and builds the
     * module list. mode is not read.
     */
    private void setCabinetData(Cabinet cabinet, int id, int mode, int _row, int _col, int channel) {
        Logger.d(TAG, "setCabinetData +++++++++++++");
        cabinet.setID(id);
        Size size = cabinet.getResolution();
        Logger.d(TAG, "setCabinetData size +" + size.getWidth() + ", " + size.getHeight());

        int firstRow = _row;
        int firstCol = _col;
        Logger.d(TAG, "setCabinetData first row +" + firstRow + ", col" + firstCol);
        // Channels add fixed pixel offsets before the division. With modelVersion 0, channel 3,
        // _col 320, _row 0 and a 320x360 resolution, the column is (320+1920)/320 = 7 and the row
        // is (0+1080)/360 = 3. Channel 0 under version 0, and channel 2 or any unlisted channel
        // under version 1, keep the raw offsets.
        if(modelVersion == 0) {
            switch (channel) {
                case 1:
                    firstRow = _row + 1080;
                    break;
                case 2:
                    firstCol = _col + 1920;
                    break;
                case 3:
                    firstCol = _col + 1920;
                    firstRow = _row + 1080;
                    break;
            }
        }else{
            // The version 1 table uses steps of 1980 columns and 2160 rows, so channels 0, 1, 4
            // and 5 land one band lower than channels 2, 3, 6 and 7.
            switch (channel) {
                case 0:
                    firstRow = _row + 2160;
                    break;
                case 1:
                    firstCol = _col + 1980;
                    firstRow = _row + 2160;
                    break;
                case 3:
                    firstCol = _col + 1980;
                    break;
                case 4:
                    firstCol = _col + 3960;
                    firstRow = _row + 2160;
                    break;
                case 5:
                    firstCol = _col + 5940;
                    firstRow = _row + 2160;
                    break;
                case 6:
                    firstCol = _col + 3960;
                    break;
                case 7:
                    firstCol = _col + 5940;
                    break;
            }
        }
        Logger.d(TAG, "setCabinetData Convert row +" + firstRow + ", col" + firstCol);
        // Integer division truncates toward zero; a resolution of zero width or height would throw
        // ArithmeticException here.
        cabinet.setRowPosition((firstRow / size.getHeight()));
        cabinet.setColumnPosition((firstCol / size.getWidth()));

        // Module grid per module type: 1 is 2 wide by 3 high, 2 is 2 by 4, 3 is 4 by 3, 4 is 8 by
        // 3. Any other type keeps the 2 by 3 default.
        int horizontalModuleCount = 2;
        int verticalModuleCount = 3;
        byte moduleType = cabinet.getModules();
        Logger.d(TAG, "setCabinetData +++++++++++++" + moduleType);
        if (moduleType == 1) {
            horizontalModuleCount = 2;
            verticalModuleCount = 3;
        } else if (moduleType == 2) {
            horizontalModuleCount = 2;
            verticalModuleCount = 4;
        } else if (moduleType == 3) {
            horizontalModuleCount = 4;
            verticalModuleCount = 3;
        } else if (moduleType == 4) {
            horizontalModuleCount = 8;
            verticalModuleCount = 3;
        }

        ArrayList<Module> modules = new ArrayList<Module>();
        int mRow = 0;
        int mColumn = 0;
        // Modules are numbered from 1 in row-major order; in a 2 by 3 grid, module 3 is at row 1,
        // column 0, and module 6 is at row 2, column 1.
        for (int z = 0; (z < verticalModuleCount * horizontalModuleCount) | mRow > verticalModuleCount; z++) {
            Module newModule = new Module(z + 1);
            newModule.setRowPosition(mRow);
            newModule.setColumnPosition(mColumn);
            newModule.setSelect(false);
            modules.add(newModule);
            mColumn++;
            if (mColumn > (horizontalModuleCount - 1)) {
                mRow++;
                mColumn = 0;
            }
        }

        // A new module list replaces the old one, so any target or gain state held by the previous
        // modules is dropped.
        cabinet.setModuleArr(modules);
    }
    
    /**
     * Needs masterCabinetArr from a connect. Each list whose head is a master and active is laid
     * out, then all active positions are shifted so the smallest column and row become 0. Lists
     * are read with get(0), so an empty inner list throws.
     */
    public void getCabinetPosition() {
        Logger.d(TAG, "getCabinetPosition ++ ");
        for (int i = 0; i < masterCabinetArr.size(); i++) {
            ArrayList<Cabinet> currentCabinetArr = masterCabinetArr.get(i);
            Cabinet cabinet = currentCabinetArr.get(0);
            if (cabinet != null && cabinet.isMasterCabinet() && cabinet.isActiveCabinet()) {
                setCabinetSetting(i);
            }
        }
        changeCabinetPostion();
    }
    
    private void changeCabinetPostion() {
        // 10000 serves as the starting minimum. With no active list both minima stay 10000, but
        // the shift loop then finds no active list and changes nothing.
        int minCol = 10000;
        int minRow = 10000;
        for (int i = 0; i < masterCabinetArr.size(); i++) {
            ArrayList<Cabinet> currentCabinetArr = masterCabinetArr.get(i);
            if (!currentCabinetArr.get(0).isActiveCabinet()) {
                continue;
            }
            for (int j = 0; j < currentCabinetArr.size(); j++) {
                Cabinet c = currentCabinetArr.get(j);
                if (c.getColumnPosition() < minCol) {
                    minCol = c.getColumnPosition();
                }
                if (c.getRowPosition() < minRow) {
                    minRow = c.getRowPosition();
                }
            }
        }

        Logger.d(TAG, " minCol > " + minCol + ", minRow > " + minRow);
        // Example: minima col 3 and row 2 move a cabinet at (5,4) to (2,2). A shift happens only
        // when at least one minimum is positive; if both are zero or below, positions are left as
        // they are.
        if (minCol > 0 || minRow > 0) {
            for (int i = 0; i < masterCabinetArr.size(); i++) {
                ArrayList<Cabinet> currentCabinetArr = masterCabinetArr.get(i);
                if (!currentCabinetArr.get(0).isActiveCabinet()) {
                    continue;
                }
                for (int j = 0; j < currentCabinetArr.size(); j++) {
                    Cabinet c = currentCabinetArr.get(j);
                    Logger.d(TAG, "0,0 change " + c.getID() + " : Col > " + c.getColumnPosition() + ", Row > " + c.getRowPosition());
                    c.setColumnPosition(c.getColumnPosition() - minCol);
                    c.setRowPosition(c.getRowPosition() - minRow);
                }
            }
        }

        // Logging only; positions are final after the shift above.
        for (int i = 0; i < masterCabinetArr.size(); i++) {
            ArrayList<Cabinet> currentCabinetArr = masterCabinetArr.get(i);
            if (!currentCabinetArr.get(0).isActiveCabinet()) {
                continue;
            }
            for (int j = 0; j < currentCabinetArr.size(); j++) {
                Cabinet c = currentCabinetArr.get(j);
                Logger.d(TAG, "changeCabinetPostion - ServerID : " + c.getServerID() + " / CabinetID : " + c.getID() + " : Col > " + c.getColumnPosition() + ", Row > " + c.getRowPosition());
            }
        }
    }

    /**
     * Reads the device name into name; a reply of four or more bytes counts as success whatever
     * its content.
     */
    private Result getModelName() {
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }

        Result result = mSCManager.sendMDCProtocol(DEVICE_NAME, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn.length > 3) {
            Logger.d(TAG, "onReceiveData Ack");
            // Byte 3 is read as an unsigned length that includes two bytes before the name, so len
            // - 2 characters are copied starting at index 6; len 5 copies indices 6 to 8. The copy
            // also stops at the end of the reply, and a len below 3 gives an empty name.
            int len = resultIn[3] & 0xFF;
            String modelName = "";
            for (int i = 0; i < (len - 2) && (6 + i) < resultIn.length; i++) {
                // Each byte is cast straight to char; a byte above 0x7F is sign-extended, so it
                // becomes a char above U+FF00 instead of a Latin-1 character.
                modelName += Character.toString((char) resultIn[6 + i]);
            }
            name = modelName;
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
            return result;
        }
        return result;
    }

    /**
     * Parses the model string out of the reply and passes it to DistModel. Any reply of four or
     * more bytes sets type 1, even when no model string is found.
     */
    private Result getModelVersion(){
        if(!isConnection) {
            return new Result(2, "getModelVersion Not Connect", null, null);
        }

        Result result = mSCManager.sendMDCProtocol(GET_MODEL_VERSION, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, " getModelVersion Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        if(resultIn != null && resultIn.length > 3) {
            int len = resultIn[3] & 0xFF;
            int markerIndex = 0;
            // Holds every reply byte as a char so the marker-based copy below can index it
            // directly.
            char[] modelName = new char[resultIn.length];
            for(int i = 0; i < resultIn.length; i++){
                modelName[i] = (char) resultIn[i];
                if(resultIn[i] == 0x0C){
                    markerIndex = i;
                }
            }
            String modelNameMerge = "";
            // The reply is scanned for the last 0x0C byte, because each match overwrites
            // markerIndex. The byte after it is a length that counts itself and the marker, so
            // length - 2 characters are copied. For example, 0x0C at index 8 with a length of 6
            // copies indices 10 to 13. With no 0x0C, index 0 is used as the marker and index 1 as
            // the length. A negative length byte gives an empty string.
            int endIndex = (markerIndex + 1) < resultIn.length ? Math.min(markerIndex + resultIn[markerIndex + 1], resultIn.length) : 0;
            for(int i = (markerIndex+2); i < endIndex; i++){
                modelNameMerge += modelName[i];
            }
            // Runs even when the copied string is empty; DistModel then keeps the default of 0.
            DistModel(modelNameMerge);
            result.setType(1);
        } else {
            Logger.d(TAG, "getModelVersion onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }
        return result;
    }
    /**
     * Only the text before the first "-" is compared: "T-xxx" gives 1, while "TB-xxx", a string
     * with no dash such as "Q", or an empty string gives 0.
     */
    private void DistModel(String model){
        String SmodelName = model.split("-")[0];
        switch (SmodelName){
            case "TB":
                modelVersion = 0;
                break;
            case "T":
                modelVersion = 1;
                break;
            default:
                modelVersion = 0;
                break;
        }
    }

    public boolean isModuleCCON() {
        return this.isModuleCC;
    }

    /**
     * This records isModuleCC from the reply and returns type 1 whenever an Ack arrives.
     */
    private Result getModuleCCON() {
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = mSCManager.sendMDCProtocol(GET_MODULE_CC_ON, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        // Success needs byte 4 to equal 0x41; any other reply gives type 0 with isModuleCC left
        // unchanged.
        if (resultIn != null && resultIn[4] == 0x41) {
            String resultHex = "";
            for (byte b : resultIn) {
                resultHex += String.format(" %02X", b);
            }
            // Each byte is formatted with a leading space, so split gives an empty first element;
            // element 7 is therefore reply byte 6, and isModuleCC is true only when that byte is
            // 0x01.
            String[] spResultHex = resultHex.split(" ");
            if (spResultHex.length > 7 && spResultHex[7].equals("01")) {
                isModuleCC = true;
            } else {
                isModuleCC = false;
            }
            Logger.mdcLog(TAG, "getMooduleCCON " + isModuleCC);
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }
        return result;
    }

    /**
     * Sends the ON frame and then reads the reply exactly as getModuleCCON does, so isModuleCC
     * reflects reply byte 6 rather than the command that was sent.
     */
    public Result setModuleCCON() {
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = mSCManager.sendMDCProtocol(SET_MODULE_CC_ON, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {
            String resultHex = "";
            for (byte b : resultIn) {
                resultHex += String.format(" %02X", b);
            }
            String[] spResultHex = resultHex.split(" ");
            if (spResultHex.length > 7 && spResultHex[7].equals("01")) {
                isModuleCC = true;
            } else {
                isModuleCC = false;
            }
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
     * Same reply handling as setModuleCCON; isModuleCC becomes false only if reply byte 6 is not
     * 0x01.
     */
    public Result setModuleCCOFF() {
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = mSCManager.sendMDCProtocol(SET_MODULE_CC_OFF, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn[4] == 0x41) {
            String resultHex = "";
            for (byte b : resultIn) {
                resultHex += String.format(" %02X", b);
            }
            String[] spResultHex = resultHex.split(" ");
            if (spResultHex.length > 7 && spResultHex[7].equals("01")) {
                isModuleCC = true;
            } else {
                isModuleCC = false;
            }
            Logger.mdcLog(TAG, "setModuleCCOFF " + isModuleCC);
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
        }
        return result;
    }
    
    /**
     * Builds masterCabinetArr from a reply with four-byte IPv4 entries, one inner list per entry
     * in reply order. Type 1 needs at least one entry whose first octet is non-zero.
     */
    private Result getMasterCabinetIP() {
        Logger.d(TAG, "getMasterCabinetIP ++ ");
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = mSCManager.sendMDCProtocol(MASTER_CABINET_CONFIGURATION, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        if (resultIn != null && resultIn.length > 3) {
            Logger.d(TAG, "onReceiveData Ack");
            // Entries start at index 7. Byte 3 minus 3 gives the entry bytes, capped by what the
            // array actually holds. With len 11 and a 15-byte reply, both limits give 2 entries,
            // read from indices 7 to 10 and 11 to 14. A len below 3 gives no entries.
            int len = (resultIn[3] & 0xFF);
            int entryBytes = len - 3;
            int entryCount = Math.min(entryBytes / 0x4, (resultIn.length - 7) / 0x4);
            // The list is replaced as soon as an acknowledged reply arrives, even when it then
            // turns out to hold no usable master.
            masterCabinetArr = new ArrayList<ArrayList<Cabinet>>();
            boolean isMasterIpExist = false;
            for (int i = 0; i < entryCount; i++) {
                String ip = (resultIn[7 + (i * 4)] & 0xFF) + "." + (resultIn[7 + (i * 4) + 1] & 0xFF) + "." + (resultIn[7 + (i * 4) + 2] & 0xFF) + "." + (resultIn[7 + (i * 4) + 3] & 0xFF);
                Cabinet cabinet = null;
                // An entry with a first octet of 0 is still added, but with the third constructor
                // argument false; it keeps its slot, so the channel indices of the later entries
                // do not shift.
                if ((resultIn[7 + (i * 4)] & 0xFF) == 0x00) {
                    cabinet = new Cabinet(true, ip, false);
                } else {
                    cabinet = new Cabinet(true, ip, true);
                    isMasterIpExist = true;
                }
                ArrayList<Cabinet> cabinetArr = new ArrayList<Cabinet>();
                cabinetArr.add(cabinet);
                this.masterCabinetArr.add(cabinetArr);
                Logger.d(TAG, "masterCabinetIP : " + ip);
                result.setType(1);
            }
            // With no non-zero entry, including a reply with no entries at all, the result becomes
            // type 0 "Master Cabinet IP Fail" even though the list was rebuilt.
            if (!isMasterIpExist) {
                result.setType(0);
                result.setMsg("Master Cabinet IP Fail");
            }
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
            return result;
        }
        return result;
    }

    /**
     * Same job as getMasterCabinetIP for replies with 17-byte IPv6 entries.
     */
    private Result getMasterCabinetIPv6() {
        Logger.d(TAG, "getMasterCabinetIPv6 ++ ");
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = mSCManager.sendMDCProtocol(MASTER_CABINET_CONFIGURATION_IPV6, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        // Success needs more than five bytes and 0x41 at index 5; the length then takes two bytes,
        // 3 and 4, read big-endian.
        if (resultIn != null && resultIn.length > 5 && resultIn[5] == 0x41) {
            Logger.d(TAG, "onReceiveData Ack");
            int len = (resultIn[3] & 0xFF) << 8 | (resultIn[4] & 0xFF);
            int entryBytes = len - 3;
            // each entry: channel byte followed by a 16-byte IPv6 address
            int entryCount = Math.min(entryBytes / 17, (resultIn.length - 8) / 17);
            Logger.d(TAG, "len : "+entryCount);
            masterCabinetArr = new ArrayList<ArrayList<Cabinet>>();
            boolean isMasterIpExist = false;
            for (int i = 0; i < entryCount; i++) {
                // Each pair of address bytes becomes four upper-case hex digits, and the eight
                // groups are joined with colons without shortening runs of zeros.
                String ip0s = String.format("%02X",resultIn[8 + (i * 17) + 1]) + String.format("%02X", resultIn[8 + (i * 17) + 2]);
                String ip1s = String.format("%02X",resultIn[8 + (i * 17) + 3]) + String.format("%02X", resultIn[8 + (i * 17) + 4]);
                String ip2s = String.format("%02X",resultIn[8 + (i * 17) + 5]) + String.format("%02X", resultIn[8 + (i * 17) + 6]);
                String ip3s = String.format("%02X",resultIn[8 + (i * 17) + 7]) + String.format("%02X", resultIn[8 + (i * 17) + 8]);
                String ip4s = String.format("%02X",resultIn[8 + (i * 17) + 9]) + String.format("%02X", resultIn[8 + (i * 17) + 10]);
                String ip5s = String.format("%02X",resultIn[8 + (i * 17) + 11]) + String.format("%02X", resultIn[8 + (i * 17) + 12]);
                String ip6s = String.format("%02X",resultIn[8 + (i * 17) + 13]) + String.format("%02X", resultIn[8 + (i * 17) + 14]);
                String ip7s = String.format("%02X",resultIn[8 + (i * 17) + 15]) + String.format("%02X", resultIn[8 + (i * 17) + 16]);
                // The channel byte of each entry is only logged; the slot in masterCabinetArr, not
                // this byte, is what later code uses as the channel.
                int channel = resultIn[8 + (i * 17)] & 0xFF;
                Logger.d(TAG, "ch num : " + channel);

                int ip0 = (resultIn[8 + (i * 17) + 1] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 2] & 0xFF);
                int ip1 = (resultIn[8 + (i * 17) + 3] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 4] & 0xFF);
                int ip2 = (resultIn[8 + (i * 17) + 5] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 6] & 0xFF);
                int ip3 = (resultIn[8 + (i * 17) + 7] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 8] & 0xFF);
                int ip4 = (resultIn[8 + (i * 17) + 9] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 10] & 0xFF);
                int ip5 = (resultIn[8 + (i * 17) + 11] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 12] & 0xFF);
                int ip6 = (resultIn[8 + (i * 17) + 13] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 14] & 0xFF);
                int ip7 = (resultIn[8 + (i * 17) + 15] & 0xFF) << 8 | (resultIn[8 + (i * 17) + 16] & 0xFF);
                String ip = ip0s + ":" + ip1s + ":" + ip2s + ":" + ip3s + ":" + ip4s + ":" + ip5s + ":" + ip6s + ":" + ip7s;
                // Every group is between 0 and 0xFFFF, so the sum is 0 only when all sixteen
                // address bytes are 0; only such an entry is added with the third constructor
                // argument false.
                int total = ip0 + ip1 + ip2 + ip3 + ip4 + ip5 + ip6 + ip7;
                Cabinet cabinet = null;
                Logger.d(TAG, "masterCabinetIP : " + ip);
                Logger.d(TAG, "sum : " + total);
                if (total == 0x00) {
                    cabinet = new Cabinet(true, ip, false);
                } else {
                    cabinet = new Cabinet(true, ip, true);
                    isMasterIpExist = true;
                }
                ArrayList<Cabinet> cabinetArr = new ArrayList<Cabinet>();
                cabinetArr.add(cabinet);
                this.masterCabinetArr.add(cabinetArr);
                result.setType(1);
            }
            if (!isMasterIpExist) {
                result.setType(0);
                result.setMsg("Master Cabinet IP Fail");
            }
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
            return result;
        }
        return result;
    }

    /**
     * Asks the master of each active channel to connect, passing the same listener to each; the
     * results arrive through that listener.
     */
    public void getCabinetInfo(Handler listener) {

        for (int i = 0; i < masterCabinetArr.size(); i++) {
            ArrayList<Cabinet> cabinetArr = masterCabinetArr.get(i);
            Cabinet cabinet = cabinetArr.get(0);
            if (cabinet != null && cabinet.isMasterCabinet() && cabinet.isActiveCabinet()) {
                cabinet.connectMasterCabinet(listener);
            }
        }
    }

    /**
     * Reads the colour gain of every cabinet in active master channels and returns the first type
     * 0 result; other types do not stop the walk. Otherwise the last result is returned, or null
     * when no cabinet was visited.
     */
    public Result getCabinetGain() {
        Result result = null;
        for (int i = 0; i < masterCabinetArr.size(); i++) {
            ArrayList<Cabinet> cabinetArr = masterCabinetArr.get(i);
            Cabinet cabinet = cabinetArr.get(0);
            if (cabinet != null && cabinet.isMasterCabinet() && cabinet.isActiveCabinet()) {
                for (int j = 0; j < cabinetArr.size(); j++) {
                    result = cabinetArr.get(j).getCabinetColorGain();
                    if (result.getType() == 0) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads module gains for one channel list and stops at the first result whose type is not 1.
     * Calibration type 0 selects modules one by one; any other type selects whole cabinets and
     * reads all their modules. isAll reads everything.
     */
    public Result getModuleGain(ArrayList<Cabinet> cabinetArr, boolean isAll) {
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        Result result = null;
        Cabinet cabinet = cabinetArr.get(0);
        if (cabinet != null && cabinet.isMasterCabinet() && cabinet.isActiveCabinet()) {
            for (int j = 0; j < cabinetArr.size(); j++) {
                final Cabinet c = cabinetArr.get(j);
                if (DataManager.getInstance().getCalibrationType() == 0) {
                    for (int k = 0; k < c.getModuleArr().size(); k++) {
                        Module module = c.getModuleArr().get(k);
                        if (module.isTarget() == 1 || isAll) {
                            result = module.getModuleColorGain(c.getServerID(), c.getID(), c.getModules());
                            if (result.getType() != 1) return result;
                        }
                    }
                } else {
                    if (c.isTarget() == 1 || isAll) {
                        for (int k = 0; k < c.getModuleArr().size(); k++) {
                            Module module = c.getModuleArr().get(k);
                            result = module.getModuleColorGain(c.getServerID(), c.getID(), c.getModules());
                            if (result.getType() != 1) return result;
                        }
                    }
                }
            }
            // No module was read, so an empty success is returned.
            if (result == null) result = new Result(1, null, null, null);
        } else {
            // An inactive or non-master head also returns type 1, carrying the message "Not
            // Connect".
            result = new Result(1, "Not Connect", null, null);
        }
        return result;
    }
    
    /**
     * Writes the gain of each target module in an active channel list. UI or test mode returns
     * success without sending anything.
     */
    public Result sendColorGainModule(ArrayList<Cabinet> cabinetArr) {
        if (DataManager.getInstance().isUIMode() || DataManager.getInstance().isTestMode()) {
            return new Result(1, null, null, null);
        } else {
            Result result = null;
            if (cabinetArr.get(0).isActiveCabinet()) {
                for (int j = 0; j < cabinetArr.size(); j++) {
                    final Cabinet cabinet = cabinetArr.get(j);
                    ArrayList<Module> moduleArr = cabinet.getModuleArr();
                    for (int k = 0; k < moduleArr.size(); k++) {
                        Module m = moduleArr.get(k);
                        if (m.isTarget() == 1) {
                            result = cabinet.setModuleGain(m);
                            // Only type 0 stops the walk; a type 3 result is kept and the loop
                            // goes on, so a later result can replace it.
                            if (result.getType() == 0) return result;
                        }
                    }
                }
                if (result == null) result = new Result(1, null, null, null);
            } else {
                result = new Result(1, null, null, null);
            }
            return result;
        }
    }
    
    /**
     * Like sendColorGainModule, but selection is per cabinet: every module of a target cabinet is
     * written.
     */
    public Result sendColorGainCabinet(ArrayList<Cabinet> cabinetArr) {
        if (DataManager.getInstance().isUIMode() || DataManager.getInstance().isTestMode()) {
            return new Result(1, null, null, null);
        } else {
            Result result = null;
            if (cabinetArr.get(0).isActiveCabinet()) {
                for (int j = 0; j < cabinetArr.size(); j++) {
                    final Cabinet cabinet = cabinetArr.get(j);
                    if (cabinet.isTarget() == 1) {
                        ArrayList<Module> moduleArr = cabinet.getModuleArr();
                        for (int k = 0; k < moduleArr.size(); k++) {
                            Module m = moduleArr.get(k);
                            result = cabinet.setModuleGain(m);
                            if (result.getType() == 0) return result;
                        }
                    }
                }
                if (result == null) result = new Result(1, null, null, null);
            } else {
                result = new Result(1, null, null, null);
            }
            return result;
        }
    }

    /**
     * A negative backLight sends 0xFF; any other value sends its low byte, so 300 sends 300 & 0xFF
     * = 44.
     */
    public Result setPattern(int backLight) {
        Logger.d(TAG, "setPattern ++ backLight : " + backLight);
        if (!isConnection) {
            return new Result(2, "Not Connect", null, null);
        }
        // cmdArr is the field array itself, not a copy, so the byte written below stays in
        // SET_WHITE_PATTERN.
        byte[] cmdArr = SET_WHITE_PATTERN;
        if (backLight < 0) {
            cmdArr[5] = (byte) 0xFF;
        } else {
            cmdArr[5] = (byte) (backLight & 0xFF);
        }

        Result result = mSCManager.sendMDCProtocol(cmdArr, ID, DataManager.getInstance().isSecureMode(), serverID, true);
        if (result.getType() == 3) {
            Logger.d(TAG, "getModuleColorGain onReceiveData Time Out");
            return result;
        }
        byte[] resultIn = result.getIn();
        // Success needs more than seven bytes and 0x41 at index 4; byte 7 is only logged.
        if (resultIn != null && resultIn.length > 7 && resultIn[4] == 0x41) {
            Logger.d(TAG, "onReceiveData Ack");
            int pattern = resultIn[7] & 0xFF;
            Logger.d(TAG, "pattern  : " + pattern);
            result.setType(1);
        } else {
            Logger.d(TAG, "onReceiveData Nak");
            result.setType(0);
            result.setMsg("MDC CMD Nak");
            return result;
        }

        return result;
    }
    
    public boolean isConnection() {
        return isConnection;
    }
    
    /**
     * Writes the same gain, 0x3A98, to red, green and blue of every module in every active
     * channel, cabinet by cabinet. It stops at the first type 0 result and returns the last result
     * otherwise, or null when there are no modules. Both calibration branches perform the same
     * writes.
     */
    public Result setInitGain() {
        Logger.d(TAG, "setInitGain");
        Result result = null;
        final ArrayList<ArrayList<Cabinet>> mCArr = getMasterCabinetArray();
        for (int i = 0; i < mCArr.size(); i++) {
            ArrayList<Cabinet> cabinetArr = mCArr.get(i);
            if (cabinetArr.get(0).isActiveCabinet()) {
                for (int j = 0; j < cabinetArr.size(); j++) {
                    final Cabinet cabinet = cabinetArr.get(j);
                    Logger.d(TAG, "setInitGain  -  " + cabinet.getID());
                    if (DataManager.getInstance().getCalibrationType() == 0) {
                        ArrayList<Module> moduleArr = cabinet.getModuleArr();
                        for (int k = 0; k < moduleArr.size(); k++) {
                            Module m = moduleArr.get(k);
                            m.setRedGain(0x3A98);
                            m.setBlueGain(0x3A98);
                            m.setGreenGain(0x3A98);
                            result = cabinet.setModuleGain(m);
                            if (result.getType() == 0) return result;
                        }
                    } else {
                        ArrayList<Module> moduleArr = cabinet.getModuleArr();
                        for (int k = 0; k < moduleArr.size(); k++) {
                            Module m = moduleArr.get(k);
                            m.setRedGain(0x3A98);
                            m.setBlueGain(0x3A98);
                            m.setGreenGain(0x3A98);
                            result = cabinet.setModuleGain(m);
                            if (result.getType() == 0) return result;
                        }
                    }
                }
            }
        }
        Logger.d(TAG, "setInitGain end");
        return result;
    }
    
    /**
     * Object.clone copies fields one by one, so the copy shares mSCManager, masterCabinetArr, the
     * command arrays and the listener with this instance.
     */
    @Override
    public Sbox clone() throws CloneNotSupportedException {
        return (Sbox) super.clone();
    }

    /**
     * Maps a one-byte resolution code to a cabinet pixel size; codes 0x01 and 0x06 and any code
     * not listed give 320x360.
     */
    private Size getResolution(byte r) {
        Logger.d(TAG, "Resolution : " + String.format(" %02X", r));

        int w = 320;
        int h = 360;
        switch (r) {
            case 0x01:
            case 0x06:
                w = 320;
                h = 360;
                break;
            case 0x02:
                w = 240;
                h = 270;
                break;
            case 0x03:
                w = 192;
                h = 216;
                break;
            case 0x04:
                w = 160;
                h = 180;
                break;
            case 0x05:
                w = 120;
                h = 135;
                break;
            case 0x11:
                w = 192;
                h = 288;
                break;
            case 0x12:
                w = 120;
                h = 180;
                break;
            case 0x13:
                w = 80;
                h = 120;
                break;
            case 0x14:
                w = 56;
                h = 84;
                break;
            case 0x21:
                w = 384;
                h = 216;
                break;
            case 0x22:
                w = 240;
                h = 135;
                break;
            case 0x23:
                w = 160;
                h = 90;
                break;
            case 0x24:
                w = 480;
                h = 270;
                break;
            case 0x31:
                w = 960;
                h = 540;
                break;
            case 0x32:
                w = 480;
                h = 540;
                break;
            case 0x33:
                w = 640;
                h = 360;
                break;
            case 0x34:
                w = 320;
                h = 360;
                break;
            case 0x35:
                w = 480;
                h = 270;
                break;
            case 0x36:
                w = 384;
                h = 215;
                break;
        }
        return new Size(w, h);
    }
}
