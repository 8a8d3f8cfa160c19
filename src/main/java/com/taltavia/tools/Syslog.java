package com.taltavia.tools;

import java.util.Date;

/**
 * The old logger: writes to System.err, which the mains point at a LogStream.
 * A debug line is written when its level is at most the level set.
 */
public class Syslog
{
    private static int level = 0;

    public static void setLevel(int newLevel)
    {
        level = newLevel;
    }

    public static void dbg(int lineLevel, String text)
    {
        if (lineLevel <= level)
            write("DBG" + lineLevel, text);
    }

    public static void err(String text)
    {
        write("ERR", text);
    }

    public static void wrn(String text)
    {
        write("WRN", text);
    }

    public static void msg(String text)
    {
        write("MSG", text);
    }

    private static void write(String kind, String text)
    {
        System.err.println(new Date() + " " + kind + " " + text);
    }
}
