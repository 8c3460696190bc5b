// 替身：录音库的 com.iflytek.util.IflyRecorder（用 android.media.AudioRecord 在自己的线程上录 PCM 并交给监听器）
package com.iflytek.util;

import android.media.AudioRecord;

public class IflyRecorder {

	private static IflyRecorder instance;

	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int audioSource;

	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean running;

	public static synchronized IflyRecorder getInstance() {
		if (instance == null) {
			instance = new IflyRecorder();
		}
		return instance;
	}

	/** 录音参数：采样率、声道配置、编码格式（AudioFormat 常量）、音源（MediaRecorder.AudioSource 常量） */
	public synchronized void initRecoder(int sampleRate, int channelConfig, int audioFormat, int audioSource) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.audioSource = audioSource;
	}

	/** 开始录音；录音机无法启动时抛出异常 */
	public synchronized void startRecoder(final IflyRecorderListener listener) {
		stopRecorder();
		final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		if (bufferSize <= 0) {
			throw new IllegalStateException("录音参数不可用");
		}
		final AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			throw new IllegalStateException("录音机初始化失败");
		}
		record.startRecording();
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			record.release();
			throw new IllegalStateException("录音机无法启动");
		}
		audioRecord = record;
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (running) {
					int length = record.read(buffer, 0, buffer.length);
					if (length < 0) {
						break;
					}
					if (length > 0 && running) {
						listener.OnReceiveBytes(buffer, length);
					}
				}
			}
		}, "IflyRecorder");
		thread.start();
	}

	/** 停止录音；返回后监听器不再收到数据 */
	public synchronized void stopRecorder() {
		if (audioRecord == null) {
			return;
		}
		running = false;
		audioRecord.stop();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.release();
		audioRecord = null;
		thread = null;
	}
}
