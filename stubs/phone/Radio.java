// Stand-in for the phone's radio, which Robolectric lacks: it delivers an incoming SMS as the
// phone does, as an ordered SMS_RECEIVED broadcast whose "pdus" extra holds 3GPP SMS-DELIVER PDUs.
// A sender of digits (with an optional leading +) is a phone number; any other sender is an
// alphanumeric sender ID, packed in the GSM 7-bit alphabet. The body is sent as UCS-2, in parts of
// at most 70 characters.
package phone;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Radio {
    private static final int PART_LENGTH = 70;

    public static void deliver(Context context, String sender, String body) {
        deliver(context, sender, body, System.currentTimeMillis());
    }

    public static void deliver(Context context, String sender, String body, long timeMillis) {
        List<Object> pdus = new ArrayList<Object>();
        // The start == 0 test makes an empty body still give one empty part; a 150-character body
        // gives parts of 70, 70 and 10. The parts carry no user data header, unlike a real
        // multipart SMS, which links its parts with one.
        for (int start = 0; start == 0 || start < body.length(); start += PART_LENGTH) {
            pdus.add(deliverPdu(sender, body.substring(start, Math.min(body.length(), start + PART_LENGTH)), timeMillis));
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus.toArray());
        intent.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(intent, null);
    }

    static byte[] deliverPdu(String sender, String body, long timeMillis) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        writeAddress(pdu, sender);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // data coding scheme: UCS-2
        writeTimestamp(pdu, timeMillis);
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private static void writeAddress(ByteArrayOutputStream pdu, String address) {
        if (address.matches("\\+?[0-9]+")) {
            String digits = address.replace("+", "");
            pdu.write(digits.length());
            pdu.write(address.startsWith("+") ? 0x91 : 0x81);
            writeSemiOctets(pdu, digits.length() % 2 == 0 ? digits : digits + "F");
        } else {
            byte[] packed = packSeptets(address);
            pdu.write((address.length() * 7 + 3) / 4); // useful semi-octets
            pdu.write(0xD0); // alphanumeric
            pdu.write(packed, 0, packed.length);
        }
    }

    /** Swapped BCD: "1234" gives 0x21 0x43. */
    private static void writeSemiOctets(ByteArrayOutputStream pdu, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
    }

    /** Letters, digits, space and '-' have the same code in the GSM 7-bit default alphabet. */
    private static byte[] packSeptets(String text) {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        int bits = 0;
        int accumulator = 0;
        for (char c : text.toCharArray()) {
            accumulator |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                packed.write(accumulator & 0xFF);
                accumulator >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            packed.write(accumulator & 0xFF);
        }
        return packed.toByteArray();
    }

    /** The service centre time stamp, in UTC. */
    private static void writeTimestamp(ByteArrayOutputStream pdu, long timeMillis) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(timeMillis);
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", time.get(Calendar.YEAR) % 100,
                time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), time.get(Calendar.SECOND)));
    }
}
