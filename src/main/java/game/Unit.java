/*
 * Simulates one racer on the track, steered either by player keys (side 0) or by a built-in AI.
 * The caller must run setSlotCount and setSprites before update or draw, because the slot table
 * and sprites start out null. Each update tick caps speed from stats, modifiers and slope, then
 * advances the animation timers. It then reads a key or picks an AI target, runs checkCollisions
 * and moves along the path. Items come from bag pickups into a slot queue; some act at once,
 * others after an effect animation ends. Statuses reach other units through setStatusEffect and
 * take hold in applyStatus once their own animation finishes.
 */
package game;

import app.graphics.Sprite;
import app.util.Drawable;
import app.util.GameUtils;
import app.util.Geometry;
import game.track.AnimatedSprite;
import game.track.Game;
import game.track.PathFollower;
import game.track.Position;
import game.track.Screen;
import game.track.SpriteBase;
import game.track.Vector2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends PathFollower implements Drawable, GameConfig {

	public Sprite frontSprite = null;
	public Sprite backSprite = null;
	public Sprite boostSprite = null;
	public Sprite brakeSprite = null;
	private Sprite itemEffect = null;
	private Sprite statusEffect = null;
	/**
	 * Drop groups stored as Byte, waiting to be spawned behind the unit; update spawns one every
	 * third frame tick.
	 */
	private Vector pendingSpawns = new Vector();
	public int side = 0;
	public int rank = 0;
	public int slotCount = 2;
	/**
	 * Each row is {item, timer}. An item of -1 marks an empty row, and filled rows stay packed at
	 * the front because addSlot fills the first gap and useSlot shifts items up.
	 */
	public short[][] slots;
	/**
	 * The timers below count ticks down to zero; any positive value means the effect is active.
	 */
	public int padBoostTimer = 0;
	public int blindTimer = 0;
	/**
	 * While positive, update skips key handling for the player and boost/item decisions for the
	 * AI; layer 4 objects set it to 10.
	 */
	private int cooldown = 0;
	/**
	 * Sum of rank gaps passed on by other units' item 0; lengthens the slowdown status in
	 * applyStatus.
	 */
	private int levelBonus = 0;
	private int slowdownTimer = 0;
	private int crawlTimer = 0;
	private int guardTimer = 0;
	/**
	 * Number of incoming statuses that guard can still absorb while guardTimer is positive.
	 */
	private int guardCharges = 0;
	public int turboTimer = 0;
	/**
	 * AI only: track objects within a squared-distance limit, rebuilt whenever the unit enters a
	 * new segment.
	 */
	private Vector nearbyTargets = new Vector();
	/**
	 * Kept within 0 to 105000; boost drains it and regen, pickups and item 4 refill it.
	 */
	public int energy = 0;
	private long travelBearing;
	/**
	 * Travel bearing relative to the camera direction; refreshed only while inView and read by
	 * draw to choose a lean frame.
	 */
	private long heading;
	private int pulseTimer = 0;
	private int glowTimer = 0;
	private int sparkTimer = 0;
	/**
	 * Up to ten pickup star animations can play at once; 0 marks a free entry and positive values
	 * are the current frame.
	 */
	private int[] starTimers = new int[10];
	private int[] bonusStarTimers = new int[10];
	/**
	 * Sign gives the turn direction and the magnitude grows by one each tick; draw shows frame
	 * magnitude/2.
	 */
	private int swingTimer = 0;
	/**
	 * -1 allows a hazard hit; otherwise holds the segment of the last hit until checkCollisions
	 * clears it on a segment change.
	 */
	private int lastHitSegment = -1;
	/**
	 * These four stats stay zero until setSprites fills them from the stat tables.
	 */
	private int attackPower;
	private int defensePower;
	private int speedStat;
	private int armorStat;
	public boolean inView = true;
	/**
	 * Item ids for which this unit gets the stronger variant of an item or status, picked from the
	 * back sprite id.
	 */
	private byte[] specialTypes = null;
	/**
	 * Shared by all units but changed only by the player branch of update; held between -5 and 5
	 * and drawn as the player's lean.
	 */
	public static int sideBias = 0;
	/**
	 * Reset to 0 each time it crosses zero, so each qualifying tick moves sideBias by exactly one
	 * step.
	 */
	public static int sideCounter = 0;
	private byte itemId = -1;
	private byte statusId = -1;
	private boolean statusSpecial = false;
	/**
	 * Static scratch vector shared by every unit in checkCollisions, so it holds nothing between
	 * calls.
	 */
	private static Vector2 scratchVector = new Vector2();
	/**
	 * Effects this unit dropped; checkCollisions ignores them, and update drops them from this
	 * list once they are farther than 7.2e9 in squared distance.
	 */
	private Vector ownDrops = new Vector();
	private static double scaleFactor = 0.6;
	// Collision radius per sprite type
	private static long[] collisionRadii;

	static {
		// Each entry is a base radius scaled by 0.6 and truncated to long, e.g. 32000 becomes
		// 19200 and 18000 becomes 10800. Entries are indexed by frontSprite.getId(), so that
		// type must stay below 8 or collision checks will throw.
		collisionRadii = new long[]{
			(long)(32000.0 * scaleFactor),
			(long)(22000.0 * scaleFactor),
			(long)(25000.0 * scaleFactor),
			(long)(18000.0 * scaleFactor),
			(long)(25000.0 * scaleFactor),
			(long)(32000.0 * scaleFactor),
			(long)(36000.0 * scaleFactor),
			(long)(36000.0 * scaleFactor)
		};
	}

	/**
	 * Counts steerRight calls; the player branch resets it when a key falls through to the default
	 * case.
	 */
	private int rightSteerCount = 0;

	/**
	 * Starts at rest with the normal-mode values that setNormalMode also uses (top speed 40000,
	 * acceleration 350).
	 */
	public Unit(Position start, int side) {
		super(start);

		this.side = side;

		GameUtils.randomBelow(100);

		topSpeed = 40000L;
		acceleration = 350L;
		speed = 0L;
	}

	/**
	 * Replaces any held items with n empty rows. n must be at least 1 because rotateSlots and
	 * useSlot read slots[0].
	 */
	public final void setSlotCount(int n) {
		slotCount = n;
		slots = new short[slotCount][2];

		for (int i = slots.length - 1; i >= 0; i--) {
			slots[i][0] = -1;
			slots[i][1] = -1;
		}
	}

	/**
	 * A value of 0 or 100 or beyond is ignored and the previous lanePercent is kept.
	 */
	public final void setLevel(int n) {
		if (n > 0 && n < 100) {
			lanePercent = n;
		}
	}

	/**
	 * Fills the first empty slot. The item is dropped if the queue is full or item is negative.
	 */
	public final void addSlot(short item, boolean rollIn) {
		if (item < 0) {
			return;
		}

		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == -1) {
				slots[i][0] = item;
				if (rollIn) {
					// A non-zero timer stops the player from firing this item in useSlot; AI units
					// ignore the timer.
					slots[i][1] = 189;
				} else {
					slots[i][1] = 0;
				}
				break;
			}
		}
	}

	/**
	 * Counts all filled rows, so the result is the queue length while rows stay packed.
	 */
	public final int countSlots() {
		int n = 0;
		for (int i = slots.length - 1; i >= 0; i--) {
			if (slots[i][0] != -1) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Rotates only the filled run of rows, each item keeping its timer. Forward turns [A,B,C,-1]
	 * into [B,C,A,-1], backward into [C,A,B,-1]. An empty first row leaves the table unchanged.
	 */
	public final void rotateSlots(boolean forward) {
		if (slots[0][0] == -1) {
			return;
		}

		if (forward) {
			short firstItem = slots[0][0];
			short firstTimer = slots[0][1];
			// Each row takes its successor until the first empty one, which receives the old first
			// item; on a full table the last row receives it.
			for (int i = 0; i <= slots.length - 1; i++) {
				if (i + 1 <= slots.length - 1) {
					slots[i][0] = slots[i + 1][0];
					slots[i][1] = slots[i + 1][1];

					if (slots[i][0] == -1) {
						slots[i][0] = firstItem;
						slots[i][1] = firstTimer;
						break;
					}
				} else {
					slots[i][0] = firstItem;
					slots[i][1] = firstTimer;
				}
			}
		} else {
			// j ends as the index of the last filled row.
			int j = 0;

			for (int i = 0; i <= slots.length - 1 && slots[i][0] != -1; i++) {
				j = i;
			}

			short lastItem = slots[j][0];
			short lastTimer = slots[j][1];
			for (int i = j; i >= 0; i--) {
				if (i > 0) {
					slots[i][0] = slots[i - 1][0];
					slots[i][1] = slots[i - 1][1];
				} else {
					slots[i][0] = lastItem;
					slots[i][1] = lastTimer;
				}
			}
		}
	}

	/**
	 * Resets all four sprites to animation index 0, then derives specialTypes from the back sprite
	 * id and stats from the front sprite id. Ids outside 8 to 16 leave specialTypes untouched. For
	 * opponents, a difficulty outside 0 to 2 leaves the stats unchanged.
	 */
	public final void setSprites(Sprite front, Sprite back, Sprite move, Sprite attack) {
		frontSprite = front;
		backSprite = back;
		boostSprite = move;
		brakeSprite = attack;
		frontSprite.setIndex(0);
		backSprite.setIndex(0);
		boostSprite.setIndex(0);
		brakeSprite.setIndex(0);
		switch (backSprite.getId()) {
			case 8:
				specialTypes = new byte[]{4};
				break;
			case 9:
				specialTypes = new byte[]{0};
				break;
			case 10:
				specialTypes = new byte[]{2};
				break;
			case 11:
				specialTypes = new byte[]{3};
				break;
			case 12:
				specialTypes = new byte[]{6};
				break;
			case 13:
				specialTypes = new byte[]{5};
				break;
			case 14:
				specialTypes = new byte[]{7};
				break;
			case 15:
				specialTypes = new byte[]{1};
				break;
			case 16:
				// Id 16 gets two special types: one below 4 and one from randomRange(4, 8).
				specialTypes = new byte[]{(byte)GameUtils.randomBelow(4), (byte)GameUtils.randomRange(4, 8)};
				break;
		}
		// Both stat tables are indexed by this row, which is derived from the front sprite id.
		int tableIndex = LoadingScene.rankIndex(LoadingScene.fromRankSlot(frontSprite.getId()));
		if (this.side == 0) {
			attackPower = RaceScreen.statValues[tableIndex][0];
			defensePower = RaceScreen.statValues[tableIndex][1];
			speedStat = RaceScreen.statValues[tableIndex][2];
			armorStat = RaceScreen.statValues[tableIndex][3];
		} else {
			// Opponent stats come from opponentStats, from statLimits, or from the average of
			// both, depending on difficulty.
			switch (LoadingScene.difficulty) {
				case 0:
					attackPower = GameConfig.opponentStats[tableIndex][0];
					defensePower = GameConfig.opponentStats[tableIndex][1];
					speedStat = GameConfig.opponentStats[tableIndex][2];
					armorStat = GameConfig.opponentStats[tableIndex][3];
					break;
				case 1:
					attackPower = (RaceScreen.statLimits[tableIndex][0] + GameConfig.opponentStats[tableIndex][0]) / 2;
					defensePower = (RaceScreen.statLimits[tableIndex][1] + GameConfig.opponentStats[tableIndex][1]) / 2;
					speedStat = (RaceScreen.statLimits[tableIndex][2] + GameConfig.opponentStats[tableIndex][2]) / 2;
					armorStat = (RaceScreen.statLimits[tableIndex][3] + GameConfig.opponentStats[tableIndex][3]) / 2;
					break;
				case 2:
					attackPower = RaceScreen.statLimits[tableIndex][0];
					defensePower = RaceScreen.statLimits[tableIndex][1];
					speedStat = RaceScreen.statLimits[tableIndex][2];
					armorStat = RaceScreen.statLimits[tableIndex][3];
					break;
			}
		}
	}

	/**
	 * Returns the top speed scaled by the global speed percent and attackPower. For AI units it
	 * also applies a rank-based adjustment against the player.
	 */
	private long computeSpeedCap() {
		long base = topSpeed * LoadingScene.speedPercent / 100L;
		// Raises the speed cap by up to 40 percent of attackPower. For example, base=40000 with
		// attackPower=50 gives 40000+8000=48000.
		long cap = base + (base * 40L * attackPower) / 10000L;

		Unit player = (Unit)Game.player;

		if (side != 0) {
			// Ten percent per rank of difference. AI rank 1 against player rank 3 gives x=-20, so
			// the cap drops to 80 percent. AI rank 4 against player rank 2 gives x=20, a 20
			// percent raise that applies only if the player is a lap ahead or more than 30
			// segments further.
			int x = (rank - player.rank) * 10;

			if (x < 0 ||
			    (x > 0
				&& (
				       player.lapCount > lapCount
					   || player.segmentIndex - segmentIndex > 30
				   )
			    )
			   ) {
				cap = (cap * (100 + x)) / 100L;
			}
		}

		return cap;
	}

	/**
	 * Base steer angle raised by up to 80 percent of speedStat, plus a speed term that adds the
	 * whole speedSteerAngle when speed equals topSpeed. topSpeed is only ever set to 40000 or
	 * 50000 here, so the division cannot be by zero.
	 */
	private long computeSteerStep() {
		long base = GameConfig.steerAngle;
		long step = base + (base * 80L * speedStat) / 10000L;

		return step + (GameConfig.speedSteerAngle * speed) / topSpeed;
	}

	/**
	 * armorStat 50 gives exactly the scaled base angle, 0 gives twice that, and 100 gives no shove
	 * at all.
	 */
	private long computeShoveAngle() {
		long base = GameConfig.shoveAngle * LoadingScene.speedPercent / 100L;

		return (base * 200L * (100 - armorStat)) / 10000L;
	}

	/**
	 * Adds half the cap and clamps to the cap, so a stationary unit starts at half its cap. Energy
	 * begins at half of the 105000 maximum.
	 */
	public final void launch() {
		speed += computeSpeedCap() / 2L;

		speed = GameUtils.clampLong(speed, 0L, computeSpeedCap());

		energy = 52500;
	}

	private boolean hasType(byte b) {
		if (specialTypes == null) {
			return false;
		}

		for (int i = 0; i < specialTypes.length; i++) {
			if (specialTypes[i] == b) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs one tick in this order: speed and cap, timers, bearing, input or AI, collisions, path
	 * advance, energy, status timers, finished effect animations, spawns, and the AI target
	 * rescan. player is only read for its rank in the AI branch.
	 */
	public final void update(Unit player, int key) {
		long accelStep = acceleration * LoadingScene.speedPercent / 100L;
		// Acceleration is raised by up to 120 percent of defensePower. Step 350 at speedPercent
		// 100 with defensePower 50 gives 350+210=560. During braking the step is negative.
		speed += accelStep + (accelStep * 120L * defensePower) / 10000L;

		// slope is in 16.16 fixed point, so a slope of 65536 adds 50000 to the cap.
		long curveBonus = (50000L * slope) >> 16;
		long maxSpeed = computeSpeedCap() + curveBonus;

		// Only the first active effect in this order sets the cap. Slowdown and crawl scale it
		// down, while pad boost, blind and turbo replace it with a fixed value.
		if (slowdownTimer > 0) {
			maxSpeed = (maxSpeed * 30L) / 100L;
		} else if (crawlTimer > 0) {
			maxSpeed = (maxSpeed * 20L) / 100L;
		} else if (padBoostTimer > 0) {
			// 80001 matches the speed that pads and applyEffect set, so a boosted unit keeps that
			// speed. Turbo's 90002 likewise matches the speed set by a blinding hit.
			maxSpeed = 80001L;
		} else if (blindTimer > 0) {
			maxSpeed = 80001L;
		} else if (turboTimer > 0) {
			maxSpeed = 90002L;
		}

		// The lower bound catches braking, whose negative acceleration can take speed below zero.
		if (speed > maxSpeed) {
			speed = maxSpeed;
		} else if (speed < 0L) {
			speed = 0L;
		}

		// Only these three tick down before the boost drain; guard, slowdown and crawl tick down
		// later in update.
		if (padBoostTimer > 0) {
			padBoostTimer--;
		}
		if (blindTimer > 0) {
			blindTimer--;
		}
		if (turboTimer > 0) {
			turboTimer--;
		}

		Position tmp;

		for (int j = 0; j < ownDrops.size(); j++) {
			AnimatedSprite pickup = (AnimatedSprite)ownDrops.elementAt(j);
			long dist = Position.distanceSq(pickup.position, position);
			if (dist > 7200000000L) {
				// j is stepped back after a removal so the element that slides into j is not
				// skipped.
				ownDrops.removeElementAt(j);
				j--;
			}
		}

		// Swing, pulse and glow last two ticks per animation frame, which matches the /2 in draw.
		// Spark and the star timers advance one frame per tick.
		if (swingTimer > 0) {
			swingTimer++;
			if (swingTimer >= LoadingScene.effectSprites[11].getFrameCount(1) << 1) {
				swingTimer = 0;
			}
		} else if (swingTimer < 0) {
			swingTimer--;
			// The unary minus applies before the shift, so the limit is minus twice the frame
			// count of animation 0.
			if (swingTimer <= -LoadingScene.effectSprites[11].getFrameCount(0) << 1) {
				swingTimer = 0;
			}
		}

		if (pulseTimer > 0) {
			pulseTimer++;
			if (pulseTimer >= LoadingScene.effectSprites[9].getFrameCount(0) << 1) {
				pulseTimer = 0;
			}
		}
		if (glowTimer > 0) {
			glowTimer++;
			if (glowTimer >= LoadingScene.effectSprites[10].getFrameCount(0) << 1) {
				glowTimer = 0;
			}
		}
		if (sparkTimer > 0) {
			sparkTimer++;
			if (sparkTimer >= LoadingScene.effectSprites[12].getFrameCount(0)) {
				sparkTimer = 0;
			}
		}

		for (int j = 0; j < starTimers.length; j++) {
			if (starTimers[j] > 0) {
				starTimers[j]++;
				if (starTimers[j] >= LoadingScene.effectSprites[8].getFrameCount(0)) {
					starTimers[j] = 0;
				}
			}
		}

		for (int j = 0; j < bonusStarTimers.length; j++) {
			if (bonusStarTimers[j] > 0) {
				bonusStarTimers[j]++;
				if (bonusStarTimers[j] >= LoadingScene.effectSprites[14].getFrameCount(0)) {
					bonusStarTimers[j] = 0;
				}
			}
		}

		// heading is only needed to draw the unit, so the camera-relative angle is skipped when
		// the unit is out of view.
		travelBearing = Geometry.angleOf(velocity.y, velocity.x);
		if (inView) {
			tmp = position.delta(Game.camera.position);
			long cameraAngle = Geometry.angleOf(-tmp.z, tmp.x);
			heading = Geometry.angleDiff(travelBearing, cameraAngle);
		}
		if (side == 0) {
			if (cooldown > 0) {
				cooldown--;
			} else {
				// Moves sideBias one step per tick toward the held direction, and back toward 0
				// when no steering key is held. Holding left five ticks takes it from 0 to -5;
				// releasing returns it one step per tick.
				switch (key) {
					case 3:
					case 14:
						if (--sideCounter < 0) {
							sideCounter = 0;
							if (--sideBias < -5) {
								sideBias = -5;
							}
						}
						break;
					case 1:
					case 16:
						if (++sideCounter > 0) {
							sideCounter = 0;
							if (++sideBias > 5) {
								sideBias = 5;
							}
						}
						break;
					default:
						if (sideBias < 0) {
							if (++sideCounter > 0) {
								sideCounter = 0;
								if (++sideBias > 5) {
									sideBias = 5;
								}
							}
						} else if (sideBias > 0) {
							if (--sideCounter < 0) {
								sideCounter = 0;
								if (--sideBias < -5) {
									sideBias = -5;
								}
							}
						}
				}

				switch (key) {
					case 0:
					case 12:
						setBoostMode();
						GameCanvas.clearKeys();
						break;
					case 2:
					case 18:
						// Acceleration -800 marks braking: update subtracts speed each tick, draw
						// shows the brake sprite, and the check after this switch ends braking
						// once the key is released.
						topSpeed = 40000L;
						acceleration = -800L;
						break;
					case 3:
					case 14:
						steerLeft();
						break;
					case 1:
					case 16:
						steerRight();
						break;
					case 4:
					case 15:
						if (useSlot()) {
							GameCanvas.clearKeys();
						}
						break;
					case 11:
					case 17:
						break;
					default:
						rightSteerCount = 0;
				}
			}
			if (acceleration == -800L && key != 2 && key != 18) {
				setNormalMode();
			}
			checkCollisions();
			// advance reports a turn direction; a non-zero value starts the swing animation with
			// that sign.
			int turn = super.advance(Game.track);
			if (turn != 0) {
				swingTimer = (turn < 0) ? -1 : 1;
			}
			if (changedSegment) {
				// -1 remains if no highlight range of the current stage contains the new segment;
				// otherwise the first matching range sets the color.
				LoadingScene.backgroundColor = -1;

				for (int j = 0; j < GameConfig.highlightRanges[LoadingScene.stage].length; j++) {
					if (GameUtils.isBetween(segmentIndex,
										 GameConfig.highlightRanges[LoadingScene.stage][j][0],
										 GameConfig.highlightRanges[LoadingScene.stage][j][1]
									 )) {
						LoadingScene.backgroundColor = GameConfig.highlightRanges[LoadingScene.stage][j][2];
						break;
					}
				}
				LoadingScene.showCurveWarning(segmentIndex);
			}
		} else {
			if (cooldown > 0) {
				cooldown--;
			} else {
				// While boosting (acceleration 800) the AI keeps boosting until the drain below
				// empties energy. Otherwise it boosts only above half energy. It fires the front
				// item every tick it has one.
				if (acceleration != 800L) {
					if (energy > 52500) {
						setBoostMode();
					} else {
						setNormalMode();
					}
				}
				if (countSlots() > 0) {
					useSlot();
				}
			}
			// AI steering starts after segment 20 of the first lap.
			if (lapCount > 0 || segmentIndex > 20) {
				SpriteBase nearest = null;

				long nearestDist = Long.MAX_VALUE;

				for (int j = 0; j < nearbyTargets.size(); j++) {
					SpriteBase candidate = (SpriteBase)nearbyTargets.elementAt(j);
					// Layer 0 and hidden or inactive objects are never chosen; the list is already
					// limited to visible objects when it is built.
					if (candidate.layer > 0 && candidate.active) {
						long dist = Position.distanceSq(candidate.position, position);
						if (dist < nearestDist) {
							nearestDist = dist;
							nearest = candidate;
						}
					}
				}
				// An AI unit whose rank number is below the player's ignores targets and only
				// follows its lane.
				if (rank < player.rank) {
					nearest = null;
				}

				boolean steered = false;
				if (nearest != null) {
					tmp = nearest.position.delta(position);
					long targetAngle = Geometry.angleOf(-tmp.z, tmp.x);
					long diff;
					// Only targets within a quarter turn of the current bearing are chased. Layer 1
					// and 2 targets are tracked with a dead zone of the sight range, and other
					// layers only within the 7.2e9 squared distance.
					if (Math.abs((diff = Geometry.angleDiff(travelBearing, targetAngle))) < Geometry.PI / 2L) {
						if ((nearest.layer == 1) || (nearest.layer == 2)) {
							if (Math.abs(diff) > computeSteerStep()) {
								if (diff > 0L) {
									steerRight();
								} else {
									steerLeft();
								}
							}
							steered = true;
						} else if (nearestDist < 7200000000L) {
							if (diff > 0L) {
								steerRight();
							} else {
								steerLeft();
							}
							steered = true;
						}
					}
				}

				if (!steered) {
					PathFollower.placeFrame(Game.track, segmentIndex);
					PathFollower.laneSpan.set(PathFollower.rearRight.delta(PathFollower.rearLeft));
					// The aim point lies lanePercent percent of the way across the segment from
					// rearLeft to rearRight. setLevel keeps lanePercent between 1 and 99.
					PathFollower.aimPoint.set(
						PathFollower.rearLeft.x + (PathFollower.laneSpan.x * lanePercent) / 100L,
						PathFollower.rearLeft.y + (PathFollower.laneSpan.y * lanePercent) / 100L,
						PathFollower.rearLeft.z + (PathFollower.laneSpan.z * lanePercent) / 100L
					);
					tmp = PathFollower.aimPoint.delta(position);
					long targetAngle = Geometry.angleOf(-tmp.z, tmp.x);
					long diff;
					// Differences no larger than one steer step are left alone, because one call
					// rotates the velocity by a full step.
					if (Math.abs((diff = Geometry.angleDiff(travelBearing, targetAngle))) > computeSteerStep()) {
						if (diff > 0L) {
							steerRight();
						} else {
							steerLeft();
						}
					}
				}
			}
			checkCollisions();
			int turn = super.advance(Game.track);
			if (turn != 0) {
				swingTimer = (turn < 0) ? -1 : 1;
			}
		}
		frontSprite.play(true);
		backSprite.play(true);
		boostSprite.play(true);
		brakeSprite.play(true);
		// Energy regenerates by 50 per tick unless the tutorial lock is set.
		if (!LoadingScene.tutorialLock) {
			energy += 50;
			energy = GameUtils.clampInt(energy, 0, 105000);
		}
		// Boost drains 800 energy per tick, offset by the +50 regen above. When energy reaches 0
		// the unit drops back to normal mode.
		if ((acceleration == 800L)
		    && padBoostTimer <= 0
		    && blindTimer <= 0
		    && turboTimer <= 0
		    && slowdownTimer <= 0
		    && crawlTimer <= 0) {
			energy -= 800;

			if (energy <= 0) {
				energy = 0;
				setNormalMode();
			}
		}

		if (guardTimer > 0) {
			guardTimer--;
		}
		if (slowdownTimer > 0) {
			slowdownTimer--;
		}
		if (crawlTimer > 0) {
			crawlTimer--;
		}
		// When play(true) returns true the animation is released and the item takes effect, so
		// items 1, 2, 5 and 6 act only after their animation has played.
		if (itemEffect != null && itemEffect.play(true)) {
			itemEffect.release();
			itemEffect = null;
			applyEffect(itemId);
		}

		if (statusEffect != null && statusEffect.play(true)) {
			statusEffect.release();
			statusEffect = null;
			applyStatus(statusId, statusSpecial);
		}

		// One queued drop is spawned at the unit's current position every third frame tick, which
		// leaves a short trail behind a moving unit.
		if (pendingSpawns.size() > 0 && LoadingScene.frameTicks % 3L == 0L) {
			byte dropGroup = ((Byte)pendingSpawns.elementAt(0)).byteValue();
			AnimatedSprite spawn = new AnimatedSprite((byte)5, new Position(position));
			spawn.group = dropGroup;
			spawn.frames = LoadingScene.effectSprites[dropGroup];
			LoadingScene.effects.addElement(spawn);
			ownDrops.addElement(spawn);

			pendingSpawns.removeElementAt(0);
		}

		// The AI target list is rebuilt only on a segment change, so objects that appear in
		// between are seen at the next segment.
		if (side != 0 && changedSegment && (lapCount > 0 || segmentIndex > 20)) {
			nearbyTargets.removeAllElements();

			for (int j = 0; j < LoadingScene.trackObjects.size(); j++) {
				SpriteBase spriteBase = (SpriteBase)LoadingScene.trackObjects.elementAt(j);
				if (spriteBase.layer < 0) continue;
				if (!spriteBase.active) continue;
				if (!spriteBase.visible) continue;
				if (Position.distanceSq(spriteBase.position, position) < 3865470566400L) {
					nearbyTargets.addElement(spriteBase);
				}
			}
		}
	}

	/**
	 * Pops the front item and starts it. Returns true only when an item was popped; an empty
	 * queue, or a player item with a running timer, returns false. Items 0, 4 and 7 apply at once,
	 * items 1, 2, 5 and 6 start an effect animation first, and item 3 adds 200 guard ticks with 3
	 * charges directly.
	 */
	private boolean useSlot() {
		short popped = -1;
		if (slots[0][0] != -1) {
			// Player items with a non-zero timer stay queued, while AI units always fire. Each
			// remaining item moves up with its own timer.
			if (slots[0][1] == 0 || side != 0) {
				popped = slots[0][0];

				for (int i = 0; i < slots.length - 1; i++) {
					slots[i][0] = slots[i + 1][0];
					slots[i][1] = slots[i + 1][1];
				}
				slots[slots.length - 1][0] = -1;
			}
		}

		// popped stays -1 when nothing was taken, which the sign check below rejects.
		byte item = (byte)popped;

		if (item < 0) {
			return false;
		}

		// An unfinished earlier item is applied immediately, so replacing it never loses its
		// effect.
		if (itemEffect != null) {
			itemEffect.release();
			itemEffect = null;
			applyEffect(itemId);
		}

		itemId = item;

		switch (itemId) {
			case 0:
			case 7: applyEffect(itemId); break;
			case 1:
			case 2:
			case 5:
			case 6: {
				Sprite sprite = new Sprite(LoadingScene.sceneFile, LoadingScene.effectSpriteId((short)item));
				sprite.setIndex(0);
				itemEffect = sprite;
				break;
			}
			case 3: guardTimer += 200; guardCharges = 3; break;
			case 4: applyEffect(itemId); break;
		}

		return true;
	}

	/**
	 * Schedules a status on this unit. Statuses 0 to 2 play an animation (index 1) and take hold
	 * through applyStatus when it ends. A status that is still playing is applied at once before
	 * it is replaced. Other non-negative ids are stored but start nothing.
	 */
	private void setStatusEffect(byte id, boolean special) {
		if (id < 0) {
			return;
		}

		if (statusEffect != null) {
			statusEffect.release();
			statusEffect = null;
			applyStatus(statusId, statusSpecial);
		}

		statusId = id;
		statusSpecial = special;

		switch (statusId) {
			case 0:
			case 1:
			case 2:
				Sprite sprite = new Sprite(LoadingScene.sceneFile, LoadingScene.effectSpriteId((short)id));
				sprite.setIndex(1);
				statusEffect = sprite;
				break;
		}
	}

	/**
	 * Applies an item used by this unit. Items 1 (only the special variant) and 7 reach the final
	 * speed set; every other case returns first.
	 */
	private void applyEffect(byte item) {
		Unit other;
		AnimatedSprite spawn;

		switch (item) {
			case 0:
				// For every unit ranked behind this one, the rank gap is added to its levelBonus.
				// showTaunt is called once per affected unit.
				for (int j = 0; j < LoadingScene.cars.length; j++) {
					other = LoadingScene.cars[j];
					if (!other.equals(this)) {
						int delta = rank - other.rank;
						if (delta > 0) {
							other.levelBonus += delta;
							other.setStatusEffect(item, hasType(item));
							LoadingScene.showTaunt(this, null);
						}
					}
				}
				return;
			case 1:
				// The first car with rank 0 receives status 1, which may be this unit itself. The
				// special variant also gives this unit 30 turbo ticks.
				for (int j = 0; j < LoadingScene.cars.length; j++) {
					other = LoadingScene.cars[j];
					if (other.rank == 0) {
						other.setStatusEffect(item, hasType(item));
						LoadingScene.showTaunt(this, other);
						break;
					}
				}
				if (hasType(item)) {
					turboTimer += 30;
				} else {
					return;
				}
				break;
			case 2:
				Unit victim = null;

				int lastRank = -1;
				// Picks the other unit with the largest rank number still below this unit's. For
				// rank 3 with others at 0, 1 and 2, the victim is rank 2. The special variant
				// ignores the Screen.range squared-distance limit.
				for (int j = 0; j < LoadingScene.cars.length; j++) {
					other = LoadingScene.cars[j];
					if (!other.equals(this)
					    && other.rank < rank &&
					    lastRank < other.rank
					   ) {
						victim = other;
						lastRank = other.rank;
					}
				}
				if (victim != null
				    && (hasType(item) || Position.distanceSq(victim.position, position) < Screen.range)) {

					victim.setStatusEffect(item, false);
					LoadingScene.showTaunt(this, victim);
				}
				return;
			case 3:
				if (hasType(item)) {
					guardTimer = 200;
					guardCharges = 3;
				} else {
					guardTimer = 350;
					guardCharges = 5;
				}
				return;
			case 4:
				if (hasType(item)) {
					energy += 73500;
				} else {
					energy += 52500;
				}
				if (energy > 105000) {
					energy = 105000;
				}
				return;
			case 5:
				// One drop lands at the unit's position; the special variant queues two more for
				// the timed spawning in update.
				spawn = new AnimatedSprite((byte)5, new Position(position));
				spawn.group = item;
				spawn.frames = LoadingScene.effectSprites[item];
				LoadingScene.effects.addElement(spawn);
				ownDrops.addElement(spawn);
				if (hasType(item)) {
					for (int i = 0; i < 2; i++) {
						pendingSpawns.addElement(new Byte((byte)5));
					}
				}
				LoadingScene.showTaunt(this, null);
				return;
			case 6:
				// The drop lands five segments ahead, midway between the target and rearRight
				// points of that frame. Its order wraps the segment index by the track's point
				// count.
				PathFollower.placeFrame(Game.track, segmentIndex + 5);
				spawn = new AnimatedSprite(
					(byte)5,
					new Position((PathFollower.target.x + PathFollower.rearRight.x) / 2L, (PathFollower.target.y + PathFollower.rearRight.y) / 2L, (PathFollower.target.z + PathFollower.rearRight.z) / 2L)
				);
				spawn.group = item;
				spawn.order = (short)((segmentIndex + 5) % Game.track.pointCount());
				spawn.frames = LoadingScene.effectSprites[item];
				LoadingScene.effects.addElement(spawn);
				ownDrops.addElement(spawn);
				return;
			case 7:
				if (hasType(item)) {
					turboTimer += 150;
				} else {
					turboTimer += 60;
				}
				break;
			default:
				return;
		}

		speed = 80001L;
	}

	/**
	 * While guard is active each incoming status uses up one charge. With 3 charges the first two
	 * are absorbed, and the third ends guard and takes hold. Any status that takes hold cancels
	 * pad, blind and turbo boosts.
	 */
	private void applyStatus(byte statusId, boolean special) {
		if (guardTimer > 0) {
			guardCharges--;

			if (guardCharges > 0) {
				return;
			} else {
				guardTimer = 0;
			}
		}

		switch (statusId) {
			case 0:
				if (special) {
					// Slowdown duration grows with levelBonus: 4 per point in the special case and 3
					// otherwise. For example, levelBonus 2 gives 23 or 16.
					slowdownTimer = 15 + (levelBonus << 2);
				} else {
					slowdownTimer = 10 + (levelBonus * 3);
				}
				clearTimers();
				break;
			case 1:
				// Removes all speed, leaving 1 when speed was at least 1.
				damage(100, 1L);
				pulseTimer = 1;
				clearTimers();
				break;
			case 2:
				crawlTimer = 60;
				clearTimers();
				break;
		}
	}

	private void clearTimers() {
		this.padBoostTimer = 0;
		this.blindTimer = 0;
		this.turboTimer = 0;
	}

	/**
	 * Runs three passes: against other in-view units, against active visible track objects by
	 * layer, and against dropped effects not owned by this unit. lastHitSegment is cleared at the
	 * end of a segment change, after this tick's hazard check.
	 */
	private void checkCollisions() {
		boolean foundUnitEnemy = false;

		if (inView) {
			for (int i = 0; i < LoadingScene.cars.length; i++) {
				Unit otherUnit = LoadingScene.cars[i];
				if (otherUnit.equals(this)) {
					continue;
				}
				if (!otherUnit.inView) {
					continue;
				}
				long maxRange = collisionRadii[frontSprite.getId()] + collisionRadii[otherUnit.frontSprite.getId()];
				if (Position.withinRange(otherUnit.position, position, maxRange)) {
					foundUnitEnemy = true;
					// The unit with the lower armorStat loses 30 percent of its speed; on equal
					// armor the other unit does.
					if (armorStat < otherUnit.armorStat) {
						damage(30, 1L);
					} else {
						otherUnit.damage(30, 1L);
					}
					Position line = otherUnit.position.delta(position);
					scratchVector.set(line.x, -line.z);
					// The sign of the cross product tells which side the other unit is on; both
					// are then turned in opposite directions.
					if (velocity.cross(scratchVector) > 0L) {
						shove(computeShoveAngle());
						otherUnit.shove(-otherUnit.computeShoveAngle());
					} else {
						shove(-computeShoveAngle());
						otherUnit.shove(otherUnit.computeShoveAngle());
					}

					if (side == 0 || otherUnit.side == 0) {
						LoadingScene.playerCollided = true;
					}
				}
			}
		}

		if (foundUnitEnemy && inView) {
			glowTimer = 1;
		}

		for (int i = 0; i < LoadingScene.trackObjects.size(); i++) {
			SpriteBase entity = (SpriteBase)LoadingScene.trackObjects.elementAt(i);
			if (entity.layer < 0) {
				continue;
			}
			if (!entity.active) {
				continue;
			}
			if (!entity.visible) {
				continue;
			}
			long maxRange;
			// Contact radius depends on the object: layer 5 animated sprites add 40000, layers 0
			// and 1 add 30000, layer 2 adds 20000 and all others 15000.
			if ((entity instanceof AnimatedSprite)
			    && (entity.layer == 5)) {
				maxRange = collisionRadii[frontSprite.getId()] + 40000L;
			} else if (entity.layer == 0 || entity.layer == 1) {
				maxRange = collisionRadii[frontSprite.getId()] + 30000L;
			} else if (entity.layer == 2) {
				maxRange = collisionRadii[frontSprite.getId()] + 20000L;
			} else {
				maxRange = collisionRadii[frontSprite.getId()] + 15000L;
			}

			if (Position.withinRange(entity.position, position, maxRange)) {
				// Collected objects on layers 0, 1 and 5 stop, and layer 5 is also hidden so it is
				// not picked up again.
				if (entity.layer == 0 || entity.layer == 1 || entity.layer == 5) {
					entity.stop();

					if (entity.layer == 5) {
						entity.visible = false;
					}
				}

				switch (entity.layer) {
					case 0:
					case 5:
						if (side == 0) {
							LoadingScene.bonusPoints++;
						}
						energy += 5000;
						energy = GameUtils.clampInt(energy, 0, 105000);

						if (inView) {
							for (int j = 0; j < starTimers.length; j++) {
								if (starTimers[j] == 0) {
									starTimers[j] = 1;
									break;
								}
							}
						}
						break;
					case 1:
						if (side == 0) {
							LoadingScene.bagCount++;
						}

						// roll is 1 to 100 and the row for this rank holds weights that are summed
						// until they reach it. Weights [50,30,20] with roll 65 stop at the second
						// column and add item probabilityTable[0][1]. If the weights never reach
						// the roll, nothing is added.
						int roll = GameUtils.randomBelow(100) + 1;

						int sum = 0;
						for (int k = 0; k < GameConfig.probabilityTable[rank + 1].length; k++) {
							sum += GameConfig.probabilityTable[rank + 1][k];
							if (sum >= roll) {
								addSlot(GameConfig.probabilityTable[0][k], true);
								break;
							}
						}

						if (inView) {
							for (int j = 0; j < bonusStarTimers.length; j++) {
								if (bonusStarTimers[j] == 0) {
									bonusStarTimers[j] = 1;
									break;
								}
							}
						}
						break;
					case 2:
						padBoostTimer += 30;
						speed = 80001L;
						break;
					case 3:
						// Hazards hit once per segment: lastHitSegment blocks a repeat until the unit
						// moves on, and no hit lands while any stun or pause is active.
						if (guardTimer <= 0
						    && padBoostTimer <= 0
						    && blindTimer <= 0
						    && turboTimer <= 0
						    && sparkTimer == 0
						    && lastHitSegment < 0) {
							boolean hit = false;
							if (entity instanceof AnimatedSprite) {
								Sprite sprite = ((AnimatedSprite)entity).frames;
								// For these two sprite ids the hazard only hits once its animation
								// has looped; other animated hazards always hit.
								if (sprite.getId() == 72 || sprite.getId() == 78) {
									if (sprite.loops > 0) {
										hit = true;
										if (inView) {
											pulseTimer = 1;
										}
									}
								} else {
									hit = true;
								}
							} else {
								hit = true;
							}

							if (hit) {
								damage(50, 1L);
								lastHitSegment = segmentIndex;
							}
						}
						break;
					case 4:
						if (guardTimer <= 0) {
							// Pushes the unit 25 degrees to a random side and suspends control for
							// 10 ticks, unless guard is active.
							cooldown = 10;

							// 25 degrees expressed in Geometry.PI units. The division is
							// done last to keep the precision.
							long angle = (25L * Geometry.PI) / 180L;
							shove(((GameUtils.randomBelow(100) >= 50) ? angle : -angle));
						}
						break;
				}
			}
		}

		AnimatedSprite effect;

		for (int j = 0; j < LoadingScene.effects.size(); j++) {
			effect = (AnimatedSprite)LoadingScene.effects.elementAt(j);
			long maxRange = collisionRadii[frontSprite.getId()] + 15000L;

			// A touched effect is removed whether or not guard blocked it. hasType checks this
			// unit's own specialTypes.
			if (Position.withinRange(effect.position, position, maxRange)
			    && !ownDrops.contains(effect)) {
				switch (effect.group) {
					case 5:
						if (guardTimer <= 0) {
							damage(50, 1L);
							if (inView) {
								sparkTimer = 1;
							}
						}
						break;
					case 6:
						if (guardTimer <= 0) {
							if (hasType(effect.group)) {
								blindTimer = 200;
							} else {
								blindTimer = 100;
							}

							// The blind cap of 80001 applies from the next tick, so this speed is
							// clamped down at once.
							speed = 90002L;
						}
						break;
				}

				LoadingScene.effects.removeElementAt(j);
				j--;
			}
		}

		if (changedSegment) {
			lastHitSegment = -1;
		}
	}

	/**
	 * Costs 30 percent of speed, but never below 1.
	 */
	public final void onWallHit() {
		damage(30, 1L);
	}

	/**
	 * speed 40000 with percent 30 becomes 40000-12000=28000. With minSpeed 5000, a speed of 4000
	 * is left as it is.
	 */
	private void damage(int percent, long minSpeed) {
		if (speed < minSpeed) {
			return;
		}

		// Removes that percent of the current speed, but never below minSpeed. A unit already
		// under minSpeed is left untouched.
		speed -= (percent * speed) / 100L;

		if (speed < minSpeed) {
			speed = minSpeed;
		}
	}

	/**
	 * Blindness reverses the direction. Steering costs (|angle|*10)>>16 percent of speed, floored
	 * at 5000, so any angle under 6554 costs nothing because that value truncates to 0.
	 */
	private void steerLeft() {
		long angle = computeSteerStep();
		if (blindTimer > 0) {
			angle = -angle;
		}
		velocity.rotate(angle);

		damage(((int)((Math.abs(angle) * 10L) >> 16)), 5000L);
	}

	/**
	 * Turns the opposite way from steerLeft by rotating with the negated angle.
	 */
	private void steerRight() {
		rightSteerCount++;

		long angle = computeSteerStep();
		if (blindTimer > 0) {
			angle = -angle;
		}
		velocity.rotate(-angle);

		damage(((int)((Math.abs(angle) * 10L) >> 16)), 5000L);
	}

	/**
	 * A positive delta turns the same way as steerRight.
	 */
	private void shove(long delta) {
		velocity.rotate(-delta);
	}

	/**
	 * acceleration 350 marks normal mode. This also ends braking and boosting, because both set
	 * other acceleration values.
	 */
	private void setNormalMode() {
		if (acceleration == 350L) {
			return;
		}

		acceleration = 350L;
		topSpeed = 40000L;
	}

	private void setBoostMode() {
		// Boost needs at least 600 energy and is idempotent.
		if (energy < 600) {
			return;
		}
		if (acceleration == 800L) {
			return;
		}

		// acceleration 800 marks boost mode for the energy drain, the AI branch and the boost
		// sprite in draw.
		topSpeed = 50000L;
		acceleration = 800L;
	}

	/**
	 * Draws at screen anchor ox, oy. sizeInput is added to the scale before the size percentage is
	 * taken, so a larger input gives a larger sprite.
	 */
	public final void draw(Graphics g, int ox, int oy, int sizeInput) {
		if (!inView) {
			return;
		}

		// Lean in sixths of leanAngle, clamped to ±5. The player uses -sideBias instead, so
		// steering input rather than camera angle sets its lean.
		int leanStep = (int)((heading * 6L << 2) / (GameConfig.leanAngle << 2));

		int animIndex = GameUtils.clampInt(leanStep, -5, 5);

		if (side == 0) {
			animIndex = -sideBias;
		}

		// Index 3 is the upright frame. Lean -1 to -5 maps to indexes 24 to 28, and lean 1 to 5
		// maps to 29 to 33.
		int facingId = 3;

		if (animIndex < 0) {
			facingId = 24 - (animIndex + 1);
		} else if (animIndex > 0) {
			facingId = 29 + (animIndex - 1);
		}
		frontSprite.setIndex(facingId);
		backSprite.setIndex(facingId);
		boostSprite.setIndex(facingId);
		brakeSprite.setIndex(facingId);

		int baseScale = (int)(Screen.scale >> 8);
		// The size percentage grows with sizeInput, then is rounded down to a multiple of 10. For
		// example, baseScale 100 with sizeInput 0 gives 120, which is clamped to 100.
		int size = ((baseScale + sizeInput) * 120) / baseScale;
		size -= size % 10;
		size = GameUtils.clampInt(size, SpriteBase.minSizePercent, 100);

		// Each 10 percent below full size adds one size step. Size 70 gives 3 steps, which also
		// divides the shadow offset by 4.
		int steps = (100 - size) / 10;
		int heightOffset = -(frontSprite.height * size) / 100;
		heightOffset += SpriteBase.shadowOffset / (steps + 1);
		int backOffset = -(GameConfig.backSpriteOffsets[frontSprite.getId()] * size) / 100;

		// Front sprite id 0 is drawn front first so its back part lands on top; every other id
		// draws the back first.
		if (frontSprite.getId() == 0) {
			frontSprite.draw(g, ox, oy + heightOffset, size, steps);
			backSprite.draw(g, ox, oy + heightOffset + backOffset, size, steps);
		} else {
			backSprite.draw(g, ox, oy + heightOffset + backOffset, size, steps);
			frontSprite.draw(g, ox, oy + heightOffset, size, steps);
		}

		if (acceleration == -800L) {
			brakeSprite.draw(g, ox, oy + heightOffset, size, steps);
		}

		// The overlay appears only once the player's lean reaches 3 steps either way.
		if (side == 0 && Math.abs(sideBias) >= 3) {
			LoadingScene.overlaySprite.setIndex(facingId);
			LoadingScene.overlaySprite.draw(g, ox, oy + heightOffset, null);
			LoadingScene.overlaySprite.play(true);
		}

		if (acceleration == 800L || padBoostTimer > 0 || blindTimer > 0 || turboTimer > 0) {
			boostSprite.draw(g, ox, oy + heightOffset, size, steps);
		}

		if (guardTimer > 0) {
			Sprite sprite = LoadingScene.effectSprites[3];
			// The guard animation loops every two ticks per frame for as long as guardTimer runs.
			sprite.setFrame((guardTimer % (sprite.getFrameCount(0) << 1)) / 2);
			sprite.draw(g, ox, oy + (size * -10) / 100, size, steps);
		}

		if (slowdownTimer > 0) {
			Sprite sprite = LoadingScene.effectSprites[0];
			sprite.setIndex(2);
			sprite.setFrame(slowdownTimer % (sprite.getFrameCount(2) << 1) / 2);
			sprite.draw(g, ox, oy + (size * -10) / 100, size, steps);
		}
		if (crawlTimer > 0) {
			Sprite sprite = LoadingScene.effectSprites[2];
			sprite.setIndex(2);
			sprite.setFrame(crawlTimer % (sprite.getFrameCount(2) << 1) / 2);
			sprite.draw(g, ox, oy + (size * -10) / 100, size, steps);
		}

		if (itemEffect != null) {
			itemEffect.draw(g, ox, oy, size, steps);
		}
		if (statusEffect != null) {
			statusEffect.draw(g, ox, oy, size, steps);
		}
		if (swingTimer != 0) {
			LoadingScene.effectSprites[11].setIndex((swingTimer < 0) ? 0 : 1);
			LoadingScene.effectSprites[11].setFrame(Math.abs(swingTimer) / 2);
			LoadingScene.effectSprites[11].draw(g, ox, oy, size, steps);
		}
		if (glowTimer != 0) {
			LoadingScene.effectSprites[10].setFrame(Math.abs(glowTimer) / 2);
			LoadingScene.effectSprites[10].draw(g, ox, oy, size, steps);
		}
		if (pulseTimer != 0) {
			LoadingScene.effectSprites[9].setFrame(Math.abs(pulseTimer) / 2);
			LoadingScene.effectSprites[9].draw(g, ox, oy, size, steps);
		}
		if (sparkTimer != 0) {
			LoadingScene.effectSprites[12].setFrame(Math.abs(sparkTimer));
			LoadingScene.effectSprites[12].draw(g, ox, oy, size, steps);
		}

		for (int i = 0; i < starTimers.length; i++) {
			if (starTimers[i] != 0) {
				LoadingScene.effectSprites[8].setFrame(Math.abs(starTimers[i]));
				LoadingScene.effectSprites[8].draw(g, ox, oy, size, steps);
			}
		}

		for (int i = 0; i < bonusStarTimers.length; i++) {
			if (bonusStarTimers[i] != 0) {
				LoadingScene.effectSprites[14].setFrame(Math.abs(bonusStarTimers[i]));
				LoadingScene.effectSprites[14].draw(g, ox, oy, size, steps);
			}
		}

		if (blindTimer != 0) {
			// The blind animation cycles through frames 0 to 3, two ticks each.
			LoadingScene.effectSprites[13].setFrame((blindTimer % 8) / 2);
			LoadingScene.effectSprites[13].draw(g, ox, oy + heightOffset + backOffset, size, steps);
		}

		// The player's last drawn screen position is published here.
		if (side == 0) {
			LoadingScene.playerScreenX = ox;
			LoadingScene.playerScreenY = oy;
		}
	}

	/**
	 * Releases all sprites and drops the three lists. The lists are created only at construction,
	 * so update must not run again on this unit; setSprites alone does not restore them.
	 */
	public final void reset() {
		super.reset();

		if (frontSprite != null) {
			frontSprite.release();
			frontSprite = null;
		}
		if (backSprite != null) {
			backSprite.release();
			backSprite = null;
		}
		if (boostSprite != null) {
			boostSprite.release();
			boostSprite = null;
		}
		if (brakeSprite != null) {
			brakeSprite.release();
			brakeSprite = null;
		}
		if (itemEffect != null) {
			itemEffect.release();
			itemEffect = null;
		}
		if (statusEffect != null) {
			statusEffect.release();
			statusEffect = null;
		}
		if (nearbyTargets != null) {
			nearbyTargets.removeAllElements();
			nearbyTargets = null;
		}
		if (ownDrops != null) {
			ownDrops.removeAllElements();
			ownDrops = null;
		}
		if (pendingSpawns != null) {
			pendingSpawns.removeAllElements();
			pendingSpawns = null;
		}

		specialTypes = null;
	}
}
