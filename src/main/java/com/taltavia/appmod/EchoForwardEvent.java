/*
 * Internal event with action "echo-forward" that carries a target URL and an auxiliary document
 * id.
 */
package com.taltavia.appmod;

public class EchoForwardEvent extends AppIntEvent
{
    protected String action = "echo-forward";

    public EchoForwardEvent(String url, String auxDocId)
    {
        this.url = url;
        this.auxDocId = auxDocId;
    }

    public EchoForwardEvent() {}
}
