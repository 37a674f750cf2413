/*
 * Keeps ad targeting values in static fields shared by the whole process. The static initializer
 * and resetData set gender to UNKNOWN, test mode to false and the rest to null. Keywords can be
 * held as one string or as a set. Age is stored only as a birth date, so setAge and getAge convert
 * through calendar years. Push is switched on or off by storing or clearing a registration id in
 * DeviceRegistry and starting or stopping PushService.
 */
package com.pririria.adlocus;

import android.content.Context;
import android.content.Intent;

import com.pririria.adlocus.util.DeviceRegistry;
import com.pririria.adlocus.push.PushService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class AdLocusTargeting {

	public enum Gender {UNKNOWN, MALE, FEMALE};
	
	private static boolean testMode;
	
	private static Gender gender;
	
	private static GregorianCalendar birthDate;
	
	private static String postalCode;
	
	private static String keywords;
	
	private static Set keywordSet;

	static {
		resetData();
	}
	
	public static void addKeyword(String keyword){
		// The set is created here because resetData leaves it null; adding a keyword twice keeps
		// one copy, since it is a HashSet.
		if (keywordSet == null)
			keywordSet = new HashSet();
		keywordSet.add(keyword);
	}
	
	public static void disablePush(Context context) {
		// The id is cleared before the service stops, so from then on isNeedPush returns false.
		DeviceRegistry.setRegistrationId(context, null);
		context.stopService(new Intent(context, PushService.class));
	}
	
	public static void enablePush(Context context, String registration_id) {
		DeviceRegistry.setRegistrationId(context, registration_id);
		context.startService(new Intent(context, PushService.class));
	}

	public static int getAge(){
		if (birthDate != null){
			// Subtracts years only, ignoring month and day; returns -1 when no birth date is set.
			int bYear = birthDate.get(Calendar.YEAR);
			int cYear = Calendar.getInstance().get(Calendar.YEAR);
			return cYear - bYear;
		}
		return -1;
	}
	
	public static GregorianCalendar getBirthDate(){
		return birthDate;
	}
	
	public static Gender getGender(){
		return gender;
	}
	
	public static Set getKeywordSet() {
		// Returns the stored set itself, which is null until a keyword is added or a set is given.
		return keywordSet;
	}

	public static String getKeywords() {
		return keywords;
	}
	
	public static String getPostalCode() {
		return postalCode;
	}

	public static boolean getTestMode() {
		return testMode;
	}
	
	public static boolean isNeedPush(Context context) {
		return DeviceRegistry.getRegistrationId(context) != null;
	}
	
	public static void resetData() {
		testMode = false;
		gender = Gender.UNKNOWN;
		birthDate = null;
		postalCode = null;
		keywords = null;
		keywordSet = null;
	}
	
	public static void setAge(int age){
		int cYear = Calendar.getInstance().get(Calendar.YEAR);
		int bYear = cYear - age;
		// Stores January 1 of the current year minus age, so getAge returns that same age until
		// the calendar year changes.
		birthDate = new GregorianCalendar(bYear, Calendar.JANUARY, 1);
	}
	
	public static void setBirthDate(GregorianCalendar birthDate){
		AdLocusTargeting.birthDate = birthDate;
	}
	
	public static void setGender(Gender gender){
		// Null is stored as UNKNOWN, so getGender never returns null.
		AdLocusTargeting.gender = gender == null ? Gender.UNKNOWN : gender;
	}

	public static void setKeywordSet(Set keywordSet) {
		// The given set replaces the old one, and later addKeyword calls add into it.
		AdLocusTargeting.keywordSet = keywordSet;
	}

	public static void setKeywords(String keywords) {
		AdLocusTargeting.keywords = keywords;
	}
 
	public static void setPostalCode(String postalCode) {
		AdLocusTargeting.postalCode = postalCode;
	}

	public static void setTestMode(boolean testMode) {
		AdLocusTargeting.testMode = testMode;
	}

}
