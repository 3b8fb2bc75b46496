/*
 * Static helpers for HTTP plumbing: exception suppression and resource closing, IPv6 parsing and
 * host canonicalization, TLS handshake capture, media type parsing, string-to-body conversion and
 * XOR masking over a buffer cursor. canonicalizeHost sends IP literals through decodeIpv6 and
 * reprints them in shortest form, while other hosts go through IDN to lowercase ASCII.
 * toResponseBody encodes text into an okio Buffer and hands it to asResponseBody, which wraps it
 * in a LabelFormatter. Checked exceptions from reflection, close and address building are rethrown
 * unchecked through sneakyThrow.
 */
package util;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import http.CipherSuiteInfo;
import http.Handshake;
import http.LabelFormatter;
import http.ProtocolVersion;

import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSource;

public abstract class OkHttpUtils {
    /**
     * Does nothing when both arguments are the same object, because Throwable.addSuppressed
     * rejects self-suppression with IllegalArgumentException.
     */
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        internal.Preconditions.checkNotNullParameter(throwable, "<this>");
        internal.Preconditions.checkNotNullParameter(exception, "exception");
        if (throwable != exception) {
            // Below level 19 the method is called reflectively instead
            Integer apiLevel = platform.ApiLevel.sdkVersion;
            // A null sdkVersion is treated like a modern platform and takes the direct call.
            if (apiLevel == null || apiLevel.intValue() >= 19) {
                throwable.addSuppressed(exception);
                return;
            }
            Method method = compat.SuppressedCompat.addSuppressedMethod;
            // When the reflective method is absent, the exception is not recorded anywhere.
            if (method != null) {
                try {
                    method.invoke(throwable, exception);
                } catch (ReflectiveOperationException e) {
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Accepts 2 through 36, the bounds of Character.MIN_RADIX and MAX_RADIX. For example, 16
     * passes, while 1 or 37 throws IllegalArgumentException naming the range.
     */
    public static void checkRadix(int radix) {
        ranges.Progression range = new ranges.NumberRange(2, 36, 1);
        if (2 <= radix && radix <= range.last) {
            return;
        }
        throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new ranges.NumberRange(2, 36, 1));
    }

    /**
     * Closes a resource at the end of a try block, and ignores a null closeable. When cause is
     * non-null, any Throwable from close is attached to cause as suppressed, so the original
     * exception stays primary. Otherwise an IOException from close is rethrown unchecked, and
     * other exceptions propagate as they are.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable != null) {
            if (cause != null) {
                try {
                    closeable.close();
                } catch (Throwable closeFailure) {
                    addSuppressed(cause, closeFailure);
                }
            } else {
                try {
                    closeable.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Wraps the source and its length in a new LabelFormatter without reading from the source.
     */
    public static LabelFormatter asResponseBody(BufferedSource bufferedSource, long contentLength) {
        internal.Preconditions.checkNotNullParameter(bufferedSource, "<this>");
        return new LabelFormatter(contentLength, bufferedSource, 0);
    }

    /**
     * Parses input[pos, limit) as an IPv6 literal into 16 bytes and returns null on any syntax
     * error. writeIndex is the next byte to fill, compressIndex is where the bytes after a '::'
     * begin (-1 if none), and groupOffset is where the next hex group starts.
     */
    public static final InetAddress decodeIpv6(int pos, int limit, String input) {
        byte[] address = new byte[16];
        int writeIndex = 0;
        int compressIndex = -1;
        int groupOffset = -1;
        while (pos < limit) {
            // A ninth group, or a group after eight groups and a '::', would overflow the 16
            // bytes.
            if (writeIndex == 16) {
                return null;
            }
            int afterColons = pos + 2;
            // Only one '::' is allowed. A '::' at the very end stops parsing, and its zeros are
            // filled in after the loop.
            if (afterColons <= limit && text.StringMatching.startsWithAt(input, "::", pos, false)) {
                if (compressIndex != -1) {
                    return null;
                }
                // Advancing writeIndex here reserves one zero group for the '::' itself, so it
                // always stands for at least one group. For example, in 1::2 the bytes for the
                // second group stay zero.
                writeIndex += 2;
                compressIndex = writeIndex;
                if (afterColons == limit) {
                    break;
                }
                groupOffset = afterColons;
            } else {
                // Every group after the first must be preceded by a single ':'. A '.' in that
                // place switches to dotted IPv4 parsing, and anything else fails.
                if (writeIndex != 0) {
                    if (!text.StringMatching.startsWithAt(input, ":", pos, false)) {
                        if (text.StringMatching.startsWithAt(input, ".", pos, false)) {
                            // Trailing dotted IPv4 part fills the last four bytes
                            int ipv4Index;
                            // The digits before the first '.' were already read as a hex group, so
                            // the IPv4 bytes overwrite that group's two bytes. groupOffset still
                            // points at the start of those digits.
                            int ipv4Start = ipv4Index = writeIndex - 2;
                            int octetEnd;
                            for (; groupOffset < limit; groupOffset = octetEnd) {
                                // Rejects IPv4 bytes that would run past the 16-byte array.
                                if (ipv4Index == 16) {
                                    return null;
                                }
                                // Octets after the first must be preceded by '.'.
                                if (ipv4Index != ipv4Start) {
                                    if (input.charAt(groupOffset) != '.') {
                                        return null;
                                    }
                                    groupOffset++;
                                }
                                int octet = 0;
                                for (octetEnd = groupOffset; octetEnd < limit; octetEnd++) {
                                    char charAt = input.charAt(octetEnd);
                                    if (internal.Preconditions.compare(charAt, 48) < 0 || internal.Preconditions.compare(charAt, 57) > 0) {
                                        break;
                                    }
                                    // Leading zeros are rejected: a further digit after a 0 has
                                    // been read, as in 01 or 00, fails, while a lone 0 is
                                    // accepted.
                                    if (octet == 0 && groupOffset != octetEnd) {
                                        return null;
                                    }
                                    octet = octet * 10 + charAt - 48;
                                    // An octet above 255, such as 256, fails as soon as its last
                                    // digit pushes it over.
                                    if (octet > 255) {
                                        return null;
                                    }
                                }
                                // An empty octet, as in 1..2 or a trailing '.', fails.
                                if (octetEnd - groupOffset == 0) {
                                    return null;
                                }
                                address[ipv4Index] = (byte) octet;
                                ipv4Index++;
                            }
                            if (ipv4Index == writeIndex + 2) {
                                writeIndex += 2;
                                break;
                            }
                        }
                        return null;
                    }
                    pos++;
                }
                groupOffset = pos;
            }
            int group = 0;
            // Reads hex digits until parseHexDigit returns -1 for a non-hex character or the limit
            // is reached.
            for (pos = groupOffset; pos < limit; pos++) {
                int digit = netutil.NetUtil.parseHexDigit(input.charAt(pos));
                if (digit == -1) {
                    break;
                }
                group = (group << 4) + digit;
            }
            int groupLength = pos - groupOffset;
            // Each group needs 1 to 4 hex digits, so 12345 or an empty group fails.
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }
            int lowIndex = writeIndex + 1;
            // Stores the group big-endian, so abcd becomes the bytes ab and cd.
            address[writeIndex] = (byte) ((group >>> 8) & 255);
            writeIndex += 2;
            address[lowIndex] = (byte) (group & 255);
        }
        if (writeIndex != 16) {
            // Fewer than eight groups without a '::' is invalid.
            if (compressIndex == -1) {
                return null;
            }
            // Moves the bytes written after '::' to the end and zeroes the gap. For ::1,
            // compressIndex is 2 and writeIndex is 4, so bytes 2 and 3 move to bytes 14 and 15,
            // and bytes 2 to 13 become zero.
            int tailLength = writeIndex - compressIndex;
            System.arraycopy(address, compressIndex, address, 16 - tailLength, tailLength);
            Arrays.fill(address, compressIndex, (16 - writeIndex) + compressIndex, (byte) 0);
        }
        try {
            // UnknownHostException from getByAddress is rethrown unchecked through sneakyThrow.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * With ignoreCase, it compares the upper-case forms and then the lower case of those
     * upper-case forms, so characters whose upper cases differ but whose lower cases agree still
     * count as equal.
     */
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }

    /**
     * Turns an established SSLSession into a Handshake of TLS version, cipher suite, local
     * certificates and a supplier of peer certificates. A null cipher suite or protocol throws
     * IllegalStateException. The NULL cipher suites and the protocol NONE throw IOException.
     */
    public static Handshake handshake(SSLSession session) throws IOException {
        List peerCertificateList;
        Certificate[] localCertificates;
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite == null) {
            throw new IllegalStateException("cipherSuite == null");
        }
        if (internal.Preconditions.areEqual(cipherSuite, "TLS_NULL_WITH_NULL_NULL") || internal.Preconditions.areEqual(cipherSuite, "SSL_NULL_WITH_NULL_NULL")) {
            throw new IOException("cipherSuite == ".concat(cipherSuite));
        }
        CipherSuiteInfo suite = CipherSuiteInfo.Companion.forName(cipherSuite);
        String protocol = session.getProtocol();
        if (protocol == null) {
            throw new IllegalStateException("tlsVersion == null");
        }
        if (!"NONE".equals(protocol)) {
            ProtocolVersion tlsVersion = support.Helpers.tlsVersionOf(protocol);
            try {
                // An unverified peer yields an empty peer list instead of failing. Non-null
                // certificate arrays are copied with Arrays.copyOf before wrapping, so the lists
                // do not share the session's arrays.
                Certificate[] peerCertificates = session.getPeerCertificates();
                peerCertificateList = peerCertificates != null ? netutil.NetUtil.immutableListOf((Object[]) Arrays.copyOf(peerCertificates, peerCertificates.length)) : EmptyList.INSTANCE;
            } catch (SSLPeerUnverifiedException e) {
                peerCertificateList = EmptyList.INSTANCE;
            }
            return new Handshake(tlsVersion, suite, (localCertificates = session.getLocalCertificates()) != null ? netutil.NetUtil.immutableListOf((Object[]) Arrays.copyOf(localCertificates, localCertificates.length)) : EmptyList.INSTANCE, new text.ListSupplier(peerCertificateList));
        }
        throw new IOException("tlsVersion == NONE");
    }

    /**
     * Parses type/subtype followed by parameters: TYPE_SUBTYPE must match at the start, and type
     * and subtype are lowercased with Locale.US. PARAMETER is then matched repeatedly from the end
     * of the previous match until the input is used up. Text that no match can consume throws
     * IllegalArgumentException quoting the remainder.
     */
    public static MediaType parseMediaType(String input) {
        internal.Preconditions.checkNotNullParameter(input, "<this>");
        Matcher typeSubtype = MediaType.TYPE_SUBTYPE.matcher(input);
        if (typeSubtype.lookingAt()) {
            String typeGroup = typeSubtype.group(1);
            internal.Preconditions.checkNotNullValue(typeGroup, "typeSubtype.group(1)");
            Locale locale = Locale.US;
            internal.Preconditions.checkNotNullValue(locale, "US");
            String type = typeGroup.toLowerCase(locale);
            internal.Preconditions.checkNotNullValue(type, "this as java.lang.String).toLowerCase(locale)");
            String subtypeGroup = typeSubtype.group(2);
            internal.Preconditions.checkNotNullValue(subtypeGroup, "typeSubtype.group(2)");
            String subtype = subtypeGroup.toLowerCase(locale);
            internal.Preconditions.checkNotNullValue(subtype, "this as java.lang.String).toLowerCase(locale)");
            ArrayList parameterNamesAndValues = new ArrayList();
            Matcher parameter = MediaType.PARAMETER.matcher(input);
            int end = typeSubtype.end();
            while (end < input.length()) {
                parameter.region(end, input.length());
                if (parameter.lookingAt()) {
                    String name = parameter.group(1);
                    // A match whose name group is null consumes its text without adding a
                    // parameter.
                    if (name == null) {
                        end = parameter.end();
                    } else {
                        String value = parameter.group(2);
                        // When group 2 is null the value comes from group 3. A group-2 value
                        // wrapped in single quotes and longer than two characters loses its
                        // quotes, so 'utf-8' becomes utf-8, while '' is kept unchanged.
                        if (value == null) {
                            value = parameter.group(3);
                        } else if (text.StringMatching.startsWith(value, "'", false) && text.StringMatching.endsWith(value, "'", false) && value.length() > 2) {
                            value = value.substring(1, value.length() - 1);
                            internal.Preconditions.checkNotNullValue(value, "this as java.lang.String…ing(startIndex, endIndex)");
                        }
                        // Names and values alternate in one list, so the array given to MediaType
                        // holds each name at an even index and its value at the next odd index.
                        parameterNamesAndValues.add(name);
                        parameterNamesAndValues.add(value);
                        end = parameter.end();
                    }
                } else {
                    String remainder = input.substring(end);
                    internal.Preconditions.checkNotNullValue(remainder, "this as java.lang.String).substring(startIndex)");
                    throw new IllegalArgumentException(("Parameter is not formatted correctly: \"" + remainder + "\" for: \"" + input + '\"').toString());
                }
            }
            return new MediaType(input, (String[]) parameterNamesAndValues.toArray(new String[0]));
        }
        throw new IllegalArgumentException(("No subtype found for: \"" + input + '\"').toString());
    }

    /**
     * Encodes content into an okio Buffer and wraps it with its byte size. The charset is the
     * media type's charset when it has one, otherwise text.TextCharsets.DEFAULT.
     */
    public static LabelFormatter toResponseBody(String content, MediaType mediaType) {
        internal.Preconditions.checkNotNullParameter(content, "<this>");
        Charset charset = text.TextCharsets.DEFAULT;
        if (mediaType != null) {
            Charset mediaCharset = MediaType.a(mediaType);
            if (mediaCharset == null) {
                internal.Preconditions.checkNotNullParameter(mediaType + "; charset=utf-8", "<this>");
                try {
                    parseMediaType(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException ignored) {
                    // An unparsable media type is ignored.
                }
            } else {
                charset = mediaCharset;
            }
        }
        Buffer buffer = new Buffer().writeString(content, charset);
        return asResponseBody(buffer, buffer.size());
    }

    /**
     * Returns an immutable one-element list; CollectionUtils.toList uses it for single-element
     * input.
     */
    public static List singletonList(Object element) {
        List singletonList = Collections.singletonList(element);
        internal.Preconditions.checkNotNullValue(singletonList, "singletonList(element)");
        return singletonList;
    }

    /**
     * Returns false only for GET and HEAD; every other method, including unknown ones, may carry a
     * body.
     */
    public static final boolean permitsRequestBody(String method) {
        internal.Preconditions.checkNotNullParameter(method, "method");
        if (internal.Preconditions.areEqual(method, "GET") || internal.Preconditions.areEqual(method, "HEAD")) {
            return false;
        }
        return true;
    }

    /**
     * Normalizes a host: a host containing ':' is parsed as IPv6 (with or without brackets) and
     * reprinted, while any other host is IDN-converted, lowercased and checked for forbidden
     * characters. A null result means the host is invalid.
     */
    public static final String canonicalizeHost(String host) {
        InetAddress inetAddress;
        internal.Preconditions.checkNotNullParameter(host, "<this>");
        if (text.StringSearch.contains(host, ":")) {
            if (text.StringMatching.startsWith(host, "[", false) && text.StringMatching.endsWith(host, "]", false)) {
                // Parsing only the characters between the brackets strips them.
                inetAddress = decodeIpv6(1, host.length() - 1, host);
            } else {
                inetAddress = decodeIpv6(0, host.length(), host);
            }
            if (inetAddress == null) {
                return null;
            }
            byte[] address = inetAddress.getAddress();
            int index = 0;
            if (address.length == 16) {
                // Find the longest run of zero groups to compress as "::"
                int longestRunOffset = -1;
                int runStart = 0;
                int longestRunLength = 0;
                while (runStart < address.length) {
                    int runEnd = runStart;
                    // A run counts zero groups, that is, pairs of zero bytes. Only runs of two or
                    // more groups (4 bytes) qualify, and the first run wins a tie because the
                    // comparison is strict. For example, 2001:db8:0:0:1:0:0:1 prints as
                    // 2001:db8::1:0:0:1.
                    while (runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0) {
                        runEnd += 2;
                    }
                    int runLength = runEnd - runStart;
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunLength = runLength;
                        longestRunOffset = runStart;
                    }
                    // Skips past the run and the group that ended it.
                    runStart = runEnd + 2;
                }
                Buffer buffer = new Buffer();
                while (index < address.length) {
                    // One ':' is written at the run. Together with the ':' that the next group
                    // writes before itself, this forms '::'. A run reaching the end gets its
                    // second ':' directly, and a run at the start gives ::1 for 0:0:0:0:0:0:0:1.
                    if (index == longestRunOffset) {
                        buffer.writeByte(58);
                        int next = index + longestRunLength;
                        if (next == 16) {
                            buffer.writeByte(58);
                        }
                        index = next;
                    } else {
                        if (index > 0) {
                            buffer.writeByte(58);
                        }
                        byte[] emptyBytes = netutil.NetUtil.EMPTY_BYTES;
                        // Prints each group as a hex number without leading zeros, so bytes 0d and
                        // b8 print as db8.
                        buffer.writeHexadecimalUnsignedLong(((long) ((address[index] & 255) << 8)) | ((long) (address[index + 1] & 255)));
                        index += 2;
                    }
                }
                return buffer.readUtf8();
            } else if (address.length == 4) {
                return inetAddress.getHostAddress();
            } else {
                throw new AssertionError("Invalid IPv6 address: '" + host + '\'');
            }
        } else {
            try {
                // IDN.toASCII converts Unicode labels to their ASCII form and throws
                // IllegalArgumentException for invalid names, which the catch turns into null.
                String ascii = IDN.toASCII(host);
                internal.Preconditions.checkNotNullValue(ascii, "toASCII(host)");
                Locale locale = Locale.US;
                internal.Preconditions.checkNotNullValue(locale, "US");
                String lowerCase = ascii.toLowerCase(locale);
                internal.Preconditions.checkNotNullValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                if (lowerCase.length() == 0) {
                    return null;
                }
                int length = lowerCase.length();
                for (int position = 0; position < length; position++) {
                    char charAt = lowerCase.charAt(position);
                    // Rejects any character at or below 31 or at or above 127, and any character
                    // that StringSearch.indexOf finds in the delimiter string.
                    if (internal.Preconditions.compare(charAt, 31) <= 0 || internal.Preconditions.compare(charAt, 127) >= 0 || text.StringSearch.indexOf(" #%/:?@[\\]", charAt, 0, 6) != -1) {
                        return null;
                    }
                }
                return lowerCase;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * XORs every byte the cursor can reach with the repeating key, one buffer segment at a time.
     * Each pass masks data[start, end) and then seeks to the next segment, carrying keyIndex
     * across segments so the key cycles over the whole byte stream. For example, with a 4-byte key
     * and a 6-byte first segment, the second segment starts at key index 2.
     */
    public static void xorCursor(bytes.BufferCursor cursor, byte[] key) {
        internal.Preconditions.checkNotNullParameter(cursor, "cursor");
        internal.Preconditions.checkNotNullParameter(key, "key");
        int length = key.length;
        int keyIndex = 0;
        int seekResult;
        do {
            byte[] data = cursor.data;
            int start = cursor.start;
            int end = cursor.end;
            if (data != null) {
                for (int pos = start; pos < end; pos++) {
                    // keyIndex stays reduced modulo the key length, so the key must be non-empty;
                    // a zero length would make the modulo throw ArithmeticException.
                    int wrappedIndex = keyIndex % length;
                    data[pos] = (byte) (data[pos] ^ key[wrappedIndex]);
                    keyIndex = wrappedIndex + 1;
                }
            }
            long offset = cursor.offset;
            Buffer buffer = cursor.buffer;
            internal.Preconditions.checkNotNull(buffer);
            // An offset of -1 means the cursor is not yet positioned, so the walk starts at 0;
            // otherwise it seeks just past the current segment. The loop ends when seek returns
            // -1, and a cursor already at the buffer's size throws IllegalStateException.
            if (offset != buffer.size()) {
                long currentOffset = cursor.offset;
                seekResult = cursor.seek(currentOffset == -1 ? 0 : (((long) cursor.end) - ((long) cursor.start)) + currentOffset);
            } else {
                throw new IllegalStateException("no more bytes");
            }
        } while (seekResult != -1);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception escapes methods that do not declare
        // it. Callers write throw sneakyThrow(e) only to satisfy flow analysis, because the method
        // never returns.
        throw (T) thrown;
    }
}
