package app.ui.helper;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.util.CommonUtils;

/**
 * Builds a multipart/form-data POST over HTTPS. Add parts in order, then call readResponse last to
 * close the body and read the reply.
 */
public class MultipartRequest {

    public final String boundary;
    public HttpsURLConnection connection;
    public PrintWriter writer;
    public OutputStream outputStream;
    public String charset = "UTF8";

    public MultipartRequest(String requestURL)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // The boundary is time-based. Field values must not contain it, since it delimits the
        // parts.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        // The cast requires an https URL. Any other scheme throws ClassCastException here.
        connection = (HttpsURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Opens the body stream once. Later calls reuse the same stream and writer.
     */
    public final void openOutputStream() throws IOException
    {
        if (outputStream == null) {
            outputStream = connection.getOutputStream();
            // Auto-flush applies to println only, not append, hence the explicit flush calls after
            // each part.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addField(String name, String value) throws IOException {
        openOutputStream();
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public void addImageField(String fieldName, String fileName, Bitmap bitmap) throws IOException {
        openOutputStream();

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append("Content-Type: "
                + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The headers must leave the writer before the raw bytes go straight to outputStream, or
        // they would land after the image.
        writer.flush();

        // Write image contents
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Always JPEG at quality 100, whatever Content-Type was guessed from fileName above.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        outputStream.write(bytes);
        outputStream.flush();
        stream.close();

        // And finish
        writer.append("\r\n");
        writer.flush();
    }

    /*
     * Completes the request and receives response from the server.
     * @return the response lines joined into one string in case the server
     * returned status OK, otherwise an exception is thrown.
     * @throws IOException
     */
    public String readResponse() throws IOException {
        List<String> response = new ArrayList<String>();

        // Writes the closing boundary. After the writer is closed below, no further part can be
        // added.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Only HTTP 200 counts as success. Any other status, including other 2xx codes, throws.
        // The reader and the connection are closed on every path.
        try {
            if (status == HttpsURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()))) {
                    String line = null;
                    // readLine strips line terminators from each line it returns.
                    while ((line = reader.readLine()) != null) {
                        response.add(line);
                    }
                }
            } else {
                throw new IOException("Server returned HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
        return CommonUtils.join("", response, null);
    }
}
