/**
 * Holds a 2D point or vector in fixed point with 4 fractional bits, so a raw value of 16 is one
 * whole unit. The plain setters and getters shift by 4, while setXY, push, the Raw getters and the
 * arithmetic methods work directly on the scaled values. getX and getY round toward negative infinity, so raw
 * -1 reads as -1.
 */
public final class Point {
  private int x;
  private int y;
  
  public Point(int x, int y) {
    this.x = x << 4;
    this.y = y << 4;
  }
  
  public final void set(int x, int y) {
    this.x = x << 4;
    this.y = y << 4;
  }
  
  public final void setXY(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  public final void set(Point other) {
    this.x = other.x;
    this.y = other.y;
  }
  
  public final void setX(int x) {
    this.x = x << 4;
  }
  
  public final void setY(int y) {
    this.y = y << 4;
  }
  
  public final int getX() {
    return this.x >> 4;
  }
  
  public final int getY() {
    return this.y >> 4;
  }
  
  public final int getRawX() {
    return this.x;
  }
  
  public final int getRawY() {
    return this.y;
  }
  
  public final void add(Point other) {
    this.x += other.x;
    this.y += other.y;
  }
  
  public final void push(int dx, int dy) {
    this.x += dx;
    this.y += dy;
  }

  public final void move(int dx, int dy) {
    this.x += dx << 4;
    this.y += dy << 4;
  }

  public final void setDifference(Point a, Point b) {
    this.x = a.x - b.x;
    this.y = a.y - b.y;
  }
  
  public final void limit(int target) {
    // Example: raw (48, 64) has length 80, so a target of 16 gives (9, 12).
    int len = isqrt(lengthSquared());
    this.x = this.x * target / len;
    this.y = this.y * target / len;
  }
  
  // Fixed-point (4 fractional bits) integer square root.
  public static final int isqrt(int n) {
    // result starts at 1 and only grows, so the root is never below 1 and limit cannot
    // divide by zero. For 400, the raw squared length of a 3 by 4 vector, the search settles on
    // 80, since 80*80 >> 4 is 400.
    int result = 1;
    int step = 256;
    while (step > 0) {
      int candidate;
      if (((candidate = result + step) * candidate >> 4) > n)
        step >>= 1; 
      else
        result += step; 
    } 
    return result;
  }

  public final void setLength(int factor) {
    this.x = this.x * factor >> 4;
    this.y = this.y * factor >> 4;
    // factor is fixed point too, so a factor of 16 keeps the length. Components under half a unit
    // are snapped to zero.
    if (Math.abs(this.x) < 8)
      this.x = 0; 
    if (Math.abs(this.y) < 8)
      this.y = 0; 
  }
  
  public final void mirrorX() {
    this.x = -this.x;
  }
  
  public final void mirrorY() {
    this.y = -this.y;
  }
  
  public final boolean isZero() {
    if (this.x == 0 && this.y == 0)
      return true; 
    return false;
  }

  public final int distanceSquared(Point other) {
    // The result is in whole units squared: raw differences of 48 and 64 give (144 + 256) >> 4 =
    // 25.
    return ((this.x - other.x) * (this.x - other.x) >> 4) + ((this.y - other.y) * (this.y - other.y) >> 4) >> 4;
  }

  public final int lengthSquared() {
    return (this.x * this.x >> 4) + (this.y * this.y >> 4);
  }
  
  public final void halve() {
    this.x >>= 1;
    this.y >>= 1;
  }
}
