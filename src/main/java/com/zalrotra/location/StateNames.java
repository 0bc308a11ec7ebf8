/*
 * Converts between US state names and two-letter codes by a linear search of one fixed table,
 * matching without regard to case. A miss returns the input unchanged, so callers can pass either
 * form and get something printable back.
 */
package com.zalrotra.location;

/**
 * US state names and their two-letter postal codes. A name or code that is not in the table is
 * returned as it was given (null stays null).
 */
public final class StateNames {

    /**
     * Each row is {name, code}. The table has 51 rows, because District of Columbia is included.
     * The first matching row wins.
     */
    private static final String[][] STATES = {
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
            {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
            {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
            {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
            {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
            {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
            {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
            {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
            {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
            {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"}
    };

    // "Illinois" gives "IL"
    public static String getStateAbbreviation(String stateName) {
        // equalsIgnoreCase is false for null, so a null name falls through and comes back as null.
        // "illinois" gives "IL" just as "Illinois" does.
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][0].equalsIgnoreCase(stateName)) {
                return STATES[i][1];
            }
        }
        // An unknown name, or one that is already a code such as "TX", comes back unchanged.
        return stateName;
    }

    // "IL" gives "Illinois"
    public static String getStateName(String stateCode) {
        // Codes are matched without regard to case, so "il" gives "Illinois". A full name passed
        // here matches no code and is returned as it is.
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][1].equalsIgnoreCase(stateCode)) {
                return STATES[i][0];
            }
        }
        return stateCode;
    }
}
