package com.taltavia.tools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** A PrintStream appending to a log file. */
public class LogStream extends PrintStream
{
    public LogStream(String fileName) throws FileNotFoundException
    {
        super(new FileOutputStream(fileName, true), true);
    }
}
