/*
 * Background daemon thread that maintains a PoolManagerDataSource. Every propertyCycle seconds it
 * closes available connections idle longer than maxIdleTime seconds, then creates connections
 * until available plus in-use reaches minPoolSize. Both steps run while holding the pool's
 * monitor. The thread checks the pool's closed flag before and after each sleep so it can stop.
 * When maxIdleTime is zero, it waits on its own monitor instead.
 */
package com.seldabex.jturbo.driver;

class PropertyChecker extends Thread
{
	private final PoolManagerDataSource pool;

	PropertyChecker(PoolManagerDataSource p)
	{
        super("JTurbo PropertyCheckThread");
		pool = p;
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
		// The thread starts as soon as the object is built; pool is assigned first, so run never
		// sees it null.
		start();
		pool.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: PropertyCheckThread Initialized with propertyCycle: " + pool.propertyCycle + " seconds and maxIdleTime: " + pool.maxIdleTime + " seconds");
	}

	public void run()
	{        
		long startTime, stopTime;
		PooledConnectionImpl pc;

        while ( true ) {              
		    if ( pool.closed ) return;
            if ( pool.maxIdleTime != 0 ) {
		        try {
                    Thread.sleep(pool.propertyCycle * 1000);
		        } catch (Exception e) { /* ignore */ }

			    if ( pool.closed ) return;
			    startTime = System.currentTimeMillis();
			    pool.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: Start property checks");

			    // Check the maxIdleTime of each connection.

			    if ( pool.maxIdleTime > 0 ) {
				    synchronized ( pool ) {
					    // The index advances only when nothing is removed, because removeElement
					    // shifts later elements down into slot i.
					    for ( int i = 0; i < pool.availableConnections.size(); ) {
						    pc = (PooledConnectionImpl) pool.availableConnections.elementAt(i);
						    long now = System.currentTimeMillis();
						    long idletime = now - pc.lastUsedTime;
						    long lifetime = now - pc.creationTime;
						    // maxIdleTime is in seconds and idletime in milliseconds; with
						    // maxIdleTime 300, a connection idle for 300001 ms is evicted.
						    if ( idletime > pool.maxIdleTime * 1000 ) {
							    // Close is called only if this thread actually removed the
							    // connection, and close failures are swallowed.
							    if ( pool.availableConnections.removeElement(pc) ) {
								    pool.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: Evicted connection from pool: idle=" + idletime + " ms, life=" + lifetime + " ms, available=" + pool.availableConnections.size() + ", in use=" + pool.inUseConnections.size());
								    try {
									    pc.close();
								    } catch (Exception ignore) { }
							    }
						    }
						    else {
							    i++;
						    }
					    }
				    }
			    }

			    // Top the pool up to minPoolSize.

			    if ( pool.minPoolSize > pool.availableConnections.size() + pool.inUseConnections.size() ) {
				    synchronized ( pool ) {
					    try {
						    // Any exception from createPooledConnection ends the top-up for this
						    // cycle; the next cycle tries again.
						    while ( pool.minPoolSize > pool.availableConnections.size() + pool.inUseConnections.size() ) {
                                pool.createPooledConnection(pool.user, pool.password);
						    }
					    } catch (Exception e) { /* ignore */ }
				    }
			    }
				
			    stopTime = System.currentTimeMillis();
			    pool.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: Completed property checks in " + (stopTime - startTime) + " ms");
		    }
            else {
                // No idle limit: sleep until notified.
                try {
                    synchronized (this) {
                        // Resumes on notify or interrupt, then returns if the pool is closed or
                        // loops to re-read maxIdleTime.
                        wait();
                    }
                } catch (InterruptedException e) { 
                    // ignore
                }

                if ( pool.closed ) return;
            }
        }
	}
}
