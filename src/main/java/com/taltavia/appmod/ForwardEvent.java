/*
 * Internal event with action "forward" that carries a target URL, a sign-needed flag, a collection
 * of signers and an auxiliary document id.
 */
package com.taltavia.appmod;

import java.util.Collection;

public class ForwardEvent extends AppIntEvent
{
    protected String action = "forward";

    public ForwardEvent(String url, boolean needSign, Collection signers, String auxDocId)
    {
        this.url        = url;
        this.needSign   = needSign;
        this.signers    = signers;
        this.auxDocId   = auxDocId;
    }

    public ForwardEvent() {}
}
