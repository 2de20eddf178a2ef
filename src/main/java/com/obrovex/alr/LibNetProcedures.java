package com.obrovex.alr;

public class LibNetProcedures {


    public final static int NETLIB_STATE_NONE = 0;
    public final static int NETLIB_STATE_READ_DIR_FTP1 = 1;
    /**
     * Holds 2, distinct from FTP1, so the two steps can be told apart.
     */
    public final static int NETLIB_STATE_READ_DIR_FTP2 = 2;

}
