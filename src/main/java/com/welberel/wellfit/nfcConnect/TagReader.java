/*
 * The NDEF messages carried by the intent are preferred, and the tag's cached message is the
 * fallback. Any runtime failure, such as a short payload or a wrong cast, gives the empty result.
 */
package com.welberel.wellfit.nfcConnect;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Arrays;

/** Reads the text of a tag's first NDEF record (a well-known text record, or any other payload as UTF-8). */
public class TagReader {
	/** The record's text, or "" when the tag holds none. */
	public static String readTag(Tag tag, Intent intent) {
		try {
			NdefMessage message = null;
			Parcelable[] raw = intent == null ? null : intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (raw != null && raw.length > 0) {
				message = (NdefMessage) raw[0];
			} else if (tag != null) {
				Ndef ndef = Ndef.get(tag);
				// The cached message is the one read when the tag was discovered, so no tag I/O
				// happens here. It can be null.
				if (ndef != null) message = ndef.getCachedNdefMessage();
			}
			if (message == null || message.getRecords().length == 0) return "";
			return recordText(message.getRecords()[0]);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String recordText(NdefRecord record) {
		byte[] payload = record.getPayload();
		if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
			// In the status byte, bit 7 picks UTF-16 over UTF-8, and the low 6 bits give the
			// length of the language code. For example, 0x02 means UTF-8 with a 2-byte code, so
			// the text starts at index 3.
			int status = payload[0] & 0xFF;
			int languageLength = status & 0x3F;
			Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
			return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
		}
		// Any other record type is decoded whole as UTF-8.
		return new String(payload, Charset.forName("UTF-8"));
	}
}
