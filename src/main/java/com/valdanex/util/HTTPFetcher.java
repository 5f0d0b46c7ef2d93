/*
 * Performs one GET or POST through Volley and reports the outcome to a PendingResult as an
 * HTTPResult. Each call builds its own uncached RequestQueue, starts it, and stops it from
 * whichever listener fires, so a queue lives for only one request. Server answers, including error
 * statuses, yield a status code and decoded body; a failure with no response yields code -1 plus
 * the VolleyError, which HTTPResult.toJSON reports as an error flag and description.
 */
package com.valdanex.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPFetcher {

    // public API

    public void request(String method, String uri, Map<String, String> headers, String body, final PendingResult<HTTPResult> pendingResult) throws UnsupportedMethodError {
        // NoCache with a fresh network layer means no response is reused between calls.
        final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.add(new FetcherRequest(method, uri, headers, body, new Response.Listener<HTTPResult>() {
            @Override
            public void onResponse(HTTPResult response) {
                // Stopping the queue ends its dispatcher threads; without it every call would
                // leave a running queue behind.
                queue.stop();
                pendingResult.finishWithResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                NetworkResponse response = error.networkResponse;
                // networkResponse is null when no response arrived at all, as on a connection
                // failure.
                if (response == null) {
                    // -1 stands for "no status"; the body is empty and the error is kept so toJSON
                    // can report it.
                    pendingResult.finishWithResult(new HTTPResult(-1, "", error));
                } else {
                    // An error status from the server is delivered like a success, with its body
                    // and a null error, so callers tell them apart only by code.
                    String body = parseNetworkResponseBody(response);
                    pendingResult.finishWithResult(new HTTPResult(response.statusCode, body, null));
                }
            }
        }));
        queue.start();
    }

    // private helpers

    private static final class FetcherRequest extends Request<HTTPResult> {

        /**
         * 70-second timeout with no retries: a slow server fails once after 70 s rather than being
         * asked again.
         */
        private static final int TIMEOUT_MS = 70000;
        private static final int MAX_RETRIES = 0;

        private final Map<String, String> mHeaders;
        private final String mBody;
        private final Response.Listener<HTTPResult> mSuccessListener;

        FetcherRequest(String method, String url, Map<String, String> headers, String body, Response.Listener<HTTPResult> listener, Response.ErrorListener errorListener) throws UnsupportedMethodError {
            // The method string is converted before anything is queued, so an unsupported method
            // throws out of the constructor and out of request.
            super(methodConstantForString(method), url, errorListener);
            mHeaders = headers;
            mBody = body;
            mSuccessListener = listener;
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        protected Response<HTTPResult> parseNetworkResponse(NetworkResponse response) {
            String decodedBody = parseNetworkResponseBody(response);
            // The parsed cache entry is passed along as Volley expects, but NoCache never stores
            // it.
            return Response.success(new HTTPResult(response.statusCode, decodedBody, null), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(HTTPResult response) {
            mSuccessListener.onResponse(response);
        }

        @Override
        public byte[] getBody() {
            // The body text is sent as UTF-8 bytes regardless of any headers.
            return mBody.getBytes(Charsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

    }

    private static String parseNetworkResponseBody(NetworkResponse response) {
        try {
            // Uses the charset named in Content-Type, or UTF-8 when none is given; a charset name
            // Java does not know also falls back to UTF-8 below.
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            return new String(response.data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(response.data, Charsets.UTF_8);
        }
    }

    private static int methodConstantForString(String method) throws UnsupportedMethodError {
        // Matching ignores case: "Post" and "POST" both give POST, while anything else, such as
        // PUT, throws.
        String lowerMethod = method.toLowerCase();

        if (lowerMethod.equals("get")) {
            return Request.Method.GET;
        }

        if (lowerMethod.equals("post")) {
            return Request.Method.POST;
        }

        throw new UnsupportedMethodError("Unsupported HTTP method: " + method);
    }

    // ancillary classes

    public static class UnsupportedMethodError extends Exception {
        UnsupportedMethodError(String s) {
            super(s);
        }
    }

    /**
     * Immutable outcome of one request; a non-null mError marks a failure with no server response.
     */
    public static class HTTPResult {

        private final int mStatusCode;
        private final String mBody;
        private final Exception mError;

        HTTPResult(int statusCode, String body, Exception error) {
            mStatusCode = statusCode;
            mBody = body;
            mError = error;
        }

        /**
         * On error the JSON holds only error and errorDescription, with no code or body; a 404
         * answer instead gives error false, code 404 and the response body.
         */
        public JSONObject toJSON() throws JSONException{
            JSONObject result = new JSONObject();
            if (mError == null) {
                result.put("error", false);
                result.put("code", mStatusCode);
                result.put("body", mBody);
            } else {
                result.put("error", true);
                result.put("errorDescription", mError.getMessage());
            }
            return result;
        }

    }

}
