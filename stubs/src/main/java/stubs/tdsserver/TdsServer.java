/*
 * Stand-in database server for tests and manual tries (the driver's real server can't be had).
 * It speaks the part of TDS that the driver uses (7.0 login, SQL batches, RPC calls, attention)
 * on a loopback port and hands every statement to an embedded H2 database in MSSQLServer mode.
 * It takes itself: session "set" options, the transaction statements (BEGIN/COMMIT/ROLLBACK/SAVE
 * TRAN, IF @@TRANCOUNT>0 ...), "use", SET FMTONLY, "create proc"/"drop proc" (kept as SQL with
 * @parameters) and "exec". Server cursors (sp_cursor*) are H2 scrollable result sets; the catalog
 * procedures (sp_tables, sp_columns, ...) come from H2's metadata (its INFORMATION_SCHEMA). Any
 * other procedure is the H2 alias of that name, called with the input parameters: an int result is
 * the return status, an Object[] result (method declared to return Object or an array) is the
 * return status followed by the output parameters' values, anything else is a result set.
 * Logins are the users of the H2 database (a wrong password gives login error 18456). It names
 * itself an ordinary server of version 8.
 * Start: java stubs.tdsserver.TdsServer PORT [DATABASE [USER PASSWORD]]   (defaults testdb sa sa)
 */
package stubs.tdsserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;

/**
 * Serves each loopback client on its own daemon thread: a Session reads whole TDS messages on that
 * thread, runs SQL batches and RPC requests one at a time on a single worker thread, and answers
 * attention packets on the reader thread by cancelling the running H2 statement. Each reply is
 * built in an Out buffer, whose finish sets the more bit on every DONE token but the last, and
 * send splits it into 4096-byte packets with EOM on the final one. Unlike a real TDS server, it
 * hosts a single database, kept in one in-memory H2 database that all sessions share. It emulates
 * cursors, catalog procedures and created procedures on top of H2.
 */
public final class TdsServer implements Closeable {
    /**
     * The program name sent in every LOGINACK is this fixed text, where a real server reports its
     * own product name there.
     */
    static final String NAME = "Stand-in Server";
    /**
     * This one fixed collation goes out in the login's collation change and with every character
     * column and parameter, where a real server sends each column's own collation.
     */
    static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0x34};
    static final int PACKET = 4096;
    final ServerSocket listener;
    final String database, url;
    final java.sql.Connection keeper;
    final Map<String, Proc> procs = new ConcurrentHashMap<String, Proc>();

    public static void main(String[] args) throws Exception {
        TdsServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "testdb",
                args.length > 3 ? args[2] : "sa", args.length > 3 ? args[3] : "sa");
        System.out.println("TDS stand-in server on 127.0.0.1:" + s.getPort() + ", database " + s.database);
        Thread.currentThread().join();
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with database testdb, user sa, password sa. */
    public static TdsServer start(int port) throws Exception {
        return start(port, "testdb", "sa", "sa");
    }

    public static TdsServer start(int port, String database, String user, String password) throws Exception {
        return new TdsServer(port, database, user, password);
    }

    private TdsServer(int port, String database, String user, String password) throws Exception {
        this.database = database;
        url = "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        keeper = open(user, password);
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread c = new Thread(new Session(TdsServer.this, listener.accept()), "tds-client");
                        c.setDaemon(true);
                        c.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "tds-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Opens H2 directly: DriverManager would also ask the driver under test, which may hold its lock. */
    java.sql.Connection open(String user, String password) throws SQLException {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return org.h2.Driver.load().connect(url, p);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        try {
            keeper.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** A procedure made by "create proc": its parameters and its SQL. */
    static final class Proc {
        final List<String> names = new ArrayList<String>(), types = new ArrayList<String>();
        final List<Boolean> outs = new ArrayList<Boolean>();
        String body;
    }

    /** A parameter of an RPC or of an "exec": name ("" or "@x"), output flag, TDS type, value. */
    static final class Param {
        String name = "";
        boolean out;
        int type = -1, size, scale;
        Object value;
    }

    /** A result column as sent: name, TDS type, type size, precision, scale, flags. */
    static final class Col {
        String name;
        final int type, size, prec, scale, flags;

        Col(String name, int type, int size, int prec, int scale, int flags) {
            this.name = name == null ? "" : name;
            this.type = type;
            this.size = size;
            this.prec = prec;
            this.scale = scale;
            this.flags = flags;
        }
    }

    /** A server cursor: an H2 scrollable result set and the current fetch buffer. */
    static final class Cursor {
        Statement st;
        ResultSet rs;
        List<Col> cols;
        int total, start, count; // start: 0 before the first row, -1 after the last
    }

    /** A response being built; DONE tokens get the "more" bit except the last. */
    static final class Out extends ByteArrayOutputStream {
        final boolean wide;
        final List<Integer> dones = new ArrayList<Integer>();

        Out(boolean wide) { this.wide = wide; }

        Out b(int v) { write(v); return this; }

        Out s(int v) { write(v); write(v >> 8); return this; }

        Out i(int v) { return s(v).s(v >> 16); }

        Out l(long v) { return i((int) v).i((int) (v >> 32)); }

        Out bytes(byte[] d) { write(d, 0, d.length); return this; }

        Out str(String v) { return bytes(v.getBytes(wide ? UTF_16LE : ISO_8859_1)); }

        /** Room for a u16 length, filled in by length(at). */
        int mark() { s(0); return count - 2; }

        void length(int at) {
            buf[at] = (byte) (count - at - 2);
            buf[at + 1] = (byte) ((count - at - 2) >> 8);
        }

        void done(int token, int status, int cmd, long rows) {
            b(token);
            dones.add(count);
            s(status).s(cmd).i((int) rows);
        }

        byte[] finish() {
            if (dones.isEmpty())
                done(0xFD, 0, 0, 0);
            for (int k = 0; k < dones.size() - 1; k++)
                buf[dones.get(k)] |= 1;
            return toByteArray();
        }
    }

    /** Reads an RPC request. */
    static final class In {
        final ByteBuffer b;

        In(byte[] d) { b = ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN); }

        int u8() { return b.get() & 0xFF; }

        int u16() { return b.getShort() & 0xFFFF; }

        byte[] bytes(int n) { byte[] d = new byte[n]; b.get(d); return d; }

        String utf16(int chars) { return new String(bytes(chars * 2), UTF_16LE); }
    }

    static SQLException tds(int number, String message) {
        return new SQLException(message, "TDS", number);
    }

    static final int CI = Pattern.CASE_INSENSITIVE;
    static final Pattern SET = Pattern.compile("set\\s+(?:transaction\\s+isolation\\s+level\\s+(read\\s+uncommitted|"
            + "read\\s+committed|repeatable\\s+read|serializable)|(rowcount|textsize)\\s+(\\d+)|"
            + "([a-z_]+(?:\\s*,\\s*[a-z_]+)*)\\s+(on|off))(?![\\w@#])", CI);
    static final Pattern TRAN = Pattern.compile("(if\\s+@@trancount\\s*>\\s*0\\s+)?(begin|save|commit|rollback)\\s+tran"
            + "(?:\\s+(?!begin\\b)(\\w+))?(?![\\w@#])", CI);
    static final Pattern USE = Pattern.compile("use\\s+\\[?(\\w+)\\]?(?![\\w@#])", CI);
    static final Pattern EXEC = Pattern.compile("exec(?:ute)?\\s+([\\w#.\\[\\]]+)", CI);
    static final Pattern PROC = Pattern.compile("(create|drop)\\s+proc(?:edure)?\\s+([\\w#.\\[\\]]+)", CI);
    static final Pattern ARG = Pattern.compile("\\s*(?:(@\\w+)\\s*=\\s*)?(N?'(?:[^']|'')*'|[-+]?\\d+(?:\\.\\d*)?|null\\b|"
            + "default\\b|@\\w+)(\\s+out(?:put)?\\b)?\\s*(,)?", CI);
    static final Pattern PARAM = Pattern.compile("@(\\w+)\\s+(\\w+(?:\\s*\\(\\s*\\w+\\s*(?:,\\s*\\d+\\s*)?\\))?)"
            + "(?:\\s*=\\s*(?:N?'(?:[^']|'')*'|[-+\\w.]+))?(\\s+out(?:put)?\\b)?", CI);
    static final Pattern WORD = Pattern.compile("\\w+");
    static final Pattern BARE = Pattern.compile("\\s*(?!(?:select|insert|update|delete|create|drop|alter|truncate|merge|"
            + "declare|set|use|exec|execute|begin|commit|rollback|save|if|print|with|while|return|grant|revoke|call|"
            + "values|table|dbcc|raiserror|waitfor|goto|break|continue|kill|deny|backup|restore|checkpoint)\\b)"
            + "[a-z_#][\\w#.]*(?:\\s|$)", CI);
    static final List<String> NEXT = Arrays.asList("select", "insert", "update", "delete", "create", "drop", "alter",
            "truncate", "merge", "declare");
    static final List<String> AFTER = Arrays.asList("on", "for", "union", "all", "except", "intersect", "minus", "as");
    static final Pattern AS = Pattern.compile("\\bas\\b", CI);
    static final Pattern IDENTITY = Pattern.compile("@@identity\\b", CI), IDENTITYCOL = Pattern.compile("\\bidentitycol\\b", CI);
    static final Pattern INSERT = Pattern.compile("^(insert)\\s+(?!into\\b)", CI);
    static final Pattern DATEPART = Pattern.compile("\\bDATEPART\\s*\\(\\s*(\\w+)\\s*,", CI);

    /**
     * T-SQL forms H2 lacks: @@IDENTITY, IDENTITYCOL (the row id of an identity key), INSERT without INTO,
     * DATEPART(part, x) (H2's EXTRACT, which knows the same parts but dw and qq), and the functions
     * that H2 has under other names: ATN2, REPLICATE, DATENAME(dw|mm, x), DB_NAME(), USER_NAME().
     */
    static String rewrite(String sql) {
        sql = IDENTITYCOL.matcher(IDENTITY.matcher(sql.trim()).replaceAll("SCOPE_IDENTITY()")).replaceAll("_ROWID_");
        sql = DATEPART.matcher(sql).replaceAll("EXTRACT($1 FROM ").replaceAll("(?i)\\bEXTRACT\\(dw ", "EXTRACT(DOW ")
                .replaceAll("(?i)\\bEXTRACT\\(qq ", "EXTRACT(QUARTER ");
        sql = sql.replaceAll("(?i)\\bATN2\\s*\\(", "ATAN2(").replaceAll("(?i)\\bREPLICATE\\s*\\(", "REPEAT(")
                .replaceAll("(?i)\\bDATENAME\\s*\\(\\s*dw\\s*,", "DAYNAME(")
                .replaceAll("(?i)\\bDATENAME\\s*\\(\\s*mm\\s*,", "MONTHNAME(")
                .replaceAll("(?i)\\bDB_NAME\\s*\\(\\s*\\)", "DATABASE()")
                .replaceAll("(?i)\\bUSER_NAME\\s*\\(\\s*\\)", "CURRENT_USER");
        return INSERT.matcher(sql).replaceFirst("$1 INTO ");
    }

    /** Positional argument names of the catalog procedures. */
    static final Map<String, List<String>> CATALOG = new HashMap<String, List<String>>();
    static {
        for (String s : ("sp_tables:table_name,table_owner,table_qualifier,table_type;"
                + "sp_columns:table_name,table_owner,table_qualifier,column_name,odbcver;"
                + "sp_pkeys:table_name,table_owner,table_qualifier;"
                + "sp_fkeys:pktable_name,pktable_owner,pktable_qualifier,fktable_name,fktable_owner,fktable_qualifier;"
                + "sp_stored_procedures:sp_name,sp_owner,sp_qualifier;"
                + "sp_sproc_columns:procedure_name,procedure_owner,procedure_qualifier,column_name,odbcver;"
                + "sp_datatype_info:data_type,odbcver;"
                + "sp_special_columns:table_name,table_owner,table_qualifier,col_type,scope,nullable,odbcver;"
                + "sp_statistics:table_name,table_owner,table_qualifier,index_name,is_unique,accuracy;"
                + "sp_table_privileges:table_name,table_owner,table_qualifier;"
                + "sp_column_privileges:table_name,table_owner,table_qualifier,column_name;sp_databases:").split(";")) {
            String[] p = s.split(":", -1);
            CATALOG.put(p[0], Arrays.asList(p[1].split(",")));
        }
    }

    static final class Session implements Runnable {
        final TdsServer server;
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        java.sql.Connection conn;
        boolean wide = true, fmtOnly;
        int trancount, rowcount, nextCursor, textsize = 4096; // a TDS client's textsize until it sets one
        final Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();
        final Map<String, Proc> temps = new HashMap<String, Proc>();
        final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
        int busy; // requests not yet answered; read and written under the session lock
        volatile Statement running;
        volatile boolean attention;
        // the current procedure call's return status and output values
        int status;
        List<Col> outCols = new ArrayList<Col>();
        List<Object> outValues = new ArrayList<Object>();

        Session(TdsServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        public void run() {
            ExecutorService worker = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "tds-worker");
                    t.setDaemon(true);
                    return t;
                }
            });
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                byte[][] m = new byte[1][];
                if (!login(read(m), m[0]))
                    return;
                while (true) {
                    final int type = read(m);
                    final byte[] request = m[0];
                    if (type == 6) {
                        // attention: stop the running request, whose reply then ends with the
                        // acknowledgement (DONE with status 0x20); an idle session sends it alone
                        synchronized (this) {
                            if (busy == 0) {
                                Out o = new Out(wide);
                                o.done(0xFD, 0x20, 0, 0);
                                send(o.finish());
                                continue;
                            }
                            attention = true;
                        }
                        Statement st = running;
                        if (st != null)
                            try {
                                st.cancel();
                            } catch (SQLException e) {
                                // ends anyway
                            }
                        continue;
                    }
                    synchronized (this) {
                        busy++;
                        attention = false;
                    }
                    worker.execute(new Runnable() {
                        public void run() {
                            request(type, request);
                        }
                    });
                }
            } catch (IOException e) {
                // client gone
            } finally {
                worker.shutdownNow();
                try {
                    socket.close();
                    if (conn != null)
                        conn.close();
                } catch (Exception e) {
                    // closing anyway
                }
            }
        }

        int read(byte[][] message) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int type, st;
            do {
                type = in.readUnsignedByte();
                st = in.readUnsignedByte();
                byte[] d = new byte[in.readUnsignedShort() - 8];
                in.readInt();
                in.readFully(d);
                b.write(d, 0, d.length);
            } while ((st & 1) == 0);
            message[0] = b.toByteArray();
            return type;
        }

        synchronized void send(byte[] d) throws IOException {
            int pos = 0, id = 1;
            do {
                int n = Math.min(PACKET - 8, d.length - pos);
                // The SPID bytes of every packet header stay 0, where a real server puts the
                // session's process id there.
                out.write(new byte[] {4, (byte) (pos + n == d.length ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0,
                        (byte) id++, 0});
                out.write(d, pos, n);
                pos += n;
            } while (pos < d.length);
            out.flush();
        }

        boolean login(int type, byte[] p) throws IOException {
            String user, password, db = "";
            if (type == 0x10) {
                user = loginString(p, 40);
                char[] c = loginString(p, 44).toCharArray();
                for (int k = 0; k < c.length; k++)
                    c[k] = (char) (((c[k] & 0x0F0F) << 4 | (c[k] & 0xF0F0) >> 4) ^ 0x5A5A);
                password = new String(c);
                db = loginString(p, 68);
            } else {
                wide = false;
                user = new String(p, 31, p[61] & 0xFF, ISO_8859_1);
                password = new String(p, 62, p[92] & 0xFF, ISO_8859_1);
            }
            Out o = new Out(wide);
            boolean ok = false;
            // Only the database named at start can be opened; any other name gets error 4060,
            // while a real server opens whatever database the login is allowed to use.
            if (db.length() > 0 && !db.equalsIgnoreCase(server.database)) {
                message(o, 0xAA, 4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
            } else {
                try {
                    conn = server.open(user, password);
                    env(o, 1, server.database, "master");
                    // Language and character set are fixed values; the language the login asks for
                    // is never read, whereas a real server sets up the session in that language.
                    env(o, 2, "us_english", "");
                    env(o, 3, "iso_1", "");
                    o.b(0xE3).s(8).b(7).b(COLLATION.length).bytes(COLLATION).b(0);
                    o.b(0xAD);
                    int at = o.mark();
                    // The interface byte and the TDS version (7.0) are fixed whatever the client
                    // asked for, where a real server answers with the protocol version it agrees
                    // to use.
                    o.b(1).b(7).b(0).b(0).b(0).b(NAME.length()).str(NAME).b(8).b(0);
                    if (wide)
                        o.b(1);
                    o.b(0x80);
                    o.length(at);
                    // Always announces 4096 with an old size of 512; the packet size in the login
                    // record is never read, while a real server grants the size the login asks for
                    // within its limits.
                    env(o, 4, String.valueOf(PACKET), "512");
                    ok = true;
                } catch (SQLException e) {
                    message(o, 0xAA, 18456, 14, "Login failed for user '" + user + "'.");
                }
            }
            o.done(0xFD, ok ? 0 : 2, 0, 0);
            send(o.finish());
            return ok;
        }

        static String loginString(byte[] p, int at) {
            int off = (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8, n = (p[at + 2] & 0xFF) | (p[at + 3] & 0xFF) << 8;
            return new String(p, off, n * 2, UTF_16LE);
        }

        static void env(Out o, int type, String value, String old) {
            o.b(0xE3);
            int at = o.mark();
            o.b(type).b(value.length()).str(value).b(old.length()).str(old);
            o.length(at);
        }

        static void message(Out o, int token, int number, int cls, String text) {
            o.b(token);
            int at = o.mark();
            // The state is always 1, the procedure name empty and the line number 0, where a real
            // server sends the error's own state, the procedure it came from and the line within
            // the batch.
            o.i(number).b(1).b(cls).s(text.length()).str(text).b(NAME.length()).str(NAME).b(0).s(0);
            o.length(at);
        }

        static void error(Out o, Exception e) {
            int number = 50000;
            String text = String.valueOf(e.getMessage());
            if (e instanceof SQLException) {
                SQLException s = (SQLException) e;
                if ("TDS".equals(s.getSQLState()))
                    number = s.getErrorCode();
                else
                    switch (s.getErrorCode()) {
                        case 42102: case 42104: number = 208; break;
                        case 42122: number = 207; break;
                        case 23505: number = 2627; break;
                        case 23503: case 23506: case 23513: number = 547; break;
                        case 23502: number = 515; break;
                        case 22001: number = 8152; break;
                        case 22012: number = 8134; break;
                        case 22018: number = 245; break;
                        case 42000: case 42001: number = 102; break;
                        case 90022: number = 2812; break;
                        default: break;
                    }
                int cut = text.indexOf("; SQL statement:");
                text = (cut >= 0 ? text.substring(0, cut) : text).replaceAll(" \\[\\d+-\\d+\\]$", "");
            }
            // Every error goes out with severity 16, and H2 errors whose code has no case above
            // keep number 50000 instead of the specific number a real server would report.
            message(o, 0xAA, number, 16, text.length() > 4000 ? text.substring(0, 4000) : text);
        }

        void request(int type, byte[] p) {
            Out o = new Out(wide);
            try {
                if (type == 1) {
                    String sql = new String(p, wide ? UTF_16LE : ISO_8859_1);
                    // a batch that starts with a bare procedure name executes it
                    batch(BARE.matcher(sql).lookingAt() ? "exec " + sql.trim() : sql, null, o, false);
                } else if (type == 3)
                    rpc(new In(p), o);
                else
                    throw tds(50000, "Unsupported request type " + type);
            } catch (Exception e) {
                if (!attention) {
                    error(o, e);
                    o.done(0xFD, 2, 0, 0);
                }
            }
            synchronized (this) {
                if (attention)
                    o.done(0xFD, 0x20, 0, 0);
                busy--;
                try {
                    send(o.finish());
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                        // gone
                    }
                }
            }
        }

        // ---- SQL batches ----

        void batch(String sql, Map<String, Object> vars, Out o, boolean inProc) throws IOException {
            int n = sql.length(), i = 0;
            while ((i = skip(sql, i)) < n && !attention) {
                int end = measure(sql, i);
                boolean own = end >= 0;
                end = own ? end : statementEnd(sql, i);
                try {
                    if (own)
                        special(sql, i, vars, o);
                    else
                        plain(sql.substring(i, end), vars, o, inProc);
                } catch (SQLException e) {
                    if (attention)
                        return;
                    error(o, e);
                    o.done(inProc ? 0xFF : 0xFD, 2, 0, 0);
                }
                i = end;
            }
        }

        static int skip(String s, int i) {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ';'))
                i++;
            return i;
        }

        static Matcher match(Pattern p, String s, int i) {
            Matcher m = p.matcher(s);
            m.region(i, s.length());
            return m.lookingAt() ? m : null;
        }

        /** Runs (o != null) or only measures (o == null) a statement the server takes itself; -1 if none. */
        int special(String s, int i, Map<String, Object> vars, Out o) throws SQLException, IOException {
            Matcher m;
            if ((m = match(SET, s, i)) != null) {
                if (o != null)
                    set(m);
                return m.end();
            }
            if ((m = match(TRAN, s, i)) != null) {
                if (o != null)
                    transaction(m);
                return m.end();
            }
            if ((m = match(USE, s, i)) != null) {
                if (o != null) {
                    // USE accepts only the server's own database and repeats that name as the old
                    // value of the change; a real server switches to any database the login may
                    // open and reports the previous one as the old value.
                    if (!m.group(1).equalsIgnoreCase(server.database))
                        throw tds(911, "Database '" + m.group(1) + "' does not exist. Make sure that the name is entered correctly.");
                    env(o, 1, server.database, server.database);
                    message(o, 0xAB, 5701, 0, "Changed database context to '" + server.database + "'.");
                }
                return m.end();
            }
            if ((m = match(PROC, s, i)) != null) {
                String name = name(m.group(2));
                if (m.group(1).equalsIgnoreCase("drop")) {
                    if (o != null && procs(name).remove(key(name)) == null)
                        update("DROP ALIAS " + name);
                    return m.end();
                }
                if (o != null)
                    createProc(name, s.substring(m.end()));
                return s.length();
            }
            if ((m = match(EXEC, s, i)) != null) {
                List<Param> ps = new ArrayList<Param>();
                Matcher a = ARG.matcher(s);
                int end = m.end();
                while (a.region(end, s.length()).lookingAt()) {
                    Param p = new Param();
                    p.name = a.group(1) == null ? "" : a.group(1);
                    p.out = a.group(3) != null;
                    String v = a.group(2);
                    if (v.startsWith("'") || v.startsWith("N'") || v.startsWith("n'"))
                        p.value = v.substring(v.indexOf('\'') + 1, v.length() - 1).replace("''", "'");
                    else if (v.startsWith("@"))
                        p.value = vars == null ? null : vars.get(key(v.substring(1)));
                    else if (Character.isDigit(v.charAt(v.length() - 1)) || v.endsWith("."))
                        p.value = v.matches("[-+]?\\d+") ? (Object) Long.valueOf(v) : new BigDecimal(v);
                    ps.add(p);
                    end = a.end();
                    if (a.group(4) == null)
                        break;
                }
                if (o != null)
                    call(name(m.group(1)), ps, o);
                return end;
            }
            return -1;
        }

        /** End of a statement H2 runs: a ';' or the start of a statement the server takes itself. */
        int statementEnd(String s, int i) throws IOException {
            int depth = 0;
            String head = "", prev = "";
            boolean values = false;
            for (int j = i; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c == '\'' || c == '"' || c == '[') {
                    j = s.indexOf(c == '[' ? ']' : c, j + 1);
                    if (j < 0)
                        return s.length();
                } else if (s.startsWith("--", j)) {
                    j = s.indexOf('\n', j);
                    if (j < 0)
                        return s.length();
                } else if (s.startsWith("/*", j)) {
                    j = s.indexOf("*/", j);
                    if (j < 0)
                        return s.length();
                    j++;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (depth == 0 && c == ';') {
                    return j;
                } else if (depth == 0 && Character.isLetter(c) && (j == i || !Character.isLetterOrDigit(s.charAt(j - 1))
                        && s.charAt(j - 1) != '_' && s.charAt(j - 1) != '@' && s.charAt(j - 1) != '.')) {
                    // T-SQL statements may follow each other with only blanks between them
                    Matcher m = WORD.matcher(s);
                    m.region(j, s.length()).lookingAt();
                    String w = m.group().toLowerCase(Locale.ROOT);
                    boolean start = j > i && (Character.isWhitespace(s.charAt(j - 1)) || s.charAt(j - 1) == ')');
                    if (start && measure(s, j) >= 0)
                        return j;
                    if (start && NEXT.contains(w) && !head.equals("create") && !head.equals("alter")
                            && !AFTER.contains(prev) && !(w.equals("select") && (head.equals("with")
                            || head.equals("insert") && !values)))
                        return j;
                    head = head.isEmpty() ? w : head;
                    values |= w.equals("values");
                    prev = w;
                    j = m.end() - 1;
                }
            }
            return s.length();
        }

        /** The end of a statement the server takes itself at j, or -1. */
        int measure(String s, int j) throws IOException {
            try {
                return special(s, j, null, null);
            } catch (SQLException e) {
                return -1;
            }
        }

        /**
         * Only the isolation level, ROWCOUNT, TEXTSIZE and FMTONLY change anything; every other
         * on/off option, NOCOUNT included, is accepted and ignored, so DONE tokens keep their row
         * counts where a real server with NOCOUNT on leaves the count bit clear.
         */
        void set(Matcher m) throws SQLException {
            if (m.group(1) != null) {
                String level = m.group(1).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
                conn.setTransactionIsolation(level.equals("read uncommitted") ? java.sql.Connection.TRANSACTION_READ_UNCOMMITTED
                        : level.equals("read committed") ? java.sql.Connection.TRANSACTION_READ_COMMITTED
                        : level.equals("repeatable read") ? java.sql.Connection.TRANSACTION_REPEATABLE_READ
                        : java.sql.Connection.TRANSACTION_SERIALIZABLE);
            } else if ("rowcount".equalsIgnoreCase(m.group(2))) {
                rowcount = Integer.parseInt(m.group(3));
            } else if ("textsize".equalsIgnoreCase(m.group(2))) {
                textsize = Integer.parseInt(m.group(3));
            } else if ("fmtonly".equalsIgnoreCase(m.group(4))) {
                fmtOnly = m.group(5).equalsIgnoreCase("on");
            }
        }

        void transaction(Matcher m) throws SQLException {
            if (m.group(1) != null && trancount == 0)
                return;
            String verb = m.group(2).toLowerCase(Locale.ROOT), name = m.group(3);
            if (verb.equals("begin")) {
                if (trancount++ == 0)
                    conn.setAutoCommit(false);
            } else if (verb.equals("save")) {
                if (trancount == 0)
                    throw tds(628, "Cannot issue SAVE TRANSACTION when there is no active transaction.");
                savepoints.put(key(name), conn.setSavepoint(name));
            } else if (verb.equals("commit")) {
                if (trancount == 0)
                    throw tds(3902, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
                if (--trancount == 0)
                    end(true);
            } else if (name != null && savepoints.containsKey(key(name))) {
                conn.rollback(savepoints.get(key(name)));
            } else if (name != null && trancount > 0) {
                throw tds(6401, "Cannot roll back " + name + ". No transaction or savepoint of that name was found.");
            } else {
                if (trancount == 0)
                    throw tds(3903, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
                trancount = 0;
                end(false);
            }
        }

        void end(boolean commit) throws SQLException {
            if (commit)
                conn.commit();
            else
                conn.rollback();
            conn.setAutoCommit(true);
            savepoints.clear();
        }

        void update(String sql) throws SQLException {
            Statement st = conn.createStatement();
            try {
                st.executeUpdate(sql);
            } finally {
                st.close();
            }
        }

        /** A statement for H2; in a procedure its @parameters become bound values. */
        void plain(String sql, Map<String, Object> vars, Out o, boolean inProc) throws SQLException {
            sql = rewrite(sql);
            List<Object> binds = new ArrayList<Object>();
            if (vars != null) {
                StringBuilder b = new StringBuilder();
                Matcher m = Pattern.compile("'(?:[^']|'')*'|@@?(\\w+)").matcher(sql);
                int last = 0;
                while (m.find())
                    if (m.group(1) != null && !m.group().startsWith("@@") && vars.containsKey(key(m.group(1)))) {
                        b.append(sql, last, m.start()).append('?');
                        binds.add(vars.get(key(m.group(1))));
                        last = m.end();
                    }
                sql = b.append(sql.substring(last)).toString();
            }
            String verb = sql.split("\\s", 2)[0].toLowerCase(Locale.ROOT);
            int cmd = verb.equals("select") ? 0xC1 : verb.equals("insert") ? 0xC3 : verb.equals("delete") ? 0xC4
                    : verb.equals("update") ? 0xC5 : 0;
            int token = inProc ? 0xFF : 0xFD;
            if (rowcount > 0 && (cmd == 0xC4 || cmd == 0xC5)) // set rowcount also stops an update or delete
                sql += "\nFETCH FIRST " + rowcount + " ROWS ONLY";
            PreparedStatement st = conn.prepareStatement(sql);
            try {
                for (int k = 0; k < binds.size(); k++)
                    st.setObject(k + 1, binds.get(k));
                if (fmtOnly) {
                    ResultSetMetaData md = st.getMetaData();
                    if (md != null)
                        meta(o, columns(md, false));
                    o.done(token, 0, cmd, 0);
                    return;
                }
                if (rowcount > 0)
                    st.setMaxRows(rowcount);
                running = st;
                if (st.execute())
                    o.done(token, 0x10, 0xC1, result(o, st.getResultSet(), false));
                else
                    o.done(token, cmd == 0 ? 0 : 0x10, cmd, cmd == 0 ? 0 : st.getUpdateCount());
            } finally {
                running = null;
                st.close();
            }
        }

        // ---- procedures ----

        static String name(String n) {
            n = n.replace("[", "").replace("]", "");
            return n.substring(n.lastIndexOf('.') + 1);
        }

        static String key(String n) {
            return n.toLowerCase(Locale.ROOT);
        }

        Map<String, Proc> procs(String name) {
            return name.startsWith("#") ? temps : server.procs;
        }

        /**
         * The body is stored as text without being parsed, so a syntax error in it surfaces only
         * when the procedure runs; a real server compiles the body at creation and reports such
         * errors then.
         */
        void createProc(String name, String text) throws SQLException {
            Matcher as = AS.matcher(text);
            int at = as.find() ? as.start() : -1;
            if (at < 0)
                throw tds(156, "Incorrect syntax near the keyword 'proc'.");
            Proc p = new Proc();
            Matcher m = PARAM.matcher(text.substring(0, at));
            while (m.find()) {
                p.names.add(key(m.group(1)));
                p.types.add(m.group(2));
                p.outs.add(m.group(3) != null);
            }
            p.body = text.substring(at + 2);
            if (procs(name).putIfAbsent(key(name), p) != null)
                throw tds(2714, "There is already an object named '" + name + "' in the database.");
        }

        void rpc(In in, Out o) throws IOException {
            while (in.b.hasRemaining()) {
                int n = in.u16();
                String name = in.utf16(n);
                in.u16();
                List<Param> ps = new ArrayList<Param>();
                while (in.b.hasRemaining() && (in.b.get(in.b.position()) & 0xFF) != 0x80)
                    ps.add(param(in));
                if (in.b.hasRemaining())
                    in.u8();
                call(name(name), ps, o);
                if (attention)
                    return;
            }
        }

        Param param(In in) throws IOException {
            Param p = new Param();
            p.name = in.utf16(in.u8());
            p.out = (in.u8() & 1) != 0;
            int t = p.type = in.u8(), len;
            boolean sized = false; // a length byte of 0 means NULL
            switch (t) {
                case 0x32: len = 1; break;
                case 0x38: case 0x3B: len = 4; break;
                case 0x3E: len = 8; break;
                case 0x26: case 0x27: case 0x2D: case 0x6D: case 0x6F:
                    p.size = in.u8();
                    len = in.u8();
                    sized = true;
                    break;
                case 0x6A:
                    p.size = in.u8();
                    in.u8();
                    p.scale = in.u8();
                    len = in.u8();
                    sized = true;
                    break;
                case 0xE7:
                    p.size = in.u16();
                    in.bytes(COLLATION.length);
                    len = in.u16();
                    len = len == 0xFFFF ? -1 : len;
                    break;
                case 0xA5:
                    p.size = in.u16();
                    len = in.u16();
                    len = len == 0xFFFF ? -1 : len;
                    break;
                case 0x63: // FF FF FF 7F collation length
                    if (in.b.getInt() != 0x7FFFFFFF || !Arrays.equals(in.bytes(COLLATION.length), COLLATION))
                        throw new IOException("The incoming tabular data stream (TDS) remote procedure call (RPC) protocol"
                                + " stream is incorrect. Data type 0x63 has an invalid data length or metadata length.");
                    len = in.b.getInt();
                    break;
                case 0x22: case 0x23:
                    in.b.getInt();
                    len = in.b.getInt();
                    break;
                default:
                    throw new IOException("Unknown parameter type " + t);
            }
            p.value = len < 0 || len == 0 && sized ? null : decode(t, in.bytes(len), p.scale);
            return p;
        }

        static long le(byte[] d, int at, int n) {
            long v = 0;
            for (int k = n - 1; k >= 0; k--)
                v = v << 8 | d[at + k] & 0xFF;
            return n < 8 ? v << (64 - 8 * n) >> (64 - 8 * n) : v;
        }

        static Object decode(int t, byte[] d, int scale) {
            switch (t) {
                case 0x32:
                    return d[0] != 0;
                case 0x3B: case 0x3E:
                    return d.length == 4 ? (Object) Float.intBitsToFloat((int) le(d, 0, 4)) : Double.longBitsToDouble(le(d, 0, 8));
                case 0x6F:
                    return Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(le(d, 0, 4))
                            .plusNanos(le(d, 4, 4) * 10000000L / 3));
                case 0x6A: {
                    byte[] m = new byte[d.length - 1];
                    for (int k = 0; k < m.length; k++)
                        m[k] = d[d.length - 1 - k];
                    return new BigDecimal(new BigInteger(d[0] == 0 ? -1 : 1, m), scale);
                }
                case 0x22: case 0xA5:
                    return d;
                case 0x23: case 0x27:
                    return new String(d, ISO_8859_1);
                case 0x63: case 0xE7:
                    return new String(d, UTF_16LE);
                default:
                    long v = le(d, 0, d.length);
                    return d.length == 8 ? (Object) v : (Object) (int) v;
            }
        }

        /** GUID byte order: the first three groups little-endian (its own inverse). */
        static byte[] guid(byte[] d) {
            return new byte[] {d[3], d[2], d[1], d[0], d[5], d[4], d[7], d[6], d[8], d[9], d[10], d[11], d[12], d[13], d[14], d[15]};
        }

        /** Runs a procedure: results, RETURNSTATUS, output values, DONEPROC. */
        void call(String name, List<Param> ps, Out o) throws IOException {
            String n = key(name);
            status = 0;
            outCols.clear();
            outValues.clear();
            boolean failed = false;
            try {
                if (n.startsWith("sp_cursor"))
                    cursor(n, ps, o);
                else if (CATALOG.containsKey(n))
                    catalog(n, ps, o);
                else if (procs(name).containsKey(n))
                    proc(procs(name).get(n), ps, o);
                else
                    alias(name, ps, o);
            } catch (SQLException e) {
                if (attention)
                    return;
                error(o, e);
                failed = true;
                status = -6;
            }
            o.b(0x79).i(status);
            for (int k = 0; k < outCols.size(); k++) {
                Col c = outCols.get(k);
                o.b(0xAC);
                int at = o.mark();
                o.b(0).b(1).s(0).s(c.flags).b(c.type);
                typeInfo(o, c, true);
                value(o, c, outValues.get(k), true);
                o.length(at);
            }
            o.done(0xFE, failed ? 2 : 0, 0, 0);
        }

        void out(Col c, Object v) {
            outCols.add(c);
            outValues.add(v);
        }

        static int num(List<Param> ps, int k) {
            return k < ps.size() && ps.get(k).value != null ? ((Number) ps.get(k).value).intValue() : 0;
        }

        void proc(Proc p, List<Param> ps, Out o) throws SQLException, IOException {
            Map<String, Object> vars = new HashMap<String, Object>();
            for (int k = 0; k < ps.size() && k < p.names.size(); k++) // the driver sends them unnamed, in order
                vars.put(p.names.get(k), ps.get(k).value);
            batch(p.body, vars, o, true);
            for (int k = 0; k < p.names.size(); k++)
                if (p.outs.get(k))
                    out(column(vars.get(p.names.get(k))), vars.get(p.names.get(k)));
        }

        void alias(String name, List<Param> ps, Out o) throws SQLException {
            StringBuilder sql = new StringBuilder("CALL ").append(name).append('(');
            List<Param> outs = new ArrayList<Param>();
            for (Param p : ps) {
                if (p.out)
                    outs.add(p);
                if (!p.out || p.value != null) // an in/out parameter's value is an argument too
                    sql.append(sql.charAt(sql.length() - 1) == '(' ? "?" : ",?");
            }
            PreparedStatement st = conn.prepareStatement(sql.append(')').toString());
            try {
                int k = 0;
                for (Param p : ps)
                    if (!p.out || p.value != null)
                        st.setObject(++k, p.value);
                running = st;
                ResultSet rs = st.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                int type = md.getColumnType(1);
                if (md.getColumnCount() == 1 && (type == Types.ARRAY || type == Types.JAVA_OBJECT || type == Types.OTHER || type == Types.INTEGER || type == Types.SMALLINT
                        || type == Types.TINYINT)) {
                    Object v = rs.next() ? rs.getObject(1) : null;
                    if (v instanceof java.sql.Array)
                        v = ((java.sql.Array) v).getArray();
                    if (v instanceof Object[]) {
                        Object[] a = (Object[]) v;
                        status = a.length > 0 && a[0] != null ? ((Number) a[0]).intValue() : 0;
                        for (k = 0; k < outs.size(); k++)
                            out(column(outs.get(k), k + 1 < a.length ? a[k + 1] : null), k + 1 < a.length ? a[k + 1] : null);
                        return;
                    }
                    status = v instanceof Number ? ((Number) v).intValue() : 0;
                } else {
                    o.done(0xFF, 0x10, 0xC1, result(o, rs, false));
                }
                for (Param p : outs)
                    out(column(p, p.value), p.value);
            } finally {
                running = null;
                st.close();
            }
        }

        // ---- server cursors ----

        void cursor(String n, List<Param> ps, Out o) throws SQLException {
            if (n.equals("sp_cursoropen")) {
                Cursor c = new Cursor();
                // Every cursor is an insensitive scrollable H2 result set whatever scroll option
                // parameter 2 asks for; that option and the concurrency option are only echoed
                // back below, where a real server may return the options it actually chose.
                c.st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                        (num(ps, 3) & 1) != 0 ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE); // 1: read-only option
                if (rowcount > 0)
                    c.st.setMaxRows(rowcount);
                c.rs = c.st.executeQuery(rewrite((String) ps.get(1).value));
                c.cols = columns(c.rs.getMetaData(), false);
                c.cols.add(new Col("ROWSTAT", 0x26, 4, 0, 0, 0));
                c.rs.last();
                c.total = c.rs.getRow();
                cursors.put(++nextCursor, c);
                meta(o, c.cols);
                o.done(0xFF, 0, 0xC1, 0);
                Col i = new Col("", 0x26, 4, 0, 0, 0);
                out(i, nextCursor);
                out(i, num(ps, 2));
                out(i, num(ps, 3));
                out(i, c.total);
                return;
            }
            Cursor c = cursors.get(num(ps, 0));
            if (c == null)
                throw tds(16945, "The cursor was not declared.");
            if (n.equals("sp_cursorclose")) {
                cursors.remove(num(ps, 0));
                c.st.close();
            } else if (n.equals("sp_cursorfetch")) {
                fetch(c, num(ps, 1), num(ps, 2), ps.size() > 3 && ps.get(3).value != null ? num(ps, 3) : 1, o);
            } else if (n.equals("sp_cursor")) {
                int op = num(ps, 1);
                if ((op & 4) != 0 && ps.size() > 4 && ps.get(4).name.isEmpty()) {
                    update(rewrite((String) ps.get(4).value));
                } else if ((op & 4) != 0) {
                    c.rs.moveToInsertRow();
                    columnValues(c, ps);
                    c.rs.insertRow();
                    c.rs.moveToCurrentRow();
                } else {
                    c.rs.absolute(c.start + num(ps, 2) - 1);
                    if ((op & 2) != 0) {
                        c.rs.deleteRow();
                    } else {
                        columnValues(c, ps);
                        c.rs.updateRow();
                    }
                }
                o.done(0xFF, 0x10, (op & 4) != 0 ? 0xC3 : (op & 2) != 0 ? 0xC4 : 0xC5, 1);
            } else if (!n.equals("sp_cursoroption")) {
                throw tds(2812, "Could not find stored procedure '" + n + "'.");
            }
        }

        void columnValues(Cursor c, List<Param> ps) throws SQLException {
            for (Param p : ps.subList(Math.min(4, ps.size()), ps.size()))
                for (int k = 0; k < c.cols.size() - 1; k++)
                    if (p.name.length() > 1 && c.cols.get(k).name.equalsIgnoreCase(p.name.substring(1)))
                        c.rs.updateObject(k + 1, p.value);
        }

        void fetch(Cursor c, int type, int rownum, int nrows, Out o) throws SQLException {
            if (type == 0x100) {
                Col i = new Col("", 0x26, 4, 0, 0, 0);
                out(i, c.start);
                out(i, c.total);
                return;
            }
            int start;
            switch (type) {
                case 1: start = 1; break;
                case 2: start = c.start == 0 ? 1 : c.start < 0 ? c.total + 1 : c.start + c.count; break;
                case 4: start = c.start == 0 || c.start == 1 ? 0 : Math.max(1, (c.start < 0 ? c.total + 1 : c.start) - nrows); break;
                case 8: start = Math.max(1, c.total - nrows + 1); break;
                case 0x10: start = rownum < 0 ? Math.max(0, c.total + rownum + 1) : rownum; break;
                case 0x20: start = Math.max(0, (c.start < 0 ? c.total + 1 : c.start) + rownum); break;
                default: start = c.start; break;
            }
            c.start = start > c.total ? -1 : start;
            c.count = c.start <= 0 ? 0 : Math.min(nrows, c.total - start + 1);
            for (int r = 0; r < c.count; r++) {
                c.rs.absolute(c.start + r);
                o.b(0xD1);
                for (int k = 0; k < c.cols.size() - 1; k++)
                    value(o, c.cols.get(k), cut(c.cols.get(k), get(c.rs, k + 1, c.cols.get(k))), false);
                // Every fetched row reports ROWSTAT 1, where a real server also marks rows that
                // were deleted or went missing since the cursor was opened.
                value(o, c.cols.get(c.cols.size() - 1), 1, false);
            }
            o.done(0xFF, 0, 0xC1, c.count);
        }

        // ---- catalog procedures ----

        String arg(List<Param> ps, String proc, String name) {
            int pos = 0, want = CATALOG.get(proc).indexOf(name);
            for (Param p : ps)
                if (p.name.isEmpty() ? pos++ == want : p.name.substring(1).equalsIgnoreCase(name))
                    return p.value == null ? null : String.valueOf(p.value);
            return null;
        }

        void catalog(String n, List<Param> ps, Out o) throws SQLException {
            DatabaseMetaData md = conn.getMetaData();
            String prefix = n.equals("sp_fkeys") ? "pktable_" : n.equals("sp_stored_procedures") ? "sp_" : n.equals("sp_sproc_columns")
                    ? "procedure_" : "table_";
            String q = arg(ps, n, prefix + "qualifier");
            String catalog = q == null || q.equalsIgnoreCase(conn.getCatalog()) ? conn.getCatalog() : q;
            String owner = arg(ps, n, prefix + "owner"), name = arg(ps, n, prefix + "name");
            if ("dbo".equalsIgnoreCase(owner))
                owner = "PUBLIC";
            String any = name == null ? "%" : name, column = arg(ps, n, "column_name");
            column = column == null ? "%" : column;
            ResultSet rs;
            String names;
            if (n.equals("sp_tables")) {
                rs = md.getTables(catalog, owner, any, null);
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,TABLE_TYPE,REMARKS";
            } else if (n.equals("sp_columns")) {
                rs = md.getColumns(catalog, owner, any, column);
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,"
                        + "RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
                        + "IS_NULLABLE";
            } else if (n.equals("sp_pkeys")) {
                rs = md.getPrimaryKeys(catalog, owner, name);
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME";
            } else if (n.equals("sp_fkeys")) {
                String fq = arg(ps, n, "fktable_qualifier"), fo = arg(ps, n, "fktable_owner"), fk = arg(ps, n, "fktable_name");
                String fc = fq == null || fq.equalsIgnoreCase(conn.getCatalog()) ? conn.getCatalog() : fq;
                fo = "dbo".equalsIgnoreCase(fo) ? "PUBLIC" : fo;
                rs = name != null && fk != null ? md.getCrossReference(catalog, owner, name, fc, fo, fk)
                        : name != null ? md.getExportedKeys(catalog, owner, name) : md.getImportedKeys(fc, fo, fk);
                names = "PKTABLE_QUALIFIER,PKTABLE_OWNER,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_QUALIFIER,FKTABLE_OWNER,"
                        + "FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
            } else if (n.equals("sp_stored_procedures")) {
                rs = md.getProcedures(catalog, owner, any);
                names = "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,NUM_INPUT_PARAMS,NUM_OUTPUT_PARAMS,"
                        + "NUM_RESULT_SETS,REMARKS,PROCEDURE_TYPE";
            } else if (n.equals("sp_sproc_columns")) {
                rs = md.getProcedureColumns(catalog, owner, any, column);
                names = "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,"
                        + "PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
                        + "CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE";
            } else if (n.equals("sp_datatype_info")) {
                rs = md.getTypeInfo();
                names = "TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,"
                        + "SEARCHABLE,UNSIGNED_ATTRIBUTE,MONEY,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,"
                        + "SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX";
            } else if (n.equals("sp_special_columns")) {
                rs = "V".equalsIgnoreCase(arg(ps, n, "col_type")) ? md.getVersionColumns(catalog, owner, name)
                        : md.getBestRowIdentifier(catalog, owner, name, "T".equalsIgnoreCase(arg(ps, n, "scope")) ? 1 : 0,
                        !"U".equalsIgnoreCase(arg(ps, n, "nullable")));
                names = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,PSEUDO_COLUMN";
            } else if (n.equals("sp_statistics")) {
                rs = md.getIndexInfo(catalog, owner, name, "Y".equalsIgnoreCase(arg(ps, n, "is_unique")),
                        !"E".equalsIgnoreCase(arg(ps, n, "accuracy")));
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,SEQ_IN_INDEX,"
                        + "COLUMN_NAME,COLLATION,CARDINALITY,PAGES,FILTER_CONDITION";
            } else if (n.equals("sp_table_privileges")) {
                rs = md.getTablePrivileges(catalog, owner, any);
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
            } else if (n.equals("sp_column_privileges")) {
                rs = md.getColumnPrivileges(catalog, owner, name, column);
                names = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
            } else {
                // sp_databases reports DATABASE_SIZE and REMARKS as null for every row, whereas a
                // real server reports each database's size.
                rs = conn.createStatement().executeQuery("SELECT CATALOG_NAME, CAST(NULL AS INT), CAST(NULL AS VARCHAR(254)) "
                        + "FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME");
                names = "DATABASE_NAME,DATABASE_SIZE,REMARKS";
            }
            String[] labels = names.split(",");
            List<Col> cols = columns(rs.getMetaData(), true).subList(0, labels.length);
            for (int k = 0; k < labels.length; k++)
                cols.get(k).name = labels[k];
            boolean ss = n.equals("sp_columns") || n.equals("sp_sproc_columns");
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] r = new Object[labels.length + (ss ? 1 : n.equals("sp_datatype_info") ? 2 : 0)];
                for (int k = 0; k < labels.length; k++)
                    r[k] = get(rs, k + 1, cols.get(k));
                rows.add(r);
            }
            rs.close();
            int fromH2 = rows.size();
            cols = new ArrayList<Col>(cols);
            if (ss)
                cols.add(new Col("SS_DATA_TYPE", 0x26, 1, 0, 0, 1));
            else if (n.equals("sp_datatype_info"))
                cols.addAll(Arrays.asList(new Col("INTERVAL_PRECISION", 0x26, 2, 0, 0, 1), new Col("USERTYPE", 0x26, 2, 0, 0, 1)));
            if (n.equals("sp_sproc_columns") && procs(any).containsKey(key(any))) {
                Proc p = procs(any).get(key(any));
                rows.add(new Object[] {conn.getCatalog(), "dbo", any, "@RETURN_VALUE", 5, Types.INTEGER, "int", 10, 4, 0, 10,
                        0, null, null, Types.INTEGER, null, null, 0, "NO", null});
                for (int k = 0; k < p.names.size(); k++)
                    rows.add(new Object[] {conn.getCatalog(), "dbo", any, "@" + p.names.get(k), p.outs.get(k) ? 2 : 1,
                            jdbcType(p.types.get(k)), p.types.get(k), null, null, null, null, 1, null, null, null, null, null,
                            k + 1, "YES", null});
            }
            String types = arg(ps, n, "table_type");
            for (int k = rows.size() - 1; k >= 0; k--) {
                Object[] r = rows.get(k);
                if (n.equals("sp_tables")) {
                    r[3] = "INFORMATION_SCHEMA".equals(r[1]) ? "SYSTEM TABLE" : "BASE TABLE".equals(r[3]) ? "TABLE" : r[3];
                    if (types != null && !types.toUpperCase(Locale.ROOT).contains("'" + r[3] + "'"))
                        rows.remove(k);
                } else if (n.equals("sp_sproc_columns") && r[19] == null) {
                    if (!String.valueOf(r[3]).startsWith("@"))
                        r[3] = ((Number) r[4]).intValue() == DatabaseMetaData.procedureColumnReturn ? "@RETURN_VALUE" : "@" + r[3];
                    r[19] = column("", ((Number) r[5]).intValue(), String.valueOf(r[6]), 0, 0, false, true).type;
                } else if (n.equals("sp_columns")) {
                    r[18] = column("", ((Number) r[4]).intValue(), String.valueOf(r[5]), r[6] == null ? 0 : ((Number) r[6])
                            .intValue(), 0, false, true).type;
                }
            }
            // the server's own owner and type names, as its result columns name the types
            List<String> ls = Arrays.asList(labels);
            int tn = ls.indexOf("TYPE_NAME"), dt = ls.indexOf("DATA_TYPE"), pr = ls.indexOf("PRECISION");
            for (Object[] r : rows.subList(0, Math.min(fromH2, rows.size()))) {
                for (int k = 0; k < labels.length; k++)
                    if (labels[k].endsWith("_OWNER") && "PUBLIC".equals(r[k]))
                        r[k] = "dbo";
                if (tn >= 0 && r[tn] != null && r[dt] instanceof Number)
                    r[tn] = typeName(column("", ((Number) r[dt]).intValue(), String.valueOf(r[tn]), r[pr] instanceof Number
                            ? ((Number) r[pr]).intValue() : 0, 0, false, false));
            }
            meta(o, cols);
            for (Object[] r : rows) {
                o.b(0xD1);
                for (int k = 0; k < cols.size(); k++)
                    value(o, cols.get(k), r[k], false);
            }
            o.done(0xFF, 0x10, 0xC1, rows.size());
        }

        /** The server's name of a column type. */
        static String typeName(Col c) {
            switch (c.type) {
                case 0x26: return c.size == 1 ? "tinyint" : c.size == 2 ? "smallint" : c.size == 4 ? "int" : "bigint";
                case 0x68: return "bit";
                case 0x6D: return c.size == 4 ? "real" : "float";
                case 0x6A: return "decimal";
                case 0x6C: return "numeric";
                case 0x6F: return "datetime";
                case 0x24: return "uniqueidentifier";
                case 0xAD: return "binary";
                case 0xA5: return "varbinary";
                case 0x22: return "image";
                case 0xEF: return "nchar";
                case 0x63: return "ntext";
                default: return "nvarchar";
            }
        }

        static int jdbcType(String t) {
            String s = t.toLowerCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
            String[] names = {"bit", "tinyint", "smallint", "int", "bigint", "real", "float", "decimal", "numeric", "money",
                "datetime", "char", "varchar", "nchar", "nvarchar", "text", "ntext", "binary", "varbinary", "image"};
            int[] types = {Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE,
                Types.DECIMAL, Types.NUMERIC, Types.DECIMAL, Types.TIMESTAMP, Types.CHAR, Types.VARCHAR, Types.CHAR,
                Types.VARCHAR, Types.LONGVARCHAR, Types.LONGVARCHAR, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY};
            int k = Arrays.asList(names).indexOf(s);
            return k < 0 ? Types.OTHER : types[k];
        }

        // ---- columns and values ----

        static List<Col> columns(ResultSetMetaData md, boolean catalog) throws SQLException {
            List<Col> cols = new ArrayList<Col>();
            for (int k = 1; k <= md.getColumnCount(); k++) {
                Col c = column(md.getColumnLabel(k), md.getColumnType(k), md.getColumnTypeName(k), md.getPrecision(k),
                        md.getScale(k), md.isNullable(k) != ResultSetMetaData.columnNoNulls, catalog);
                cols.add(md.isAutoIncrement(k) ? new Col(c.name, c.type, c.size, c.prec, c.scale, c.flags | 0x10) : c);
            }
            return cols;
        }

        static Col column(String name, int jdbc, String typeName, int prec, int scale, boolean nullable, boolean catalog) {
            int f = nullable ? 1 : 0;
            switch (jdbc) {
                case Types.BIT: case Types.BOOLEAN: return new Col(name, 0x68, 1, 0, 0, f);
                case Types.TINYINT: return new Col(name, 0x26, 1, 0, 0, f);
                case Types.SMALLINT: return new Col(name, 0x26, 2, 0, 0, f);
                case Types.INTEGER: case Types.NULL: return new Col(name, 0x26, 4, 0, 0, f);
                case Types.BIGINT: return new Col(name, 0x26, 8, 0, 0, f);
                case Types.REAL: return new Col(name, 0x6D, 4, 0, 0, f);
                case Types.FLOAT: case Types.DOUBLE: return new Col(name, 0x6D, 8, 0, 0, f);
                case Types.DECIMAL: case Types.NUMERIC: {
                    int p = Math.min(Math.max(prec, 1), 38), s = Math.min(Math.max(scale, 0), p);
                    return new Col(name, jdbc == Types.DECIMAL ? 0x6A : 0x6C, p <= 9 ? 5 : p <= 19 ? 9 : p <= 28 ? 13 : 17, p, s, f);
                }
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return new Col(name, 0x6F, 8, 0, 0, f);
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    if ("UUID".equalsIgnoreCase(typeName))
                        return new Col(name, 0x24, 16, 0, 0, f);
                    if (prec <= 8000 && jdbc != Types.BLOB && jdbc != Types.LONGVARBINARY)
                        return new Col(name, jdbc == Types.BINARY ? 0xAD : 0xA5, Math.max(prec, 1), 0, 0, f);
                    return new Col(name, 0x22, 0x7FFFFFFF, 0, 0, f);
                default:
                    if ((jdbc == Types.CHAR || jdbc == Types.NCHAR) && prec <= 4000)
                        return new Col(name, 0xEF, Math.max(prec, 1) * 2, 0, 0, f);
                    if (catalog || prec <= 4000 && jdbc != Types.CLOB && jdbc != Types.NCLOB && jdbc != Types.LONGVARCHAR)
                        return new Col(name, 0xE7, Math.min(Math.max(prec, 1), 4000) * 2, 0, 0, f);
                    return new Col(name, 0x63, 0x7FFFFFFE, 0, 0, f);
            }
        }

        /** The column an output value is sent as. */
        static Col column(Object v) {
            int t = v instanceof Long ? Types.BIGINT : v instanceof Number && !(v instanceof BigDecimal) && !(v instanceof Float)
                    && !(v instanceof Double) ? Types.INTEGER : v instanceof Boolean ? Types.BIT : v instanceof Float ? Types.REAL
                    : v instanceof Double ? Types.DOUBLE : v instanceof BigDecimal ? Types.DECIMAL : v instanceof byte[]
                    ? Types.VARBINARY : v instanceof UUID ? Types.BINARY : v instanceof java.util.Date
                    || v instanceof java.time.temporal.Temporal ? Types.TIMESTAMP : v == null ? Types.INTEGER : Types.VARCHAR;
            int scale = v instanceof BigDecimal ? Math.max(0, ((BigDecimal) v).scale()) : 0;
            return column("", t, v instanceof UUID ? "UUID" : "", t == Types.VARBINARY ? 8000 : t == Types.DECIMAL ? 38 : 4000,
                    scale, true, true);
        }

        /** The column an output parameter is echoed as: the type it was sent with. */
        static Col column(Param p, Object v) {
            boolean date = v instanceof java.util.Date || v instanceof java.time.temporal.Temporal;
            if (v != null && (date ? p.type != 0x6F : !(v instanceof Number || v instanceof Boolean) || p.type == 0x6F))
                return column(v);
            switch (p.type) {
                case 0x38: case 0x26: return new Col("", 0x26, p.type == 0x26 ? p.size : 4, 0, 0, 1);
                case 0x32: return new Col("", 0x68, 1, 0, 0, 1);
                case 0x3B: case 0x3E: case 0x6D: return new Col("", 0x6D, p.type == 0x3B ? 4 : p.type == 0x3E ? 8 : p.size, 0, 0, 1);
                case 0x6A: return new Col("", 0x6C, 17, 38, p.scale, 1);
                case 0x6F: return new Col("", 0x6F, 8, 0, 0, 1);
                default: return column(v);
            }
        }

        static Object get(ResultSet rs, int k, Col c) throws SQLException {
            Object v = c.type == 0xE7 || c.type == 0xEF || c.type == 0x63 ? rs.getString(k)
                    : c.type == 0xA5 || c.type == 0xAD || c.type == 0x22 ? rs.getBytes(k) : rs.getObject(k);
            if (v instanceof Clob)
                v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            if (v instanceof Blob)
                v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
            return rs.wasNull() ? null : v;
        }

        /** An ntext or image value cut to the session's textsize in bytes. */
        Object cut(Col c, Object v) {
            if (c.type == 0x63 && v != null && v.toString().length() > textsize / 2)
                return v.toString().substring(0, textsize / 2);
            return c.type == 0x22 && v != null && ((byte[]) v).length > textsize ? Arrays.copyOf((byte[]) v, textsize) : v;
        }

        void meta(Out o, List<Col> cols) {
            o.b(0x81).s(cols.size());
            for (Col c : cols) {
                o.s(0).s(c.flags).b(c.type);
                typeInfo(o, c, false);
                String name = c.name.length() > 255 ? c.name.substring(0, 255) : c.name;
                o.b(name.length()).bytes(name.getBytes(UTF_16LE));
            }
        }

        static void typeInfo(Out o, Col c, boolean retval) {
            switch (c.type) {
                case 0xE7: case 0xEF:
                    o.s(c.size);
                    if (!retval)
                        o.bytes(COLLATION);
                    break;
                case 0xA5: case 0xAD: o.s(c.size); break;
                case 0x63: o.i(c.size).bytes(COLLATION).s(0); break;
                case 0x22: o.i(c.size).s(0); break;
                case 0x6A: case 0x6C: o.b(c.size).b(c.prec).b(c.scale); break;
                default: o.b(c.size); break;
            }
        }

        int result(Out o, ResultSet rs, boolean catalog) throws SQLException {
            List<Col> cols = columns(rs.getMetaData(), catalog);
            meta(o, cols);
            int n = 0;
            while (!attention && rs.next()) {
                o.b(0xD1);
                for (int k = 0; k < cols.size(); k++)
                    value(o, cols.get(k), cut(cols.get(k), get(rs, k + 1, cols.get(k))), false);
                n++;
            }
            return n;
        }

        static void value(Out o, Col c, Object v, boolean retval) {
            boolean chars = c.type == 0xE7 || c.type == 0xEF, u16 = chars || c.type == 0xA5 || c.type == 0xAD;
            if (retval && chars)
                o.bytes(COLLATION);
            if (v == null) {
                if (u16)
                    o.s(0xFFFF);
                else
                    o.b(0);
                return;
            }
            switch (c.type) {
                case 0x26: {
                    long x = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Number ? ((Number) v).longValue()
                            : new BigDecimal(v.toString().trim()).longValue();
                    o.b(c.size);
                    for (int k = 0; k < c.size; k++)
                        o.b((int) (x >> 8 * k));
                    break;
                }
                case 0x68:
                    o.b(1).b(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue() != 0 ? 1 : 0);
                    break;
                case 0x6D:
                    if (c.size == 4)
                        o.b(4).i(Float.floatToIntBits(((Number) v).floatValue()));
                    else
                        o.b(8).l(Double.doubleToLongBits(((Number) v).doubleValue()));
                    break;
                case 0x6A: case 0x6C: {
                    BigDecimal d = new BigDecimal(v.toString()).setScale(c.scale, RoundingMode.HALF_UP);
                    byte[] m = d.unscaledValue().abs().toByteArray();
                    int len = Math.max(c.size - 1, m.length);
                    o.b(len + 1).b(d.signum() < 0 ? 0 : 1);
                    for (int k = 0; k < len; k++)
                        o.b(k < m.length ? m[m.length - 1 - k] : 0);
                    break;
                }
                case 0x6F: {
                    LocalDateTime t = v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : v instanceof java.sql.Date
                            ? ((java.sql.Date) v).toLocalDate().atStartOfDay() : v instanceof java.sql.Time
                            ? LocalDate.of(1900, 1, 1).atTime(((java.sql.Time) v).toLocalTime()) : v instanceof LocalDate
                            ? ((LocalDate) v).atStartOfDay() : v instanceof LocalTime ? LocalDate.of(1900, 1, 1).atTime((LocalTime) v)
                            : v instanceof OffsetDateTime ? ((OffsetDateTime) v).toLocalDateTime() : v instanceof java.util.Date
                            ? new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime() : (LocalDateTime) v;
                    long ticks = Math.min(25919999L, Math.round(t.toLocalTime().toNanoOfDay() * 3 / 10000000.0));
                    o.b(8).i((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate())).i((int) ticks);
                    break;
                }
                case 0x24: {
                    UUID u = v instanceof UUID ? (UUID) v : UUID.fromString(v.toString());
                    o.b(16).bytes(guid(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                            .putLong(u.getLeastSignificantBits()).array()));
                    break;
                }
                case 0xE7: case 0xEF: {
                    String t = v.toString();
                    t = t.length() > 4000 ? t.substring(0, 4000) : t;
                    o.s(t.length() * 2).bytes(t.getBytes(UTF_16LE));
                    break;
                }
                case 0xA5: case 0xAD:
                    o.s(((byte[]) v).length).bytes((byte[]) v);
                    break;
                default: { // 0x63 ntext, 0x22 image: text pointer, time stamp, length, data
                    byte[] d = c.type == 0x63 ? v.toString().getBytes(UTF_16LE) : (byte[]) v;
                    o.b(16).bytes(new byte[24]).i(d.length).bytes(d);
                    break;
                }
            }
        }
    }
}
