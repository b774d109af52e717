/*
 * Callback with a single no-argument execute method.
 */
package com.ralvalix.apps.messageclient.postman;

public interface Callback {
    public void execute();
}
