/*
 * Makes the files and conditions the editor tests share: a solid PNG, silent MP3 frames, and a
 * minimal MP4 whose single video track holds raw RGB frames. It also starts the native core and
 * provides waitFor, which lets the main thread run while background work finishes. video builds
 * every box in memory with box, which sets each box's size after its body is written. It then
 * writes ftyp, an mdat holding all frames back to back, and moov last. The chunk offset in moov
 * points into that mdat, so the write order and the 8-byte mdat header must stay as they are.
 */
package com.rd.xpk.editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rd.xpk.editor.util.EditorUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the editor tests share: the core started as SdkManager starts it, media files made for a
 * test, and a main thread whose clock keeps up with real time while the engine's threads work.
 */
public final class XpkTestMedia {

	private XpkTestMedia() {
	}

	public static void startCore(Context context) {
		// loadLibrary does nothing for a name the same class loader has already loaded, so setUp
		// can call startCore before every test.
		System.loadLibrary("xpkCoreSdk");
		System.loadLibrary("xpkCoreSdkPlatform");
		EditorUtils.init(context, () -> "xpk");
		EnhanceVideoEditor.init(context, "xpk", "kx", context.getPackageName(), "");
	}

	/** Runs the main thread until the condition holds; fails after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Each turn advances Robolectric's main looper by 10 ms and sleeps 10 ms of real time,
			// so the looper clock keeps pace with wall time while posted tasks run. An interrupt
			// is turned into a test failure.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static File picture(File dir, String name, int width, int height, int color) throws IOException {
		// TYPE_INT_RGB has no alpha, so the colour is given as 0xRRGGBB and any top byte is
		// dropped.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, color);
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Silence: MPEG-1 layer III frames of 128 kbit/s at 44.1 kHz with empty bodies. */
	public static File mp3(File dir, String name, int seconds) throws IOException {
		// At 128 kbit/s one second is 16000 bytes. Dividing by the 417-byte frame and multiplying
		// back rounds down to whole frames, so 2 s gives 76 frames and 31692 bytes.
		byte[] data = new byte[seconds * 16000 / 417 * 417];
		for (int i = 0; i < data.length; i += 417) {
			data[i] = (byte) 0xff;
			data[i + 1] = (byte) 0xfb;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = (byte) 0x64;
		}
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] box(String type, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This is a placeholder for the size, later patched with the length of the whole box,
		// including the 8 bytes of size and type.
		out.writeInt(0);
		out.writeBytes(type);
		body.write(out);
		byte[] box = bytes.toByteArray();
		ByteBuffer.wrap(box).putInt(box.length);
		return box;
	}

	/**
	 * An MP4 whose video track holds a solid-coloured uncompressed RGB frame of frameMs for each
	 * colour, recorded turned by rotation (0 or 90) degrees.
	 */
	public static File video(File dir, String name, int width, int height, int rotation, int frameMs,
	                         int... colors) throws IOException {
		return video(dir, name, width, height, rotation, frameMs, colors.length, (frame, x, y) -> colors[frame]);
	}

	/** The colour of a point of a frame. */
	public interface Picture {
		int color(int frame, int x, int y);
	}

	/** As above, with count frames whose points have the colours that the picture gives. */
	public static File video(File dir, String name, int width, int height, int rotation, int frameMs, int count,
	                         Picture picture) throws IOException {
		// Three bytes per pixel matches the depth of 24 in the sample entry, and the duration in
		// ms is count times frameMs.
		int frameSize = width * height * 3, duration = frameMs * count;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int frame = 0; frame < count; frame++)
			for (int i = 0; i < width * height; i++) {
				// Pixels go row by row: with width 64, index 70 is x 6, y 1.
				int color = picture.color(frame, i % width, i / width);
				// write(int) keeps the low 8 bits, so these shifts emit red, green and blue in
				// that order and drop any alpha.
				frames.write(color >> 16);
				frames.write(color >> 8);
				frames.write(color);
			}
		// Rotation reaches the file only through this track-header matrix, and any value other
		// than 90 takes the unturned matrix.
		int[] matrix = rotation == 90 ? new int[] {0, 0x10000, 0, -0x10000, 0, 0, 0, 0, 0x40000000}
				: new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
		byte[] ftyp = box("ftyp", out -> out.writeBytes("isom\0\0\2\0isom"));
		byte[] stbl = box("stbl", out -> {
			out.write(box("stsd", o -> {
				o.writeInt(0);
				o.writeInt(1);
				// 86 counts the entry's bytes from this field to the last short:
				// 4+4+6+2+16+2+2+4+4+4+2+32+2+2.
				o.writeInt(86);
				o.writeBytes("raw ");
				o.write(new byte[6]);
				o.writeShort(1);
				o.write(new byte[16]);
				o.writeShort(width);
				o.writeShort(height);
				o.writeInt(0x480000);
				o.writeInt(0x480000);
				o.writeInt(0);
				o.writeShort(1);
				o.write(new byte[32]);
				o.writeShort(24);
				o.writeShort(-1);
			}));
			out.write(box("stts", o -> {
				o.writeInt(0);
				o.writeInt(1);
				o.writeInt(count);
				// The timescale is 600 units a second, so each frame lasts frameMs * 600 / 1000
				// units, for example 600 for 1000 ms. All count frames share that one delta.
				o.writeInt(frameMs * 600 / 1000);
			}));
			out.write(box("stsc", o -> {
				o.writeInt(0);
				o.writeInt(1);
				o.writeInt(1);
				// One entry puts all count samples into chunk 1.
				o.writeInt(count);
				o.writeInt(1);
			}));
			out.write(box("stsz", o -> {
				o.writeInt(0);
				// One sample size, frameSize, serves every frame, since all frames are the same
				// size.
				o.writeInt(frameSize);
				o.writeInt(count);
			}));
			out.write(box("stco", o -> {
				o.writeInt(0);
				o.writeInt(1);
				// The single chunk starts right after ftyp and the 8-byte mdat header, which is
				// the order the file is written in below.
				o.writeInt(ftyp.length + 8);
			}));
		});
		byte[] moov = box("moov", out -> {
			out.write(box("mvhd", o -> {
				o.writeInt(0);
				o.writeInt(0);
				o.writeInt(0);
				o.writeInt(600);
				// The duration is in the 600 timescale, so 3000 ms gives 1800.
				o.writeInt(duration * 600 / 1000);
				o.write(new byte[80]);
			}));
			out.write(box("trak", t -> {
				t.write(box("tkhd", o -> {
					o.writeInt(3);
					o.write(new byte[36]);
					for (int m : matrix)
						o.writeInt(m);
					o.writeInt(width << 16);
					o.writeInt(height << 16);
				}));
				t.write(box("mdia", m -> {
					m.write(box("mdhd", o -> {
						o.writeInt(0);
						o.writeInt(0);
						o.writeInt(0);
						o.writeInt(600);
						o.writeInt(duration * 600 / 1000);
						o.writeInt(0);
					}));
					m.write(box("hdlr", o -> {
						o.writeInt(0);
						o.writeInt(0);
						o.writeBytes("vide");
						o.write(new byte[13]);
					}));
					m.write(box("minf", o -> o.write(stbl)));
				}));
			}));
		});
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(ftyp);
			// The mdat size counts its own 8-byte header plus every frame byte.
			out.write(ByteBuffer.allocate(8).putInt(8 + frames.size()).put("mdat".getBytes()).array());
			frames.writeTo(out);
			out.write(moov);
		}
		return file;
	}
}
