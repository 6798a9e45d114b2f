package game;

import app.graphics.Sprite;
import app.util.Geometry;
import game.track.Game;
import game.track.Position;
import game.track.SpriteBase;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Driving in a race: the player's keys, energy and boost, track objects and walls, and a six-car
 * cup race with its AI, collisions, items, laps, ranking and minimap.
 */
@RunWith(OnPhone.class)
public class DrivingTest {

    @Test
    public void steerBrakeAndBoostOnEnergyThatRefills() {
        Phone.start();
        try {
            // A player may leave the tutorial before its energy step: pause menu, quit, confirm.
            race(0, false);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor("the pause menu", new Phone.Condition() {
                public boolean holds() {
                    return RaceScreen.isStarted;
                }
            });
            while (((Sprite) Phone.field(RaceScreen.class, "panelSprite")).getIndex() != 4) Phone.press(Phone.UP);
            // The first FIRE chooses quit, and the second confirms it.
            Phone.press(Phone.FIRE, Phone.FIRE);
            Phone.waitForScreen(5, 1);

            // Up held through the countdown gives a start boost: half the energy bar.
            race(3, true);
            final Unit car = (Unit) Game.player;
            // 800 is the boost acceleration; 350, checked below, is the normal one.
            Assert.assertEquals("boost mode", 800L, car.acceleration);
            // The 30 s limit makes a boost that never ends fail the test instead of hanging it.
            long peak = 0L, end = System.currentTimeMillis() + 30000L;
            while (car.acceleration == 800L && System.currentTimeMillis() < end) {
                peak = Math.max(peak, car.speed);
                Phone.sleep(5);
            }
            // Once the boost ends, speed drops below the recorded peak.
            Phone.sleep(100);
            Assert.assertTrue("boost goes beyond the normal top speed", peak > car.speed);
            Assert.assertTrue("the boost used up the energy", car.energy < 1000);
            Phone.sleep(1000);
            Assert.assertTrue("energy refills in a race after the tutorial", car.energy > 0);

            long before = heading(car);
            // angleDiff is positive for a counterclockwise turn.
            Phone.press(Phone.LEFT);
            long left = heading(car);
            Assert.assertTrue("left turns counterclockwise", Geometry.angleDiff(left, before) > 0L);
            Phone.press(Phone.RIGHT);
            Assert.assertTrue("right turns clockwise", Geometry.angleDiff(heading(car), left) < 0L);

            long cruise = car.speed;
            // keyPressed without keyReleased holds the brake for the whole sleep.
            Phone.canvas().keyPressed(Phone.DOWN);
            Phone.sleep(400);
            Assert.assertTrue("braking slows", car.speed < cruise);
            Phone.canvas().keyReleased(Phone.DOWN);
            Phone.sleep(200);
            Assert.assertEquals("the brake is let go", 350L, car.acceleration);
        } finally {
            GameCanvas.frameDelay = 45;
        }
    }

    @Test
    public void starsPadsAndWallsInATimeTrial() {
        Phone.start();
        try {
            race(3, false);
            // Frames run faster during the test; every test restores 45 in its finally block.
            GameCanvas.frameDelay = 5;
            final Unit car = (Unit) Game.player;

            final int stars = LoadingScene.bonusPoints;
            final int energy = car.energy;
            TutorialTest.placeBefore(car, 0);
            Phone.waitFor("a star", new Phone.Condition() {
                public boolean holds() {
                    return LoadingScene.bonusPoints > stars;
                }
            });
            // A star gives at least 5000 energy.
            Assert.assertTrue("a star gives energy", car.energy >= energy + 5000);

            TutorialTest.placeBefore(car, 2);
            Phone.waitFor("a boost pad", new Phone.Condition() {
                public boolean holds() {
                    return car.padBoostTimer > 0;
                }
            });
            // A pad sets the speed to exactly 80001.
            Assert.assertEquals("a pad speeds up", 80001L, car.speed);
            Phone.waitFor("the pad's boost to end", new Phone.Condition() {
                public boolean holds() {
                    return car.padBoostTimer == 0;
                }
            });
            final long top = car.speed;

            // Precondition: the car on the centre of a straight, so that the view is symmetric.
            Phone.paused(new Runnable() {
                public void run() {
                    Position a = new Position(), b = new Position();
                    Game.track.pointAt(20, a);
                    Game.track.pointAt(21, b);
                    car.position.set(a);
                    car.segmentIndex = 20;
                    // Velocity is stored as (dx, -dz), the form heading() reads through
                    // angleOf(velocity.y, velocity.x).
                    car.velocity.set(b.x - a.x, -(b.z - a.z));
                }
            });
            // Waits for a frame drawn from the new position.
            Phone.sleep(100);
            final int[] screen = new int[240 * 320];
            Phone.paused(new Runnable() {
                public void run() {
                    snapshot(screen);
                }
            });
            int leftShade = 0, rightShade = 0;
            // Only the lower half of the 240x320 screen is counted, where the road is.
            for (int i = 120 * 240; i < screen.length; i++) {
                // Alpha is masked off, and only the road shade colour counts.
                if ((screen[i] & 0xFFFFFF) != Game.shadowLight) continue;
                if (i % 240 < 120) leftShade++;
                else rightShade++;
            }
            // The two halves must be within a quarter of each other. For example, 1000 px on the
            // right allows 751 to 1249 on the left.
            Assert.assertTrue("road shade " + leftShade + " px left, " + rightShade + " right", rightShade > 0 && Math.abs(leftShade - rightShade) < rightShade / 4);

            Phone.canvas().keyPressed(Phone.LEFT);
            // Holding left for 1.5 s drives the car into the wall.
            Phone.sleep(1500);
            long hit = car.speed;
            double off = offCentre(car);
            Phone.canvas().keyReleased(Phone.LEFT);
            Assert.assertTrue("the wall slows the car", hit < top * 7 / 10);
            // The car must stay within 3.1 units of the road's middle.
            Assert.assertTrue("the wall keeps the car on the road: " + off, off < 3.1);
        } finally {
            GameCanvas.frameDelay = 45;
        }
    }

    @Test
    public void sixCarCupRace() {
        Phone.start();
        try {
            // Precondition: a fresh cup, as quitting one leaves it.
            LoadingScene.resetCup();
            race(2, false);
            GameCanvas.frameDelay = 5;
            final Unit[] cars = LoadingScene.cars;
            Assert.assertEquals(6, cars.length);

            Phone.waitFor("the other cars to get going", new Phone.Condition() {
                public boolean holds() {
                    // All five AI cars must reach 8000.
                    for (int i = 1; i < 6; i++) if (cars[i].speed < 8000L) return false;
                    return true;
                }
            });
            // Precondition: an item 2 from a "?" bag; it hits the car just ahead.
            Phone.paused(new Runnable() {
                public void run() {
                    cars[0].addSlot((short) 2, false);
                }
            });
            Phone.press(Phone.FIRE);
            Phone.waitFor("the car ahead to be hit", new Phone.Condition() {
                public boolean holds() {
                    // A hit car is slowed but not stopped; speed 0 is excluded.
                    for (int i = 1; i < 6; i++) if (cars[i].speed > 0L && cars[i].speed < 6000L) return true;
                    return false;
                }
            });

            // Every car drives a lap. AI cars keep mostly off the walls (a car that does not steer
            // runs along them), and the player's lap counts where it crosses section 0.
            int n = Game.track.pointCount(), samples = 0;
            int[] atWall = new int[6];
            int lap = cars[0].lapCount, segment = cars[0].segmentIndex;
            long end = System.currentTimeMillis() + 60000L;
            // The 60 s limit makes a stalled race fail the test instead of hanging it.
            while (lapsDone(cars) < 6 && System.currentTimeMillis() < end) {
                // More than 2.6 units from the middle counts as running along a wall.
                for (int i = 1; i < 6; i++) if (offCentre(cars[i]) > 2.6) atWall[i]++;
                samples++;
                if (cars[0].lapCount != lap) {
                    // The lap count must change exactly when the car goes from the second half of
                    // the sections to the first, that is, across section 0.
                    Assert.assertTrue("a lap counts at section 0: " + segment + " to " + cars[0].segmentIndex, segment > n / 2 && cars[0].segmentIndex < n / 2);
                    lap = cars[0].lapCount;
                }
                segment = cars[0].segmentIndex;
                Phone.sleep(5);
            }
            String where = "";
            for (int i = 0; i < 6; i++) where += " car " + i + " lap " + cars[i].lapCount + " section " + cars[i].segmentIndex + " speed " + cars[i].speed;
            Assert.assertEquals("cars round the track:" + where, 6, lapsDone(cars));
            // An AI car may be at a wall in under a quarter of the samples.
            for (int i = 1; i < 6; i++) Assert.assertTrue("AI car " + i + " steers off the walls", atWall[i] < samples / 4);

            // Ranks order the cars by laps, then sections.
            Phone.paused(new Runnable() {
                public void run() {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            // Progress is laps times the section count, plus the section.
                            int pi = cars[i].lapCount * Game.track.pointCount() + cars[i].segmentIndex;
                            int pj = cars[j].lapCount * Game.track.pointCount() + cars[j].segmentIndex;
                            // Ranks are distinct. A car with strictly more progress has the lower
                            // rank; on equal progress either order is allowed.
                            if (i != j) Assert.assertTrue("ranks", cars[i].rank != cars[j].rank && (pi <= pj || cars[i].rank < cars[j].rank));
                        }
                    }
                }
            });

            // Precondition: car 1 put alongside the player, on its left, on a straight, both at a
            // set speed: a slow kart would make up the loss before it is seen.
            final long[] headings = new long[1];
            Phone.paused(new Runnable() {
                public void run() {
                    Position a = new Position(), b = new Position();
                    Game.track.pointAt(120, a);
                    Game.track.pointAt(121, b);
                    cars[0].segmentIndex = 120;
                    // The player is placed midway between sections 120 and 121.
                    cars[0].position.set((a.x + b.x) / 2, a.y, (a.z + b.z) / 2);
                    cars[0].velocity.set(b.x - a.x, -(b.z - a.z));
                    // The offset (dz, -dx) / 8 is perpendicular to the section, an eighth of its
                    // length.
                    cars[1].position.set(cars[0].position.x + (b.z - a.z) / 8, a.y, cars[0].position.z - (b.x - a.x) / 8);
                    cars[1].velocity.set(b.x - a.x, -(b.z - a.z));
                    cars[1].segmentIndex = cars[0].segmentIndex;
                    // Ranks are sorted after the karts move, so car 1 keeps its old one for a frame:
                    // put it on the player's lap and behind it, so that no rank cap takes car 1
                    // under 15000 before the karts touch.
                    cars[1].lapCount = cars[0].lapCount;
                    if (cars[1].rank < cars[0].rank) {
                        int rank = cars[0].rank;
                        cars[0].rank = cars[1].rank;
                        cars[1].rank = rank;
                    }
                    cars[0].speed = 20000L;
                    cars[1].speed = 20000L;
                    headings[0] = heading(cars[0]);
                }
            });
            // Watched for 40 frames: the loser, cut by 30 % for each touch, stays under 3/4 of the
            // set speed for some fifty.
            final long bumpEnd = LoadingScene.frameTicks + 40L;
            final boolean[] bumped = {false};
            Phone.waitFor("a bump", new Phone.Condition() {
                public boolean holds() {
                    // 15000 is 3/4 of the set speed of 20000.
                    bumped[0] = cars[0].speed < 15000L || cars[1].speed < 15000L;
                    return bumped[0] || LoadingScene.frameTicks > bumpEnd;
                }
            });
            Assert.assertTrue("a bump costs speed", bumped[0]);
            Phone.paused(new Runnable() {
                public void run() {
                    // A negative angleDiff is a clockwise turn, which is a push to the right.
                    Assert.assertTrue("a bump pushes the player right", Geometry.angleDiff(heading(cars[0]), headings[0]) < 0L);
                }
            });

            final int[] screen = new int[240 * 320];
            Phone.paused(new Runnable() {
                public void run() {
                    snapshot(screen);
                }
            });
            int red = 0, blue = 0;
            // Rows 73 to 199 of the left half hold the minimap.
            for (int y = 73; y < 200; y++) {
                for (int x = 0; x < 120; x++) {
                    int c = screen[y * 240 + x] & 0xFFFFFF;
                    if (c == GameConfig.minimapDotColors[0]) red++;
                    if (c == GameConfig.minimapDotColors[1]) blue++;
                }
            }
            // Each colour must cover at least 16 pixels.
            Assert.assertTrue("the player's dot on the minimap", red >= 16);
            Assert.assertTrue("the other cars' dots", blue >= 16);

            // The AI cars' stars and bags are their own: with the player held by the brake on a
            // section with none near it, car 1 takes a star and a bag.
            final int stars = LoadingScene.bonusPoints, bags = LoadingScene.bagCount;
            Phone.canvas().keyPressed(Phone.DOWN);
            Phone.paused(new Runnable() {
                public void run() {
                    Position a = new Position(), b = new Position();
                    int s = clearSection();
                    Game.track.pointAt(s, a);
                    Game.track.pointAt(s + 1, b);
                    cars[0].segmentIndex = s;
                    cars[0].position.set((a.x + b.x) / 2, a.y, (a.z + b.z) / 2);
                    cars[0].speed = 0L;
                }
            });
            // placeBefore returns the object it placed the car before: a star for 0, a bag for 1.
            taken(TutorialTest.placeBefore(cars[1], 0));
            taken(TutorialTest.placeBefore(cars[1], 1));
            Assert.assertEquals("the player's stars", stars, LoadingScene.bonusPoints);
            Assert.assertEquals("the player's bags", bags, LoadingScene.bagCount);
            Phone.canvas().keyReleased(Phone.DOWN);
            // Put on a bag while the race stands still, the player takes it in the next frame: it
            // moves first, so an AI car passing there cannot take the bag before it.
            final SpriteBase[] bag = new SpriteBase[1];
            Phone.paused(new Runnable() {
                public void run() {
                    // The first visible, active layer-1 object is the bag. If there is none,
                    // elementAt throws.
                    for (int i = 0; bag[0] == null; i++) {
                        SpriteBase o = (SpriteBase) LoadingScene.trackObjects.elementAt(i);
                        if (o.layer == 1 && o.visible && o.active) bag[0] = o;
                    }
                    cars[0].position.set(bag[0].position);
                    // The section before the bag's, wrapping from 0 to the last. For example,
                    // order 0 on a 200-section track gives 199.
                    cars[0].segmentIndex = (bag[0].order - 1 + Game.track.pointCount()) % Game.track.pointCount();
                }
            });
            taken(bag[0]);
            Assert.assertEquals("the player's own bag counts", bags + 1, LoadingScene.bagCount);
        } finally {
            GameCanvas.frameDelay = 45;
        }
    }

    // Starts a race of a mode (0 tutorial, 2 cup, 3 time trial) on the first track with the
    // first car and driver, as the selection screens leave it, and waits for the countdown.
    static void race(int mode, boolean launch) {
        Races.choose(mode);
        Phone.show(12);
        Phone.waitForScreen(5, 12);
        Phone.press(Phone.FIRE);
        // Up held from before the countdown earns the start boost; it is released once the car
        // moves.
        if (launch) Phone.canvas().keyPressed(Phone.UP);
        Phone.waitForScreen(4, -1);
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                // A moving player marks the end of the countdown.
                return Game.player != null && Game.player.speed > 0L;
            }
        });
        if (launch) Phone.canvas().keyReleased(Phone.UP);
    }

    // Waits until a car has taken a track object.
    private static void taken(final SpriteBase object) {
        Phone.waitFor("the object to be taken", new Phone.Condition() {
            public boolean holds() {
                return !object.active;
            }
        });
    }

    // A section with no star, bag or mission star within three sections of it.
    private static int clearSection() {
        int n = Game.track.pointCount();
        for (int s = 0; ; s++) {
            boolean clear = true;
            for (int i = 0; i < LoadingScene.trackObjects.size(); i++) {
                SpriteBase o = (SpriteBase) LoadingScene.trackObjects.elementAt(i);
                int d = Math.abs(o.order - s);
                // Distance wraps around the lap. For example, on 200 sections, orders 1 and 198
                // are 3 apart.
                if ((o.layer == 0 || o.layer == 1 || o.layer == 5) && Math.min(d, n - d) <= 3) clear = false;
            }
            if (clear) return s;
        }
    }

    private static int lapsDone(Unit[] cars) {
        int n = 0;
        for (int i = 0; i < cars.length; i++) if (cars[i].lapCount > 0) n++;
        return n;
    }

    static long heading(Unit car) {
        return Geometry.angleOf(car.velocity.y, car.velocity.x);
    }

    // How far a car is from the middle of the road, in units.
    static double offCentre(Unit car) {
        Position r = new Position(), l = new Position();
        // r and l are the right and left ends of the section after the car's.
        Game.track.segmentEnds(car.segmentIndex + 1, r, l);
        double ex = l.x - r.x, ez = l.z - r.z;
        // t is the car's place along r to l: 0 at r, 1 at l.
        double t = ((car.position.x - r.x) * ex + (car.position.z - r.z) * ez) / (ex * ex + ez * ez);
        // For example, a 6-unit-wide section with t = 0.9 gives 0.4 * 6 = 2.4 units.
        return Math.abs(t - 0.5) * Math.sqrt(ex * ex + ez * ez) / 65536.0;
    }

    // The race as the player would see it, drawn into pixels.
    static void snapshot(int[] pixels) {
        try {
            // subScene is private, so it is read through reflection.
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("subScene");
            f.setAccessible(true);
            Image image = Image.createImage(240, 320);
            ((LoadingScene) f.get(Phone.canvas())).paint(image.getGraphics());
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        } catch (Exception e) {
            // A reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
