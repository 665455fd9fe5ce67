/*
 * Records 8 kHz 16-bit PCM from the microphone and encodes it to an AMR file on two threads.
 * RecordThread reads 320-byte frames, reports a volume for each and queues a copy for
 * EncodeThread, which feeds AMREncoder. The lock keeps a read from overlapping a release. After
 * stop() the reader posts an empty frame; the encoder drains the queue, closes the encoder, then
 * deletes the file or reports its size.
 */
package sh.lilith.lilithchat.lib.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.jni.AMREncoder;
import sh.lilith.lilithchat.lib.log.Logger;

/**
 * 录音和编码类，使用AMR编码，格式为320byte / 20ms
 */
public class VoiceRecorder2 {

    private static final int RECORDER_SAMPLE_RATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_DEFAULT;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 20 ms at 8000 samples per second is 160 samples, or 320 bytes, the read buffer size in
     * RecordThread.
     */
    private static final int AMRCODEC_AMR16_FRAME_DUR = 20;

    private volatile AudioRecord audioRecord;
    private RecordListener listener;
    private EncodeThread encodeThread;
    private String outputPath;
    private boolean recording;
    private boolean lowBitrate;
    private boolean deleteOnFinish;
    private final Lock lock;

    public VoiceRecorder2(RecordListener listener) {
        this.listener = listener;
        lock = new ReentrantLock();
    }

    /**
     * Returns false without starting a thread when the microphone cannot be opened; the new thread
     * sets the recording flag.
     */
    public boolean start3(boolean lowBitrate, String path) {
        this.lowBitrate = lowBitrate;
        this.outputPath = path;
        if (!initAudioRecord()) {
            return false;
        }
        new RecordThread().start();
        return true;
    }

    /**
     * The reader's next locked check sees a null record and leaves its loop; delete decides
     * whether the file is removed after encoding.
     */
    public void stop(boolean delete) {
        this.deleteOnFinish = delete;
        recording = false;
        releaseAudioRecord();
    }

    /**
     * Returns false when the constructor rejects its arguments or the record is not initialised;
     * the finally block releases and nulls an uninitialised record.
     */
    private boolean initAudioRecord() {
        if (audioRecord != null) {
            releaseAudioRecord();
        }
        lock.lock();
        try {
            int recordBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLE_RATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, recordBufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            audioRecord.startRecording();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Logger.d("release, AudioRecord initialization failed.");
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception e) {
            } finally {
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * Held under the lock so a release never lands in the middle of a read on RecordThread.
     */
    private void releaseAudioRecord() {
        lock.lock();
        try {
            if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
            }
            audioRecord = null;
        } finally {
            lock.unlock();
        }
    }

    // ====== RecordThread
    class RecordThread extends Thread {

        public RecordThread() {
            setName("VoiceRecorder");
        }

        @Override
        public void run() {
            recording = true;
            encodeThread = new EncodeThread();
            encodeThread.start();
            byte[] readBuffer = new byte[AMRCODEC_AMR16_FRAME_DUR * 16];
            int readSize = 0;
            boolean readOk;
            Logger.info(">>>> start recording....");
            while (recording) {
                lock.lock();
                try {
                    if (audioRecord == null) {
                        break;
                    }
                    // A read can return fewer bytes than requested. readSize grows across reads
                    // until a full 320-byte frame is collected. A negative error code ends the loop.
                    int read = audioRecord.read(readBuffer, readSize, readBuffer.length - readSize);
                    if (read < 0) {
                        break;
                    }
                    readSize += read;
                } finally {
                    lock.unlock();
                }

                // Read errors end the loop above, so readSize is not negative here.
                switch (readSize) {
                    case AudioRecord.ERROR_INVALID_OPERATION:
                        recording = false;
                        break;
                    default:
                        // Only a full frame is queued, for example after reads of 200 and 120
                        // bytes. The clone matters because readBuffer is reused while the encoder
                        // may still hold the frame.
                        readOk = readSize == readBuffer.length;
                        if (readOk) {
                            encodeThread.enqueue(readBuffer.clone());
                            readSize = 0;
                            if (listener != null) {
                                int volume = computeVolume(readBuffer, readBuffer.length);
                                listener.onRecordVolumeChange(volume);
                            }
                        }
                }
            }

            // The empty array wakes an encoder blocked in take(); it is not encoded, and with the
            // flag false and the queue empty the encoder loop ends. Releasing here covers a loop
            // ended by a read error.
            recording = false;
            encodeThread.enqueue(new byte[0]);
            releaseAudioRecord();
        }

        /**
         * Reads little-endian samples, folds negatives to a magnitude, averages over the byte
         * count, takes decibels and scales 80 to 100. Every sample 1000 in 320 bytes: sum 160000,
         * average 500, 20*log10(500) ≈ 54, result 67. Silence gives -Infinity, which Math.round
         * turns into Long.MIN_VALUE and the int cast into 0.
         */
        public int computeVolume(byte[] data, int length) {
            double sum = 0;
            double ave;
            double sqarsum = 0;
            int re;
            for (int i = 0; i < length; i += 2) {
                int v1 = data[i] & 0xFF;
                int v2 = data[i + 1] & 0xFF;
                int temp = v1 + (v2 << 8);// 小端
                if (temp >= 0x8000) {
                    temp = 0xffff - temp;
                }
                sum += Math.abs(temp);
            }
            if (length > 0) {
                ave = sum / length;
                sqarsum = 20 * Math.log10(ave);
            }
            re = (int) Math.round(sqarsum);
            return (int) ((re / 80f) * 100);
        }
    }

    // ======= EncodeThread
    class EncodeThread extends Thread {

        private BlockingQueue<byte[]> queue;

        public EncodeThread() {
            setName("AMREncode");
            queue = new LinkedBlockingDeque<byte[]>();
        }

        public void enqueue(byte[] data) {
            queue.add(data);
        }

        @Override
        public void run() {
            Logger.info(">>>> start encoding....");
            try {
                int format = lowBitrate ? AMREncoder.Mode.MR102.ordinal() : AMREncoder.Mode.MR515.ordinal();
                AMREncoder.initEncoder(format, outputPath);

                // Keeps running after stop until the queue is empty; an interrupt leaves data null
                // and the loop checks again.
                while (recording || queue.size() > 0) {
                    byte[] data = null;
                    try {
                        data = queue.take();
                    } catch (InterruptedException ignored) {
                    }
                    if (data != null && data.length > 0) {
                        AMREncoder.encode(data, data.length);
                    }
                }

            } catch (Exception e) {
            } finally {
                // Exceptions above are swallowed, so this still destroys the encoder when encoding
                // fails.
                Logger.info(">>>> stop encoding...");
                AMREncoder.destroyEncoder();
            }

            // The listener gets the size in bytes on this encoder thread.
            if (deleteOnFinish) {
                new File(outputPath).delete();
            } else if (listener != null) {
                listener.onEncodeComplete(new File(outputPath).length());
            }
        }
    }

    // ====== RecordListener
    public interface RecordListener {

        /**
         * Called on the recording thread once per full frame with the computeVolume result.
         */
        void onRecordVolumeChange(int volume);

        void onEncodeComplete(long fileSize);

    }
}
