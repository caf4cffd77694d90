package com.obleren.library;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** This is a class that contains static functions serving things often
 * needed for Android development.
 *
 */

public final class B2Functions {

	/** Displays a short toast on the screen.
	 * @param context The application context
	 * @param message The message to display
	 */

	final public static void MakeToast(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Displays a long toast on the screen.
	 * @param context The application context
	 * @param message The message to display
	 */

	final public static void MakeLongToast(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/** Method to generate a Base64 encoded HMAC-SHA1 hash of a string
	 * 
	 * @param baseString The string to hash
	 * @param keyString The HMAC key
	 * @return A hash string
	 */

	final public static String sha1(String baseString, String keyString) throws UnsupportedEncodingException,
																				NoSuchAlgorithmException, InvalidKeyException {
		// Both key and message are encoded as UTF-8, so the HMAC for non-ASCII input is the same
		// on every device, whatever its default charset.
		SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);

	    // compute the HMAC of the UTF-8 bytes of the string
	    byte[] bytes = mac.doFinal(baseString.getBytes("UTF-8"));

		// DEFAULT Base64 ends the output with a newline. The 20-byte HMAC-SHA1 becomes 28
		// characters plus that newline.
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}


	/** Method to generate a string that acts as a key for encoding. The function takes all the
	 * values from the API call, adds every second value to form one string and the remaining values
	 * to form another, appends these two strings together and hashes the result.
	 * 
	 * @param myArray A list of values from the API call.
	 * @return A hash string
	 */

	final public static String getSalt(ArrayList<String> myArray) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Items alternate between the two halves by position, starting with index 0. Example:
		// ["a","b","c","d","e"] gives firstHalf "ace" and lastHalf "bd", so "acebd" is hashed.
		// Reordering the list changes the result, and an empty list still yields a hash.
		String firstHalf = "";
		String lastHalf = "";

		int count = 0;
		for (String code : myArray) {
			if (count % 2 == 0)
				firstHalf += code;
			else
				lastHalf += code;
			count++;
		}

		return B2Functions.sha1(firstHalf+lastHalf, "HMAC_KEY_PLACEHOLDER");
	}

	/** Method to convert date string from one format to another.
	 * 
	 * @param A date string, the format it is currently in and the format it needs to be in.
	 * @return A formatted date string 
	 */

	final public static String changeStringDateFormat(String dateString, String currentFormat, String newFormat) throws ParseException {
		// Both formatters use the device's default locale and time zone. They are built per call,
		// so no SimpleDateFormat instance is shared between callers.
		SimpleDateFormat curFormater = new SimpleDateFormat(currentFormat);
		// parse() reads from the start of the string and ignores any trailing text. It throws
		// ParseException only when no date matches at the start.
		Date dateObj = curFormater.parse(dateString);
		SimpleDateFormat postFormater = new SimpleDateFormat(newFormat);
		return postFormater.format(dateObj);
	}

	/** Method to convert a date string to a Date object
	 * 
	 * @param A date string and the format it is in.
	 * @return A Date object 
	 */

	final public static Date stringToDate(String dateString, String currentFormat) throws ParseException {
		SimpleDateFormat curFormater = new SimpleDateFormat(currentFormat);
		return curFormater.parse(dateString);
	}

	/** Method to convert a Date object to a date string
	 * 
	 * @param A Date object and the format to use.
	 * @return A date string 
	 */

	final public static String dateToString(Date date, String Format) {
		SimpleDateFormat postFormatter = new SimpleDateFormat(Format);
		return postFormatter.format(date);
	}
	
}
