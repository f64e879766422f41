/*
 * Performs HTTP GET, POST, PUT and multipart POST requests with HttpURLConnection, downloads
 * bitmaps and crops them to a circle, and wraps each outcome in a WebResponse. get and postOrPut
 * send the request and read the body through readInputStream. When the server returns an error
 * they read the error body instead, then pass the code, the body and any IOException to
 * CreateWebResponse. CreateWebResponse replaces low-level exceptions with messages meant for
 * display and with typed exceptions. Multipart bodies are written by addFormField and addFilePart,
 * which share one writer and the stream beneath it. The API base address is read from a resource
 * once and cached.
 */
package com.alronia.challenge.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.Pair;

import com.alronia.challenge.MyApplication;
import com.alronia.challenge.R;
import com.alronia.challenge.common.ExceptionErrorFlags;
import com.alronia.challenge.common.GeneralException;
import com.alronia.challenge.common.NotConnectedException;
import com.alronia.challenge.common.UnauthorisedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

public class WebHelpers {
    private static final String LINE_FEED = "\r\n";
    /**
     * Stays null until getApiUrl first reads the app_web_url resource, so the application context
     * must be available by then.
     */
    private static String apiUrl = null;

    public static String getApiUrl() {
        if (apiUrl == null) {
            apiUrl = MyApplication.getAppContext().getString(R.string.app_web_url);
        }
        return apiUrl;
    }

    /**
     * Never throws: every failure ends up inside the returned WebResponse. The code stays -1 when
     * the failure happens before the server answers. A non-HTTP URL returns -1 with a
     * GeneralException and skips CreateWebResponse.
     */
    public static WebResponse get(String strUrl) {
        WebResponse result = null;
        int responseCode = -1;
        String strResponse = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(strUrl);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection)
                httpConnection = (HttpURLConnection) urlConnection;
            else
                return new WebResponse(-1, null, new GeneralException("Not a HTTP/HTTPS connection"));

            httpConnection.setDoOutput(false);
            // 60000 / 2 is 30000 ms, so connecting and each read may take up to 30 seconds before
            // an IOException.
            httpConnection.setConnectTimeout(60000 / 2);
            httpConnection.setReadTimeout(60000 / 2);

            // Reading the status sends the request and keeps the code even when reading the body
            // fails below.
            responseCode = httpConnection.getResponseCode();

            try {
                // HttpURLConnection throws here for error statuses such as 400 or 404. The error
                // body is then read and the same exception rethrown, so the outer catch hands both
                // the code and that body to CreateWebResponse.
                strResponse = readInputStream(httpConnection.getInputStream());
            } catch (IOException ioe) {
                // keep the server's error body for the response
                try {
                    strResponse = readInputStream(httpConnection.getErrorStream());
                } catch (IOException ignored) {
                }
                throw ioe;
            }

            if (strResponse == null)
                return CreateWebResponse(responseCode, strResponse, new GeneralException("The web response was empty"));

            return CreateWebResponse(responseCode, strResponse, null);
        } catch (IOException ioe) {
            result = CreateWebResponse(responseCode, strResponse, ioe);
        } finally {
            // Runs on every path, including the early returns, so any opened HTTP connection is
            // released.
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return result;
    }

    /**
     * Unlike get, IO failures reach the caller as exceptions. Returns null for a non-HTTP URL or
     * for data BitmapFactory cannot decode; otherwise the image comes back cropped by getclip.
     */
    public static Bitmap getBitmap(String strUrl) throws IOException {
        Bitmap bitmap = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(strUrl);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection)
                httpConnection = (HttpURLConnection) urlConnection;
            else
                return null;

            httpConnection.setDoOutput(false);
            httpConnection.setConnectTimeout(60000 / 2);
            httpConnection.setReadTimeout(60000 / 2);

            boolean redirect = false;

            // normally, 3xx is redirect; a single redirect is followed
            int status = httpConnection.getResponseCode();
            // Only 302, 301 and 303 count as redirects; any other non-200 status goes straight to
            // reading the body.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            // Just one hop is followed: the new connection's status is not checked for a further
            // redirect.
            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = httpConnection.getHeaderField("Location");

                // disconnect once
                httpConnection.disconnect();

                // open the new connection again
                httpConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                if (httpConnection == null) return null;

                httpConnection.setDoOutput(false);
                httpConnection.setConnectTimeout(60000 / 2);
                httpConnection.setReadTimeout(60000 / 2);
            }


            InputStream is = httpConnection.getInputStream();
            // decodeStream yields null for data it cannot decode, and that null is returned
            // without clipping.
            bitmap = BitmapFactory.decodeStream(is);

            if (bitmap != null)
                bitmap = getclip(bitmap);

        } finally {
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input, transparent outside a circle
     * centred on the image with radius width / 2, using integer division. For a 200 x 100 bitmap
     * the centre is (100, 50) and the radius is 100, so the circle overruns the top and bottom and
     * only the corner regions become transparent.
     */
    public static Bitmap getclip(Bitmap bitmap)
    {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        // SRC_IN draws the source only where the anti-aliased circle already has alpha, scaled by
        // that alpha, which gives a soft round edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Also decides when a response counts as unauthorised: a 401 left with no exception becomes an
     * UnauthorisedException below.
     */
    private static WebResponse CreateWebResponse(int responseCode, String strResponse, IOException exc) {

        // ensure ioexception has a nice Message that can be displayed
        if (exc != null) {
            String excMessage = exc.getMessage();
            // A failure with this exact message is treated as a 401. The exception is dropped and
            // the code forced to 401, so the branch below builds an UnauthorisedException instead.
            if ( excMessage != null && excMessage.equals("No authentication challenges found") ){
                exc = null; // reset exception
                responseCode = 401;
            }
            else if (exc instanceof MalformedURLException)
                exc = new GeneralException("Check that the server is correct");
            else if (exc instanceof UnknownHostException) {
                // An active network that reports itself unavailable gets the "check that you are
                // connected" text. No active network, or an available one, gets "currently no
                // connection".
                ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni_active = cm.getActiveNetworkInfo();
                if (ni_active != null && !ni_active.isAvailable())
                    exc = new NotConnectedException("Check that you are connected to the internet");
                else
                    exc = new NotConnectedException("Currently no connection to the internet");
            }
            else if (exc instanceof SocketException && excMessage != null && excMessage.contains("ETIMEDOUT"))
                exc = new NotConnectedException("No network connection (timed out)");

            // Runs after the message mapping and can override it. A 400 whose body contains
            // device_token_invalid, in any letter case, becomes a 401 with no exception, and so an
            // UnauthorisedException below.
            if (responseCode == 400 && strResponse != null) {
                try {
                    if (strResponse.toLowerCase().contains("device_token_invalid")) {
                        responseCode = 401;
                        exc = null;
                    }
                } catch (Exception e) {
                }
            }

        }

        // With no exception, a null or empty body is replaced by the text "Response was empty", so
        // a 200 with an empty body still carries readable text. A 401 instead gets an
        // UnauthorisedException and keeps its body.
        if (exc == null) {
            if (responseCode == 401) {
                exc = new UnauthorisedException("The credential provided are not valid");
            } else if ((strResponse == null || strResponse.length() == 0))
                strResponse = "Response was empty";
        } else {
            // let error codes in the response map to a more specific exception
            ExceptionErrorFlags newError = ExceptionErrorFlags.createException(strResponse, exc);
            // A non-null result from createException, which looks at the body and the current
            // exception, replaces the exception; null keeps the current one.
            if (newError != null)
                exc= newError;
        }

        return new WebResponse(responseCode, strResponse, exc);

    }

    public static WebResponse post(String strUrl, String strContent) {
        return postOrPut("POST", strUrl, strContent, null);
    }

    public static WebResponse put(String strUrl, String strContent) {
        return postOrPut("PUT", strUrl, strContent, null);
    }

    /**
     * strContent is null here, so postOrPut writes the multipart body from the list, in list
     * order.
     */
    public static WebResponse postMultiPartForm(String strUrl, ArrayList<Pair<String, Object>> multiPartMap) {
        return postOrPut("POST", strUrl, null, multiPartMap);
    }

    /**
     * Gives whole seconds from date1 to date2, truncated toward zero: 1500 ms gives 1 and -1500 ms
     * gives -1. The cast to int limits the range to about 68 years either way.
     */
    public static int getSecondsDifference(Date date1, Date date2) {
        return (int) ((date2.getTime() - date1.getTime()) / 1000L);
    }

    /**
     * Non-null strContent is written as-is; otherwise the multipart list is written. If both are
     * null, an empty body is sent. Failures come back inside the WebResponse, as in get.
     */
    private static WebResponse postOrPut(String requestMethod, String strUrl, String strContent, ArrayList<Pair<String, Object>> multiPartMap) {
        WebResponse result = null;
        int responseCode = -1;
        String strResponse = null;

        OutputStream os = null;
        OutputStreamWriter osw = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(strUrl);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection)
                httpConnection = (HttpURLConnection) urlConnection;
            else
                return new WebResponse(-1, null, new GeneralException("Not a HTTP/HTTPS connection"));

            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod(requestMethod);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length header.
            httpConnection.setChunkedStreamingMode(0);
            httpConnection.setConnectTimeout(60000 / 2);
            httpConnection.setReadTimeout(60000 / 2);

            String boundary = null;
            if (multiPartMap != null) {
                // The boundary carries the current time in milliseconds and must not occur inside
                // any part's content.
                boundary = "MyBoundary" + System.currentTimeMillis();
                httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

            // Text goes through osw while file bytes go straight to os, and both end in the same
            // buffered stream. osw must therefore be flushed before raw bytes are written, as
            // addFormField and addFilePart do, or headers and data would land out of order.
            os = new BufferedOutputStream(httpConnection.getOutputStream());
            osw = new OutputStreamWriter(os);

            if (strContent != null)
                osw.write(strContent);
            else if (boundary != null && multiPartMap != null) {
                // Entries whose value is neither a String nor a File are skipped and add nothing
                // to the body.
                for (Pair<String, Object> data : multiPartMap) {
                    String fieldName = data.first;
                    Object fieldValue = data.second;

                    if (fieldValue instanceof String)
                        addFormField(osw, boundary, fieldName, (String) fieldValue);
                    else if (fieldValue instanceof File)
                        addFilePart(os, osw, boundary, fieldName, (File) fieldValue);
                }

                // Each part already ends with CRLF: the closing delimiter follows directly.
                osw.append("--" + boundary + "--").append(LINE_FEED);
            }

            // Flushing the writer also flushes the buffered stream beneath it, so the whole body
            // reaches the connection before the status is requested.
            osw.flush();

            responseCode = httpConnection.getResponseCode();

            try {
                strResponse = readInputStream(httpConnection.getInputStream());
            } catch (IOException ioe) {
                // keep the server's error body for the response
                try {
                    strResponse = readInputStream(httpConnection.getErrorStream());
                } catch (IOException ignored) {
                }
                throw ioe;
            }

            if (strResponse == null)
                return CreateWebResponse(responseCode, strResponse, new GeneralException("The web response was empty"));

            result = CreateWebResponse(responseCode, strResponse, null);
        } catch (IOException ioe) {
            result = CreateWebResponse(responseCode, strResponse, ioe);
        } finally {
            if (httpConnection != null)
                httpConnection.disconnect();

            // A close failure is returned only when the try block computed no result; the
            // connection may already have closed the stream after a complete response.
            IOException exc = null;

            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioex) {
                    exc = ioex;
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ioex) {
                    exc = ioex;
                }
            }

            // The empty-body return above leaves result null. A close failure on that path
            // therefore replaces that response through this return in finally.
            if (exc != null && result == null)
                return CreateWebResponse(responseCode, strResponse, exc);

        }
        return result;
    }

    /**
     * With boundary MyBoundary123, name a and value b, this writes --MyBoundary123, then
     * Content-Disposition: form-data; name="a", then a blank line, then b, each line ended by
     * CRLF.
     */
    private static void addFormField(OutputStreamWriter writer, String boundary, String fieldName, String fieldValue) throws IOException {
        // A write failure fails the request rather than go on without this field.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(fieldValue).append(LINE_FEED);
        // Flushing moves the text into the shared stream, so a following file part's raw bytes
        // land after it.
        writer.flush();
    }

    /**
     * Writes the part headers through writer and copies the file's bytes straight to outputstream
     * in 4096-byte chunks. The headers are flushed before the first byte is copied; otherwise they
     * would wait in the writer and reach the stream after the file data.
     */
    public static void addFilePart(OutputStream outputstream, OutputStreamWriter writer, String boundary, String fieldName, File uploadFile) throws IOException {
        FileInputStream inputStream = null;
        try {
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"").append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.flush();

            inputStream = new FileInputStream(uploadFile);

            byte[] buffer = new byte[4096];
            int bytesRead = -1;

            while ((bytesRead = inputStream.read(buffer)) != -1) {

                outputstream.write(buffer, 0, bytesRead);
            }

            writer.flush();

            // The CRLF ends the part, so the next delimiter or the closing one can follow
            // directly.
            writer.append(LINE_FEED);
            writer.flush();
        } finally {
            // A failure fails the request; the file is closed either way.
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Decodes as UTF-8 line by line and appends '\n' after each line, so CRLF endings become '\n'
     * and a trailing newline is always added. For example, a CRLF b yields a, '\n', b, '\n', and
     * an empty stream yields an empty string. The stream is closed even when reading fails.
     */
    private static String readInputStream(InputStream inputStream) throws IOException {

        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try {
            bis = new BufferedInputStream(inputStream);
            isr = new InputStreamReader(bis, "UTF-8");
            reader = new BufferedReader(isr);
            StringBuilder inputStringBuilder = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                inputStringBuilder.append(line);
                inputStringBuilder.append('\n');
            }
            return inputStringBuilder.toString();
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (bis != null)
                bis.close();
            if (isr != null)
                isr.close();
            if (reader != null)
                reader.close();
        }
    }


}
