/*
 * Mutable holder for an attachment's local path, original name and manifest name.
 * EDIMgr.signDetached1 matches entries by local name, sets the manifest name to the URI returned
 * by the upload, and keeps only those entries.
 */
package com.taltavia.appmod;

/**
* Local, original and manifest names of an attached file.
*/

public class FileAttache
{
    private String localName;
    private String originalName;
    private String manifestName;

    public FileAttache(String localName, String originalName, String manifestName)
    {
        this.localName    = localName;
        this.originalName = originalName;
        this.manifestName = manifestName;
    }

    /**
     * Leaves all three names null until the setters are called.
     */
    public FileAttache() {}

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String aLocalName) {
        localName = aLocalName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String aOriginalName) {
        originalName = aOriginalName;
    }

    public String getManifestName() {
        return manifestName;
    }

    public void setManifestName(String aManifestName) {
        manifestName = aManifestName;
    }
 
    /**
     * Prints all three names, with null shown as text: localName=[a.xml], originalName=[null],
     * manifestName=[null].
     */
    public String toString()
    {
        return new StringBuffer("localName=[")
                    .append(localName)
                    .append("], originalName=[")
                    .append(originalName)
                    .append("], manifestName=[")
                    .append(manifestName)
                    .append("]").toString();
    }

}
