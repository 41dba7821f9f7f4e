/*
 * Turns raw PCM into an Ogg Opus stream through one entry point that opens an OpusCodec, writes
 * the identification and comment headers as the first two pages, then loops read, encode and page
 * until the AudioEncoder returns no more input. Each encoded packet is held back one turn, so the
 * final one can go out on a page flagged as the end of the stream. Pages owns the serial number
 * and page sequence of the single logical stream, and all instances share one static CRC table.
 * The AudioEncoder is both the PCM source and the byte sink, with onStart, onComplete and onStop
 * bracketing the work.
 */
package com.torvedor.talkbox.audio;

import com.torvedor.talkbox.audio.codecs.OpusCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import unnamed.AudioEncoder;

/**
 * Encodes 16-bit little-endian PCM read from an AudioEncoder into an Ogg Opus stream (RFC 7845)
 * written back to it: one 20 ms Opus packet per Ogg page.
 */
public class OggEncoder {
    /**
     * Length of each encoded frame in milliseconds, handed to openEncoder.
     */
    private static final int FRAME_MS = 20;
    private static final int PRE_SKIP = 312;

    /**
     * @return 0 when the stream was written, a negative value when encoding failed
     */
    public static int startEncodingWithBitrate(long sampleRate, long channels, long bitrate, AudioEncoder io) {
        OpusCodec codec = new OpusCodec();
        // a value that is not an Opus application code is taken as the bitrate
        if (!codec.openEncoder((int) sampleRate, (int) channels, (int) bitrate, FRAME_MS, 4000, false, false, true)) {
            return -1;
        }
        io.onStart();
        try {
            // Interleaved sample count for one frame across all channels; input holds two bytes
            // for each of these samples.
            int frameSamples = codec.getFrameSamples() * (int) channels;
            byte[] input = new byte[frameSamples * 2];
            short[] pcm = new short[frameSamples];
            byte[] packet = codec.newPacketBuffer();
            Pages pages = new Pages(io);

            // 19 bytes = 8 magic + 1 version + 1 channel count + 2 pre-skip + 4 input rate + 2
            // output gain + 1 mapping family, all little-endian.
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes()).put((byte) 1).put((byte) channels).putShort((short) PRE_SKIP)
                    .putInt((int) sampleRate).putShort((short) 0).put((byte) 0);
            // Flag 2 marks the first page of the stream; header pages carry granule 0.
            pages.write(head.array(), 2, 0);
            byte[] vendor = "TalkBox".getBytes();
            // 16 fixed bytes = 8 magic + 4 vendor length + 4 for the zero count of user comments.
            ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN);
            tags.put("OpusTags".getBytes()).putInt(vendor.length).put(vendor).putInt(0);
            pages.write(tags.array(), 0, 0);

            long granule = 0;
            byte[] last = null;
            while (io.read(input, input.length) > 0) {
                // Reads exactly frameSamples shorts, so the whole input array is always consumed,
                // even after a short read.
                ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                int length = codec.encodeFrame(packet, packet.length, pcm, 0, codec.getFrameSamples());
                if (length < 0) {
                    return length;
                }
                // A packet is only written once the next read has returned data, so the one still
                // held when the loop ends is the last and can be flagged.
                if (last != null) {
                    pages.write(last, 0, granule);
                }
                // granule positions count 48 kHz samples
                granule += codec.getFrameSamples() * 48000L / sampleRate;
                last = Arrays.copyOf(packet, length);
                // Clears the buffer so a partial final read leaves silence, not samples of the
                // previous frame, in its tail.
                Arrays.fill(input, (byte) 0);
            }
            if (last != null) {
                // Flag 4 marks the end of the stream.
                pages.write(last, 4, granule);
            }
            io.onComplete();
            return 0;
        } finally {
            codec.release();
            io.onStop();
        }
    }

    /**
     * Ogg pages of one logical stream.
     */
    private static class Pages {
        /**
         * Lookup table for the Ogg page checksum: CRC-32 with polynomial 0x04c11db7, shifted
         * MSB-first, starting from zero.
         */
        private static final int[] CRC = new int[256];
        private final AudioEncoder io;
        /**
         * Taken from the clock and cut to 32 bits; every page of this writer carries it.
         */
        private final int serial = (int) System.nanoTime();
        /**
         * Page sequence number, incremented once per write and starting at 0.
         */
        private int sequence;

        static {
            for (int i = 0; i < 256; i++) {
                int r = i << 24;
                for (int k = 0; k < 8; k++) {
                    r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
                }
                CRC[i] = r;
            }
        }

        Pages(AudioEncoder io) {
            this.io = io;
        }

        /**
         * Builds one complete page holding a single packet, fills in its checksum, and hands the
         * bytes to the AudioEncoder.
         */
        void write(byte[] data, int flags, long granule) {
            // Lacing: a packet of n bytes takes n / 255 segments of 255 plus a final shorter one.
            // Example: 600 bytes gives 3 segments, laced 255, 255, 90; exactly 255 bytes gives
            // 255, 0, where the 0 ends the packet.
            int segments = data.length / 255 + 1;
            ByteBuffer page = ByteBuffer.allocate(27 + segments + data.length).order(ByteOrder.LITTLE_ENDIAN);
            // Header layout: capture pattern, version 0, flags, granule, serial, sequence, a zero
            // checksum placeholder, then the segment count; this gives 27 bytes before the lacing
            // table.
            page.put("OggS".getBytes()).put((byte) 0).put((byte) flags).putLong(granule).putInt(serial)
                    .putInt(sequence++).putInt(0).put((byte) segments);
            for (int i = 1; i < segments; i++) {
                page.put((byte) 255);
            }
            page.put((byte) (data.length % 255)).put(data);
            byte[] bytes = page.array();
            // The checksum runs over the whole page while the checksum field is still zero; the &
            // 0xff undoes the sign extension of the byte.
            int crc = 0;
            for (byte b : bytes) {
                crc = (crc << 8) ^ CRC[((crc >>> 24) ^ b) & 0xff];
            }
            // Offset 22 is the checksum field, right after the 4+1+1+8+4+4 bytes before it.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
            io.write(bytes, bytes.length);
        }
    }
}
