/*
 * Holds one SMS record as seven string fields with matching getters and setters, doing no checks
 * or conversion. The constructor takes smsRecipient before smsTo, the reverse of the field order,
 * so callers must pass arguments in constructor order. Each field starts null until set.
 */
package org.solnobex.ibeams;

public class smsListClass {
	String smsID = null;
	String smsTo = null;
	String smsRecipient = null;
	/**
	 * smsParts is stored as text, so any count it holds must be parsed by the caller.
	 */
	String smsParts = null;
	String smsMessage = null;
	String smsFor = null;
	String smsResponse = null;

	public smsListClass(String smsID, String smsRecipient, String smsTo,
			String smsParts, String smsMessage, String smsFor,
			String smsResponse) {
		this.smsID = smsID;
		this.smsRecipient = smsRecipient;
		this.smsTo = smsTo;
		this.smsParts = smsParts;
		this.smsMessage = smsMessage;
		this.smsFor = smsFor;
		this.smsResponse = smsResponse;
	}

	public String getsmsID() {
		return this.smsID;
	}

	public void setsmsID(String smsID) {
		this.smsID = smsID;
	}

	public String getsmsRecipient() {
		return this.smsRecipient;
	}

	public void setsmsRecipient(String smsRecipient) {
		this.smsRecipient = smsRecipient;
	}

	public String getsmsTo() {
		return this.smsTo;
	}

	public void setsmsTo(String smsTo) {
		this.smsTo = smsTo;
	}

	public String getsmsParts() {
		return this.smsParts;
	}

	public void setsmsParts(String smsParts) {
		this.smsParts = smsParts;
	}

	public String getsmsMessage() {
		return this.smsMessage;
	}

	public void setsmsMessage(String smsMessage) {
		this.smsMessage = smsMessage;
	}

	public String getsmsFor() {
		return this.smsFor;
	}

	public void setsmsFor(String smsFor) {
		this.smsFor = smsFor;
	}

	public String getsmsResponse() {
		return this.smsResponse;
	}

	public void setsmsResponse(String smsResponse) {
		this.smsResponse = smsResponse;
	}

}
