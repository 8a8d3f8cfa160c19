/*
 * Holds a draft form and an application form of one document side by side, each both as raw bytes
 * and as a DOM root element. They are set and read through plain accessors, with nothing keeping
 * the byte and element forms in step. A static helper writes debug text only when debug logging is
 * enabled.
 */
package com.taltavia.appmod;

public class AppDocumentContainer {
 
  private static org.apache.log4j.Category syslog = org.apache.log4j.Category.getInstance(AppDocumentContainer.class.getName());
  
  private byte[] draftSource;
  private byte[] appSource;
  private org.w3c.dom.Element draftDocumentElement;
  private org.w3c.dom.Element appDocumentElement;

  public void setDraftSource(byte[] draftSource) {
    this.draftSource = draftSource;
  }

  public void setAppSource(byte[] appSource) {
    this.appSource = appSource;
  }

  public void setDraftDocumentElement(org.w3c.dom.Element draftDocumentElement) {
    this.draftDocumentElement = draftDocumentElement;
  }

  public void setAppDocumentElement(org.w3c.dom.Element appDocumentElement) {
    this.appDocumentElement = appDocumentElement;
  }

  public byte[] getDraftSource() {
    return this.draftSource;
  }

  public byte[] getAppSource() {
    return this.appSource;
  }

  public org.w3c.dom.Element getDraftDocumentElement() {
    return this.draftDocumentElement;
  }

  public org.w3c.dom.Element getAppDocumentElement() {
    return this.appDocumentElement;
  }

  /**
   * The check skips the logging call when debug is off, but callers still build the message string
   * before calling.
   */
  public static void log(String data) {
    if (syslog.isDebugEnabled())
      syslog.debug(data);
  }
}
