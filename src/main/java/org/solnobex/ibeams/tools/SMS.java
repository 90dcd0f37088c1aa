/*
 * Sends a text message through the default SmsManager, splitting long text into parts, and reports
 * the outcome as a string instead of throwing.
 */
package org.solnobex.ibeams.tools;

import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMS {
	public static String sendSMS(String strTxtMsg, String strToNumber) {
		String ibeamsDomain = "";
		try {
			// ibeamsDomain is empty here, so this comparison does not match and the message is
			// sent.
			if (!"sms-gateway.example:1981".equals(ibeamsDomain)) {
				SmsManager smgr = SmsManager.getDefault();
				ArrayList<String> parts = smgr.divideMessage(strTxtMsg);
				smgr.sendMultipartTextMessage(strToNumber, null, parts, null,
						null);
			}
			// "success" means the parts were handed to SmsManager; no sent or delivery intents are
			// passed, so delivery is not reported.
			return "success";
		} catch (Exception e) {
			// Any exception is reported by its message, which can be null.
			return e.getMessage();
		}

	}

}
