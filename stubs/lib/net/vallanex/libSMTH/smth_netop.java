package net.vallanex.libSMTH;

import org.apache.http.NameValuePair;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for smth_netop, the native part (libSMTH) of the site's open API SDK, which is not
 * available. Plain Java: it keeps the access token and signs request parameters with the MD5 hex
 * digest of the parameters sorted by name, as "name=value" joined by "&", followed by the client
 * signature. The real library's algorithm is not known; the stand-in server accepts any signature.
 */
public class smth_netop {
    private static final int VERSION = 1;
    private static smth_netop sInstance;

    private String mAccessToken;

    public static synchronized smth_netop getInstance() {
        if (sInstance == null) {
            sInstance = new smth_netop();
        }
        return sInstance;
    }

    public static int api_get_version() {
        return VERSION;
    }

    public String apiGetAccessToken() {
        return mAccessToken;
    }

    public void apiSetAccessToken(String token) {
        mAccessToken = token;
    }

    public static String apiGenerateSignature(List<NameValuePair> params, String signature) {
        List<String> pairs = new ArrayList<String>();
        for (NameValuePair pair : params) {
            pairs.add(pair.getName() + "=" + pair.getValue());
        }
        return sign(pairs, signature);
    }

    public static String apiGenerateSignature(Map<String, String> params, String signature) {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(entry.getKey() + "=" + entry.getValue());
        }
        return sign(pairs, signature);
    }

    private static String sign(List<String> pairs, String signature) {
        Collections.sort(pairs);
        StringBuilder text = new StringBuilder();
        for (String pair : pairs) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(pair);
        }
        text.append(signature);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
