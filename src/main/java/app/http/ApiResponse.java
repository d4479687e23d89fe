/*
 * Copies an OkHttp Response into a status code, the full body text and its headers.
 */
package app.http;

import okhttp3.Headers;
import okhttp3.Response;

public class ApiResponse {

    private int code;
    private String body;
    private Headers headers;

    ApiResponse(int code, String body, Headers headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    static ApiResponse fromResponse(Response response) {
        String body;
        // string() reads the whole body into memory and closes it, which also releases the
        // response.
        if (response.body() == null)
            body = null;
        else
            body = response.body().string();

        return new ApiResponse(response.code(), body, response.headers());
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String header(String name) {
        // OkHttp matches the name case-insensitively and returns the last value for it, or null
        // when absent.
        return headers.get(name);
    }
}
