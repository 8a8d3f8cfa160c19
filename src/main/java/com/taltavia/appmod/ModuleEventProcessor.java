package com.taltavia.appmod;

/**
*   ModuleEventProcessor interface.
*/
public interface ModuleEventProcessor
    extends  ApplicationConnector
{
    /** Processes an event and returns ResponseEvent, if any response. */
    public ResponseEvent processEvent(AppIntEvent event)
        throws ConnectorException;

    /** Processes an event in xml form and returns the response in xml form, if any response. */
    public String[] processXmlEvent(String[] event)
        throws ConnectorException;

}
