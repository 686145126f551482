/*
 * Captures audio from an Android AudioRecord and hands it to the AudioInput base through readData,
 * optionally as a playback capture instead of a microphone. startCapture must run first. It builds
 * the record, attaches the requested platform effects to the record's audio session, applies any
 * preferred device and microphone direction, registers the recording and routing callbacks and
 * then starts recording. The effects, the record and the callback are kept in fields so release
 * can free them, and subclasses replace record creation and reading through the protected hooks.
 */
package app.camera;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AudioSource extends AudioInput {
    /**
     * Requested effects by type UUID, copied from the constructor's map; a true value asks for
     * that effect to be enabled when capture starts.
     */
    private final Map effectEnabled = new HashMap();
    private final Map effectNames = new HashMap();
    /**
     * Platform effect descriptors whose type is among the requested ones; createEffect only builds
     * effects found here.
     */
    private final Map availableEffects = new HashMap();
    /**
     * Effects actually created on the record's session, kept so release can free each one.
     */
    private final Map activeEffects = new HashMap();

    protected final int audioSource;
    private final AudioDeviceInfo preferredDevice;
    protected final AudioPlaybackCaptureConfiguration captureConfig;

    private final AudioManager audioManager;
    private final int microphoneDirection;

    protected AudioRecord micRecord;
    private AudioManager.AudioRecordingCallback recordingCallback;

    AudioSource(StreamBuffer streamBuffer, int audioSource, AudioDeviceInfo deviceInfo, AudioPlaybackCaptureConfiguration captureConfiguration, Encoder encoder, float gain, Map effectMap, int microphoneDirection, CameraConfig.StateCallback stateCallback, CameraConfig.Reporter reporter, AudioManager audioManager) {
        super(streamBuffer, encoder, stateCallback, reporter);
        this.audioSource = audioSource;
        this.captureConfig = captureConfiguration;
        this.gain = gain;
        this.effectEnabled.putAll(effectMap);
        effectNames.put(AudioEffect.EFFECT_TYPE_AEC, "Acoustic Echo Canceler");
        effectNames.put(AudioEffect.EFFECT_TYPE_AGC, "Automatic Gain Control");
        effectNames.put(AudioEffect.EFFECT_TYPE_NS, "Noise Suppressor");
        preferredDevice = deviceInfo;
        this.microphoneDirection = microphoneDirection;
        this.audioManager = audioManager;
    }

    /**
     * Filters the device's effect list down to the requested types before any effect is created,
     * then enables those marked true. A requested type the device lacks is only logged as not
     * available.
     */
    private void setupEffects() {
        Set effectTypes = effectEnabled.keySet();
        for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
            if (effectTypes.contains(descriptor.type)) {
                availableEffects.put(descriptor.type, descriptor);
            }
        }

        for (UUID effectUuid : (Set<UUID>) effectTypes) {
            boolean shouldEnable = (Boolean) effectEnabled.get(effectUuid);
            if (shouldEnable) {
                enableEffect(effectUuid);
            }
        }
    }

    /**
     * Creates the effect on the current record's session and turns it on only if it was off. The
     * log shows the state before and after, so a platform that refuses to enable it is visible
     * there.
     */
    private void enableEffect(UUID effectType) {
        AudioEffect effect = createEffect(effectType);
        String effectName = (String) effectNames.get(effectType);
        if (effect != null) {
            log(effectName + " available");
            boolean wasEnabled = effect.getEnabled();
            boolean shouldEnable = true;
            if (!wasEnabled) {
                effect.setEnabled(true);
            }
            log(effectName + ": was " + (wasEnabled ? "enabled" : "disabled") +
                    ", enable: " + shouldEnable + ", is now: " + (effect.getEnabled() ? "enabled" : "disabled"));
            activeEffects.put(effectType, effect);
        } else {
            log(effectName + " not available");
        }
    }

    private void registerRoutingListener() {
        AudioSource.this.micRecord.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) (audioRouting) -> {
            onRoutingChanged(audioRouting);
        }, null);
    }

    private void onRoutingChanged(AudioRouting router) {

    }

    /**
     * Needs micRecord to exist, since the session id is read first. Returns null for types the
     * device does not offer, for types other than echo cancelling, gain control and noise
     * suppression, or when the platform's create call itself returns null.
     */
    private AudioEffect createEffect(UUID effectType) {
        int audioSessionId = micRecord.getAudioSessionId();
        if (!availableEffects.containsKey(effectType)) {
            return null;
        }
        if (AudioEffect.EFFECT_TYPE_AEC.equals(effectType)) {
            return AcousticEchoCanceler.create(audioSessionId);
        } else if (AudioEffect.EFFECT_TYPE_AGC.equals(effectType)) {
            return AutomaticGainControl.create(audioSessionId);
        } else if (AudioEffect.EFFECT_TYPE_NS.equals(effectType)) {
            return NoiseSuppressor.create(audioSessionId);
        }
        return null;
    }

    private void registerRecordingCallback() {
        recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                // Callbacks can still arrive after release has cleared micRecord, so they are
                // ignored then.
                if (AudioSource.this.micRecord == null) {
                    return;
                }
                for (AudioRecordingConfiguration config : configs) {
                    if (config.getClientAudioSessionId() == AudioSource.this.micRecord.getAudioSessionId()) {
                        break;
                    }
                }
            }
        };
        // With a null handler the platform delivers callbacks on the main looper; release
        // unregisters this callback.
        audioManager.registerAudioRecordingCallback(recordingCallback, null);
    }

    /**
     * Returns false before initRecord has created a record or after release; otherwise returns the
     * platform's own answer.
     */
    boolean applyPreferredDevice(AudioDeviceInfo deviceInfo) {
        if (micRecord != null) {
            return micRecord.setPreferredDevice(deviceInfo);
        }
        return false;
    }

    boolean applyMicrophoneDirection(int direction) {
        // setPreferredMicrophoneDirection exists only from API 29, so older devices report false.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        if (micRecord != null) {
            return micRecord.setPreferredMicrophoneDirection(direction);
        }
        return false;
    }

    protected void startRecording() {
        micRecord.startRecording();
    }

    /**
     * Effects and device preferences need the record that initRecord creates, and all of them are
     * applied before recording begins; a failed initialization throws before anything else is set
     * up.
     */
    void startCapture(int sampleRate, int channelConfig, int audioFormat, int minBufferSize) throws Exception {
        initRecord(sampleRate, channelConfig, audioFormat, minBufferSize);
        setupEffects();
        if (preferredDevice != null) {
            applyPreferredDevice(preferredDevice);
        }
        if (microphoneDirection != -1) {
            applyMicrophoneDirection(microphoneDirection);
        }
        registerRecordingCallback();
        registerRoutingListener();
        startRecording();
    }

    @Override
    protected int readData(byte[] buffer) {
        // Returns the AudioRecord result, which is the byte count read or a negative platform
        // error code.
        return micRecord.read(buffer, 0, buffer.length);
    }

    @Override
    protected void release() {
        // Effects are released first and the map is cleared, and each reference is nulled
        // afterwards, so a second release call frees nothing twice.
        for (Object effect : activeEffects.values()) {
            ((AudioEffect) effect).release();
        }
        activeEffects.clear();
        if (micRecord != null) {
            micRecord.release();
            micRecord = null;
        }
        if (audioManager != null && recordingCallback != null) {
            audioManager.unregisterAudioRecordingCallback(recordingCallback);
            recordingCallback = null;
        }
        super.release();
    }

    protected AudioRecord createAudioRecord(int audioSource, int sampleRate, int channelConfig, int audioFormat, int minBufferSize, AudioPlaybackCaptureConfiguration config) {
        // Before API 29 the legacy constructor is used with four times the minimum buffer, so 3840
        // becomes 15360 bytes. The capture configuration is ignored there, so the record always
        // reads from audioSource.
        if (Build.VERSION.SDK_INT < 29) {
            int bufferSize = minBufferSize * 4;
            return new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        }

        AudioRecord.Builder builder = new AudioRecord.Builder();
        // A playback capture configuration replaces the source entirely, and the buffer here is
        // exactly the minimum size.
        if (config != null) {
            builder.setAudioPlaybackCaptureConfig(config);
        } else {
            builder.setAudioSource(audioSource);
        }
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .setEncoding(audioFormat)
                .build();
        builder.setAudioFormat(format);
        builder.setBufferSizeInBytes(minBufferSize);
        return builder.build();
    }

    protected void initRecord(int sampleRate, int channelConfig, int audioFormat, int minBufferSize) throws Exception {
        micRecord = createAudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize, captureConfig);
        // 1 is AudioRecord.STATE_INITIALIZED. The field is assigned before the check, so release
        // can still free a record that failed.
        if (micRecord.getState() != 1) {
            throw new Exception();
        }
    }
}
