package com.taltavia.xml.dsig;

/**
 * The outcome of a signature verification: the whole, the SignedInfo and each referenced object
 * (location type 0 is a URI, 1 an IDREF).
 */
public interface Verify {

  public boolean isValid();

  public boolean getSignedInfoValidity();

  public int getNumberOfObjects();

  public boolean getObjectValidity(int objIndex);

  public String getObjectMessage(int objIndex);

  public int getObjectLocationType(int objIndex);

  public String getObjectLocation(int objIndex);

  public String getObjectType(int objIndex);
}
