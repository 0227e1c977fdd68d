/*
 * Serializable record of one MDC exchange: a status type, an optional message, and the bytes sent
 * and received; callers use 3 for timeout and 1 for an acknowledged reply.
 */
package vd.samsung.colorexportled.control;

import java.io.Serializable;

public class Result implements Serializable{
    private int type = 0;
    private String msg=null;
    private byte[] out;
    private byte[] in;

    /**
     * The arrays are kept by reference, so a command array reused for the next send also changes
     * the out seen here.
     */
    public Result(int _type, String _msg, byte[] _out, byte[] _in) {
        super();
        this.type=_type;
        this.msg=_msg;
        this.out=_out;
        this.in=_in;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;

    }

    public byte[] getOut() {
        return out;
    }

    public byte[] getIn() {
        return in;
    }

    /**
     * A null msg prints as "null". Each array that is present adds one hex line, so out {0x01,
     * 0x2F} adds "OUT : 01 2F".
     */
    public String errorToString() {
        String r="";
        r +="ERROR"+"\n";
        r +=msg + "\n";

        if(out != null) {
            r+="\n"+"OUT :";
            for(byte b:out) {
                r +=  String.format(" %02X", b);
            }
        }
        if(in != null) {
            r+="\n"+"IN :";
            for(byte b:in) {
                r +=  String.format(" %02X", b);
            }
        }
        return r;
    }
}
