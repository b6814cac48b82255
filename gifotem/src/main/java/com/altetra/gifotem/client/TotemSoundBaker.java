/*
 * Turns a user-chosen MP3 into an Ogg Vorbis file inside the resource pack folder, then writes a
 * sounds.json that makes the totem-use sound event play that file. bake opens the streams and
 * calls encodeMp3ToOgg. That method decodes the first frame to learn the rate and channel count,
 * writes the three Vorbis header packets, and then hands decoded PCM to feedPcm, which calls drain
 * to turn finished blocks into Ogg pages. Encoding stops after five seconds of audio, and on a
 * failure the partial .ogg is deleted. The pack folder name and metadata come from
 * TotemTextureBaker.
 */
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

public final class TotemSoundBaker {
    private static final String SOUND_EVENT = "item.totem.use";
    private static final String SOUND_NAMESPACE = "gifotem";
    private static final String SOUND_PATH = "totem_use_custom";
    /**
     * This is passed to initVBR as the Vorbis VBR quality, where 0.10 sits near the low end of the
     * scale, so the files come out small.
     */
    private static final float VORBIS_QUALITY = 0.10F;
    private static final double MAX_DURATION_SECONDS = 5.0D; // 5 секунд максимум

    private TotemSoundBaker() {
    }

    public static void bake(Path resourcePacksDir, File source) throws IOException {
        Path packRoot = resourcePacksDir.resolve(TotemTextureBaker.packFolderName());
        Path oggFile = packRoot.resolve("assets/gifotem/sounds/totem_use_custom.ogg");
        Files.createDirectories(oggFile.getParent());

        // Try-with-resources closes and flushes both streams before any catch block runs, so the
        // deletes and the size check below see the whole file as it was written.
        try (InputStream mp3In = new BufferedInputStream(Files.newInputStream(source.toPath()));
             OutputStream oggOut = new BufferedOutputStream(Files.newOutputStream(oggFile))) {
            encodeMp3ToOgg(mp3In, oggOut);
        } catch (BitstreamException | DecoderException cause) {
            // Битый файл → сносим частично записанный .ogg, чтоб в паке не оставалось мусора.
            Files.deleteIfExists(oggFile);
            throw new IOException("Не удалось прочитать этот .mp3: " + cause.getMessage(), cause);
        } catch (IOException cause) {
            Files.deleteIfExists(oggFile);
            throw cause;
        }

        // Пустой .ogg без ошибки проверяем явно, чтоб не выдавать такой файл за успех.
        if (Files.size(oggFile) == 0L) {
            Files.deleteIfExists(oggFile);
            throw new IOException("Конвертация дала пустой файл — возможно, mp3 повреждён");
        }

        // sounds.json is only written after the .ogg has passed every check, and writeString
        // replaces any earlier copy.
        TotemTextureBaker.ensurePackMetadata(resourcePacksDir);
        Path soundsJson = packRoot.resolve("assets/minecraft/sounds.json");
        Files.createDirectories(soundsJson.getParent());
        Files.writeString(soundsJson, buildSoundsJson(), StandardCharsets.UTF_8);
    }

    /**
     * Missing files are not an error here; the pack root and its metadata stay in place.
     */
    public static void clear(Path resourcePacksDir) throws IOException {
        Path packRoot = resourcePacksDir.resolve(TotemTextureBaker.packFolderName());
        Files.deleteIfExists(packRoot.resolve("assets/minecraft/sounds.json"));
        Files.deleteIfExists(packRoot.resolve("assets/gifotem/sounds/totem_use_custom.ogg"));
    }

    private static void encodeMp3ToOgg(InputStream mp3In, OutputStream oggOut) throws IOException, BitstreamException, DecoderException {
        Bitstream bitstream = new Bitstream(mp3In);
        Decoder decoder = new Decoder();

        // Каналы и частоту Vorbis-энкодера берём из первого декодированного кадра самого mp3.
        Header firstFrame = bitstream.readFrame();
        if (firstFrame == null) {
            bitstream.close();
            throw new IOException("В файле нет ни одного MP3-кадра — это не похоже на валидный .mp3");
        }
        // These samples are kept and only fed to the encoder after the headers, because the
        // encoder cannot be set up until this frame has given the rate and channel count.
        SampleBuffer firstBuffer = (SampleBuffer) decoder.decodeFrame(firstFrame, bitstream);
        int sampleRate = decoder.getOutputFrequency();
        int channels = decoder.getOutputChannels();
        // closeFrame has to follow each decoded frame before the next readFrame call.
        bitstream.closeFrame();
        // A rate of zero would leave the duration limit and the encoder setup with no meaning, so
        // it is refused here.
        if (sampleRate <= 0 || channels <= 0) {
            bitstream.close();
            throw new IOException("MP3 декодировался с нулевой частотой/каналами");
        }

        StreamState streamState = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info vorbisInfo = new Info();
        Comment vorbisComment = new Comment();
        DspState dspState = new DspState();
        Block vorbisBlock = new Block(dspState);

        vorbisInfo.init();
        VorbisEnc initializer = new VorbisEnc();
        // A nonzero status means the encoder has no mode for this channel and rate pair.
        int initStatus = initializer.initVBR(vorbisInfo, channels, sampleRate, VORBIS_QUALITY);
        if (initStatus != 0) {
            bitstream.close();
            throw new IOException("Не удалось инициализировать Vorbis-энкодер (" + channels + "ch/" + sampleRate + "Hz, код " + initStatus + ")");
        }

        vorbisComment.init();
        vorbisComment.addTag("ENCODER", "Custom Totem");
        dspState.analysisInit(vorbisInfo);
        vorbisBlock.blockInit(dspState);
        // The random value becomes the serial number of the Ogg logical stream.
        streamState.init(new Random().nextInt());

        Packet header = new Packet();
        Packet headerCode = new Packet();
        Packet headerComm = new Packet();
        // The call takes the comment packet before the setup packet. The stream order below must
        // still be identification, comment, setup.
        int errorCode = dspState.analysisHeaderOut(vorbisComment, header, headerComm, headerCode);
        if (errorCode != 0) {
            bitstream.close();
            throw new IOException("Не удалось создать OGG-заголовки (код " + errorCode + ")");
        }

        streamState.packetIn(header);
        streamState.packetIn(headerComm);
        streamState.packetIn(headerCode);

        // flush, unlike pageOut, forces out even a partly filled page, so every header packet is
        // written before the first audio page starts.
        while (streamState.flush(page)) {
            oggOut.write(page.header_base, page.header, page.header_len);
            oggOut.write(page.body_base, page.body, page.body_len);
        }

        // Уже прочитанный первый кадр подаётся обычным путём feedPcm (с тем же лимитом
        // дорожки, что и остальные) — а не пишется напрямую.
        long totalSamplesLimit = Math.max(1, Math.round(MAX_DURATION_SECONDS * sampleRate));
        // A one-element array acts as a counter that feedPcm can change and the caller can then
        // read.
        long[] totalSamples = {0L};
        // If the first frame alone already reaches the limit, no further frames are read.
        if (feedPcm(dspState, vorbisBlock, streamState, page, packet, oggOut, firstBuffer, channels, totalSamples, totalSamplesLimit)) {
            Header nextFrame;
            while ((nextFrame = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(nextFrame, bitstream);
                boolean roomLeft = feedPcm(dspState, vorbisBlock, streamState, page, packet, oggOut, buffer, channels, totalSamples, totalSamplesLimit);
                bitstream.closeFrame();
                if (!roomLeft) {
                    break;
                }
            }
        }

        // Writing zero samples tells the analysis stage that input has ended, so it can emit its
        // last blocks and mark the end of the stream.
        dspState.analysisWrote(0);
        drain(dspState, vorbisBlock, streamState, page, packet, oggOut, true);

        bitstream.close();
        streamState.clear();
        vorbisBlock.clear();
        dspState.clear();
        vorbisComment.clear();
        vorbisInfo.clear();
    }

    /**
     * Returns true while more samples are still allowed. The MP3 buffer holds interleaved 16-bit
     * values, so a stereo buffer of 2304 shorts gives 1152 frames.
     */
    private static boolean feedPcm(DspState dspState, Block vorbisBlock, StreamState streamState, Page page, Packet packet,
                                   OutputStream oggOut, SampleBuffer buffer, int channels, long[] totalSamples, long totalSamplesLimit) throws IOException {
        if (totalSamples[0] >= totalSamplesLimit) {
            return false;
        }
        short[] pcm = buffer.getBuffer();
        int sampleCount = buffer.getBufferLength() / channels;
        // An empty buffer adds nothing, and the caller just goes on reading.
        if (sampleCount <= 0) {
            return true;
        }
        // На последнем буфере режем хвост, чтоб в сумме не выйти за лимит.
        long remaining = totalSamplesLimit - totalSamples[0];
        if (sampleCount > remaining) {
            sampleCount = (int) remaining;
        }
        // The returned arrays are indexed per channel, and new data goes after pcm_current, which
        // is why the writes below are offset by base.
        float[][] analysis = dspState.analysisBuffer(sampleCount);
        int base = dspState.pcm_current;
        for (int sample = 0; sample < sampleCount; sample++) {
            for (int channel = 0; channel < channels; channel++) {
                // Dividing by 32768 maps the short range -32768..32767 onto the float range -1.0
                // up to just below 1.0.
                analysis[channel][base + sample] = pcm[sample * channels + channel] / 32768.0F;
            }
        }
        dspState.analysisWrote(sampleCount);
        // With eos false, only full pages are written, so pages stay as large as possible.
        drain(dspState, vorbisBlock, streamState, page, packet, oggOut, false);
        totalSamples[0] += sampleCount;
        return totalSamples[0] < totalSamplesLimit;
    }

    /**
     * Moves data through three stages: analysed blocks become packets, and packets become pages.
     * With eos true, a partial page is forced out as well, and the method returns once the page
     * marked end-of-stream is written, since nothing may follow it.
     */
    private static void drain(DspState dspState, Block vorbisBlock, StreamState streamState, Page page, Packet packet, OutputStream oggOut, boolean eos) throws IOException {
        while (vorbisBlock.analysisBlockOut()) {
            vorbisBlock.analysis(null);
            vorbisBlock.bitrateAddBlock();
            while (dspState.bitrateFlushPacket(packet)) {
                streamState.packetIn(packet);
                while (streamState.pageOut(page) || (eos && streamState.flush(page))) {
                    oggOut.write(page.header_base, page.header, page.header_len);
                    oggOut.write(page.body_base, page.body, page.body_len);
                    if (page.eos()) {
                        return;
                    }
                }
            }
        }
        // This writes any packets still queued when the loop ran out of blocks before a page
        // carrying the end-of-stream mark came out.
        if (eos) {
            while (streamState.flush(page)) {
                oggOut.write(page.header_base, page.header, page.header_len);
                oggOut.write(page.body_base, page.body, page.body_len);
            }
        }
    }

    /**
     * "replace": true drops the built-in sounds for the event, and gifotem:totem_use_custom
     * resolves to assets/gifotem/sounds/totem_use_custom.ogg, the file that bake writes.
     */
    private static String buildSoundsJson() {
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
