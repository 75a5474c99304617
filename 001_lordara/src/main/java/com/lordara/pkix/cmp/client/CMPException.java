package com.lordara.pkix.cmp.client;

/**
 * A failure of a CMP operation. The category tells where it failed: 1 local processing, 2
 * transport or server, 3 key store, 4 unsupported request, 6 response verification. The code,
 * class and method ids locate it further.
 */
public class CMPException extends Exception {

	private int category;
	private short code;
	private short classId;
	private short methodId;

	/**
	 * Leaves category 0, which is none of the listed categories.
	 */
	public CMPException() {
		super();
	}

	/**
	 * code, classId and methodId stay 0.
	 */
	public CMPException(int category, String msg) {
		super(msg);
		this.category = category;
	}

	public CMPException(int category, short code, short classId, short methodId, String msg) {
		super(msg);
		this.category = category;
		this.code = code;
		this.classId = classId;
		this.methodId = methodId;
	}

	public String toString() {
		// Example: category 3 from the short constructor prints "CMPException[3/0/0/0]: " followed
		// by the message.
		return "CMPException[" + category + "/" + code + "/" + classId + "/" + methodId + "]: " + getMessage();
	}
}
