// Stand-in for the Wayz location SDK, which no registry serves.
package com.wayz.location;

public class WzException extends Exception {
    public WzException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
