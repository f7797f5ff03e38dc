package com.fenvetix.audio;

/** A fenvetix reader's reply as the microphone records it: the line format of {@link CommandEncoder}, 16-bit at 44100 Hz. */
public final class ReaderReply {

    /** The reply frame carrying data, after 0.1 s of silence. */
    public static short[] of(byte[] data) {
        double[] signal = CommandEncoder.modulate(CommandEncoder.SYNC_REPLY, data);
        // 4410 samples is 0.1 s at 44100 Hz; Java leaves them zero.
        short[] pcm = new short[4410 + signal.length];
        for (int i = 0; i < signal.length; i++) {
            pcm[4410 + i] = (short) (signal[i] * 12000);
        }
        return pcm;
    }
}
