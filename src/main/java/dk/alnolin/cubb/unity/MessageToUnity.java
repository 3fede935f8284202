/*
 * Builds one native-to-Unity message from the type followed by '|'-separated fields. IDs, numbers
 * and enum names go as raw text, and bytes and strings go as Base64.
 */
package dk.alnolin.cubb.unity;

import android.util.Base64;

import java.nio.charset.Charset;

class MessageToUnity {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final StringBuilder buf;

	public MessageToUnity(String msgType) {
		this.buf = new StringBuilder(msgType);
	}

	public MessageToUnity addEnum(Enum e) {
		this.buf.append('|').append(e.name());
		return this;
	}

	public MessageToUnity addInt(int i) {
		this.buf.append('|').append(Integer.toString(i));
		return this;
	}

	public MessageToUnity addID(String s) {
		this.buf.append('|').append(s);
		return this;
	}

	public MessageToUnity addBytes(byte[] a) {
		// NO_WRAP keeps Base64 free of line breaks. "%" stands for null, which keeps it apart from
		// an empty array, since that encodes as "".
		this.buf.append('|').append(a == null ? "%" : Base64.encodeToString(a, Base64.NO_WRAP));
		return this;
	}

	public MessageToUnity addString(String s) {
		return this.addBytes(s == null ? null : s.getBytes(UTF8));
	}

	public String serialize() {
		return this.buf.toString(); // base64 contains only allowed characters
	}
}
