package com.taltavia.arch;

import com.taltavia.tools.Cfg;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Containes methods which perform the acitions in the process of archivation.
 * Moves to archive conretely each expired document.
 *
 * @see ArchiverFactory
 * @see Ora8PerDocumentArchiver
 */
public
abstract class PerDocumentArchiver
    extends ArchiverFactory
{
     private   static Category syslog = Category.getInstance( PerDocumentArchiver.class.getName() );

    /**
     * db and arch are set only by newArchiveApprover and newArchiveMover. Both must run before
     * moveToArch, or it fails with a NullPointerException.
     */
    private ArchiveApprover db;
	private ArchiveMover arch;

    /**
     *  Move all expired documents whose ending date is less than date into
     *  archive.  This method must check each document to find out if mainApp module
     *  allows to move the document.
     **/
    public void moveToArch(Date date) throws ProcessArchiveException
    {
        syslog.debug("moveToArch <-");
			// Each pass fetches a fresh list and drains it. Passes repeat until the list is empty
			// or a pass moves nothing.
			for (Iterator it = arch.getExpiredDocuments( date ).iterator(); it.hasNext(); ) 
				{
				boolean moved = false;
				while( it.hasNext() )
				{
					String id = null;
					id = ( String )it.next();
					if ( db.isMoveApproved(id) ) 
					{
						// An exception here ends the whole run. Documents moved earlier in the run
						// stay moved.
						arch.moveExpiredDocument(id);
						moved = true;
					} 
				else 
					{
						syslog.debug("moveToArch: appSystem docId "+ id + " archive permission denied... ");
					}
				}
				// stop once a pass moves nothing, otherwise denied documents are fetched forever
				if ( !moved )
					break;
				// With Ora8DBAccessArchiver as the mover, moved documents are deleted from
				// tblDocument, so only unmoved ones come back.
				it = arch.getExpiredDocuments( date ).iterator();
			}
		syslog.debug("moveToArch ->");
    }

  /**
   *	Create a new archive mover class 
   *	@return A new archive mover
   */
  abstract public
  ArchiveMover createArchiveMover() throws ArchiveConnectException;

  /**
   *	Create a new archive approver class 
   *	@return A new archive approver
   */
  abstract public
  ArchiveApprover createArchiveApprover() throws ArchiveConnectException;

  /**
   *	Create a new archive mover of the class named by the 'persMgr' property
   *	@return A new archive mover
	*	@throws ArchiveConnectException
   */
	public
  	ArchiveMover newArchiveMover() throws ArchiveConnectException
  	{
		String className = null;
        try {
        	// The class named by persMgr needs a public no-argument constructor. A missing
        	// property, an unknown class or a wrong type all end as ArchiveConnectException.
        	className = Cfg.getProperty( "persMgr" );
			// The new mover is also stored in arch, so moveToArch uses the one created last.
			arch = (ArchiveMover)Class.forName( className ).newInstance();
			return arch;
        }
        catch( Exception e )
        {
            syslog.error( "newArchiveMover: Can't Initialize class: " + className + " Exception: " + e ); 
            throw new ArchiveConnectException( "PerDocumentArchiver: Can't Initialize class: " + className + e );
		}	
  	}

  /**
   *	Create a new archive approver
   *	@return A new ArchiveApprover object
   *	@see ArchiveApprover 
   *  @exception ArchiveConnectException
   */
	public
  	ArchiveApprover newArchiveApprover() throws ArchiveConnectException
  	{
		String className = null;
        try {
        	// The same rules apply to the class named by appMgr, which is stored in db.
        	className = Cfg.getProperty( "appMgr" );
			db = (ArchiveApprover)Class.forName( className ).newInstance();
			return db;
        }
        catch( Exception e )
        {
            syslog.error( "PerDocumentArchiver::newArchiveApprover:" +	"Can't Initialize class: " + className + " Exception: " + e , e); 
            throw new ArchiveConnectException( "PerDocumentArchiver::newArchiveApprover: Can't Initialize class: " + className + e );
		}	
  	}

    /**
     * FOR INTERNAL USE ONLY.
     **/

  static Class class$(String className)
  {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
