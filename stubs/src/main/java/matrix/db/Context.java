// Stand-in for the platform's matrix.db.Context: a small working replacement, not the platform's code.
package matrix.db;

public class Context implements java.lang.AutoCloseable {
    public void close() {}
    public void abort() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.abort"); }
    public void clearClientTasks() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.clearClientTasks"); }
    public void commit() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.commit"); }
    public boolean commitWithCheck() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.commitWithCheck"); }
    public void connect() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.connect"); }
    public java.lang.String getCEStamp() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getCEStamp"); }
    public matrix.db.ClientTaskList getClientTasks() { throw new UnsupportedOperationException("stand-in: Context.getClientTasks"); }
    public java.lang.String getCustomData(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Context.getCustomData"); }
    public matrix.db.Context getFrameContext() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getFrameContext"); }
    public matrix.db.Context getFrameContext(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getFrameContext"); }
    public java.util.Locale getLocale() { throw new UnsupportedOperationException("stand-in: Context.getLocale"); }
    public java.lang.String getRole() { throw new UnsupportedOperationException("stand-in: Context.getRole"); }
    public java.lang.Object getServerTime() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getServerTime"); }
    public matrix.db.Session getSession() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getSession"); }
    public java.lang.String getTenant() { throw new UnsupportedOperationException("stand-in: Context.getTenant"); }
    public matrix.db.Context.TransactionType getTransactionInfo() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getTransactionInfo"); }
    public matrix.db.TransactionParameters getTransactionParams() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getTransactionParams"); }
    public int getTransactionType() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.getTransactionType"); }
    public java.lang.String getUser() { throw new UnsupportedOperationException("stand-in: Context.getUser"); }
    public boolean isConnected() { throw new UnsupportedOperationException("stand-in: Context.isConnected"); }
    public boolean isTransactionActive() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.isTransactionActive"); }
    public void setApplication(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.setApplication"); }
    public void setLocale(java.util.Locale a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.setLocale"); }
    public void shutdown() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.shutdown"); }
    public void start(boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.start"); }
    public void start(matrix.db.TransactionParameters a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.start"); }
    public void updateClientTasks() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Context.updateClientTasks"); }
    public static enum TransactionType {
        TRANSACTION_TYPE_ABORTING, TRANSACTION_TYPE_INACTIVE;
    }
}
