/*
 * Opens a SQL Server session over the TDS packet protocol on an already connected socket and
 * decodes the server's replies. The constructor sends a 4.2 or 7.0 style login record, drains
 * replies up to an InfoPacket, then switches database and runs optional setup SQL. readPacket
 * reads one token byte and hands off to a per-token reader that returns a Packet, while the
 * metadata readers fill the arrays of a CursorResultSet. Fields carry state between readers:
 * collation, taken from an environment change, sizes later skips, and readColumnSize leaves
 * dataType, valueSize and scale for readRowValue.
 */
package com.seldabex.jturbo.tds;

import com.seldabex.jturbo.driver.Connection;
import com.seldabex.jturbo.driver.Driver;
import com.seldabex.jturbo.driver.CursorResultSet;
import com.seldabex.jturbo.driver.ServerError;
import com.seldabex.jturbo.packets.AckPacket;
import com.seldabex.jturbo.packets.ErrorPacket;
import com.seldabex.jturbo.packets.ErrorReplyPacket;
import com.seldabex.jturbo.packets.BytesPacket;
import com.seldabex.jturbo.packets.CountPacket;
import com.seldabex.jturbo.packets.InfoPacket;
import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.packets.SimplePacket;
import com.seldabex.jturbo.packets.StatusPacket;
import com.seldabex.jturbo.packets.StringListPacket;
import com.seldabex.jturbo.packets.VectorPacket;
import com.seldabex.jturbo.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class handles all interactions with the remote SQL Server
 */
public class TdsConnection implements TdsProtocol {
    /**
     * Bit in the 16-bit word of a column table name entry: when set, a length-prefixed name
     * follows the word, and the bit is cleared before the value is stored.
     */
    private static final int DATA_FLAG = 0x2000;
    /**
     * Public so other driver classes can reach it; close shuts the packet stream first, then this
     * socket.
     */
    public Socket socket = null;
    /**
     * Wraps the socket, is created in the constructor before anything is sent, and every read and
     * write in this class goes through it.
     */
    public PacketStream stream = null;
    /**
     * Filled by readLoginAck while the login replies are drained; stays null if no login
     * acknowledgement token arrives.
     */
    public String serverName;
    /**
     * Set by readLoginAck from the version bytes; a leading byte of 0x5F is skipped and the byte
     * after it is used.
     */
    public int serverMajor;
    public int serverMinor;
    /**
     * On the 7.0 path this is two bytes combined with the first as the high byte, so 0x01, 0x94
     * gives 404; otherwise it is one unsigned byte.
     */
    public int serverBuild;
    /**
     * Kept so buildLogin42Packet can look up clientHost, appname, host, language and charset after
     * the constructor has stored it.
     */
    public Properties properties;
    String host;
    int port;
    /**
     * Database named in the properties; switchDatabase only issues a use statement if it differs
     * from the catalog the server reported during login.
     */
    String database;
    String user;
    String password;
    String appName;
    /**
     * Charset name used to decode names when useCharset is set; an environment change of type 3
     * replaces it only while useCharset is false.
     */
    String charset;
    /**
     * Defaults to us_english; buildLogin42Packet overwrites it with the language property if one
     * is present.
     */
    String language;
    /**
     * Most recent error decoded by readResponse; the constructor turns it into the SQLException it
     * throws when switching database fails.
     */
    ServerError lastResponse = null;
    /**
     * Type code of the value readRow is decoding; readColumnSize switches on it, so it must be set
     * before that call.
     */
    int dataType;
    /**
     * Written by readColumnSize and read by readRowValue for type -91 to choose between a one-byte
     * and a two-byte length prefix.
     */
    int valueSize;
    /**
     * Written by readColumnSize for the fixed money and date types and for types 106, 108, 110 and
     * 111, then passed to readRowValue as the decimal scale.
     */
    int scale;
    int precision;
    Connection connection;
    /**
     * Starts empty so the collation skips in the metadata and variant readers consume zero bytes
     * until an environment change of type 7 supplies real bytes.
     */
    private byte[] collation = new byte[0];

    /**
     * Reads host, port, database, user, password, appname, charset and language from the
     * properties, logs in, and only returns once both the login and the database switch have
     * succeeded; any failure is thrown as an SQLException.
     */
    public TdsConnection(Connection connection, Socket socket, String setupSql, Properties properties)
            throws Exception {
        Packet packet;
        ErrorPacket err = null;
        this.connection = connection;
        host = properties.getProperty("host");
        // new Integer parses the port property, so a missing or non-numeric value throws
        // NumberFormatException before anything is sent.
        port = (new Integer(properties.getProperty("port"))).intValue();
        database = properties.getProperty("database");
        user = properties.getProperty("user");
        password = properties.getProperty("password");
        appName = properties.getProperty("appname", "JTurbo 3.0.2p11 JDBC 3.0 Driver");
        charset = properties.getProperty("charset");
        language = properties.getProperty("language", "us_english");

        this.socket = socket;
        this.properties = properties;
        stream = new PacketStream(this.socket);
        // Unless the caller forced a charset, the charset reported by the packet stream becomes
        // both this object's and the connection's, so later string decoding agrees with the
        // stream.
        if (this.connection.useCharset == false)
            this.connection.charset = (charset = stream.getCharset());
        // The sql70 flag chooses the wire format: packet type 0x10 carries the 7.0 login record,
        // type 0x02 the fixed 567-byte 4.2 record, which sendPacket logs as LOGON70 and LOGON42.
        if (this.connection.sql70 == true)
            sendPacket((byte) 0x10, buildLogin70Packet(properties), null);
        else
            sendPacket((byte) 0x02, buildLogin42Packet(), null);
        boolean loginSuccess = true;
        // Every token up to the first InfoPacket is read through readPacket, so login
        // acknowledgements and environment changes are applied on the way; a null return, for
        // token -47, simply continues the loop.
        while (!((packet = readPacket()) instanceof InfoPacket))
            if (packet instanceof ErrorReplyPacket) {
                // Only replies of token -86 are ErrorReplyPacket and mark the login as failed; if
                // several arrive, the last one is kept and thrown.
                err = (ErrorReplyPacket) packet;
                loginSuccess = false;
            }
        // The database switch and setup SQL run only after a clean login, and the login error
        // takes precedence over any later one.
        if (loginSuccess)
            loginSuccess = switchDatabase(database, setupSql);
        else
            throw err.getError().toSqlException();
        // switchDatabase returns false when the server answered with an error reply, and
        // readResponse has already stored that error in lastResponse.
        if (!loginSuccess)
            throw lastResponse.toSqlException();
    }

    /**
     * Lays out the fixed 4.2 login record: each string is copied to a fixed offset and its length
     * byte sits 30 bytes after that offset, so the user name fills bytes 31 to 60 and its length
     * goes to byte 61.
     */
    private byte[] buildLogin42Packet() {
        byte[] login = new byte[567];
        // client host name
        String clientHost = properties.getProperty("clientHost", Driver.localHostAddress);
        if (clientHost != null) {
            if (clientHost.length() > 30) {
                clientHost = clientHost.substring(0, 29);
            }
            // This getBytes overload copies only the low eight bits of each char, so characters
            // above U+00FF do not keep their high byte.
            clientHost.getBytes(0, clientHost.length(), login, 0);
            login[30] = (byte) clientHost.length();
        }
        // user name
        String userName = user;
        if (userName.length() > 30) {
            userName = userName.substring(0, 29);
        }
        // The user field has no null check, so a login without a user property fails here with a
        // NullPointerException.
        userName.getBytes(0, userName.length(), login, 31);
        login[61] = (byte) userName.length();
        // password, written at two places
        String pwd = password;
        if (pwd.length() > 30) {
            pwd = pwd.substring(0, 29);
        }
        // The password is written twice: once at offset 62 with its length at 92, and once at
        // offset 204 with its length at 234.
        pwd.getBytes(0, pwd.length(), login, 62);
        login[92] = (byte) pwd.length();
        pwd.getBytes(0, pwd.length(), login, 204);
        login[234] = (byte) pwd.length();
        login[118] = -96;
        login[119] = 36;
        login[120] = 106;
        login[122] = -86;
        login[123] = 8;
        login[124] = 3;
        login[125] = 1;
        login[126] = 6;
        login[127] = 10;
        login[128] = 9;
        login[129] = 1;
        login[130] = 1;
        // application name
        String application = properties.getProperty("appname", "JTurbo 3.0.2p11 JDBC 3.0 Driver");
        if (application.length() > 30) {
            application = application.substring(0, 29);
        }
        // Reads the appname property again rather than the appName field, falling back to the same
        // default string.
        application.getBytes(0, application.length(), login, 140);
        login[170] = (byte) application.length();
        // server name
        String serverHost = properties.getProperty("host", "");
        if (serverHost.length() > 30) {
            serverHost = serverHost.substring(0, 29);
        }
        // The server name slot takes the host property, or stays empty with length byte 0 when
        // there is none.
        serverHost.getBytes(0, serverHost.length(), login, 171);
        login[201] = (byte) serverHost.length();
        // library name
        String libraryName = "JDBC";
        // The library name uses a 10-byte slot: the text starts at 462 and its length byte is at
        // 472.
        libraryName.getBytes(0, libraryName.length(), login, 462);
        login[472] = (byte) libraryName.length();
        login[457] = 2;
        login[458] = 4;
        login[459] = 2;
        login[473] = 6;
        login[478] = 13;
        login[479] = 17;
        // language
        language = properties.getProperty("language", language);
        if (language.length() > 30) {
            language = language.substring(0, 29);
        }
        language.getBytes(0, language.length(), login, 480);
        login[510] = (byte) language.length();
        login[511] = 1;
        // charset
        charset = properties.getProperty("charset", charset);
        if (charset.length() > 30) {
            charset = charset.substring(0, 29);
        }
        charset.getBytes(0, charset.length(), login, 525);
        login[555] = (byte) charset.length();
        // a configured charset is only used when the JVM supports it
        try {
            // The encoded bytes are thrown away; the call only tests that the JVM knows the
            // charset, and the catch swallows any failure so login goes on with useCharset
            // unchanged.
            charset.getBytes(charset);
            // Only an explicit charset property turns useCharset on; a charset that came from the
            // packet stream leaves it as it was.
            if (properties.getProperty("charset") != null) {
                connection.useCharset = true;
            }
        } catch (Throwable t) {
        }
        String sqlType = "000";
        // The three-character string goes at offset 557 with its length byte at 563.
        sqlType.getBytes(0, sqlType.length(), login, 557);
        login[563] = (byte) sqlType.length();
        return login;
    }

    /**
     * Builds the 7.0 login record as an 86-byte fixed part, then the strings as two bytes per
     * char, then a 32-byte trailer; writeLoginString fills the offset and length slots as the
     * strings are queued in varData.
     */
    byte[] buildLogin70Packet(Properties properties) {
        byte[] login = new byte[86];
        StringBuffer varData = new StringBuffer();
        // Field positions are counted after the 4-byte total length that opens the record, so slot
        // 36 for the user name lands at byte 40.
        int packetHeaderLength = 4;
        login[packetHeaderLength + 11] = (byte) 6;
        login[packetHeaderLength + 12] = (byte) -59;
        login[packetHeaderLength + 20] = (byte) -32;
        login[packetHeaderLength + 21] = (byte) 3;
        login[packetHeaderLength + 24] = (byte) -60;
        login[packetHeaderLength + 25] = (byte) -1;
        login[packetHeaderLength + 26] = (byte) -1;
        login[packetHeaderLength + 27] = (byte) -1;
        login[packetHeaderLength + 28] = (byte) 9;
        login[packetHeaderLength + 29] = (byte) 4;
        String clientHost = properties.getProperty("clientHost", Driver.localHostAddress);
        // A null host still gets an offset and length slot, written as an empty string of length
        // 0.
        if (clientHost == null) {
            writeLoginString(login, varData, packetHeaderLength + 32, ""); // client host name
        } else {
            writeLoginString(login, varData, packetHeaderLength + 32, clientHost); // client host name
        }
        writeLoginString(login, varData, packetHeaderLength + 36, user); // account name
        // Only the scrambled form of the password goes into the variable data; the clear text is
        // never appended.
        writeLoginString(login, varData, packetHeaderLength + 40, scramblePassword(password)); // account
        // password
        writeLoginString(login, varData, packetHeaderLength + 44, properties.getProperty("appname",
                "JTurbo 3.0.2p11 JDBC 3.0 Driver")); // app name
        writeLoginString(login, varData, packetHeaderLength + 48, properties.getProperty("host", "")); // server name
        writeLoginString(login, varData, packetHeaderLength + 56, "JDBC"); // library name
        writeLoginString(login, varData, packetHeaderLength + 60, properties.getProperty("language", language)); // language
        // The database is named in the login record itself, so the server may already report it as
        // the catalog; switchDatabase then skips its use statement.
        writeLoginString(login, varData, packetHeaderLength + 64, properties.getProperty("database", "")); // db name

        login[packetHeaderLength + 69] = (byte) 96;
        login[packetHeaderLength + 70] = (byte) 140;
        login[packetHeaderLength + 71] = (byte) 194;
        login[packetHeaderLength + 72] = (byte) 144;
        login[packetHeaderLength + 73] = (byte) 67;

        // NTLMSSP message appended after the variable data
        byte[] nMsg = new byte[32];
        nMsg[0] = 'N';
        nMsg[1] = 'T';
        nMsg[2] = 'L';
        nMsg[3] = 'M';
        nMsg[4] = 'S';
        nMsg[5] = 'S';
        nMsg[6] = 'P';
        nMsg[7] = '\0';
        nMsg[8] = 1;
        nMsg[12] = 3;
        nMsg[13] = (byte) 178; // -78;
        nMsg[16] = 2;
        nMsg[18] = 2;
        // Bytes 20 to 23 of the trailer hold nMsg.length - 2, which is 30, in little-endian order.
        nMsg[20] = (byte) (nMsg.length - 2);
        nMsg[21] = (byte) ((nMsg.length - 2) >> 8);
        nMsg[22] = (byte) ((nMsg.length - 2) >> 16);
        nMsg[23] = (byte) ((nMsg.length - 2) >> 24);
        nMsg[28] = (byte) 32;

        int loginLen = login.length;

        // Each varData char takes two bytes. For example, 10 chars of strings give 86 + 20 + 32 =
        // 138 bytes.
        byte[] res = new byte[loginLen + 2 * varData.length() + nMsg.length];
        System.arraycopy(login, 0, res, 0, loginLen);
        // Writes each char low byte first, so 'A' (0x0041) becomes 0x41, 0x00, matching the
        // offsets writeLoginString computed as 86 + 2 * chars.
        for (int idx = 0, len = loginLen; idx < varData.length();) {
            int ch = varData.charAt(idx++);
            res[len++] = (byte) ch;
            res[len++] = (byte) (ch >> 8);
        }
        // The trailer starts right after the last string byte, outside any offset that
        // writeLoginString recorded.
        System.arraycopy(nMsg, 0, res, loginLen + 2 * varData.length(), nMsg.length);

        loginLen = res.length;
        // The total length is stored little-endian at bytes 0 to 3 and again at 82 to 85; for 138
        // bytes that is 0x8A, 0, 0, 0 both times.
        res[0] = (byte) loginLen;
        res[1] = (byte) (loginLen >> 8);
        res[2] = (byte) (loginLen >> 16);
        res[3] = (byte) (loginLen >> 24);
        res[82] = (byte) loginLen;
        res[83] = (byte) (loginLen >> 8);
        res[84] = (byte) (loginLen >> 16);
        res[85] = (byte) (loginLen >> 24);
        return res;
    }

    /**
     * Writes a 16-bit little-endian offset and a 16-bit char count at ind, then queues the string.
     * Offsets depend on what was queued before, so the call order fixes the layout: after a 5-char
     * host, the next string's offset is 86 + 10 = 96.
     */
    private static void writeLoginString(byte[] loginRaw, StringBuffer varData, int ind, String str) {
        if (str == null) {
            str = "";
        }
        final int dataOffset = 86;
        int offset = dataOffset + 2 * varData.length();
        loginRaw[ind] = (byte) offset;
        loginRaw[ind + 1] = (byte) (offset >>> 8);
        offset = str.length();
        loginRaw[ind + 2] = (byte) offset;
        loginRaw[ind + 3] = (byte) (offset >>> 8);
        varData.append(str);
    }

    /**
     * XORs each char with 0x5A5A and then swaps the two nibbles of each byte. For 'a' (0x0061),
     * the XOR gives 0x5A3B and the swap gives 0xA5B3.
     */
    private static String scramblePassword(String pwd) {
        StringBuffer res = new StringBuffer();
        for (int idx = 0; idx < pwd.length(); idx++) {
            int ch = pwd.charAt(idx) ^ 0x5A5A;
            res.append((char) (((ch & 0x000F) << 4) | ((ch & 0x00F0) >> 4) | ((ch & 0x0F00) << 4) | ((ch & 0xF000) >> 4)));
        }
        return res.toString();
    }

    /**
     * Sends a use statement only when a database is given and differs from connection.catalog,
     * then runs setupSql if it is non-empty. Returns false when the server replied with any error
     * reply, and wraps protocol and network failures in SQLException.
     */
    public boolean switchDatabase(String newDatabase, String setupSql) throws SQLException, Exception {
        boolean success = true;
        try {
            if (newDatabase != null && (connection.catalog == null || !connection.catalog.equals(newDatabase))) {
                success = sendUseDatabase(newDatabase);
            }
            if (success && setupSql != null && setupSql.length() > 0) {
                // Setup SQL goes out as packet type 1, the same type sendStatement uses for
                // ordinary statements.
                stream.send(1, connection.toWireBytes(setupSql));
                boolean lastPacket = false;
                while (lastPacket == false) {
                    Packet packet = readPacket();
                    // Reading stops only at an InfoPacket whose hasMore() is false, so every done
                    // token of a multi-statement setup batch is drained, and errors found on the
                    // way still count.
                    lastPacket = (packet instanceof InfoPacket) && !((InfoPacket) packet).hasMore();
                    if (packet instanceof ErrorReplyPacket)
                        success = false;
                }
                return success;
            }
            return success;
        } catch (UnknownResponseException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown response. " + e.getMessage());
        } catch (IOException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Network problem. " + e.getMessage());
        } catch (TdsException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
        }
    }

    /**
     * Reads replies only up to the first InfoPacket, so a single use statement is assumed to yield
     * a single done token.
     */
    private boolean sendUseDatabase(String newDatabase) throws SQLException, Exception {
        boolean success = true;
        try {
            // The database name is appended unquoted to the use statement text.
            stream.send(1, connection.toWireBytes("use " + newDatabase));
            Packet packet;
            while (!((packet = readPacket()) instanceof InfoPacket)) {
                if (packet instanceof ErrorReplyPacket)
                    success = false;
            }
            return success;
        } catch (UnknownResponseException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown response. " + e.getMessage());
        } catch (IOException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Network problem. " + e.getMessage());
        } catch (TdsException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
        }
    }

    /**
     * Sends an empty packet of type 6; readPacket later decodes token 124 through readCancelAck.
     */
    public void sendAttention() throws Exception {
        stream.send(6, new byte[0]);
    }

    /**
     * Reads the 16-bit length that opens a token body; some callers use it to find the token's end
     * and others just discard it.
     */
    private int readPacketLength() throws IOException, TdsException {
        return stream.readShort();
    }

    /**
     * Decodes an error or message token: code, state, level, then message, server and procedure
     * strings. On the 7.0 path the lengths count UTF-16 chars (two bytes each); otherwise they
     * count bytes in the connection charset. The code is then mapped to an SQLSTATE.
     */
    public ErrorPacket readResponse(byte type) throws IOException, TdsException {
        ServerError serverError = new ServerError();
        // The body length is not needed here because every field is read in order.
        readPacketLength();
        serverError.errorCode = stream.readInt();
        serverError.state = stream.readByte();
        serverError.level = stream.readByte();
        int messageLength = stream.readShort();
        if (connection.sql70 == false) {
            serverError.message = new String(stream.readBytes(messageLength), connection.charset);
            messageLength = stream.readByte();
            serverError.server = new String(stream.readBytes(messageLength), connection.charset);
            messageLength = stream.readByte();
            serverError.procedure = new String(stream.readBytes(messageLength), connection.charset);
        } else {
            serverError.message = decodeUtf16(stream.readBytes(messageLength * 2));
            messageLength = stream.readByte();
            serverError.server = decodeUtf16(stream.readBytes(messageLength * 2));
            messageLength = stream.readByte();
            // A negative procedure length read from the signed byte is negated before it is used
            // as a char count.
            if (messageLength < 0) {
                messageLength *= -1;
            }
            serverError.procedure = decodeUtf16(stream.readBytes(messageLength * 2));
        }
        String sqlState;
        // Maps the server error code to a five-character SQLSTATE; for example, 2627 gives 23000,
        // 1205 gives 40001, and any code not listed gives 01000.
        switch (serverError.errorCode) {
            case 105:
                sqlState = "37000";
                break;
            case 109:
            case 110:
                sqlState = "21S01";
                break;
            case 168:
            case 220:
            case 232:
            case 234:
            case 236:
            case 237:
            case 238:
            case 244:
            case 246:
            case 248:
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 535:
            case 8115:
            case 10015:
                sqlState = "22003";
                break;
            case 206:
            case 235:
            case 245:
            case 247:
            case 249:
            case 256:
            case 257:
            case 305:
            case 409:
            case 518:
            case 529:
                sqlState = "22005";
                break;
            case 207:
                sqlState = "S0022";
                break;
            case 208:
                sqlState = "S0002";
                break;
            case 210:
            case 211:
            case 241:
            case 242:
            case 295:
            case 296:
            case 517:
                sqlState = "22008";
                break;
            case 213:
            case 229:
            case 230:
            case 260:
                sqlState = "42000";
                break;
            case 233:
            case 272:
            case 273:
            case 515:
            case 530:
            case 547:
            case 1505:
            case 1508:
            case 2601:
            case 2615:
            case 2626:
            case 2627:
            case 3604:
            case 3605:
                sqlState = "23000";
                break;
            case 266:
            case 277:
            case 611:
            case 628:
            case 3902:
            case 3903:
            case 3906:
            case 3908:
            case 6401:
                sqlState = "25000";
                break;
            case 310:
                sqlState = "22025";
                break;
            case 506:
            case 1010:
                sqlState = "22019";
                break;
            case 550:
                sqlState = "44000";
                break;
            case 1205:
            case 1211:
            case 2625:
            case 3309:
            case 7112:
                sqlState = "40001";
                break;
            case 3621:
                sqlState = "01000";
                break;
            case 8134:
                sqlState = "22012";
                break;
            case 8152:
                sqlState = "22001";
                break;
            case 18456:
                sqlState = "28000";
                break;
            default:
                sqlState = "01000";
        }
        serverError.sqlState = sqlState;
        // One byte is stored as the line and the byte after it is consumed without being kept.
        serverError.line = stream.readByte();
        stream.readByte();
        // Stored before returning so the constructor and switchDatabase callers can later throw
        // this error even after more tokens have been read.
        lastResponse = serverError;
        // Only token -86 yields an ErrorReplyPacket, which the login and database loops treat as
        // failure; tokens -85 and -27 yield a plain ErrorPacket that those loops pass over.
        if (type == -86) {
            return new ErrorReplyPacket(type, serverError);
        }
        return new ErrorPacket(type, serverError);
    }

    /*
     * Reads an environment change token and applies it to the connection
     */
    public Packet readEnvChange() throws Exception {
        // The body starts with its 16-bit length, so endPos marks the token's end; for example,
        // length 20 read at position 100 gives endPos 120.
        int length = readPacketLength();
        int endPos = stream.getPosition() + length;
        byte type = stream.readByte();
        // Masked to 0 to 255; on the 7.0 path it counts chars, so 2 * length bytes are read.
        length = stream.readByte() & 0xFF;
        if (type != 7) {
            String value;
            if (connection.sql70 == false) {
                value = new String(stream.readBytes(length), connection.charset);
            } else {
                value = decodeUtf16(stream.readBytes(length * 2));
            }
            length = stream.readByte() & 0xFF;
            String oldValue;
            if (connection.sql70 == false) {
                oldValue = new String(stream.readBytes(length), connection.charset);
            } else {
                oldValue = decodeUtf16(stream.readBytes(length * 2));
            }
            switch (type) {
                case 1: // database
                    // Keeping catalog current here is what lets switchDatabase skip a use
                    // statement when the server already sits in the requested database.
                    connection.catalog = value;
                    break;
                case 2: // new language
                    connection.language = value;
                    break;
                case 3: // new charset
                    // A charset forced by the caller wins over the one the server announces.
                    if (connection.useCharset == false) {
                        charset = value;
                    }
                    break;
                case 4: // new block size
                    // The new size arrives as text and must parse as a short; "4096" becomes 4096,
                    // and the packet stream is resized at once so the following reads use it.
                    connection.packetSize = Short.parseShort(value);
                    stream.setPacketSize(connection.packetSize);
                    break;
                case 5:
                case 6:
                    break;
                default:
                    connection.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" + " DEBUG: Unknown enviroment change: " + type
                            + ", " + oldValue + " to " + value);
                    break;
            }
        } else {
            // collation
            collation = stream.readBytes(length);
            // The raw bytes become both the collation that metadata skips use and
            // connection.pendingBytes, which readRowValue skips before each string length.
            connection.pendingBytes = collation;
        }
        // Whatever the branch left unread, such as the old value of a type 7 change, is skipped so
        // the next read starts at the next token.
        stream.skip(endPos - stream.getPosition());
        return new Packet((byte) -29);
    }

    /**
     * Pairs bytes little-endian into chars, so 0x41, 0x00 gives 'A'. It throws
     * IllegalStateException unless sql70 is set. An odd-length buffer runs past the end, and the
     * catch then returns the bytes decoded with the platform default charset.
     */
    private String decodeUtf16(byte[] buf) {
        if (connection.sql70 != true) {
            throw new IllegalStateException("Tds.readString should only be called when connection.tds7 is true");
        }
        int len = buf.length;
        try {
            StringBuffer result = new StringBuffer(buf.length / 2);
            for (int idx = 0; idx < len;) {
                result.append((char) ((buf[idx++] & 0xFF) | (buf[idx++] << 8)));
            }
            return new String(result);
        } catch (Throwable t) {
            return new String(buf);
        }
    }

    /**
     * Reads byte-length-prefixed name parts until the consumed bytes reach the token length; for
     * length 9, "dbo" (1 + 3) and "tbl1" (1 + 4) give two names. It then hands over to
     * readColumnInfo72, which relies on names being set first.
     */
    public void readTableNames(CursorResultSet rs) throws Exception {
        Vector name_parts = new Vector();
        // The caller has not consumed the token byte, so it is skipped here; the same holds for
        // readColumnInfo, readParamInfo and readComputeInfo.
        stream.skip(1);
        int packetLength = stream.readShort();
        for (int length = 0; length < packetLength;) {
            byte nameLen = stream.readByte();
            String aPart = null;
            if (connection.useCharset == false) {
                // Without a forced charset the platform default charset decodes the name, which
                // differs from the connection charset used elsewhere.
                aPart = new String(stream.readBytes(nameLen), 0, nameLen);
            } else {
                aPart = new String(stream.readBytes(nameLen), 0, nameLen, charset);
            }
            length += nameLen + 1;
            name_parts.addElement(aPart);
        }
        String nameArray[] = new String[name_parts.size()];
        name_parts.copyInto(nameArray);
        rs.metaData.names = nameArray;
        // One byte sits between the name list and the column descriptions and is skipped before
        // readColumnInfo72 reads its own length.
        stream.skip(1);
        readColumnInfo72(rs);
    }

    /*
     * Reads column metadata whose names are aggregate operators (count, sum, avg, min, max)
     */
    public void readColumnInfo(CursorResultSet rs) throws Exception {
        Vector name_parts = new Vector();
        stream.skip(1);
        int packetLength = stream.readShort();
        // end, not bytesRead, decides where this token stops: the closing skip moves the stream
        // there whatever the loop consumed.
        int start = stream.getPosition();
        int end = start + packetLength;
        stream.readShort();
        // The column count is one byte, and every metadata array is sized by it.
        byte names_count = stream.readByte();
        rs.metaData.names = new String[names_count];
        int actual_count = 0;
        rs.metaData.types = new int[names_count];
        rs.metaData.sizes = new int[names_count];
        rs.metaData.scales = new int[names_count];
        rs.metaData.precisions = new int[names_count];
        rs.metaData.flags = new int[names_count];
        rs.metaData.userTypes = new int[names_count];
        int columnScale = 0;
        int columnPrecision = 0;
        int bytesRead = 0;
        for (int i = 0; i < names_count; ++i) {
            // The operator code picks the column name; a code outside the five listed leaves that
            // name null.
            switch (stream.readByte()) {
            case 75:
                rs.metaData.names[i] = "count";
                break;
            case 77:
                rs.metaData.names[i] = "sum";
                break;
            case 79:
                rs.metaData.names[i] = "avg";
                break;
            case 81:
                rs.metaData.names[i] = "min";
                break;
            case 82:
                rs.metaData.names[i] = "max";
                break;
            }
            stream.skip(1);
            int userType = stream.readShort();
            int flags = stream.readShort();
            bytesRead = bytesRead + 2 + 2;
            int aType = stream.readByte() & 0xFF;
            bytesRead = bytesRead + 1;
            int size;
            // Switching on the byte value lets the negative case labels match type codes of 0x80
            // and above; for example, 0xA7 is 167 after masking and -89 as a byte.
            switch ((byte) aType) {
            case -91:
            case -89:
            case -83:
            case -81:
                size = stream.readShort();
                bytesRead = bytesRead + 2;
                break;
            case -25:
            case -17:
                // The declared size is halved for these two types, so 100 becomes 50.
                size = stream.readShort() / 2;
                bytesRead = bytesRead + 2;
                break;
            case 34:
            case 35:
            case 99: {
                // These types carry a 4-byte size (halved for 99) and then a short-prefixed string
                // kept in metaData.stringValue, which each such column overwrites.
                size = stream.readInt();
                if ((byte) aType == 99) {
                    size = size / 2;
                }
                bytesRead = bytesRead + 4;
                int length = stream.readShort();
                bytesRead = bytesRead + 2;
                if (connection.sql70 == true) {
                    StringBuffer result = new StringBuffer(length);
                    // idx steps by two up to 2 * length, so exactly length two-byte chars are
                    // read.
                    for (int idx = 0, len = 2 * length; idx < len;) {
                        idx += 2;
                        result.append((char) ((stream.readByte() & 0xFF) | (stream.readByte() << 8)));
                    }
                    rs.metaData.stringValue = result.toString();
                } else if (connection.useCharset == true) {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length, charset);
                } else {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length);
                }
                bytesRead = bytesRead + length;
                break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
            case 110:
            case 111:
                // One-byte size prefix, masked so sizes up to 255 stay positive.
                size = stream.readByte() & 0xFF;
                ++bytesRead;
                break;
            case 48:
            case 50:
                // Fixed-width types carry no size byte, so the size comes from the code alone.
                size = 1;
                break;
            case 52:
                size = 2;
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                size = 4;
                // The 4- and 8-byte types here also get scale 4.
                columnScale = 4;
                break;
            case 60:
            case 61:
            case 62:
                size = 8;
                columnScale = 4;
                break;
            case 106:
            case 108:
                // Three bytes follow the type: storage size, precision and scale, in that order.
                size = stream.readByte() & 0xFF;
                columnPrecision = stream.readByte() & 0xFF;
                columnScale = stream.readByte() & 0xFF;
                bytesRead = bytesRead + 3;
                break;
            default:
                // Any type not listed above must be a fixed-width type, otherwise getFixedLength
                // throws TdsException and the token is left partly read.
                size = getFixedLength((byte) aType);
                break;
            }
            rs.metaData.types[actual_count] = aType;
            rs.metaData.sizes[actual_count] = size;
            rs.metaData.scales[actual_count] = columnScale;
            rs.metaData.precisions[actual_count] = columnPrecision;
            rs.metaData.flags[actual_count] = flags;
            rs.metaData.userTypes[actual_count] = userType;
            ++actual_count;
        }
        stream.skip(end - stream.getPosition());
    }

    /**
     * Reads the column descriptions that follow readTableNames: a 16-bit byte length, then columns
     * until that many bytes are consumed. The arrays are sized from names.length, so the token
     * must not describe more columns than there are names.
     */
    private void readColumnInfo72(CursorResultSet rs) throws Exception {
        int end = stream.readShort();
        int names_count = rs.metaData.names.length;
        rs.metaData.types = new int[names_count];
        rs.metaData.sizes = new int[names_count];
        rs.metaData.scales = new int[names_count];
        rs.metaData.precisions = new int[names_count];
        rs.metaData.flags = new int[names_count];
        rs.metaData.userTypes = new int[names_count];
        int actual_count = 0;
        int bytesRead = 0;
        // bytesRead counts 5 header bytes per column plus each type's extra bytes; for example, an
        // int column adds 5 and a type -89 column adds 7.
        while (bytesRead < end) {
            // Scale and precision are reset for each column, unlike in readColumnInfo.
            int columnScale = 0;
            int columnPrecision = 0;
            int userType = stream.readShort();
            int flags = stream.readShort();
            int aType = stream.readByte() & 0xFF;
            bytesRead = bytesRead + 5;
            int size;
            switch ((byte) aType) {
            case -91:
            case -89:
            case -83:
            case -81:
                size = stream.readShort();
                bytesRead = bytesRead + 2;
                break;
            case -25:
            case -17:
                size = stream.readShort() / 2;
                bytesRead = bytesRead + 2;
                break;
            case 34:
            case 35:
            case 99: {
                size = stream.readInt();
                if ((byte) aType == 99) {
                    size = size / 2;
                }
                bytesRead = bytesRead + 4;
                int length = stream.readShort();
                bytesRead = bytesRead + 2;
                // The string is decoded with connection.charset whether or not sql70 is set.
                rs.metaData.stringValue = new String(stream.readBytes(length), 0, length, connection.charset);
                bytesRead = bytesRead + length;
                break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
            case 110:
            case 111:
                size = stream.readByte() & 0xFF;
                ++bytesRead;
                break;
            case 48:
            case 50:
                size = 1;
                break;
            case 52:
                size = 2;
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                size = 4;
                columnScale = 4;
                break;
            case 60:
            case 61:
            case 62:
                size = 8;
                columnScale = 4;
                break;
            case 106:
            case 108:
                size = stream.readByte() & 0xFF;
                columnPrecision = stream.readByte() & 0xFF;
                columnScale = stream.readByte() & 0xFF;
                bytesRead = bytesRead + 3;
                break;
            default:
                size = getFixedLength((byte) aType);
                break;
            }
            rs.metaData.types[actual_count] = aType;
            rs.metaData.sizes[actual_count] = size;
            rs.metaData.scales[actual_count] = columnScale;
            rs.metaData.precisions[actual_count] = columnPrecision;
            rs.metaData.flags[actual_count] = flags;
            rs.metaData.userTypes[actual_count] = userType;
            ++actual_count;
        }
    }

    /*
     * Reads parameter metadata, including the parameter names
     */
    public void readParamInfo(CursorResultSet rs) throws Exception {
        stream.skip(1);
        int packetLength = stream.readShort();
        if (packetLength == -1) {
            return;
        }
        int names_count = packetLength;
        rs.metaData.names = new String[names_count];
        rs.metaData.types = new int[names_count];
        // The per-parameter vectors start as null; readVariantMeta creates them on first use, so
        // this method must run before sql_variant values are read.
        rs.metaData.computeTypes = new Vector[names_count];
        rs.metaData.computeBy = new Vector[names_count];
        rs.metaData.sizes = new int[names_count];
        rs.metaData.scales = new int[names_count];
        rs.metaData.precisions = new int[names_count];
        rs.metaData.flags = new int[names_count];
        rs.metaData.userTypes = new int[names_count];
        for (int i = 0; i < names_count; ++i) {
            int columnScale = 0;
            int columnPrecision = 0;
            int userType = stream.readShort();
            int flags = stream.readShort();
            int aType = stream.readByte() & 0xFF;
            int size;
            switch ((byte) aType) {
            case -91:
            case -83:
                size = stream.readShort();
                break;
            case -89:
            case -81:
                size = stream.readShort();
                // Types with a collation carry collation.length extra bytes after the size, which
                // are read and dropped; before any collation change this reads nothing.
                stream.readBytes(collation.length);
                break;
            case -25:
            case -17:
                size = stream.readShort() / 2;
                stream.readBytes(collation.length);
                break;
            case 34:
            case 35:
            case 99: {
                size = stream.readInt();
                if ((byte) aType == 99) {
                    size = size / 2;
                }
                // Type 34 has no collation bytes, while 35 and 99 do.
                if ((byte) aType != 34) {
                    stream.readBytes(collation.length);
                }
                int length = stream.readShort();
                if (connection.sql70 == true) {
                    StringBuffer result = new StringBuffer(length);
                    // Each iteration reads two bytes, so length counts chars here.
                    for (int idx = 0; idx < length; idx++) {
                        result.append((char) ((stream.readByte() & 0xFF) | (stream.readByte() << 8)));
                    }
                    rs.metaData.stringValue = result.toString();
                } else if (connection.useCharset == true) {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length, connection.charset);
                } else {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length);
                }
                break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
                size = stream.readByte() & 0xFF;
                break;
            case 48:
            case 50:
                size = 1;
                break;
            case 52:
                size = 2;
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                size = 4;
                columnScale = 4;
                break;
            case 60:
            case 62:
            case 127:
                size = 8;
                columnScale = 4;
                break;
            case 61:
                size = 8;
                columnScale = 3;
                break;
            case 98:
                // Type 98 carries a 2-byte size followed by two more bytes that are skipped.
                size = stream.readShort();
                stream.skip(2);
                break;
            case 106:
            case 108:
                size = stream.readByte() & 0xFF;
                columnPrecision = stream.readByte() & 0xFF;
                columnScale = stream.readByte() & 0xFF;
                break;
            case 110:
                size = stream.readByte() & 0xFF;
                columnScale = 4;
                break;
            case 111:
                size = stream.readByte() & 0xFF;
                // Type 111 gets scale 3 only when its size is 8; other sizes keep scale 0.
                if (size == 8) {
                    columnScale = 3;
                }
                break;
            default:
                size = getFixedLength((byte) aType);
            }
            rs.metaData.types[i] = aType;
            rs.metaData.sizes[i] = size;
            rs.metaData.scales[i] = columnScale;
            rs.metaData.precisions[i] = columnPrecision;
            rs.metaData.flags[i] = flags;
            rs.metaData.userTypes[i] = userType;
            int nameLength = stream.readByte() & 0xFF;
            // The name length counts chars and decodeUtf16 decodes the name, so this method needs
            // sql70 set or it throws IllegalStateException.
            rs.metaData.names[i] = decodeUtf16(stream.readBytes(nameLength * 2));
        }
    }

    /**
     * Reads compute-row metadata: a column count, a discarded short, a table count with 2 bytes
     * skipped per table, then per column an operator code naming it, type details and one trailing
     * byte.
     */
    public void readComputeInfo(CursorResultSet rs) throws Exception {
        stream.skip(1);
        int names_count = stream.readShort();
        stream.readShort();
        byte totaltableno = stream.readByte();
        for (int i = 0; i < totaltableno; ++i) {
            stream.skip(2);
        }
        rs.metaData.names = new String[names_count];
        int actual_count = 0;
        rs.metaData.types = new int[names_count];
        rs.metaData.sizes = new int[names_count];
        rs.metaData.scales = new int[names_count];
        rs.metaData.precisions = new int[names_count];
        rs.metaData.flags = new int[names_count];
        rs.metaData.userTypes = new int[names_count];
        int columnScale = 0;
        int columnPrecision = 0;
        int bytesRead = 0;
        for (int i = 0; i < names_count; ++i) {
            // The operator code becomes the column name, as in readColumnInfo; unknown codes leave
            // the name null.
            switch (stream.readByte()) {
            case 75:
                rs.metaData.names[i] = "count";
                break;
            case 77:
                rs.metaData.names[i] = "sum";
                break;
            case 79:
                rs.metaData.names[i] = "avg";
                break;
            case 81:
                rs.metaData.names[i] = "min";
                break;
            case 82:
                rs.metaData.names[i] = "max";
                break;
            }
            // Two bytes follow the operator code here, where readColumnInfo skips one.
            stream.skip(2);
            int userType = stream.readShort();
            int flags = stream.readShort();
            bytesRead = bytesRead + 2 + 2;
            int aType = stream.readByte() & 0xFF;
            ++bytesRead;
            int size;
            switch ((byte) aType) {
            case -91:
            case -83:
                size = stream.readShort();
                bytesRead = bytesRead + 2;
                break;
            case -89:
            case -81:
                size = stream.readShort();
                bytesRead = bytesRead + 2;
                stream.readBytes(collation.length);
                bytesRead = bytesRead + collation.length;
                break;
            case -25:
            case -17:
                size = stream.readShort() / 2;
                bytesRead = bytesRead + 2;
                stream.readBytes(collation.length);
                bytesRead = bytesRead + collation.length;
                break;
            case 34:
            case 35:
            case 99: {
                size = stream.readInt();
                if ((byte) aType == 99) {
                    size = size / 2;
                }
                if ((byte) aType != 34) {
                    stream.readBytes(collation.length);
                }
                bytesRead = bytesRead + 4 + collation.length;
                int length = stream.readShort();
                bytesRead = bytesRead + 2;
                if (connection.sql70 == true) {
                    StringBuffer result = new StringBuffer(length);
                    for (int idx = 0, len = 2 * length; idx < len;) {
                        idx += 2;
                        result.append((char) ((stream.readByte() & 0xFF) | (stream.readByte() << 8)));
                    }
                    rs.metaData.stringValue = result.toString();
                } else if (connection.useCharset == true) {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length, connection.charset);
                } else {
                    rs.metaData.stringValue = new String(stream.readBytes(length), 0, length);
                }
                bytesRead = bytesRead + length;
                break;
            }
            case 36:
            case 37:
            case 38:
            case 39:
            case 45:
            case 47:
            case 103:
            case 104:
            case 109:
                size = stream.readByte() & 0xFF;
                ++bytesRead;
                break;
            case 48:
            case 50:
                size = 1;
                break;
            case 52:
                size = 2;
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                size = 4;
                columnScale = 4;
                break;
            case 60:
                size = 8;
                columnScale = 4;
                break;
            case 61:
                size = 8;
                columnScale = 3;
                break;
            case 62:
            case 127:
                size = 8;
                columnScale = 4;
                break;
            case 106:
            case 108:
                size = stream.readByte() & 0xFF;
                columnPrecision = stream.readByte() & 0xFF;
                columnScale = stream.readByte() & 0xFF;
                bytesRead = bytesRead + 3;
                break;
            case 110:
                size = stream.readByte() & 0xFF;
                columnScale = 4;
                ++bytesRead;
                break;
            case 111:
                size = stream.readByte() & 0xFF;
                ++bytesRead;
                if (size == 8) {
                    columnScale = 3;
                }
                break;
            default:
                size = getFixedLength((byte) aType);
            }
            rs.metaData.types[actual_count] = aType;
            rs.metaData.sizes[actual_count] = size;
            rs.metaData.scales[actual_count] = columnScale;
            rs.metaData.precisions[actual_count] = columnPrecision;
            rs.metaData.flags[actual_count] = flags;
            rs.metaData.userTypes[actual_count] = userType;
            // One byte closes each column description; it is read so the next column starts at the
            // right place.
            int info = stream.readByte() & 0xFF;
            ++actual_count;
        }
    }

    /**
     * Reads a list of table names bounded by a 16-bit length. On the 7.0 path each name is one or
     * more short-prefixed UTF-16 parts joined with dots; otherwise each name is one byte-prefixed
     * part in the connection charset.
     */
    public StringListPacket readTableNameList() throws IOException, TdsException {
        int length = stream.readShort();
        int i = 0;
        int partCount = 0;
        Vector tableNames = new Vector();
        if (connection.sql70 == true) {
            for (; i < length;) {
                partCount = 1;
                // For server version 8 and up, a part count byte is read unless the next byte,
                // plus one, times two equals the whole length. For example, length 12 with next
                // byte 5 gives (5 + 1) * 2 = 12, so a single 5-char name is read without a count.
                if (connection.serverVersion >= 8 && (stream.peek() + 1) * 2 != length) {
                    partCount = stream.readByte();
                    ++i;
                }
                StringBuffer sb = new StringBuffer(length);
                for (int j = 0; j < partCount; ++j) {
                    int partLength = stream.readShort();
                    sb.append(decodeUtf16(stream.readBytes(partLength * 2)));
                    if (j + 1 < partCount) {
                        sb.append(".");
                    }
                    // Each part adds its 2-byte length plus two bytes per char to i; the count
                    // byte added one above.
                    i += 2 + partLength * 2;
                }
                tableNames.addElement(sb.toString());
            }
        } else {
            for (; i < length;) {
                int nameLen = stream.readByte();
                ++i;
                String aPart = new String(stream.readBytes(nameLen), connection.charset);
                i += nameLen;
                tableNames.addElement(aPart);
            }
        }
        return new StringListPacket(tableNames);
    }

    /**
     * The token byte (-3 or -2) is kept as the status, followed by a state byte, 3 skipped bytes
     * and a 4-byte row count.
     */
    public InfoPacket readDone(byte doneStatus) throws TdsException, IOException {
        byte state = stream.readByte();
        stream.skip(3);
        int rowsCount = stream.readInt();
        return new InfoPacket(doneStatus, state, rowsCount);
    }

    /**
     * Reads a state byte, skips one, reads the byte kept as nn_len, skips one more, then reads a
     * 4-byte value.
     */
    public StatusPacket readReturnValue() throws TdsException, IOException {
        byte state = stream.readByte();
        stream.skip(1);
        byte nn_len = stream.readByte();
        stream.skip(1);
        int retVal = stream.readInt();
        return new StatusPacket((byte) -1, state, retVal, nn_len);
    }

    /**
     * Reads one token byte and hands off to the matching reader, which consumes that token's body.
     * Token -47 returns null without reading anything, and an unlisted token throws
     * UnknownResponseException with the stream left just past the token byte.
     */
    private Packet readPacket() throws Exception {
        Packet packet = null;
        byte responseToken = stream.readByte();
        switch (responseToken) {
        case -92:
            packet = readTableNameList();
            break;
        case -91:
            packet = readColumnTableNames();
            break;
        case -87:
            packet = readOrderPacket();
            break;
        case -86:
        case -85:
        case -27:
            packet = readResponse(responseToken);
            break;
        case -84:
            packet = readRow();
            break;
        case -83:
            packet = readLoginAck();
            break;
        case -82:
            packet = readProcReturn();
            break;
        case -47:
            break;
        case -29:
            packet = readEnvChange();
            break;
        case -3:
        case -2:
            packet = readDone(responseToken);
            break;
        case -1:
            packet = readReturnValue();
            break;
        case 121:
            packet = readReturnStatus();
            break;
        case 124:
            packet = readCancelAck();
            break;
        default:
            throw new UnknownResponseException(responseToken);
        }
        return packet;
    }

    private Packet readLoginAck() throws TdsException, IOException, Exception {
        // The body length is not used; the 5 skipped bytes sit before the server name length.
        stream.readShort();
        stream.skip(5);
        int nameLength = stream.readByte() & 0xFF;
        if (connection.sql70 == false) {
            serverName = new String(stream.readBytes(nameLength), connection.charset);
        } else {
            serverName = decodeUtf16(stream.readBytes(nameLength * 2));
        }
        // A leading 0x5F byte is passed over and the next byte taken as the major version.
        byte majorByte = stream.readByte();
        if (majorByte == 0x5F)
            serverMajor = stream.readByte();
        else
            serverMajor = majorByte;
        serverMinor = stream.readByte();
        if (connection.sql70 == true) {
            serverBuild = ((stream.readByte() & 0xFF) << 8) + (stream.readByte() & 0xFF);
        } else {
            serverBuild = stream.readByte() & 0xFF;
        }
        return new Packet((byte) -83);
    }

    /**
     * Reads a row token: a 16-bit length, a column count byte with that many bytes skipped, 5 more
     * skipped bytes, then type-tagged values until the length is used up. For length 20 and 2
     * columns, 20 - 1 - 2 - 5 = 12 bytes remain for values.
     */
    public BytesPacket readRow() throws TdsException, IOException, Exception {
        BytesPacket res = null;
        int len = readPacketLength();
        byte numCols = stream.readByte();
        stream.skip(numCols);
        len = len - 1 - numCols;
        stream.skip(5);
        len = len - 5;
        while (len > 0) {
            this.dataType = stream.readByte() & 0xFF;
            --len;
            // A type byte of 0 is read as -91.
            if (dataType == 0) {
                this.dataType = -91;
            }
            // readColumnSize and readRowValue each return the bytes they consumed, which keeps len
            // matching the stream position.
            len = len - readColumnSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream(0);
            len = len - readRowValue(this.dataType, scale, out);
            // Only the first value's bytes go into the returned packet; later values are still
            // read so the loop reaches the end of the token, and an empty first value yields null
            // bytes.
            if (res == null) {
                if (out.size() == 0) {
                    res = new BytesPacket((byte) -84, null);
                } else {
                    res = new BytesPacket((byte) -84, out.toByteArray());
                }
            }
        }
        return res;
    }

    /**
     * Reads the whole block into memory before parsing, so the stream stays aligned even if
     * parsing fails; the catch prints a hex dump and returns the entries collected so far.
     */
    public VectorPacket readColumnTableNames() throws TdsException, IOException {
        Vector columns = new Vector();
        int length = stream.readShort();
        byte[] buff = null;
        try {
            buff = stream.readBytes(length);
            int i = 0;
            while (i < length) {
                // Each entry opens with one byte that is read but not stored.
                int info1 = buff[i++];
                // Java evaluates the operands left to right, so the first byte is the low byte;
                // 0x01, 0x20 gives 0x2001.
                int info2 = (short) ((buff[i++] & 0xFF) + (buff[i++] << 8));
                if ((info2 & DATA_FLAG) == DATA_FLAG) {
                    if (connection.sql70 == true) {
                        int nameLen = buff[i++] & 0xFF;
                        byte[] possibleDatabase = new byte[nameLen * 2];
                        System.arraycopy(buff, i, possibleDatabase, 0, nameLen * 2);
                        i += nameLen * 2;
                        // The name is decoded and then discarded; only the flag-cleared value is
                        // stored, so 0x2001 is stored as 1.
                        decodeUtf16(possibleDatabase);
                    } else {
                        int nameLen = buff[i++] & 0xFF;
                        byte[] possibleDatabase = new byte[nameLen];
                        System.arraycopy(buff, i, possibleDatabase, 0, nameLen);
                        i += nameLen;
                        new String(possibleDatabase, connection.charset);
                    }
                    columns.addElement(new Integer(info2 ^ DATA_FLAG));
                } else {
                    columns.addElement(new Integer(info2));
                }
            }
        } catch (Throwable t) {
            System.out.println("JTurbo DEBUG: failed to parse the following column table name subpacket:");
            if (buff == null) {
                System.out.println("failed to get subpacket bytes");
            } else {
                System.out.println(HexDump.format(buff, buff.length));
            }
            t.printStackTrace();
        }
        return new VectorPacket(columns);
    }

    /**
     * Consumes the length-prefixed body without decoding it.
     */
    public SimplePacket readOrderPacket() throws TdsException, IOException {
        stream.skip(stream.readShort());
        return new SimplePacket();
    }

    /**
     * Consumes the length-prefixed body without decoding it and returns an AckPacket.
     */
    public AckPacket readProcReturn() throws TdsException, IOException {
        stream.skip(stream.readShort());
        return new AckPacket();
    }

    /**
     * Reads one value of the given type: the length prefix that type uses, then that many bytes.
     * It returns null when the length is zero or negative, except where the 7.0 path returns an
     * empty array for an empty string. Unknown types throw SQLException.
     */
    public byte[] readDataValue(CursorResultSet rs, int index, int type) throws Exception {
        int length;
        switch ((byte) type) {
        case -91:
        case -83:
            length = stream.readShort();
            break;
        case -89:
        case -81:
        case -25:
        case -17:
            length = stream.readShort();
            if (length == 0 && connection.sql70 == true) {
                // An empty array rather than null lets the 7.0 path tell an empty string from a
                // null value.
                return new String("").getBytes();
            }
            break;
        case 34:
            // For types 34, 35 and 99, a zero byte marks null and only that byte is consumed;
            // otherwise 25 bytes are skipped before the 4-byte length.
            if (stream.peek() != 0) {
                stream.skip(25);
                length = stream.readInt();
                // A negative size is logged and read as zero bytes, so the method returns null.
                if (length < 0) {
                    connection.logDebug(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]"
                            + " DEBUG: negative image size: " + length);
                    length = 0;
                }
                break;
            }
            stream.skip(1);
            length = 0;
            break;
        case 35:
        case 99:
            if (stream.peek() != 0) {
                stream.skip(25);
                length = stream.readInt();
                if (length < 0) {
                    connection.logDebug(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]"
                            + " DEBUG: negative text/ntext size: " + length);
                    length = 0;
                }
                break;
            }
            stream.skip(1);
            length = 0;
            if (connection.sql70 == true) {
                return new String("").getBytes();
            }
            break;
        case 36:
        case 37:
        case 45:
            length = stream.readByte() & 0xFF;
            break;
        case 38:
        case 104:
        case 111:
            // These lengths are read as a signed byte, so a byte of 0x80 or above gives a negative
            // length and a null result.
            length = stream.readByte();
            break;
        case 39:
        case 47:
            length = stream.readByte() & 0xFF;
            if (length == 0 && connection.sql70 == true) {
                return new String("").getBytes();
            }
            break;
        case 48:
        case 50:
            length = 1;
            break;
        case 52:
            length = 2;
            break;
        case 56:
        case 58:
        case 59:
        case 122:
            length = 4;
            break;
        case 60:
        case 61:
        case 62:
        case 127:
            length = 8;
            break;
        // sql_variant column
        case 98:
            // sql_variant values get their length from readVariantMeta, which also records the
            // base type for this column index.
            length = readVariantMeta(rs, index);
            break;
        case 106:
        case 108:
            length = stream.readByte();
            break;
        case 109:
            length = stream.readByte();
            break;
        case 110:
            length = stream.readByte();
            break;
        default:
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown datatype:" + type);
        }
        if (length > 0)
            return stream.readBytes(length);
        return null;
    }

    /**
     * Reads sql_variant header bytes and returns the data length that remains, or 0 for a null
     * variant. It appends the base type to computeTypes[index] and a second value to
     * computeBy[index], so the two vectors stay the same length.
     */
    private int readVariantMeta(CursorResultSet rs, int index) throws Exception {
        byte baseType = 0;
        int total = stream.readShort();
        stream.skip(2);
        if (total == 0)
            return 0;
        byte variantType = stream.readByte();
        // The vectors are created on first use, which needs the arrays readParamInfo allocated.
        if (rs.metaData.computeTypes[index] == null) {
            rs.metaData.computeTypes[index] = new Vector();
            rs.metaData.computeBy[index] = new Vector();
        }
        rs.metaData.computeTypes[index].addElement(new Integer(variantType));
        stream.skip(1);
        int length;
        switch (variantType) {
        case -91:
        case -83:
            stream.skip(2);
            // Four header bytes are taken out of total, so total 14 leaves 10 data bytes.
            length = total - 4;
            break;
        case -89:
        case -81:
        case -25:
        case -17:
            stream.skip(collation.length + 2);
            // String bases also carry collation bytes; with total 20 and a 5-byte collation, 7
            // bytes are skipped and 11 bytes of data remain.
            length = total - 4 - collation.length;
            break;
        case 36:
            length = 16;
            break;
        case 48:
        case 50:
            length = 1;
            break;
        case 52:
            length = 2;
            break;
        case 56:
        case 58:
        case 59:
        case 122:
            length = 4;
            break;
        case 60:
        case 61:
        case 62:
        case 127:
            length = 8;
            break;
        case 106:
        case 108:
            length = total - 4;
            // The first of the two bytes is dropped; the second is stored in computeBy, which is 0
            // for every other base type.
            stream.readByte();
            baseType = stream.readByte();
            break;
        default:
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unsupported sql_variant datatype in readDataObj:"
                    + variantType);
        }
        rs.metaData.computeBy[index].addElement(new Integer(baseType));
        return length;
    }

    /**
     * Reads one value whose type metadata readColumnSize has already consumed, writes its bytes or
     * decimal text to out, and returns the bytes consumed from the stream. A null value writes
     * nothing.
     */
    private int readRowValue(int dataType, int scale, ByteArrayOutputStream out) throws Exception {
        int readLength = 0;
        byte[] valueBytes;
        int length;
        switch ((byte) dataType) {
        case -91:
            // valueSize comes from readColumnSize: 0 means a one-byte length prefix, anything else
            // a two-byte one.
            if (this.valueSize == 0) {
                length = stream.readByte();
                ++readLength;
            } else {
                length = stream.readShort();
                readLength += 2;
            }
            break;
        case -89:
        case -83:
        case -81:
        case -25:
        case -17:
            // The collation bytes stored by the environment change come before each value's length
            // here, and they are counted in readLength.
            stream.skip(connection.pendingBytes.length);
            readLength += connection.pendingBytes.length;
            length = stream.readShort();
            readLength += 2;
            break;
        case 34:
        case 35:
        case 99:
            // A zero byte marks null: one byte is consumed and nothing is written.
            if (stream.peek() == 0) {
                stream.skip(0x01);
                ++readLength;
                return readLength;
            } else {
                // Otherwise 0x19 (25) bytes are skipped and an 8-byte length is read, for 33 bytes
                // before the data.
                stream.skip(0x19);
                length = (int) stream.readLong();
                readLength += 0x19;
                readLength += 8;
                if (length < 0) {
                    connection.logDebug(
                            "[JTurbo 3.0.2p11 JDBC 3.0 Driver]"
                            + " DEBUG: negative text/ntext/image size: "
                            + length);
                    length = 0;
                }
            }
            break;
        case 36:
        case 37:
        case 39:
        case 45:
        case 47:
            length = stream.readByte() & 0xFF;
            ++readLength;
            break;
        case 38:
        case 104:
        case 111:
            length = stream.readByte();
            ++readLength;
            break;
        case 48:
        case 50:
            length = 1;
            break;
        case 52:
            length = 2;
            break;
        case 56:
        case 58:
        case 59:
        case 122:
            length = 4;
            break;
        case 60:
        case 61:
        case 62:
        case 127:
            length = 8;
            break;
        case 106:
        case 108:
            // sign byte followed by the little-endian magnitude
            length = stream.readByte();
            ++readLength;
            valueBytes = stream.readBytes(length);
            readLength += length;
            if (length == 0)
                return readLength;
            // The bytes after the sign are reversed into big-endian order for BigInteger. For
            // example, sign 01 then 39 30 00 00 with scale 2 gives 0x3039 = 12345, written as
            // "123.45".
            byte[] recordArray = new byte[length - 1];
            for (int i = 0; i < recordArray.length; ++i)
                recordArray[i] = valueBytes[length - i - 1];
            byte sign = valueBytes[0];
            // A sign byte of 0 becomes -1, giving a negative value; any other sign byte is passed
            // through to BigInteger.
            if (sign == 0)
                sign = -1;
            BigInteger recordInteger = new BigInteger(sign, recordArray);
            BigDecimal recordValue = new BigDecimal(recordInteger, scale);
            // The decimal is written as text bytes in the platform default charset, not as the
            // wire bytes.
            byte[] byteArray = recordValue.toString().getBytes();
            out.write(byteArray, 0, byteArray.length);
            return readLength;
        case 109:
            length = stream.readByte();
            ++readLength;
            break;
        case 110:
            length = stream.readByte();
            ++readLength;
            break;
        default:
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown datatype:" + dataType);
        }
        // A positive length copies the bytes; a zero length writes an empty array, so out stays
        // empty and readRow stores null bytes.
        if (length > 0) {
            valueBytes = stream.readBytes(length);
            readLength += length;
            out.write(valueBytes, 0, valueBytes.length);
        } else if (length == 0) {
            byte[] byteArray = new String("").getBytes();
            out.write(byteArray, 0, byteArray.length);
        }
        return readLength;
    }

    /**
     * Consumes the size metadata that follows a value's type byte in a row, sets valueSize and for
     * some types scale and precision, and returns the bytes it read so readRow can keep its
     * remaining length right.
     */
    private int readColumnSize() throws Exception {
        int length = 0;
        switch ((byte) dataType) {
        case -91:
        case -89:
        case -83:
        case -81:
            valueSize = stream.readShort();
            length = 2;
            break;
        case -31:
            valueSize = (int) stream.readLong();
            length = 8;
            break;
        case -25:
        case -17:
            valueSize = stream.readShort() / 2;
            length = 2;
            break;
        case 34:
        case 35:
        case 99:
            // An 8-byte size, halved for 99, is followed by a byte count and that many bytes,
            // which are read and discarded; a count of 4 makes this return 9 + 4 = 13.
            valueSize = (int) stream.readLong();
            if ((byte) dataType == 99)
                valueSize /= 2;
            int tableNameFieldCounter = stream.readByte() & 0xFF;
            if (tableNameFieldCounter > 0) {
                new String(stream.readBytes(tableNameFieldCounter));
            }
            length = 9 + tableNameFieldCounter;
            break;
        case 36:
        case 37:
        case 38:
        case 39:
        case 45:
        case 47:
        case 103:
        case 104:
        case 109:
            valueSize = stream.readByte() & 0xFF;
            length = 1;
            break;
        case 48:
        case 50:
            valueSize = 1;
            break;
        case 52:
            valueSize = 2;
            break;
        case 56:
        case 58:
        case 59:
        case 122:
            valueSize = 4;
            scale = 4;
            break;
        case 60:
            valueSize = 8;
            scale = 4;
            break;
        case 61:
            valueSize = 8;
            scale = 3;
            break;
        case 62:
        case 127:
            valueSize = 8;
            scale = 4;
            break;
        case 106:
        case 108:
            // Three bytes follow: size, precision and scale, which readRowValue then uses for the
            // decimal.
            valueSize = stream.readByte() & 0xFF;
            precision = stream.readByte() & 0xFF;
            scale = stream.readByte() & 0xFF;
            length = 3;
            break;
        case 110:
            valueSize = stream.readByte() & 0xFF;
            length = 1;
            scale = 4;
            break;
        case 111:
            valueSize = stream.readByte() & 0xFF;
            length = 1;
            // Type 111 sets scale 3 only for size 8; other sizes leave scale unchanged.
            if (valueSize == 8) {
                scale = 3;
            }
            break;
        // Types not listed set valueSize to 0 and consume nothing.
        default:
            valueSize = 0;
        }
        return length;
    }

    /**
     * Byte width of the fixed-width types; any other code throws TdsException, which the metadata
     * readers pass on.
     */
    private int getFixedLength(byte type) throws TdsException {
        switch (type) {
        case 48:
        case 50:
            return 1;
        case 52:
            return 2;
        case 56:
        case 59:
        case 122:
            return 4;
        case 58:
        case 60:
        case 61:
        case 62:
        case 127:
            return 8;
        }
        throw new TdsException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not fixed size column " + type);
    }

    /*
     * Sends the statement and reads an error response if one follows immediately
     */
    public Packet executeSql(String sql) throws SQLException {
        Packet packet = null;
        try {
            sendSql(sql);
            byte responseByte = stream.peek();
            responseByte = (byte) (responseByte & 0xFF);
            if (responseByte == -86) {
                // The token byte is consumed before readResponse, which expects the stream to sit
                // on the body's length.
                byte packetType = stream.readByte();
                packet = readResponse(packetType);
            }
        } catch (IOException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Network error" + e.getMessage());
        } catch (UnknownResponseException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
        } catch (TdsException e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
        } catch (Exception e) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
        }
        return packet;
    }

    public Packet readCancelAck() throws IOException, TdsException {
        for (int idx = 0; idx < 8; ++idx)
            stream.readByte();
        return new Packet((byte) 124);
    }

    public CountPacket readReturnStatus() throws IOException, TdsException {
        return new CountPacket(stream.readInt());
    }

    /**
     * Sends the statement with no row limit and no text size limit.
     */
    public void sendSql(String statement) throws IOException, SQLException, TdsException {
        sendStatement(statement, 0, 0);
    }

    /**
     * Send an SQL statement.
     * 
     * @param statement
     *            SQL string to send
     * @param maxRows
     *            the maximum number of rows to return for this statement
     * @param maxFieldSize
     *            the maximum number of bytes to return for text and image data values
     */
    public void sendStatement(String statement, int maxRows, int maxFieldSize) throws IOException, SQLException,
            TdsException {
        // Non-zero limits wrap the statement in set commands, and those commands are reset after
        // it. For example, maxRows 10 gives "set rowcount 10 " + statement + "\nset rowcount 0".
        if (maxRows != 0 || maxFieldSize != 0) {
            StringBuffer buf = new StringBuffer();
            if (maxRows != 0) {
                buf.append("set rowcount " + maxRows + " ");
            }
            if (maxFieldSize != 0) {
                buf.append("set textsize " + maxFieldSize + " ");
            }
            buf.append(statement);
            if (maxRows != 0) {
                buf.append("\nset rowcount 0"); // after a closing line comment too
            }
            if (maxFieldSize != 0) {
                // The text size is reset to Integer.MAX_VALUE, 2147483647.
                buf.append("\nset textsize " + Integer.MAX_VALUE);
            }
            statement = buf.toString();
        }
        connection.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" + " DEBUG: Sending statement: " + statement);
        // The timing covers only the send; reading the reply is not part of it.
        long startTime = System.currentTimeMillis();
        stream.send(1, connection.toWireBytes(statement));
        long endTime = System.currentTimeMillis();
        connection.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" + " DEBUG: Statement took " + (endTime - startTime)
                + " ms: " + statement);
    }

    /**
     * Sends a raw packet of the given type; the switch only picks a readable name for the debug
     * log, and type 3 also shows the proc name.
     */
    public void sendPacket(byte tdsPacketType, byte[] packet, String proc) throws IOException, SQLException, TdsException {
        String packetString = null;
        switch (tdsPacketType) {
        case 2:
            packetString = "LOGON42";
            break;
        case 3:
            packetString = "PROC - " + proc;
            break;
        case 16:
            packetString = "LOGON70";
            break;
        default:
            packetString = Byte.toString(tdsPacketType);
        }
        connection.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" + " DEBUG: Sending packet " + packetString);
        long startTime = System.currentTimeMillis();
        stream.send(tdsPacketType, packet);
        long endTime = System.currentTimeMillis();
        connection.logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" + " DEBUG: Packet took " + (endTime - startTime)
                + " ms: " + packetString);
    }

    /**
     * Returns the next byte of the server response without consuming it.
     */
    public byte peekPacketType() throws IOException, TdsException {
        return stream.peek();
    }

    /**
     * The packet stream is closed before the socket; an IOException from the first close stops the
     * second.
     */
    public void close() throws IOException {
        stream.close();
        socket.close();
    }
}
