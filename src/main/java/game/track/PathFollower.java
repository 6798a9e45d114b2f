/*
 * Moves a follower along a ContourPath one step per advance call, in a plane whose axes are
 * position.x and the negated position.z. Each step proposes a candidate point along the velocity
 * at the current speed and keeps it inside walls that join the left ends and the right ends of
 * successive cross-sections. It then counts the sections passed to update segmentIndex and
 * lapCount, and sets the height between the two nearest sections. The static scratch positions are
 * shared by all instances.
 */
package game.track;

import app.util.Geometry;

public abstract class PathFollower extends AnimatedSprite {

    public Vector2 velocity = null;
    public int lanePercent = 50;
    public int segmentIndex = 0;
    public int lapCount = 0;
    private long velocityLength = 0L;
    public long speed = 0L;
    public long acceleration = 0L;
    public long topSpeed = 8192L;
    public long slope = 0L;
    protected boolean changedSegment = false;
    /**
     * Turn applied after a one-sided wall hit, a thirtieth of Geometry.PI.
     */
    private static final long WALL_TURN = Geometry.PI / 30L;

    private static Transform2D helper = new Transform2D();
    protected static Position laneSpan = new Position();
    protected static Position aimPoint = new Position();
    protected static Position target = new Position();
    protected static Position rearLeft = new Position();
    protected static Position rearRight = new Position();
    private static Position sectionLeft = new Position();
    private static Position sectionRight = new Position();
    private static Position center = new Position();
    private static Position probeA = new Position();
    private static Position probeB = new Position();
    private static Position anchor = new Position();
    private static Vector2 steerA = new Vector2();
    private static Vector2 steerB = new Vector2();
    private static Point2 candidate = new Point2();
    public long stepDistance = 0L;

    protected PathFollower(Position start) {
        super((byte) 6, start);
        velocity = new Vector2();
    }

    public final int advance(ContourPath path) {
        int hitSide = 0;
        changedSegment = false;
        velocityLength = velocity.length();
        if (velocityLength == 0L) System.out.println("error");
        // The velocity is normalised by its length, so speed alone sets the step length.
        candidate.x = position.x + velocity.x * speed / velocityLength;
        candidate.y = -(position.z - velocity.y * speed / velocityLength);
        path.segmentEnds(segmentIndex + 1, rearRight, rearLeft);
        int passed = 0;
        // Counts the sections the straight move would pass, so the wall check below covers all of
        // them.
        while (passesSection(rearLeft, rearRight)) {
            passed++;
            path.segmentEnds(segmentIndex + 1 + passed, rearRight, rearLeft);
        }
        int hitLeft = 0, hitRight = 0;
        // Checks walls from two sections behind to two past the last passed one; the left wall
        // joins the left ends of sections j and j+1, the right wall their right ends. Only the
        // first section with a hit is handled.
        for (int j = -2; j <= passed + 2; j++) {
            path.segmentEnds(segmentIndex + j, rearRight, rearLeft);
            path.segmentEnds(segmentIndex + j + 1, probeB, probeA);
            Point2 ipLeft, ipRight;
            if ((ipLeft = findHit(rearLeft, probeA)) != null) {
                hitLeft = 1;
                adjustCandidate(ipLeft, rearLeft, probeA);
                hitSide = -1;
            }
            if ((ipRight = findHit(rearRight, probeB)) != null) {
                hitRight = 1;
                adjustCandidate(ipRight, rearRight, probeB);
                hitSide = 1;
            }
            if (hitLeft != 0 || hitRight != 0) {
                // Steer away from the side that was hit.
                if (hitRight != 0 && hitLeft == 0) velocity.rotate(WALL_TURN);
                else if (hitLeft != 0 && hitRight == 0) velocity.rotate(-WALL_TURN);
                onWallHit();
                break;
            }
        }
        // A move crossing the current section line backwards is pulled back the same way as a wall
        // hit.
        path.segmentEnds(segmentIndex, rearRight, rearLeft);
        Point2 hitCenter;
        if ((hitCenter = findHit(rearLeft, rearRight)) != null) {
            adjustCandidate(hitCenter, rearLeft, rearRight);
        }
        path.segmentEnds(segmentIndex + 1, rearRight, rearLeft);
        int crossed = 0;
        while (passesSection(rearLeft, rearRight)) {
            crossed++;
            path.segmentEnds(segmentIndex + 1 + crossed, rearRight, rearLeft);
        }
        if (crossed > 0) {
            segmentIndex += crossed;
            // Wraps to 0 rather than by remainder: with 100 sections, index 99 plus one crossing
            // gives 0 and lapCount rises by one.
            if (segmentIndex >= path.pointCount()) {
                segmentIndex = 0;
                lapCount++;
            }
            changedSegment = true;
        }
        // Distance actually moved this step, after any wall adjustment.
        stepDistance = Geometry.sqrt(
                (position.x - candidate.x) * (position.x - candidate.x)
                        + (position.z + candidate.y) * (position.z + candidate.y));
        position.x = candidate.x;
        position.z = -candidate.y;
        placeFrame(path, segmentIndex);
        long dx = position.x - target.x;
        long dz = -(position.z - target.z);
        helper.rotateBy(center.dot(target));
        // When the position matches target on either axis, the height is copied from the current
        // section's midpoint.
        if (dx * dz != 0L) {
            // Interpolate the height between the two cross-sections by area weights.
            steerA.set(sectionLeft.x - position.x, -(sectionLeft.z - position.z));
            steerB.set(sectionRight.x - position.x, -(sectionRight.z - position.z));
            long distFront = Math.abs(steerA.cross(steerB));
            steerA.set(rearLeft.x - position.x, -(rearLeft.z - position.z));
            steerB.set(rearRight.x - position.x, -(rearRight.z - position.z));
            long distRear = Math.abs(steerA.cross(steerB));
            long fH = Math.max(sectionLeft.y, sectionRight.y);
            long rH = Math.max(rearLeft.y, rearRight.y);
            // Height is fH on the current section's line and rH on the next; with distFront 30,
            // distRear 10, fH 100 and rH 200 it is 100 + 30 * 100 / 40 = 175.
            position.y = fH
                    + distFront * (rH - fH) / (distFront + distRear);
            if (changedSegment) {
                steerA.set(center.x - target.x, -(center.z - target.z));
                // Shift binds looser than subtraction, so this is the height difference in 16.16
                // fixed point over the distance between the two section midpoints.
                slope = ((fH - rH << 16) / steerA.length());
            }
        } else {
            position.y = target.y;
        }
        return hitSide;
    }

    /**
     * Pulls the candidate back to nine tenths of the way to the hit point when both tenths exceed
     * 256 and the shorter move no longer crosses wall a-b; otherwise the follower stays put. For
     * offsets 5000 and -3000 the candidate lands 4500 and -2700 away. The velocity is then laid
     * along the wall from a to b.
     */
    private void adjustCandidate(Point2 ip, Position a, Position b) {
        long vx = ip.x - position.x;
        long vy = ip.y + position.z;
        long tenthX = vx / 10L;
        long tenthY = vy / 10L;
        int fallBack = 1;
        if (Math.abs(tenthX) > 256L && Math.abs(tenthY) > 256L) {
            candidate.x = position.x + vx - tenthX;
            candidate.y = -position.z + vy - tenthY;
            if (!Geometry.crosses(position.x, -position.z, candidate.x, candidate.y, a.x, -a.z, b.x, -b.z))
                fallBack = 0;
            else System.out.println("尝试放置点超出");
        }
        if (fallBack != 0) {
            candidate.x = position.x;
            candidate.y = -position.z;
        }
        velocity.set(b.x - a.x, -b.z + a.z);
        velocityLength = velocity.length();
        if (velocityLength == 0L) System.out.println("error");
    }

    /**
     * Maps the transform's x and z onto the plane axes; null leaves the velocity unchanged.
     */
    public final void setHeading(Transform2D v) {
        if (v != null) {
            velocity.set(v.x, -v.z);
            velocityLength = velocity.length();
            if (velocityLength == 0L) System.out.println("error");
        }
    }

    /**
     * Fills the shared scratch positions with the ends and midpoints of sections segment,
     * segment+1 and segment+2, which advance and subclasses read afterwards.
     */
    protected static void placeFrame(ContourPath path, int segment) {
        path.segmentEnds(segment, sectionRight, sectionLeft);
        path.pointAt(segment, target);
        path.segmentEnds(segment + 1, rearRight, rearLeft);
        path.pointAt(segment + 1, center);
        path.segmentEnds(segment + 2, probeB, probeA);
        path.pointAt(segment + 2, anchor);
    }

    private boolean passesSection(Position a, Position b) {
        if (Geometry.intersects(position.x, -position.z, candidate.x, candidate.y, a.x, -a.z, b.x, -b.z)) {
            return true;
        }
        return false;
    }

    private Point2 findHit(Position a, Position b) {
        if (Geometry.crosses(position.x, -position.z, candidate.x, candidate.y, a.x, -a.z, b.x, -b.z)) {
            return Geometry.intersection(position.x, -position.z, candidate.x, candidate.y, a.x, -a.z, b.x, -b.z, false);
        }
        return null;
    }

    public abstract void onWallHit();

    public void reset() {
        super.reset();
        velocity = null;
    }
}
