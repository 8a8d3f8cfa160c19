/*
 * Gives a worker its server's read timeout, shared idle pool and pool cap.
 */
package com.taltavia.appmod;

import java.util.Vector;

public interface NetSrv {

     public int getTimeout();
     public Vector getPool();
     public int getMaxWorkers();
}
