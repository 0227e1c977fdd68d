/*
 * Sends MDC command frames through native methods and checks whether a device answers on a plain
 * socket. sendMDCProtocol stamps the target ID and checksum into the frame. sendMDCData then logs
 * the frame in hex and either waits up to 10 s for the native reply on a pool thread or calls the
 * no-reply variant directly. checkSecureMDC connects on its own thread and hands the socket to
 * getReadDataCheck. That method races a one-byte read against a 2 s timer to set DataManager's
 * secure mode and reports through the callback.
 */
package vd.samsung.colorexportled.control;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import vd.samsung.colorexportled.util.Logger;

public class SocketConnectManager {
    private String TAG = "SocketConnectManager";

    static {
        // The native methods below resolve against these libraries; loading runs once at class
        // initialisation, and a missing library makes that initialisation fail.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("native-lib");
    }

    /**
     * Lazily creates one shared instance on the first call; Module builds its own instances
     * instead of using this one.
     */
    public static SocketConnectManager getInstance() {
        if (instance == null)
            instance = new SocketConnectManager();
        return instance;
    }

    private static SocketConnectManager instance = null;
    private Sbox.SocketReceiveData mRecevieData;

    public void setReceiveCallback(Sbox.SocketReceiveData callback) {
        mRecevieData = callback;
    }

    public Result sendMDCProtocol(byte[] protocolCmd, int id, boolean isSecureMode, int serverCommandID, boolean isReturn) {
        DataManager dataManager = DataManager.getInstance();
        // This mutates the caller's array: byte 2 takes the low 8 bits of id, so id 300 (0x12C)
        // becomes 0x2C.
        protocolCmd[2] = (byte) (id & 0xFF);

        // The slot is zeroed first so getChecksum sees the same value there on every call, not the
        // checksum left from the previous send of a reused array.
        protocolCmd[protocolCmd.length - 1] = 0;
        protocolCmd[protocolCmd.length - 1] = dataManager.getChecksum(protocolCmd);
        return sendMDCData(protocolCmd, isSecureMode, serverCommandID, isReturn);
    }

    /**
     * Returns type 3 on timeout and type 0 in every other case, with in left null when no reply
     * arrived; ACK checks are left to callers.
     */
    public Result sendMDCData(final byte[] data, final boolean isSecureMode, final int serverCommandID, boolean isReturn) {
        String strOut = "";
        byte[] recBuf = null;

        for (byte b : data) {
            strOut += String.format(" %02X", b);
        }
        Logger.mdcLog(TAG, "OUT " + strOut);
        if (isReturn) {
            // The native call runs on a pool thread so that the wait below can be bounded.
            ExecutorService singleThreadExecutor = Executors.newCachedThreadPool();
            FutureTask<byte[]> futureTask = new FutureTask<byte[]>(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    byte[] reply;
                    if (isSecureMode) {
                        reply = sendSecureMDC(data, data.length, serverCommandID); ///ssl
                    } else {
                        reply = sendNormalMDC(data, data.length, serverCommandID);
                    }
                    return reply;
                }
            });
            singleThreadExecutor.execute(futureTask);
            try {
                // Waits at most 10 s. On timeout the task is not cancelled, so the native call may
                // still be running when type 3 is returned.
                recBuf = futureTask.get(10000, TimeUnit.MILLISECONDS);
                if(recBuf == null)
                    return new Result(0, "", data, recBuf);
                String strIn = "";
                for (byte b : recBuf) {
                    strIn += String.format(" %02X", b);
                }
                Logger.mdcLog(TAG, "IN " + strIn);
            } catch (TimeoutException e) {
                e.printStackTrace();
                return new Result(3, "No Response, Time Out", data, recBuf);
            } catch (InterruptedException e) {
                // An interrupted wait or an exception from the native call ends as type 0 with
                // recBuf null.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            // When no reply is wanted, the native call runs on the caller's thread with no timeout
            // here.
            if (isSecureMode) {
                recBuf = sendSecureMDCNoReturn(data, data.length, serverCommandID); ///ssl
            } else {
                recBuf = sendNormalMDCNoReturn(data, data.length, serverCommandID);
            }
        }
        return new Result(0, "", data, recBuf);
    }

    /**
     * Returns at once. The connect with its 5 s timeout and the probe run on a new thread, and a
     * failed connect goes to onReceiveDataException.
     */
    public void checkSecureMDC(String IP, final int port, final Sbox.SocketReceiveData callback) {
        Logger.d(TAG, "checkSecureMDC +++++ " + IP);
        Thread connectThread = new Thread() {
            @Override
            public void run() {
                try {
                    final Socket socket = new Socket();
                    InetSocketAddress addr = new InetSocketAddress(IP, port);
                    socket.connect(addr, 5000);
                    Logger.d(TAG, "checkSecureMDC " + socket.isConnected());
                    getReadDataCheck(socket, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onReceiveDataException(e);
                }
            }
        };
        connectThread.start();
    }

    /**
     * These are implemented in the libraries loaded above; the Java side passes only the frame
     * bytes, their length and the server ID.
     */
    public native int connectMDC(String ip, int port, int socketTime);

    public native int connectSecureMDC(String ip, int port, String key, int socketTime);

    public native byte[] sendSecureMDC(byte[] protocol, int length, int serverID);

    public native byte[] sendSecureMDCNoReturn(byte[] protocol, int length, int serverID);

    public native byte[] sendNormalMDC(byte[] protocol, int length, int serverID);

    public native byte[] sendNormalMDCNoReturn(byte[] protocol, int length, int serverID);

    public native int closeSecureMDC();


    /**
     * Whichever finishes first wins: a first byte cancels the timer, while the timer closing the
     * socket makes a still-blocked read throw, which the reader only logs.
     */
    private void getReadDataCheck(final Socket socket, final Sbox.SocketReceiveData _callback) {
        final Timer mTimer = new Timer();
        final Thread socketConnectThread = new Thread() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "socketConnectThread");
                    DataInputStream mInput;
                    mInput = new DataInputStream(socket.getInputStream());
                    int inputData = mInput.read();
                    Logger.d(TAG, "inputData " + inputData);
                    mTimer.cancel();
                    // read() returns 0-255, or -1 at end of stream; only a positive byte turns
                    // secure mode on, and 0 or -1 leaves it unchanged.
                    if (inputData > 0) {
                        DataManager.getInstance().setSecureMode(true);
                    }
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    _callback.onReceiveData(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        socketConnectThread.start();
        TimerTask myTask = new TimerTask() {
            public void run() {
                Logger.d(TAG, "TimeOut");
                mTimer.cancel();
                // No byte within 2 s is taken to mean plain mode.
                DataManager.getInstance().setSecureMode(false);
                try {
                    // Gives the reader up to 1 s to finish before the socket is closed under it.
                    socketConnectThread.join(1000);
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                _callback.onReceiveData(null);
            }
        };
        if (mTimer != null)
            mTimer.schedule(myTask, 2000);
    }
}
