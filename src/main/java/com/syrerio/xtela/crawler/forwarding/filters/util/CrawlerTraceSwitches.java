/*
 * Numbers the crawler's trace switches as int constants from 1 to 12. Each switch is an offset
 * from one shared base, so moving the base shifts every switch together.
 */
package com.syrerio.xtela.crawler.forwarding.filters.util;

public class CrawlerTraceSwitches {
   private static final int SWITCHBASE = 1;

   /**
    * Equals OTHER (1 + 11), the highest switch number, so a switch added after OTHER would be
    * larger than this bound.
    */
   public final static int LASTSWITCH   = 12;
   public final static int ENTRYEXIT    = SWITCHBASE + 0;
   public final static int THROWEXIT    = SWITCHBASE + 1;
   public final static int CTOR         = SWITCHBASE + 2;
   public final static int INITIALIZE   = SWITCHBASE + 3;
   public final static int STEP         = SWITCHBASE + 4;
   public final static int STATE        = SWITCHBASE + 5;
   public final static int MESSAGE      = SWITCHBASE + 6;
   public final static int THROWABLE    = SWITCHBASE + 7;
   public final static int CONSTRAINT   = SWITCHBASE + 8;
   public final static int RESULT       = SWITCHBASE + 9;
   public final static int INFO         = SWITCHBASE + 10;
   public final static int OTHER        = SWITCHBASE + 11;
}
