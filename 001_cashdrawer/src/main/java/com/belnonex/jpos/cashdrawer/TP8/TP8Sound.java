/*
 * Plays a repeating sine tone through the Java Sound API until a latch is counted down.
 * ContinuousBeep builds one tone with GenerateWaveData and starts a worker thread. That thread
 * plays the tone, sleeps beepDelay ms and repeats while the latch is non-zero, and Beep opens and
 * closes a fresh output line for each tone.
 */
package com.belnonex.jpos.cashdrawer.TP8;

import com.belnonex.jpos.cashdrawer.FujLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class TP8Sound {
    private static final float SAMPLE_RATE = 8000f;
    private static final int SAMPLE_SIZE = 8;
    private static final int CHANNEL = 1;
    /**
     * 8 kHz, 8-bit signed, mono, little-endian PCM, so each byte in the buffer is one sample.
     */
    private static final AudioFormat audioFormat = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE, CHANNEL, true, false);
    /**
     * Scratch output of GenerateWaveData, read by ContinuousBeep under the class lock.
     */
    private static byte[] waveBuffer;

    private static boolean GenerateWaveData(int frequency, int duration) {
        if(frequency == 0 || duration == 0) {
            FujLogger.LogInfo("beepFrequency or beepDuration is 0. No beep sound!");
            return false;
        }

        // duration is in ms; for example, 200 ms gives 8000 * 200 / 1000 = 1600 samples. The int
        // cast applies only to SAMPLE_RATE.
        int bufferSize = (int) SAMPLE_RATE * duration / 1000;
        waveBuffer = new byte[bufferSize];
        for (int i=0; i<bufferSize; i++) {
            // One cycle spans SAMPLE_RATE / frequency samples, scaled to plus or minus 127; for
            // example, 1000 Hz gives 8 samples per cycle.
            double angle = i / (SAMPLE_RATE / frequency) * 2.0 * Math.PI;
            waveBuffer[i] = (byte) (Math.sin(angle) * 127.0);
        }
        return true;
    }

    public static void Beep(byte[] waveBuffer) throws LineUnavailableException {
        SourceDataLine sourceDataLine = AudioSystem.getSourceDataLine(audioFormat);
        sourceDataLine.open(audioFormat);
        sourceDataLine.start();
        sourceDataLine.write(waveBuffer, 0, waveBuffer.length);

        // drain blocks until the tone has played, so each Beep call lasts about the tone's
        // duration.
        sourceDataLine.drain();
        sourceDataLine.stop();
        sourceDataLine.close();
    }
    public static synchronized void ContinuousBeep(final int beepFrequency, final int beepDuration, final int beepDelay, final CountDownLatch stopSig) {
        if (!GenerateWaveData(beepFrequency,beepDuration)) return;
        // Each session keeps its own tone, so a later session does not change an earlier one's.
        final byte[] sessionWave = waveBuffer;

        ExecutorService beepThread = Executors.newSingleThreadExecutor();
        beepThread.execute(new Runnable() {
            @Override
            public void run() {
                // The latch is checked only between tones, so a stop takes effect after the
                // current tone and delay finish.
                while(stopSig.getCount() != 0){
                    try {
                        Beep(sessionWave);
                        Thread.sleep(beepDelay);
                    } catch (InterruptedException e) {
                        FujLogger.LogInfo("Beep thread interrupted.");
                        break;
                    } catch (LineUnavailableException e) {
                        FujLogger.LogInfo(e.getMessage());
                        break;
                    }
                }
            }
        });
        // The worker ends once the beep loop returns.
        beepThread.shutdown();
    }

}
