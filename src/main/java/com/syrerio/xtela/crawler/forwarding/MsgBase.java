package com.syrerio.xtela.crawler.forwarding;

/**
 * Values are octal because of the leading zero, so each base flag is one bit: CRAWLER_MSG 1,
 * PARSER_MSG 2, FORWARDING_MSG 4, DEBUG 8, INFORMATIONAL 16, DATA 32, TRACE 64.
 */
public interface MsgBase {
    
    //states (not actually messages in themselves)
    public final static int NO_STATE = 0000;
    public final static int CRAWLER_MSG = 0001;
    public final static int PARSER_MSG = 0002;
    public final static int FORWARDING_MSG = 0004;
    
    //message groups (by type)
    public final static int DEBUG = 00010;
    public final static int INFORMATIONAL = 00020;
    public final static int DATA = 00040;
    public final static int TRACE = 00100;
    
    //importance groups for above groups
    public final static int LOW = 00100;
    public final static int MEDIUM = 00300;
    public final static int HIGH = 00700;
    
    //info incoming types for SI pages....
    public final static int INFO_OUT = 01020;
    public final static int INFO_ERR = 02020;
    
    //debug filter groups...
    public final static int DEBUG_ERROR = 04010;
    public final static int DEBUG_EXCEPTION = 010010;
    public final static int DEBUG_CRITICAL = 020010;
    
    //importance groups by numerical values (interpreted by current group)
    public final static int URGENT = LOW;
    public final static int IMPORTANT = MEDIUM;
    public final static int UNIMPORTANT = HIGH;
    
    //crawler data msgs
    public final static int CWL_NODE_COMPLETION = 040041;
    public final static int CWL_CONSTRAINT_VIOLATION = 0100041;
    public final static int CWL_CONNECTION_PROBLEM = 0200041;

    public int getMsgId();
    
    public void clean();

}// end interface
