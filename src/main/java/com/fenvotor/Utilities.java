/*
 * Static helpers used across the app: they split and pad strings, read asset files and undo a
 * byte-wise key subtraction on them, send HTTP GET or POST requests (direct or through a proxy)
 * and decode the reply as text, percent-encode and decode text, and report network state, input
 * formats, a dialog, remote images, external storage size and device identifiers. Requests pass
 * from the public executeHttpRequest overloads into executeHttpRequestB or executeHttpRequestpoxy,
 * which build a new client for each call, follow 302 replies by recursion and hand the body to
 * readBody. All callers share mutable static state: ut_assets must be set before any asset read,
 * MyUserAgent (set through setMyUserAgrnt) applies to every later request, and GetDecryptData
 * stores the last file size in StreamDataLength.
 */
package com.fenvotor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Utilities {
    public static final String TagName = "Utilities";
    /**
     * Shared by every request sent after it is set. When null, no explicit User-Agent header is
     * added to the request, though the value is still passed to the client parameters.
     */
    public static String MyUserAgent = null;
    /**
     * Sets the size of the readBody buffer and the upper bound on its output stream's initial
     * capacity.
     */
    private static final int MAX_PACKET_LEN = 2048;
    /**
     * Must be assigned before openDataInputStream or GetDecryptData is called. While it is null,
     * open throws inside openDataInputStream, and that method returns null.
     */
    public static AssetManager ut_assets;
    /**
     * This is a final false constant, so none of the trace logging guarded by it runs.
     */
    public static final Boolean TraceMode = false;
    /**
     * Holds the byte count from the most recent GetDecryptData read. It is overwritten on every
     * call that opens the data file.
     */
    private static int StreamDataLength = 0;
    private static final int DATA_READ_LENGTH =1;
    public static int choice_selet = 0;
    public static boolean alert_pass = false;
    private static int[] snsratearrary;
    static class STATUS {
		public static final int WAIT = 0; 
		public static final int OK = 1; 
		public static final int CANCEL = 2; 
		private static int CHOICE_CANCEL_INDEX = 0;
		private static int CHOICE_OK_INDEX = 1;
	}

    /**
     * Splits on each occurrence of token and keeps empty pieces, so "a,,b" gives ["a","","b"] and
     * "a," gives ["a",""]. A string with no token gives a one-element array. Null or empty input
     * gives null, not an empty array.
     */
    public static final String[] stringTokenize(String source, char token) {
        if ((source == null) || (source.length() == 0))
            return null;
        int idx = 0;
        Vector vc = new Vector();
        // idx is where the next piece starts. After the last piece (the text past the final token)
        // is added, idx is set to -1, which ends the loop.
        while (idx != (-1)) {
            int i = source.indexOf(token, idx);
            if (i == (-1)) {
                vc.addElement(source.substring(idx));
                idx = (-1);
            } else {
                vc.addElement(source.substring(idx, i));
                idx = i + 1;
            }
        }
        String[] Result = new String[vc.size()];
        for (int i = 0; i < vc.size(); i++) {
            Result[i] = (String) vc.elementAt(i);
        }
        return Result;
    }

    /**
     * Pads the decimal form of avalue with leading zeros up to alength characters. For example,
     * (7, 3) gives "007". A value already at least alength digits long, such as (1234, 3), comes
     * back unchanged.
     */
    public static String TurnStrNumber(int avalue, int alength) {
        String result = avalue + "";
        if (result.length() < alength) {
            int temp = alength - result.length();
            String srt = "";
            for (int i = 0; i < temp; i++) {
                srt = srt + "0";
            }
            result = srt + result;
            return result;
        }
        return result;
    }

    /**
     * Subtracts the key bytes cyclically from a copy of adata. Byte arithmetic wraps modulo 256,
     * so a data byte of 0x05 minus a key byte of 0x07 gives 0xFE. Neither input array is changed.
     * A null argument throws IllegalArgumentException.
     */
    protected static byte[] decrypt(byte[] akey, byte[] adata) {
        if (akey == null || adata == null)
            throw new IllegalArgumentException();
        int index = 0;
        byte[] result = new byte[adata.length];
        System.arraycopy(adata, 0, result, 0, adata.length);
        // Whole key-length blocks come first; the second loop then handles the tail with the first
        // (length % key length) key bytes. For 10 data bytes and a 4-byte key, that is two full
        // passes plus key[0..1].
        for (int i = 0; i < adata.length / akey.length; i++) {
            for (int j = 0; j < akey.length; j++) {
                result[index++] -= akey[j];
            }
        }
        for (int i = 0; i < adata.length % akey.length; i++)
            result[index++] -= akey[i];
        return result;
    }

    /**
     * Reads the whole afilename asset and decrypts it with the bytes of the akeyname asset. If the
     * key cannot be read or applied, the raw file bytes are returned. If the data file cannot be
     * opened, openDataInputStream yields null, the following available() call throws into the
     * outer catch, and the method returns null.
     */
    protected static byte[] GetDecryptData(String afilename, String akeyname) {
        DataInputStream in = null;
        DataInputStream key_in=null;
        byte[] result = null;
        byte[] data=null;
        int size = 0;
        boolean Dodecrypt=true;
        try {
            in = openDataInputStream(afilename);
            // The buffer is sized from available() and filled by one read call, so the whole asset
            // is assumed to be available at once.
            data = new byte[in.available()];
            // size is the count this single read reported. It is what later gets stored as the
            // stream length.
            size = in.read(data);
            result=new byte[size];
            try{
                key_in = openDataInputStream(akeyname);
                byte[] Key_data = new byte[key_in.available()];
                key_in.read(Key_data);
                // The key file's bytes are used in full, and decrypt applies them across the whole
                // data buffer.
                result = decrypt(Key_data, data);
            } catch (Exception ex) {
                // A missing key asset lands here: openDataInputStream returns null, and calling
                // available() on it throws.
                Dodecrypt = false;
                if (TraceMode) 
                    Log.i("UT-", "Get key error: keyname=" + akeyname
                            + "Exception=" + ex.toString());
            }
            // This runs only when the data file was read, so a failed open leaves the previous
            // StreamDataLength value in place.
            SetStreamDataLength(size);
        } catch (Exception ex) {
        } catch (Throwable ex) {
        }
        if (in != null)
            try {
                in.close();
                key_in.close();
            } catch (Exception ex) {
            }
        // With no usable key, the caller gets the undecrypted file contents rather than null.
        if(!Dodecrypt)
        {
            result=data;
        }
        return result;
    }

    private static int GetStreamDataLength() {
        return StreamDataLength;
    }

    /**
     * Opens the named asset wrapped in a DataInputStream. Despite the throws clause, any failure
     * (missing asset, ut_assets not set) is swallowed and null is returned, so every caller has to
     * check for null.
     */
    public static DataInputStream openDataInputStream(String key)
            throws IOException {
        if (TraceMode)
            Log.i("UT-openDataInputStream", "key=" + key + ":ut_assets="
                    + ut_assets);
        DataInputStream assturent = null;
        try {
            assturent = new DataInputStream(ut_assets.open(key));
        } catch (Exception xx) {
            if (TraceMode)
                Log.i("UT-openDataInputStream", "err=" + xx.toString());
        }
        return assturent;
    }

    private static void SetStreamDataLength(int avalue) {
        StreamDataLength = avalue;
    }

    public static void setMyUserAgrnt(String ua) {
        MyUserAgent = ua;
    }

    /**
     * Sends one request with a new DefaultHttpClient that has 20-second connect and read timeouts
     * and automatic redirects turned off. Mode 0 sends a GET; any other mode sends a POST. A
     * datalength of 0 reads the body up to its Content-Length, and a positive value caps the read
     * at that many bytes. The method returns the body bytes, or null on any exception or on a
     * status other than 200 or 302.
     */
    private static byte[] executeHttpRequestB(String url, int mode, int encode,int datalength) {
        InputStream is = null;
        HttpResponse httpResponse = null;
        int myDataLength=0;
        if (TraceMode)
            Log.i("UT-", "executeHttpRequestB url=" + url);
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); // Set
                                                                          // the
                                                                          // timeout
                                                                          // in
                                                                          // milliseconds
                                                                          // until
                                                                          // a
                                                                          // connection
                                                                          // is
                                                                          // established.
        HttpConnectionParams.setSoTimeout(httpParameters, 20000); // Set the
                                                                  // default
                                                                  // socket
                                                                  // timeout (SO_TIMEOUT)
                                                                  // in
                                                                  // milliseconds
                                                                  // which is the
                                                                  // timeout for
                                                                  // waiting for
                                                                  // data.
        // redirects are followed manually below
        HttpClientParams.setRedirecting(httpParameters, false);
        HttpProtocolParams.setUserAgent(httpParameters, MyUserAgent);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        try {
            if (mode == 0) {
                if (TraceMode)
                    Log.i("UT-", "HttpGet");
                HttpGet httpGet = new HttpGet(url);
                if (MyUserAgent != null)
                    httpGet.setHeader("User-Agent", MyUserAgent);
                if (TraceMode)
                    Log.i("UT-", "MyUserAgent=" + MyUserAgent);
                httpResponse = client.execute(httpGet);
            } else {
                if (TraceMode)
                    Log.i("UT-", "HttpPost =" + url.substring(0, url.indexOf("?")));
                HttpPost httpPost = new HttpPost(url.indexOf("?") < 0 ? url : url.substring(0, url.indexOf("?")));
                if (MyUserAgent != null)
                    httpPost.setHeader("User-Agent", MyUserAgent);
                String[] postValue = url.indexOf("?") < 0 ? new String[0] : stringTokenize(url.substring(
                        url.indexOf("?") + 1, url.length()), '&');
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (int i = 0; i < postValue.length; i++) {
                    // Each pair is split at its first '=', so "a=1=2" gives name "a" and value
                    // "1=2". A pair with no '=' makes substring throw, and the outer catch turns
                    // that into a null result.
                    params.add(new BasicNameValuePair(postValue[i].substring(0,
                            postValue[i].indexOf("=")), postValue[i].substring(
                            postValue[i].indexOf("=") + 1,
                            postValue[i].length())));
                }
                // The pairs are sent as an application/x-www-form-urlencoded body in UTF-8, and
                // the entity does the encoding.
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                httpResponse = client.execute(httpPost);
            }
            int rc = httpResponse.getStatusLine().getStatusCode();
            // If datalength is 0 and the server sends no Content-Length, getContentLength reports
            // -1. readBody then throws, and the request returns null.
            if(datalength==0)
            {
                myDataLength= (int) httpResponse.getEntity().getContentLength();
            }
            else
                myDataLength=datalength;
            if (TraceMode)
                Log.i("UT-", "-->rc=" + rc);
            if (TraceMode)
                Log.i("UT-", "-->myDataLength=" + myDataLength);
            // Only 200 and 302 go on. Any other code, including other redirect codes, throws into
            // the catch and ends with null.
            if (rc != HttpURLConnection.HTTP_OK
                    && rc != HttpURLConnection.HTTP_MOVED_TEMP)
                throw new IOException("HTTP response code: " + rc);
            // Only 302 is followed, with the same datalength. Each further 302 recurses again.
            if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
                // The redirect target is taken from the first Location header. If that header is
                // missing, header is null, the next call throws, and the result is null.
                Header header = httpResponse.getFirstHeader("location");
                String reallyurl = header.getValue();
                if (TraceMode)
                    Log.i("UT-", "location url=" + reallyurl);
                // The recursive call builds and shuts down its own client. This call's finally
                // block still runs after it returns and closes this call's client.
                return executeHttpRequestB(reallyurl, mode, encode, datalength);
            }
            is = httpResponse.getEntity().getContent();
            // Reads at most myDataLength bytes. If the stream ends first, the shorter result is
            // returned without an error.
            byte[] temp = readBody(is, myDataLength);
            int length = temp.length;
            if (TraceMode)
                Log.i("UT-", "length=" + length);
            return temp;
        } catch (Exception ex) {
            if (TraceMode)
                Log.i("UT-", "ex=" + ex.toString());
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception ex) {
                }
            // Each call builds its own client, so its connection manager is always shut down.
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        // Reached only through the catch block, so any failure ends in null rather than an
        // exception.
        return null;
    }

    /**
     * Reads until limit bytes have arrived or the stream ends. For a limit of 5000, the reads ask
     * for 2048, 2048 and then 904 bytes. A limit of 0 returns an empty array without reading. A
     * negative limit, such as a missing Content-Length, throws IOException.
     */
    private static byte[] readBody(InputStream is, int limit) throws IOException {
        if (limit < 0)
            throw new IOException("Invalid content length: " + limit);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, MAX_PACKET_LEN));
        byte[] buf = new byte[MAX_PACKET_LEN];
        int total = 0;
        int length;
        while (total < limit
                && (length = is.read(buf, 0, Math.min(buf.length, limit - total))) > 0) {
            out.write(buf, 0, length);
            total += length;
        }
        return out.toByteArray();
    }

    private static byte[] executeHttpRequestB(String url, int mode, int encode) {
        return executeHttpRequestB(url, mode, encode,0);
    }

    /**
     * Works like executeHttpRequestB, with the same timeouts, GET/POST split, status checks, 302
     * recursion and readBody limit, but sends every request through the given host and port as the
     * default proxy.
     */
    private static byte[] executeHttpRequestpoxy(String url, String protocol,
            String host, int port, int mode, int encode,int datalength) {
        InputStream is = null;
        HttpResponse httpResponse = null;
        int myDataLength=0;
        if (TraceMode)
            Log.i("UT-", "executeHttpRequestB url=" + url);
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000); // Set
                                                                          // the
                                                                          // timeout
                                                                          // in
                                                                          // milliseconds
                                                                          // until
                                                                          // a
                                                                          // connection
                                                                          // is
                                                                          // established.
        HttpConnectionParams.setSoTimeout(httpParameters, 20000); // Set the
                                                                  // default
                                                                  // socket
                                                                  // timeout
                                                                  // (SO_TIMEOUT)
                                                                  // in
                                                                  // milliseconds
                                                                  // which is
                                                                  // the timeout
                                                                  // for
                                                                  // waiting for
                                                                  // data.
        // redirects are followed manually below
        HttpClientParams.setRedirecting(httpParameters, false);
        HttpProtocolParams.setUserAgent(httpParameters, MyUserAgent);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        // Built from only a host and port, so the proxy is reached with the default http scheme.
        HttpHost proxy = new HttpHost(host, port);
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        try {
            if (mode == 0) {
                if (TraceMode)
                    Log.i("UT-", "HttpGet");
                HttpGet httpGet = new HttpGet(url);
                if (MyUserAgent != null)
                    httpGet.setHeader("User-Agent", MyUserAgent);
                if (TraceMode)
                    Log.i("UT-", "MyUserAgent=" + MyUserAgent);
                httpResponse = client.execute(httpGet);
            } else {
                if (TraceMode)
                    Log.i("UT-", "HttpPost =" + url.substring(0, url.indexOf("?")));
                HttpPost httpPost = new HttpPost(url.indexOf("?") < 0 ? url : url.substring(0, url.indexOf("?")));
                if (MyUserAgent != null)
                    httpPost.setHeader("User-Agent", MyUserAgent);
                String[] postValue = url.indexOf("?") < 0 ? new String[0] : stringTokenize(url.substring(
                        url.indexOf("?") + 1, url.length()), '&');
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (int i = 0; i < postValue.length; i++) {
                    params.add(new BasicNameValuePair(postValue[i].substring(0,
                            postValue[i].indexOf("=")), postValue[i].substring(
                            postValue[i].indexOf("=") + 1,
                            postValue[i].length())));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                httpResponse = client.execute(httpPost);
            }
            int rc = httpResponse.getStatusLine().getStatusCode();
            if(datalength==0)
            {
                myDataLength= (int) httpResponse.getEntity().getContentLength();
            }
            else
                myDataLength=datalength;
            if (TraceMode)
                Log.i("UT-", "-->rc=" + rc);
            if (TraceMode)
                Log.i("UT-", "-->myDataLength=" + myDataLength);
            if (rc != HttpURLConnection.HTTP_OK
                    && rc != HttpURLConnection.HTTP_MOVED_TEMP)
                throw new IOException("HTTP response code: " + rc);
            if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
                Header header = httpResponse.getFirstHeader("location");
                String reallyurl = header.getValue();
                if (TraceMode)
                    Log.i("UT-", "location url=" + reallyurl);
                // The redirected request goes through the same proxy, with the same datalength.
                return executeHttpRequestpoxy(reallyurl, protocol, host, port, mode, encode, datalength);
            }
            is = httpResponse.getEntity().getContent();
            byte[] temp = readBody(is, myDataLength);
            int length = temp.length;
            if (TraceMode)
                Log.i("UT-", "length=" + length);
            return temp;
        } catch (Exception ex) {
            if (TraceMode)
                Log.i("UT-", "ex=" + ex.toString());
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception ex) {
                }
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Public entry for a proxied request that reads up to the reply's Content-Length, with
     * datalength 0.
     */
    public static byte[] executeHttpRequestpoxy(String url, String protocol,
            String host, int port, int mode, int encode) {
        return executeHttpRequestpoxy(url, protocol, host, port, mode, encode,0);
    }

    /**
     * Performs the http request with HttpClient
     * 
     * @param - mode 0 : Get request , otherwise post request
     * @return
     */
    // encode=0: default charset ,1: UTF-8 ,2: Big5 ,3: ISO8859_1
    public static String executeHttpRequest(String url, int mode, int encode) {
        // A null host makes the dispatcher below choose the direct executeHttpRequestB path.
        return executeHttpRequest(url, null, null, 0, mode, encode,0);
    }

    public static String executeHttpRequest(String url, int mode, int encode , int datalength) {
        return executeHttpRequest(url, null, null, 0, mode, encode,datalength);
    }
    public static String executeHttpRequest(String url, String protocol,
            String host, int port, int mode, int encode) {
        return executeHttpRequest(url, protocol, host, port, mode, encode,0);
    }

    /**
     * Sends the request through the proxy method when host is non-null and directly otherwise,
     * then decodes the bytes using encode. It returns null when the request failed or the body was
     * empty, so callers cannot tell those two cases apart. It returns the string "-1" when
     * decoding throws, for example on an unsupported charset name.
     */
    public static String executeHttpRequest(String url, String protocol,
            String host, int port, int mode, int encode,int datalength) {
        String result = null;
        byte[] data = null;
        int length = 0;
        if (host != null) {
            data = executeHttpRequestpoxy(url, protocol, host, port, mode,
                    encode,datalength);
        } else {
             data = executeHttpRequestB(url, mode, encode,datalength);
        }
        try {
            if (data != null) {
            length = data.length;
            // An empty body is reported as null, the same value a failed request gives.
            if (length == 0) {
                return null;
            }
            switch (encode) {
            case 0:
                // Uses the platform default charset.
                result = new String(data, 0, length);
                break;
            case 1:
                result = new String(data, 0, length, "UTF-8");
                break;
            case 2:
                result = new String(data, 0, length, "BIG5");
                break;
            case 3:
                result = new String(data, 0, length, "ISO8859_1");
                break;
            default:
                // Any other encode value looks up the charset name in a system property. If that
                // property is unset, the null name makes the String constructor throw, and the
                // result becomes "-1".
                result = new String(data, 0, length,
                        System
                                .getProperty("microedition.encoding"));
            }
            if (TraceMode)
                Log.i("UT-", "-->result=" + result);
            }
        } catch (Exception ex) {
            Log.i("UT-", "executeHttpRequest Exception->" + ex.toString());
            result = "-1";
        }
        return result;
    }

    private static String URLencode(String s) {
        StringBuffer result = new StringBuffer();
        char ch;
        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            if (('0' <= ch && ch <= '9') || ('a' <= ch && ch <= 'z')
                    || ('A' <= ch && ch <= 'Z') || ch == '.' || ch == '-'
                    || ch == '*' || ch == '_')
                result.append(ch);
            else if (ch == ' ')
                result.append('+');
            else {
                int b = ch = (char) ((char) (ch << 8) >>> 8);
                result.append('%');
                if (b < 16)
                    result.append('0');
                result.append(Integer.toHexString(b).toUpperCase());
            }
        }
        return result.toString();
    }

    /**
     * writeUTF prefixes a two-byte big-endian length and uses Java's modified UTF-8. "ab" gives 00
     * 02 61 62, not plain UTF-8 bytes. A string whose encoding exceeds 65535 bytes gives null.
     */
    public static byte[] getUTF8Bytes(String s) {
        byte[] bs;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(s);
            bs = baos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            bs = null;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException ex) {
            }
        }
        return bs;
    }

    /**
     * Turns each UTF-16 unit into a URL-encoded numeric character reference, "&#" + decimal code +
     * ";", written as "%26%23", the number and "%3B". For example, "A" becomes "%26%2365%3B".
     * Nothing passes through unchanged, and a surrogate pair becomes two references.
     */
    public static String doUNCode(String s) {
        StringBuffer stringbuffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            int j = s.charAt(i);
            stringbuffer.append("%26%23");
            stringbuffer.append(String.valueOf(j));
            stringbuffer.append("%3B");
        }
        return stringbuffer.toString();
    }

    /**
     * Letters, digits, space and ".-*_" pass through, with space turned into '+'. Every other char
     * is converted to bytes in enc, and each byte is written as %XX in uppercase hex. With UTF-8,
     * "é" gives the bytes C3 A9, so "%C3%A9". An unsupported enc falls back to the platform
     * default charset.
     */
    public static String dojaURLEncode(String s, String enc) {
        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (dontNeedEncoding(c)) {
                if (c == ' ') {
                    c = '+';
                }
                result.append((char) c);
            } else {
                byte[] bytes;
                try {
                    // Each char is encoded by itself as a one-character string, so the bytes come
                    // from a single UTF-16 unit at a time.
                    bytes = new String(s.substring(i, i + 1)).getBytes(enc);
                } catch (Exception ex) {
                    bytes = new String(s.substring(i, i + 1)).getBytes();
                }
                for (int j = 0; j < bytes.length; j++) {
                    result.append('%');
                    // Shift binds tighter than &, so this is the high nibble of the byte, with
                    // sign-extended bits masked off. Adding 48 maps 0-9 to '0'-'9', and adding 55
                    // maps 10-15 to 'A'-'F'. For 0xC3 that gives 'C' and then '3'.
                    int ch = 0xf & bytes[j] >> 4;
                    char ch2;
                    if (ch < 10) {
                        ch2 = (char) (48 + ch);
                    } else {
                        ch2 = (char) (55 + ch);
                    }
                    result.append(ch2);
                    ch = bytes[j] & 0xf;
                    if (ch < 10) {
                        ch2 = (char) (48 + ch);
                    } else {
                        ch2 = (char) (55 + ch);
                    }
                    result.append(ch2);
                }
            }
        }
        return result.toString();
    }

    /**
     * Space counts as safe here only because dojaURLEncode then writes it as '+'.
     */
    static boolean dontNeedEncoding(int c) {
        return (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
                || ((c >= '0') && (c <= '9')) || (c == ' ') || (c == '-')
                || (c == '_') || (c == '.') || (c == '*'));
    }

    /**
     * Reverses form encoding: '+' becomes a space, %XX becomes one byte, and printable ASCII is
     * copied as is. The collected bytes are then decoded with enc. For example, "a%C3%A9+b" with
     * UTF-8 gives "aé b". An unsupported enc throws UnsupportedEncodingException, an IOException,
     * and the bytes are decoded with the platform default instead.
     */
    public static String dojaURLDecode(String s, String enc) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '+':
                bytearrayoutputstream.write(' ');
                break;
            case '%':
                try {
                    // The two characters after '%' are parsed as hex. Non-hex digits become
                    // IllegalArgumentException. If fewer than two characters follow, substring
                    // throws StringIndexOutOfBoundsException, which is not caught here.
                    bytearrayoutputstream.write(Integer.parseInt(s.substring(
                            i + 1, i + 3), 16));
                } catch (NumberFormatException numberformatexception) {
                    throw new IllegalArgumentException(
                            "String is not x-www-form-urlencoded");
                }
                // Skips the two hex digits just used, and the loop's own increment moves past
                // them.
                i += 2;
                break;
            default:
                // Only printable ASCII from space to '~' may appear unencoded. Control characters
                // and non-ASCII text are rejected.
                if (c < ' ' || c > '~')
                    throw new IllegalArgumentException(
                            "String is not x-www-form-urlencoded");
                bytearrayoutputstream.write(c);
                break;
            }
        }
        String result;
        try {
            result = new String(bytearrayoutputstream.toByteArray(), enc);
        } catch (IOException e) {
            result = new String(bytearrayoutputstream.toByteArray());
        }
        return result;
    }
    
    /**
     * True only when there is an active network that is connected, reported available and not a
     * failover network. With no active network it returns false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo network_info = connec.getActiveNetworkInfo();
        
        return (network_info != null && network_info.isConnected() && network_info.isAvailable() && !network_info.isFailover() );
    }
    
    public static boolean isEmailValid(String email) {
        String expression = ".+@.+\\.[a-z]+";
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(email);
        return m.matches();
    }
    
    /**
     * Accepts exactly ten digits grouped 3-3-4, with an optional '-' or space between groups and
     * optional parentheses around the first group. "(555) 123-4567" and "5551234567" pass, but
     * "555.123.4567" fails. Each parenthesis is optional by itself, so "(5551234567" also passes.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }
    
    /**
     * Shows a titled message box with one positive button. Pressing it cancels, and so closes, the
     * dialog. Nothing is returned to the caller.
     */
    public static void popUpDialog(Context context, String title, String msg){
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton("確定", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }}).show();
    }
    
    /**
     * Downloads and decodes an image, trying up to three times while decoding returns null, and
     * stopping at the first bitmap. The catches sit outside the loop, so the first exception ends
     * all attempts. The result is null after three null decodes or any exception.
     */
    public static Bitmap getImageUrl(String url) {
        if(TraceMode)
            Log.w("Utils","getImageUrl:"+url);
      
      Bitmap bitmap = null;
      InputStream in = null;  
      Boolean failed=true;
      int try_time=0;
      try {
              while(failed && try_time<3) {
                URL imageURL = new URL(url);           
                in = imageURL.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                if(bitmap!=null){
                    failed=false;
                }else{
                    failed=true;
                }
                in.close();
                // Counts attempts, whether or not they succeed. Together with failed, it decides
                // whether the loop runs again.
                try_time=try_time+1;
                
              } 
      } catch (MalformedURLException e) {
          if(TraceMode)
            Log.d("Utilities", " UT-getURLBitmap MalformedURLException->" +e.toString());
      } catch (IOException e) {
          if(TraceMode)
            Log.d("Utilities", " UT-getURLBitmap IOException->" +e.toString());
      } catch (Exception e){
          if(TraceMode)
            Log.d("Utilities", " UT-getURLBitmap Exception->" +e.toString());
      }
      
      return bitmap;
    }
    
    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or absent storage returns false.
     */
    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Returns free external storage in KB, through humanReadableSize. If storage is not mounted,
     * it returns 0.
     */
    public static float availableSpaceInSD() {
        float availsize = 0;
        if (Utilities.isSdPresent()) {
            String path = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(path);
            int availableBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();
            availsize = humanReadableSize(availableBlocks, blockSize);
        }
        return availsize;
    }

    /**
     * Returns total external storage in KB. If storage is not mounted, it returns 0.
     */
    public static float totalSpaceInSD() {
        float totalsize = 0;
        if (Utilities.isSdPresent()) {
            String path = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(path);
            int totalBlocks = stat.getBlockCount();
            int blockSize = stat.getBlockSize();
            totalsize = humanReadableSize(totalBlocks, blockSize);
        }
        return totalsize;
    }

    /**
     * Converts a block count to KB with integer division. For blockSize 4096, blockSizeKB is 4 and
     * the result is blocks × 4. For blockSize 512, blockSizeKB is 0, so the else branch gives 1024
     * / 512 = 2 and the result is blocks / 2.
     */
    private static float humanReadableSize(int blocks, int blockSize) {
        float size = 0;
        float blockSizeKB = blockSize / 1024;
        if (blockSizeKB > 0) {
            size = blocks * blockSizeKB;
        } else {
            float invBlockSizeKB = (1024 / blockSize);
            size = blocks / invBlockSizeKB;
        }
        return size;
    }
    
    // get device ID
    public static String getDeviceID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the telephony device identifier, which needs the READ_PHONE_STATE permission.
        return tm.getDeviceId();
    }
    
    // get android id
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    
    // get uuid
    public static String getUUID(Context context) {
        // Builds a name-based UUID (MD5, version 3) from the ANDROID_ID text, so the same
        // ANDROID_ID always gives the same UUID string. If the charset name were rejected, the
        // stack trace would be printed and null returned.
        String mAndroidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
        String mUUID = null;
        
        try {
            UUID uuid = UUID.nameUUIDFromBytes(mAndroidID.getBytes("utf8"));
            mUUID = uuid.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mUUID;
    }

    // get SDK version
    public static int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getGoogleAccount(Context context) 
    {
        String gaccount = "";
        
        // Only accounts of type "com.google" are listed. The first one's name is returned, or an
        // empty string when there are none.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            gaccount = accounts[0].name;
        }
        
        return gaccount;
    }

}
