import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PenaltyScreen implements Screen {

    GameView          canvas;
    private GameContext game;
    private Sprite world;
    boolean           playerTurn;
    byte []           messageOrder={0, 2, 3, 4, 5, 6, 7};
    int                  goalX;
    TextScroller      banner;
    String            pendingText;
    Board2        stage     = new Board2();
    Random            random;
    javax.microedition.lcdui.Image spriteSheet;
    private Walker shooter, goalkeeper;
    boolean           careerMode;
    byte phase, round, matchIndex, goalsScored,goalsConceded;
    int   aimHeight, lineHeight, timer, offsetX, totalScore;
    String            mainMessage, subMessage;
    int               targetZone;
	boolean guessUsed, guessedZone, cheated=false;

    public PenaltyScreen(GameContext gcontext, GameView v, int scored, int conceded) {
        canvas = v;
        game=gcontext;
        if(scored==-1) {
            careerMode = false;
            goalsScored = 0;
            goalsConceded = 0;
        } else {
            careerMode= true;
            goalsScored = (byte)scored;
            goalsConceded = (byte) conceded;
        }

    }

    public final void start() {

        stage.ballPlayer = new Sprite(0x80, 0x60);
        world = stage.ballPlayer;
        offsetX = -(256 - GameContext.width >> 1);
        goalX = 105 + offsetX + 1;
        random = new Random();
        playerTurn = false;
        matchIndex = 0;
        round = 0;
        totalScore = 0;
        lineHeight = 0x2400;
        if(careerMode) {
                stage.setTeams(game.getTeam(), game.getOpponent());
        }
        else {
                stage.setTeams(1, messageOrder[matchIndex % 7]);

        }

        goalkeeper = new Walker(0x80, 0x24, false, 4);
        shooter = new Walker(0x80, 0xc0, true, 0);
        stage.players = new Walker[2];
        stage.players[0] = goalkeeper;
        stage.players[1] = shooter;

        if(!careerMode) {
            phase = 0;
            banner = new TextScroller(game, 1);
            String s;
            if(game.bestTotal == 1)
                    s = game.strings[26];
            else
                    s = GameContext.replaceMarker(game.strings[25], "#", String.valueOf(game.bestTotal));
            String s1 = (new StringBuffer()).append(s).append(" ").toString();
            if(game.bestMatch == 1)
                s1 = (new StringBuffer()).append(s1).append(game.strings[24]).toString();
            else
                    s1 = (new StringBuffer()).append(s1).append(GameContext.replaceMarker(game.strings[23],                                                                                           "#", String.valueOf(game.bestMatch))).toString();
            pendingText = s1;


        }  else
                nextTurn(true);

    }

    public final void load()
        throws Exception {
        if(banner != null) {
            banner.loadImages();
            if(pendingText != null) {
                    banner.setText(pendingText);
                    pendingText = null;
            }
        }
        stage.loadImages();
        spriteSheet = Image.createImage("/pn.png");

        canvas.setCountdown(1);
    }

    public final void unload() {
        stage.release();
        spriteSheet = null;
        if(banner != null)
            banner.release();
    }

    public final void paint(Graphics g) {
        stage.drawTable(g, offsetX, 0, false);
        if(phase != 1 && banner == null)
                stage.drawPlayers(g, offsetX, 0, false);
        if(mainMessage != null) {
            int i, j;
            if(subMessage == null)
                i = game.fontHeight;
            else
                i = game.fontHeight << 1;
            j = GameContext.height - i;
            g.setColor(0);
            g.fillRect(0, j, GameContext.width, i);
            g.setFont(game.font);
            g.setColor(0xffffff);
            g.drawString(mainMessage, GameContext.width >> 1, j, 17);
            if(subMessage != null) {
                j += game.fontHeight;
                g.drawString(subMessage, GameContext.width >> 1, j, 17);
            }
        }
        int k = world.getPosition().distanceSquared(goalkeeper.getPosition());
        if(phase == 3 && k < lineHeight) {
            int i1, l1;
            if(targetZone == 1 || targetZone == 4)
                i1 = 0;
            else
            if(targetZone == 2 || targetZone == 5)
                i1 = 15;
            else
                i1 = 30;
            if(targetZone <= 3)
                l1 = 0;
            else
                l1 = 8;
            if((timer & 1) == 0)
                g.drawRegion(spriteSheet, 0, targetZone - 1 << 3, 15, 8, 0, goalX + i1, 5 + l1, 20);
            else
            {
                g.setColor(0xffffff);
                g.fillRect(goalX + i1, 5 + l1, 15, 8);
            }
        }
        g.setColor(0);
        g.drawString(game.strings[19], GameContext.width, GameContext.height, 40);
        if(banner != null)
            banner.paint(g);
    }
    public final void update() {
      if(cheated) {
        cheated = false;
        canvas.app.handleCommand(127);
        return;
      }
      shooter.advance();
      goalkeeper.advance();
      world.update();
      timer--;
      switch(phase)
      {
      case 1: // '\001'
          if(timer <= 0)
              nextTurn(true);
          break;

      case 2: // '\002'
          if(timer <= 0) {
              mainMessage = null;
              subMessage = null;
              phase = 3;
              guessedZone=false;
              guessUsed=false;
              targetZone = Math.abs(random.nextInt()) % 6 + 1;
          }
          break;

      case 7: // '\007'
          if(timer <= 0) {
              canvas.app.handleState();
              return;
          }
          break;

      case 4: // '\004'
          if(world.getPosition().getY() <= shooter.getPosition().getY()) {
              timer = 50;
              int centerX = 0;
              if(guessedZone != playerTurn) {
                  mainMessage = game.strings[12];
                  centerX = aimHeight;
                  world.setTarget(shooter);
              } else {
                   mainMessage = game.strings[13];
                   if(playerTurn)
                        goalsScored++;
                   else
                        goalsConceded++;
                    if(aimHeight == 0x76)
                        centerX =0x8a;
                    else
                      if(aimHeight == 0x80)
                            centerX =0x8a;
                      else
                            centerX =0x76;
                    if(game.vibrationEnabled)
                        game.display.vibrate(1000);
                }
                shooter.placeAt(centerX, shooter.getPosition().getY(), 0);
                world.update();
                phase = 5;
          }
          break;

      case 3: // '\003'
          goalkeeper.scheduleTarget(world.getPosition().getX(), world.getPosition().getY(), 3);
          int k2;
          if((k2 = goalkeeper.getPosition().distanceSquared(world.getPosition())) <= 250) {
              Point point1;
              phase = 4;
              mainMessage = (new StringBuffer()).append(game.strings[11]).append(" ").append(targetZone).toString();
              if(guessUsed || !playerTurn) {
                  int l2;
                  if((l2 = (targetZone - 1) % 3) == 0)
                        aimHeight = 0x76;
                  else
                  if(l2 == 1)
                        aimHeight =0x80;
                  else
                        aimHeight = 0x8a;
              } else  {
                  aimHeight = 0x80;
                  targetZone = 5;
                  goalkeeper.stop();
              }
              point1 = new Point(aimHeight, 24);
              world.kick(point1);

              if(!guessUsed && playerTurn)
                  world.getVelocity().halve();
              game.sound.play((byte)0);
          }
          break;

      case 5: // '\005'
          if(timer <= 0) {
              if(!playerTurn && round > 9 && goalsScored != goalsConceded) {
                  phase = 6;
                  timer = 50;
                  if(goalsScored > goalsConceded)
                          mainMessage = game.strings[15];
                  else
                          mainMessage = game.strings[16];
                  subMessage = (new StringBuffer()).append((int)goalsScored).append(" - ").append((int)goalsConceded).toString();
              } else  {
                  nextTurn(true);
              }
          }
          break;

      case 6: // '\006'
          if(timer <= 0) {
              if(careerMode) {
		phase=7;
	      } else {
              if(goalsScored > goalsConceded) {
                  shooter.toggleReversed();
                  shooter.toggleReversed();

                  startMatch(true);
              } else {
                    timer = 50;
                    phase = 7;
                    totalScore += goalsScored;
                    if(totalScore != 1)
                             mainMessage = GameContext.replaceMarker(game.strings[21], "#", String.valueOf(totalScore));
                    else
                             mainMessage = game.strings[22];
                    if(matchIndex > 0)
                            subMessage = GameContext.replaceMarker(game.strings[23], "#", String.valueOf(matchIndex + 1));
                    else
                            subMessage = game.strings[24];
                    if(totalScore > game.bestTotal || totalScore == game.bestTotal && matchIndex < game.bestMatch) {
                                game.bestTotal = (byte)totalScore;
                                game.bestMatch = (byte)(matchIndex + 1);
                    }
	      }
          }
          }
          break;

      case 0: // '\0'
          if(!banner.update()) {
                 banner = null;
                 startMatch(false);
          }
          break;

      default:
          break;
      }
      canvas.redraw();
      canvas.setCountdown(1);
    }

    private void nextTurn(boolean flag) {
        game.sound.play((byte)1);
        playerTurn = !playerTurn;
        round++;
        mainMessage = (new StringBuffer()).append(game.strings[20]).append(" ").append((int)round).toString();
        subMessage = (new StringBuffer()).append((int)goalsScored).append(" - ").append((int)goalsConceded).toString();
        phase = 2;
        timer = 30;
        shooter.placeAt(0x80, 0x24, 0);
        goalkeeper.placeAt(0x80, 0xc0, 4);
        world.setPosition(0x80, 0x60);
        if((round & 1) == 0){
              lineHeight = lineHeight * 230 >> 8;
              if(lineHeight < 1500)
                    lineHeight = 1500;
        }
        if(flag)
        {
              shooter.toggleReversed();
              goalkeeper.toggleReversed();
        }
    }

    private void startMatch(boolean flag) {
        if(flag)
			matchIndex++;
        round = 0;
        phase = 1;
        mainMessage = (new StringBuffer()).append(game.strings[10]).append(" ").append(matchIndex + 1).toString();
        subMessage = game.strings[27+messageOrder[matchIndex % 7]];
        timer = 50;
        totalScore += goalsScored;
        goalsScored = 0;
        goalsConceded = 0;
        lineHeight =  (0x2400 * (255 - 25 * matchIndex) >> 8);
        if(lineHeight < 1500)
              lineHeight = 1500;
        if(flag) {
                    stage.setTeams(1, messageOrder[matchIndex % 7]);
		try {
                    stage.loadPlayerImages();
		}catch(Exception ex){}
        }
    }
    public final void keyPress(int k) {
	if(k==6)
	  cheated = true;
	if(k==17) {
	  round=10;
	  goalsScored = (byte) (goalsConceded+3);
	  phase=6;
	  timer=50;
	  mainMessage="Cheated";
	  subMessage = (new StringBuffer()).append(goalsScored).append(" - ").append(goalsConceded).toString();
	  banner=null;
	}
      if(!guessUsed)
              if(k >= 8 && k <= 13) {
                        guessUsed=true;
                        if(targetZone == k - 7) {
                            guessedZone= true;
                        }
              }
    }
  public final int getScore()
  {
     return goalsScored - goalsConceded;
  }
}
