package com.obrovex.alr;

public class LibNetProcedures {


    public final static int NETLIB_STATE_NONE = 0;
    public final static int NETLIB_STATE_READ_DIR_FTP1 = 1;
    /**
     * Holds 1, the same as FTP1, so the two compare equal.
     */
    public final static int NETLIB_STATE_READ_DIR_FTP2 = 1;

}
