/*
 * Turns the PDUs of one incoming SMS broadcast into a single PostmanMessage, decoding each PDU
 * with the format that the broadcast carries.
 */
package com.ralvalix.apps.messageclient.postman.messages;

import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Reads the message out of an SMS_RECEIVED or SMS_DELIVER broadcast.
 */
public class SMSHelper {

    /**
     * The sender and time come from the first part; the body joins every part in order.
     */
    public static PostmanMessage getPostmanMessage(Bundle extras) {
        Object[] pdus = (Object[]) extras.get("pdus");
        String format = extras.getString("format");
        SmsMessage first = null;
        StringBuilder body = new StringBuilder();
        // A long SMS arrives as several PDUs, and appending each part's body in array order
        // rebuilds the text: parts "Hel" and "lo" give "Hello".
        for (Object pdu : pdus) {
            SmsMessage part = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (first == null) {
                first = part;
            }
            body.append(part.getMessageBody());
        }
        return new PostmanMessage(first.getOriginatingAddress(), body.toString(), first.getTimestampMillis());
    }
}
