/*
 * Immutable holder for one trusted sender's name, shown in list rows and used when removing that
 * sender.
 */
package com.ralvalix.apps.messageclient.postman.views.trustedsenders;

public class TrustedSender {

    private final String sendersName;

    public TrustedSender(String sender) {
        this.sendersName = sender;
    }

    public String getSendersName() {
        return sendersName;
    }

}
