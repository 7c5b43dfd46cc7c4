/*
 * Runs HTTP requests on a new background thread per call and hands results back through an Android
 * Handler as Messages. post and get target a fixed service base URL plus a relative path.
 * postOtherUrl takes a complete URL and waits longer. Both POST variants send the map as a
 * form-encoded body. Results come back through two private senders: the success code with the
 * whole response text in obj, or the error code with no payload. The caller picks both codes, and
 * the Handler's handleMessage runs on that Handler's own thread, not on the worker.
 */
package com.ralterix.taxi.tommao;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class TomHttp {
    /**
     * Returns at once, and the response arrives later as a message. Any exception becomes the
     * error code: a bad URL, a timeout, an unreachable host, or a status of 400 and above, which
     * makes getInputStream throw.
     */
    public static void post(Handler handler, final String url, final Map<String, Object> params, final int success, final int error) {
        new Thread(() -> {
            HttpURLConnection httpURLConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL requestUrl = new URL("https://customer.cabservice.example/" + url);
                httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Connect and read waits are each capped at 8 seconds, and a slower server yields
                // the error code.
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setUseCaches(false);
                StringBuilder builder = new StringBuilder();
                // Keys and values are URL-encoded (UTF-8), so a value containing & = + or % reaches
                // the server as typed.
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Every pair gets a leading '&' and the first character is cut afterwards. So
                    // {a=1, b=2} builds '&a=1&b=2' and sends 'a=1&b=2', with the map's iteration
                    // order deciding pair order.
                    builder.append("&");
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // With an empty map the builder is empty, so substring(1) throws and the catch
                // sends the error code before anything is sent. postOtherUrl checks the size
                // instead.
                builder = new StringBuilder(builder.substring(1));
                OutputStream os = httpURLConnection.getOutputStream();
                // The encoded body is plain ASCII, whatever the platform default charset.
                os.write(builder.toString().getBytes());
                os.flush();
                // Reading the response completes the request, and the reader decodes it with the
                // platform default charset.
                InputStream is = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                builder = new StringBuilder();
                // readLine strips line breaks, so a multi-line body arrives joined into one line:
                // 'a', newline, 'b' becomes 'ab'.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                sendSuccess(handler, builder.toString(), success);
            } catch (Exception e) {
                sendError(handler, error);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        // A failing close also sends the error code, possibly after a success was
                        // already posted, so a handler may see both codes for one request.
                        sendError(handler, error);
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Sends a bare GET to the base URL plus url, so any query string must already be encoded by
     * the caller. Response and error handling match post.
     */
    public static void get(Handler handler, final String url, final int success, final int error) {
        new Thread(() -> {
            HttpURLConnection httpURLConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL requestUrl = new URL("https://customer.cabservice.example/" + url);
                httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                InputStream is = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                sendSuccess(handler, builder.toString(), success);
            } catch (Exception e) {
                sendError(handler, error);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        sendError(handler, error);
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Only what is set, and obj stays null, so the handler gets no detail about the cause.
     */
    private static void sendError(Handler handler, int error) {
        Message message = new Message();
        message.what = error;
        handler.sendMessage(message);
    }

    /**
     * data is the full concatenated response text, which is empty when the server returns no body.
     */
    private static void sendSuccess(Handler handler, String data, int success) {
        Message message = new Message();
        message.what = success;
        message.obj = data;
        handler.sendMessage(message);
    }

    /**
     * Same flow as post, but url is the whole address rather than a path under the base, and both
     * timeouts are 60 seconds.
     */
    public static void postOtherUrl(Handler handler, final String url, final Map<String, Object> params, final int success, final int error) {
        new Thread(() -> {
            HttpURLConnection httpURLConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL requestUrl = new URL(url);
                httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setConnectTimeout(60000);
                httpURLConnection.setReadTimeout(60000);
                httpURLConnection.setUseCaches(false);
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append("&");
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // Skipping the cut on an empty map keeps substring(1) from throwing, so the
                // request goes out with an empty body.
                if (params.size() > 0) {
                    builder = new StringBuilder(builder.substring(1));
                }
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(builder.toString().getBytes());
                os.flush();
                InputStream is = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                builder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                sendSuccess(handler, builder.toString(), success);
            } catch (Exception e) {
                sendError(handler, error);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        sendError(handler, error);
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }).start();
    }
}
