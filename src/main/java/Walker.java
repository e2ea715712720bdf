// A walking figure.
// states: 0 = starting, 1 = walking, 2 = idle, 3 = no frame
public final class Walker {
    /**
     * position is where the figure stands, step is its motion per tick, and target is the point
     * that automatic steering heads for.
     */
    private Point position;
    private Point step;
    private Point target;
    /**
     * Indexes STEP_COUNT and FRAME_COUNT, so it must stay within 0 to 3.
     */
    private byte state;
    private byte frame;
    /**
     * One of eight directions 45 degrees apart: 0 is +y, 2 is +x, 4 is -y and 6 is -x, matching
     * the step vectors set in turnTo.
     */
    private byte facing;
    private boolean reversed;
    // place in the line-up, an index into Board's lane tables: 0 keeper, 1 and 2 backs, 3 and 4 forwards
    private byte role;
    /**
     * Tick countdown set by scheduleTarget or startTimer and lowered once per advance; isReady
     * reports when it reaches zero.
     */
    private byte timer;
    /**
     * When true, advance neither steers toward target nor calls setLength, so only steer and
     * turnTo change the step.
     */
    private boolean manual = false;
    // squared distance to the ball, set by Board each frame
    public int ballDistance;
    // facing directions mirrored top to bottom
    private static final byte[] OPPOSITE_FACING = { 4, 3, 2, 1, 0, 7, 6, 5 };
    // frame index offset by state
    private static final byte[] STEP_COUNT = { 0, 1, 7, 0 };
    // number of animation frames by state
    private static final byte[] FRAME_COUNT = { 1, 6, 1, 1 };

    public Walker(int x, int y, boolean reversed, int role) {
        this.position = new Point(x, y);
        this.target = new Point(x, y);
        this.step = new Point(0, 0);
        this.reversed = reversed;
        // A reversed figure starts facing +y, and the other side starts facing -y.
        if (this.reversed) {
            this.facing = 0;
        } else {
            this.facing = 4;
        }
        this.state = 2; // idle
        this.role = (byte) role;
        this.timer = 0;
    }

    public final Point getPosition() {
        return this.position;
    }

    public final int getRole() {
        return this.role;
    }

    public final void setRole(int role) {
        this.role = (byte) role;
    }

    public final Point getStep() {
        return this.step;
    }

    public final void setFacing(int facing) {
        this.facing = (byte) facing;
    }

    public final int getFacing() {
        return this.facing;
    }

    public final boolean isReversed() {
        return this.reversed;
    }

    public final void toggleReversed() {
        this.reversed = !this.reversed;
    }

    public final int getFrameIndex() {
        if (this.state == 3) {
            return 0;
        }
        // Each facing owns eight consecutive frames after slot 0: one start frame, six walking
        // frames and one idle frame. Facing 2 at walking frame 3 gives 1 + 16 + 1 + 3 = 21, and
        // state 3 always uses slot 0.
        return 1 + (this.facing << 3) + STEP_COUNT[this.state] + this.frame;
    }

    public final int getMirroredFrameIndex() {
        if (this.state == 3) {
            return 0;
        }
        return 1 + (OPPOSITE_FACING[this.facing] << 3) + STEP_COUNT[this.state] + this.frame;
    }

    // advance animation and position by one tick
    public final void advance() {
        // State 0 has one frame, so a figure given reset() moves on to walking at its next tick;
        // walking cycles through six frames.
        if (this.frame + 1 < FRAME_COUNT[this.state]) {
            this.frame += 1;
        } else {
            if (this.state == 0) {
                this.state = 1;
            }
            this.frame = 0;
        }
        int dx;
        int dy;
        // An axis steers only when the target is more than 4 units away on it, so the figure does
        // not jitter around the target.
        if (!this.manual) {
            dx = this.target.getX() - this.position.getX();
            dy = this.target.getY() - this.position.getY();
            int sx;
            if (dx > 4) {
                sx = 1;
            } else if (dx < -4) {
                sx = -1;
            } else {
                sx = 0;
            }
            int sy;
            if (dy > 4) {
                sy = 1;
            } else if (dy < -4) {
                sy = -1;
            } else {
                sy = 0;
            }
            this.steer(sx, sy);
        }
        // Idle figures skip movement. States 0, 1 and 3 apply the step and then clamp to the
        // field, zeroing the step on any axis that hits a limit.
        if (this.state != 2) {
            this.position.add(this.step);
            int x = this.position.getX();
            int y = this.position.getY();
            if (x < 28) {
                this.step.setX(0);
                this.position.setX(28);
            } else if (x > 227) {
                this.step.setX(0);
                this.position.setX(227);
            }
            if (y < 36) {
                this.step.setY(0);
                this.position.setY(36);
            } else if (y > 347) {
                this.step.setY(0);
                this.position.setY(347);
            }
            if (!this.manual) {
                this.step.setLength(10);
            }
            // A zero step resets the timer and drops a walking figure to idle; other states keep
            // theirs.
            if (this.step.isZero()) {
                this.timer = 0;
                if (this.state == 1) {
                    this.state = 2;
                    this.frame = 0;
                }
            } else {
                // Facing follows the step's signs with the same mapping as the turnTo vectors; a
                // zero y with a nonzero x picks 2 or 6.
                int signX = this.step.getRawX();
                int signY;
                if ((signY = this.step.getRawY()) == 0) {
                    if (signX > 0) {
                        this.facing = 2;
                    } else {
                        this.facing = 6;
                    }
                } else if (signY > 0) {
                    if (signX == 0) {
                        this.facing = 0;
                    } else if (signX > 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 7;
                    }
                } else if (signX == 0) {
                    this.facing = 4;
                } else if (signX > 0) {
                    this.facing = 3;
                } else {
                    this.facing = 5;
                }
            }
        }
        if (this.timer > 0) {
            this.timer -= 1;
        }
    }

    public final void steer(int x, int y) {
        // Scales the unit direction by 24 before passing it to step.push and wakes an idle figure;
        // a starting or stopped figure keeps its state.
        this.step.push(x * 24, y * 24);
        if (this.state == 2) {
            this.state = 1;
        }
    }

    // turn at most one step toward the given direction and walk that way
    public final void turnTo(int direction, boolean mirrored) {
        if (mirrored) {
            direction = OPPOSITE_FACING[direction];
        }
        int diff;
        // diff is wrapped into -4 to 4. A target within two steps turns the figure only one step
        // toward it, and one three or four steps away is taken at once. Facing 0 toward 7: diff 7
        // becomes -1, so direction is 7. Facing 0 toward 4 jumps straight to 4.
        if ((diff = direction - this.facing) < -4) {
            diff = 8 + diff;
        } else if (diff > 4) {
            diff = -8 + diff;
        }
        if (Math.abs(diff) < 3) {
            if (diff < 0) {
                if ((direction = this.facing - 1) < 0) {
                    direction = 7;
                }
            } else if (diff > 0) {
                if ((direction = this.facing + 1) > 7) {
                    direction = 0;
                }
            }
        }
        // Only step changes here; facing catches up from the step signs in the next advance.
        // Diagonals use 35 per axis, close in length to the 50 of straight moves.
        switch (direction) {
            case 0:
                this.step.setXY(0, 50);
                break;
            case 1:
                this.step.setXY(35, 35);
                break;
            case 2:
                this.step.setXY(50, 0);
                break;
            case 3:
                this.step.setXY(35, -35);
                break;
            case 4:
                this.step.setXY(0, -50);
                break;
            case 5:
                this.step.setXY(-35, -35);
                break;
            case 6:
                this.step.setXY(-50, 0);
                break;
            case 7:
                this.step.setXY(-35, 35);
                break;
        }
        this.state = 1;
    }

    public final void scheduleTarget(int x, int y, int delay) {
        // Delay codes 0 to 3 give waits of 8, 15, 30 and 0 ticks; any other code keeps the current
        // timer but still moves the target.
        switch (delay) {
            case 0:
                this.timer = 8;
                break;
            case 1:
                this.timer = 15;
                break;
            case 2:
                this.timer = 30;
                break;
            case 3:
                this.timer = 0;
                break;
        }
        this.target.set(x, y);
    }

    public final void clearTimer() {
        this.timer = 0;
    }

    public final void startTimer() {
        this.timer = 20;
    }

    public final boolean isReady() {
        if (this.timer == 0) {
            return true;
        }
        return false;
    }

    // true if this walker is roughly facing another walker (within one direction step)
    public final boolean isAlignedWith(Walker other) {
        int dir;
        if (other == this) {
            return false;
        }
        int dx = other.getPosition().getX() - this.position.getX();
        int dy;
        // Uses the same sign-to-direction mapping as advance, and two figures on the same spot
        // give direction 6.
        if ((dy = other.getPosition().getY() - this.position.getY()) == 0) {
            if (dx > 0) {
                dir = 2;
            } else {
                dir = 6;
            }
        } else if (dy > 0) {
            if (dx == 0) {
                dir = 0;
            } else if (dx > 0) {
                dir = 1;
            } else {
                dir = 7;
            }
        } else if (dx == 0) {
            dir = 4;
        } else if (dx > 0) {
            dir = 3;
        } else {
            dir = 5;
        }
        // The second and third tests cover the wrap between 7 and 0. Facing 7 with direction 0
        // passes through 0 + 8 - 7 = 1, and facing 0 with direction 7 passes through 7 - (0 + 8) =
        // -1.
        if (Math.abs(dir - this.facing) < 2) {
            return true;
        }
        if (Math.abs(dir - (this.facing + 8)) < 2) {
            return true;
        }
        if (Math.abs(dir + 8 - this.facing) < 2) {
            return true;
        }
        return false;
    }

    public final void setManual(boolean manual) {
        this.manual = manual;
    }

    public final void reset() {
        this.state = 0;
        this.frame = 0;
    }

    public final void flipSide() {
        // Step is only mirrored, not shifted by 384, because it is a motion rather than a place.
        this.position.mirrorY();
        this.position.move(0, 384);
        this.step.mirrorY();
        this.target.mirrorY();
        this.target.move(0, 384);
    }

    public final void placeAt(int x, int y, int facing) {
        this.position.set(x, y);
        // Setting target to the same point leaves nothing for automatic steering to chase, so the
        // figure stays idle.
        this.target.set(x, y);
        this.facing = (byte) facing;
        this.state = 2;
    }

    public final void stop() {
        // State 3 shows frame 0 but is not idle, so advance still applies any remaining step.
        this.state = 3;
    }
}
