/*
 * Fetches the text body of a URL and hands it to a callback. getResult wraps getJsonObject in a
 * Loader built on the caller's callback and starts it with excute. getJsonObject opens the
 * connection and reads the body only on HTTP 200; any other status or any exception gives null.
 * inputStream2string then turns the stream into text line by line.
 */
package im.kuaipai.manager;

import im.kuaipai.commons.manager.BaseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnectionManager extends BaseManager {

    /**
     * Base of WeChat's sns web API (oauth2/access_token, userinfo). A setting, like
     * BusinessDomain.BIZ, so a run can point it at another server.
     */
    public static String WX_SNS_BASE = "https://api.weixin.qq.com/sns";

    private static HttpConnectionManager instance;

    private HttpConnectionManager(){}

    public static HttpConnectionManager getInstance(){
        if(instance==null) {
            synchronized (HttpConnectionManager.class){
                instance = new HttpConnectionManager();
            }
        }
        return instance;
    }

    public void getResult(final String url, CallBack<String> callBack) {
        new Loader<String>(callBack) {
            @Override
            public String invoke() {
                return getJsonObject(url);
            }
        }.excute();
    }


    private String getJsonObject(String url) {
        InputStream is = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL webUrl = new URL(url);
            URLConnection urlConnection = webUrl.openConnection();
            // The cast only succeeds for an http or https URL. Any other scheme throws here, and
            // the catch below logs it.
            httpURLConnection = (HttpURLConnection) urlConnection;
            // Only a 200 response opens the body stream. Any other status, such as 404, leaves is
            // null, and the method returns null just as it does after an exception.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpURLConnection.getInputStream();
            }
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        // On the null path there is no stream to close, so only the connection is released.
        if (is == null) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            return null;
        }
        try {
            return inputStream2string(is);
        } finally {
            // The stream is closed before disconnect, and this finally block runs whether or not
            // reading succeeded.
            try {
                is.close();
            } catch (IOException e) {
                logger.e(e.getMessage());
            }
            httpURLConnection.disconnect();
        }
    }


    private String inputStream2string(InputStream is) {

        String s = null;
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // available() only sizes the builder's first buffer. The loop grows the builder as
            // needed.
            StringBuilder sb = new StringBuilder(is.available());

            while ((s = br.readLine()) != null) {
                // readLine strips line ends, so each line gets '\n' back, the last one included. A
                // body "{}" comes back as "{}\n", and CRLF line ends become '\n'.
                sb.append(s).append('\n');
            }
            s = sb.toString();
        } catch (IOException e) {
            logger.e(e.getMessage());
            // A read failure drops any partial text, so the caller gets null rather than a
            // truncated body.
            s = null;
        }
        return s;
    }

}
