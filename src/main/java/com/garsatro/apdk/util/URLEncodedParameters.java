package com.garsatro.apdk.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the query of a URL ({@code a=b&c=d}), UTF-8 percent-encoded.
 */
public class URLEncodedParameters {

    private final List<String> mParameters = new ArrayList<>();

    /**
     * Add a parameter; a null value is sent empty.
     */
    public void add(String name, String value) {
        mParameters.add(urlEncodedParameter(name, value));
    }

    /**
     * @return the parameters in the order added, as {@code a=b&c=d}
     */
    public String toUrlEncodedString() {
        return TextUtils.join("&", mParameters);
    }

    /**
     * Encode a path for a URL: every character but letters, digits, "-._~" and "/" is
     * percent-encoded as UTF-8 (a space is "%20").
     */
    public static String encodeString(String path) {
        // URLEncoder does form encoding, and these replacements turn it into path encoding. "a
        // b/c*~" gives "a%20b/c%2A~". A literal "+" is already %2B and is not touched.
        return encode(path).replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
    }

    /**
     * Encode one parameter as {@code name=value}; a null value is sent empty.
     */
    public static String urlEncodedParameter(String name, String value) {
        return encode(name) + "=" + encode(value != null ? value : "");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is never reached.
            throw new AssertionError(e);
        }
    }
}
