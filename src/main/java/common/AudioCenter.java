/*
 * Records 8 kHz mono 16-bit PCM from the microphone into a list of chunks on a background thread,
 * plays byte arrays through a single shared AudioTrack, and converts chunk lists to and from files
 * and messages. Recording starts with recordSpeexAudio, which holds this instance's monitor for
 * the whole capture. stopRecord clears the flag and waits on that monitor, so the chunks are
 * complete before writeToFile or getByteData drain them. Playback and stopAudio share the class
 * lock, so a new clip first stops the one still playing. Saved files start with one byte giving
 * the first chunk's length, followed by the concatenated chunks, and getPCMData splits them back
 * into the receive list.
 */
package common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AudioCenter {
	public Thread m_recordThread;
	static AudioCenter audioCenter;
	public boolean isPlaying;
	/**
	 * Written by caller threads and read by the capture loop; volatile makes a change seen without
	 * taking the lock.
	 */
	private volatile boolean isRecord;
	public int codeData;
	public int totalData;
	public AudioRecord mAudioRecord;
	private final String subTAG = "AudioCenter";
	private Vector<byte[]> m_receiveBuffer = new Vector<byte[]>();//接收的音频数据
	private Vector<byte[]> m_recordBuffer = new Vector<byte[]>();//麦克风录入的语音数据
	private final int ENCODING_PCM = AudioFormat.ENCODING_PCM_16BIT;//音频位数
	public static AudioCenter getAudioCenter() {
		if (audioCenter == null) {
			audioCenter = new AudioCenter();
		}
		return audioCenter;
	}

	public void putData(byte[] data) {
		m_receiveBuffer.add(data);
	}

	public void clearBuffer() {
		m_receiveBuffer.clear();
	}

	/**
	 * Returns at once. Because the new thread keeps the instance monitor until it has released the
	 * recorder, a second call or stopRecord blocks until the previous capture has fully ended.
	 */
	public void recordSpeexAudio() {
		isRecord = false;//标志位,当前不应该是在录音状态
		synchronized (this) {//等之前的录音线程结束后再置位,之后的stopRecord不会被录音线程覆盖
			isRecord = true;
		}
		m_recordThread = new Thread(new Runnable() {
			public void run() {
					synchronized(AudioCenter.this)
					{
					try 
						{
							stopAudio();//如果当前正在播放声音,那么停止
							m_recordBuffer.clear();//清空一遍数据
							android.os.Process
									.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);//修改线程的优先级
							Thread.sleep(100);//休眠一小会儿
						}catch (InterruptedException e) {
								e.printStackTrace();
						}
						// Sizes buf to the device minimum, but each read asks for at most 320
						// bytes, which is 160 samples or 20 ms at 8000 samples per second.
						int bufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_MONO, ENCODING_PCM);//获取设备支持的最小缓冲区大小
						try {
							mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,AudioFormat.CHANNEL_IN_MONO, ENCODING_PCM, bufferSize);//开始采集声音
							mAudioRecord.startRecording();
							byte[] buf = new byte[bufferSize];//真正保存数据的对象
							while (isRecord) {
								int length = mAudioRecord.read(buf, 0, 320);//每次最多读取320字节
								// Each read is copied into a fresh array of exactly the length
								// returned, so a chunk can be shorter than 320 bytes and buf can
								// be reused.
								if (length > 0) {
									byte[] buffer = new byte[length];
									System.arraycopy(buf, 0, buffer, 0, length);
									m_recordBuffer.addElement(buffer);
								}
							}
							// The recorder is released only after the loop has ended because the
							// flag was cleared; anything recorded so far stays in m_recordBuffer.
							if ((mAudioRecord != null) && (!isRecord)) {
								mAudioRecord.stop();
								mAudioRecord.release();
								mAudioRecord = null;
							}
						} catch (Exception e) {
								// If construction or startRecording throws, the recorder is
								// released and the capture ends with whatever chunks were already
								// stored.
								if (mAudioRecord != null) {
									mAudioRecord.release();
									mAudioRecord = null;
								}
						}
					}
				}
			}, "record Thread");
		m_recordThread.start();
	}

	byte[] playData;

	/**
	 * Plays the whole clip once in a background thread. isPlaying is set before that thread has
	 * built the track, and only stopPlay and closeAll clear it.
	 */
	public void playSpeexAudio(final byte[] data) {
		playData = data;
		new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				synchronized (AudioCenter.class) {//录音线程占着AudioCenter.this,播放和stopAudio用类锁依次进行
					stopAudio();
					// In static mode the buffer equals the clip length, so all of data is written
					// before play starts.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, data.length,
							AudioTrack.MODE_STATIC);
					audioTrack.write(data, 0, data.length);
					audioTrack.play();
				}
			}
		}).start();

		isPlaying = true;
	}

	public void stopPlay() {
		isPlaying = false;
		stopAudio();
	}

	/**
	 * Once the empty synchronized block is entered, the capture thread has left its loop and added
	 * its last chunk.
	 */
	public void stopRecord() {
		isRecord = false;
		synchronized (this) {//等录音线程存完最后一段数据
		}
	}

	/**
	 * Unlike stopRecord, this does not wait for the capture thread to finish.
	 */
	public void closeAll() {
		isPlaying = false;
		isRecord = false;
		stopAudio();
	}

	private File pcmFile;
	DataOutputStream dataOutputStreamInstance;

	// 将录音数据写入文件,返回写入的数据长度
	public int writeToFile(String fileName) {
		// create play file
		pcmFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/mofun/fengshen/res/Audio/" + fileName);
		// Deleting and recreating the file means each call replaces the previous recording instead
		// of appending.
		if (pcmFile.exists()) {
			pcmFile.delete();
		}
		try {
			pcmFile.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create file: "
					+ pcmFile.toString());
		}

		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(pcmFile));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Cannot Open File", e);
		}

		dataOutputStreamInstance = new DataOutputStream(bufferedOutputStream);
		// The header holds the first chunk's length, or 0 when nothing was recorded.
		byte[] byteBuffer = m_recordBuffer.isEmpty() ? new byte[0] : m_recordBuffer.elementAt(0);
		try {
			dataOutputStreamInstance.writeByte(byteBuffer.length);//开头一个字节是第一段数据的长度
		} catch (IOException e) {
			e.printStackTrace();
		}
		// sum counts only chunk bytes that were written without an IOException. The header byte is
		// not included.
		int sum = 0;
		for (int i = 0; i < m_recordBuffer.size(); i++) {
			byteBuffer = m_recordBuffer.elementAt(i);
			try {
				dataOutputStreamInstance.write(byteBuffer);
				sum += byteBuffer.length;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The recording is drained even if some writes failed, so a second call would write only a
		// header.
		m_recordBuffer.clear();
		try {
			dataOutputStreamInstance.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sum;
	}

	/**
	 * Two passes: the first adds up the chunk sizes, the second copies the chunks. The break stops
	 * the copy if a chunk added by the capture thread between the passes would not fit.
	 */
	public byte[] getByteData() {
		int size = 0;
		for (int i = 0; i < m_recordBuffer.size(); i++) {
			size += m_recordBuffer.elementAt(i).length;
		}

		byte[] arr = new byte[size];
		int pos = 0;
		for (int i = 0; i < m_recordBuffer.size(); i++) {
			byte[] data = m_recordBuffer.elementAt(i);
			if (data.length + pos > arr.length) {
				break;
			} else {
				System.arraycopy(data, 0, arr, pos, data.length);
				pos += data.length;
			}
		}
		m_recordBuffer.clear();
		return arr;
	}
	
	/**
	 * Writes data as is, without the length header. try-with-resources closes the stream even when
	 * the write fails.
	 */
	public void writeToFile(byte[] data,String fileName) {
		// create play file
		File pcmFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/mofun/fengshen/res/Audio/" + fileName);
		if (pcmFile.exists()) {
			pcmFile.delete();
		}
		try {
			pcmFile.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create file: "
					+ pcmFile.toString());
		}

		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(pcmFile));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Cannot Open File", e);
		}

		try (DataOutputStream dataOutputStreamInstance = new DataOutputStream(bufferedOutputStream)) {
			dataOutputStreamInstance.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the whole file with one read call and uses the header length as the size of every
	 * chunk. The last chunk is zero-padded: a header of 4 with 10 bytes after it gives chunks of
	 * 4, 4 and 2+2 zeros.
	 */
	public void getPCMData(String fileName) {
		Vector<byte[]> chunks = new Vector<byte[]>();
		File pcmFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/mofun/fengshen/res/Audio/" + fileName);
		if (pcmFile != null) {
			InputStream inputstream = null;
			try {
				inputstream = new FileInputStream(pcmFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			byte[] fileData = null;

			if (inputstream != null) {
				fileData = new byte[(int) pcmFile.length()];
				try {
					inputstream.read(fileData);
				} catch (IOException e) {
					e.printStackTrace();
					try {
						inputstream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return;
				}
			}
			int chunkLength = fileData[0] & 0xff;
			int pos = 1;
			while (chunkLength > 0 && pos < fileData.length) {
				byte[] chunk = new byte[chunkLength];
				System.arraycopy(fileData, pos, chunk, 0, Math.min(chunkLength, fileData.length - pos));
				pos += chunkLength;
				chunks.add(chunk);
			}

			try {
				inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Replaces the receive list outright, so anything added earlier by putData is dropped.
			m_receiveBuffer = chunks;
		}
	}

	
	/**
	 * total_len counts the header byte, since pos starts at 1. With total_len 8 and a header of 4,
	 * the first chunk reads 4 bytes and the second reads 3 and keeps one zero.
	 */
	public void getPCMData(PlatformMessage data) 
	{
		Vector<byte[]> chunks = new Vector<byte[]>();
		{
			int total_len = data.getInt();
			int chunkLength = data.getByte() & 0xff;
			int pos = 1;
			while(chunkLength > 0 && pos < total_len)
			{
				byte[] chunk = new byte[chunkLength];
				for (int i = 0; i < chunkLength && pos + i < total_len; i++)
				{
					chunk[i] = data.getByte();
				}
				pos += chunkLength;
				chunks.add(chunk);
			}

			m_receiveBuffer = chunks;
		}
	}
	
	/**
	 * Only created, stopped or released under the AudioCenter.class lock.
	 */
	AudioTrack audioTrack;

	/**
	 * The capture thread also calls this, so starting a recording cuts off any clip being played.
	 * Exceptions from stop or release are printed, not thrown.
	 */
	public void stopAudio() {
		synchronized (AudioCenter.class) {
			try {
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
