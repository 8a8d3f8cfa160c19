/*
 * Adds no fields to AppEvent but overrides toString to return null.
 */
package com.taltavia.appmod;

public class AppReqEvent extends AppEvent {

  public String toString() {
    return null;
  }

}
