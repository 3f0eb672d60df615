// Stand-in for uk.me.hardill.volley.multipart.MultipartRequest: a Volley request that sends its parts (text fields
// and files) as a multipart/form-data body and hands on the raw NetworkResponse.
package uk.me.hardill.volley.multipart;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartRequest extends Request<NetworkResponse> {

    private static final String CRLF = "\r\n";

    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;
    private final List<Part> parts = new ArrayList<>();

    public MultipartRequest(int method, String url, Map<String, String> headers,
                            Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    public void addPart(Part part) {
        parts.add(part);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Each part in the order added: "--boundary", its headers, a blank line, its content; then
     * "--boundary--".
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Part part : parts) {
            write(body, "--" + boundary + CRLF);
            part.writeTo(body);
            write(body, CRLF);
        }
        write(body, "--" + boundary + "--" + CRLF);
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        write(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * One part of the body: writes its headers, the blank line and its content.
     */
    public abstract static class Part {

        abstract void writeTo(ByteArrayOutputStream out);
    }

    /**
     * A text field, sent as UTF-8.
     */
    public static class FormPart extends Part {

        private final String name;
        private final String value;

        public FormPart(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
            write(out, "Content-Type: text/plain; charset=UTF-8" + CRLF);
            write(out, CRLF);
            write(out, value);
        }
    }

    /**
     * A file: its bytes under the field name, with a file name and a content type.
     */
    public static class FilePart extends Part {

        private final String name;
        private final String mimeType;
        private final String fileName;
        private final byte[] data;

        public FilePart(String name, String mimeType, String fileName, byte[] data) {
            this.name = name;
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
            write(out, "Content-Type: " + mimeType + CRLF);
            write(out, CRLF);
            write(out, data);
        }
    }
}
