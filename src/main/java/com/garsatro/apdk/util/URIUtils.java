package com.garsatro.apdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the query parameters and path segments of a {@link URI}, decoded, as
 * {@code android.net.Uri} does.
 */
public class URIUtils {

    /**
     * Get the first value of a query parameter, decoded ("+" is a space).
     * @return the value, or "" if the parameter is absent
     * @throws UnsupportedOperationException if the URI is opaque (has no query)
     */
    public static String getQueryParameter(URI uri, String name) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        String query = uri.getRawQuery();
        if (query != null) {
            // The raw query is split before decoding, so an encoded "&" or "=" inside a value does
            // not split it.
            for (String parameter : query.split("&")) {
                int equals = parameter.indexOf('=');
                String key = equals < 0 ? parameter : parameter.substring(0, equals);
                if (name.equals(decode(key))) {
                    // A parameter without "=" gives "", the same as an absent one. For "?a&b=1",
                    // "a" gives "".
                    return equals < 0 ? "" : decode(parameter.substring(equals + 1));
                }
            }
        }
        return "";
    }

    /**
     * Get the segments of the path, decoded, without empty segments.
     * @return the segments; empty for an opaque URI or an empty path
     */
    public static List<String> getPathSegments(URI uri) {
        List<String> segments = new ArrayList<>();
        String path = uri.getRawPath();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    // URLDecoder turns "+" into a space, which suits queries but not paths.
                    // Encoding it as %2B first keeps it a plus: "a+b%20c" gives "a+b c".
                    segments.add(decode(segment.replace("+", "%2B")));
                }
            }
        }
        return segments;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed escapes such as a lone "%" leave the text undecoded instead of failing.
            return text;
        }
    }
}
