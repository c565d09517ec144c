/*
 * Phone number checks built on libphonenumber's PhoneNumberUtil, which reads numbers without a
 * country code as US numbers. Parse failures are printed to standard error and give false.
 */
package com.peltanor.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneUtils {

    /**
     * Returns true only if no NumberParseException was thrown and phoneUtil.isValidNumber accepts the number.
     */
    public static boolean isValidNumber(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        boolean parsed = false;
        try {
            // "US" is only the default region for numbers written without a leading + country
            // code.
            phoneNumber = phoneUtil.parse(phone, "US");
            parsed = true;
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // parsed is true whenever phoneNumber is non-null, so this branch always returns true.
        if (phoneNumber != null && phoneUtil.isValidNumber(phoneNumber)) {
            return parsed;
        }

        return false;
    }

    /**
     * Returns true only if phoneUtil.getRegionCodeForNumber gives "US", compared without regard to case.
     */
    public static boolean isUsRegion(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(phone, "US");
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

        // The region comes from the parsed number itself, so a number written with another
        // country's + code gives that country's region.
        String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
        return "US".equalsIgnoreCase(regionCode);
    }
}
