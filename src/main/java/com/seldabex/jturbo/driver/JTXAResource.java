/*
 * Adapts one JDBC physical connection to the XA protocol by running at most one transaction branch
 * at a time as an ordinary local transaction. start with TMNOFLAGS stores the xid, marks the
 * branch active, turns autocommit off and tags the connection as distributed. end records success,
 * suspension or failure, and prepare only sets a flag. commit or rollback then run the local
 * commit or rollback, restore autocommit and reset the shared xid, state, prepared and
 * rollbackOnly fields. Each of prepare, end, commit, rollback and forget first requires a started
 * branch whose stored xid equals the caller's.
 */
package com.seldabex.jturbo.driver;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class JTXAResource implements XAResource {

    protected JTXAConnection connection;
    /**
     * Idle means either no branch or a branch ended with TMSUCCESS whose xid is still stored.
     * Active lasts from start until end. Suspended lasts from end(TMSUSPEND) until start with
     * TMRESUME or TMJOIN.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_SUSPENDED = 2;

    private int state;
    /**
     * Set only by prepare and read only by recover; resetState clears it once the branch is
     * committed or rolled back.
     */
    private boolean prepared;
    private Xid xid;
    /**
     * Autocommit value from before the branch began; endLocalTransaction puts it back on the
     * connection.
     */
    private boolean savedAutoCommit;
    /**
     * Set by end(TMFAIL); prepare and commit then fail with XAER_PROTO, so rollback or forget is
     * the only way to clear the branch.
     */
    private boolean rollbackOnly;

    public JTXAResource(JTXAConnection connection) {
        this.connection = connection;
        // savedAutoCommit keeps its default false until a branch starts.
        resetState();
    }

    /**
     * savedAutoCommit is deliberately left alone here; endLocalTransaction restores it after
     * calling this.
     */
    private void resetState() {
        state = STATE_IDLE;
        prepared = false;
        xid = null;
        rollbackOnly = false;
    }

    private void beginLocalTransaction()
            throws XAException {

        // Autocommit must be read before it is switched off, or the value restored at the end
        // would always be false.
        try {
            // save the autocommit state of the connection
            // so we can restore it when the local transaction
            // ends regardless of whether or not we initially
            // changed it
            savedAutoCommit = connection.physicalConnection.getAutoCommit();

            // begin the "local" transaction
            connection.physicalConnection.setAutoCommit(false);

            // tag the transaction as distributed
            ((Connection)connection.physicalConnection).setDistributedTransaction(true);

        } catch (Exception e) {
            // Any failure, including one from the cast, is reported as XAER_RMERR carrying the
            // original exception text.
            XAException xaException = new XAException(e.toString());
            xaException.errorCode = XAException.XAER_RMERR;
            throw xaException;
        }
    }

    private void endLocalTransaction()
            throws XAException {

        // resetState runs first, so the xid and flags are already cleared even if restoring
        // autocommit then fails.
        try {
            // reset the state (idle and no xid)
            resetState();

            // tag the transaction as "local"
            ((Connection)connection.physicalConnection).setDistributedTransaction(false);

            // restore the connection's autocommit state
            connection.physicalConnection.setAutoCommit(savedAutoCommit);

        } catch (Exception e) {
            XAException xaException = new XAException(e.toString());
            xaException.errorCode = XAException.XAER_RMERR;
            throw xaException;
        }
    }

    /**
     * Any value is accepted and success is reported, yet getTransactionTimeout keeps returning 0.
     */
    public boolean setTransactionTimeout(int seconds)
            throws XAException {
        // the timeout is ignored
        return true;
    }

    public int getTransactionTimeout()
            throws XAException {
        return 0;
    }

    public boolean isSameRM(XAResource resource)
            throws XAException {
        // The class does not override equals, so this is an identity test: only the very same
        // object counts as the same resource manager.
        return this.equals(resource);
    }

    public Xid[] recover(int flags)
            throws XAException {

        // Flags must be one of the three or both scan flags. Beyond that the scan flags are ignored,
        // and every scan returns the same result.
        if (flags != XAResource.TMSTARTRSCAN
                && flags != XAResource.TMENDRSCAN
                && flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)
                && flags != XAResource.TMNOFLAGS) {

            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid flag ["
                + flags + "].");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        // A prepared branch is reported as a one-element array; otherwise, including after commit
        // or rollback has reset the state, the result is empty.
        if (prepared) {
            return new Xid[] { xid };
        } else {
            return new Xid[0];
        }
    }

    public void rollback(Xid xid)
            throws XAException {

        // Checking for null first also keeps the equals call below from running on a missing xid.
        if (this.xid == null) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A transaction has not be started.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        if (!this.xid.equals(xid)) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid [" + xid + "].");
            xaException.errorCode = XAException.XAER_NOTA;
            throw xaException;
        }

        // Neither state nor prepared is checked, so an active, suspended, ended or failed branch
        // can all be rolled back. If the rollback throws, endLocalTransaction is skipped and the
        // branch stays recorded.
        try {
            // tag the transaction as "local" again
            ((Connection)connection.physicalConnection).setDistributedTransaction(false);

            // rollback the "local" transaction
            connection.physicalConnection.rollback();

            // clean up
            endLocalTransaction();

        } catch (XAException e) {

            // re-throw to preserve error code
            throw e;

        } catch (Exception e) {

            XAException xaException = new XAException(e.toString());
            xaException.errorCode = XAException.XAER_RMERR;
            throw xaException;
        }
    }

    /**
     * The checks are repeated by rollback, so forget behaves exactly like rollback for a matching
     * xid.
     */
    public void forget(Xid xid)
            throws XAException {

        if (this.xid == null) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A transaction has not be started.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        if (!this.xid.equals(xid)) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid [" + xid + "].");
            xaException.errorCode = XAException.XAER_NOTA;
            throw xaException;
        }

        // treat the same as rollback
        rollback(xid);
    }

    /**
     * prepare is not required first, and both one-phase and two-phase commit take the same local
     * commit path.
     */
    public void commit(Xid xid, boolean onePhase)
            throws XAException {

        if (this.xid == null) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A transaction has not be started.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        if (!this.xid.equals(xid)) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid [" + xid + "].");
            xaException.errorCode = XAException.XAER_NOTA;
            throw xaException;
        }

        // This check also runs for one-phase commit, so a failed branch can only be rolled back.
        if (rollbackOnly) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The transaction is"
                + " marked as rollback-only because end() was passed"
                + " TMFAIL.");
            xaException.errorCode = XAException.XAER_PROTO;
            throw xaException;
        }

        try {
            // tag the transaction as "local" again
            ((Connection)connection.physicalConnection).setDistributedTransaction(false);

            // commit the "local" transaction
            connection.physicalConnection.commit();

            // clean up
            endLocalTransaction();

        } catch (XAException e) {

            // re-throw to preserve error code
            throw e;

        } catch (Exception e) {

            // For one-phase commit the branch is rolled back and XA_RBROLLBACK reported. If that
            // rollback itself fails, its XAER_RMERR exception propagates instead. For two-phase
            // commit the branch and its state are left as they were.
            if (onePhase) {
                rollback(xid);

                XAException xaException = new XAException(
                    "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.toString());
                xaException.errorCode = XAException.XA_RBROLLBACK;
                throw xaException;

            } else {

                XAException xaException = new XAException(
                    "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.toString());
                xaException.errorCode = XAException.XAER_RMERR;
                throw xaException;
            }
        }
    }

    /**
     * Nothing reaches the server, so the vote is always XA_OK and never XA_RDONLY.
     */
    public int prepare(Xid xid)
            throws XAException {

        if (this.xid == null) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A transaction has not be started.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        if (!this.xid.equals(xid)) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid [" + xid + "].");
            xaException.errorCode = XAException.XAER_NOTA;
            throw xaException;
        }

        if (rollbackOnly) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The transaction is"
                + " marked as rollback-only because end() was passed"
                + " TMFAIL.");
            xaException.errorCode = XAException.XAER_PROTO;
            throw xaException;
        }

        // Only suspension blocks prepare; a branch still active because end was never called can
        // be prepared.
        if (state == STATE_SUSPENDED) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot prepare a"
                + " suspended transaction.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        // nothing is sent to the server; the branch is only
        // flagged as prepared so that recover() reports it
        prepared = true;

        // return OK
        return XA_OK;
    }

    /**
     * Flags must be exactly one of TMFAIL, TMSUSPEND or TMSUCCESS. The current state is not
     * checked, so end on a suspended or already ended branch is accepted.
     */
    public void end(Xid xid, int flags)
            throws XAException {

        if (this.xid == null) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A transaction has not be started.");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }

        if (!this.xid.equals(xid)) {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid [" + xid + "].");
            xaException.errorCode = XAException.XAER_NOTA;
            throw xaException;
        }

        if (flags == TMFAIL) {
            // TMFAIL leaves the state unchanged and only marks the branch rollback-only.
            rollbackOnly = true;

        } else if (flags == TMSUSPEND) {
            state = STATE_SUSPENDED;

        } else if (flags == TMSUCCESS) {
            state = STATE_IDLE;

        } else {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid flags [" + flags + "].");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }
    }

    /**
     * Trace for xid x: from idle, start(x, TMNOFLAGS) gives active; end(x, TMSUSPEND) gives
     * suspended; start(x, TMRESUME) gives active again; end(x, TMSUCCESS) gives idle with x still
     * stored. A start(y, TMNOFLAGS) then fails until x is committed or rolled back.
     */
    public void start(Xid xid, int flags)
            throws XAException {

        if (flags == TMNOFLAGS) {

            switch (state) {

                case STATE_IDLE: {

                    if (this.xid == null) {
                        // The xid and the active state are set before beginLocalTransaction runs.
                        this.xid = xid;

                        // this marks the beginning of a "new" transaction
                        // so mark the connection as active (in a tx)
                        state = STATE_ACTIVE;

                        // begin a "local" transaction on the underlying connection
                        beginLocalTransaction();
                        return;

                    } else {
                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Must commit, rollback"
                            + " or forget existing transaction before starting"
                            + " a new one.");
                        xaException.errorCode = XAException.XAER_INVAL;
                        throw xaException;
                    }
                }
                case STATE_ACTIVE: {

                    // In the active and suspended states the xid is always set, because only start
                    // assigns those states and it stores the xid at the same time.
                    if (this.xid.equals(xid)) {
                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The transaction branch xid ["
                            + xid + "] is already started.");
                        xaException.errorCode = XAException.XAER_INVAL;
                        throw xaException;

                    } else {
                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: No support for multiple"
                            + " transactions.");
                        xaException.errorCode = XAException.XAER_INVAL;
                        throw xaException;
                    }
                }
                case STATE_SUSPENDED: {

                    if (this.xid.equals(xid)) {
                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The transaction branch xid ["
                            + xid + "] is currently suspended.");
                        xaException.errorCode = XAException.XAER_INVAL;
                        throw xaException;

                    } else {

                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: No support for multiple"
                            + " transactions.");
                        xaException.errorCode = XAException.XAER_INVAL;
                        throw xaException;
                    }
                }
            }

        } else if (flags == TMRESUME || flags == TMJOIN) {

            // these two are treated the same
            switch (state) {

                // This also covers an ended branch whose xid is still stored, so TMJOIN after
                // end(TMSUCCESS) is refused.
                case STATE_IDLE: {
                    XAException xaException = new XAException(
                        "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot resume a"
                        + " transaction that hasn't been started.");
                    xaException.errorCode = XAException.XAER_INVAL;
                    throw xaException;
                }
                case STATE_ACTIVE: {
                    XAException xaException = new XAException(
                        "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot resume"
                        + " a transaction that hasn't been suspended.");
                    xaException.errorCode = XAException.XAER_INVAL;
                    throw xaException;
                }
                case STATE_SUSPENDED: {

                    if (this.xid.equals(xid)) {
                        state = STATE_ACTIVE;
                        return;

                    } else {
                        XAException xaException = new XAException(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid xid ["
                            + xid + "].");
                        xaException.errorCode = XAException.XAER_NOTA;
                        throw xaException;
                    }
                }
            }

        } else {
            XAException xaException = new XAException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid flags [" + flags + "].");
            xaException.errorCode = XAException.XAER_INVAL;
            throw xaException;
        }
    }
}
