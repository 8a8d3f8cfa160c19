/*
 * Checked exception type with no fields or message of its own.
 */
package com.taltavia.appmod;

public class DuplicateDocumentException extends Exception
{
}
