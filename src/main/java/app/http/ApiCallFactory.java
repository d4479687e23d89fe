/*
 * Wraps the ApiCall constructor so calls can be created through an instance.
 */
package app.http;

import java.util.Map;

public class ApiCallFactory {

    public ApiCall create(HttpMethod method, String url, Map queryParams) {
        return new ApiCall(method, url, queryParams);
    }
}
