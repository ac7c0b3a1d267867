/*
 * Stand-in for the RootTools library's exception (no registry serves the library); see
 * RootTools in the folder above.
 */
package com.stericson.RootTools.exceptions;

public class RootToolsException extends Exception {

    public RootToolsException(String message, Throwable cause) {
        super(message, cause);
    }
}
