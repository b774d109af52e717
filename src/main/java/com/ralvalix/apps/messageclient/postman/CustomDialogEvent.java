/*
 * Click handler that CustomDialog calls when one of its buttons is pressed.
 */
package com.ralvalix.apps.messageclient.postman;

public interface CustomDialogEvent {
     void click();
}
