package com.melvitro.hl7.util;

/**
 * Class to hold constants for the HL7 query response status.
 */
public class QueryResponseStatus {

    /**
     ** No errors.
     **/
    public static final String OK = "OK";

    /**
     ** No data found.
     **/
    public static final String NF = "NF";

    /**
     ** Application error.
     **/
    public static final String AE = "AE";

    /**
     ** Application reject.
     **/
    public static final String AR = "AR";
}
