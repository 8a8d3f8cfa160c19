/*
 * Carries one request or reply between client and application as an action, a URL, a signing flag,
 * an auxiliary document id, collections of DOM elements, file attachments and signers, and an
 * optional cause event. All fields are protected and plain setters fill them, so subclasses share
 * the same state. toString renders all of it and walks each non-null collection.
 */
package com.taltavia.appmod;

public class AppEvent {

  protected String action;

  protected String url;

  protected boolean needSign;

  protected String auxDocId;

  /**
   * toString casts every element to org.w3c.dom.Element, so any other element type makes it throw
   * ClassCastException.
   */
  protected java.util.Collection dOMObjects;

  /**
   * toString casts every element to FileAttache.
   */
  protected java.util.Collection fileAttaches;

  /**
   * toString appends the cause's own description, so a chain of causes prints nested inside each
   * other.
   */
  protected AppEvent cause;

  protected java.util.Collection signers;

  public String getAction() {
    return action;
  }

  public void setAction(String aAction) {
    action = aAction;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String aUrl) {
    url = aUrl;
  }

  public boolean getNeedSign() {
    return needSign;
  }

  public void setNeedSign(boolean aNeedSign) {
    needSign = aNeedSign;
  }

  public String getAuxDocId() {
    return auxDocId;
  }

  public void setAuxDocId(String aAuxDocId) {
    auxDocId = aAuxDocId;
  }

  public java.util.Collection getDOMObjects() {
    return dOMObjects;
  }

  public void setDOMObjects(java.util.Collection aDOMObjects) {
    dOMObjects = aDOMObjects;
  }

  public java.util.Collection getFileAttaches() {
    return fileAttaches;
  }

  public void setFileAttaches(java.util.Collection aFileAttaches) {
    fileAttaches = aFileAttaches;
  }

  public AppEvent getCause() {
    return cause;
  }

  public void setCause(AppEvent aCause) {
    cause = aCause;
  }

  public java.util.Collection getSigners() {
    return signers;
  }

  public void setSigners(java.util.Collection aSigners) {
    signers = aSigners;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Event(");
    buf.append("action="); buf.append(action);
    buf.append(", url="); buf.append(url);
    buf.append(", needSign="); buf.append(needSign);
    buf.append(", auxDocId="); buf.append(auxDocId);
    // A null collection is skipped; entries are numbered from zero and joined without commas, as "
    // obj[0]=... obj[1]=...".
    if (dOMObjects != null) {
      java.util.Iterator it = dOMObjects.iterator();
      int i = 0;
      while (it.hasNext()) {
        buf.append(" obj["+i+"]=");
        buf.append(com.taltavia.dom.util.DOMUtil.toString((org.w3c.dom.Element)it.next()));
        i++;
      }
    }
    if (fileAttaches != null) {
      java.util.Iterator it = fileAttaches.iterator();
      int i = 0;
      while (it.hasNext()) {
        buf.append(" attache["+i+"]=");
        buf.append((FileAttache)it.next());
        i++;
      }
    }
    // A cause whose toString returns null, as AppRepEvent and AppReqEvent do, is printed as
    // "null".
    buf.append(", cause="); buf.append(cause);
    if (signers != null) {
      java.util.Iterator it = signers.iterator();
      int i = 0;
      while (it.hasNext()) {
        buf.append(" signer["+i+"]=");
        buf.append(it.next());
        i++;
      }
    }
    buf.append(")");
    return buf.toString();
  }

}
