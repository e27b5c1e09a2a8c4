/*
 * Wraps HttpURLConnection so callers can send form-encoded GET or POST requests, download a
 * response into a file, upload a file as multipart form data, and build image addresses on two
 * fixed servers. Requests go through the public processResponseFromServer, which picks the plain
 * or the TLS method by the address prefix. Each of those opens the connection, sends any
 * PostParams, and hands the response stream to an InputStreamProcess callback before closing it.
 * One static HttpCookie is shared by every call: it is sent when asked for and replaced from the
 * first Set-Cookie header of a successful response. When NetworkState.networkState is OFFLINE, the
 * two request methods return at once without connecting, and in debug builds response bodies are
 * copied to a WebAPI folder and read back from there.
 */
package com.calvovo.common.net;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 网络连接协助类
 */
public class NetworkConnection {
    /**
     * Log tag for messages from this class; the download callback logs under its own tag instead.
     */
    private final static String TAG = "DS_NetConnect";
    /**
     * Base used by cdn when no size is asked for; folder and name are appended with no separator
     * added, so any slashes must already be in folder.
     */
    public final static String CDN_SERVER_URL = "http://papers.example";
    /**
     * Base used by cdn when size is above zero; folder, name and a size suffix are appended
     * directly to the end of this text.
     */
    public final static String RMT_SERVER_URL = "http://rmt.example/thumbnailHandler.ashx?aspxerrorpath=";

    /**
     * Sets the process-wide http.keepAlive property to false, so later HttpURLConnection requests
     * do not reuse persistent connections, and drops any stored cookie.
     */
    public static void prepare() {
        System.setProperty("http.keepAlive", "false");
        resetCookie();
    }

    /**
     * The single cookie shared by all requests in the process; null means no Cookie header is
     * sent. saveCookie replaces it and resetCookie clears it.
     */
    private static HttpCookie savedCookie;

    /**
     * 保存联机cookie
     *
     * @param conn URLConnection
     */
    private static void saveCookie(@NonNull URLConnection conn) {
        // Only the first Set-Cookie header is used, and only the first cookie parsed from it is
        // kept.
        List<String> setCookie = conn.getHeaderFields().get("Set-Cookie");
        // With no Set-Cookie header the earlier cookie stays in place rather than being cleared.
        if (setCookie != null && !setCookie.isEmpty()) {
            savedCookie = HttpCookie.parse(setCookie.get(0)).get(0);
        }

        if (DebugUtils.isDebugMode)
            Log.v(TAG, "Save cookie: " + ((savedCookie != null) ? savedCookie.toString() : "no cookie"));
    }

    /**
     * 设置联机cookie
     *
     * @param conn URLConnection
     */
    private static void setCookie(@NonNull URLConnection conn) {
        if (DebugUtils.isDebugMode)
            Log.v(TAG, "Set cookie: " + ((savedCookie != null) ? savedCookie.toString() : "no cookie"));

        // Callers already check for null before calling, so this guard only matters for a direct
        // call; the cookie goes out in its toString form.
        if (savedCookie != null) {
            conn.setRequestProperty("Cookie", savedCookie.toString());
        }
    }

    public static void resetCookie() {
        // After this, requests with sendCookie set go out without a Cookie header until a
        // successful response saves a new one.
        savedCookie = null;
        if (DebugUtils.isDebugMode)
            Log.i(TAG, "Cookie removed");
    }

    /**
     * 取得图片或影音档案网址
     *
     * @param folder 图片或影音档案相对服务器路径
     * @param name   图片或影音档案名称
     * @return 完整图片或影音档案网址
     */
    @CheckResult
    public static String cdn(@NonNull String folder, @NonNull String name) {
        // Delegates with size 0, which selects CDN_SERVER_URL and adds no size suffix.
        return cdn(folder, name, 0);
    }

    /**
     * 取得图片或影音档案网址
     *
     * @param folder 图片或影音档案相对服务器路径
     * @param name   图片或影音档案名称
     * @param size   指定大小，0则不指定。
     * @return 完整图片或影音档案网址
     */
    @CheckResult
    public static String cdn(@NonNull String folder, @NonNull String name, int size) {
        // 去除图片档案尾部格式名称
        name = name.replaceAll("(\\.[Jj][Pp][Gg]|\\.[Pp][Nn][Gg])$", "");
        // For cdn("pics/", "cat.PNG", 200) the extension is stripped to "cat" and the result is
        // RMT_SERVER_URL + "pics/cat_M200.jpg"; with size 0 it is CDN_SERVER_URL + "pics/cat.jpg".
        StringBuilder url = new StringBuilder();
        // Any positive size switches the base address; zero or a negative size keeps
        // CDN_SERVER_URL and adds no suffix.
        url.append((size > 0) ? RMT_SERVER_URL : CDN_SERVER_URL);
        url.append(folder);
        url.append(name);
        if (size > 0) {
            url.append("_M").append(size);
        }
        // Every address ends in .jpg. Only a trailing .jpg or .png in any letter case is stripped
        // first, so "cat.jpeg" becomes "cat.jpeg.jpg".
        url.append(".jpg");

        return url.toString();
    }

    /**
     * 连接伺服器显示摘要.
     *
     * @param url      连接位址
     * @param postData 要回报的资料
     * @param format   字串编码格式(service端的格式)
     * @return HTTP回应码.
     */
    public static int processResponseFromServer(@NonNull String url, @Nullable PostParams postData, @Nullable String format, @Nullable InputStreamProcess<?> process) {
        // Delegates with sendCookie false, so the stored cookie is neither sent nor updated.
        return processResponseFromServer(url, postData, format, process, false);
    }

    /**
     * 连接伺服器显示摘要.
     *
     * @param url      连接位址
     * @param postData 要回报的资料
     * @param format   字串编码格式(service端的格式)
     * @return HTTP回应码.
     */
    public static int processResponseFromServer(@NonNull String url, @Nullable PostParams postData, @Nullable String format, @Nullable InputStreamProcess<?> process, boolean sendCookie) {
        // Stays 0 only when an UnknownHostException or a SocketTimeoutException is caught.
        int responseCode = 0;
        // UnknownHostException and SocketTimeoutException are subclasses of IOException, so their
        // catch clauses must stay ahead of the multi-catch. Those two leave the result at 0, while
        // every other I/O or TLS failure returns ERROR. Callers therefore see 0, ERROR, OFFLINE or a
        // real HTTP status.
        try {
            if (url.startsWith("https"))
                responseCode = processResponseFromServerSecure(url, postData, format, process, sendCookie, false);
            else
                responseCode = processResponseFromServer(url, postData, format, process, sendCookie, false);
            // Error statuses are only logged; the code is still returned, and the callback was not
            // run for them.
            if (responseCode >= 400) {
                Log.w(TAG, "HTTP response has error: " + responseCode + " (" + url + ")");
            }
        } catch (UnknownHostException e) {
            Log.w(TAG, "UnknownHostException");
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "SocketTimeoutException");
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
            // An unknown format name makes Charset.forName throw an unchecked exception, which is
            // not in this list and so reaches the caller.
            e.printStackTrace();
            responseCode = NetworkState.ERROR; // 连线失败
        }
        return responseCode;
    }

    // Customized CONNECTION & SOCKET TIMEOUT 20s & 30s
    protected static int processResponseFromServer(@NonNull String url, @Nullable PostParams postData, @Nullable String format, @Nullable InputStreamProcess<?> process, boolean sendCookie, boolean forceNotSaveOutput) throws IOException {
        // When NetworkState.networkState equals OFFLINE, that same value is returned and no
        // connection is opened, so the callback never runs.
        if (NetworkState.networkState == NetworkState.OFFLINE) {
            Log.w(TAG, "Network not available...");
            return NetworkState.OFFLINE;
        }

        int httpCode;
        // A null format means UTF-8. The same charset is named in the content type, encodes the
        // POST body and is passed to the callback by name.
        Charset charset = ( format != null ) ? Charset.forName(format) : Charset.forName("UTF-8");

        if (DebugUtils.isDebugMode) {
            if (postData != null)
                Log.v(TAG, url + "?" + postData.toString());
            else
                Log.v(TAG, url);
        }

        // For an http or https address this is an HttpURLConnection, which the casts below rely
        // on; the socket does not open until the output stream or the response code is first asked
        // for.
        URLConnection conn = new URL(url).openConnection();
        // The form content type is declared even for GET requests, which send no body.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset.name());
        // The cookie goes out only when the caller asked for it and one has been saved.
        if (sendCookie && savedCookie != null)
            setCookie(conn);
        // Both timeouts are in milliseconds; hitting either throws SocketTimeoutException, which
        // the public wrapper turns into a result of 0.
        conn.setConnectTimeout(NetworkConnection.CONNECTION_TIMEOUT); // 服务器连接超时
        conn.setReadTimeout(NetworkConnection.SOCKET_TIMEOUT); // 服务器传输数据超时
        conn.setDoInput(true);
        // Caching is off, so each call reaches the server.
        conn.setUseCaches(false);

        // The method must be set before getOutputStream, because that call connects and
        // HttpURLConnection refuses a method change once connected. writeParams also closes the
        // stream, which ends the body before the response is read.
        if (postData != null) {
            conn.setDoOutput(true);
            ((HttpURLConnection) conn).setRequestMethod("POST");
            postData.writeParams(conn.getOutputStream(), charset);
        } else {
            // Without parameters the request is a GET with no body.
            conn.setDoOutput(false);
            ((HttpURLConnection) conn).setRequestMethod("GET");
        }

        // This call sends the request if it has not gone yet and waits for the status line; this
        // status is what the method returns, whatever the callback does.
        httpCode = ((HttpURLConnection) conn).getResponseCode();
        // Only statuses below 400 read the body, since getInputStream throws for 400 and above; in
        // that case the connection is just closed and the status returned.
        if (httpCode < 400) {
            InputStream inputStream = conn.getInputStream();
            if (DebugUtils.isDebugMode && !forceNotSaveOutput && inputStream != null) {
                Context context = CommonUtils.context();
                if (context != null) {
                    File outputFileDir = context.getExternalFilesDir("WebAPI");
                    // If the folder is missing, nothing is saved and the callback reads the
                    // network stream itself.
                    if (outputFileDir != null && outputFileDir.exists()) {
                        String[] parts = url.split("/");
                        String fileName = parts[parts.length - 1];
                        String outputFileName = outputFileDir.getAbsolutePath() + File.separator + fileName + ".xml";
                        IOUtils.saveInputStreamToFile(inputStream, outputFileName);
                        inputStream.close();
                        inputStream = null;
                        File inputFile = new File(outputFileName);
                        // If the file is not found after saving, the stream stays null and the
                        // callback receives null.
                        if (inputFile.exists())
                            inputStream = new FileInputStream(inputFile);
                    }
                }
            }

            // The cookie is read from the headers only after a status below 400, so a failed
            // request keeps the earlier cookie.
            if (sendCookie)
                saveCookie(conn);

            // The callback's boolean does not change the outcome here: both branches close the
            // stream and disconnect, and the status is returned either way. Callers that need the
            // callback's answer must record it themselves, as downloadFile does through
            // ForResultObject.
            if (process == null || process.process(inputStream, charset.name())) {
                if (inputStream != null) {
                    inputStream.close();
                }
                ((HttpURLConnection) conn).disconnect();
            } else {
                if (inputStream != null) {
                    inputStream.close();
                }
                ((HttpURLConnection) conn).disconnect();
            }
        } else {
            ((HttpURLConnection) conn).disconnect();
        }

        return httpCode;
    }

    // Customized CONNECTION & SOCKET TIMEOUT 20s & 30s
    protected static int processResponseFromServerSecure(@NonNull String url, @Nullable PostParams postData, @Nullable String format, @Nullable InputStreamProcess<?> process, boolean sendCookie, boolean forceNotSaveOutput) throws IOException,
            CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Same offline short-circuit as the plain method, taken before any TLS setup.
        if (NetworkState.networkState == NetworkState.OFFLINE) {
            Log.w(TAG, "Network not available...");
            return NetworkState.OFFLINE;
        }

        int httpCode;
        Charset charset = ( format != null ) ? Charset.forName(format) : Charset.forName("UTF-8");

        if (DebugUtils.isDebugMode) {
            if (postData != null)
                Log.v(TAG, url + "?" + postData.toString());
            else
                Log.v(TAG, url);
        }

        // The connection is cast to HttpsURLConnection, so this method only works for https
        // addresses; the public wrapper sends it only those starting with "https". The socket
        // factory is set before anything can connect.
        URLConnection conn = new URL(url).openConnection();
        ((HttpsURLConnection) conn).setSSLSocketFactory(TrustMaster.getSocketFactory());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset.name());
        if (sendCookie && savedCookie != null)
            setCookie(conn);
        conn.setConnectTimeout(NetworkConnection.CONNECTION_TIMEOUT); // 服务器连接超时
        conn.setReadTimeout(NetworkConnection.SOCKET_TIMEOUT); // 服务器传输数据超时
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // The platform default verifier is captured once, before this connection gets its own. The
        // wrapper below rejects a null hostname without calling it, delegates every other check to
        // it, and logs a successful match in debug builds.
        final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                boolean verified = hostname != null && defaultHostnameVerifier.verify(hostname, session);
                if (DebugUtils.isDebugMode && verified)
                    Log.v(TAG, "Host name verified: " + hostname + " (" + session.toString() + ")");
                return verified;
            }
        });

        // Same ordering rule as the plain method: the method is set before getOutputStream
        // connects.
        if (postData != null) {
            conn.setDoOutput(true);
            ((HttpsURLConnection) conn).setRequestMethod("POST");
            postData.writeParams(conn.getOutputStream(), charset);
        } else {
            conn.setDoOutput(false);
            ((HttpsURLConnection) conn).setRequestMethod("GET");
        }

        // From here on, the status handling, debug copy, cookie saving and cleanup match the plain
        // method step for step.
        httpCode = ((HttpsURLConnection) conn).getResponseCode();
        if (httpCode < 400) {
            InputStream inputStream = conn.getInputStream();
            if (DebugUtils.isDebugMode && !forceNotSaveOutput && inputStream != null) {
                Context context = CommonUtils.context();
                if (context != null) {
                    File outputFileDir = context.getExternalFilesDir("WebAPI");
                    if (outputFileDir != null && outputFileDir.exists()) {
                        String[] parts = url.split("/");
                        String fileName = parts[parts.length - 1];
                        String outputFileName = outputFileDir.getAbsolutePath() + File.separator + fileName + ".xml";
                        IOUtils.saveInputStreamToFile(inputStream, outputFileName);
                        inputStream.close();
                        inputStream = null;
                        File inputFile = new File(outputFileName);
                        if (inputFile.exists())
                            inputStream = new FileInputStream(inputFile);
                    }
                }
            }

            if (sendCookie)
                saveCookie(conn);

            // As in the plain method, the stream is closed and the connection dropped whatever the
            // callback returns.
            if (process == null || process.process(inputStream, charset.name())) {
                if (inputStream != null) {
                    inputStream.close();
                }
                ((HttpsURLConnection) conn).disconnect();
            } else {
                if (inputStream != null) {
                    inputStream.close();
                }
                ((HttpsURLConnection) conn).disconnect();
            }
        } else {
            ((HttpsURLConnection) conn).disconnect();
        }

        return httpCode;
    }

    // =====================
    // For Download
    // =====================

    /**
     * Download file.
     *
     * @param downloadURL       Download target addresses.
     * @param saveFileFullPath  Saving path.
     * @return The result to download file.
     */
    public static boolean downloadFile(@NonNull String downloadURL, @NonNull String saveFileFullPath) {
        // GET with no parameters and no progress reporting.
        return downloadFile(downloadURL, null, null, saveFileFullPath, null);
    }

    /**
     * Download file.
     *
     * @param downloadURL       Download target addresses.
     * @param saveFileFullPath  Saving path.
     * @return The result to download file.
     */
    public static boolean downloadFile(@NonNull String downloadURL, @NonNull String saveFileFullPath, IOUtils.IOProgress progress) {
        // GET whose progress listener is passed on to IOUtils.saveInputStreamToFile.
        return downloadFile(downloadURL, null, null, saveFileFullPath, progress);
    }

    /**
     * Download file.
     *
     * @param downloadURL       Download target addresses.
     * @param params            Posting data.
     * @param charset           String encoding format.
     * @param saveFileFullPath  Saving path.
     * @return The result to download file.
     */
    public static boolean downloadFile(@NonNull String downloadURL, @Nullable PostParams params, @Nullable String charset, @NonNull String saveFileFullPath) {
        // POST when params is non-null, otherwise GET, without progress reporting.
        return downloadFile(downloadURL, params, charset, saveFileFullPath, null);
    }

    /**
     * Download file.
     *
     * @param downloadURL       Download target addresses.
     * @param params            Posting data.
     * @param charset           String encoding format.
     * @param saveFileFullPath  Saving path.
     * @return The result to download file.
     */
    public static boolean downloadFile(@NonNull String downloadURL, @Nullable PostParams params, @Nullable String charset, @NonNull String saveFileFullPath, @Nullable final IOUtils.IOProgress progress) {
        // obj stays false unless the callback runs and the save succeeds. That means a status of
        // 400 or above, an OFFLINE short-circuit or an IOException all return false.
        final ForResultObject result = new ForResultObject();
        result.obj = false;
        // The target path and the progress listener reach the callback through tag as a
        // two-element array, read back at index 0 and index 1.
        result.tag = new Object[] {saveFileFullPath, progress};
        if (DebugUtils.isDebugMode)
            Log.i(TAG, "Start download file");

        try {
            // Calls the protected plain method directly rather than the public wrapper, so only
            // IOException is caught below and the returned status is ignored; the answer comes
            // only from result.obj. sendCookie is false and forceNotSaveOutput is true, so no
            // cookie is used and debug builds save straight from the network stream.
            processResponseFromServer(downloadURL, params, charset, new InputStreamProcess<ForResultObject>(result) {
                @Override
                public boolean process(InputStream inputStream, String charset) {
                    // A null stream leaves result.obj false, so the download reports failure.
                    if (inputStream == null) {
                        new Exception("Failed to download file. Input stream not found.").printStackTrace();
                        return false;
                    }

                    if (DebugUtils.isDebugMode)
                        Log.v("DS_NetProcess", "Has input stream, try to save");

                    Object[] tags = (Object[]) result.tag;
                    // The save result is both the value the method returns and the callback's own
                    // return.
                    result.obj = IOUtils.saveInputStreamToFile(inputStream, (String) tags[0], (IOUtils.IOProgress) tags[1]);
                    return (Boolean) result.obj;
                }
            }, false, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (Boolean) result.obj;
    }

    // =====================
    // For Upload
    // =====================

    /**
     * Upload file with parameters.
     *
     * @param url             Upload target address.
     * @param params          Posting data.
     * @param charset         String encoding format.
     * @param localPathToFile The local address of file.
     * @param process         The process solving the input stream.
     * @param saveCookie      Whether to send the saved cookie.
     * @return Upload result.
     */
    public static boolean uploadFile(@NonNull String url, @Nullable PostParams params, @Nullable String charset, @NonNull String localPathToFile, @Nullable InputStreamProcess<?> process, boolean saveCookie) {
        // Copy chunk size: 512 KiB, which is 524288 bytes.
        int BUFFER_SIZE = 512 * 1024;
        // A null charset means UTF-8; the callback receives the charset name, while the Charset
        // object encodes the text parts.
        charset = charset != null ? charset : "UTF-8";
        Charset charset_c = Charset.forName(charset);

        if (DebugUtils.isDebugMode) {
            if (params != null)
                Log.v(TAG, url + "?" + params.toString());
            else
                Log.v(TAG, url);
        }

        boolean result = false;
        FileInputStream fileInputStream = null;
        // There is no offline check on this path. The request goes out as POST because
        // HttpURLConnection uses POST when doOutput is true and no method has been set.
        try {
            URL target = new URL(url);
            URLConnection conn = target.openConnection();
            // The boundary is the fixed text MultipartBoundaries. Each part below begins with
            // CRLF, two dashes and this text, and the body ends with the same text followed by two
            // more dashes.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=MultipartBoundaries");

            // The stored cookie may be sent, but uploads never save a cookie from the response.
            if (saveCookie && savedCookie != null)
                setCookie(conn);

            conn.setConnectTimeout(NetworkConnection.CONNECTION_TIMEOUT); // 服务器连接超时
            conn.setReadTimeout(NetworkConnection.SOCKET_TIMEOUT); // 服务器传输数据超时
            conn.setDoOutput(true);

            int bytesAvailable, bytesWritten;
            // Getting the output stream opens the connection, so headers and timeouts must be set
            // above this line.
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (KeyValuePair item : params.list) {
                    // Each parameter becomes one part whose body is the raw value, not
                    // URL-encoded. For ("id", "7") the part is the Content-Disposition line naming
                    // id, a blank line, then 7.
                    String field = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", item.getKey(), item.getValue());
                    // writeBytes sends each char as its low byte, which is exact for these ASCII
                    // markers; text carrying keys, values or the file name goes through
                    // getBytes(charset_c) instead.
                    output.writeBytes("\r\n--MultipartBoundaries\r\n");
                    output.write(field.getBytes(charset_c));
                }
            }

            // In this layout the parameters come first and the file part follows after them, as
            // the field "file" under the file's own name.
            output.writeBytes("\r\n--MultipartBoundaries\r\n");
            // Only the file's own name goes into the header, without its directories.
            output.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n", new File(localPathToFile).getName()).getBytes(charset_c));
            output.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            fileInputStream = new FileInputStream(localPathToFile);
            // available() is read only once, so each read asks for at most min(available, 524288)
            // bytes. For a 1,200,000-byte file the reads return 524288, 524288 and 151424 bytes,
            // and then -1 ends the loop.
            bytesAvailable = fileInputStream.available();
            bytesWritten = Math.min(bytesAvailable, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = fileInputStream.read(buffer, 0, bytesWritten);

            int total = 0;
            // The loop stops at -1 at end of file, and also on 0 when a read was asked for zero
            // bytes.
            while (bytesRead > 0) {
                total += bytesRead;
                output.write(buffer, 0, bytesRead);
                bytesWritten = Math.min(bytesAvailable, BUFFER_SIZE);
                bytesRead = fileInputStream.read(buffer, 0, bytesWritten);
            }

            fileInputStream.close();

            // Closing boundary: the marker with two trailing dashes ends the multipart body.
            output.writeBytes("\r\n--MultipartBoundaries--\r\n");
            // Flushing before getInputStream hands the whole body to the connection before the
            // response is asked for.
            output.flush();

            if (DebugUtils.isDebugMode)
                Log.v(TAG, "Uploaded: " + total + " bytes");

            // For a status of 400 or above this throws IOException, so the upload ends in the
            // catch block and returns false.
            InputStream responseInputStream = conn.getInputStream();

            // Same debug copy as processResponseFromServer, with no switch to turn it off, so
            // every debug upload response is saved under WebAPI, named after the last address
            // segment.
            if (DebugUtils.isDebugMode && responseInputStream != null) {
                Context context = CommonUtils.context();
                if (context != null) {
                    File outputFileDir = context.getExternalFilesDir("WebAPI");
                    if (outputFileDir != null && outputFileDir.exists()) {
                        String[] parts = url.split("/");
                        String fileName = parts[parts.length - 1];
                        String outputFileName = outputFileDir.getAbsolutePath() + File.separator + fileName + ".xml";
                        IOUtils.saveInputStreamToFile(responseInputStream, outputFileName);
                        responseInputStream.close();
                        responseInputStream = null;
                        File inputFile = new File(outputFileName);
                        if (inputFile.exists())
                            responseInputStream = new FileInputStream(inputFile);
                    }
                }
            }

            // The upload counts as a success when there is no callback or the callback returns
            // true; the HTTP status is checked only through getInputStream throwing.
            if (process == null || process.process(responseInputStream, charset))
                result = true;

            if (responseInputStream != null)
                responseInputStream.close();
        } catch (NullPointerException | IOException e) {
            // Null pointer and I/O failures are only printed, and result stays false.
            e.printStackTrace();
            // Closes the file when a write failed; closing it twice is harmless.
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * Upload file with parameters in Surfer style.
     *
     * @param url             Upload target address.
     * @param params          Posting data.
     * @param charset         String encoding format.
     * @param fieldName       The form field name of the file.
     * @param localPathToFile The local address of file.
     * @param process         The process solving the input stream.
     * @param saveCookie      Whether to send the saved cookie.
     * @return Upload result.
     */
    public static boolean uploadFileSurferStyle(@NonNull String url, @Nullable PostParams params, @Nullable String charset, @NonNull String fieldName, @NonNull String localPathToFile, @Nullable InputStreamProcess<?> process, boolean saveCookie) {
        // Same chunk size and charset default as uploadFile; only the order and headers of the
        // parts differ.
        int BUFFER_SIZE = 512 * 1024;
        charset = charset != null ? charset : "UTF-8";
        Charset charset_c = Charset.forName(charset);

        if (DebugUtils.isDebugMode) {
            if (params != null)
                Log.v(TAG, url + "?" + params.toString());
            else
                Log.v(TAG, url);
        }

        boolean result = false;
        FileInputStream fileInputStream = null;
        try {
            URL target = new URL(url);
            URLConnection conn = target.openConnection();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=MultipartBoundaries");

            if (saveCookie && savedCookie != null)
                setCookie(conn);

            conn.setConnectTimeout(NetworkConnection.CONNECTION_TIMEOUT); // 服务器连接超时
            conn.setReadTimeout(NetworkConnection.SOCKET_TIMEOUT); // 服务器传输数据超时
            conn.setDoOutput(true);

            int bytesAvailable, bytesWritten;
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // In this layout the file part comes first and the parameters follow it.
            output.writeBytes("\r\n--MultipartBoundaries\r\n");
            // The header names the part after fieldName, puts the full local path rather than just
            // the file name into filename, and labels the content multipart/form-data. It is
            // written with writeBytes, so each char is sent as its low byte.
            output.writeBytes(String.format(Locale.getDefault(), "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: multipart/form-data\r\n\r\n", fieldName, localPathToFile));
            fileInputStream = new FileInputStream(localPathToFile);
            // Same chunked copy as uploadFile: every read asks for at most min(available, 524288)
            // bytes.
            bytesAvailable = fileInputStream.available();
            bytesWritten = Math.min(bytesAvailable, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = fileInputStream.read(buffer, 0, bytesWritten);

            int total = 0;
            while (bytesRead > 0) {
                total += bytesRead;
                output.write(buffer, 0, bytesRead);
                bytesWritten = Math.min(bytesAvailable, BUFFER_SIZE);
                bytesRead = fileInputStream.read(buffer, 0, bytesWritten);
            }

            fileInputStream.close();

            // Parameters follow the file, each as its own part with the raw value encoded in
            // charset_c.
            if (params != null) {
                for (KeyValuePair item : params.list) {
                    String field = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", item.getKey(), item.getValue());
                    output.writeBytes("\r\n--MultipartBoundaries\r\n");
                    output.write(field.getBytes(charset_c));
                }
            }

            output.writeBytes("\r\n--MultipartBoundaries--\r\n");
            output.flush();

            if (DebugUtils.isDebugMode)
                Log.v(TAG, "Uploaded: " + total + " bytes");

            // As in uploadFile, a status of 400 or above throws here and the method returns false.
            InputStream responseInputStream = conn.getInputStream();

            if (DebugUtils.isDebugMode && responseInputStream != null) {
                Context context = CommonUtils.context();
                if (context != null) {
                    File outputFileDir = context.getExternalFilesDir("WebAPI");
                    if (outputFileDir != null && outputFileDir.exists()) {
                        String[] parts = url.split("/");
                        String fileName = parts[parts.length - 1];
                        String outputFileName = outputFileDir.getAbsolutePath() + File.separator + fileName + ".xml";
                        IOUtils.saveInputStreamToFile(responseInputStream, outputFileName);
                        responseInputStream.close();
                        responseInputStream = null;
                        File inputFile = new File(outputFileName);
                        if (inputFile.exists())
                            responseInputStream = new FileInputStream(inputFile);
                    }
                }
            }

            if (process == null || process.process(responseInputStream, charset))
                result = true;

            if (responseInputStream != null)
                responseInputStream.close();
        } catch (IOException e) {
            // Unlike uploadFile, only IOException is caught in this variant, so other exceptions
            // reach the caller.
            e.printStackTrace();
            // Closes the file when a write failed; closing it twice is harmless.
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * 伺服器连接超时
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * 读取伺服器数据超时
     */
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * Mutable holder that lets an anonymous callback pass a value back to its caller, since the
     * callback can only capture effectively final variables. obj and tag are untyped, and readers
     * cast them, as downloadFile does with Boolean and Object[].
     */
    public static class ForResultObject {
        public Object obj;
        public Object tag;
    }

    public static class PostParams {
        /**
         * Entries keep insertion order and duplicates are allowed; writeParams, toString and the
         * multipart uploads all walk this list in that order.
         */
        ArrayList<KeyValuePair> list = new ArrayList<>();

        public PostParams() {
        }

        public void add(@NonNull KeyValuePair item) {
            this.list.add(item);
        }

        /**
         * String.valueOf gives "true" or "false" for booleans and decimal text for numbers, so 42L
         * becomes "42".
         */
        public void add(@NonNull String key, boolean value) {
            this.list.add(new KeyValuePair(key, String.valueOf(value)));
        }

        public void add(@NonNull String key, int value) {
            this.list.add(new KeyValuePair(key, String.valueOf(value)));
        }

        public void add(@NonNull String key, long value) {
            this.list.add(new KeyValuePair(key, String.valueOf(value)));
        }

        public void add(@NonNull String key, @NonNull String value) {
            this.list.add(new KeyValuePair(key, value));
        }

        @CheckResult
        public int count() {
            return list.size();
        }

        @CheckResult
        @Nullable
        public KeyValuePair get(int index) {
            // An index out of range gives null rather than throwing: with two entries, get(2) and
            // get(-1) both return null.
            return (index >= 0 && index < list.size()) ? list.get(index) : null;
        }

        /**
         * Get posting data to server.
         *
         * @param output  The output stream connected to server with connection (MUST set DoOutput as TRUE)
         * @param charset String encoding format
         * @throws IOException java.io.IOException
         */
        private void writeParams(@NonNull OutputStream output, @NonNull Charset charset) throws IOException {
            // This closes the stream it is given. It must be called only after setDoOutput(true)
            // and the request method are set. Keys and values are URL-encoded in the given
            // charset, as the form content type declares; entries are skipped as in toString().
            StringBuilder postString = new StringBuilder();
            // For ("q", "a b") and ("n", "1") in UTF-8 the body is q=a+b&n=1, since URLEncoder
            // turns a space into +.
            for (KeyValuePair item : list) {
                if (item.key != null && !item.key.isEmpty()) {
                    if (postString.length() > 0)
                        postString.append("&");
                    postString.append(URLEncoder.encode(item.key, charset.name())).append("=");
                    // A null value is sent as empty, so ("k", null) gives "k=".
                    postString.append(URLEncoder.encode(item.value != null ? item.value : "", charset.name()));
                }
            }
            // URLEncoder output is plain ASCII, so turning it into bytes with the same charset
            // leaves the text unchanged.
            output.write(postString.toString().getBytes(charset));
            output.flush();
            output.close();
        }

        /**
         * 将posting data转换为posting字串
         *
         * @return 表单字串
         */
        @Override
        @CheckResult
        @NonNull
        public String toString() {
            // Keys and values are joined as they are, without URL encoding, for the log;
            // writeParams sends them encoded. Entries with a null or empty key are skipped, and a
            // null value becomes empty. For example, ("a", 1) and ("b", "x y") give "a=1&b=x y".
            StringBuilder postString = new StringBuilder();
            for (KeyValuePair item : list) {
                String key = item.getKey();
                String value = item.getValue();
                if (key != null && !key.isEmpty()) {
                    if (postString.length() > 0)
                        postString.append("&");
                    postString.append(key).append("=");
                    if (value == null)
                        value = "";
                    postString.append(value);
                }
            }
            return postString.toString();
        }
    }

    public static class KeyValuePair {
        String key;
        String value;

        public KeyValuePair(@NonNull String key, @NonNull String value) {
            this.key = key;
            this.value = value;
        }

        @CheckResult
        public String getKey() {
            return key;
        }

        @CheckResult
        public String getValue() {
            return value;
        }
    }
}
