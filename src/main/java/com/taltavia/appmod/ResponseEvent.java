/*
 * Carries a response event: the causing event, whether signing is needed, the signers, attachments
 * and auxiliary document id, each stored as given into inherited fields.
 */
package com.taltavia.appmod;

import java.util.Collection;

public class ResponseEvent extends AppExtEvent {

  protected String action = "response";

  public ResponseEvent(AppEvent cause,
    boolean needSign,
    Collection signers,
    Collection attaches,
    String auxDocId) {
    this.cause = cause;
    this.needSign = needSign;
    this.signers = signers;
    this.fileAttaches = attaches;
    this.auxDocId = auxDocId;
  }

  public ResponseEvent() {}
}
