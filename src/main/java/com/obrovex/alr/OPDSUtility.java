/*
 * Fetches network library data over HTTP in three ways: it saves a book to a file, reads a
 * thumbnail into a byte array, or streams a catalog XML feed into a NETXMLReader. Every entry
 * point goes through connect. connect encodes the URL and takes the proxy and credentials from the
 * first history entry. It answers 503, 401 and redirect responses itself and returns an open
 * connection only on status 200. Failures come back as false or null, with a localized message
 * left in the static lastError. Each reader unwraps a gzip body before consuming it.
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

public class OPDSUtility {
	/**
	 * Maps a nibble value 0 to 15 to its lowercase hex digit for bytesToHexString.
	 */
	private static final String HEX_LOOKUP = "0123456789abcdef"; //$NON-NLS-1$

	/**
	 * Holds the localized text of the latest failure. connect resets it to null on every call, so
	 * callers should read it right after a call returns false or null.
	 */
	public static String lastError = null;
    /**
     * Shared by all Digest requests and incremented before each use, so the first nc value sent is
     * 00000001 and later ones keep counting up across connections.
     */
    private static int nonce_client_counter = 0;
	
	private static boolean debug_mode = false;
	
    /**
     * AUTH_UNK is only the starting value in connect. The null, empty and non-empty check on the
     * auth argument always replaces it with one of the other three modes.
     */
    private static final int AUTH_UNK = 3;
    private static final int AUTH_NONE = 0;
    private static final int AUTH_BASIC = 1;
    private static final int AUTH_DIGEST = 2;
    
    
    /**
     * Set once per process by connect. A failed init stores a non-null marker so the init is not
     * tried again.
     */
    private static Object cm = null;
    
	/**
	 * Streams the body of lnk into fileName in 1024-byte reads and reports progress through task.
	 * Returns true when the file is fully written and closed, and false when the connection, the
	 * read or the file write fails.
	 */
	public static boolean downloadBook0(String lnk, String fileName, Task task) {
		// A file name of ":" is treated as already done, and returns true without any network
		// access.
		if (fileName.contentEquals(":")) return true;
		
		HttpURLConnection conn = connect(lnk, null);
		
		if (conn == null) return false;
		
		InputStream bufInputStream = null;
		
		try {
			bufInputStream = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
			conn.disconnect();
			return false;
		}
		
		// Shows the file name with no size before the first byte arrives. Later updates add the
		// size.
		task.updText("\r\n" + fileName + "\r\n\r\n");
		
	    try {
	    	String ce = conn.getContentEncoding();
	    	
	        // Only a gzip Content-Encoding is unwrapped. If the GZIPInputStream constructor
	        // throws, the assignment never happens and the raw stream is still read.
	        if (ce != null && "gzip".equalsIgnoreCase(ce)) {
	        	bufInputStream = new GZIPInputStream(bufInputStream);
	        }
	    } catch (Exception e) {}
		
		FileOutputStream fos = null;
		int total;
		
		try {
			// Creates or truncates the target file, so a failed download can leave a partial file
			// in place of an old one.
			fos = new FileOutputStream(fileName);
			total = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
			conn.disconnect();
			return false;
		}
		
		int cou;
		
		do {
			// A new buffer is allocated each pass, although only the first cou bytes are written.
			byte[] temp = new byte[1024];
			
			try {
				cou = bufInputStream.read(temp);
			} catch (IOException e) {
				e.printStackTrace();
				conn.disconnect();
				try {
					fos.close();
					conn.disconnect();
				} catch (IOException e1) {}
				return false;
			}
			// read returns -1 at end of stream, and that stops the loop. A return of 0 would also
			// end it.
			if (cou > 0) {
				try {
					fos.write(temp, 0, cou);
					total += cou;
					// The size shown is the running total. For example, after three full reads
					// total is 3072, which correctFileSize formats for display.
					task.updText("\r\n" + fileName + "\r\n" + abs_utilites.correctFileSize(total) + "\r\n");
				} catch (IOException e) {
					lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
					e.printStackTrace();
					try {
						fos.close();
						conn.disconnect();
					} catch (IOException e1) {}
					return false;
				}
			}
		} while (cou > 0);
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_diskwrite);
			conn.disconnect();
			return false;
		}
		
		// The connection is released only after the file closes successfully. Each error path
		// above disconnects on its own.
		conn.disconnect();
		return true;
	}
    
    /**
     * Percent-encodes every char at or above 128 as its two- or three-byte UTF-8 form in lowercase
     * hex. Chars below 128, including spaces and '%', are copied unchanged, so a URL already
     * escaped in ASCII comes back identical.
     */
    public static String encodeURL(String str) {
	    StringBuilder sb = new StringBuilder();
	    char[] chars = str.toCharArray();

    	for (char c : chars) {
            // Shift binds tighter than &, so each term is (c >> n) & mask, with '\f' = 12 and
            // '\006' = 6. For example, 'é' = 233 gives 0xC0|3 = c3 and 0x80|(233&0x3F) = a9, so
            // the result is "%c3%a9".
            if (c >= 2047)
                sb.append(String.format("%%%02x%%%02x%%%02x", new Object[] {
                        		Integer.valueOf(0xE0 | 0xF & c >> '\f'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\006'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\000') }));
            else if (c >= 128)
                sb.append(String.format("%%%02x%%%02x", new Object[] {
                        		Integer.valueOf(0xC0 | 0x3F & c >> '\006'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\000') }));
            else
                sb.append(c);
        }
    	return sb.toString();
    }    
	    
    /**
     * Opens a GET connection and follows it to a 200 response. auth is null for no credentials,
     * empty for Basic, or the Digest challenge text after "Digest ". Returns the connected
     * HttpURLConnection, which the caller must disconnect, or null. Most null returns leave a
     * message in lastError.
     */
    private static HttpURLConnection connect(String url, String auth) {
    	int authmode = AUTH_UNK;
    	
    	lastError = null;
    	
    	// empty auth string means Basic, non-empty holds the Digest challenge
    	if (auth != null) {
    		if (auth.length() == 0) {
    			authmode = AUTH_BASIC;
    		} else {
    			authmode = AUTH_DIGEST;
    		}
    	} else {
    		authmode = AUTH_NONE;
    	}
    	
    	if (!AlApp.isNetworkAvailable()) {
    		lastError = AlApp.main_resource.getString(R.string.netlib_error_notnetwork);
			return null;
    	}

        URL target = null;
        HttpURLConnection conn = null;
        URLConnection connection = null;

    	try {
	    	// Only the part from '?' onward is encoded here, using the same UTF-8 rules as
	    	// encodeURL. url is rebuilt only if some char needed escaping.
	    	int i = url.indexOf("?");
    		if (i != -1) {
    			String t = url.substring(i);
    			
    			boolean needEncode = false;
    			StringBuilder sb = new StringBuilder();
    			sb.setLength(0);
    			
    		    for (int j = 0; j < t.length() ; j++) {
    		    	char c = t.charAt(j);
    	            if (c >= 2047) {
    	                sb.append(String.format(
    	                		"%%%02x%%%02x%%%02x",
    	                        new Object[] {
                        		Integer.valueOf(0xE0 | 0xF & c >> '\f'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\006'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\000') }));
                        needEncode = true;
    	            } else if (c >= 128){
	                    sb.append(String.format(
	                    		"%%%02x%%%02x",
	                            new Object[] {
                        		Integer.valueOf(0xC0 | 0x3F & c >> '\006'),
                        		Integer.valueOf(0x80 | 0x3F & c >> '\000') }));
                        needEncode = true;
    	            } else
                        sb.append(c);
    	        }
    		    
    		    if (needEncode) {
    		    	url = url.substring(0, i) + sb.toString();
    		    }
	    		
    		}

	        // This second pass encodes any non-ASCII chars left before the '?', such as in the
	        // path. An already encoded query is pure ASCII and passes through unchanged.
	        String t1 = encodeURL(url);
	        if (!t1.equals(url)) url = t1;	    
	        target = new URL(url);
	    	
	    } catch (MalformedURLException e1) {
			lastError = AlApp.main_resource.getString(R.string.netlib_error_urldefective);
	    	e1.printStackTrace();
	    	return null;
	    }
    	
        Log.e("OPDSs", url);
        
	    Proxy proxy = null;
	    String proxyStr = null;
	    
	    try {
	    	// The proxy is read as "host:port" from the first history entry. Any failure, such as
	    	// an empty history, a null string or a bad port, falls back to a direct connection.
	    	proxyStr = AlReader3GridNet.arrHistory.get(0).parent.proxy;
	    	String[] pstr = proxyStr.split("\\:");
	        
	        if (pstr.length == 2) {
	        	pstr[0] = pstr[0].trim();
	        	int port = Integer.parseInt(pstr[1].trim());
	        	if ((port > 0) && (port < 65536) && (pstr[0].length() > 0)) {
	        		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pstr[0], port));
	        	}
	        }
	    }
	    catch (Exception e) {
	    	proxy = null;
	    }    	
        
		try {
			if (proxy == null)
				connection = target.openConnection();
			else 
				connection = target.openConnection(proxy);
		} catch (SocketTimeoutException e1) {
			lastError = AlApp.main_resource.getString(R.string.netlib_error_timeout);
	    	return null;
		} catch (IOException e1) {
			lastError = AlApp.main_resource.getString(R.string.netlib_error_notconnected);
			e1.printStackTrace();
			return null;
		}
        // A URL whose scheme does not yield an HttpURLConnection returns null with lastError still
        // null.
        if (!(connection instanceof HttpURLConnection))
            return null;
        conn = (HttpURLConnection) connection;
        
        
        switch (authmode) {
        case AUTH_BASIC:
            try {
	        	// The stored authority is "user:password" and is sent Base64 encoded after "Basic
	        	// ". Any exception here returns null without setting lastError.
	        	String a = AlReader3GridNet.arrHistory.get(0).parent.authority;
	        		    
	            if (a != null) {
	            	a = "Basic " + new String(Base64.encodeBytes(a.getBytes(), 16));
	            	conn.setRequestProperty("Authorization", a);
	            }
            }
            catch (Exception e1) {
            	return null;
            }
            break;
            
        case AUTH_DIGEST: {
            HeaderElement[] hdr = BasicHeaderValueParser.parseElements(auth, null);
        	// Splits the authority at its first ':' only, so the password may itself contain
        	// colons. Without a colon, no Authorization header is sent.
        	String a = AlReader3GridNet.arrHistory.get(0).parent.authority;
            if (a != null) {
            	int i = a.indexOf(':');
                if (i != -1) {
                    String n = getDigestPassword(conn, a.substring(0, i), a.substring(i + 1), hdr);
                    if (n != null) {
                    	try {
                    		conn.setRequestProperty("Authorization", n);
                    	}
                    	catch (Exception e1) {
                    		return null;
                    	}
                    }
                }
            }
            break;
        }
            
        case AUTH_NONE:
        default:
        	break;
        } 
        
        if (cm == null) {
	        try {
	        	cm = APIWrap.initCookies();
	    	}
	    	catch (Exception e) {
	    		cm = new Integer(1);
	    	}
        }
        
        try {

        	// Sends only the language code of the device locale, for example "ru" and not "ru_RU".
        	Locale l = Locale.getDefault();
        	String s = l.getLanguage();
	        conn.setRequestProperty ("Accept-Language", s);
	        
	    }
	    catch (Exception e) {
	    }
        
	        // gzip can be requested because each reader in this class unwraps a gzip body.
	        conn.setRequestProperty ("Accept-Encoding", "gzip");
	        conn.setRequestProperty ("User-Agent", "AlReader.Droid");
	        conn.setRequestProperty ("Cookie", "onion2web_confirmed=true");
	        conn.setInstanceFollowRedirects(true);
	        conn.setAllowUserInteraction(false);
	        // Both timeouts are 5 minutes, that is 300000 ms.
	        conn.setConnectTimeout(5*60*1000);
	        conn.setReadTimeout(5*60*1000);
	        conn.setDoInput(true);
       
		int i = 0;
		Map<String, List<String>> headerField;
		
		try {
	        // getResponseCode sends the request. Every request property must be set before this
	        // line, because HttpURLConnection refuses changes once it is connected.
	        i = conn.getResponseCode(); 
	    	Log.w("getResponseMessage", conn.getResponseMessage() + " -> " + Integer.toString(i));
			
			if (i == HttpURLConnection.HTTP_UNAVAILABLE) {
				headerField = conn.getHeaderFields();
				conn.disconnect();
		        // The header map lookup is case-sensitive, so both spellings are tried. Repeated
		        // values are joined with trailing spaces into the error text.
		        List<String> list = headerField.get("Retry-After");
		        if (list == null) 
		        	list = headerField.get("retry-after");
		        String retry_after = null;
		        if (list != null) {
		        	StringBuffer sb = new StringBuffer();
		        	sb.setLength(0);
			        for (int j = 0; j < list.size(); j++) {
			        	sb.append(list.get(j));
			            sb.append(' ');
			        }
			        retry_after = sb.toString();
		        }
		        
				lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code) + " \"" + Integer.toString(i) + "\"";
				if ((retry_after != null) && retry_after.length() > 0) {
					lastError += ", Retry-After: " + retry_after;
				}
			
				return null;
			}			
			// A 401 is answered only when no credentials were sent, and only by the library's own
			// host, so its credentials go to no other host. A second 401 after Basic or Digest
			// falls through to the generic non-200 handling, which stops endless retries.
			if ((i == HttpURLConnection.HTTP_UNAUTHORIZED) && (authmode == AUTH_NONE)
					&& target.getHost().equalsIgnoreCase(new URL(AlReader3GridNet.arrHistory.get(0).parent.main_addres).getHost())) {
				headerField = conn.getHeaderFields();
				conn.disconnect();
		        List<String> list = headerField.get("WWW-Authenticate");
		        if (list == null) 
		        	list = headerField.get("www-authenticate");
		        String auth_string = null;
		        if (list != null) {
		        	StringBuffer sb = new StringBuffer();
		        	sb.setLength(0);
			        for (int j = 0; j < list.size(); j++) {
			            sb.append(list.get(j));
			            sb.append(' ');
			        }
			        auth_string = sb.toString();
		        }
		        
	            if (auth_string != null) {
	                // The challenge must start with the scheme name. For Digest, the 7 chars of
	                // "Digest " are cut off, so "Digest realm=\"x\",nonce=\"y\"" passes on
	                // realm=\"x\",nonce=\"y\" to be parsed into header elements.
	                if (auth_string.indexOf("Basic ") == 0) {
	                    HttpURLConnection next = connect(url, "");
	                    if (next == null)
	                        lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
	                    return next;
	                }
	                if (auth_string.indexOf("Digest ") == 0) {
	                    HttpURLConnection next = connect(url,
	                    		auth_string.substring(7));
	                    if (next == null)
	                    	lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
	                    return next;
	                }
	            }
	            lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
			
				return null;
			}			
			// For 301, 302 and 303, the Location target is fetched by a new connect with no
			// credentials. A redirect without Location falls through to the non-200 handling.
			if ((i == HttpURLConnection.HTTP_MOVED_TEMP) || (i == HttpURLConnection.HTTP_MOVED_PERM)
		            || (i == HttpURLConnection.HTTP_SEE_OTHER)) {
		        String URLlink = conn.getHeaderField("Location");
		        if (URLlink != null) {
		            Log.w("redirect new url", URLlink);
		            conn.disconnect();
		            return connect(URLlink, null);
		        }
		    }
		} catch (SocketTimeoutException e) {
			if (conn != null)
				conn.disconnect();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_timeout);
			return null;
		} catch (IOException e) {
			if (conn != null)
				conn.disconnect();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code);
			return null;
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code);
			return null;
		}
		
		// Reached for any status other than 200 that was not returned above. All headers are
		// logged before the connection is released.
		if (i != HttpURLConnection.HTTP_OK) {
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			    Log.e("OPDSs", "Key : " + entry.getKey() 
			        + " ,Value : " + entry.getValue());
			}
			
			if (conn != null)
				conn.disconnect();
			if (i == 401)
				lastError = AlApp.main_resource.getString(R.string.netlib_error_only_authorized);
			else if (i == 402)
				lastError = AlApp.main_resource.getString(R.string.netlib_error_server_wants_money);
			else
				lastError = AlApp.main_resource.getString(R.string.netlib_error_response_code) + " \"" + Integer.toString(i) + "\"";
			
			return null;
		}
		return conn;
    }

    /**
     * Turns each byte into two hex digits, high nibble first. The mask keeps sign extension out:
     * byte 0xA5 is -91, and (-91 >> 4) & 0xF = 10 gives 'a', while -91 & 0xF = 5 gives '5', so the
     * result is "a5".
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(
                2 * bytes.length);
        int i = 0;
        int j = bytes.length;
        for (;;) {
            if (i < j) {
                sb.append(HEX_LOOKUP.charAt(0xF & bytes[i] >> 4));
                sb.append(HEX_LOOKUP.charAt(0xF & bytes[i] >> 0));
            } else {
                return sb.toString();
            }
            i++;
        }
    }
    
    /**
     * Builds a Digest Authorization header value with MD5 from the parsed challenge. It uses the
     * path and query of connection's URL as uri and always GET as the method. Returns null only if
     * MD5, SHA1PRNG or ISO-8859-1 is unavailable.
     */
    private static String getDigestPassword(HttpURLConnection connection, String user, String password, HeaderElement[] elements) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
        // nc is the counter in hex, left-padded to 8 digits. For example, the 26th call gives
        // "0000001a".
        String nc = Integer.toHexString(++nonce_client_counter);
        while (nc.length() < 8)
            nc = "0" + nc;

        String realm = null;
        String nonce = null;
        String qop = null;
        String opaque = null;
        // 0 - no qop, 1 - auth, 2 - auth-int
        int qopMode = 0;


        for (int j = 0; j < elements.length; j++) {
            HeaderElement element = elements[j];
            String name = element.getName();

            if ("realm".contentEquals(name))
                realm = element.getValue();
            else if ("nonce".contentEquals(name))
                nonce = element.getValue();
            else if ("opaque".contentEquals(name))
                opaque = element.getValue();
            else if ("qop".contentEquals(name)) {
                qop = element.getValue();
                if (qop != null) {
                    // qop "auth", or any list containing "auth,", selects mode 1. For example,
                    // "auth,auth-int" gives 1. Only an exact "auth-int" selects mode 2, and
                    // anything else leaves mode 0.
                    if (!"auth".equalsIgnoreCase(qop) && !qop.contains("auth,")) {
                        if ("auth-int".equalsIgnoreCase(qop))
                            qopMode = 2;
                    }
                    else qopMode = 1;
                }
            }
        }

        byte[] id = new byte[16];
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        random.nextBytes(id);
        // Sixteen random bytes give a 32-char hex client nonce, new for each header.
        String cnonce = bytesToHexString(id);


        String ha1 = null;
        try {
            md.reset();
            // HA1 is the hex MD5 of user:realm:password. A realm missing from the challenge is
            // concatenated as the text "null".
            md.update((user + ":" + realm + ":" + password)
                    .getBytes("ISO-8859-1"));
            ha1 = bytesToHexString(md.digest());
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }

        String ha2 = null;
        try {
            md.reset();
            String a2 = null;
            // Every mode hashes "GET:" plus the path and query only, so no entity body hash is used
            // even for auth-int.
            switch (qopMode) {
                case 0 :
                    a2 = "GET:" + connection.getURL().getFile();
                    break;
                case 1 :
                    a2 = "GET:" + connection.getURL().getFile();
                    break;
                case 2 :
                    a2 = "GET:" + connection.getURL().getFile();
                    break;

            }

            md.update(a2.getBytes("ISO-8859-1"));
            ha2 = bytesToHexString(md.digest());

        }
        catch (UnsupportedEncodingException e) {
            return null;
        }

        String response = null;
        try {
            md.reset();

            String data = null;
            // Mode 0 hashes HA1:nonce:HA2. Modes 1 and 2 also insert nc, cnonce and the qop name
            // between the nonce and HA2.
            switch (qopMode) {
                case 0 :
                    data = ha1 + ":" + nonce + ":" + ha2;
                    break;
                case 1 :
                    data = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + "auth" + ":" + ha2;
                    break;
                case 2 :
                    data = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + "auth-int" + ":" + ha2;
                    break;

            }
            md.update(data.getBytes("ISO-8859-1"));
            response = bytesToHexString(md.digest());
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
        // Quoted fields are closed with ", and the final response field has no trailing comma.
        // cnonce, qop and nc are sent only when qop was used in the hash, because the server needs
        // them to recompute it.
        StringBuilder sb = new StringBuilder(256);
        sb.append("Digest ");
        sb.append("username").append("=\"").append(user)
                .append("\",");

        sb.append("realm").append("=\"").append(realm)
                .append("\",");

        sb.append("nonce").append("=\"").append(nonce)
                .append("\",");

        sb.append("uri").append("=\"")
                .append(connection.getURL().getFile()).append("\",");

        if (qopMode > 0) {
            sb.append("cnonce").append("=\"").append(cnonce)
                    .append("\",");

            // qop is sent back as the single value used in the hash.
            sb.append("qop").append('=').append(qopMode == 2 ? "auth-int" : "auth")
                    .append(",");

            sb.append("nc").append('=').append(nc)
                    .append(",");
        }

        if (opaque != null)
            sb.append("opaque").append("=\"").append(opaque)
                    .append("\",");

        sb.append("response").append("=\"").append(response)
                .append("\"");

        return sb.toString();
    }

	/**
	 * Reads the whole body at lnk into memory. Returns null only when lnk is null, connect fails
	 * or the input stream cannot be opened. A read error just ends the data early.
	 */
	public static byte[] getThumb(String lnk) {
		if (lnk == null) return null;
		
		HttpURLConnection conn = connect(lnk, null);
		
		if (conn == null) return null;
		
		InputStream bufInputStream = null;
		
		try {
			bufInputStream = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
			conn.disconnect();
			return null;
		}
		
	    try {
	    	String ce = conn.getContentEncoding();
	    	
	        if (ce != null && "gzip".equalsIgnoreCase(ce)) {
	        	bufInputStream = new GZIPInputStream(bufInputStream);
	        }
	    } catch (Exception e) {}
		
		ArrayList<ThumbStorage> tmpThub = new ArrayList<ThumbStorage>();
		tmpThub.clear();
		int cou = 0;
		
		do {
			byte[] temp = new byte[1024];
			
			try {
				// A read error is treated as end of stream, so whatever was read so far is still
				// returned.
				cou = bufInputStream.read(temp);
			} catch (IOException e) {
				e.printStackTrace();
				cou = 0;
			}
			if (cou > 0) {
				ThumbStorage t2 = new ThumbStorage();
				t2.sz = cou;
				// Each chunk keeps its own buffer, which is why temp is allocated anew on every
				// pass. A shared buffer would be overwritten by the next read.
				t2.data = temp;
				tmpThub.add(t2);
			}
			
		} while (cou > 0);

		int sz = 0;
		
		for (ThumbStorage s : tmpThub) {
			sz += s.sz;
		}
		
		// The array is one byte longer than the data, and its last byte is set to a fixed value.
		// For example, a 2500-byte body yields 2501 bytes, and an empty body yields a single byte.
		byte[] allThub = new byte[sz + 1];
		
		allThub[sz] = (byte) 0xd9;

		int ss = 0;
		
		for (ThumbStorage s : tmpThub) {
			System.arraycopy(s.data, 0, allThub, ss, s.sz);
			ss += s.sz;
		}
		
		conn.disconnect();
		
	    return allThub;
	}
	
	public static boolean need_wait_lib = true;
	
	/**
	 * Replaces arrLoaded with the entries parsed from the feed at the last history entry's
	 * address. Returns false if that address is null, connect fails or the stream cannot be
	 * opened. Otherwise it returns true, even when parsing fails partway.
	 */
	public static boolean readLib() {
		int events; 
		
		AlReader3GridNet.arrLoaded.clear();
		
      	OneHistoryLibrary _lev = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 1);
      	
		String addLink = null;
		// With more than two history entries, and a previous entry at the same logicalLevel, a
		// "previous page" item pointing at that entry's address is put at the head of arrLoaded
		// before parsing.
		if (AlReader3GridNet.arrHistory.size() > 2) {
			OneHistoryLibrary prev = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 2);
			if (prev.logicalLevel == _lev.logicalLevel) { 
				addLink = prev.parent.main_addres;
			}
		}

		if (_lev.parent.main_addres == null) return false;
		HttpURLConnection conn = connect(_lev.parent.main_addres, null);
		
		if (conn == null) return false;
		
		InputStream bufInputStream = null;
		
		try {
			bufInputStream = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.netlib_error_getdata);
			conn.disconnect();
			return false;
		}
		
	    try {
	    	String ce = conn.getContentEncoding();
	    	
	        if (ce != null && "gzip".equalsIgnoreCase(ce)) {
	        	bufInputStream = new GZIPInputStream(bufInputStream);
	        }
	    } catch (Exception e) {}

	    FileOutputStream fos = null;
	    FileInputStream fis = null;
	    
	    // In debug mode the body is first copied to a numbered file on the SD card, and the parser
	    // then reads that file instead of the network stream.
	    if (debug_mode) {
			try {
				fos = new FileOutputStream("/sdcard/AlReader/1_" + Integer.toString(AlReader3GridNet.arrHistory.size()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

	    	int len = 0;
			
			do {
				byte[] temp = new byte[1024];
				
				try {
					len = bufInputStream.read(temp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (len > 0) {
					try {
						fos.write(temp, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} while (len > 0);
			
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
	    
	    NETXMLReader xr1 = new NETXMLReader(_lev);
		try{

			if (addLink != null) {
		     	
				OneLibraries lroot = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.netlib_prevpage), _lev.parent, null, 
						AlApp.main_resource.getString(R.string.hintnetlib_prevpage), null, null);
		     	
				OneLibraries.AddOPDSLinkSpecial(lroot, addLink, 5);

		     	OneLibraries.verifyLink(lroot);
				AlReader3GridNet.arrLoaded.add(lroot);
			}			
			
		  	// получаем фабрику
			XmlPullParserFactory fabrica = XmlPullParserFactory.newInstance();
			// создаем парсер
			XmlPullParser xpp = fabrica.newPullParser();

			// A null encoding lets the pull parser take the charset from the XML declaration or
			// its default.
			xpp.setInput( debug_mode ? fis : bufInputStream, null);

			events = xpp.getEventType();
	        
			int gettedevents = 0;
			
	        // An XmlPullParserException inside the loop is logged and ends the loop.
	        // START_DOCUMENT is allowed at most 100 times.
	        while (events != XmlPullParser.END_DOCUMENT) { 
	        	try {
	        		if (events == XmlPullParser.START_DOCUMENT) {
	        			gettedevents++;
	        			if (gettedevents > 100)
	        				break;
	        		} else {
	        			switch (events) { 
			            case XmlPullParser.START_TAG:
				            xr1.startTag(xpp);
			                break; 
	
			            case XmlPullParser.END_TAG: 
				            xr1.endTag(xpp);
			                break; 
			            case XmlPullParser.TEXT:
				            xr1.characters(xpp);
			                break;
	        			}
	        		}
	 
	        		events = xpp.next(); 
	        	} catch (XmlPullParserException e) {
	        		e.printStackTrace();
	        		break;
	        	}
	        } 
	        // endDocument runs even when the loop stopped early on the 100 limit or a parser
	        // exception, so the reader can finish with whatever was collected.
	        xr1.endDocument();
            
	    } catch (Exception e) { 
	        e.printStackTrace();
	    }		
		
	    try {
		    bufInputStream.close();
		    if (fis != null)
		    	fis.close();
	    }
	    catch (java.io.IOException e ) {
	    	e.printStackTrace();
	    }
	    
		conn.disconnect();
		return true;
	}
	
}
