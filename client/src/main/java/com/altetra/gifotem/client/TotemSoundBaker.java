package com.altetra.gifotem.client;

import biniu.ogg.Packet;
import biniu.ogg.Page;
import biniu.ogg.StreamState;
import biniu.vorbis.Block;
import biniu.vorbis.Comment;
import biniu.vorbis.DspState;
import biniu.vorbis.Info;
import biniu.vorbis.VorbisEnc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Takes a user-picked {@code .mp3}, converts it to OGG/Vorbis (JLayer decoder,
 * biniu Vorbis encoder) and replaces the {@code item.totem.use} sound with it
 * via the generated resource pack.
 *
 * Layout inside the generated pack:
 *   assets/minecraft/sounds.json  ->  { "item.totem.use": { "replace": true, "sounds": [ "gifotem:totem_use_custom" ] } }
 *   assets/gifotem/sounds/totem_use_custom.ogg
 */
public final class TotemSoundBaker {
	private static final String SOUND_EVENT = "item.totem.use";
	private static final String SOUND_NAMESPACE = "gifotem";
	private static final String SOUND_PATH = "totem_use_custom";

	// Vorbis VBR quality used for the baked sound.
	private static final float BAKE_QUALITY = 0.1f;

	private TotemSoundBaker() {}

	public static void bake(Path resourcePacksDir, File sourceMp3) throws IOException {
		Path packDir = resourcePacksDir.resolve(TotemTextureBaker.packFolderName());
		Path oggPath = packDir.resolve("assets/" + SOUND_NAMESPACE + "/sounds/" + SOUND_PATH + ".ogg");
		Files.createDirectories(oggPath.getParent());

		// Both streams are closed by the end of this block, so buffered output is flushed before
		// the size check below.
		try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(sourceMp3.toPath()));
			 OutputStream out = new BufferedOutputStream(Files.newOutputStream(oggPath))) {
			encodeMp3ToOgg(fileIn, out);
		} catch (BitstreamException | DecoderException e) {
			// Bad/missing frames in the source file. Clean up the partial output so
			// we don't register an invalid sound.
			Files.deleteIfExists(oggPath);
			// Decoder errors are rethrown as IOException, so callers only handle one exception
			// type. The partial .ogg is already gone.
			throw new IOException("Не удалось прочитать этот .mp3: " + e.getMessage(), e);
		} catch (IOException e) {
			Files.deleteIfExists(oggPath);
			throw e;
		}
		if (Files.size(oggPath) == 0) {
			// Conversion finished but produced no bytes; don't register an empty sound.
			Files.deleteIfExists(oggPath);
			throw new IOException("Конвертация дала пустой файл — возможно, mp3 повреждён");
		}

		// Make sure the pack root has its pack.mcmeta.
		TotemTextureBaker.ensurePackMetadata(resourcePacksDir);

		// With the .ogg freshly written, (re)generate our sounds.json override.
		Path soundsJson = packDir.resolve("assets/minecraft/sounds.json");
		Files.createDirectories(soundsJson.getParent());
		// sounds.json is written only after a non-empty .ogg exists, so this call never leaves the
		// override pointing at a missing sound. Any previous file is overwritten.
		Files.writeString(soundsJson, buildSoundsJson(), StandardCharsets.UTF_8);
	}

	/**
	 * Removes the generated sounds.json override and the baked .ogg.
	 */
	public static void clear(Path resourcePacksDir) throws IOException {
		Path packDir = resourcePacksDir.resolve(TotemTextureBaker.packFolderName());
		Files.deleteIfExists(packDir.resolve("assets/minecraft/sounds.json"));
		Files.deleteIfExists(packDir.resolve("assets/" + SOUND_NAMESPACE + "/sounds/" + SOUND_PATH + ".ogg"));
	}

	/**
	 * Decodes the mp3 frame-by-frame ({@code javazoom}'s {@link Bitstream}/
	 * {@link Decoder}) and encodes the decoded 16-bit PCM into an OGG/Vorbis
	 * stream via biniu's encoder. Frames are decoded and submitted to the encoder
	 * one at a time, so the whole file is never held in memory. The first frame
	 * is decoded before the encoder is initialised to learn the output sample
	 * rate and channel count.
	 */
	private static void encodeMp3ToOgg(InputStream mp3In, OutputStream out)
		throws IOException, BitstreamException, DecoderException {
		Bitstream bitstream = new Bitstream(mp3In);
		Decoder decoder = new Decoder();

		// Decode the first frame up front - it both primes `decoder` with the true
		// output format and is then fed to the encoder below as its first buffer.
		Header firstHeader = bitstream.readFrame();
		// A null header here means the stream ended before any frame, which includes an empty
		// file.
		if (firstHeader == null) {
			// No readable MP3 frame in the file.
			bitstream.close();
			throw new IOException("В файле нет ни одного MP3-кадра — это не похоже на валидный .mp3");
		}
		SampleBuffer firstBuffer = (SampleBuffer) decoder.decodeFrame(firstHeader, bitstream);
		int sampleRate = decoder.getOutputFrequency();
		int channels = decoder.getOutputChannels();
		// closeFrame must follow each decoded frame before the next readFrame.
		bitstream.closeFrame();
		// initVBR below needs a positive rate and channel count, so a bad format is rejected
		// before the encoder is built.
		if (sampleRate <= 0 || channels <= 0) {
			// Decoded, but reports no rate/channels.
			bitstream.close();
			throw new IOException("MP3 декодировался с нулевой частотой/каналами");
		}

		StreamState streamState = new StreamState();
		Page page = new Page();
		Packet packet = new Packet();
		Info vorbisInfo = new Info();
		Comment comment = new Comment();
		DspState dspState = new DspState();
		Block block = new Block(dspState);

		vorbisInfo.init();
		int initRc = new VorbisEnc().initVBR(vorbisInfo, channels, sampleRate, BAKE_QUALITY);
		if (initRc != 0) {
			bitstream.close();
			throw new IOException("Не удалось инициализировать Vorbis-энкодер ("
				+ channels + "ch/" + sampleRate + "Hz, код " + initRc + ")");
		}
		comment.init();
		comment.addTag("ENCODER", "Custom Totem");

		dspState.analysisInit(vorbisInfo);
		block.blockInit(dspState);

		// Stream identifier: any value works here since there's only this one
		// logical stream in each .ogg file.
		streamState.init(new Random().nextInt());

		Packet headerIdent = new Packet();
		Packet headerComm = new Packet();
		Packet headerCode = new Packet();
		int headerRc = dspState.analysisHeaderOut(comment, headerIdent, headerComm, headerCode);
		if (headerRc != 0) {
			bitstream.close();
			throw new IOException("Не удалось создать OGG-заголовки (код " + headerRc + ")");
		}
		// The three header packets go in the order analysisHeaderOut returned them:
		// identification, comment, then codebooks.
		streamState.packetIn(headerIdent);
		streamState.packetIn(headerComm);
		streamState.packetIn(headerCode);

		// Flush the Vorbis header packets into their own pages before any audio
		// data follows.
		while (streamState.flush(page)) {
			out.write(page.header_base, page.header, page.header_len);
			out.write(page.body_base, page.body, page.body_len);
		}

		// Feed the already-decoded first frame, then every remaining frame in
		// order, draining pages as we go.
		feedPcm(dspState, block, streamState, page, packet, out, firstBuffer, channels);
		Header header;
		while ((header = bitstream.readFrame()) != null) {
			SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			feedPcm(dspState, block, streamState, page, packet, out, buffer, channels);
			bitstream.closeFrame();
		}

		// Signal end-of-stream and flush any remaining blocks/pages.
		dspState.analysisWrote(0);
		drain(dspState, block, streamState, page, packet, out, true);
		bitstream.close();

		streamState.clear();
		block.clear();
		dspState.clear();
		comment.clear();
		vorbisInfo.clear();
	}

	/**
	 * Submits one already-decoded chunk of interleaved 16-bit PCM to the encoder
	 * and drains any complete Vorbis blocks/pages produced so far.
	 */
	private static void feedPcm(DspState dspState, Block block, StreamState streamState,
		Page page, Packet packet, OutputStream out, SampleBuffer samples, int channels) throws IOException {
		short[] buf = samples.getBuffer();
		int len = samples.getBufferLength();

		// The PCM is interleaved, so a stereo buffer of 2304 shorts holds 1152 frames. A trailing
		// partial frame is dropped.
		int frames = len / channels;
		// An empty frame returns before analysisBuffer, so no zero-length write reaches the
		// encoder.
		if (frames <= 0) return;
		float[][] analysis = dspState.analysisBuffer(frames);

		// Writes start at pcm_current, the encoder buffer's fill point, so earlier unprocessed
		// samples are kept.
		int start = dspState.pcm_current;
		for (int i = 0; i < frames; i++) {
			for (int c = 0; c < channels; c++) {
				// Dividing by 32768 maps -32768..32767 to -1.0..about 0.99997.
				analysis[c][start + i] = buf[i * channels + c] / 32768f;
			}
		}
		dspState.analysisWrote(frames);
		drain(dspState, block, streamState, page, packet, out, false);
	}

	private static void drain(DspState dspState, Block block, StreamState streamState,
		Page page, Packet packet, OutputStream out, boolean eof) throws IOException {
		while (block.analysisBlockOut()) {
			block.analysis(null);
			block.bitrateAddBlock();
			while (dspState.bitrateFlushPacket(packet)) {
				streamState.packetIn(packet);
				// At end of stream, flush also forces out partly filled pages that pageOut would
				// hold back.
				while (streamState.pageOut(page) || (eof && streamState.flush(page))) {
					out.write(page.header_base, page.header, page.header_len);
					out.write(page.body_base, page.body, page.body_len);
					// Nothing may follow the end-of-stream page.
					if (page.eos()) return;
				}
			}
		}
		// This catches pages still buffered when no further blocks were produced.
		if (eof) {
			while (streamState.flush(page)) {
				out.write(page.header_base, page.header, page.header_len);
				out.write(page.body_base, page.body, page.body_len);
			}
		}
	}

	private static String buildSoundsJson() {
		// Hand-written tiny JSON for the sounds.json override.
		return "{\n"
			+ "  \"" + SOUND_EVENT + "\": {\n"
			+ "    \"replace\": true,\n"
			+ "    \"sounds\": [\n"
			+ "      \"" + SOUND_NAMESPACE + ":" + SOUND_PATH + "\"\n"
			+ "    ]\n"
			+ "  }\n"
			+ "}\n";
	}
}
