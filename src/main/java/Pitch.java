/*
 * Draws a scrolling playing field built from tiled edge and corner images, then draws the player
 * and ball sprites on top of it, optionally mirrored vertically. setTeams must run before
 * loadImages, because loading finishes by recolouring the player sheet with teamColors. release
 * drops the images, so loadImages must run again before the next draw. drawPlayers takes per-frame
 * source rectangles from the playerFrames table loaded with the images, and positions from the
 * players and ballPlayer objects that callers assign.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pitch {

  private Image lrTopImage;
  private Image lrBottomImage;
  private Image tbImage;
  private Image cornerImage;
  private Image cornerTopImage;
  private Image glassImage;
  private Image centerImage;
  private Image cornerSmallImage;
  public Sprite ballPlayer;
  private Image ballImage;
  public int[] teamColors;
  private Image[] playerImages;
  public Walker[] players;
  /**
   * Holds six bytes per animation frame; 390 bytes gives 65 frames.
   */
  private byte[] playerFrames;
  
  private static final int[] colorPalette = { 0xFFFFFF, 0xFF, 0xFF0000, 0xFFFFB0, 0x808080, 0xFF00 };
  /**
   * Both tables are indexed by team number 0 to 7. colorIndexA gives each team's first-choice
   * palette entry, and colorIndexB gives its fallback when both teams would otherwise share a
   * colour.
   */
  private static final byte[] colorIndexA = { 1, 0, 1, 0, 5, 1, 2, 2 };
  private static final byte[] colorIndexB = { 3, 2, 0, 4, 0, 0, 0, 0 };

  /**
   * Leaves players, ballPlayer and teamColors in place, so a later loadImages rebuilds the images
   * for the same teams.
   */
  public final void release() {
    this.cornerImage = null;
    this.cornerTopImage = null;
    this.lrTopImage = null;
    this.lrBottomImage = null;
    this.tbImage = null;
    this.glassImage = null;
    this.centerImage = null;
    this.cornerSmallImage = null;
    this.ballImage = null;
    this.playerFrames = null;
    this.playerImages = null;
  }
  
  public final void loadImages() throws Exception {
    this.cornerImage = Image.createImage("/P_Cr.png");
    this.cornerTopImage = Image.createImage("/P_CrT.png");
    this.lrTopImage = Image.createImage("/P_LRT.png");
    this.lrBottomImage = Image.createImage("/P_LRB.png");
    this.tbImage = Image.createImage("/P_TB.png");
    this.glassImage = Image.createImage("/P_Gls.png");
    this.centerImage = Image.createImage("/P_C.png");
    this.cornerSmallImage = Image.createImage("/P_Cnr.png");
    this.ballImage = Image.createImage("/ball.png");
    // players.dat must hold at least 390 bytes, because readByte throws at end of stream and the
    // exception leaves loadImages.
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/players.dat"));
    this.playerFrames = new byte[390];
    for (int i = 0; i < 390; i++)
      this.playerFrames[i] = in.readByte();
    in.close();
    // Depends on teamColors already having been set by setTeams.
    loadPlayerImages();
  }

  public final void drawTable(Graphics g, int x, int y, boolean flip) {
    // Everything below is drawn relative to the table's top-left corner, and the closing translate
    // restores the caller's origin.
    g.translate(x, y);
    int sx = 16;
    for (int i = 0; i < 28; i++, sx += 8) {
      // Bit 4 of sx flips every 16 pixels, so pairs of 8-pixel columns form one stripe: sx 16 and
      // 24 get the first colour, while 32 and 40 get the second.
      if ((sx & 0x10) != 0)
        g.setColor(0x6DB600);
      else
        g.setColor(0x6DDB00);
      g.fillRect(sx, 24, 8, 336);
    }
    g.setColor(0xFFFFFF);
    g.fillRect(16, 191, 224, 3);
    // Anchor 3 is HCENTER|VCENTER, which centres the image on the halfway line; the anchor 20 used
    // elsewhere is TOP|LEFT.
    g.drawImage(this.centerImage, 128, 192, 3);
    // Only one side's corner pieces are drawn, chosen by how far the table is shifted
    // horizontally.
    if (x > -10) {
      g.drawImage(this.cornerImage, 0, 0, 20);
      g.drawImage(this.cornerImage, 0, 192, 20);
    } else {
      g.drawImage(this.cornerImage, 248, 0, 20);
      g.drawImage(this.cornerImage, 248, 192, 20);
    } 
    // When y is -65 or lower, the end markings and pieces are drawn at the bottom edge instead,
    // taken from the second half of the same source images.
    if (y > -65) {
      g.fillRect(72, 24, 2, 28);
      g.fillRect(182, 24, 2, 28);
      g.fillRect(84, 60, 88, 2);
      g.drawImage(this.cornerTopImage, 8, 0, 20);
      g.drawImage(this.cornerTopImage, 152, 0, 20);
      g.drawRegion(this.glassImage, 0, 0, 48, 16, 0, 104, 0, 20);
      g.drawRegion(this.cornerSmallImage, 0, 0, 12, 12, 0, 73, 50, 20);
      g.drawRegion(this.cornerSmallImage, 0, 24, 12, 12, 0, 171, 50, 20);
      g.drawRegion(this.tbImage, 0, 0, 240, 8, 0, 8, 16, 20);
    } else {
      g.fillRect(72, 332, 2, 28);
      g.fillRect(182, 332, 2, 28);
      g.fillRect(84, 320, 88, 2);
      g.drawImage(this.cornerTopImage, 8, 368, 20);
      g.drawImage(this.cornerTopImage, 152, 368, 20);
      g.drawRegion(this.glassImage, 0, 16, 48, 16, 0, 104, 368, 20);
      g.drawRegion(this.cornerSmallImage, 0, 12, 12, 12, 0, 73, 321, 20);
      g.drawRegion(this.cornerSmallImage, 0, 36, 12, 12, 0, 171, 321, 20);
      g.drawRegion(this.tbImage, 0, 8, 240, 8, 0, 8, 360, 20);
    } 
    // Only one side edge is drawn: the left column of the edge images at x 8, or the right column
    // at x 240.
    if (x > -20) {
      g.drawRegion(this.lrTopImage, 0, 0, 8, 168, 0, 8, 24, 20);
      g.drawRegion(this.lrBottomImage, 0, 0, 8, 168, 0, 8, 192, 20);
    } else {
      g.drawRegion(this.lrTopImage, 8, 0, 8, 168, 0, 240, 24, 20);
      g.drawRegion(this.lrBottomImage, 8, 0, 8, 168, 0, 240, 192, 20);
    } 
    g.translate(-x, -y);
  }

  public final void drawPlayers(Graphics g, int offsetX, int offsetY, boolean mirror) {
    for (int i = 0; i < this.players.length; i++) {
      // Each sprite sits in a 24 by 24 box centred on its position, hence the 12-pixel offset;
      // mirroring flips y within a 384-pixel-tall field.
      int px = this.players[i].getPosition().getX() + offsetX - 12;
      int py = mirror ? (384 - this.players[i].getPosition().getY() + offsetY - 12) : (this.players[i].getPosition().getY() + offsetY - 12);
      // Skips any player whose box lies wholly outside the screen size stored in GameContext.
      if (px > GameContext.width || py > GameContext.height || px + 24 < 0 || py + 24 < 0)
        continue; 
      int frame = mirror ? this.players[i].getMirroredFrameIndex() : this.players[i].getFrameIndex();
      // six bytes per frame: width, height, offset x, offset y, source x, source y
      int idx = (frame << 2) + (frame << 1);
      // Sheet 0 is drawn for reversed players and sheet 1 for the others. Frame 3, for example,
      // reads bytes 18 to 23 of the table.
      g.drawRegion(this.playerImages[this.players[i].isReversed() ? 0 : 1], this.playerFrames[idx + 4], this.playerFrames[idx + 5], this.playerFrames[idx], this.playerFrames[idx + 1], 0, px + this.playerFrames[idx + 2], py + this.playerFrames[idx + 3], 20);
    } 
    // The ball is 8 by 8 and centred with a 4-pixel offset. Its frames are stacked vertically in
    // ball.png, so frame n starts at source y n*8.
    int bx = this.ballPlayer.getPosition().getX() + offsetX - 4;
    int by = mirror ? (384 - this.ballPlayer.getPosition().getY() + offsetY - 4) : (this.ballPlayer.getPosition().getY() + offsetY - 4);
    g.drawRegion(this.ballImage, 0, this.ballPlayer.getFrame() << 3, 8, 8, 0, bx, by, 20);
  }
  
  /**
   * teamA and teamB must be 0 to 7. Example: teams 0 and 2 both map to palette entry 1 through
   * colorIndexA, so team B falls back to colorIndexB[2], which is entry 0.
   */
  public final void setTeams(int teamA, int teamB) {
    this.teamColors = new int[2];
    this.teamColors[0] = colorPalette[colorIndexA[teamA]];
    this.teamColors[1] = colorPalette[colorIndexA[teamB]];
    if (this.teamColors[1] == this.teamColors[0])
      this.teamColors[1] = colorPalette[colorIndexB[teamB]]; 
  }
  
  /**
   * Each sheet is player.png recoloured with one entry of teamColors, so sheet 0 takes team A's
   * colour and sheet 1 takes team B's.
   */
  public final void loadPlayerImages() throws Exception {
    this.playerImages = new Image[2];
    GameContext.loadRecoloredImages(this.playerImages, "/player.png", this.teamColors);
  }
}
