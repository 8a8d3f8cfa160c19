package com.taltavia.arch;

/**
 *  This class is used for making the exception thrown by lower level code into
 *  this type which has more specific type. This 'ProcessArchiveException'
 *  exception can be caught by constracting more reasonabl actions to consider
 *  the different problems occured.
 * @see java.lang.Exception
 */
public
class ProcessArchiveException
    extends ArchiverException
{
    /**
     *  Constructs an 'ProcessArchiveException' exception with no detail message.
     **/
    public
    ProcessArchiveException()
    {
    	// This extends ArchiverException, so handlers that catch ArchiverException also catch this
    	// exception.
    	super();
    }

    /**
     *  Constructs an 'ProcessArchiveException' exception with the given detail message.
     **/
    public
	ProcessArchiveException(String errorMessage)
    {
    	super(errorMessage);
    }
}
