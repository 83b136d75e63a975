package com.ixlevio.trapcall.host;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the device's phone: the hidden call control that TrapCall reaches by reflection
 * answers a phone that counts the calls it was asked to end, with the ringer mode at that moment;
 * and texts arrive as the phone's SMS-DELIVER PDUs.
 */
@Implements(TelephonyManager.class)
public class ShadowPhone extends ShadowTelephonyManager {
	
	public static int endedCalls;
	public static int ringerAtEnd;
	
	private static final ITelephony PHONE = new ITelephony() {
		public boolean endCall() {
			endedCalls++;
			ringerAtEnd = ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
			return true;
		}
	};
	
	/**
	 * getITelephony always hands back this one object, with no telephony service behind it, and
	 * its endCall returns true whether or not a call is ringing.
	 */
	@Implementation
	protected static ITelephony getITelephony() {
		return PHONE;
	}
	
	/** A GSM SMS-DELIVER PDU from that number, its text in the 7-bit alphabet. */
	public static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replaceAll("\\D", "");
		pdu.write(0);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String semiOctets = (digits.length() % 2 == 0) ? digits : digits + "F";
		for (int i = 0; i < semiOctets.length(); i += 2) {
			pdu.write(Character.digit(semiOctets.charAt(i + 1), 16) << 4 | Character.digit(semiOctets.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(0);
		pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x01, 0, 0, 0 }, 0, 7);
		pdu.write(text.length());
		int bits = 0;
		int septets = 0;
		for (char c : text.toCharArray()) {
			septets |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8) {
				pdu.write(septets & 0xff);
				septets >>= 8;
			}
		}
		if (bits > 0) {
			pdu.write(septets);
		}
		return pdu.toByteArray();
	}
	
}
