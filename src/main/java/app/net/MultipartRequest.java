/*
 * Sends a multipart upload and hands the raw NetworkResponse to its listener. getBody writes every
 * text part first and then every file part, each opened by the shared boundary line, and ends with
 * the closing boundary. getBodyContentType advertises that same boundary. Subclasses supply parts
 * by overriding getParams and getFileParams.
 */
package app.net;

import timber.log.Timber;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.util.DataPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds a multipart/form-data body from getParams() text params and getFileParams() file parts.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed per instance from the creation time in milliseconds, so the body and the content type
     * always agree; part content must not contain this string.
     */
    private final String boundary;
    private Response.Listener<NetworkResponse> listener;
    private Response.ErrorListener errorListener;

    public MultipartRequest(final int method, final String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.boundary = "apiclient-" + System.currentTimeMillis();
        this.listener = listener;
        this.errorListener = errorListener;

    }

    // subclasses supply the file parts
    protected Map<String, DataPart> getFileParams() {
        // throw null throws a NullPointerException, which getBody does not catch, so a subclass
        // must override this before getBody runs.
        throw null;
    }

    /**
     * Content type of the multipart body including its boundary.
     */
    @Override
    public String getBodyContentType() {
        // This must use the same boundary string that getBody() writes between parts.
        return "multipart/form-data;boundary=" + boundary;
    }

    private void writeFilePart(final DataOutputStream dos, DataPart filePart, final String paramName) throws IOException {
        dos.writeBytes("--" + boundary + "\r\n");
        // writeBytes keeps only the low 8 bits of each char, so names and file names must
        // stay within single-byte characters.
        dos.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + filePart.getFileName() + "\"\r\n");

        // make sure we don't send an empty mime type
        if ((filePart.getType() != null) && !filePart.getType().trim().isEmpty()) {
            dos.writeBytes("Content-Type: " + filePart.getType() + "\r\n");
        }
        dos.writeBytes("\r\n");

        // available() on a ByteArrayInputStream is the number of unread bytes, and the loop below
        // is driven by it.
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(filePart.getContent());
        int bytesAvailable = fileInputStream.available();

        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // For example, 2.5 MB of content gives a 1 MB buffer: two full chunks are written, then
        // bufferSize drops to 0.5 MB for the last chunk, and the next read returns no bytes and
        // ends the loop. Empty content writes only the part headers and the closing CRLF.
        while (bytesRead > 0) {
            // Writing bufferSize matches bytesRead here, because a ByteArrayInputStream fills the
            // requested length while bytes remain.
            dos.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // The CRLF ends the part so that the next boundary line starts on a line of its own.
        dos.writeBytes("\r\n");
    }

    private void writeTextPart(final DataOutputStream dos, final String key, final String plainText) throws IOException {
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
        dos.writeBytes("\r\n");

        // The value is encoded with getParamsEncoding, which is UTF-8 by default in Volley, unlike
        // the header lines; a null value is written as the text null.
        dos.write((plainText + "\r\n").getBytes(getParamsEncoding()));
    }

    private void writeFileParts(DataOutputStream dos, final Map<String, DataPart> fileParts) throws IOException {
        Iterator<Entry<String, DataPart>> it = fileParts.entrySet().iterator();

        while (it.hasNext()) {
            Entry<String, DataPart> pairs = it.next();
            writeFilePart(dos, pairs.getValue(), pairs.getKey());
        }
    }

    private void writeTextParts(DataOutputStream dos, final Map<String, String> textParams, final String encoding) throws IOException {
        try {
            Iterator<Entry<String, String>> it = textParams.entrySet().iterator();

            while (it.hasNext()) {
                final Entry<String, String> pairs = it.next();
                writeTextPart(dos, pairs.getKey(), pairs.getValue());
            }
        } catch (final UnsupportedEncodingException e) {
            // getBytes in writeTextPart throws this when the params encoding is unknown, and it is
            // rethrown unchecked with the encoding named.
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * Writes the text and file parts as multipart body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        final String encoding = getParamsEncoding();

        try {
            final Map<String, String> textParams = getParams();

            // Null or empty maps are skipped, so no part headers are written for them.
            if ((textParams != null) && (textParams.size() > 0)) {
                writeTextParts(dos, textParams, encoding);
            }

            final Map<String, DataPart> dataParams = getFileParams();

            if ((dataParams != null) && (dataParams.size() > 0)) {
                writeFileParts(dos, dataParams);
            }

            // The closing delimiter is the boundary followed by two dashes, and it is written even
            // when there are no parts.
            dos.writeBytes("--" + boundary + "--\r\n");

            return bos.toByteArray();
        } catch (IOException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }

            Timber.e(e);
            // On a write failure the error is reported and logged, and null is returned as the
            // body.
            return null;
        }
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The result is the whole NetworkResponse, with its status, headers and bytes, and its
            // cache entry is built from those headers.
            return Response.success(response,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(final NetworkResponse response) {
        // listener must not be null, because unlike the JSON and string requests there is no null
        // check here.
        listener.onResponse(response);
    }

    @Override
    public void deliverError(final VolleyError error) {
        // Overridden to call errorListener directly, so it must not be null;
        // ImageLoader.addAuthenticatedRequest also calls this when sign-in fails.
        errorListener.onErrorResponse(error);
    }

}
