/*
 * External event with action "echo-response" that carries the event that caused it and an
 * auxiliary document id.
 */
package com.taltavia.appmod;

public class EchoResponseEvent extends AppExtEvent
{
    protected String action = "echo-response";

    public EchoResponseEvent(AppEvent cause, String auxDocId)
    {
        this.cause = cause;
        this.auxDocId = auxDocId;
    }

    public EchoResponseEvent() {}
}
