/*
 * Lifecycle and input callbacks that each screen implements: show, load, paint, keys, hide and
 * unload.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
  void onShow();
  
  void load() throws Exception;
  
  void unload();
  
  void onHide();
  
  void paint(Graphics g);
  
  void onKey(int key);
}
