package com.talrero.lwq.impl;

import com.talrero.lwq.storage.TransactionContext;

import java.sql.Connection;

/**
 * Transaction context of a database store. A transactional context holds the JDBC connection that
 * its uncommitted work runs on.
 */
public class DBTransactionContext extends TransactionContextImpl
{
    /** Connection bound to the current transaction, or null. */
    private Connection connection;

    public Connection getConnection()
    {
        return connection;
    }

    public void setConnection(Connection conn)
    {
        connection = conn;
    }

    /**
     * Creates a new DBTransactionContext copy of this one with a new ID and no connection.
     * @return New TransactionContext with new ID.
     */
    public TransactionContext newCopy()
    {
        DBTransactionContext tc = new DBTransactionContext();
        copyProperties(tc);
        return tc;
    }
}
