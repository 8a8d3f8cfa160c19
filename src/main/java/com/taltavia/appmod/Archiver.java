/*
 * Archives old records once a day. run() reads a retention period in seconds from the
 * IDUP_SIGN_TIME system property, then loops. Each pass sleeps 24 hours, opens a DBAccessMgr,
 * calls moveToArch with the cutoff date and closes the manager. main parses the same value from
 * its first argument and calls createFileTable instead.
 */
package com.taltavia.appmod;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Category;

public class Archiver implements Runnable {
	static Class archiverClass;

	private static Category syslog = Category.getInstance(
			((archiverClass == null) ? archiverClass = loadClass("com.taltavia.appmod.Archiver") : archiverClass).getName());

	private DBAccessMgr db;

	public void run() {
		String delta = System.getProperty("IDUP_SIGN_TIME");
		long del = 0;
		if (delta == null) {
			syslog.warn("run:No IDUP_SIGN_TIME environment variable found. Archiver is stopped.");
			return;
		}
		else {
			try {
				del = Long.parseLong(delta);
			}
			catch (NumberFormatException e) {
				syslog.error("run:Invalid IDUP_SIGN_TIME value. Can't parse:" + e);
				syslog.error("run:Archiver is stopped.");
				return;
			}
			if (del < 0) {
				syslog.error("run:Invalid IDUP_SIGN_TIME value (<0).Archiver is stopped.");
				return;
			}
		}
		// IDUP_SIGN_TIME is in seconds: 864000 moves the records older than ten days.
		del = del * 1000l;
		syslog.info("run:Archiver is started.");
		// An SQLException or an interrupt ends only the current pass; any other exception ends the
		// loop and the thread.
		while (true) {
			try {
				syslog.info("Next activity up at " + new Date(new Date().getTime() + 24l * 3600l * 1000l));
				Thread.currentThread().sleep(24l * 3600l * 1000l);
				// With IDUP_SIGN_TIME 3600, the cutoff passed to moveToArch is one hour before the
				// wake-up time.
				Date archDate = new Date(new Date().getTime() - del);
				db = new DBAccessMgr();
				db.moveToArch(archDate);
				db.close();
			}
			catch (SQLException e) {
				syslog.error("run:" + e, e);
			}
			catch (InterruptedException e) {
			}
			catch (Exception e) {
				syslog.error("run:" + e, e);
				syslog.warn("Archiver is stopped.");
				break;
			} finally {
				try {
					if (db != null)
						db.close();
				} catch (Exception e) {}
			}
		}
	}
	public static void main(String[] args) {
		String delta = args[0];
		long del = 0;
		if (delta == null) {
			syslog.warn("main:No IDUP_SIGN_TIME environment variable found.");
			System.exit(-1);
		}
		else {
			try {
				del = Long.parseLong(delta);
			}
			catch (NumberFormatException e) {
				syslog.error("Invalid IDUP_SIGN_TIME value. Can't parse:" + e);
				System.exit(-1);
			}
			if (del < 0) {
				syslog.error("main:Invalid IDUP_SIGN_TIME value (<0).");
				System.exit(-1);
			}
		}
		del = del * 1000l;
		Date archDate = new Date(new Date().getTime() - del);
		try {
			// Only createFileTable runs here; the exit code is 0 on success and -1 on a parse or
			// SQL error.
			DBAccessMgr db = new DBAccessMgr();
			db.createFileTable();
			db.close();
		}
		catch (SQLException e) {
			syslog.error("Archiver:::" + e, e);
			e.printStackTrace();
			System.exit(-1);
		}
		System.exit(0);
	}

	// Resolves a class literal by name, as older compilers did
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
