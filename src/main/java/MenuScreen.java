/*
 * Shows one page of wrapped text as a scrollable screen with a fixed footer bar. load fetches the
 * page, wraps it to the canvas width and computes the scroll limit, so it must run before paint.
 * keyPress moves scrollOffset by whole lines between zero and that limit, or leaves through the
 * application's exit.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScreen implements Screen {

  private GameContext owner;
  GameView canvas;
  private String[] lines;
  private int scrollOffset;
  private int maxScroll;
  private int sectionIndex;
  private int pageIndex;
  private String currentText;
  private int lineHeight;
  
  public MenuScreen(GameContext owner, GameView canvas, int sectionIndex, int pageIndex) {
    this.sectionIndex = sectionIndex;
    this.pageIndex = pageIndex;
    this.canvas = canvas;
    this.owner = owner;
    this.lineHeight = this.owner.fontHeight;
  }
  
  public final void start() {}
  
  public final void load() throws Exception {
    this.currentText = owner.loadText(this.sectionIndex)[this.pageIndex];
    this.lines = GameContext.wrapText(this.currentText, this.canvas.getWidth(), this.owner.font);
    // The limit lets the last line scroll fully into view above the footer. For example, 20 lines
    // of 12 pixels on a 200-pixel canvas give 240 - 200 + 11 + 16 = 67.
    this.maxScroll = this.lines.length * this.lineHeight - this.canvas.getHeight();
    this.maxScroll += this.lineHeight - 1;
    this.maxScroll += 16;
    if (this.maxScroll < 0)
      this.maxScroll = 0;
  }
  
  public final void unload() {
    this.currentText = null;
    this.lines = null;
  }
  
  public final void paint(Graphics g) {
    int w = this.canvas.getWidth();
    // Text stops above the footer bar, which takes one line height plus a 1-pixel separator.
    int bottom = this.canvas.getHeight() - this.lineHeight - 1;
    g.setColor(0x8000);
    g.fillRect(0, 0, w, bottom);
    g.setColor(0xFFFFFF);
    int y = -this.scrollOffset;
    g.setFont(this.owner.font);
    for (int i = 0; i < this.lines.length; i++) {
      // Lines scrolled above the top are skipped rather than clipped, and drawing stops once a
      // line passes bottom.
      if (y >= 0)
        g.drawString(this.lines[i], 0, y, 20); 
      if ((y += this.lineHeight) > bottom)
        break; 
    } 
    bottom = this.canvas.getHeight();
    g.setColor(0);
    g.fillRect(0, bottom - this.lineHeight - 1, w, 1);
    g.setColor(0x6DDB00);
    g.fillRect(0, bottom - this.lineHeight, w, this.lineHeight);
    g.setColor(0);
    // Anchor 40 is BOTTOM|RIGHT, which places the label in the footer's lower-right corner.
    g.drawString(this.owner.strings[4], w, bottom, 40);
  }
  
  /**
   * Scrolling clamps to the range 0 to maxScroll and then repaints; the three exit codes end the
   * application through canvas.app.
   */
  public final void keyPress(int key) {
    switch (key) {
      case 1:
      case 9:
        this.scrollOffset -= this.lineHeight;
        if (this.scrollOffset < 0)
          this.scrollOffset = 0; 
        this.canvas.redraw();
        return;
      case 2:
      case 15:
        this.scrollOffset += this.lineHeight;
        if (this.scrollOffset > this.maxScroll)
          this.scrollOffset = this.maxScroll; 
        this.canvas.redraw();
        return;
      case 5:
      case 6:
      case 12:
        this.canvas.app.handleState();
        break;
    } 
  }
  
  public final void onHide() {}

  public final void update() {}
}
