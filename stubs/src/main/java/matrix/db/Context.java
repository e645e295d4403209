// Stand-in for the platform's matrix.db.Context: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Store;

/**
 * A session on the stand-in store: a user with a security context (role "ctx::Role.Organization.Project"),
 * a locale, custom data, client tasks, and transactions over the store (start snapshots it, abort restores it,
 * commit keeps the changes and tells the transaction listeners named by the data file).
 */
public class Context implements java.lang.AutoCloseable {
    public static final String USER_PROPERTY = "enovia.standin.user";
    private static final java.util.concurrent.atomic.AtomicLong STAMPS = new java.util.concurrent.atomic.AtomicLong();

    private String user;
    private String role = "";
    private String vault;
    private String application = "";
    private Locale locale = Locale.ENGLISH;
    private boolean connected = true;
    private final Map<String, String> customData = new LinkedHashMap<>();
    private final ClientTaskList clientTasks = new ClientTaskList();
    private final String ceStamp = "CE" + STAMPS.incrementAndGet();

    // transaction state
    private int depth;
    private int transactionType;
    private boolean aborting;
    private Object snapshot;
    private TransactionParameters params;
    private List<TransactionListener> listeners = new ArrayList<>();

    /** A context for the user of system property enovia.standin.user (default: the first person of the data file). */
    public Context() {
        this(null);
    }

    /** A context for this user (null: the default user) with the user's first security context as role. */
    public Context(String user) {
        Store s = Store.get();
        String u = user;
        if (u == null || u.isEmpty()) u = System.getProperty(USER_PROPERTY);
        if (u == null || u.isEmpty()) u = s.firstPerson();
        this.user = u;
        this.vault = s.vault;
        Store.Person p = s.person(u);
        if (p != null && !p.securityContexts.isEmpty()) role = "ctx::" + p.securityContexts.get(0);
    }

    // ------------------------------------------------------------ stand-in setters (sign-in, push/pop context)
    public void setUser(String user) { this.user = user; }
    /** The security context, with or without its "ctx::" prefix. */
    public void setRole(String role) {
        this.role = role == null || role.isEmpty() || role.startsWith("ctx::") ? (role == null ? "" : role) : "ctx::" + role;
    }
    public void setVault(String vault) { this.vault = vault; }
    public void setCustomData(String key, String value) { if (value == null) customData.remove(key); else customData.put(key, value); }
    public String getVault() { return vault; }
    /** The snapshot taken at the start of the open transaction, or null. */
    public Object getTransactionSnapshot() { return snapshot; }

    // ------------------------------------------------------------ platform members
    public void close() {
        // Only marks the context as disconnected in this stub; the platform's close ends the
        // session on the server.
        connected = false;
    }

    public void abort() throws matrix.util.MatrixException {
        if (depth == 0) return;
        aborting = true;
        List<TransactionListener> l = listeners;
        Store.get().restore(snapshot);
        endTransaction();
        for (TransactionListener t : l) t.onAbort(this);
    }

    public void clearClientTasks() throws matrix.util.MatrixException { clientTasks.clear(); }

    public void commit() throws matrix.util.MatrixException {
        if (depth == 0) throw new matrix.util.MatrixException("No transaction active");
        if (aborting) throw new matrix.util.MatrixException("Transaction aborted");
        if (depth > 1) { depth--; return; }
        List<TransactionListener> l = listeners;
        for (TransactionListener t : l) t.onCommit(this);
        endTransaction();
    }

    public boolean commitWithCheck() throws matrix.util.MatrixException {
        if (depth == 0) return false;
        commit();
        return true;
    }

    public void connect() throws matrix.util.MatrixException { connected = true; }

    public java.lang.String getCEStamp() throws matrix.util.MatrixException { return ceStamp; }

    public matrix.db.ClientTaskList getClientTasks() { return clientTasks; }

    public java.lang.String getCustomData(java.lang.String key) { return customData.get(key); }

    public matrix.db.Context getFrameContext() throws matrix.util.MatrixException {
        Context c = new Context(user);
        c.role = role; c.vault = vault; c.application = application; c.locale = locale;
        return c;
    }

    public matrix.db.Context getFrameContext(java.lang.String frameName) throws matrix.util.MatrixException { return getFrameContext(); }

    public java.util.Locale getLocale() { return locale; }

    public java.lang.String getRole() { return role; }

    /**
     * In this stub the time comes from this JVM's own clock, because there is no server to ask.
     */
    public java.lang.Object getServerTime() throws matrix.util.MatrixException { return new java.util.Date(); }

    public matrix.db.Session getSession() throws matrix.util.MatrixException { return new Session(this); }

    /** The stand-in serves one unnamed tenant. */
    public java.lang.String getTenant() { return ""; }

    public matrix.db.Context.TransactionType getTransactionInfo() throws matrix.util.MatrixException {
        if (depth == 0) return TransactionType.TRANSACTION_TYPE_INACTIVE;
        return aborting ? TransactionType.TRANSACTION_TYPE_ABORTING : TransactionType.TRANSACTION_TYPE_ACTIVE;
    }

    public matrix.db.TransactionParameters getTransactionParams() throws matrix.util.MatrixException {
        if (params == null) params = new TransactionParameters();
        return params;
    }

    /** 0: no transaction, 1: read transaction, 2: update transaction. */
    public int getTransactionType() throws matrix.util.MatrixException { return depth == 0 ? 0 : transactionType; }

    public java.lang.String getUser() { return user; }

    public boolean isConnected() { return connected; }

    public boolean isTransactionActive() throws matrix.util.MatrixException { return depth > 0; }

    public void setApplication(java.lang.String applicationName) throws matrix.util.MatrixException { application = applicationName == null ? "" : applicationName; }

    public void setLocale(java.util.Locale newLocale) throws matrix.util.MatrixException { if (newLocale != null) locale = newLocale; }

    public void shutdown() throws matrix.util.MatrixException {
        if (depth > 0) abort();
        connected = false;
    }

    public void start(boolean update) throws matrix.util.MatrixException {
        if (depth++ > 0) return;
        transactionType = update ? 2 : 1;
        aborting = false;
        snapshot = Store.get().snapshot();
        listeners = loadListeners();
        for (TransactionListener t : listeners) t.onStart(this);
    }

    public void start(matrix.db.TransactionParameters transactionParams) throws matrix.util.MatrixException {
        params = transactionParams;
        start(transactionParams == null || transactionParams.isUpdate());
    }

    /** Client tasks are kept in the context as they are added: nothing to fetch. */
    public void updateClientTasks() throws matrix.util.MatrixException {}

    private void endTransaction() {
        depth = 0;
        transactionType = 0;
        aborting = false;
        snapshot = null;
        params = null;
        listeners = new ArrayList<>();
    }

    private static List<TransactionListener> loadListeners() throws matrix.util.MatrixException {
        List<TransactionListener> l = new ArrayList<>();
        for (String name : Store.get().transactionListeners) {
            try {
                l.add((TransactionListener) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new matrix.util.MatrixException("transaction listener " + name + " cannot be loaded: " + e);
            }
        }
        return l;
    }

    public static enum TransactionType {
        TRANSACTION_TYPE_ABORTING, TRANSACTION_TYPE_INACTIVE, TRANSACTION_TYPE_ACTIVE;
    }
}
