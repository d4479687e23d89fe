package app.http;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import m7.c_2;
import m7.q_2;
import m7.s_2;
import m7.t_2;
import m7.u_2;
import m7.x_2;
import m7.y_2;
import m7.z_2;

public class ApiCall {

    private static final u_2 client = new u_2().x()
        .b(10000L, TimeUnit.MILLISECONDS).a();

    private final HttpMethod method;
    private final String url;
    private final Map queryParams;
    private final Map headers;
    private t_2.a_2 bodyBuilder = null;

    public ApiCall(HttpMethod method, String url, Map queryParams) {
        this.method = method;
        this.url = url;
        this.queryParams = queryParams;
        headers = new HashMap<>();
    }

    private x_2 buildRequest() {

        x_2.a_2 reqBuilder = new x_2.a_2();

        c_2 cc = new c_2.a_2().c().a();
        reqBuilder = reqBuilder.b(cc);

        q_2.a_2 urlBuilder = q_2.q(url).o();

        Iterator iterator = queryParams.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            urlBuilder = urlBuilder.a((String) next.getKey(), (String) next.getValue());
        }

        q_2 httpUrl = urlBuilder.b();

        reqBuilder = reqBuilder.g(httpUrl);

        iterator = headers.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry header = (Map.Entry) iterator.next();
            reqBuilder = reqBuilder.c((String) header.getKey(), (String) header.getValue());

        }

        t_2 body = bodyBuilder == null ? null : bodyBuilder.d();

        reqBuilder = reqBuilder.e(method.name(), body);

        x_2 request = reqBuilder.a();
        return request;
    }

    private t_2.a_2 ensureBodyBuilder() {
        if (bodyBuilder == null) {
            bodyBuilder = new t_2.a_2().e(t_2.j);
        }
        return bodyBuilder;
    }

    public ApiResponse execute() {
        x_2 request = buildRequest();
        z_2 response = client.y(request).a();

        return ApiResponse.fromResponse(response);
    }

    public ApiCall addHeader(String name, String value) {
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
        bodyBuilder = ensureBodyBuilder().a(name, value);
        return this;
    }

    public ApiCall addFileField(String name, String filename,
                                String mediaType, File file) {
        y_2 fileBody = y_2.c(s_2.d(mediaType), file);
        bodyBuilder = ensureBodyBuilder().b(name, filename, fileBody);
        return this;
    }
}
