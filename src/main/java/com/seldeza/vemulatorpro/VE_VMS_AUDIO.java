/*
 * Produces a square wave for the timer-driven buzzer and streams it through an 8-bit mono
 * AudioTrack at 32768 samples per second. The setters store the timer's reload byte, compare byte
 * and an enable flag. generateSignal, also started through run, stops and flushes the track, fills
 * one frame of sampleRate / VMU.FPS bytes from those values, and starts playback again. init
 * releases the old track and rebuilds the track, the buffer and the register state.
 */
package com.seldeza.vemulatorpro;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class VE_VMS_AUDIO implements Runnable {
    private static int sampleRate = 32768;
    private static int minBuffSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_8BIT);
    private static volatile AudioTrack audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, minBuffSize, AudioTrack.MODE_STREAM);
    private static volatile byte[] signal = new byte[sampleRate/VMU.FPS];

    private static volatile int T1LR_reg = 0, T1LC_reg = 128;
    private static int T1LR_old = -1, T1LC_old = -1;
    private static volatile boolean IsEnabled = false;

    static void init() {
        sampleRate = 32768;
        minBuffSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_8BIT);
        audio.release();
        audio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, minBuffSize, AudioTrack.MODE_STREAM);
        signal = new byte[sampleRate/VMU.FPS];
        T1LR_reg = 0 ; T1LC_reg = 128; IsEnabled = false; T1LR_old = -1; T1LC_old = -1;
    }

    static void generateSignal() {
        if (!IsEnabled){
            audio.stop(); audio.flush();
            return;
        }

        audio.stop();
        audio.flush();

        //period length in samples and the part of it that is low
        int period = (int)(sampleRate / VE_VMS_CPU.frequency * (256.0 - T1LR_reg));
        // The low fraction is (compare - reload) / (256 - reload): reload 0 and compare 128 give
        // half the period, and abs keeps the result positive.
        double lowSamples = Math.abs((T1LC_reg - T1LR_reg)/((double)(256 - T1LR_reg))*period);

        if (!VMU.useT1ELD) lowSamples = period/2.0;

        for (int i = 0;  i < sampleRate/VMU.FPS; i++)
        {
            signal[i] = -1;
            // Byte -1 is 0xFF, the top of unsigned 8-bit PCM, and 0 is the bottom; a period of 0
            // skips the modulo and leaves the whole buffer high.
            if (period != 0 && (i % period) < lowSamples) signal[i] = 0;
        }

        audio.write(signal,0, signal.length);
        audio.play();

        T1LR_old = T1LR_reg;
        T1LC_old = T1LC_reg;
    }

    static void play() {
        if (audio != null) { audio.play(); }
    }

    private void stop() {
        if (audio != null) { audio.pause(); audio.flush(); }
    }

    private void loop(){
        if (audio != null && signal != null) { audio.write(signal,0, signal.length); }
    }

    static synchronized void setT1(int aData) {
        T1LR_reg = aData & 0xff;
    }

    static void setT1C(int aData) {
        T1LC_reg = aData & 0xff;
    }

    static void setEnabled(boolean enable){
        IsEnabled = enable;
    }

    @Override
    public void run() {
        generateSignal();
    }
}
