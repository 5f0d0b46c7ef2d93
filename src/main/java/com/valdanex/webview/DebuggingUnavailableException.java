/*
 * Checked exception whose only content is its message; it can be constructed only within this
 * package.
 */
package com.valdanex.webview;

public class DebuggingUnavailableException extends Exception {

    DebuggingUnavailableException(String message) {
        super(message);
    }

}
