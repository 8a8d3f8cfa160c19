/*
 * An AppIntEvent subtype that adds nothing beyond no-argument construction.
 */
package com.taltavia.appmod;

/**
 *ManagementEvent class
 */
public class ManagementEvent
    extends AppIntEvent
{
    public ManagementEvent()
    {
        super();
    }
}
