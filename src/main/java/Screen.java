/*
 * Lifecycle and input callbacks that each screen implements: start, load, paint, keys, update and
 * unload.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
  void start();
  
  void load() throws Exception;
  
  void unload();
  
  void update();
  
  void paint(Graphics g);
  
  void keyPress(int key);
}
