package com.peltanor.util;

public class VinValidator
{
    /**
     * Returns whether the given string matches the VIN pattern:
     * 13 letters or digits other than I, O and Q, followed by 4 digits.
     */
    public static boolean isValidVin(String vin)
    {
        // The && intersection removes I, O and Q in both cases, and lowercase letters are allowed.
        String VIN_NUMBER_REGEX = "^([[[A-Z][a-z][0-9]]&&[^ioqIOQ]]){13}([0-9]){4}$";
        java.util.regex.Pattern vinPattern = java.util.regex.Pattern.compile(VIN_NUMBER_REGEX);
        java.util.regex.Matcher vinMatcher = vinPattern.matcher(vin);
        return vinMatcher.matches();
    }
}
