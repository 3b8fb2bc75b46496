/*
 * Wraps a list of Opus packets into an Ogg Opus byte stream: an OpusHead page flagged as beginning
 * of stream, an OpusTags page, then data pages with the last flagged as end of stream. mux()
 * groups packets into pages and sets granule positions, page() lays out one page's header, lacing
 * table and payload, and crc() fills each page's checksum. The audio is treated as mono 16 kHz
 * with 320 samples per packet, while granule positions use 48 kHz.
 */
package ai.welratec.typeless2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

final class OggOpus {
    public static byte[] mux(List<byte[]> packets, int preskip, int duration) {
        // The packets must cover duration plus preskip at 320 samples each. For example, 50
        // packets allow duration + preskip of at most 16000.
        if (packets.isEmpty() || duration <= 0 || preskip < 0 || preskip > 1280 || packets.size() * 320L < (long) duration + preskip) {
            throw new IllegalArgumentException("invalid Opus duration");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // OpusHead holds version 1, one channel, the pre-skip scaled ×3 to 48 kHz, an input rate
        // of 16000, zero output gain and mapping family 0.
        byte[] head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1)
                .putShort((short) (preskip * 3)).putInt(16000).putShort((short) 0).put((byte) 0).array();
        byte[] vendor = "TingKey libopus".getBytes(StandardCharsets.US_ASCII);
        byte[] tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length)
                .put(vendor).putInt(0).array();
        // Type 2 marks the beginning of the stream, and the header and tags pages take sequence
        // numbers 0 and 1.
        byte[] headPage = page(Collections.singletonList(head), 2, 0, 0);
        out.write(headPage, 0, headPage.length);
        byte[] tagsPage = page(Collections.singletonList(tags), 0, 0, 1);
        out.write(tagsPage, 0, tagsPage.length);
        int sequence = 2, index = 0;
        while (index < packets.size()) {
            int end = index, bytes = 0;
            // A page takes at most 50 packets and 255 lacing values. A 600-byte packet needs
            // 600/255 + 1 = 3 values.
            while (end < packets.size() && end < index + 50 && bytes + packets.get(end).length / 255 + 1 <= 255) {
                bytes += packets.get(end).length / 255 + 1;
                end++;
            }
            if (end == index) throw new IllegalArgumentException("packet exceeds page");
            boolean last = end == packets.size();
            long granulePacket = last ? packets.size() : end;
            // Granule positions are counted at 48 kHz
            long granulePosition = granulePacket * 960L;
            // The last page's granule comes from the exact duration rather than the packet count.
            // For example, duration 16000 with preskip 0 gives 48000.
            if (last) granulePosition = 3L * ((long) duration + preskip);
            byte[] dataPage = page(packets.subList(index, end), last ? 4 : 0, granulePosition, sequence++);
            out.write(dataPage, 0, dataPage.length);
            index = end;
        }
        return out.toByteArray();
    }

    public static byte[] page(List<byte[]> packets, int type, long granule, int sequence) {
        int payload = 0, segments = 0;
        for (byte[] packet : packets) {
            // 1275 bytes is the largest Opus packet, and empty packets cannot be laced here.
            if (packet.length == 0 || packet.length > 1275) throw new IllegalArgumentException("invalid packet");
            segments += packet.length / 255 + 1;
            payload += packet.length;
        }
        if (segments > 255) throw new IllegalArgumentException("page overflow");
        ByteBuffer page = ByteBuffer.allocate(27 + segments + payload).order(ByteOrder.LITTLE_ENDIAN);
        // Header: capture pattern, version, type, granule, stream serial, sequence, checksum placeholder, segment count
        page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) type)
                .putLong(granule).putInt(0x544B4F50).putInt(sequence).putInt(0).put((byte) segments);
        for (byte[] packet : packets) {
            int remaining = packet.length;
            // For example, a 510-byte packet is laced as 255, 255, 0; the trailing 0 marks where
            // the packet ends.
            while (remaining >= 255) {
                page.put((byte) 255);
                remaining -= 255;
            }
            page.put((byte) remaining);
        }
        for (byte[] packet : packets) page.put(packet);
        // The checksum field at offset 22 is still zero when the CRC is computed, as Ogg requires.
        page.putInt(22, crc(page.array()));
        return page.array();
    }

    /**
     * Computes the Ogg page checksum: CRC-32 processed MSB-first with polynomial 0x04c11db7,
     * starting from zero and with no final XOR.
     */
    public static int crc(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            crc ^= (value & 255) << 24;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80000000) != 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
        }
        return crc;
    }
}
