/*
 * Fetches data over HTTP for the network library screens: a book download into a file, an image
 * into memory, and an OPDS feed parsed into entries of AlReader3GridNet.arrLoaded. All three go
 * through connect, which percent-encodes non-ASCII characters in the URL, applies the proxy and
 * credentials stored on the first history entry's library, follows 301/302/303 redirects, retries
 * once with Basic or Digest authentication after a 401 from the library's own host, and hands back
 * a connection only for status 200. Failures leave a localized message in the static lastError and
 * give a false or null result. lastError, the Digest nonce counter and the cookie manager are
 * static, so each call overwrites what the previous one left.
 */
package com.obrovex.alr;

import android.util.Log;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;
import com.obrovex.util.Base64;
import com.obrovex.util.abs_utilites;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OPDSUtility1 {
    /**
     * Authentication mode for one connect call: NONE on the first try, BASIC or DIGEST on the
     * single retry after a 401.
     */
    private static final int AUTH_NONE   = 0;
    private static final int AUTH_BASIC  = 1;
    private static final int AUTH_DIGEST = 2;
    private static final int AUTH_UNK    = 3;

    /**
     * Localized message for the last failure; connect clears it on entry, so read it right after a
     * false or null result.
     */
    public static String lastError = null;

    /**
     * When true, readLib first saves the feed to a file under /sdcard/AlReader and parses that
     * copy instead of the network stream.
     */
    private static boolean debug_mode = false;
    public static boolean need_wait_lib = true;

    // --- Authentication helper tools ---
    private final static String HEX_LOOKUP = "0123456789abcdef";

    /**
     * Streams the body of furl into file fname and reports progress through task; returns true on
     * success. The name ":" returns true at once with no request. Every failure disconnects and
     * returns false.
     */
    public static boolean downloadBook0(String furl, String fname, Task task) {
        if (fname.contentEquals(":"))
            return true;

        HttpURLConnection connection = connect(furl, null);
        if (connection == null)
            return false;

        InputStream is = null;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
            connection.disconnect();
            return false;
        }

        // Shows the file name before any bytes arrive; each chunk later replaces this text with
        // the name plus the running size.
        task.updText("\r\n" + fname + "\r\n\r\n");

        try {
            String encoding = connection.getContentEncoding();
            // The request advertises gzip, so a gzip Content-Encoding is decoded here before the
            // bytes reach the file; if wrapping fails the raw stream is kept.
            if ((encoding != null) && "gzip".equalsIgnoreCase(encoding))
                is = new GZIPInputStream(is);
        } catch (Exception e) {}

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(fname);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
            connection.disconnect();
            return false;
        }

        int sz;
        int sz_ = 0;
        byte[] buffer;

        // read returns -1 at end of stream, and the loop stops on any value not above 0.
        do {
            buffer = new byte[1024];
            try {
                sz = is.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                connection.disconnect();
                try {
                    fos.close();
                    connection.disconnect();
                } catch (IOException i) {}
                return false;
            }

            if (sz > 0) {
                try {
                    fos.write(buffer, 0, sz);
                    // sz_ is the running total of bytes written, e.g. three full reads give 3072,
                    // formatted by correctFileSize for the progress line.
                    sz_ += sz;
                    task.updText("\r\n" + fname + "\r\n" + abs_utilites.correctFileSize(sz_) + "\r\n");
                } catch (IOException e) {
                    lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
                    e.printStackTrace();
                    try {
                        fos.close();
                        connection.disconnect();
                    } catch (IOException i) {}
                    return false;
                }
            }
        } while (sz > 0);

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
            connection.disconnect();
            return false;
        }


        connection.disconnect();

        return true;
    }




    /**
     * Replaces each non-ASCII char with its percent-escaped UTF-8 bytes in lowercase hex and
     * leaves chars below 128 as they are. E.g. 'é' (0xE9) becomes %c3%a9, 'Ж' (0x416) becomes
     * %d0%96 and '€' (0x20AC) becomes %e2%82%ac.
     */
    public static String encodeURL(String url) {
        StringBuilder sb = new StringBuilder();

        char[] ss = url.toCharArray();
        for (char s : ss) {
            // Three-byte form: top 4 bits after 0xe0, then two 6-bit groups, each after 0x80.
            if (s >= 0x7ff) {
                sb.append(String.format("%%%02x%%%02x%%%02x",
                        0xe0 | s >> 12 & 0xf,
                        0x80 | s >> 6 & 0x3f,
                        0x80 | s >> 0 & 0x3f));
            } else
            if (s >= (1 << 7)) {
                // Two-byte form: the bits above the low 6 after 0xc0, then the low 6 bits after
                // 0x80.
                sb.append(String.format("%%%02x%%%02x",
                        0xc0 | s >> 6 & 0x3f,
                        0x80 | s >> 0 & 0x3f));
            } else {
                sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Opens furl and returns a connected HttpURLConnection only when the final status is 200; the
     * caller reads it and must disconnect it. authChallenge null means no credentials, an empty
     * string means Basic, and any other text is the Digest challenge parameters. Every failure
     * sets lastError and returns null.
     */
    private static HttpURLConnection connect(String furl, String authChallenge) {
        String curl = new String(furl);
        lastError = null;

        int authScheme;
        if (authChallenge != null)
            authScheme = (authChallenge.length() == 0) ? AUTH_BASIC : AUTH_DIGEST;
        else
            authScheme = AUTH_NONE;

	    // Without a network the request is not tried at all.
	    if (!AlApp.isNetworkAvailable()) {
            lastError = AlApp.main_resource.getString(R.string.netlib_error_notnetwork);
            return null;
        }

        URL url;

        try {
            int q;
            // Only the part from '?' on is encoded first; if it held no non-ASCII char, curl stays
            // equal to furl.
            q = furl.indexOf('?');
            if (q != -1) {
                String tail = furl.substring(q);
                boolean hint = false;
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                for (int j = 0; j < tail.length(); j++) {
                    char s = tail.charAt(j);
                    if (s >= 0x7ff) {
                        sb.append(String.format("%%%02x%%%02x%%%02x",
                                0xe0 | s >> 12 & 0xf,
                                0x80 | s >> 6 & 0x3f,
                                0x80 | s >> 0 & 0x3f));
                        hint = true;
                    } else
                    if (s >= (1 << 7)) {
                        sb.append(String.format("%%%02x%%%02x",
                                0xc0 | s >> 6 & 0x3f,
                                0x80 | s >> 0 & 0x3f));
                        hint = true;
                    } else {
                        sb.append(s);
                    }
                }
                if (hint) {
                    tail = sb.toString();
                    curl = furl.substring(0, q) + tail;
                }
            }

            // This second pass over the whole URL covers the path part; after both passes the URL
            // holds only ASCII.
            String test = encodeURL(curl);
            if (!test.equals(curl))
                curl = test;

            url = new URL(curl);
        } catch (MalformedURLException e) {
            lastError = AlApp.main_resource.getString(R.string.netlib_error_urldefective);
            e.printStackTrace();
            return null;
        }


        Log.e("OPDSs", curl);
        Proxy proxy = null;

        try {
            // The proxy comes from the first history entry's library as "host:port"; e.g.
            // "proxyhost:8080" gives an HTTP proxy on port 8080. A missing entry, no colon, an
            // empty host or a port outside 1..65535 all leave a direct connection.
            String prx = AlReader3GridNet.arrHistory.get(0).parent.proxy;
            String[] s = prx.split("\\:");
            if (s.length == 2) {
                s[0] = s[0].trim();
                int p = Integer.parseInt(s[1].trim());
                if ((p > 0) && (p < 65536) && (s[0].length() > 0))
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(s[0], p));
            }
        } catch (Exception e) {
            proxy = null;
        }


        URLConnection urlc = null;
        try {
            if (proxy == null)
                urlc = url.openConnection();
            else
                urlc = url.openConnection(proxy);
        } catch (SocketTimeoutException ste) {
            lastError = AlApp.main_resource.getString(R.string.netlib_error_timeout);
            return null;
        } catch (IOException e) {
            lastError = AlApp.main_resource.getString(R.string.netlib_error_notconnected);
            e.printStackTrace();
            return null;
        }

        // Non-HTTP schemes can't carry the headers set below, so they give null, with lastError
        // still null.
        if (!(urlc instanceof HttpURLConnection))
            return null;

        HttpURLConnection http = (HttpURLConnection)urlc;

        switch (authScheme) {
            case AUTH_BASIC:
                try {
                    // authority is the stored credential string, sent Base64-encoded as it is;
                    // when it is null no Authorization header is sent.
                    String auth = AlReader3GridNet.arrHistory.get(0).parent.authority;
                    if (auth != null) {
                        auth = "Basic " + new String(Base64.encodeBytes(auth.getBytes(), 16));
                        http.setRequestProperty("Authorization", auth);
                    }
                } catch (Exception i) {
                    return null;
                }
                break;
            case AUTH_DIGEST:
            {
                HeaderElement[] elements = BasicHeaderValueParser.parseElements(authChallenge, null);
                // authority is split at its first ':' into user and password; without a ':' no
                // Authorization header is set and the request goes out unauthenticated.
                String auth = AlReader3GridNet.arrHistory.get(0).parent.authority;
                if (auth != null) {
                    int p = auth.indexOf(':');
                    if (p != -1) {
                        auth = getDigestPassword(http, auth.substring(0, p), auth.substring(p + 1), elements);
                        if (auth != null) {
                            try {
                                http.setRequestProperty("Authorization", auth);
                            } catch (Exception i) {
                                return null;
                            }
                        }
                    }
                }
            }
            break;
        }


        // Cookie handling is set up once per process; on failure a non-null placeholder is stored
        // so setup isn't retried on every call.
        if (cookieManager == null) {
            try {
                cookieManager = APIWrap.initCookies();
            } catch (Exception er) {
                cookieManager = new Integer(1);
            }
        }

        try {
            http.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        } catch (Exception e) {}
        http.setRequestProperty("Accept-Encoding", "gzip");
        http.setRequestProperty("User-Agent",      "AlReader.Droid");
        http.setRequestProperty("Cookie",      "onion2web_confirmed=true");
        http.setInstanceFollowRedirects(true);
        http.setAllowUserInteraction(false);
        // Both timeouts are 300000 ms, five minutes.
        http.setConnectTimeout(300000);
        http.setReadTimeout(300000);
        http.setDoInput(true);

        int code;
        try {
            // getResponseCode sends the request, so every request header must be set before this
            // line.
            code = http.getResponseCode();
            Log.w("getResponseMessage", http.getResponseMessage() + " -> " + Integer.toString(code));
            // 503 ends the call with the status and any Retry-After values, joined with spaces, in
            // lastError, e.g. ... "503", Retry-After: 120.
            if (code == 503) {
                Map<String, List<String>> headers = http.getHeaderFields();
                http.disconnect();
                // Tries the canonical and then the lower-case spelling of the header name.
                List<String> value = headers.get("Retry-After");
                if (value == null)
                    value = headers.get("retry-after");
                String msg = null;
                if (value != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(0);
                    for (int j = 0; j < value.size(); j++) {
                        sb.append(value.get(j));
                        sb.append(' ');
                    }
                    msg = sb.toString();
                }
                lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code) + " \"" + Integer.toString(code) + "\"";
                if ((msg != null) && (msg.length() > 0))
                    lastError += ", Retry-After: " + msg;
                return null;
            }

            // Retries only from an unauthenticated attempt, which keeps the recursion to one
            // level, and only on the library's own host, so its credentials go to no other host.
            // The challenge is matched by a leading "Basic " or "Digest ", and for Digest the text
            // after those 7 characters is passed on.
            if ((code == 401) && (authScheme == AUTH_NONE)
                    && url.getHost().equalsIgnoreCase(new URL(AlReader3GridNet.arrHistory.get(0).parent.main_addres).getHost())) {
                Map<String, List<String>> headers = http.getHeaderFields();
                http.disconnect();
                List<String> value = headers.get("WWW-Authenticate");
                if (value == null)
                    value = headers.get("www-authenticate");
                if (value != null) {
                    // All WWW-Authenticate values are joined with spaces, and only the start of
                    // the joined text decides the scheme.
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(0);
                    for (int j = 0; j < value.size(); j++) {
                        sb.append(value.get(j));
                        sb.append(' ');
                    }
                    String auth = sb.toString();
                    if (auth != null) {
                        if (auth.indexOf("Basic ") == 0) {
                            // An empty challenge selects Basic; the retry reuses curl, which is
                            // already encoded and encodes to itself.
                            HttpURLConnection hc1 = connect(curl, "");
                            if (hc1 == null)
                                lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
                            return hc1;
                        } else if (auth.indexOf("Digest ") == 0) {
                            // Passes the parameters after "Digest " on, to be parsed into realm,
                            // nonce, qop and opaque.
                            HttpURLConnection hc1 = connect(curl, auth.substring(7));
                            if (hc1 == null)
                                lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
                            return hc1;
                        }
                    }
                }
                // A 401 with no usable Basic or Digest challenge ends here.
                lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
                return null;
            }
            // Redirects are followed by a fresh call without credentials; that request starts
            // again from AUTH_NONE, so a 401 there can still lead to its own retry.
            if (code == 302 || code == 301 || code == 303) {
                String header = http.getHeaderField("Location");
                if (header != null) {
                    Log.w("redirect new url", header);
                    http.disconnect();
                    return connect(header, null);
                }
            }
        } catch (SocketTimeoutException ste) {
            // Failures while sending the request or reading the status all disconnect; only a
            // timeout gets its own message.
            if (http != null)
                http.disconnect();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_timeout);
            return null;
        } catch (IOException ioe) {
            if (http != null)
                http.disconnect();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code);
            return null;
        } catch (Exception pe) {
            if (http != null)
                http.disconnect();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code);
            return null;
        }

        // Any status other than 200 not handled above, including a 3xx without Location, is logged
        // with all headers and turned into a message.
        if (code != 200) {

            Map<String, List<String>> m = http.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : m.entrySet()) {
                Log.e("OPDSs", "Key : " + entry.getKey()
                        + " ,Value : " + entry.getValue());
            }

            if (http != null)
                http.disconnect();

            if (code == 401) {
                lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);

            } else
            if (code == 402) {
                lastError = AlApp.main_resource.getString(R.string.netlib_error_server_wants_money);

            } else
                lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code) + " \"" + Integer.toString(code) + "\"";

            return null;
        }

        return http;
    }


    /**
     * Digest nonce count, shared by all calls and raised once for each Digest header built.
     */
    private static int nonce_client_counter = 0;
    /**
     * Quality-of-protection mode chosen from the challenge's qop value.
     */
    private static final int QOP_MISSING = 0;
    private static final int QOP_AUTH = 1;
    private static final int QOP_AUTH_INT = 2;
    /**
     * Holds whatever APIWrap.initCookies returned; here it is only checked for null.
     */
    private static Object cookieManager = null;

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. {0x0A, 0xF3} gives
     * "0af3".
     */
    private static String bytesToHexString(final byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for(int i = 0; i < bytes.length; ++i) {
            sb.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
            sb.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
        }

        return sb.toString();
    }

    /**
     * Builds the Digest Authorization header value for a GET of conn's URL from user, password and
     * the parsed challenge; returns null when MD5, SHA1PRNG or ISO-8859-1 is unavailable.
     */
    private static String getDigestPassword(HttpURLConnection conn, String user, String pswd, HeaderElement[] elements) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // nc is the counter as 8 hex digits, e.g. the first call gives "00000001" and the 26th
        // gives "0000001a".
        String s = Integer.toHexString(++nonce_client_counter);
        while (s.length() < 8)
            s = '0' + s;
        String nc = s;

        String vRealm = null;
        String vNonce = null;
        String vQOPs = null;
        String vOpaque = null;
        int qop = QOP_MISSING;

        for (int j = 0; j < elements.length; j++) {
            HeaderElement hdrElem = elements[j];
            final String x = hdrElem.getName();
            if ("realm".contentEquals(x))
                vRealm = hdrElem.getValue();
            else if ("nonce".contentEquals(x))
                vNonce = hdrElem.getValue();
            else if ("opaque".contentEquals(x))
                vOpaque = hdrElem.getValue();
            else if ("qop".contentEquals(x)) {
                vQOPs = hdrElem.getValue();
                if (vQOPs != null) {
                    // "auth" alone or a list holding "auth," picks auth, e.g. "auth,auth-int";
                    // only an exact "auth-int" picks auth-int; any other value leaves QOP_MISSING.
                    if (("auth".equalsIgnoreCase(vQOPs)) || (vQOPs.contains("auth,")))
                        qop = QOP_AUTH;
                    else if ("auth-int".equalsIgnoreCase(vQOPs))
                        qop = QOP_AUTH_INT;
                }
            }
        }

        // The client nonce is 16 random bytes, sent as 32 hex digits.
        byte[] bytes = new byte[16];
        SecureRandom prng = null;
        try {
            prng = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        prng.nextBytes(bytes);

        String cNonce = bytesToHexString(bytes);

        String ha1 = null;
        try {
            md.reset();
            // HA1 = MD5(user:realm:password) over ISO-8859-1 bytes, kept as lowercase hex.
            byte[] bs = (user + ":" + vRealm + ":" + pswd).getBytes("ISO-8859-1");
            md.update(bs);
            ha1 = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String ha2 = null;
        try {
            md.reset();
            String a2 = null;

            // The method is always GET and the URI is the path together with the query. The uri
            // field below uses the same value, so the server's recomputed digest uses the same
            // request URI.
            switch (qop) {
                case QOP_MISSING:
                    a2 = "GET"+ ":" + conn.getURL().getFile();
                    break;
                case QOP_AUTH_INT:
                    a2 = "GET" + ":" + conn.getURL().getFile();
                    break;
                case QOP_AUTH:
                    a2 = "GET" + ":" + conn.getURL().getFile();
                    break;
            }

            md.update(a2.getBytes("ISO-8859-1"));

            ha2 = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String response = null;
        try {
            md.reset();
            String a2 = null;
            // Without qop the response is MD5(HA1:nonce:HA2); with qop it also takes nc, cnonce
            // and the qop token, in that order, matching the fields written below.
            switch (qop) {
                case QOP_MISSING:
                    a2 = ha1 + ":" + vNonce + ":" + ha2;
                    break;
                case QOP_AUTH_INT:
                    a2 = ha1 + ":" + vNonce + ":" + nc + ":" + cNonce + ":" + "auth-int" + ":" + ha2;
                    break;
                case QOP_AUTH:
                    a2 = ha1 + ":" + vNonce + ":" + nc + ":" + cNonce + ":" + "auth" + ":" + ha2;
                    break;
            }
            md.update(a2.getBytes("ISO-8859-1"));

            response = bytesToHexString(md.digest());
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        StringBuilder tmp = new StringBuilder(256);
        tmp.append("Digest ");
        tmp.append("username");
        tmp.append("=\"");
        tmp.append(user);
        tmp.append("\",");
        tmp.append("realm");
        tmp.append("=\"");
        tmp.append(vRealm);
        tmp.append("\",");
        tmp.append("nonce");
        tmp.append("=\"");
        tmp.append(vNonce);
        tmp.append("\",");
        tmp.append("uri");
        tmp.append("=\"");
        tmp.append(conn.getURL().getFile());
        tmp.append("\",");
        // cnonce, qop and nc are sent only when a qop was chosen, since only then are they part of
        // the hash; qop and nc go unquoted.
        if (qop > QOP_MISSING) {
            tmp.append("cnonce");
            tmp.append("=\"");
            tmp.append(cNonce);
            tmp.append("\",");
            tmp.append("qop");
            tmp.append('=');
            // qop is the single option chosen from what the server offered.
            tmp.append(qop == QOP_AUTH ? "auth" : "auth-int");
            tmp.append(',');
            tmp.append("nc");
            tmp.append('=');
            tmp.append(nc);
            tmp.append(',');
        }
        tmp.append("response");
        tmp.append("=\"");
        tmp.append(response);
        tmp.append("\"");
        // opaque is echoed back unchanged when the challenge had one.
        if (vOpaque != null) {
            tmp.append(",opaque=\"");
            tmp.append(vOpaque);
            tmp.append("\"");
        }

        return tmp.toString();
    }

    /**
     * Downloads furl fully into memory and returns it, or null when furl is null or the connection
     * fails. A read error ends the loop and keeps what was read so far.
     */
    public static byte[] getThumb(String furl) {
        if (furl == null)
            return null;

        HttpURLConnection connection = connect(furl, null);
        if (connection == null)
            return null;

        InputStream is = null;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
            connection.disconnect();
            return null;
        }

        try {
            String encoding = connection.getContentEncoding();
            if ((encoding != null) && "gzip".equalsIgnoreCase(encoding))
                is = new GZIPInputStream(is);
        } catch (Exception e) {}

        byte[] buffer;
        int sz;

        ArrayList<ThumbStorage> arr = new ArrayList<ThumbStorage>();
        arr.clear();

        do {
            // A new buffer each round is needed because each ThumbStorage keeps a reference to it
            // until the copy below.
            buffer = new byte[1024];
            try {
                sz = is.read(buffer);
            } catch (ProtocolException e) {
                sz = 0;
            } catch (IOException e) {
                sz = 0;
                e.printStackTrace();
            }

            if (sz > 0) {
                ThumbStorage l = new ThumbStorage();
                l.sz = sz;
                l.data = buffer;
                arr.add(l);
            }
        } while (sz > 0);

        // Total size first, then one array to copy all chunks into, e.g. reads of 1024 and 300
        // bytes give 1324.
        int jb = 0;
        for (ThumbStorage p : arr) {
            jb += p.sz;
        }

        // The result is one byte longer than the data and ends in 0xd9; an empty body gives a
        // one-byte array.
        byte[] result = new byte[jb + 1];
        result[jb] = (byte)0xd9;

        jb = 0;
        for (ThumbStorage p : arr) {
            System.arraycopy(p.data, 0, result, jb, p.sz);
            jb += p.sz;
        }

        connection.disconnect();

        return result;
    }

    /**
     * Loads the feed of the last history entry into AlReader3GridNet.arrLoaded, replacing what was
     * there. Returns false only when there is no address or no connection; parse errors still
     * return true with whatever was parsed.
     */
    public static boolean readLib() {
        AlReader3GridNet.arrLoaded.clear();

        OneHistoryLibrary lastEntry = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 1);

        String nextPage = null;

        // With more than two history entries, if the one before the last has the same
        // logicalLevel, a back item linking to that earlier address is put first in the list.
        if (AlReader3GridNet.arrHistory.size() > 2) {
            OneHistoryLibrary l = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 2);
            if (l.logicalLevel == lastEntry.logicalLevel)
                nextPage = l.parent.main_addres;
        }


        final String furl = lastEntry.parent.main_addres;
        if (furl == null)
            return false;

        HttpURLConnection connection = connect(furl, null);
        if (connection == null)
            return false;

        InputStream is = null;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
            connection.disconnect();
            return false;
        }

        try {
            String encoding = connection.getContentEncoding();
            if ((encoding != null) && "gzip".equalsIgnoreCase(encoding))
                is = new GZIPInputStream(is);
        } catch (Exception e) {}

        int sz;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Debug copy: the whole response goes to a file numbered by the history size, and parsing
        // then reads that file.
        if (debug_mode) {
            try {
                fos = new FileOutputStream("/sdcard/AlReader/1_" + Integer.toString(AlReader3GridNet.arrHistory.size()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            byte[] buffer;
            do {
                buffer = new byte[1024];
                try {
                    sz = is.read(buffer);
                } catch (IOException e) {
                    sz = 0;
                    e.printStackTrace();
                }

                if (sz > 0) {
                    try {
                        fos.write(buffer, 0, sz);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } while (sz > 0);

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fis = new FileInputStream("/sdcard/AlReader/1_" + Integer.toString(AlReader3GridNet.arrHistory.size()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        NETXMLReader handler = new NETXMLReader(lastEntry);

        try {
            if (nextPage != null) {
                OneLibraries item = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.netlib_prevpage), lastEntry.parent, null, AlApp.main_resource.getString(R.string.hintnetlib_prevpage), null, null);
                OneLibraries.AddOPDSLinkSpecial(item, nextPage, 5);
                OneLibraries.verifyLink(item);
                AlReader3GridNet.arrLoaded.add(item);
            }

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(debug_mode ? fis : is, null);

            int cur = 0;
            int eventType = parser.getEventType();
            boolean done = false;
            // Parsing ends at the closing "feed" tag. The START_DOCUMENT counter acts only as a
            // guard. An XmlPullParserException ends parsing.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            if (++cur > 100) {
                                done = true;
                            }
                            break;
                        case XmlPullParser.START_TAG:
                            handler.startTag(parser);
                            break;
                        case XmlPullParser.END_TAG:
                            handler.endTag(parser);
                            if ("feed".contentEquals(parser.getName()))
                                done = true;
                            break;
                        case XmlPullParser.TEXT:
                            handler.characters(parser);
                        default:
                    }
                    if (done)
                        break;
                    eventType = parser.next();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // endDocument runs after a normal end, a closing feed tag or a pull-parser error, but
            // is skipped when any other exception reaches the outer catch.
            handler.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the network stream, and in debug mode the file copy, before the connection is
        // dropped.
        try {
            is.close();
            if (fis != null)
                fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.disconnect();

        return true;
    }
}
