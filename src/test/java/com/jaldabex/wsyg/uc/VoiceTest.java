/*
 * Checks voice recording and playback through AudioCenter, with Robolectric's AudioRecord and
 * AudioTrack shadows standing in for the microphone and speaker. The engine sends command -601
 * with an operation byte: 1 starts recording and 0 stops it, sending the recording as command 602,
 * while 2 plays a block it carries. Voice files are kept under the Audio folder on the SD card.
 * Their first byte is read by the assertions as the chunk length used when the file is read back
 * into the play buffer of chunks.
 */
package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import common.AudioCenter;
import common.PlatformMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The engine's voice messages and the voice files. */
public class VoiceTest extends GameHarness {
	/**
	 * Counted from the recording thread and read from the test thread, so it is atomic.
	 */
	private final AtomicInteger reads = new AtomicInteger();
	/**
	 * Bytes handed per read; a test lowers it before recording starts.
	 */
	private int readSize = 320;

	/** The microphone hands up to 320 bytes of 7 every 20 ms, as a device records 8 kHz 16-bit. */
	@Before
	public void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Paces reads like a real device; an interrupt ends the read with 0 bytes.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				// Never more than asked for, so a 320-byte request at readSize 320 gets 320.
				int read = Math.min(size, readSize);
				Arrays.fill(data, offset, offset + read, (byte) 7);
				reads.incrementAndGet();
				return read;
			}
		});
	}

	/**
	 * Voice command -601 followed by the operation byte.
	 */
	private static PlatformMessage voice(int operation) {
		PlatformMessage message = command(-601);
		message.setByte((byte) operation);
		return message;
	}

	/** Waits for a few reads of the microphone, stops recording and waits for the recorder to end. */
	private void recordAWhile(Callable<?> stop) throws Exception {
		// Waits for at least three reads, then stops and waits up to five seconds for the
		// recording thread.
		waitFor(() -> reads.get() >= 3);
		stop.call();
		AudioCenter.getAudioCenter().m_recordThread.join(5000);
	}

	private static byte[] playBuffer() {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// The play buffer is a private list of chunks, joined here into one array.
		for (byte[] chunk : ReflectionHelpers.<List<byte[]>>getField(AudioCenter.getAudioCenter(), "m_receiveBuffer")) {
			joined.write(chunk, 0, chunk.length);
		}
		return joined.toByteArray();
	}

	@Test
	public void engineRecordsStopsToGetCommand602AndPlaysAVoiceBlock() throws Exception {
		launchAndStart();
		engineSends(voice(1));
		recordAWhile(() -> {
			engineSends(voice(0));
			return null;
		});
		PlatformMessage recorded = receivedOnce(602);
		int length = recorded.getInt();
		// Three reads of 320 bytes give at least 960 bytes, all of value 7.
		assertTrue(length >= 3 * 320);
		byte[] expected = new byte[length];
		Arrays.fill(expected, (byte) 7);
		assertArrayEquals(expected, recorded.getBytes(length));

		// A stop right after the start records nothing, so no second 602 is sent.
		engineSends(voice(1));
		engineSends(voice(0));
		AudioCenter.getAudioCenter().m_recordThread.join(5000);
		assertFalse("a stop right after the start ends it", AudioCenter.getAudioCenter().m_recordThread.isAlive());
		assertEquals("nothing recorded, nothing sent", 1, received(602).size());

		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		PlatformMessage play = voice(2);
		// The play block's length, 4, is followed by its bytes.
		play.setInt(4);
		play.setData(new byte[] { 1, 2, 3, 4 }, 4);
		engineSends(play);
		waitFor(() -> !played.isEmpty());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, played.get(0));
		assertTrue(AudioCenter.getAudioCenter().isPlaying);
	}

	@Test
	public void recordedVoiceIsWrittenToAFileAndReadBackIntoThePlayBuffer() throws Exception {
		File audio = new File(Environment.getExternalStorageDirectory(), "mofun/fengshen/res/Audio");
		audio.mkdirs();
		AudioCenter center = AudioCenter.getAudioCenter();
		// Writing before any recording writes 0 bytes.
		assertEquals("nothing recorded", 0, center.writeToFile("voice.pcm"));
		// 200 bytes per read, so the first chunk's length fits in the file's one leading byte.
		readSize = 200;
		center.recordSpeexAudio();
		recordAWhile(() -> {
			center.stopRecord();
			return null;
		});

		int count = center.writeToFile("voice.pcm");
		byte[] file = Files.readAllBytes(new File(audio, "voice.pcm").toPath());
		// The file holds the written bytes plus the one leading length byte.
		assertEquals(count + 1, file.length);
		assertEquals("the first chunk's length", 200, file[0] & 0xff);
		assertEquals(0, center.getByteData().length);

		center.getPCMData("voice.pcm");
		// Reading back puts everything after the length byte into the play buffer.
		assertArrayEquals(Arrays.copyOfRange(file, 1, file.length), playBuffer());
	}

	@Test
	public void voiceBytesGoToAFileAndMessagesFillThePlayBuffer() throws Exception {
		AudioCenter center = AudioCenter.getAudioCenter();
		File audio = new File(Environment.getExternalStorageDirectory(), "mofun/fengshen/res/Audio");
		audio.mkdirs();
		// First byte 2 is the chunk length, so the bytes 9, 8, 7 become chunks {9,8} and {7,0},
		// the last padded with zero.
		center.writeToFile(new byte[] { 2, 9, 8, 7 }, "block.pcm");
		assertArrayEquals(new byte[] { 2, 9, 8, 7 }, Files.readAllBytes(new File(audio, "block.pcm").toPath()));
		center.getPCMData("block.pcm");
		assertArrayEquals("the last chunk is padded", new byte[] { 9, 8, 7, 0 }, playBuffer());

		PlatformMessage message = new PlatformMessage();
		// Total 6 and chunk length 3 over five data bytes give {1,2,3} and {4,5,0}, six bytes in
		// all.
		message.setInt(6);
		message.setByte((byte) 3);
		message.setData(new byte[] { 1, 2, 3, 4, 5 }, 5);
		message.rcv();
		center.getPCMData(message);
		assertArrayEquals("the last chunk is cut at the total", new byte[] { 1, 2, 3, 4, 5, 0 }, playBuffer());

		// putData adds a third chunk; clearBuffer empties the list.
		center.putData(new byte[] { 6 });
		assertEquals(3, ReflectionHelpers.<List<byte[]>>getField(center, "m_receiveBuffer").size());
		center.clearBuffer();
		assertEquals(0, playBuffer().length);
	}
}
