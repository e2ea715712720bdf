/**
 * Moves the ball. While attached to a Walker, it sits 8 units ahead of it in the walker's facing
 * direction. Once kicked, it travels by its own velocity, bouncing off the field edges, and
 * update() reports hits near the goal ends. kick, resetMove and setPosition detach it. setTarget
 * attaches it while remembering the previous holder for getPreviousTarget.
 */
public final class Sprite
{

    private Point position;
    private Point velocity;
    private int frame;
    public Walker target;
    private Walker previousTarget;
    private boolean moving = false;
    private boolean mirrored;

    public Sprite(int x, int y)
    {
        position = new Point(x, y);
        velocity = new Point(0, 0);
        mirrored = false;
    }

    public final Point getPosition()
    {
        return position;
    }

    public final Point getVelocity()
    {
        return velocity;
    }

    public final int getFrame()
    {
        return frame;
    }

    public final int update()
    {
        // 1 a goal at the y-384 end, 2 at the y-0 end, 3 and 4 just wide of them
        int outcome = 0;
        if(target != null)
        {
            position.set(target.getPosition());
            velocity.set(target.getStep());
            // Facing 0 to 7 picks the offset, and the mirrored flag shifts the vertical part. For
            // example, facing 1 gives (8, 8) normally and (8, 0) when mirrored.
            switch(target.getFacing())
            {
            case 0: // '\0'
                position.move(0, 8);
                break;

            case 1: // '\001'
                position.move(8, !mirrored ? 8 : 0);
                break;

            case 2: // '\002'
                position.move(8, !mirrored ? 6 : -6);
                break;

            case 3: // '\003'
                position.move(8, !mirrored ? 0 : -8);
                break;

            case 4: // '\004'
                position.move(0, -8);
                break;

            case 5: // '\005'
                position.move(-8, !mirrored ? 0 : -8);
                break;

            case 6: // '\006'
                position.move(-8, !mirrored ? 6 : -6);
                break;

            case 7: // '\007'
                position.move(-8, !mirrored ? 8 : 0);
                break;
            }
        } else
        {
            // In free flight, x is reflected inside 20..235 and y inside 28..355. For example, x
            // 15 becomes 25 and y 360 becomes 350.
            position.add(velocity);
            velocity.setLength(14);
            int j = position.getX();
            int k = position.getY();

            if(j < 20)
            {
                velocity.mirrorX();
                position.setX(20 + (20 - j));
                velocity.setLength(10);
            } else
            if(j > 235)
            {
                velocity.mirrorX();
                position.setX(235 - (j - 235));
                velocity.setLength(10);
            }
            if(k < 28)
            {
                velocity.mirrorY();
                position.setY(28 + (28 - k));
                velocity.setLength(10);
                // In the central window the ball stops dead; in the wider window it keeps
                // bouncing.
                if(j > 105 && j < 150)
                {
                    velocity.setXY(0, 0);
                    outcome = 2;
                } else
                if(j > 85 && j < 170)
                    outcome = 4;
            } else
            if(k > 355)
            {
                velocity.mirrorY();
                position.setY(355 - (k - 355));
                velocity.setLength(10);
                if(j > 105 && j < 150)
                {
                    velocity.setXY(0, 0);
                    outcome = 1;
                } else
                if(j > 85 && j < 170)
                    outcome = 3;
            }
        }
        // The animation frame cycles from 0 to 7 only while the velocity is non-zero.
        if(!velocity.isZero())
        {
            frame++;
            if(frame >= 8)
                frame = 0;
        }
        return outcome;
    }

    public final void resetMove()
    {
        // target must be set. Releases the ball in the holder's facing direction: straight
        // directions get 360 on one axis and diagonals 255 on both. The speeds are close: 255² × 2
        // = 130050 against 360² = 129600.
        switch(target.getFacing())
        {
        case 0: // '\0'
            velocity.setXY(0, 360);
            break;

        case 1: // '\001'
            velocity.setXY(255, 255);
            break;

        case 2: // '\002'
            velocity.setXY(360, 0);
            break;

        case 3: // '\003'
            velocity.setXY(255, -255);
            break;

        case 4: // '\004'
            velocity.setXY(0, -360);
            break;

        case 5: // '\005'
            velocity.setXY(-255, -255);
            break;

        case 6: // '\006'
            velocity.setXY(-360, 0);
            break;

        case 7: // '\007'
            velocity.setXY(-255, 255);
            break;
        }
        target.reset();
        setTarget(null);
        moving = false;
    }

    public final void kick(Point aim)
    {
        velocity.setDifference(aim, position);
        // A squared length over 4096 (more than 64 units away) gets the larger cap of 360; nearer
        // aims get 92.
        if(velocity.lengthSquared() > 4096)
            velocity.limit(360);
        else
            velocity.limit(92);
        if(target != null)
            target.reset();
        moving = true;
        setTarget(null);
    }

    public final void setPosition(int x, int y)
    {
        position.set(x,y);
        velocity.set(0, 0);
        // Clears target directly, so previousTarget keeps its old value.
        target = null;
    }

    public final void setTarget(Walker w) {
        previousTarget = target;
        target = w;
    }

    public final Walker getPreviousTarget() {
        return previousTarget;
    }

    public final boolean isMoving() {
        return moving;
    }

    public final void toggleMirror() {
        mirrored = !mirrored;
        // Moves the ball and its motion to the other end of the 384-long field; update's vertical
        // offsets follow the mirrored flag.
        position.mirrorY();
        position.move(0, 384);
        velocity.mirrorY();
    }

}
