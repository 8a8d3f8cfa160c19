package com.taltavia.arch;

import java.util.Date;

/**
 *  Archiver that moves documents to archive in one batch through a
 *  BatchArchiveMover.
 **/
public
class RBSArchiver
    extends BatchArchiver
{
	/**
	 * The mover is created once in the constructor and reused by every call to moveToArch.
	 */
	private BatchArchiveMover db = null;

    /**
     *  Constructs an RBSArchiver object.
     **/
    public
    RBSArchiver() throws ArchiveConnectException
    {
	    db = createArchiveMover();
    }

    public
		void moveToArch(Date limitDate) throws ProcessArchiveException
    {
        // The whole batch is delegated. With Ora8DBAccessArchiver it runs as one transaction.
        db.moveToArch( limitDate );
    }

	public
			BatchArchiveMover createArchiveMover() throws ArchiveConnectException
	{
		return newArchiveMover();
	}
}
