package com.taltavia.tools;

import java.util.Date;

/**
 * The old logger: writes to System.err, which the mains point at a LogStream.
 * A debug line is written when its level is at most the level set.
 */
public class Syslog
{
    private static int level = 0;

    public static void setLevel(int l)
    {
        level = l;
    }

    public static void dbg(int l, String s)
    {
        if (l <= level)
            write("DBG" + l, s);
    }

    public static void err(String s)
    {
        write("ERR", s);
    }

    public static void wrn(String s)
    {
        write("WRN", s);
    }

    public static void msg(String s)
    {
        write("MSG", s);
    }

    private static void write(String kind, String s)
    {
        System.err.println(new Date() + " " + kind + " " + s);
    }
}
