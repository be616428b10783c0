/* Stand-in for the maker's in-house library com.kevin.core (not served): RestClientBuilder
 * collects the path and parameters of one request to the app's back end and builds the RestClient
 * that sends it. url/always/setUrl set a form-encoded POST path, postUrl a JSON-body POST path;
 * param/params/put/setParam/addParam add one parameter (null values are left out). */
package com.kevin.core.http.net;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RestClientBuilder {

    String path;
    boolean jsonBody;
    final Map<String, Object> params = new LinkedHashMap<>();
    /** keys whose values are already form-encoded and are written as they are */
    final Set<String> preEncoded = new LinkedHashSet<>();

    public static RestClientBuilder builder() {
        return new RestClientBuilder();
    }

    public RestClientBuilder url(String path) {
        this.path = path;
        this.jsonBody = false;
        return this;
    }

    public RestClientBuilder always(String path) {
        return url(path);
    }

    public RestClientBuilder setUrl(String path) {
        return url(path);
    }

    /** The parameters go as a JSON object body instead of a form. */
    public RestClientBuilder postUrl(String path) {
        this.path = path;
        this.jsonBody = true;
        return this;
    }

    public RestClientBuilder params(String key, Object value) {
        if (key != null) {
            preEncoded.remove(key);
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return this;
    }

    public RestClientBuilder params(Map<String, ?> map) {
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                params(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public RestClientBuilder setParams(Map<String, ?> map) {
        return params(map);
    }

    public RestClientBuilder param(String key, Object value) {
        return params(key, value);
    }

    public RestClientBuilder put(String key, Object value) {
        return params(key, value);
    }

    public RestClientBuilder setParam(String key, Object value) {
        return params(key, value);
    }

    public RestClientBuilder addParam(String key, Object value) {
        return params(key, value);
    }

    /** A body parameter; alreadyEncoded = true writes the value into the form without encoding it. */
    public RestClientBuilder bodyParam(String key, String value, boolean alreadyEncoded) {
        params(key, value);
        if (alreadyEncoded && value != null) {
            preEncoded.add(key);
        }
        return this;
    }

    public <T> RestClient<T> build(Class<T> responseClass) {
        return new RestClient<>(this, responseClass);
    }

    public <T> RestClient<T> responseClass(Class<T> responseClass) {
        return build(responseClass);
    }

    public <T> RestClient<T> clz(Class<T> responseClass) {
        return build(responseClass);
    }
}
