import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

/**
 * Makes the game's placeholder resources under OUT/res: blank images of the sizes the code
 * draws, the sprite archives menu.bin, logo.bin and scene.bin with every sprite, action, frame and
 * string the code reads, silent MIDI files, the font file and one plain closed track per stage.
 * The build runs it: java tools/MakeResources.java OUT
 */
public class MakeResources {

    /**
     * The root of every file written; main sets it before anything else runs.
     */
    static File res;

    public static void main(String[] args) throws Exception {
        res = new File(args[0], "res");
        res.mkdirs();
        try (DataOutputStream font = out("fnt.bin")) {
            // A MIDP Font: face system, style plain, size small.
            font.writeInt(0);
            font.writeInt(0);
            font.writeInt(8);
        }
        music();
        otherImages();
        logo();
        menu();
        scene();
        // Twelve stages, one for each entry of SECTIONS and RATIO.
        for (int stage = 0; stage < 12; stage++) track(stage);
    }

    static DataOutputStream out(String name) throws IOException {
        File f = new File(res, name);
        // Parent directories are created, so a name may carry a subdirectory, as the .pmt palettes
        // do.
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    // ---------------------------------------------------------------- sound

    static void music() throws Exception {
        String[] names = {"sound.mid", "op.mid", "bgm1.mid", "bgm2.mid", "bgm3.mid", "win.mid"};
        int[] beats = {2, 16, 16, 16, 16, 6};
        for (int i = 0; i < names.length; i++) {
            // Silent: a tempo and the end of the track after the given beats, no notes.
            Sequence seq = new Sequence(Sequence.PPQ, 24);
            Track t = seq.createTrack();
            // Meta 0x51 is the tempo in microseconds per quarter note, in three big-endian bytes.
            // 0x07A120 is 500000, which is 120 beats a minute, so 16 beats last 8 seconds.
            t.add(new MidiEvent(new MetaMessage(0x51, new byte[]{0x07, (byte) 0xA1, 0x20}, 3), 0));
            // Meta 0x2F ends the track, and its tick sets the length of the file.
            t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), beats[i] * 24));
            // Type 0 means a single track.
            MidiSystem.write(seq, 0, new File(res, names[i]));
        }
    }

    // ---------------------------------------------------------------- images

    static void png(String dir, String name, BufferedImage img) throws IOException {
        File f = new File(res, dir + "/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    // A blank placeholder: a filled box with a darker border; alpha 0 gives a clear image.
    static BufferedImage box(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        // Only a box with some alpha and more than 2 px each way gets the border, so the 1x1 clear
        // boxes stay fully clear.
        if ((argb >>> 24) != 0 && w > 2 && h > 2) {
            g.setColor(new Color(argb, true).darker());
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return img;
    }

    // An outline only, for a highlight over a row.
    static BufferedImage frame(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.setStroke(new BasicStroke(3));
        // The 3 px stroke is centred on a rectangle inset by 1. It covers pixels 0-2 in from each
        // edge and none fall outside the image.
        g.drawRect(1, 1, w - 3, h - 3);
        g.dispose();
        return img;
    }

    static void otherImages() throws IOException {
        String o = "imgs_other";
        // Digits 0-9 of 9x14 at x = 9d, then ':' at x 99 and '.' at x 101, in three colour rows.
        BufferedImage digits = new BufferedImage(103, 42, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = digits.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
        int[] rows = {0xFFFFFF, 0xFFE040, 0xFF6060};
        for (int r = 0; r < 3; r++) {
            g.setColor(new Color(rows[r]));
            // The baseline is 12 px into each 14 px row.
            for (int d = 0; d < 10; d++) g.drawString(String.valueOf(d), 9 * d + 1, 14 * r + 12);
            g.fillRect(99, 14 * r + 4, 2, 2);
            g.fillRect(99, 14 * r + 9, 2, 2);
            g.fillRect(101, 14 * r + 11, 2, 2);
        }
        g.dispose();
        png(o, "m_numbers", digits);
        png(o, "m_karting_loading1", box(200, 120, 0xFF3050A0));
        BufferedImage keys = new BufferedImage(36, 18, BufferedImage.TYPE_INT_ARGB);
        g = keys.createGraphics();
        g.drawImage(box(18, 18, 0xFF40B040), 0, 0, null);
        g.drawImage(box(18, 18, 0xFFC04040), 18, 0, null);
        g.dispose();
        png(o, "m_main_5", keys);
        png(o, "sound", box(16, 16, 0xFF808080));
        png(o, "lock", box(20, 20, 0xFF909090));
        png(o, "last", box(240, 220, 0xFF202840));
        png(o, "shadow", box(60, 12, 0x80000000));
        png(o, "m_eneryline0", box(105, 8, 0xFF30C0FF));
        // Three 10 px rows, one per colour.
        BufferedImage bars = new BufferedImage(15, 30, BufferedImage.TYPE_INT_ARGB);
        g = bars.createGraphics();
        int[] barColours = {0xFF30C030, 0xFF606060, 0xFFFFC030};
        for (int r = 0; r < 3; r++) g.drawImage(box(15, 10, barColours[r]), 0, 10 * r, null);
        g.dispose();
        png(o, "m_eneryline1", bars);
        // 159 x 208 holds three columns of 53 px by eight rows of 26.
        BufferedImage names = new BufferedImage(159, 208, BufferedImage.TYPE_INT_ARGB);
        g = names.createGraphics();
        int[] nameColours = {0xFF707070, 0xFF3070D0, 0xFFE0A020};
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 8; r++) g.drawImage(box(53, 26, nameColours[c]), 53 * c, 26 * r, null);
        }
        g.dispose();
        png(o, "m_karting_27", names);
        png(o, "m_karting_30", box(16, 16, 0xFFFFD020));
        png(o, "heng", box(240, 40, 0xFF8040A0));
        png(o, "gmenu", box(240, 18, 0xFF203060));
        int[] sky = {0xFF31F9FF, 0xFF00B9FF, 0xFF13B0FF, 0xFFBB44DC, 0xFF1D3B57, 0xFF201F19};
        for (int t = 0; t < 6; t++) {
            // The XOR masks leave the alpha byte alone, so both layers stay opaque in each of the
            // six themes.
            png(o, "bgF_" + t, box(120, 40, sky[t] ^ 0x00303030));
            png(o, "bgC_" + t, box(80, 24, sky[t] ^ 0x00606060));
        }
    }

    // ---------------------------------------------------------------- archives

    /**
     * A sprite archive in the layout MenuData reads.
     */
    static class Archive {
        final String name, dir;
        final List<String> images = new ArrayList<>(), palettes = new ArrayList<>();
        /**
         * Images are keyed by png and palette together, so one png recoloured by six palettes
         * gives six entries.
         */
        final Map<String, Integer> imageIndex = new LinkedHashMap<>();
        final List<short[]> frames = new ArrayList<>();
        final TreeMap<Integer, List<int[]>> sprites = new TreeMap<>();
        final Map<Integer, Integer> heights = new TreeMap<>();
        final List<String> strings = new ArrayList<>();
        final Map<Integer, BufferedImage> sizes = new TreeMap<>();

        Archive(String name) {
            this.name = name;
            dir = "imgs_" + name.substring(0, name.indexOf('.'));
        }

        // The index of an image, written to the pack the first time.
        int image(String png, String pmt, BufferedImage img) throws IOException {
            String key = png + "/" + pmt;
            Integer i = imageIndex.get(key);
            if (i != null) return i;
            // A png already on disk is not written again, so later palettes of the same shape
            // reuse the first file.
            if (!new File(res, dir + "/" + png + ".png").exists()) MakeResources.png(dir, png, img);
            // images and palettes are parallel lists; an index into one is an index into the
            // other.
            images.add(png);
            palettes.add(pmt);
            imageIndex.put(key, images.size() - 1);
            // frame() reads sizes from this map, and scene() scales these images for the zoom
            // pack.
            sizes.put(images.size() - 1, img);
            return images.size() - 1;
        }

        int box(int w, int h, int argb) throws IOException {
            // The name encodes size and colour, so equal boxes share one image; box(1, 1, 0) is
            // "b1x1_0".
            return image("b" + w + "x" + h + "_" + Integer.toHexString(argb), "", MakeResources.box(w, h, argb));
        }

        int outline(int w, int h, int rgb) throws IOException {
            return image("f" + w + "x" + h + "_" + Integer.toHexString(rgb), "", MakeResources.frame(w, h, rgb));
        }

        // A frame: the image drawn with its top-left at (x, y) from the anchor, for ticks.
        int frame(int img, int x, int y, int ticks) {
            BufferedImage b = sizes.get(img);
            // Each frame is six shorts: image, x, y, width, height, ticks. Only images added
            // through image() have a size here.
            frames.add(new short[]{(short) img, (short) x, (short) y, (short) b.getWidth(), (short) b.getHeight(), (short) ticks});
            return frames.size() - 1;
        }

        // On a full-screen sprite drawn at (120, 160): the image at screen point (sx, sy).
        int at(int img, int sx, int sy, int ticks) {
            // The 240 x 320 screen is anchored at its centre, so at(img, 0, 0) gives the offset
            // (-120, -160).
            return frame(img, sx - 120, sy - 160, ticks);
        }

        int centred(int img, int ticks) {
            BufferedImage b = sizes.get(img);
            // Halves round toward zero, so a 25 px wide image starts at -12.
            return frame(img, -b.getWidth() / 2, -b.getHeight() / 2, ticks);
        }

        int bottom(int img, int ticks) {
            BufferedImage b = sizes.get(img);
            return frame(img, -b.getWidth() / 2, -b.getHeight(), ticks);
        }

        // An action: loop flag, then its frames.
        static int[] act(int loops, int... frameIds) {
            int[] a = new int[frameIds.length + 1];
            a[0] = loops;
            System.arraycopy(frameIds, 0, a, 1, frameIds.length);
            return a;
        }

        void sprite(int id, int height, int[]... actions) {
            List<int[]> list = new ArrayList<>();
            for (int[] a : actions) list.add(a);
            // A later call for the same id replaces the earlier sprite.
            sprites.put(id, list);
            heights.put(id, height);
        }

        void write() throws IOException {
            // Added just before writing, so every missing id points to the same blank frame.
            int dummyFrame = frame(box(1, 1, 0), 0, 0, 1);
            try (DataOutputStream os = out(name)) {
                os.writeShort(images.size());
                for (String s : images) os.writeUTF(s);
                os.writeShort(palettes.size());
                for (String s : palettes) os.writeUTF(s);
                // At least one sprite is needed, because lastKey throws on an empty map.
                int count = sprites.lastKey() + 1;
                os.writeShort(count);
                for (int id = 0; id < count; id++) {
                    // Ids the code never builds get one blank frame, since ids index the section.
                    List<int[]> acts = sprites.containsKey(id) ? sprites.get(id) : List.of(act(0, dummyFrame));
                    // Per sprite: height and action count, then for each action its loop flag,
                    // frame count and frame ids.
                    os.writeShort(heights.getOrDefault(id, 0));
                    os.writeShort(acts.size());
                    for (int[] a : acts) {
                        os.writeShort(a[0]);
                        os.writeShort(a.length - 1);
                        for (int k = 1; k < a.length; k++) os.writeShort(a[k]);
                    }
                }
                // Frames follow all the sprites, and the strings come last.
                os.writeShort(frames.size());
                for (short[] f : frames) for (short v : f) os.writeShort(v);
                os.writeShort(strings.size());
                for (String s : strings) os.writeUTF(s);
            }
        }
    }

    static int[] act(int loops, int... frames) {
        return Archive.act(loops, frames);
    }

    // A distinct opaque colour for a number.
    static int hue(int n) {
        // Each number moves 0.137 of the way round the hue circle, so neighbouring numbers get
        // clearly different hues.
        return 0xFF000000 | Color.HSBtoRGB((n * 0.137f) % 1f, 0.55f, 0.9f);
    }

    static void logo() throws IOException {
        Archive a = new Archive("logo.bin");
        int bg = a.box(240, 320, 0xFF101830);
        // The intro: a bar growing over 30 frames, then a still frame.
        int[] intro = new int[30];
        // Bars grow from 8 to 211 px wide, all starting at screen x 12.
        for (int f = 0; f < 30; f++) intro[f] = a.at(a.box(8 + 7 * f, 20, 0xFF4080FF), 12, 150, 2);
        int introBg = a.at(bg, 0, 0, 1);
        a.sprite(0, 0, act(0, intro), act(0, introBg));
        int[] logo = new int[8];
        // Width 40 + 20f at x 100 - 10f keeps the centre at screen x 120 as the logo grows.
        for (int f = 0; f < 8; f++) logo[f] = a.at(a.box(40 + 20 * f, 60, 0xFFE0A020), 100 - 10 * f, 100, 2);
        a.sprite(1, 0, act(0, logo));
        int[] splash = new int[10];
        // f * 0x0A0A10 adds to each channel without a carry, so each frame is lighter, up to
        // 0x5A5A90 at frame 9.
        for (int f = 0; f < 10; f++) splash[f] = a.at(a.box(240, 320, 0xFF000000 | (f * 0x0A0A10)), 0, 0, 2);
        a.sprite(3, 0, act(0, splash));
        a.write();
    }

    // Full-screen: n rows of w x h outlines, row k at (x, y0 + k * dy), one action each.
    static int[][] rows(Archive a, int n, int x, int y0, int dy, int w, int h, int rgb) throws IOException {
        int img = a.outline(w, h, rgb);
        int[][] acts = new int[n][];
        for (int k = 0; k < n; k++) acts[k] = act(0, a.at(img, x, y0 + k * dy, 1));
        return acts;
    }

    static int[][] concat(int[][]... parts) {
        List<int[]> l = new ArrayList<>();
        for (int[][] p : parts) for (int[] a : p) l.add(a);
        return l.toArray(new int[0][]);
    }

    // An intro or outro: a panel in two steps, ending on the full panel.
    static int[] steps(Archive a, int x, int y, int w, int h, int rgb, int loops) throws IOException {
        return act(loops, a.at(a.box(w, h / 2, rgb), x, y, 2), a.at(a.box(w, h, rgb), x, y, 2));
    }

    static void menu() throws IOException {
        Archive a = new Archive("menu.bin");
        int dummy = a.frame(a.box(1, 1, 0), 0, 0, 1);
        // none fills the "-" slots so that later actions keep their indices.
        int[] none = act(0, dummy);
        int yellow = 0xFFE040;
        // 0-2: loading runners (a0 running), also cup place icons (a1, a2); 22, 23 the other runners.
        for (int id : new int[]{0, 1, 2, 22, 23}) {
            // Sprite 2 is the smaller one, 28 x 30. The running action alternates full frames with
            // frames 4 px shorter.
            int w = id == 2 ? 28 : 36, h = id == 2 ? 30 : 40;
            int f1 = a.bottom(a.box(w, h, hue(id)), 3), f2 = a.bottom(a.box(w, h - 4, hue(id)), 3);
            a.sprite(id, 0, act(0, f1, f2), act(0, f1), act(0, f2));
        }
        a.sprite(3, 0, act(0, a.centred(a.box(160, 30, 0xFF405080), 1)));
        // 4: character select: panel intro (4 frames), closing, -, static frame, locked cover, change effect.
        int bar = a.box(200, 24, 0xFF6070A0);
        int[] panel = new int[4];
        for (int f = 0; f < 4; f++) panel[f] = a.at(a.box(50 + 50 * f, 24, 0xFF6070A0), 20, 20, 2);
        a.sprite(4, 0, act(0, panel), act(0, a.at(a.box(100, 24, 0xFF6070A0), 20, 20, 2), a.at(bar, 20, 20, 2)), none,
                act(0, a.at(bar, 20, 20, 1)), act(0, a.at(a.box(80, 100, 0xFF707070), 83, 78, 1), a.at(a.box(80, 100, 0xFFA0A0A0), 83, 78, 2), a.at(a.box(80, 100, 0x40FFFFFF), 83, 78, 2)),
                act(0, a.at(a.box(80, 100, 0x40FFFFFF), 83, 78, 2), a.at(a.box(60, 80, 0x40FFFFFF), 93, 88, 2), a.at(a.box(40, 60, 0x40FFFFFF), 103, 98, 2)));
        // 5: kart and upgrade panel: panel, -, -, -, cursor intro, outro, idle.
        int cursor = a.outline(150, 20, yellow);
        // The cursor intro moves from y 140 to 150 and the outro goes back; idle holds at 150.
        a.sprite(5, 0, act(0, a.at(a.box(220, 100, 0xFF304060), 10, 200, 1)), none, none, none,
                act(0, a.at(cursor, 80, 140, 2), a.at(cursor, 80, 150, 2)), act(0, a.at(cursor, 80, 150, 2), a.at(cursor, 80, 140, 2)),
                act(0, a.at(cursor, 80, 150, 1)));
        // 6: cup list: intro, outro, -, rows 3..5.
        a.sprite(6, 0, concat(new int[][]{steps(a, 10, 10, 220, 270, 0xFF405070, 0), steps(a, 10, 10, 220, 270, 0xFF304060, 0), none},
                rows(a, 3, 10, 10, 90, 220, 86, yellow)));
        // 7: speed list: -, -, four unused rows, intro, outro, rows 8..10, intro, outro, rows 13..14.
        a.sprite(7, 0, concat(new int[][]{none, none, none, none, none, none, steps(a, 30, 80, 180, 160, 0xFF405070, 0),
                        steps(a, 30, 80, 180, 160, 0xFF304060, 0)}, rows(a, 3, 30, 90, 50, 180, 40, yellow),
                new int[][]{steps(a, 30, 80, 180, 110, 0xFF405070, 0), steps(a, 30, 80, 180, 110, 0xFF304060, 0)},
                rows(a, 2, 30, 90, 50, 180, 40, yellow)));
        // 8: menu background in two layers.
        a.sprite(8, 0, act(1, a.at(a.box(240, 320, 0xFF1C2C4C), 0, 0, 1)), act(1, a.at(a.box(240, 6, 0xFF2C3C6C), 0, 0, 4), a.at(a.box(240, 6, 0xFF2C3C6C), 0, 3, 4)));
        a.sprite(11, 0, act(1, a.centred(a.outline(48, 48, yellow), 3), a.centred(a.outline(44, 44, yellow), 3)));
        // 12 and 21: pause menus, an intro then rows of 8 frames; frame 7 is held.
        for (int id : new int[]{12, 21}) {
            // Sprite 12 has five rows and 21 has four. The panel is 40 + 40 * n high: 240 and 200.
            int n = id == 12 ? 5 : 4;
            int[][] acts = new int[n + 1][];
            acts[0] = steps(a, 40, 60, 160, 40 + 40 * n, 0xFF304060, 0);
            int back = a.box(160, 40 + 40 * n, 0xFF304060);
            for (int k = 1; k <= n; k++) {
                int[] f = new int[8];
                int hl = a.outline(150, 36, yellow);
                // Even frames show the panel and odd frames the highlight. Row k's highlight sits
                // at y 42 + 40k, which is 82 for row 1.
                for (int j = 0; j < 8; j++) f[j] = j % 2 == 0 ? a.at(back, 40, 60, 1) : a.at(hl, 45, 42 + 40 * k, 1);
                // Both the panel and the highlight show on the held frame 7.
                f[7] = a.at(hl, 45, 42 + 40 * k, 1);
                acts[k] = act(0, f);
            }
            a.sprite(id, 0, acts);
        }
        // 13: upgrade frame and stat ring: frame, opening, -, rows 0..3.
        a.sprite(13, 0, concat(new int[][]{act(0, a.at(a.outline(230, 110, 0x80A0FF), 5, 195, 1)),
                steps(a, 90, 212, 140, 64, 0x80406080, 0), none}, rows(a, 4, 90, 212, 16, 140, 16, yellow)));
        // 14-16: race HUD: top panel, energy frame, item columns of 2..5 cells.
        for (int id = 14; id <= 16; id++) {
            int[][] acts = new int[6][];
            acts[0] = act(0, a.at(a.box(110, 26, 0x80203050), 60, 0, 1));
            acts[1] = act(0, a.at(a.outline(113, 14, 0xC0C0C0), 64, 303, 1));
            // Every column ends at y 316 whatever n is: its top is 287 - 35(n - 1) and its height
            // 29 + 35(n - 1).
            for (int n = 2; n <= 5; n++) acts[n] = act(0, a.at(column(a, n), 207, 287 - 35 * (n - 1), 1));
            a.sprite(id, 0, acts);
        }
        a.sprite(18, 0, act(0, a.at(a.box(136, 88, 0xF0304878), 84, 88, 1)));
        // 19: shop panel and bag.
        int[][] shop = new int[8][];
        shop[0] = none;
        shop[1] = steps(a, 60, 40, 120, 240, 0xFF405070, 0);
        shop[2] = steps(a, 60, 40, 120, 240, 0xFF304060, 0);
        // Columns take actions 3 to 6 and end at y 317.
        for (int n = 2; n <= 5; n++) shop[n + 1] = act(0, a.at(column(a, n), 207, 288 - 35 * (n - 1), 1));
        shop[7] = act(0, a.at(a.outline(120, 240, 0x8090C0), 60, 40, 1));
        a.sprite(19, 0, shop);
        a.sprite(20, 0, act(1, a.centred(a.outline(34, 30, yellow), 4), a.centred(a.outline(30, 26, yellow), 4)));
        // 24: the big character of each of the nine positions; 60: the nine karts.
        int[][] chars = new int[9][], karts = new int[9][];
        for (int p = 0; p < 9; p++) {
            chars[p] = act(1, a.bottom(a.box(80, 100, hue(p + 40)), 4), a.bottom(a.box(80, 98, hue(p + 40)), 4));
            karts[p] = act(0, a.centred(a.box(80, 48, hue(p + 8)), 1));
        }
        a.sprite(24, 0, chars);
        a.sprite(60, 0, karts);
        // dy -40 stacks the rows upward: y 240, 200, 160, 120.
        a.sprite(27, 0, rows(a, 4, 40, 240, -40, 160, 34, yellow));
        a.sprite(30, 0, act(0, a.at(a.box(240, 320, 0xFF24344C), 0, 0, 1)));
        a.sprite(31, 0, act(0, a.at(a.box(60, 20, 0xFF606060), 150, 195, 1)), act(0, a.at(a.box(60, 20, 0xFF40C040), 150, 195, 1)));
        int[][] pages = new int[9][];
        // Each page is 0x080808 darker; page 8 is 0xFF8890A0, with no channel borrowing.
        for (int p = 0; p < 9; p++) pages[p] = act(0, a.at(a.box(240, 320, 0xFFC8D0E0 - 0x080808 * p), 0, 0, 1));
        a.sprite(32, 0, pages);
        // 33: countdown: 3-2-1 over frames 0-10, "go" from frame 11, which lasts one tick.
        int[] count = new int[14];
        // Frames 0-3, 4-7 and 8-10 are 120, 90 and 60 wide, at 6 ticks each. Frames 11-13 are
        // green and 120 wide.
        for (int f = 0; f < 14; f++) count[f] = a.centred(a.box(f < 11 ? 120 - 30 * (f / 4) : 120, 80, f < 11 ? 0xFFE04040 : 0xFF40E040), f == 11 ? 1 : 6);
        a.sprite(33, 0, act(0, count));
        int[][] volume = new int[6][];
        // Six volume levels, from 6 to 126 px wide.
        for (int v = 0; v < 6; v++) volume[v] = act(0, a.at(a.box(6 + 24 * v, 20, 0xFF40A0FF), 60, 106, 1));
        a.sprite(34, 0, volume);
        a.sprite(35, 0, act(0, a.at(a.box(240, 320, 0xFF2C2440), 0, 0, 1)));
        a.sprite(36, 0, act(0, a.at(a.box(220, 300, 0xE0304060), 10, 10, 1)));
        a.sprite(37, 0, act(0, a.at(a.box(220, 240, 0xE0605020), 10, 40, 1)));
        int[][] arrows = new int[4][];
        for (int k = 0; k < 4; k++) arrows[k] = act(1, a.centred(a.box(16, 16, 0xFFFFE040), 1));
        a.sprite(38, 0, arrows);
        for (int id = 39; id <= 47; id++) a.sprite(id, 0, act(0, a.centred(a.box(26, 26, hue(id)), 1)));
        a.sprite(72, 0, act(0, a.centred(a.box(26, 26, hue(72)), 1)));
        // Avatars and portraits: idle, happy, hurt.
        for (int id : new int[]{48, 49, 50, 51, 52, 53, 54, 55, 57, 59}) {
            int img = a.box(32, 36, hue(id));
            // centred gives (-16, -18) for a 32 x 36 image. Happy lifts it 4 px, and hurt moves it
            // 2 px right.
            a.sprite(id, 0, act(0, a.centred(img, 1)), act(0, a.frame(img, -16, -22, 3), a.centred(img, 3)),
                    act(0, a.frame(img, -14, -18, 3), a.centred(img, 3)));
        }
        a.sprite(56, 0, concat(new int[][]{steps(a, 10, 10, 220, 280, 0xFF405070, 0), steps(a, 10, 10, 220, 280, 0xFF304060, 0), none},
                rows(a, 6, 10, 28, 43, 220, 42, yellow)));
        a.sprite(58, 0, act(0, a.at(a.box(220, 200, 0xE0306030), 10, 60, 1)), act(0, a.at(a.box(220, 200, 0xE0603030), 10, 60, 1)),
                act(0, a.at(a.box(220, 200, 0xE0603030), 10, 60, 1)));
        for (int id : new int[]{61, 62, 63, 64, 65, 66, 74}) a.sprite(id, 0, act(0, a.centred(a.box(32, 36, 0xFF808080), 1)));
        a.sprite(67, 0, act(0, a.at(a.box(80, 60, 0xFF60A060), 0, 0, 1)));
        int[][] keys = new int[10][];
        for (int k = 0; k < 10; k++) keys[k] = act(1, a.centred(a.box(32, 32, k < 5 ? 0xFF6080C0 : 0xFF60C080), 1));
        a.sprite(68, 0, keys);
        a.sprite(69, 0, concat(new int[][]{steps(a, 30, 90, 180, 120, 0xFF405070, 0), steps(a, 30, 90, 180, 120, 0xFF304060, 0)},
                rows(a, 2, 30, 98, 63, 180, 40, yellow)));
        a.sprite(70, 0, concat(new int[][]{steps(a, 10, 10, 220, 290, 0xFF405070, 0), steps(a, 10, 10, 220, 290, 0xFF304060, 0), none},
                rows(a, 8, 10, 22, 35, 220, 32, yellow)));
        int[] places = new int[6];
        // Heights run from 40 to 240 from one top edge; both actions share these frames.
        for (int p = 0; p < 6; p++) places[p] = a.at(a.box(220, 40 + 40 * p, 0xE0404870), 10, 50, 4);
        a.sprite(71, 0, act(0, places), act(0, places));
        int[][] stars = new int[4][];
        for (int s = 0; s < 4; s++) stars[s] = act(0, a.centred(a.box(4 + 14 * s, 16, 0xFFFFD020), 1));
        a.sprite(73, 0, stars);
        a.sprite(75, 0, act(0, a.at(a.box(240, 320, 0xFF182848), 0, 0, 1)));
        a.sprite(76, 0, concat(new int[][]{none}, rows(a, 6, 40, 60, 34, 160, 30, yellow)));
        a.sprite(77, 0, concat(new int[][]{act(0, a.at(a.box(240, 320, 0xFF203050), 0, 0, 1))}, rows(a, 7, 30, 23, 35, 180, 30, yellow)));
        a.sprite(78, 0, act(0, a.at(a.box(240, 320, 0xFF283050), 0, 0, 1)));
        // Strings 0-489: story dialogue as tag:expr:text; 490-496 story intros; 497-510 loading tips.
        String[] tags = {"x", "h"};
        // The list's order is the string index, so all of 0-510 are filled. Entries 0-489
        // alternate the tags x and h.
        for (int i = 0; i < 490; i++) a.strings.add(tags[i % 2] + ":0:...");
        for (int i = 490; i < 497; i++) a.strings.add("...|...|...|...|...|...|...|...");
        for (int i = 497; i < 511; i++) a.strings.add("...");
        a.write();
    }

    // A column of n item cells, 35 px apart, as one image.
    static int column(Archive a, int n) throws IOException {
        // n = 5 gives a 29 x 169 image.
        BufferedImage img = new BufferedImage(29, 29 + 35 * (n - 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int k = 0; k < n; k++) g.drawImage(frame(29, 29, 0xC0C0C0), 0, 35 * k, null);
        g.dispose();
        // The image is named by n, so each column is written once per archive.
        return a.image("column" + n, "", img);
    }

    static void scene() throws IOException {
        Archive a = new Archive("scene.bin");
        int dummy = a.frame(a.box(1, 1, 0), 0, 0, 1);
        int[] none = act(0, dummy);
        // Drivers 0-7, karts 8-16, boost and brake overlays, drift smoke: 34 facing actions.
        int[][] drivers = {{0, 17, 29}, {1, 18, 30}, {2, 37, 38}, {3, 39, 40}, {4, 34, 35}, {5, 28, 31}, {6, 32, 33}, {7, 41, 42}};
        for (int[] d : drivers) {
            // Only drivers get height 10; every other sprite is written with 0.
            facing(a, d[0], 10, a.box(28, 30, hue(d[0])), none);
            facing(a, d[1], 0, a.box(48, 14, 0xC0FF8020), none);
            facing(a, d[2], 0, a.box(48, 8, 0xC0FF2020), none);
        }
        for (int id = 8; id <= 16; id++) facing(a, id, 0, a.box(48, 32, hue(id)), none);
        facing(a, 81, 0, a.box(56, 20, 0x80E0E0E0), none);
        int[][] badges = new int[6][];
        for (int r = 0; r < 6; r++) badges[r] = act(1, a.at(a.box(48, 32, hue(r + 60)), 176, 44, 1));
        a.sprite(77, 0, badges);
        int[][] bends = new int[4][];
        for (int k = 0; k < 4; k++) bends[k] = act(0, a.centred(a.box(64, 40, 0xFFFF8000), 10), a.centred(a.box(60, 36, 0xFFFFA000), 10));
        a.sprite(79, 0, bends);
        int[] win = new int[10];
        // Width 24 + 20f at 108 - 10f, and the same vertically, centres every frame on screen
        // point (120, 160).
        for (int f = 0; f < 10; f++) win[f] = a.at(a.box(24 + 20 * f, 24 + 20 * f, 0xC0FFD040), 108 - 10 * f, 148 - 10 * f, 2);
        // Action 1 loops the last two frames; action 2 shrinks back through every third frame.
        a.sprite(84, 0, act(0, win), act(1, win[9], win[8]), act(0, win[9], win[6], win[3], win[0]));
        // Item and effect sprites (LoadingScene.effectSpriteTable).
        a.sprite(25, 0, none, effect(a, 40, 40, 0xFF8080FF, 4, 0), effect(a, 40, 40, 0x808080FF, 2, 1));
        a.sprite(20, 0, effect(a, 40, 40, 0xFFFF4040, 4, 0), effect(a, 40, 40, 0xFFFF8040, 4, 0));
        a.sprite(22, 0, effect(a, 40, 40, 0xFF40C0C0, 4, 0), effect(a, 40, 40, 0xFF40A0A0, 4, 0), effect(a, 40, 40, 0x8040A0A0, 2, 1));
        a.sprite(19, 0, act(1, a.centred(a.box(56, 56, 0x6080C0FF), 1), a.centred(a.box(52, 52, 0x6080C0FF), 1)));
        a.sprite(26, 0, effect(a, 24, 16, 0xFF404040, 4, 0), effect(a, 24, 16, 0xFF202020, 2, 1));
        a.sprite(24, 0, effect(a, 24, 24, 0xFFC04080, 4, 0), effect(a, 24, 24, 0xFFA03070, 2, 1));
        for (int id : new int[]{82, 27, 83}) a.sprite(id, 0, effect(a, 32, 32, hue(id) & 0xC0FFFFFF, 4, 0));
        a.sprite(21, 0, effect(a, 40, 40, 0x80FFFFFF, 2, 1));
        a.sprite(23, 0, effect(a, 40, 40, 0x80FFFF80, 2, 1));
        a.sprite(36, 0, effect(a, 48, 24, 0xC0FFFF00, 2, 1), effect(a, 48, 24, 0xC0FFFF00, 2, 1));
        int[] dizzy = new int[4];
        // Width 32 - 4f at x -16 + 2f keeps each frame centred on the anchor, 50 px above it.
        for (int f = 0; f < 4; f++) dizzy[f] = a.frame(a.box(32 - 4 * f, 16, 0xFFFFFF40), -16 + 2 * f, -50, 1);
        a.sprite(76, 0, act(1, dizzy));
        // Track objects: star, item bag, boost pad, two slow-down hazards, spin hazard, mission star.
        a.sprite(43, 0, act(1, a.bottom(a.box(20, 20, 0xFFFFE020), 1)));
        a.sprite(44, 0, act(1, a.bottom(a.box(24, 28, 0xFFC080FF), 1)));
        a.sprite(45, 0, act(1, a.centred(a.box(48, 20, 0xFF20FF80), 1)));
        a.sprite(46, 0, act(1, a.centred(a.box(48, 16, 0xFF308030), 1)));
        a.sprite(47, 0, act(1, a.bottom(a.box(32, 28, 0xFF806040), 1)));
        a.sprite(48, 0, act(1, a.centred(a.box(32, 16, 0xFF202020), 1)));
        a.sprite(49, 0, act(1, a.bottom(a.box(24, 24, 0xFFFF60C0), 1)));
        // Scenery: a tree and a bush in each stage theme, recoloured by a palette; one action per
        // side of the road.
        String[] shapes = {"tree", "bush"};
        for (int s = 0; s < 2; s++) {
            int w = s == 0 ? 40 : 32, h = s == 0 ? 64 : 24;
            BufferedImage img = indexed(w, h);
            for (int t = 0; t < 6; t++) {
                palette(a.dir, shapes[s] + t, t, s);
                // Each theme's palette becomes its own image entry over the one shared png.
                int i = a.image(shapes[s], shapes[s] + t, img);
                // Ids run 50 + 2 * theme + shape, from 50 to 61, with trees even and bushes odd,
                // as track() picks them. Action 1 is shifted 2 px right.
                a.sprite(50 + 2 * t + s, 0, act(1, a.bottom(i, 1)), act(1, a.frame(i, -w / 2 + 2, -h, 1)));
            }
        }
        a.write();
        // The "zoom" pack: smaller copies of the images, name_percent.png, as registerScaled reads
        // them for the cars and the item effects.
        for (int i = 0; i < a.images.size(); i++) {
            BufferedImage img = a.sizes.get(i);
            for (int pct = 90; pct >= 30; pct -= 10) {
                // Each copy is at least 1 px; 48 x 32 at 30% becomes 14 x 9.
                BufferedImage small = new BufferedImage(Math.max(1, img.getWidth() * pct / 100), Math.max(1, img.getHeight() * pct / 100), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = small.createGraphics();
                g.drawImage(img, 0, 0, small.getWidth(), small.getHeight(), null);
                g.dispose();
                png("imgs_zoom", a.images.get(i) + "_" + pct, small);
            }
        }
    }

    // The 34 actions of a car part: 3 straight on, 24-28 and 29-33 leaning, drawn bottom-centre.
    static void facing(Archive a, int id, int height, int img, int[] none) {
        int[][] acts = new int[34][];
        for (int k = 0; k < 34; k++) acts[k] = none;
        // Actions 0 and 3 share one action array.
        acts[0] = acts[3] = act(1, a.bottom(img, 1));
        for (int k = 1; k <= 5; k++) {
            // Action 23 + k is shifted k px right and 28 + k is shifted k px left, for k from 1 to
            // 5.
            acts[23 + k] = act(1, a.frame(img, -a.sizes.get(img).getWidth() / 2 + k, -a.sizes.get(img).getHeight(), 1));
            acts[28 + k] = act(1, a.frame(img, -a.sizes.get(img).getWidth() / 2 - k, -a.sizes.get(img).getHeight(), 1));
        }
        a.sprite(id, height, acts);
    }

    // An effect action of n frames drawn bottom-centre, shrinking; loops 1 repeats it.
    static int[] effect(Archive a, int w, int h, int argb, int n, int loops) throws IOException {
        int[] f = new int[n];
        // Each frame is 2 px smaller each way: 40 x 40 over four frames gives 40, 38, 36, 34. w
        // and h must exceed 2 * (n - 1).
        for (int k = 0; k < n; k++) f[k] = a.bottom(a.box(w - 2 * k, h - 2 * k, argb), 2);
        return act(loops, f);
    }

    // A two-colour indexed image: a box in palette entry 1 with a border in entry 2.
    static BufferedImage indexed(int w, int h) {
        // Entry 0 is fully clear, with alpha 0; entries 1 and 2 are opaque.
        byte[] r = {0, (byte) 0x40, 0x20}, g = {0, (byte) 0xA0, 0x50}, b = {0, 0x40, 0x20}, alpha = {0, (byte) 255, (byte) 255};
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3, r, g, b, alpha));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.getRaster().setSample(x, y, 0, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
        }
        return img;
    }

    // A .pmt file: the palette entries 0-2 as RGB triples, in the colours of a stage theme.
    static void palette(String dir, String name, int theme, int shape) throws IOException {
        int[] colours = {0x3C9A3C, 0xB08A3C, 0xE8F0F8, 0x8C5CA0, 0x2C4A44, 0x5A4030};
        // A bush uses the theme colour one step darker than a tree.
        int c = shape == 0 ? colours[theme] : new Color(colours[theme]).darker().getRGB() & 0xFFFFFF;
        int d = new Color(c).darker().getRGB() & 0xFFFFFF;
        try (DataOutputStream os = out(dir + "/" + name + ".pmt")) {
            // Nine bytes: entry 0 as black, then the fill, then the darker border. writeByte keeps
            // the low 8 bits, so v >> 16 writes red.
            for (int v : new int[]{0, c, d}) {
                os.writeByte(v >> 16);
                os.writeByte(v >> 8);
                os.writeByte(v);
            }
        }
    }

    // ---------------------------------------------------------------- tracks

    static final double UNIT = 65536, SPACING = 2.1875, WIDTH = 6, RADIUS = 25;
    // Sections per lap, the length of the track as its lap-time targets give it, capped so that it
    // fits the minimap (GameConfig.minimapShifts), and the shape's height over its width.
    static final int[] SECTIONS = {200, 345, 720, 512, 320, 296, 460, 700, 272, 344, 345, 324};
    static final double[] RATIO = {0.6, 1.3, 1.3, 0.8, 1.3, 1.3, 1.0, 1.3, 1.3, 0.7, 1.3, 1.3};
    // GameConfig.starMissions columns 2 (stage), 3 (start section) and 5 (stars to collect).
    static final int[][] MISSIONS = {{0, 48, 5}, {0, 115, 6}, {0, 176, 4}, {0, 0, 14}, {1, 0, 5}, {1, 96, 8}, {1, 256, 7}, {1, 0, 20},
            {2, 0, 7}, {2, 112, 5}, {2, 222, 7}, {2, 0, 24}, {3, 5, 6}, {3, 211, 8}, {3, 365, 4}, {3, 0, 20}, {4, 0, 5}, {4, 78, 5},
            {4, 178, 5}, {4, 0, 15}, {5, 4, 4}, {5, 57, 5}, {5, 120, 5}, {5, 0, 14}, {6, 1, 7}, {6, 135, 8}, {6, 244, 8}, {6, 0, 25},
            {7, 0, 9}, {7, 149, 11}, {7, 372, 10}, {7, 0, 33}, {8, 0, 7}, {8, 75, 5}, {8, 114, 4}, {8, 0, 16}, {9, 3, 4}, {9, 66, 4},
            {9, 132, 4}, {9, 0, 12}, {10, 3, 7}, {10, 81, 9}, {10, 184, 6}, {10, 0, 22}, {11, 2, 7}, {11, 59, 9}, {11, 189, 5},
            {11, 0, 22}};

    /**
     * A rounded rectangle driven with left turns, centred on the origin; section 0 starts its
     * bottom straight.
     */
    static void track(int stage) throws IOException {
        int n = SECTIONS[stage];
        double length = n * SPACING, r = RADIUS;
        // The perimeter is 2(w + h) - 8r + 2 * PI * r; setting it to length with h = ratio * w
        // gives w. For stage 0, length is 437.5, w about 150.1 and h about 90.1. w and h must be
        // at least 2r, or a straight comes out negative.
        double w = (length + (8 - 2 * Math.PI) * r) / (2 * (1 + RATIO[stage])), h = w * RATIO[stage];
        // Straights and quarter arcs alternate, in the order they are driven.
        double[] pieces = {w - 2 * r, Math.PI / 2 * r, h - 2 * r, Math.PI / 2 * r, w - 2 * r, Math.PI / 2 * r, h - 2 * r, Math.PI / 2 * r};
        double[][] centre = new double[n][], left = new double[n][];
        for (int i = 0; i < n; i++) {
            // Walks the pieces to the point at this arc length: x, z and heading in the x-z plane.
            double s = i * length / n, x = -w / 2 + r, z = h / 2, heading = 0;
            for (int p = 0; p < 8 && s > 0; p++) {
                double d = Math.min(s, pieces[p]);
                if (p % 2 == 0) {
                    x += d * Math.cos(heading);
                    z += d * Math.sin(heading);
                } else {
                    // A negative turn swings heading 0 towards -z, which is left.
                    double turn = -d / r;
                    // The point moves along an arc whose centre lies r units to the left.
                    x += r * (Math.sin(heading) - Math.sin(heading + turn));
                    z += r * (Math.cos(heading + turn) - Math.cos(heading));
                    heading += turn;
                }
                s -= d;
            }
            centre[i] = new double[]{x, z};
            // Left of the heading (hx, hz) is (hz, -hx) on the ground.
            left[i] = new double[]{Math.sin(heading), -Math.cos(heading)};
        }
        List<int[]> objects = new ArrayList<>();
        int theme = stage / 2;
        for (int i = 0; i < n; i++) {
            // Scenery on both sides every 8 sections, and on the last section, so that the first
            // and the last section both hold an object.
            if (i % 8 == 0 || i == n - 1) {
                // Scenery sits 5.5 units out, 2.5 past each wall. (i / 8 + side) % 2 gives the two
                // sides different shapes, and each side swaps every 8 sections.
                for (int side = -1; side <= 1; side += 2) objects.add(object(6, 50 + 2 * theme + (i / 8 + (side + 1) / 2) % 2, i, side * (WIDTH / 2 + 2.5), centre, left));
            }
            // Stars go on 4 sections in every 25 from 30. The lane, -1.5, 0 or 1.5, moves on for
            // each group.
            if (i >= 30 && (i - 30) % 25 < 4) objects.add(object(0, 43, i, ((i - 30) / 25 % 3 - 1) * 1.5, centre, left));
            if (i >= 40 && (i - 40) % (n / 4) == 0) {
                for (int k = -1; k <= 1; k++) objects.add(object(1, 44, i, k * 1.5, centre, left));
            }
            if (i >= 35 && (i - 35) % (n / 5) == 0) objects.add(object(2, 45, i, (i / 2 % 2 == 0 ? 1 : -1), centre, left));
            int hazards = Math.max(4, n / 40), spins = Math.max(2, n / 80);
            // The spacing rounds down, so there can be one more hazard than the count. n = 200
            // gives spacing 29, at 48, 77, ..., 193: six in all. These moduli and n / 4, n / 5
            // need n of at least 66, or they are zero and the division throws.
            if (i >= 48 && i < n - 4 && (i - 48) % ((n - 52) / hazards) == 0) objects.add(object(3, 46 + i % 2, i, (i % 4 < 2 ? 2 : -2), centre, left));
            // For n = 200: two spins, 68 apart, at 60 and 128.
            if (i >= 60 && i < n - 4 && (i - 60) % ((n - 64) / spins) == 0) objects.add(object(4, 48, i, (i % 4 < 2 ? -2 : 2), centre, left));
        }
        // Mission stars: each short mission's stars just after its start, then more until the
        // largest target of the stage is reached.
        int most = 0, placed = 0;
        for (int[] m : MISSIONS) {
            if (m[0] != stage) continue;
            most = Math.max(most, m[2]);
        }
        for (int[] m : MISSIONS) {
            // Every mission whose target equals the largest is left out here, not only the first
            // one.
            if (m[0] != stage || m[2] == most) continue;
            for (int k = 0; k < m[2]; k++, placed++) objects.add(object(5, 49, (m[1] + 6 + 3 * k) % n, 0.5, centre, left));
        }
        // This tops up to the largest target. Stage 3 places 6 + 8 + 4 = 18, then two more at n /
        // 2 and n / 2 + 5. Stage 0's 15 already pass its 14, so nothing is added there.
        for (int k = 0; placed < most; k++, placed++) objects.add(object(5, 49, (n / 2 + 5 * k) % n, -0.5, centre, left));
        try (DataOutputStream os = out("track" + stage + ".bin")) {
            os.writeShort(2 * n);
            for (int i = 0; i < n; i++) {
                for (int side = 1; side >= -1; side -= 2) {
                    // Vertex 2i+1 is the right edge, 2i+2 the left.
                    double x = centre[i][0] - side * left[i][0] * WIDTH / 2, z = centre[i][1] - side * left[i][1] * WIDTH / 2;
                    // The value is truncated to 16.16; y is always 0.
                    os.writeInt((int) (x * UNIT));
                    os.writeInt(0);
                    os.writeInt((int) (z * UNIT));
                }
            }
            // One row of records {0, right, left}.
            os.writeShort(1);
            os.writeShort(n);
            // Every record is 3 shorts long.
            for (int i = 0; i < n; i++) os.writeShort(3);
            for (int i = 0; i < n; i++) {
                os.writeShort(0);
                // Vertices count from 1 here: section 0's right edge, the first one written, is 1.
                os.writeShort(2 * i + 1);
                os.writeShort(2 * i + 2);
            }
            os.writeShort(0);
            os.writeShort(objects.size());
            for (int[] o : objects) {
                os.writeByte(o[0]);
                os.writeShort(o[1]);
                os.writeShort(o[2]);
                for (int k = 3; k < 6; k++) os.writeInt(o[k]);
            }
        }
    }

    // A track object on section i, offset units to the left of the centre line.
    static int[] object(int layer, int sprite, int i, double offset, double[][] centre, double[][] left) {
        // The position is centre + left * offset, so a positive offset is left and a negative one
        // right.
        return new int[]{layer, sprite, i, (int) ((centre[i][0] + left[i][0] * offset) * UNIT), 0, (int) ((centre[i][1] + left[i][1] * offset) * UNIT)};
    }
}
