package com.taltavia.tools;

/** Keeps a static reference to a class, so that it is never unloaded. */
public class JDK11_unloading_fix
{
    private static final java.util.Vector classes = new java.util.Vector();

    public JDK11_unloading_fix(Class c)
    {
        classes.addElement(c);
    }
}
