package com.seldabex.jturbo.driver;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Tracks at most one transaction branch: currentXid, a state of idle, active or suspended, and a
 * prepared flag that recover reports.
 */
public class JTXAResource implements XAResource
{
	private static final int STATE_IDLE                       = 0;
	private static final int STATE_ACTIVE                     = 1;
	private static final int STATE_SUSPENDED                  = 2;
	
	private int state;
	private boolean prepared;
	private Xid currentXid;
	private boolean savedAutoCommit;
    protected JTXAConnection xaConnection;
    
	public JTXAResource(JTXAConnection xaConnection)
	{
		this.xaConnection = xaConnection;
		// Starts idle with no xid; start only opens a new branch while currentXid is null.
		reset();
	}
	
	private void reset()
	{
		this.state = STATE_IDLE;
		this.prepared = false;
		this.currentXid = null;
	}
	
	/**
	 * Keeps the caller's auto-commit setting so endLocal can put it back once the branch commits
	 * or rolls back. Any failure is reported as XAER_RMERR.
	 */
	private void beginLocal() throws XAException
	{
		try
		{
		    // save the auto-commit mode
		    savedAutoCommit = xaConnection.connection.getAutoCommit();

            // disable auto-commit mode until this branch commits
            xaConnection.connection.setAutoCommit(false);
            
            // set the connection to participate in an XA transaction 
    		((TransientConnection)xaConnection.connection).setXaMode(true);
		}
		catch ( Exception e )
		{
    		XAException e2 = new XAException(e.toString());
    		e2.errorCode = XAException.XAER_RMERR;
    		throw e2;
		}
	}
	
	/**
	 * The xid is cleared before the connection calls, so the branch is dropped from this resource
	 * even if restoring XA mode or auto-commit then fails.
	 */
	private void endLocal() throws XAException
	{
		try
		{
			// reset the XA data
			reset();
			
			// set the connection to no longer participate in an XA transaction 
    		((TransientConnection)xaConnection.connection).setXaMode(false);
    		
    		// restore the auto-commit mode
            xaConnection.connection.setAutoCommit(savedAutoCommit);
		}
		catch ( Exception e )
		{
    		XAException e2 = new XAException(e.toString());
    		e2.errorCode = XAException.XAER_RMERR;
    		throw e2;
		}
	}
	
	/**
	 * The timeout is not stored; getTransactionTimeout always reports 0.
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		return true;
	}
	
	public int getTransactionTimeout() throws XAException
	{
		return 0;
	}
	
	public boolean isSameRM(XAResource xar) throws XAException
	{
		// This class does not override equals, so only this same instance counts as the same
		// resource manager.
		return equals(xar);
	}
	
	public Xid[] recover(int flag) throws XAException
	{
		if ( (flag != TMSTARTRSCAN) && (flag != TMENDRSCAN) && (flag != TMNOFLAGS) )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid flag ["+flag+"].");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
		// Holds at most one xid, and only once prepare has run; otherwise the array is empty.
		return (prepared ? new Xid[] { currentXid } : new Xid[] {});
	}
 
	public void rollback(Xid xid) throws XAException
	{
		if ( currentXid == null )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: A transaction has not be started.");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
	    // A null xid fails here with XAER_NOTA, since it never equals a non-null currentXid.
	    if ( ! currentXid.equals(xid) )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
	    	xae.errorCode = XAException.XAER_NOTA;
	    	throw xae;
	    }
	    try
	    {
	    	((TransientConnection)xaConnection.connection).setXaMode(false);
	    	
	    	// rollback all work done using this connection
			xaConnection.connection.rollback();
	    	
	    	// switch back to local transaction mode
	    	endLocal();
	    }
	    catch ( XAException xae )
	    {
	    	// Passed on unchanged so the failure from endLocal is not wrapped again below.
	    	throw xae;
	    }
	    catch ( Exception e )
	    {
    		XAException xae = new XAException(e.toString());
    		xae.errorCode = XAException.XAER_RMERR;
    		throw xae;
	    }
	}

	public void forget(Xid xid) throws XAException
	{
		if ( currentXid == null )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: A transaction has not be started.");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
	    if ( ! currentXid.equals(xid) )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
	    	xae.errorCode = XAException.XAER_NOTA;
	    	throw xae;
	    }
		// Forgetting means discarding the work: rollback also clears the xid and restores
		// auto-commit.
		rollback(xid);
	}
    
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		if ( currentXid == null )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: A transaction has not be started.");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
	    if ( ! currentXid.equals(xid) )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
	    	xae.errorCode = XAException.XAER_NOTA;
	    	throw xae;
	    }
	    try
	    {
	    	((TransientConnection)xaConnection.connection).setXaMode(false);
	    	
	    	// commit all work done using this connection
			xaConnection.connection.commit();
			
	    	// switch back to local transaction mode
	    	endLocal();
	    }
	    catch ( XAException xae )
	    {
	    	throw xae;
	    }
	    catch ( Exception e )
	    {
	    	// One-phase callers get the branch rolled back and XA_RBROLLBACK. With two phases the
	    	// xid stays set, so the branch can still be rolled back later.
	    	if ( onePhase )
	    	{
	    		// rollback work that was done on this connection
	    		rollback(xid);
	    		
	    		XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: "+e.toString());
	    		xae.errorCode = XAException.XA_RBROLLBACK;
	    		throw xae;
	    	}
	    	else
	    	{
	    		XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: "+e.toString());
	    		xae.errorCode = XAException.XAER_RMERR;
	    		throw xae;
	    	}
	    }
	}
	
	/**
	 * Allowed in the idle state after end(TMSUCCESS) or while active, but not while suspended.
	 */
	public int prepare(Xid xid) throws XAException
	{
		if ( currentXid == null )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: A transaction has not be started.");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
	    if ( ! currentXid.equals(xid) )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
	    	xae.errorCode = XAException.XAER_NOTA;
	    	throw xae;
	    }
	    if ( state == STATE_SUSPENDED )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Cannot prepare a suspended transaction.");
	    	xae.errorCode = XAException.XAER_INVAL;
	    	throw xae;
	    }
	    // JTurbo does not do anything during prepare phase
	    prepared = true;
	    
	    // 0 is XA_OK; the branch is now listed by recover.
	    return 0;
	}

	public void end(Xid xid, int flags) throws XAException
	{
		// Read once so every flag check below sees the same setting.
		boolean checkFlag = Driver.checkFlag;
		if ( currentXid == null )
		{
			XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: A transaction has not be started.");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;
		}
	    if ( ! currentXid.equals(xid) )
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
	    	xae.errorCode = XAException.XAER_NOTA;
	    	throw xae;
	    }
	    if ( flags == TMSUCCESS )
	    {
	    	// set state to no active transaction (on this branch)
	    	state = STATE_IDLE;
	    	if (!checkFlag) return;
	    }
	    if ( flags == TMFAIL )
	    {
	    	// rollback this branch and set state to no active transaction (on this branch)
	    	rollback(xid);
	    	if (!checkFlag) return;
	    }
	    if ( flags == TMSUSPEND )
	    {
	    	// set state to suspended transaction (on this branch)
	    	state = STATE_SUSPENDED;
	    	if (!checkFlag) return;
	    }
	    {
	    	XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid flags ["+flags+"].");
	    	xae.errorCode = XAException.XAER_INVAL;
	    	throw xae;
	    }
	}
    
	public void start(Xid xid, int flags) throws XAException
	{
		boolean checkFlag = Driver.checkFlag;
		switch ( flags )
		{
			case TMNOFLAGS:
				switch ( state )
				{
					case STATE_IDLE:
						// Idle with an xid still set means an ended branch that has not been
						// committed, rolled back or forgotten yet.
						if ( currentXid == null )
						{
					    	this.currentXid = xid;
					    	state = STATE_ACTIVE;
				    		beginLocal();
				    		if (!checkFlag) return;
						}
			    		XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Must commit, rollback or forget existing transaction before starting a new one.");
			    		xae.errorCode = XAException.XAER_INVAL;
			    		throw xae;
					// Only one branch at a time: a second start with any xid is rejected while one
					// is active.
					case STATE_ACTIVE:
						if ( currentXid.equals(xid) )
						{
				    		xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: The transaction branch xid ["+xid+"] is already started.");
				    		xae.errorCode = XAException.XAER_INVAL;
				    		throw xae;
						}
						xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: No support for multiple transactions.");
						xae.errorCode = XAException.XAER_INVAL;
						throw xae;
					// A suspended branch has to be resumed with TMRESUME or TMJOIN, not restarted.
					case STATE_SUSPENDED:
						if ( ! currentXid.equals(xid) )
						{
							// this branch of the existing transaction is in a suspended state
							xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: No support for multiple transactions.");
							xae.errorCode = XAException.XAER_INVAL;
							throw xae;
						}
						xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: The transaction branch xid ["+xid+"] is currently suspended.");
						xae.errorCode = XAException.XAER_INVAL;
						throw xae;
					default:
						break;
				}
				break;
			case TMRESUME:
			// TMJOIN is handled like TMRESUME: only a suspended branch with the same xid can
			// continue.
			case TMJOIN:
				switch ( state )
				{
					case STATE_IDLE:
						XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Cannot resume a transaction that hasn't been started.");
				       	xae.errorCode = XAException.XAER_INVAL;
						throw xae;
					case STATE_ACTIVE:	
						xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Cannot resume a transaction that hasn't been suspended.");
						xae.errorCode = XAException.XAER_INVAL;
						throw xae;
					case STATE_SUSPENDED:
						if ( ! currentXid.equals(xid) )
						{
							// this branch of the existing transaction is in a suspended state
					   		xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid xid ["+xid+"].");
					    	xae.errorCode = XAException.XAER_NOTA;
					    	throw xae;
						}
				    	state = STATE_ACTIVE;
						if (!checkFlag) return;
						break;
					default:
						return;
				}
				// falls through to the invalid flags error
			default:
				XAException xae = new XAException("[JTurbo 3.0 JDBC 3.0 Driver]: Invalid flags ["+flags+"].");
				xae.errorCode = XAException.XAER_INVAL;
				throw xae;
		}
	}
}
