/*
 * Reply event that may hold the AppReqEvent it answers in a transient field; its toString returns
 * null.
 */
package com.taltavia.appmod;

public class AppRepEvent extends AppEvent {

  // не сериализуется !!!
  private transient AppReqEvent request;

  public AppRepEvent(AppReqEvent request) {
    this.request = request;
  }

  /**
   * Leaves the request link null.
   */
  public AppRepEvent() {
  }

  public AppReqEvent getRequest() {
    return request;
  }

  public String toString() {
    return null;
  }

}
