package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * An error reported by a data service, either as a message or as the exception that was caught.
 */
public class ModelErrorData implements Serializable {

    private static final long serialVersionUID = -1675029048816315392L;

    private final String message;
    private final Exception exception;

    public ModelErrorData(Exception exception) {
        this.message = exception.getMessage();
        this.exception = exception;
    }

    public ModelErrorData(String message) {
        this.message = message;
        this.exception = null;
    }

    @Override
    public String toString() {
        return "ModelErrorData{" +
                "message=" + message +
                ", exception=" + exception +
                '}';
    }
}
