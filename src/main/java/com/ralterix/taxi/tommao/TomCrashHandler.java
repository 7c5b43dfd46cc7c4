package com.ralterix.taxi.tommao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Global handler for uncaught exceptions that posts the exception text and stack trace to the
 * server as a form body, then hands the exception to the handler installed before it (the
 * system's, which ends the app).
 */
public class TomCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        final Map<String,Object> errorParams = new HashMap<>();
        errorParams.put("exception_location", "all");
        // The stack trace is flattened to one line so that it fits in a single form field.
        errorParams.put("exception",e.toString()+"|"+Arrays.toString(e.getStackTrace()));
        // 在后台线程中把异常信息提交到服务器
        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(TomConstants.siteUrl+"postexception");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                StringBuilder dataToSend = new StringBuilder();
                for(Map.Entry<String, Object> entry: errorParams.entrySet()) {
                    // Values are URL-encoded, so characters such as & or = in a trace stay in their
                    // field.
                    dataToSend.append("&")
                            .append(entry.getKey())
                            .append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                // Drops the leading "&" written before the first pair.
                String requestBody=dataToSend.substring(1);
                OutputStream os = connection.getOutputStream();
                os.write(requestBody.getBytes());
                os.flush();
                // Reading the response is what actually sends the request; the body read back is
                // never used.
                InputStream in = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Only once the report is out, so the app is not ended before it is sent.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        }).start();
    }
}
