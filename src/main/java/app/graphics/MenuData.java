package app.graphics;

import app.util.GameUtils;
import app.util.ResourcePack;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An archive of animated sprites and strings, /res/file. Its images are PNG files in the pack
 * named like the file without ".bin". The archive holds five sections, each a short count then
 * its entries: image names (UTF); palette names, one per image (UTF, "" for none); sprites (short
 * height, short action count, then per action short loops, short frame count and that many short
 * frame indices); frames (short image, x, y, width, height, ticks); strings (UTF). Each section is
 * a part that is read when first needed and can be unloaded.
 */
public final class MenuData {

    private static final int IMAGES = 0, PALETTES = 1, ANIMATIONS = 2, FRAMES = 3, STRINGS = 4;

    private final String file;
    private final ResourcePack pack;
    public final ImagePool imagePool = new ImagePool();
    public final Palettes palettes = new Palettes();
    public final Part animations = new Part(ANIMATIONS);
    public final Part frameSets = new Part(FRAMES);
    public final Strings strings = new Strings();

    /**
     * The flag is false at every call and no caller shows what true would mean, so it is not
     * used.
     */
    public MenuData(String file, boolean flag) {
        this.file = file;
        // The pack is named by the file up to its first '.', so "menu.bin" reads imgs_menu; a name
        // without '.' throws.
        pack = new ResourcePack(file.substring(0, file.indexOf('.')), false);
    }

    // Reads the archive up to one section and returns that section's entries.
    private Object[] section(int kind) {
        DataInputStream is = GameUtils.openResource("/res/" + file);
        Object[] entries = null;
        try {
            // Sections carry no offsets, so every section before kind is read and dropped; entries
            // ends holding the last one read.
            for (int k = 0; k <= kind; k++) {
                entries = new Object[is.readShort()];
                for (int i = 0; i < entries.length; i++) {
                    if (k == IMAGES || k == PALETTES || k == STRINGS) {
                        entries[i] = is.readUTF();
                    } else {
                        // A frame is six shorts; a sprite is its height and action count, then
                        // each action's loop flag, frame count and frames, kept as one array.
                        int n = k == FRAMES ? 6 : 2;
                        short[] def = new short[n];
                        for (int j = 0; j < n; j++) def[j] = is.readShort();
                        for (int a = 0; k == ANIMATIONS && a < def[1]; a++) {
                            short loops = is.readShort(), frames = is.readShort();
                            // Each action is appended: after h, 2 an action with loop 1 and frames
                            // a, b, c adds 1, 3, a, b, c.
                            short[] longer = new short[def.length + 2 + frames];
                            System.arraycopy(def, 0, longer, 0, def.length);
                            longer[def.length] = loops;
                            longer[def.length + 1] = frames;
                            for (int f = 0; f < frames; f++) longer[def.length + 2 + f] = is.readShort();
                            def = longer;
                        }
                        entries[i] = def;
                    }
                }
            }
            is.close();
        } catch (Exception e) {
            // Any read failure, a short file included, becomes an unchecked exception naming the
            // file.
            throw new RuntimeException("bad archive " + file + ": " + e);
        }
        return entries;
    }

    /**
     * One section of the archive.
     */
    public class Part {
        private final int kind;
        Object[] items = null;

        Part(int kind) {
            this.kind = kind;
        }

        public void load() {
            // Null means not read; after unload the next load reads the file again.
            if (items == null) items = section(kind);
        }

        public void unload() {
            items = null;
        }
    }

    /**
     * The images: decoded copies are kept by image and size step, step 0 being full size and step
     * k 100 - 10k percent.
     */
    public final class ImagePool extends Part {
        private final Hashtable cache = new Hashtable();
        private final Hashtable packs = new Hashtable();
        private final Vector pending = new Vector();

        ImagePool() {
            super(IMAGES);
        }

        /**
         * Decodes every image of the archive.
         */
        public void load() {
            super.load();
            for (int i = 0; i < items.length; i++) image(i, 0);
        }

        public void unload() {
            super.unload();
            cache.clear();
            pending.removeAllElements();
        }

        public void register(Sprite sprite, int steps, int minPercent) {
            registerScaled(sprite, steps, minPercent, null);
        }

        /**
         * Queues the smaller copies of the sprite's images, down to minPercent in at most steps
         * steps, for prepare; pack, when given, holds ready-made copies named
         * image_percent.png.
         */
        public void registerScaled(Sprite sprite, int steps, int minPercent, ResourcePack pack) {
            for (int f = 0; f < sprite.frames.length; f++) {
                Integer img = new Integer(sprite.frames[f][0]);
                // A later call without a pack keeps the pack an earlier call gave this image.
                if (pack != null) packs.put(img, pack);
                // One job per frame, so a shared image is queued again; the cache makes repeats
                // cheap.
                pending.addElement(new int[]{img.intValue(), steps, minPercent});
            }
        }

        /**
         * Makes the copies queued by register and registerScaled.
         */
        public void prepare() {
            for (int i = 0; i < pending.size(); i++) {
                int[] job = (int[]) pending.elementAt(i);
                // Stops at the step count or below minPercent: steps 3, minPercent 75 make the 90
                // and 80 percent copies.
                for (int k = 1; k <= job[1] && 100 - 10 * k >= job[2]; k++) image(job[0], k);
            }
            pending.removeAllElements();
        }

        /**
         * The image at a size step, decoded or scaled when it is not kept yet.
         */
        Image image(int index, int step) {
            // Steps must stay below 16 or keys of neighbouring images collide; image 3 at step 2
            // is key 50.
            Integer key = new Integer(index * 16 + step);
            Image img = (Image) cache.get(key);
            if (img != null) return img;
            // Part.load reads only the names; ImagePool.load would decode every image and call
            // back here.
            super.load();
            String name = (String) items[index];
            if (step == 0) {
                // The palette applies once the palette part is loaded.
                String pmt = palettes.items == null ? null : (String) palettes.items[index];
                img = GameUtils.loadImageWithMasks(name, null, pmt, (short) 255, pack);
            } else {
                int percent = 100 - 10 * step;
                ResourcePack zoom = (ResourcePack) packs.get(new Integer(index));
                // A ready-made copy is looked up as name_percent, e.g. car_80 for step 2.
                if (zoom != null) img = GameUtils.loadImage(name + "_" + percent, zoom);
                if (img == null) {
                    // Scaling works from the full-size copy, decoded and kept first if missing.
                    Image full = image(index, 0);
                    // Each side keeps at least one pixel: a 5-pixel side at 10 percent gives 0, so
                    // 1.
                    img = GameUtils.scaleImage(full, Math.max(1, full.getWidth() * percent / 100), Math.max(1, full.getHeight() * percent / 100));
                }
            }
            cache.put(key, img);
            return img;
        }
    }

    /**
     * The palette (.pmt) each image is decoded with.
     */
    public final class Palettes extends Part {
        Palettes() {
            super(PALETTES);
        }

        /**
         * Decodes again, with its palette, every kept image that has one, and its smaller
         * copies.
         */
        public void prepare() {
            load();
            Vector keys = new Vector();
            for (Enumeration e = imagePool.cache.keys(); e.hasMoreElements(); ) {
                Integer key = (Integer) e.nextElement();
                // An empty name means no palette, so those images and their copies are kept as
                // they are.
                if (!"".equals(items[key.intValue() / 16])) keys.addElement(key);
            }
            // All keys go before any decoding, so a smaller copy is scaled from the new full-size
            // image, not the old one.
            for (int i = 0; i < keys.size(); i++) imagePool.cache.remove(keys.elementAt(i));
            for (int i = 0; i < keys.size(); i++) {
                int key = ((Integer) keys.elementAt(i)).intValue();
                imagePool.image(key / 16, key % 16);
            }
        }
    }

    /**
     * The text entries.
     */
    public final class Strings extends Part {
        Strings() {
            super(STRINGS);
        }

        /**
         * The text with the given id. The flag is false at every call and no caller shows what
         * true would mean, so it is not used.
         */
        public String get(int id, boolean flag) {
            load();
            return (String) items[id];
        }
    }
}
