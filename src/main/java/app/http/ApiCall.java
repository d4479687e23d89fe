/*
 * Builds and sends HTTP requests through one shared OkHttp client. A caller creates an ApiCall
 * with a method, URL and query parameters, chains addHeader, addFormField or addFileField, then
 * calls execute. execute turns the collected state into an OkHttp Request in buildRequest, runs it
 * synchronously and wraps the result in an ApiResponse. Any form or file field gives the request a
 * multipart form body; without one the request carries no body.
 */
package app.http;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiCall {

    /**
     * Shared by every ApiCall, so all calls use one client and its connection pool; only the
     * 10-second connect timeout is set, and other timeouts keep OkHttp's defaults.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder()
        .connectTimeout(10000L, TimeUnit.MILLISECONDS).build();

    private final HttpMethod method;
    private final String url;
    /**
     * Keys and values must be Strings, since buildRequest casts each entry and a non-String fails
     * with ClassCastException.
     */
    private final Map queryParams;
    private final Map headers;
    /**
     * Stays null until the first form or file field is added; null means the request is sent
     * without a body.
     */
    private MultipartBody.Builder bodyBuilder = null;

    public ApiCall(HttpMethod method, String url, Map queryParams) {
        this.method = method;
        this.url = url;
        this.queryParams = queryParams;
        headers = new HashMap<>();
    }

    private Request buildRequest() {

        Request.Builder reqBuilder = new Request.Builder();

        // no-cache makes OkHttp revalidate with the server rather than serve a stored response.
        CacheControl cc = new CacheControl.Builder().noCache().build();
        reqBuilder = reqBuilder.cacheControl(cc);

        // HttpUrl.parse returns null for a malformed URL, so newBuilder then throws
        // NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        Iterator iterator = queryParams.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            // Each pair is percent-encoded and appended after any query already present in url.
            urlBuilder = urlBuilder.addQueryParameter((String) next.getKey(), (String) next.getValue());
        }

        HttpUrl httpUrl = urlBuilder.build();

        reqBuilder = reqBuilder.url(httpUrl);

        iterator = headers.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry header = (Map.Entry) iterator.next();
            reqBuilder = reqBuilder.addHeader((String) header.getKey(), (String) header.getValue());

        }

        RequestBody body = bodyBuilder == null ? null : bodyBuilder.build();

        // OkHttp requires a body for POST, PUT and PATCH and rejects one for GET and HEAD, so the
        // method must match whether form fields were added or build throws
        // IllegalArgumentException.
        reqBuilder = reqBuilder.method(method.name(), body);

        Request request = reqBuilder.build();
        return request;
    }

    private MultipartBody.Builder ensureBodyBuilder() {
        if (bodyBuilder == null) {
            bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }
        return bodyBuilder;
    }

    public ApiResponse execute() {
        Request request = buildRequest();
        // Blocks the calling thread until the response headers arrive.
        Response response = client.newCall(request).execute();

        return ApiResponse.fromResponse(response);
    }

    public ApiCall addHeader(String name, String value) {
        // The map holds one value per name, so a second call with the same name replaces the
        // first.
        headers.put(name, value);
        return this;
    }

    public ApiCall addHeaderEntry(Map.Entry entry) {
        return addHeader((String) entry.getKey(), (String) entry.getValue());
    }

    public String getMethodName() {
        return method.name();
    }


    public ApiCall addFormField(String name, String value) {
        bodyBuilder = ensureBodyBuilder().addFormDataPart(name, value);
        return this;
    }

    public ApiCall addFileField(String name, String filename,
                                String mediaType, File file) {
        // MediaType.parse returns null for an unparseable type string; the file's bytes are read
        // when the request is written, not here.
        RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
        bodyBuilder = ensureBodyBuilder().addFormDataPart(name, filename, fileBody);
        return this;
    }
}
