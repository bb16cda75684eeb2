/*
 * Parses a string such as "42$KEY@bob" into a numeric log code, a message key and an optional user
 * name. It builds the message text on first request from the "messages" resource bundle and the
 * stored params. Input that doesn't parse falls back to code 9000 with key INTERNAL_SERVER_ERROR.
 */
package com.esri.discovery.app.logging;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.client.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SimpleLogCode implements LogCode {

    private int logCode;
    private String messageKey;
    private Object[] params;
    private String message;
    private String userName;

    private static ResourceBundle messageBundle = ResourceBundle.getBundle("messages");

    public SimpleLogCode(final String messageStr, final Object... params) {
        boolean isLogSet = false;
        this.params(params);
        if (!ClientUtil.isEmptyString(messageStr)) {
            int dollarIndex = messageStr.indexOf("$");
            int atIndex = messageStr.indexOf("@");
            // Requiring the "$" past index zero means at least one character must precede it; a
            // leading or missing "$" falls through to the default code.
            if (dollarIndex > 0) {
                try {
                    logCode = Integer.parseInt(messageStr.substring(0, dollarIndex));
                    if (atIndex > 0) {
                        // For "42$KEY@bob" the code is 42, the key is "KEY" and the user name is
                        // "bob".
                        if (dollarIndex < atIndex) {
                            messageKey = messageStr.substring(dollarIndex + 1, atIndex);
                            userName = messageStr.substring(atIndex + 1);
                        } else {
                            messageKey = messageStr.substring(dollarIndex + 1);
                            userName = messageStr.substring(atIndex + 1, dollarIndex);
                        }
                    } else {
                        messageKey = messageStr.substring(dollarIndex + 1);
                    }
                    // Set only once the numeric prefix parses, so "abc$KEY" ends with the default
                    // code and key.
                    isLogSet = true;
                } catch (Exception ignore) {
                }
            }
        }
        if (!isLogSet) {
            logCode = 9000;
            messageKey = "INTERNAL_SERVER_ERROR";
        }
    }

    public int value() {
        return logCode;
    }

    @Override
    public String toString() {
        return messageKey;
    }

    public String message() {
        // The text is cached after the first call, so params set later have no effect on it.
        if (message == null) {
            String pattern = messageBundle.getString(messageKey);
            message = MessageFormat.format(pattern, params);
        }
        return message;
    }

    public String username() {
        if (userName == null) {
            return "";
        }
        return userName;
    }

    public LogCode params(Object... params) {
        this.params = params;
        return this;
    }

}
