/*
 * Runs a penalty shoot-out as a phase machine. update() is called once per loop tick, rearms the
 * countdown with 1, and switches on phase: 0 scrolls the record banner, 1 announces a match, 2 a
 * round, 3 is the run-up with the flashing zone marker, 4 the shot in flight, 5 the round result,
 * 6 the match result and 7 the end. Built with scored -1, it is a standalone series with
 * best-record tracking. Otherwise it settles a match with the given score and then returns to the
 * app.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PenaltyScreen implements Screen {

    GameView          canvas;
    private GameContext game;
    private Sprite ball;
    boolean           playerTurn;
    /**
     * Opponent sequence; matchIndex % 7 repeats it after seven matches.
     */
    byte []           opponentOrder={0, 2, 3, 4, 5, 6, 7};
    int                  goalX;
    TextScroller      banner;
    String            pendingText;
    Pitch         stage     = new Pitch();
    Random            random;
    Image spriteSheet;
    private Walker shooter, goalkeeper;
    boolean           afterMatch;
    byte phase, round, matchIndex, goalsScored,goalsConceded;
    /**
     * markDistance is the squared ball-to-walker distance below which the zone marker is shown; a
     * smaller value means less warning.
     */
    int   aimX, markDistance, timer, offsetX, totalScore;
    String            mainMessage, subMessage;
    /**
     * Zones 1 to 6: zones 1 to 3 form the top row and 4 to 6 the bottom row, left to right.
     */
    int               targetZone;
	/**
	 * guessUsed allows one zone key per shot; guessedZone records whether that key matched
	 * targetZone.
	 */
	boolean guessUsed, guessedZone, pauseRequested=false;

    public PenaltyScreen(GameContext gcontext, GameView v, int scored, int conceded) {
        canvas = v;
        game=gcontext;
        // scored -1 selects the standalone series; any other value continues a match that already
        // has a score.
        if(scored==-1) {
            afterMatch = false;
            goalsScored = 0;
            goalsConceded = 0;
        } else {
            afterMatch= true;
            goalsScored = (byte)scored;
            goalsConceded = (byte) conceded;
        }

    }

    public final void start() {

        stage.ballPlayer = new Sprite(0x80, 0x60);
        ball = stage.ballPlayer;
        // Centres the 256-wide pitch; for example, a width of 176 gives offsetX -40 and goalX 66.
        offsetX = -(256 - GameContext.width >> 1);
        goalX = 105 + offsetX + 1;
        random = new Random();
        playerTurn = false;
        matchIndex = 0;
        round = 0;
        totalScore = 0;
        // 0x2400 is 9216, a radius of 96 units.
        markDistance = 0x2400;
        if(afterMatch) {
                stage.setTeams(game.getTeam(), game.getOpponent());
        }
        else {
                stage.setTeams(1, opponentOrder[matchIndex % 7]);

        }

        goalkeeper = new Walker(0x80, 0x24, false, 4);
        shooter = new Walker(0x80, 0xc0, true, 0);
        stage.players = new Walker[2];
        stage.players[0] = goalkeeper;
        stage.players[1] = shooter;

        // Standalone mode builds the best-record text for the banner. The text is set in load(),
        // after the banner's images are loaded.
        if(!afterMatch) {
            phase = 0;
            banner = new TextScroller(game, 1);
            String goals;
            if(game.bestTotal == 1)
                    goals = game.strings[26];
            else
                    goals = GameContext.replaceMarker(game.strings[25], "#", String.valueOf(game.bestTotal));
            String record = (new StringBuffer()).append(goals).append(" ").toString();
            if(game.bestMatch == 1)
                record = (new StringBuffer()).append(record).append(game.strings[24]).toString();
            else
                    record = (new StringBuffer()).append(record).append(GameContext.replaceMarker(game.strings[23], "#", String.valueOf(game.bestMatch))).toString();
            pendingText = record;


        }  else
                nextTurn(true);

    }

    public final void load()
        throws Exception {
        if(banner != null) {
            banner.loadImages();
            // pendingText is cleared so that a later reload does not call setText again.
            if(pendingText != null) {
                    banner.setText(pendingText);
                    pendingText = null;
            }
        }
        stage.loadImages();
        spriteSheet = Image.createImage("/pn.png");

        // Starts the chain of update() calls.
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
        // The walkers and ball are hidden during the match announcement and while the banner runs.
        if(phase != 1 && banner == null)
                stage.drawPlayers(g, offsetX, 0, false);
        if(mainMessage != null) {
            int barHeight, textY;
            if(subMessage == null)
                barHeight = game.fontHeight;
            else
                barHeight = game.fontHeight << 1;
            textY = GameContext.height - barHeight;
            g.setColor(0);
            g.fillRect(0, textY, GameContext.width, barHeight);
            g.setFont(game.font);
            g.setColor(0xffffff);
            g.drawString(mainMessage, GameContext.width >> 1, textY, 17);
            if(subMessage != null) {
                textY += game.fontHeight;
                g.drawString(subMessage, GameContext.width >> 1, textY, 17);
            }
        }
        // The marker shows in phase 3 only while the walker in goalkeeper is within markDistance
        // of the ball.
        int ballDistance = ball.getPosition().distanceSquared(goalkeeper.getPosition());
        if(phase == 3 && ballDistance < markDistance) {
            int markX, markY;
            // Zone 5 example: column offset 15, row offset 8, and sheet row (5 - 1) << 3 = 32.
            if(targetZone == 1 || targetZone == 4)
                markX = 0;
            else
            if(targetZone == 2 || targetZone == 5)
                markX = 15;
            else
                markX = 30;
            if(targetZone <= 3)
                markY = 0;
            else
                markY = 8;
            // timer drops by one on each update, so the marker alternates with a white block on
            // every tick.
            if((timer & 1) == 0)
                g.drawRegion(spriteSheet, 0, targetZone - 1 << 3, 15, 8, 0, goalX + markX, 5 + markY, 20);
            else
            {
                g.setColor(0xffffff);
                g.fillRect(goalX + markX, 5 + markY, 15, 8);
            }
        }
        g.setColor(0);
        // Anchor 40 puts this label in the bottom-right corner.
        g.drawString(game.strings[19], GameContext.width, GameContext.height, 40);
        if(banner != null)
            banner.paint(g);
    }
    public final void update() {
      // A pause defers to command 127 and returns before redraw and setCountdown, so no further
      // update is scheduled.
      if(pauseRequested) {
        pauseRequested = false;
        canvas.app.handleCommand(127);
        return;
      }
      shooter.advance();
      goalkeeper.advance();
      ball.update();
      timer--;
      switch(phase)
      {
      case 1:
          if(timer <= 0)
              nextTurn(true);
          break;

      case 2:
          if(timer <= 0) {
              mainMessage = null;
              subMessage = null;
              phase = 3;
              guessedZone=false;
              guessUsed=false;
              // Random zone from 1 to 6 for this shot; the guess state is reset along with it.
              targetZone = Math.abs(random.nextInt()) % 6 + 1;
          }
          break;

      case 7:
          if(timer <= 0) {
              canvas.app.handleState();
              return;
          }
          break;

      case 4:
          // The shot resolves when the ball reaches the y of the walker in shooter, which nextTurn
          // places at 0x24.
          if(ball.getPosition().getY() <= shooter.getPosition().getY()) {
              timer = 50;
              int shooterX = 0;
              // On the player's turn, a matching guess scores and anything else is stopped. On the
              // other side's turn, a matching guess stops the shot and anything else concedes. A
              // stopped ball then follows the walker in shooter, which moves to aimX.
              if(guessedZone != playerTurn) {
                  mainMessage = game.strings[12];
                  shooterX = aimX;
                  ball.setTarget(shooter);
              } else {
                   mainMessage = game.strings[13];
                   if(playerTurn)
                        goalsScored++;
                   else
                        goalsConceded++;
                    // On a goal the walker moves away from the shot: 0x76 and 0x80 send it to
                    // 0x8a, and 0x8a sends it to 0x76.
                    if(aimX == 0x76)
                        shooterX =0x8a;
                    else
                      if(aimX == 0x80)
                            shooterX =0x8a;
                      else
                            shooterX =0x76;
                    if(game.vibrationEnabled)
                        game.display.vibrate(1000);
                }
                shooter.placeAt(shooterX, shooter.getPosition().getY(), 0);
                ball.update();
                phase = 5;
          }
          break;

      case 3:
          // The walker in goalkeeper heads for the ball and shoots once within squared distance
          // 250, about 16 units.
          goalkeeper.scheduleTarget(ball.getPosition().getX(), ball.getPosition().getY(), 3);
          if(goalkeeper.getPosition().distanceSquared(ball.getPosition()) <= 250) {
              phase = 4;
              mainMessage = (new StringBuffer()).append(game.strings[11]).append(" ").append(targetZone).toString();
              // aimX follows the zone's column: zones 1 and 4 give 0x76, 2 and 5 give 0x80, and 3
              // and 6 give 0x8a.
              if(guessUsed || !playerTurn) {
                  int column;
                  if((column = (targetZone - 1) % 3) == 0)
                        aimX = 0x76;
                  else
                  if(column == 1)
                        aimX =0x80;
                  else
                        aimX = 0x8a;
              } else  {
                  // Without a guess on the player's turn, the shot goes to the middle, is counted
                  // as zone 5, and has its speed halved below.
                  aimX = 0x80;
                  targetZone = 5;
                  goalkeeper.stop();
              }
              // From (128, 96) to (aimX, 24) is more than 64 units, so kick applies its long-shot
              // cap.
              ball.kick(new Point(aimX, 24));

              if(!guessUsed && playerTurn)
                  ball.getVelocity().halve();
              game.sound.play((byte)0);
          }
          break;

      case 5:
          if(timer <= 0) {
              // A match is decided only after the other side's shot, from round 10 on, with
              // unequal scores; otherwise shots continue in pairs.
              if(!playerTurn && round > 9 && goalsScored != goalsConceded) {
                  phase = 6;
                  timer = 50;
                  if(goalsScored > goalsConceded)
                          mainMessage = game.strings[15];
                  else
                          mainMessage = game.strings[16];
                  subMessage = (new StringBuffer()).append(goalsScored).append(" - ").append(goalsConceded).toString();
              } else  {
                  nextTurn(true);
              }
          }
          break;

      case 6:
          if(timer <= 0) {
              // A continued match ends here. Because timer is already spent, phase 7 returns to
              // the app on the next update.
              if(afterMatch) {
		phase=7;
	      } else {
              // A win moves on to the next opponent. A loss ends the series with totals and may
              // set a new best: a higher total, or an equal total with matchIndex below the stored
              // bestMatch.
              if(goalsScored > goalsConceded) {
                  shooter.toggleReversed();
                  shooter.toggleReversed();

                  startMatch(true);
              } else {
                    timer = 50;
                    phase = 7;
                    // Adds the final match's goals; startMatch added those of earlier matches.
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

      case 0:
          // When the banner finishes, match 1 starts.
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

    /**
     * Each call flips whose shot it is and counts a round. Because playerTurn starts false, the
     * player shoots on odd rounds.
     */
    private void nextTurn(boolean swapSides) {
        game.sound.play((byte)1);
        playerTurn = !playerTurn;
        round++;
        mainMessage = (new StringBuffer()).append(game.strings[20]).append(" ").append(round).toString();
        subMessage = (new StringBuffer()).append(goalsScored).append(" - ").append(goalsConceded).toString();
        phase = 2;
        timer = 30;
        shooter.placeAt(0x80, 0x24, 0);
        goalkeeper.placeAt(0x80, 0xc0, 4);
        ball.setPosition(0x80, 0x60);
        // Every second round, the marker window shrinks to 230/256 of its size, with a floor of
        // 1500. For example, 9216 becomes 8280.
        if((round & 1) == 0){
              markDistance = markDistance * 230 >> 8;
              if(markDistance < 1500)
                    markDistance = 1500;
        }
        if(swapSides)
        {
              shooter.toggleReversed();
              goalkeeper.toggleReversed();
        }
    }

    /**
     * Starts a match. With next true, it moves to the next opponent and reloads the player images
     * for that opponent.
     */
    private void startMatch(boolean next) {
        if(next)
			matchIndex++;
        round = 0;
        phase = 1;
        mainMessage = (new StringBuffer()).append(game.strings[10]).append(" ").append(matchIndex + 1).toString();
        subMessage = game.strings[27+opponentOrder[matchIndex % 7]];
        timer = 50;
        // Adds the previous match's goals to the total before clearing the score.
        totalScore += goalsScored;
        goalsScored = 0;
        goalsConceded = 0;
        // Each match starts with a smaller window. For example, matchIndex 2 gives 9216 * 205 >> 8
        // = 7380. From matchIndex 9 on, the floor of 1500 applies.
        markDistance =  (0x2400 * (255 - 25 * matchIndex) >> 8);
        if(markDistance < 1500)
              markDistance = 1500;
        if(next) {
                    stage.setTeams(1, opponentOrder[matchIndex % 7]);
		try {
                    stage.loadPlayerImages();
		}catch(Exception ex){}
        }
    }
    public final void keyPress(int k) {
	// Code 6 requests a pause, which is acted on at the next update().
	if(k==6)
	  pauseRequested = true;
	// Code 17 ends the match with a three-goal lead and removes the banner.
	if(k==17) {
	  round=10;
	  goalsScored = (byte) (goalsConceded+3);
	  phase=6;
	  timer=50;
	  mainMessage="Cheated";
	  subMessage = (new StringBuffer()).append(goalsScored).append(" - ").append(goalsConceded).toString();
	  banner=null;
	}
      // Codes 8 to 13 (digits 1 to 6 in GameView) guess zones 1 to 6, once per shot. guessUsed is
      // reset when phase 3 begins.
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
     // Positive when the player's side leads.
     return goalsScored - goalsConceded;
  }
}
