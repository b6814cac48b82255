/*
 * Turns a static image or GIF into a resource-pack folder that replaces the totem item's texture
 * and model. bake reads frames, with GIF frames composited onto a shared canvas. It merges
 * consecutive identical frames and caps the count at MAX_FRAMES. It then scales all frames by one
 * common factor, centers each on a square tile, and stacks the tiles top to bottom in one PNG.
 * Next it writes or deletes the animation mcmeta, writes the model from the config-derived hand
 * transform, and refreshes pack.mcmeta and pack.png. updateModel rewrites only the model,
 * deletePack removes the folder, and every call works under resourcePacksDir/PACK_FOLDER_NAME with
 * no state kept between calls.
 */
package com.altetra.gifotem.client;

import com.altetra.gifotem.Gifotem;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Bakes a source image (static or animated GIF) into a vanilla-style animated item texture.
 *
 * <p>Input: one or more frames; GIF frames use their own delay, static images and GIF frames
 * without a delay use {@link GifotemConfig#fallbackFrameTimeTicks}.</p>
 * <p>Output written inside the generated resource pack:</p>
 * <ul>
 *   <li>{@code assets/minecraft/textures/item/totem_of_undying.png} - frames stacked vertically;</li>
 *   <li>{@code ....png.mcmeta} - Mojang animation metadata with {@code interpolate: false} (crisp frames);</li>
 *   <li>{@code assets/minecraft/models/item/totem_of_undying.json} - flat {@code item/generated} quad
 *       with a first-person view transform that hand-holds the image like an item.</li>
 * </ul>
 */
public final class TotemTextureBaker {

    /**
     * Shared by bake, ensurePackMetadata, updateModel and deletePack, so a folder written under a
     * different name would no longer be rewritten or deleted by them.
     */
    private static final String PACK_FOLDER_NAME = "Gifotem_Totem";
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root instead of
     * relative to this class's package.
     */
    private static final String PACK_ICON_RESOURCE = "/assets/gifotem/icon.png";

    /** Largest width/height of a single baked frame; bigger frames are downscaled. */
    private static final int MAX_SIZE = 512;
    /** Maximum number of animation frames the resource pack will store. */
    private static final int MAX_FRAMES = 400;

    /** Base hand-pose angles for rendering a 2D gif as a flat, readable icon. */
    private static final double BASE_HAND_ROT_X = 0.0;
    /**
     * These are added to the config offsets in computeHandTransform, so all-zero offsets give the
     * rotation [0, -90, 25].
     */
    private static final double BASE_HAND_ROT_Y = -90.0;
    private static final double BASE_HAND_ROT_Z = 25.0;

    /** Base hand-pose position. */
    private static final double BASE_HAND_POS_X = 1.13;
    /**
     * With all-zero config offsets the written translation is [1.13, 3.2, 1.13].
     */
    private static final double BASE_HAND_POS_Y = 3.2;
    private static final double BASE_HAND_POS_Z = 1.13;

    /**
     * Multiplied by handScale clamped to 0.05..5.0, so the written scale ranges from 0.034 to 3.4,
     * and a handScale of 1 gives 0.68.
     */
    private static final double BASE_HAND_SCALE = 0.68;

    private TotemTextureBaker() {}

    public static String packFolderName() {
        return PACK_FOLDER_NAME;
    }

    /**
     * Generates the whole resource-pack structure into {@code resourcePacksDir/<PACK_FOLDER_NAME>}.
     */
    public static void bake(Path resourcePacksDir, File sourceImage, GifotemConfig config) throws IOException {
        // An empty frame list aborts here, before any file is written, so a previously generated
        // pack stays as it was.
        List<Frame> frames = readFrames(sourceImage, config.fallbackFrameTimeTicks);
        if (frames.isEmpty()) {
            throw new IOException("Could not read any image frames from " + sourceImage);
        }
        // Merging runs before capping so that runs of identical frames do not use up the
        // MAX_FRAMES slots.
        frames = mergeDuplicateFrames(frames);
        frames = capFrameCount(frames, MAX_FRAMES);

        // Preserve aspect ratio: downscale uniformly, then center on a square tile.
        int maxDimension = 1;
        // maxDimension starts at 1 so the tile size is never zero, and one value taken over all
        // frames keeps every frame at the same scale.
        for (Frame frame : frames) {
            maxDimension = Math.max(maxDimension, Math.max(frame.image.getWidth(), frame.image.getHeight()));
        }
        // Example: if the largest frame is 1024x600, maxDimension is 1024, scale is 0.5 and
        // tileSize is 512; for a 300x200 image, scale is 1.0 and tileSize is 300.
        double scale = maxDimension > MAX_SIZE ? (double) MAX_SIZE / maxDimension : 1.0;
        int tileSize = Math.max(1, (int) Math.round(maxDimension * scale));

        // Vertical sprite sheet: Minecraft reads animated textures frame-by-frame top-to-bottom.
        BufferedImage sheet = new BufferedImage(tileSize, tileSize * frames.size(), BufferedImage.TYPE_INT_ARGB);
        // The sheet is tileSize wide and tileSize times frameCount tall; 400 frames at 512 give a
        // 512x204800 image, and the finally block always releases the graphics context.
        Graphics2D g = sheet.createGraphics();
        try {
            // Quality hints are set only when shrinking; at scale 1.0 each frame is drawn at its
            // own size, so no resampling takes place.
            if (scale < 1.0) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }
            for (int i = 0; i < frames.size(); i++) {
                BufferedImage frame = frames.get(i).image;
                // Example: a 1024x600 frame at scale 0.5 becomes 512x300, so offsetX is 0 and
                // offsetY is i*512 + 106, centering it vertically within its tile.
                int fw = Math.max(1, (int) Math.round(frame.getWidth() * scale));
                int fh = Math.max(1, (int) Math.round(frame.getHeight() * scale));
                int offsetX = (tileSize - fw) / 2;
                int offsetY = i * tileSize + (tileSize - fh) / 2;
                g.drawImage(frame, offsetX, offsetY, fw, fh, null);
            }
        } finally {
            g.dispose();
        }

        Path packDir = resourcePacksDir.resolve(PACK_FOLDER_NAME);
        Path texturePath = packDir.resolve("assets/minecraft/textures/item/totem_of_undying.png");
        // createDirectories is a no-op when the folders already exist, and ImageIO.write replaces
        // any earlier sheet.
        Files.createDirectories(texturePath.getParent());
        ImageIO.write(sheet, "png", texturePath.toFile());

        Path mcmetaPath = packDir.resolve("assets/minecraft/textures/item/totem_of_undying.png.mcmeta");
        // Each mcmeta entry's index refers to the tile row with the same index in the sheet,
        // because both follow the frames list order.
        if (frames.size() > 1) {
            Files.writeString(mcmetaPath, buildAnimationMcmeta(frames), StandardCharsets.UTF_8);
        } else {
            // Single-frame image must not ship a stale mcmeta with old animation data.
            Files.deleteIfExists(mcmetaPath);
        }

        // The model and pack metadata are rewritten on every bake, so config changes and a missing
        // pack.mcmeta are both handled here.
        writeModel(packDir, config);
        ensurePackMetadata(resourcePacksDir);
    }

    /**
     * Despite the name, this always overwrites pack.mcmeta and pack.png rather than writing them
     * only when missing; it also creates the pack folder, so it can run before any bake.
     */
    public static void ensurePackMetadata(Path resourcePacksDir) throws IOException {
        Path packDir = resourcePacksDir.resolve(PACK_FOLDER_NAME);
        Files.createDirectories(packDir);
        Files.writeString(packDir.resolve("pack.mcmeta"), buildPackMcmeta(), StandardCharsets.UTF_8);
        ensurePackIcon(packDir);
    }

    private static void ensurePackIcon(Path packDir) throws IOException {
        // getResourceAsStream returns null when the resource is absent, and try-with-resources
        // closes the stream once the copy finishes.
        try (InputStream in = TotemTextureBaker.class.getResourceAsStream(PACK_ICON_RESOURCE)) {
            if (in == null) {
                Gifotem.LOGGER.warn("Custom Totem icon missing from the mod jar - generated pack will have no pack.png");
                return;
            }
            // REPLACE_EXISTING is required because this runs on every bake; without it, the second
            // call would fail with FileAlreadyExistsException.
            Files.copy(in, packDir.resolve("pack.png"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites only the item model (hand rotation/position/scale) - no texture re-baking needed. */
    public static void updateModel(Path resourcePacksDir, GifotemConfig config) throws IOException {
        // Needs no prior bake: writeModel creates the model folders itself, but without the
        // texture the model would point at the vanilla totem texture path only.
        Path packDir = resourcePacksDir.resolve(PACK_FOLDER_NAME);
        writeModel(packDir, config);
    }

    private static void writeModel(Path packDir, GifotemConfig config) throws IOException {
        Path modelPath = packDir.resolve("assets/minecraft/models/item/totem_of_undying.json");
        Files.createDirectories(modelPath.getParent());
        Files.writeString(modelPath, buildFlatItemModel(config), StandardCharsets.UTF_8);
    }

    /**
     * Does nothing when the folder does not exist.
     */
    public static void deletePack(Path resourcePacksDir) throws IOException {
        Path packDir = resourcePacksDir.resolve(PACK_FOLDER_NAME);
        if (!Files.exists(packDir)) return;
        try (Stream<Path> stream = Files.walk(packDir)) {
            // Reverse lexicographic order puts every path after its parent's path has been passed,
            // so children are deleted before their directories, which must be empty to be removed.
            List<Path> paths = stream.sorted(Comparator.reverseOrder()).toList();
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static String buildPackMcmeta() {
        int major = 84;
        int minor = 0;
        // The range written is [84, 0] to [104, 0].
        int maxMajor = major + 20;
        return """
                {
                  "pack": {
                    "description": "Custom Totem",
                    "min_format": [%s, %s],
                    "max_format": [%s, 0]
                  }
                }
                """.formatted(major, minor, maxMajor);
    }

    /**
     * The JSON is built by hand; for three frames with ticks 2, 2 and 5 it lists index 0..2 with
     * those times, adding a comma after every entry except the last so the array stays valid.
     */
    private static String buildAnimationMcmeta(List<Frame> frames) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"animation\": {\n    \"interpolate\": false,\n    \"frames\": [\n");
        for (int i = 0; i < frames.size(); i++) {
            sb.append("      { \"index\": ").append(i).append(", \"time\": ").append(frames.get(i).ticks).append(" }");
            sb.append(i == frames.size() - 1 ? "\n" : ",\n");
        }
        sb.append("    ]\n  }\n}\n");
        return sb.toString();
    }

    /**
     * First-person item transform as one array: rotation x/y/z, translation x/y/z, then uniform scale.
     */
    public static double[] computeHandTransform(GifotemConfig config) {
        // The element order is a contract with buildFlatItemModel, which reads indices 0 to 6 by
        // position; with default offsets and handScale 1 the result is [0, -90, 25, 1.13, 3.2,
        // 1.13, 0.68].
        return new double[] {
                BASE_HAND_ROT_X + config.handRotX,
                BASE_HAND_ROT_Y + config.handRotY,
                BASE_HAND_ROT_Z + config.handRotZ,
                BASE_HAND_POS_X + config.handOffsetX,
                BASE_HAND_POS_Y + config.handOffsetY,
                BASE_HAND_POS_Z + config.handOffsetZ,
                BASE_HAND_SCALE * clamp(config.handScale, 0.05, 5.0)
        };
    }

    /**
     * A single flat 16x16 element, half a pixel thick around z=8, showing the whole texture (mirrored on the back).
     * Display fields apply to the right-hand first-person view so the image is recognizable like a drawn flat sprite.
     */
    private static String buildFlatItemModel(GifotemConfig config) {
        // Unpacked by position in the order computeHandTransform fills the array: rotation,
        // translation, then scale.
        double[] transform = computeHandTransform(config);
        double rotX = transform[0];
        double rotY = transform[1];
        double rotZ = transform[2];
        double posX = transform[3];
        double posY = transform[4];
        double posZ = transform[5];
        double scale = transform[6];

        // layer0 names the texture path that bake writes the sheet to. The south face's reversed u
        // range (16 to 0) flips the image horizontally on the back. The single scale value is
        // repeated on all three axes.
        return """
                {
                  "parent": "minecraft:item/generated",
                  "textures": {
                    "layer0": "minecraft:item/totem_of_undying"
                  },
                  "display": {
                    "firstperson_righthand": {
                      "rotation": [%s, %s, %s],
                      "translation": [%s, %s, %s],
                      "scale": [%s, %s, %s]
                    }
                  },
                  "elements": [
                    {
                      "from": [0, 0, 7.75],
                      "to": [16, 16, 8.25],
                      "faces": {
                        "north": { "uv": [0, 0, 16, 16], "texture": "#layer0" },
                        "south": { "uv": [16, 0, 0, 16], "texture": "#layer0" }
                      }
                    }
                  ]
                }
                """.formatted(
                num(rotX), num(rotY), num(rotZ),
                num(posX), num(posY), num(posZ),
                num(scale), num(scale), num(scale));
    }

    /**
     * Example: clamp(10, 0.05, 5.0) gives 5.0, and clamp(0.01, 0.05, 5.0) gives 0.05.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Formats a number for JSON: up to 3 decimals, no trailing zeros, always dot separator. */
    private static String num(double value) {
        // Locale.ROOT forces a dot separator. Examples: 0.68 becomes "0.680" and then "0.68"; 5.0
        // becomes "5.000", then "5.", then "5.0"; -90 becomes "-90.0".
        String formatted = String.format(Locale.ROOT, "%.3f", value);
        // Trailing zeros are stripped only when a dot is present, so the zeros of an integer-like
        // string such as "100" are never removed.
        if (formatted.contains(".")) {
            formatted = formatted.replaceAll("0+$", "");
            formatted = formatted.replaceAll("\\.$", ".0");
        }
        return formatted;
    }

    /**
     * ticks is the frame's display time in game ticks, written as the "time" of its mcmeta entry.
     */
    private record Frame(BufferedImage image, int ticks) {}

    /** Collapses consecutive frames with identical pixels into one, summing their display time. */
    private static List<Frame> mergeDuplicateFrames(List<Frame> frames) {
        // Only neighbours are compared: the frames A, A, B, A become A (with both ticks summed),
        // B, A, and the first image of each run is kept.
        List<Frame> result = new ArrayList<>(frames.size());
        for (Frame frame : frames) {
            if (!result.isEmpty()) {
                Frame last = result.get(result.size() - 1);
                if (framesLookIdentical(last.image, frame.image)) {
                    result.set(result.size() - 1, new Frame(last.image, last.ticks + frame.ticks));
                    continue;
                }
            }
            result.add(frame);
        }
        return result;
    }

    /**
     * The identity check skips the pixel scan when both references point to the same image.
     * Otherwise all ARGB pixels are read into two arrays, so the cost grows with frame area.
     */
    private static boolean framesLookIdentical(BufferedImage first, BufferedImage second) {
        if (first == second) {
            return true;
        }
        if (first.getWidth() != second.getWidth() || first.getHeight() != second.getHeight()) {
            return false;
        }
        int w = first.getWidth();
        int h = first.getHeight();
        int[] pixelsA = first.getRGB(0, 0, w, h, null, 0, w);
        int[] pixelsB = second.getRGB(0, 0, w, h, null, 0, w);
        return Arrays.equals(pixelsA, pixelsB);
    }

    /** Merges adjacent frames (by their summed duration) down to {@code maxFrames} entries. */
    private static List<Frame> capFrameCount(List<Frame> frames, int maxFrames) {
        // At or under the cap, the same list is returned unchanged.
        if (frames.size() <= maxFrames) {
            return frames;
        }
        List<Frame> result = new ArrayList<>(maxFrames);
        // Example: 1000 frames with a cap of 400 give step 2.5, so bucket 0 covers frames [0,2),
        // bucket 1 covers [2,5) and bucket 2 covers [5,7); the last bucket always ends at
        // frames.size() to absorb rounding.
        double step = (double) frames.size() / maxFrames;
        for (int bucket = 0; bucket < maxFrames; bucket++) {
            int start = (int) Math.floor(bucket * step);
            int end = (bucket == maxFrames - 1)
                    ? frames.size()
                    : (int) Math.floor((bucket + 1) * step);
            // Keeps each bucket at least one frame long and never past the end of the list.
            end = Math.min(frames.size(), Math.max(end, start + 1));
            int ticks = 0;
            for (int i = start; i < end; i++) {
                ticks += frames.get(i).ticks;
            }
            // Representative image: use the last merged frame (the most "current" state in the bucket).
            BufferedImage representative = frames.get(end - 1).image;
            // The summed time is kept, so total playback length is preserved; Math.max makes a
            // bucket whose ticks sum to zero still last one tick.
            result.add(new Frame(representative, Math.max(1, ticks)));
        }
        return result;
    }

    private static List<Frame> readFrames(File file, int fallbackFrameTimeTicks) throws IOException {
        // The format is chosen only by a case-insensitive extension, so an animated file without a
        // .gif suffix goes through ImageIO.read, which returns a single image.
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".gif")) {
            return readGifFrames(file, fallbackFrameTimeTicks);
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Unsupported or unreadable image format: " + file.getName());
        }
        List<Frame> frames = new ArrayList<>();
        // A static image yields one frame, and bake writes no animation mcmeta for one frame, so
        // this fallback time is not written out.
        frames.add(new Frame(toArgb(image), fallbackFrameTimeTicks));
        return frames;
    }

    /**
     * Composites each GIF frame onto a full-size canvas using GIF disposal rules, so animations whose
     * frames only contain changed regions render correctly instead of ghosting.
     */
    private static List<Frame> readGifFrames(File file, int fallbackFrameTimeTicks) throws IOException {
        List<Frame> frames = new ArrayList<>();
        // Uses the first reader ImageIO lists for GIF.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader available");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            // seekForwardOnly is false so the reader can return to any frame index;
            // getNumImages(true) scans the whole stream to count the frames.
            reader.setInput(input, false);
            int count = reader.getNumImages(true);
            // The canvas starts at the first frame's size and is widened to the logical screen
            // size when that is larger, so offset frames fit on it.
            int canvasWidth = reader.getWidth(0);
            int canvasHeight = reader.getHeight(0);

            int[] screenSize = readLogicalScreenSize(reader);
            if (screenSize != null) {
                canvasWidth = Math.max(canvasWidth, screenSize[0]);
                canvasHeight = Math.max(canvasHeight, screenSize[1]);
            }

            BufferedImage canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D canvasGraphics = canvas.createGraphics();
            // SrcOver lets transparent pixels in a frame leave the earlier canvas content visible,
            // which is how partial-update GIFs build up a full picture.
            canvasGraphics.setComposite(AlphaComposite.SrcOver);

            // Disposal state left over from the previous frame about how to prepare the NEXT frame's canvas.
            // Disposal codes: 0 = none, 1 = do not dispose, 2 = restore to background, 3 = restore to previous.
            BufferedImage restoreToPreviousSnapshot = null;
            int[] pendingClearRect = null;
            int previousDisposal = 0;

            try {
                for (int i = 0; i < count; i++) {
                    // Disposal is applied before drawing, using the previous frame's code; codes 0
                    // and 1 leave the canvas unchanged.
                    if (previousDisposal == 3 && restoreToPreviousSnapshot != null) {
                        canvasGraphics.setComposite(AlphaComposite.Src);
                        canvasGraphics.drawImage(restoreToPreviousSnapshot, 0, 0, null);
                        canvasGraphics.setComposite(AlphaComposite.SrcOver);
                    } else if (previousDisposal == 2 && pendingClearRect != null) {
                        // The Clear composite makes the previous frame's rectangle fully
                        // transparent instead of painting a background color.
                        canvasGraphics.setComposite(AlphaComposite.Clear);
                        canvasGraphics.fillRect(pendingClearRect[0], pendingClearRect[1], pendingClearRect[2], pendingClearRect[3]);
                        canvasGraphics.setComposite(AlphaComposite.SrcOver);
                    }

                    FrameInfo info = readFrameInfo(reader, i, fallbackFrameTimeTicks);
                    BufferedImage raw = toArgb(reader.read(i));

                    // The snapshot is taken before this frame is drawn, so restoring it on the
                    // next iteration undoes exactly this frame.
                    restoreToPreviousSnapshot = info.disposal == 3
                            ? deepCopy(canvas) : null;

                    canvasGraphics.drawImage(raw, info.left, info.top, null);

                    // A copy is stored because the canvas keeps changing; storing the canvas
                    // itself would make every frame show the final composited state.
                    frames.add(new Frame(deepCopy(canvas), info.delayTicks));

                    previousDisposal = info.disposal;
                    // Records this frame's area so that disposal code 2 can clear it on the next
                    // iteration.
                    pendingClearRect = new int[] {info.left, info.top, raw.getWidth(), raw.getHeight()};
                }
            } finally {
                canvasGraphics.dispose();
            }
        } finally {
            // The input stream is already closed by the inner try-with-resources when the reader
            // is disposed here.
            reader.dispose();
        }
        return frames;
    }

    /**
     * Returns null when stream metadata is missing, when no LogicalScreenDescriptor node has
     * positive dimensions, or when any exception occurs (which is logged).
     */
    private static int[] readLogicalScreenSize(ImageReader reader) {
        try {
            IIOMetadata metadata = reader.getStreamMetadata();
            if (metadata == null) return null;
            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if ("LogicalScreenDescriptor".equals(child.getNodeName())) {
                    NamedNodeMap attrs = child.getAttributes();
                    int width = parseIntAttr(attrs, "logicalScreenWidth", -1);
                    int height = parseIntAttr(attrs, "logicalScreenHeight", -1);
                    if (width > 0 && height > 0) {
                        return new int[] {width, height};
                    }
                }
            }
        } catch (Exception e) {
            Gifotem.LOGGER.warn("Failed to read GIF logical screen size", e);
        }
        return null;
    }

    /**
     * left and top are pixel offsets on the canvas, disposal is a code from 0 to 3 as produced by
     * parseDisposalMethod, and delayTicks is already converted to ticks.
     */
    private record FrameInfo(int left, int top, int disposal, int delayTicks) {}

    /** Reads the per-frame {@code ImageDescriptor} offsets, disposal method and delay from GIF metadata. */
    private static FrameInfo readFrameInfo(ImageReader reader, int index, int fallbackFrameTimeTicks) {
        // These defaults are used when metadata is absent; if parsing throws partway through, the
        // values read so far are kept.
        int left = 0;
        int top = 0;
        int disposal = 0;
        int delayTicks = fallbackFrameTimeTicks;
        try {
            IIOMetadata metadata = reader.getImageMetadata(index);
            if (metadata == null) return new FrameInfo(left, top, disposal, delayTicks);

            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if ("ImageDescriptor".equals(child.getNodeName())) {
                    NamedNodeMap attrs = child.getAttributes();
                    left = parseIntAttr(attrs, "imageLeftPosition", 0);
                    top = parseIntAttr(attrs, "imageTopPosition", 0);
                } else if ("GraphicControlExtension".equals(child.getNodeName())) {
                    NamedNodeMap attrs = child.getAttributes();
                    disposal = parseDisposalMethod(attrs);
                    Node delayNode = attrs.getNamedItem("delayTime");
                    if (delayNode != null) {
                        // Examples: 10 cs gives 2 ticks, 7 cs rounds 1.4 to 1, and 1 cs rounds 0.2
                        // to 0, which Math.max raises to 1.
                        int centiseconds = Integer.parseInt(delayNode.getNodeValue());
                        // 0 is how the reader reports no delay: the frame keeps the fallback.
                        // 1 tick = 5 centiseconds; every frame lasts at least one tick.
                        if (centiseconds > 0) delayTicks = Math.max(1, Math.round(centiseconds / 5.0F));
                    }
                }
            }
        } catch (Exception e) {
            Gifotem.LOGGER.warn("Failed to read GIF frame metadata for frame {}", index, e);
        }
        return new FrameInfo(left, top, disposal, delayTicks);
    }

    /**
     * Maps the GIF metadata disposal names to the numeric codes used in readGifFrames; a missing
     * attribute, "none" or any other value maps to 0.
     */
    private static int parseDisposalMethod(NamedNodeMap attrs) {
        Node node = attrs.getNamedItem("disposalMethod");
        if (node == null) return 0;
        return switch (node.getNodeValue()) {
            case "doNotDispose" -> 1;
            case "restoreToBackgroundColor" -> 2;
            case "restoreToPrevious" -> 3;
            default -> 0;
        };
    }

    /**
     * A missing attribute or a non-numeric value returns the fallback instead of throwing.
     */
    private static int parseIntAttr(NamedNodeMap attrs, String name, int fallback) {
        Node node = attrs.getNamedItem(name);
        if (node == null) return fallback;
        try {
            return Integer.parseInt(node.getNodeValue());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The copy is always TYPE_INT_ARGB with its own pixel buffer, so later drawing onto the source
     * does not change it.
     */
    private static BufferedImage deepCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return copy;
    }

    /**
     * An image that is already TYPE_INT_ARGB is returned as the same instance, so changes to the
     * result also change the source.
     */
    private static BufferedImage toArgb(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
            return source;
        }
        return deepCopy(source);
    }
}
