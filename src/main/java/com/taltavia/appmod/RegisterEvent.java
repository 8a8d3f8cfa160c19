/*
 * A ManagementEvent subtype whose action field defaults to "register".
 */
package com.taltavia.appmod;

public class RegisterEvent extends ManagementEvent
{
  protected String action = "register";
  public RegisterEvent(String clientId, String[] signer)
  {
  }
  public RegisterEvent()
  {
  }
}
