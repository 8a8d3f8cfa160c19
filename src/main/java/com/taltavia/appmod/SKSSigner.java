/*
 * Holds a signer identified by an issuer string and a version string, with bean accessors and a
 * toString listing both; either value may be null.
 */
package com.taltavia.appmod;


public class SKSSigner extends AppSigner {

  private String issuer;
  private String version;

  public SKSSigner() {}

  public SKSSigner(String issuer, String version) {
    this.issuer = issuer;
    this.version = version;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String aIssuer) {
    issuer = aIssuer;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String aVersion) {
    version = aVersion;
  }

  public String toString() {
    return "SKSSigner(" + "issuer=" + issuer + ", version=" + version + ")";
  }

}
