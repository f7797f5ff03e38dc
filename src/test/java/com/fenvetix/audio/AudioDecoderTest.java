package com.fenvetix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import com.fenvetix.audio.result.DecodeResult;

/** Decoding a recorded card reply that follows an echo of the command, as the worker hands it over. */
public class AudioDecoderTest {

    @Test
    public void decodesCardReplyAfterCommandEcho() {
        // The fields read by the parsers below are: header 0x36, field A 37, a 10-byte KSN, and
        // then, each as a length byte followed by that many bytes, card number, expiry, service
        // code (length 0), track 1, track 2 and track 3.
        byte[] reply = {0x36, 37, 19, 0,
                10, (byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5, 6, 7,
                4, '6', '2', '2', '8',
                4, '2', '6', '1', '2',
                0,
                2, (byte) 0xAB, 0x01,
                3, (byte) 0xFF, (byte) 0xFF, 0x00,
                1, 0x5A};
        // The command's own echo, framed with the command sync, must not be taken for the reply.
        double[] echo = CommandEncoder.modulate(CommandEncoder.SYNC_COMMAND, new byte[] {'S', 1});
        double[] card = CommandEncoder.modulate(CommandEncoder.SYNC_REPLY, reply);
        short[] pcm = new short[40000];
        // A fixed seed keeps the noise the same on every run.
        Random noise = new Random(1);
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (noise.nextGaussian() * 300);
        }
        mix(pcm, echo, 1303, 6000);
        mix(pcm, card, 5017, 12000);

        char[] binary = AudioDecoder.decodeAudio(pcm);
        // The decoder gives one char per byte of the reply.
        assertEquals(reply.length, binary.length);
        assertEquals("36", AudioDecoder.parseCardHeader(binary));
        assertEquals("CBC30001020304050607", AudioDecoder.parseKsn(binary));
        assertEquals("6228", AudioDecoder.parseCardNumber(binary));
        assertEquals("2612", AudioDecoder.parseExpirationDate(binary));
        // assertSame requires the parser to return the "" literal itself, not an equal empty
        // string.
        assertSame("", AudioDecoder.parseServiceCode(binary));
        assertEquals("AB01", AudioDecoder.parseTrack1Data(binary));
        assertEquals("FFFF00", AudioDecoder.parseTrack2Data(binary));
        assertEquals("5A", AudioDecoder.parseTrack3Data(binary));
        assertEquals(37, AudioDecoder.parseCardFieldA(binary));

        // Half of the card burst is kept, so the checksum cannot match.
        short[] cut = Arrays.copyOf(pcm, 5017 + card.length / 2);
        assertEquals(DecodeResult.DECODE_CRC_ERROR, AudioDecoder.parseDecodeResult(AudioDecoder.decodeAudio(cut)));
        short[] fail = new short[4000];
        mix(fail, CommandEncoder.modulate(CommandEncoder.SYNC_REPLY, new byte[] {'f'}), 500, 12000);
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, AudioDecoder.parseDecodeResult(AudioDecoder.decodeAudio(fail)));
    }

    /**
     * The burst must fit in pcm from at onward. The sums wrap around instead of clipping.
     */
    private static void mix(short[] pcm, double[] burst, int at, double scale) {
        for (int i = 0; i < burst.length; i++) {
            pcm[at + i] += (short) (burst[i] * scale);
        }
    }
}
