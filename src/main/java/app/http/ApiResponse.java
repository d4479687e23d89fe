package app.http;

import m7.p_2;
import m7.z_2;

public class ApiResponse {

    private int code;
    private String body;
    private p_2 headers;

    ApiResponse(int code, String body, p_2 headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    static ApiResponse fromResponse(z_2 response) {
        String body;
        if (response.a() == null)
            body = null;
        else
            body = response.a().m();

        return new ApiResponse(response.c(), body, response.m());
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String header(String name) {
        return headers.c(name);
    }
}
