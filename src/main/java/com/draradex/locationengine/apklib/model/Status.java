package com.draradex.locationengine.apklib.model;

/**
 * Result of a controller request: code 200 means accepted (or answered, with the answer in
 * result), 500 means an error described by message. Code 0 means nothing to report.
 */
public class Status {
    int code;
    String message;
    Object result;

    public Status() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
