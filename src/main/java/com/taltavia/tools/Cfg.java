package com.taltavia.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings: a Java properties file, named by the system property
 * <code>cfg</code>, else appmod.properties in the working directory. It is read
 * when this class loads; with no file there are no settings.
 */
public class Cfg
{
    private static final Properties props = new Properties();

    static
    {
        String name = System.getProperty("cfg", "appmod.properties");
        try (InputStream in = new FileInputStream(name))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            System.err.println("Cfg: no settings read from " + name + ": " + e.getMessage());
        }
    }

    public static String getProperty(String key)
    {
        return props.getProperty(key);
    }

    public static String getProperty(String key, String def)
    {
        return props.getProperty(key, def);
    }

    public static void setProperty(String key, String value)
    {
        props.setProperty(key, value);
    }
}
