/*
 * Holds a received message's sender, its body and its receive time in epoch milliseconds, all
 * fixed at construction.
 */
package com.ralvalix.apps.messageclient.postman.messages;

import android.text.format.DateUtils;

import java.text.DateFormat;

public class PostmanMessage {

    private String entireMessageBody;
    private long receivedTime;
    private String sender;

    public PostmanMessage(String sender, String entireMessageBody, long receivedTime) {
        this.entireMessageBody = entireMessageBody;
        this.receivedTime = receivedTime;
        this.sender = sender;
    }

    //Getter methods for each parameter
    public String getEntireMessageBody() {
        return entireMessageBody;
    }

    public String getSender() {
        return sender;
    }

    /*
    * Formats the received time to a humanly readable string
     */
    public String getDisplayReceivedTime() {
        // formatSameDayTime shows only the SHORT time when receivedTime falls on the same day as
        // now, and the MEDIUM date otherwise; the cast is there because it returns a CharSequence.
        return (String) DateUtils.formatSameDayTime(receivedTime,
                System.currentTimeMillis(),
                DateFormat.MEDIUM,
                DateFormat.SHORT);
    }

    public long getReceivedTime() {
        return receivedTime;
    }
}
