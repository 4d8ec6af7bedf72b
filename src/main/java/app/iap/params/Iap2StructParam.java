/*
 * length() and toBytes() each encode the nested map again, so both always reflect its current
 * contents.
 */
package app.iap.params;

import java.util.HashMap;
import java.util.Map;

import app.tlv.TlvValue;
import app.util3.AppUtils;

/**
 * A group parameter: it carries its own id and writes its own header before its nested
 * parameters, so AppUtils.encodeEntries writes no header for it and one message can hold several
 * groups of the same id under different map keys.
 */
public class Iap2StructParam implements TlvValue {
    public final int id;
    /**
     * setParams replaces this map without copying, so the caller's map stays shared with the
     * group.
     */
    public Map<Integer, TlvValue> params = new HashMap<>();

    public Iap2StructParam(int id) {
        this.id = id;
    }

    public void setParams(Map<Integer, TlvValue> params) {
        this.params = params;
    }

    @Override
    public int length() {
        return 4 + AppUtils.encodeEntries(params).length;
    }

    @Override
    public byte[] toBytes() {
        byte[] body = AppUtils.encodeEntries(params);
        byte[] out = new byte[body.length + 4];
        int total = out.length;
        // The length written counts the 4-byte header too: a group with 6 nested bytes declares
        // 10.
        out[0] = (byte) ((total >> 8) & 0xFF);
        out[1] = (byte) (total & 0xFF);
        out[2] = (byte) ((id >> 8) & 0xFF);
        out[3] = (byte) (id & 0xFF);
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }
}
