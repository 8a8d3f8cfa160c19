package com.taltavia.arch;

import java.util.Collection;
import java.util.Date;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

/**
 * Oracle 8 variant of PerDocumentArchiver whose document lookup and
 * move methods do nothing.
 *
 * @see PerDocumentArchiver
 */
abstract public
class Ora8PerDocumentArchiver
    extends PerDocumentArchiver
{
	private static String dbUser = null;
	private static String dbPass = null;
	private static String dbUrl = null;
	private static OracleConnectionCacheImpl conn = null;

    /**
     *  Get collection with idientifiers of documents which are ready for archivation.
     *
     *  Entrance parameter is:
     *  param  date - ending date of archivation period
     **/
    protected
        Collection getExpiredDocuments(Date date) throws ArchiverException {
        // This returns null rather than an empty collection, so a caller must check for null
        // before iterating.
        return null;
    }


    /**
     * This method does nothing, so no document is moved and no error is reported.
     */
    protected
		void moveExpiredDocument(String id) throws ArchiverException {
    }
}
