/*
 * Holds a LOB value as one in-memory byte array that serves as both a Blob and a Clob. Readers
 * wrap the array in streams or copy ranges out of it. Character views decode with the platform
 * default charset, and the string setters encode with it. Each setter builds a new array of length
 * max(old length, end of the write), so writing past the end grows the value and writing inside it
 * overwrites bytes without shrinking. Stream setters buffer their bytes and apply them through
 * setBytes on flush or close.
 */
package com.seldabex.jturbo.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class Lob
        implements Blob, Clob {

    /**
     * Each setter and truncate replaces this array rather than changing it in place.
     */
    byte[] data;

    public Lob(byte[] data) {
        this.data = data;
    }

    public InputStream getAsciiStream()
            throws SQLException {
        // The ASCII stream hands back the raw bytes with no character conversion.
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream()
            throws SQLException {
        return new ByteArrayInputStream(data);
    }

    public byte[] getBytes(long pos, int length)
            throws SQLException {

        // Only position 0 is rejected. pos - 1 becomes the array index, so pos 3 with length 2
        // copies indices 2 and 3. Ranges past the end surface as the IndexOutOfBoundsException
        // from System.arraycopy.
        if (pos == 0) {
            throw new SQLException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The position parameter must be 1-based.");
        }
        byte[] buf = new byte[length];
        System.arraycopy(data, (int)pos - 1, buf,  0, length);
        return buf;
    }

    public Reader getCharacterStream()
            throws SQLException {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        return new InputStreamReader(inputStream);
    }

    public String getSubString(long pos, int length)
            throws SQLException {

        // length is a count of bytes taken from the array, not of characters.
        if (pos == 0) {
            throw new SQLException(
                "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The position parameter must be 1-based.");
        }
        // The bytes are decoded with the platform default charset, as getCharacterStream does.
        return new String(data, (int)pos - 1, length);
    }

    public long length()
            throws SQLException {
        // Counts bytes, including when the object is used as a Clob.
        return data.length;
    }

    public long position(String s, long from)
            throws SQLException {
        // The search string is encoded with the default charset, so the result is a byte position.
        return position(s.getBytes(), from);
    }

    public long position(Blob blob, long from)
            throws SQLException {
        if (blob instanceof Lob) {
            return position(((Lob)blob).data, from);
        } else {
            // A foreign Blob is read whole with getBytes(1, length), with its length narrowed to
            // int.
            return position(blob.getBytes(1, (int)blob.length()), from);
        }
    }

    public long position(Clob clob, long from)
            throws SQLException {
        if (clob instanceof Lob) {
            return position(((Lob)clob).data, from);
        } else {
            return position(clob.getSubString(1, (int)clob.length()), from);
        }
    }

    /**
     * from is 1-based and is clamped up to 1, and a start past the end gives -1. Example: data
     * "abcabd", pattern "abd", from 1. The candidate at index 0 fails on 'c', the one at index 3
     * matches, and 4 is returned.
     */
    public long position(byte[] pattern, long from)
            throws SQLException {

        byte[] text = data;
        byte[] pat = pattern;
        // max is the last index at which a full match could start; it is negative when the pattern
        // is longer than the data, which makes the search return -1 at once.
        int max = data.length - pattern.length;
        long start = from - 1;
        if (start < 0) {
            start = 0;
        } else if (start >= data.length) {
            return -1;
        }
        if (pattern.length == 0) {
            return start;
        }
        byte first = pat[0];
        int i = (int)start;
        // look for the first byte, then compare the rest;
        // on a mismatch resume the search after that start
        while (true) {
            while (i <= max && text[i] != first) {
                i++;
            }
            if (i > max) {
                // pattern not found
                return -1;
            }
            // j walks the text from i + 1 while k walks the pattern from 1. end is i +
            // pattern.length, so for "abd" found at i = 3 the scan stops at j = 6.
            int j = i + 1;
            int end = j + pattern.length - 1;
            int k = 1;
            while (j < end && text[j] == pat[k]) {
                j++;
                k++;
            }
            if (j == end) {
                // found it; convert back to 1-based
                return i + 1;
            }
            // A failed candidate resumes the search one byte after its start, so overlapping
            // matches are not skipped.
            i++;
        }
    }

    public int setString(long pos, String str)
            throws SQLException {

        byte[] strBytes = str.getBytes();

        // setString() is 1-based
        byte[] newData = new byte[Math.max(data.length, (int)pos - 1 + strBytes.length)];
        // Example: with 5 bytes of data, pos 4 and a 4-byte string, the new array has length 7.
        // The old bytes are copied first, then indices 3 to 6 are overwritten. The return value
        // counts bytes, not characters.
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(strBytes, 0, newData, (int)pos - 1, strBytes.length);
        data = newData;
        return strBytes.length;
    }

    public int setString(long pos, String str, int offset, int len)
            throws SQLException {

        // offset is taken as 1-based here, so offset 1 with len 3 uses the first three characters.
        byte[] strBytes = str.substring(offset - 1, offset - 1 + len).getBytes();

        // setString() is 1-based
        byte[] newData = new byte[Math.max(data.length, (int)pos - 1 + strBytes.length)];
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(strBytes, 0, newData, (int)pos - 1, strBytes.length);
        data = newData;
        return strBytes.length;
    }

    public OutputStream setAsciiStream(long pos)
            throws SQLException {

        // setAsciiStream is 1-based
        return new LobOutputStream(pos);
    }

    public Writer setCharacterStream(long pos)
            throws SQLException {

        // setCharacterStream() is 1-based
        ByteArrayOutputStream outputStream = new LobOutputStream(pos);
        // Characters reach the Lob only after the writer pushes its encoded bytes into the stream
        // and that stream is flushed or closed.
        return new OutputStreamWriter(outputStream);
    }

    public int setBytes(long pos, byte[] bytes)
            throws SQLException {

        // setBytes() is 1-based
        byte[] newData = new byte[Math.max(data.length, (int)pos - 1 + bytes.length)];
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(bytes, 0, newData, (int)pos - 1, bytes.length);
        data = newData;
        return bytes.length;
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException {

        byte[] newBytes = new byte[len];
        // Here offset is a 0-based index into bytes.
        System.arraycopy(bytes, offset, newBytes, 0, len);

        // setBytes() is 1-based
        byte[] newData = new byte[Math.max(data.length, (int)pos - 1 + newBytes.length)];
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(newBytes, 0, newData, (int)pos - 1, newBytes.length);
        data = newData;
        return len;
    }

    public OutputStream setBinaryStream(long pos)
            throws SQLException {

        // setBinaryStream() is 1-based
        return new LobOutputStream(pos);
    }

    /** What is written lands in the Lob from pos (1-based) on when the stream is flushed or closed. */
    class LobOutputStream
            extends ByteArrayOutputStream {

        /**
         * Every flush writes the whole buffer gathered so far at this same position, so repeated
         * flushes rewrite the same range and extend it.
         */
        final long pos;

        LobOutputStream(long pos) {
            this.pos = pos;
        }

        public void flush()
                throws IOException {
            try {
                setBytes(pos, toByteArray());
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        public void close()
                throws IOException {
            flush();
        }
    }

    public void truncate(long len)
            throws SQLException {
        // Keeps the first len bytes; len larger than the current length makes the copy fail.
        byte[] newData = new byte[(int)len];
        System.arraycopy(data, 0, newData, 0, newData.length);
        data = newData;
    }

    // -------------------------- JDBC 4 ----------------------------

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The JDBC 4 methods below are not supported and always throw.
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
