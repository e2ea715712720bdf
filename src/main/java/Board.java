/*
 * Runs one match screen of a two-side, ten-unit field game. start builds the units, the Pitch and
 * the text scroller, and must run before load, which uses that scroller and fills the message
 * table. After that, keyPress only records a command, and update applies it once through the
 * currentState machine before clearing it. The states are 0 for play, 1 for the tutorial intro
 * text, 2 for walking to a restart, 3 for waiting until units stop, 4 for the countdown, 5 for the
 * match end and 6 for the pause after a scatter. paint draws a camera view that follows the
 * selector sprite.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board implements Screen {
	/**
	 * The countdown state, which the constructor starts in and resetRound also picks outside the
	 * tutorial.
	 */
	private static final int STATE_INTRO_LABEL = 4;
	private GameContext context;
	private GameView controller;
	private Pitch board;
	private Walker[] units;
	private Walker selected;
	private Walker previousSelected;
	private Sprite selector;
	private byte winCount;
	private byte loseCount;
	private boolean playerSide;
	/**
	 * Bit flags from keyPress: bit 8 means a direction is held in the low three bits, and bits 16
	 * and 32 are the two action keys. update zeroes the flags after each tick.
	 */
	private int pendingCommand;
	private boolean tutorial;
	private Image effectsImage;
	private Image refImage;
	private Image slotImage;
	private int currentState;
	private int elapsedSeconds;
	private String statusText;
	private int statusTextWidth;
	/**
	 * Reused buffer for the "m:ss" clock, so paint builds no new String each frame.
	 */
	private char[] timerBuffer;
	/**
	 * Wall-clock base for elapsedSeconds; it is moved backwards whenever the clock must show a
	 * given time.
	 */
	private long matchStartTime;
	/**
	 * Frame countdown shared by states 1, 4, 5 and 6.
	 */
	private int actionTimer;
	private String prompt;
	/**
	 * Text set only in tutorial mode, and shown at the match end only when winCount exceeds
	 * loseCount.
	 */
	String pendingEvent;
	private boolean boardFlipped;
	private Random random;
	private String[] messages;
	private int messageIndex;
	/**
	 * Camera offsets added to field coordinates when drawing; paint clamps them so the 256x384
	 * field always covers the screen.
	 */
	private int renderAngleX;
	private int renderAngleY;
	private int frameCounter;
	private boolean exitRequested;
	/**
	 * While true the clock is not drawn, and the end of the next countdown resets elapsed time to
	 * the start of the current half.
	 */
	private boolean timerVisible;
	private TextScroller textScroller;
	/**
	 * Width of "0:00", used for the background behind the clock.
	 */
	private int statusTextWidth2;
	private int menuLabelWidth;
	private Walker highlightedTarget;
	/**
	 * Home spots indexed by lane: X comes from one table or the other depending on playerSide, and
	 * Y is measured from one end of the field, or mirrored as 384 minus the offset for the other
	 * side.
	 */
	private static final int[] LANE_X_POSITIONS = new int[] { 128, 72, 184, 116, 140 };
	private static final int[] LANE_X_POSITIONS_ALT = new int[] { 128, 72, 184, 72, 184 };
	private static final int[] LANE_Y_OFFSETS = new int[] { 24, 108, 108, 192, 192 };

	public Board(GameContext context, GameView controller, boolean tutorial) {
		this.exitRequested = false;
		this.timerVisible = true;
		this.board = new Pitch();
		this.pendingCommand = 0;
		this.currentState = STATE_INTRO_LABEL;
		this.timerBuffer = new char[4];
		// The constructor uses context before the field below is assigned, so context must not be
		// null; units are not built until start.
		this.statusTextWidth2 = context.font.stringWidth("0:00");
		this.context = context;
		this.controller = controller;
		this.tutorial = tutorial;
		this.playerSide = true;
		this.renderAngleX = 0;
		this.renderAngleY = 0;
		this.winCount = 0;
		this.loseCount = 0;
		this.frameCounter = 0;
		this.messageIndex = 0;
	}

	public final void start() {
		this.updateScoreText();
		this.units = new Walker[10];
		// Units i and i+5 share lane index i, with the first five created with true and the last
		// five with false as their third argument.
		for (int i = 0; i < 5; ++i) {
			this.units[i] = new Walker(LANE_X_POSITIONS[i], LANE_Y_OFFSETS[i], true, i);
			this.units[i + 5] = new Walker(LANE_X_POSITIONS_ALT[i], 384 - LANE_Y_OFFSETS[i], false, i);
		}
		// Control begins on unit 4, which holds lane 4.
		this.selected = this.units[4];
		this.board.setTeams(this.context.getTeam(), this.context.getOpponent());
		this.board.players = this.units;
		this.board.ballPlayer = new Sprite(128, 192);
		// The selector and the pitch's ball sprite are the same object, so its position drives
		// both drawing and camera.
		this.selector = this.board.ballPlayer;
		this.textScroller = new TextScroller(this.context, this.context.getTeam());
		this.elapsedSeconds = 0;
		this.boardFlipped = false;
		this.menuLabelWidth = this.context.font.stringWidth(this.context.strings[19]);
		// resetRound needs units to exist, so it runs last.
		this.resetRound();
	}

	public final void load() throws Exception {
		this.controller.setProgress(4);
		this.textScroller.loadImages();
		this.controller.setProgress(3);
		this.board.loadImages();
		this.controller.setProgress(2);
		String[] minus = this.context.loadText(0);
		this.messages = new String[59];
		// Each team's own lines start at 42 + team*14 in the loaded text, after 42 shared lines.
		// For example, team 1 starts at 56.
		int offset = 36 + this.context.getTeam() * 14 + 6;
		int src = 0;
		int i = 0;
		// each message group holds three shared lines and one team-specific line
		while (i < 56) {
			this.messages[i] = minus[src++];
			this.messages[i + 1] = minus[src++];
			this.messages[i + 2] = minus[src++];
			this.messages[i + 3] = minus[offset + (i >> 2)];
			i += 4;
		}
		if (this.tutorial) {
			this.pendingEvent = minus[154];
		}
		// Entries 56 to 58 are the tutorial intro lines, which state 1 reads in order through
		// messageIndex.
		this.messages[56] = minus[155];
		this.messages[57] = minus[156];
		this.messages[58] = minus[157];
		this.controller.setProgress(1);
		this.slotImage = Image.createImage("/selected.png");
		this.effectsImage = Image.createImage("/pd.png");
		this.refImage = Image.createImage("/ref.png");
		this.random = new Random();
		// Backdating by elapsedSeconds makes the clock continue from its current value instead of
		// restarting.
		this.matchStartTime = System.currentTimeMillis() - (long)(this.elapsedSeconds * 1000);
		this.controller.setProgress(0);
		this.controller.setCountdown(1);
	}

	/**
	 * Everything cleared here is needed by update and paint, so load must run again before the
	 * screen is used.
	 */
	public final void unload() {
		this.messages = null;
		this.board.release();
		this.textScroller.release();
		this.slotImage = null;
		this.effectsImage = null;
		this.refImage = null;
		this.random = null;
	}

	public final void keyPress(int key) {
		switch (key) {
			default: {
				return;
			}
			// Each direction key maps to 8 plus a direction from 0 to 7, which updateState passes
			// on to turnTo.
			case 1:
			case 9: {
				this.pendingCommand = 12;
				return;
			}
			case 14: {
				this.pendingCommand = 15;
				return;
			}
			case 7: {
				this.pendingCommand = 16;
				return;
			}
			case 10: {
				this.pendingCommand = 11;
				return;
			}
			case 4:
			case 13: {
				this.pendingCommand = 10;
				return;
			}
			case 3:
			case 11: {
				this.pendingCommand = 14;
				return;
			}
			case 2:
			case 15: {
				this.pendingCommand = 8;
				return;
			}
			case 5:
			case 12: {
				this.pendingCommand = 32;
				return;
			}
			case 16: {
				this.pendingCommand = 9;
				return;
			}
			case 8: {
				this.pendingCommand = 13;
				return;
			}
			case 17: {
				// Places the start one second earlier than a full match, so the next tick sees
				// elapsed greater than the total and ends the match. With 3 minutes, elapsed
				// becomes 181 against 180. It also forces a three-point lead.
				this.matchStartTime = (int)(System.currentTimeMillis() / 1000 - this.context.matchMinutes * 60 - 1) * 1000L;
				this.winCount = (byte)(this.loseCount + 3);
				this.updateScoreText();
				return;
			}
			// This case falls out of the switch into the exit request, while every other case
			// returns.
			case 6: 
		}
		this.exitRequested = true;
	}

	public final void update() {
		// The exit is handled on the next tick rather than inside keyPress, so it never cuts into
		// a state update.
		if (this.exitRequested) {
			this.exitRequested = false;
			this.controller.app.handleCommand(127);
			return;
		}
		++this.frameCounter;
		this.elapsedSeconds = (int)((System.currentTimeMillis() - this.matchStartTime) / 1000);
		this.updateState();
		this.textScroller.update();
		// Cleared after updateState, so one key press acts for exactly one tick.
		this.pendingCommand = 0;
		this.controller.redraw();
		this.controller.setCountdown(1);
	}

	private void updateState() {
		switch (this.currentState) {
			case 0: {
				// Full match length in seconds. With 2 minutes, the half-time flip happens once
				// elapsed reaches 61 and the end at 121.
				int total = this.context.matchMinutes * 60;
				if (this.elapsedSeconds > total) {
					this.actionTimer = 50;
					// State 5 waits for the scroller to go idle and then counts these 50 ticks.
					this.currentState = 5;					if (this.pendingEvent != null && this.winCount > this.loseCount) {
						this.textScroller.setText(this.pendingEvent);
					} else {
						this.textScroller.reset();
					}					this.prompt = this.context.strings[9];
					this.context.sound.play((byte)2);					return;
				} else if (this.elapsedSeconds > (total >> 1) && !this.boardFlipped) {
					this.context.sound.play((byte)2);
					this.flip();					return;
				}				if ((this.pendingCommand & 8) != 0) {
					// The direction sits in the low three bits, and boardFlipped lets turnTo
					// mirror it in the second half.
					this.selected.turnTo(this.pendingCommand & 7, this.boardFlipped);
				}				if ((this.pendingCommand & 16) != 0) {
					// Action bit 16: if the selected unit holds the selector, resetMove is called
					// on it. If another unit holds it, the selected unit tries to take it when
					// within squared distance 160, with an 80/128 chance; otherwise the units
					// scatter.
					if (this.selector.target == this.selected) {
						this.selector.resetMove();
						this.context.sound.play((byte)0);
					} else if (this.selector.target != null && this.selector.target != this.selected) {
						this.selected.reset();
						this.highlightedTarget = null;						int dist = this.selected.getPosition().distanceSquared(this.selector.getPosition());						if (dist < 160) {
							if (this.nextRandom() < 80) {
								this.showMessage(3);
								this.selectUnit(this.selected);
							} else {
								this.showMessage(10);
								this.scatterUnits();
								this.pendingCommand = 0;
								return;
							}
						}
					}
				}				boolean claimedBall = false;
				// Action bit 32 kicks toward the highlighted unit when the selected unit holds the
				// selector; without a carrier or a highlight, it instead asks to switch control.
				if ((this.pendingCommand & 32) != 0) {
					if (this.selector.target == this.selected && this.highlightedTarget != null) {
						this.selector.kick(this.highlightedTarget.getPosition());
						// The receiver is sent toward the spot where the selector is at the time
						// of the kick.
						this.highlightedTarget.scheduleTarget(this.selector.getPosition().getX(), this.selector.getPosition().getY(), 0);
						this.context.sound.play((byte)0);
					} else {
						claimedBall = true;
					}
				}
				int i = 0;
				while (i < 10) {
					this.units[i].advance();
					++i;
				}
				// Status 1 and 2 end the round for one side or the other, and 3 only triggers
				// message type 7.
				int selectorStatus = this.selector.update();				if (selectorStatus == 1) {
					this.endRound(true);					return;
				} else if (selectorStatus == 2) {
					this.endRound(false);					return;
				} else if (selectorStatus == 3) {
					this.showMessage(7);
				}
				Point ballPos = this.selector.getPosition();
				i = 0;
				while (i < 10) {
					Point unitPos = this.units[i].getPosition();
					// Squared distances are cached here; the find methods, handleUnit and
					// scatterUnits read them for the rest of the tick.
					this.units[i].ballDistance = unitPos.distanceSquared(ballPos);
					++i;
				}
				Walker nearest;
				// A free selector is picked up by the nearest unit within squared distance 250
				// when that unit holds lane 0, and otherwise only with a 36/128 chance (random
				// value of 92 or more).
				if (this.selector.target == null && (nearest = this.findNearestUnit()) != null && nearest.ballDistance <= 250 && (nearest.getRole() == 0 || this.nextRandom() >= 92)) {
					this.selectUnit(nearest);
				}				if (this.selector.target == null || !this.selector.target.isReversed()) {
					if (!claimedBall) {
						int selX = this.selected.getPosition().getX() + this.renderAngleX - 12;
						int selY = (this.boardFlipped ? 384 - this.selected.getPosition().getY() : this.selected.getPosition().getY()) + this.renderAngleY - 12;
						if (selX > GameContext.width || selY > GameContext.height || selX + 24 < 0 || selY + 24 < 0) {
							claimedBall = true;
						}
					}
					// findNearestOfSide(true) already skips the carrier, and a switch is skipped
					// if it would pick the unit already selected.
					if (claimedBall && (nearest = this.findNearestOfSide(true)) != this.selected) {
						this.switchSelected(nearest);
					}
				}				if (this.selector.target != null && this.selector.target.getRole() == 0) {
					Walker target = this.selector.target;
					nearest = this.findNearestOfSide(target.isReversed());
					this.highlightedTarget = null;					if (target.isReversed() && nearest.ballDistance <= 250) {
						this.selectUnit(nearest);						return;
					}
					if (this.nextRandom() < 8) {
						this.selector.kick(nearest.getPosition());
						this.context.sound.play((byte)0);						return;
					}
				} else {
					// The selected unit is skipped, because it moves only from key input.
					try {
						i = 0;
						while (i < 10) {
							if (this.units[i] != this.selected) {
								this.handleUnit(this.units[i]);
							}
							++i;
						}
					} catch (Exception ignored) {
						// handleUnit throws once an event ends this frame's unit updates
					}					if (this.selector.target == this.selected && this.currentState == 0) {
						this.highlightedTarget = null;						int closestDist = 0;
						i = 0;
						while (i < 10) {
							// The highlight is the isReversed unit aligned with the selected unit
							// that is nearest the selector; on equal distance the earlier index
							// wins.
							if (this.units[i].isReversed() && this.selected.isAlignedWith(this.units[i]) && (this.highlightedTarget == null || this.units[i].ballDistance < closestDist)) {
								closestDist = (this.highlightedTarget = this.units[i]).ballDistance;
							}
							++i;
						}						return;
					}
					this.highlightedTarget = null;					return;
				}				return;
			}
			// Restart walk: the first lane-4 unit on playerSide walks to the selector. Once it is
			// within 250 or already holds it, everyone heads home, the unit gets the selector and
			// the state moves to 3.
			case 2: {
				int i = 0;
				while (i < 10) {
					this.units[i].advance();
					++i;
				}				this.selector.update();				i = 0;
				while (i < 10) {
					Walker unit;
					if ((unit = this.units[i]).getRole() == 4 && unit.isReversed() == this.playerSide) {
						int dist = unit.getPosition().distanceSquared(this.selector.getPosition());						if (dist > 250 && this.selector.target != unit) {
							unit.scheduleTarget(this.selector.getPosition().getX(), this.selector.getPosition().getY(), 0);							return;
						}
						this.resetPositions();
						this.currentState = 3;
						this.selector.setTarget(unit);						return;
					}
					++i;
				}				return;
			}
			case 3: {
				int i = 0;
				while (i < 10) {
					this.units[i].advance();
					++i;
				}				this.selector.update();
				// True means at least one unit still has a non-zero step; play resumes only when
				// every unit has stopped.
				boolean allHomePos = false;				i = 0;
				while (i < 10) {
					if (!this.units[i].getStep().isZero()) {
						allHomePos = true;						break;
					}
					++i;
				}				if (!allHomePos) {
					this.prompt = null;
					this.resetRound();
				}				return;
			}
			// After 30 ticks play starts. When timerVisible is set, the clock restarts at 0, or at
			// half the match after a flip; for example, 90 seconds for a 3-minute match.
			case 4: {
				--this.actionTimer;
				if (this.actionTimer == 0) {
					this.selected.setManual(true);
					this.currentState = 0;
					this.context.sound.play((byte)1);
					if (this.timerVisible) {
						this.timerVisible = false;
						if (this.boardFlipped) {
							this.elapsedSeconds = this.context.matchMinutes * 60 >> 1;
						} else {
							this.elapsedSeconds = 0;
						}
						this.matchStartTime = System.currentTimeMillis() - (long)(this.elapsedSeconds * 1000);
					}
				}				return;
			}
			case 1: {
				// Any key finishes the current scrolling text at once.
				if (this.pendingCommand != 0) {
					this.textScroller.skip();
				}				if (!this.textScroller.isActive()) {
					// Once the scroller is idle, the timer counts down. The first intro line waits
					// the 30 ticks set by resetRound and each later one waits 5, and after the
					// third line the countdown state begins.
					--this.actionTimer;
					if (this.actionTimer <= 0) {
						if (this.messageIndex == 3) {
							this.currentState = 4;
							this.actionTimer = 30;							return;
						}						this.actionTimer = 5;
						this.textScroller.setText(this.messages[56 + this.messageIndex]);
						++this.messageIndex;
					}
				}				return;
			}
			case 5: {
				if (!this.textScroller.isActive()) {
					--this.actionTimer;
				}				if (this.actionTimer == 0) {
					this.controller.app.handleState();					return;
				}				return;
			}
			case 6: {
				int i = 0;
				while (i < 10) {
					this.units[i].advance();
					++i;
				}				this.selector.update();
				--this.actionTimer;
				if (this.actionTimer == 0) {
					this.selected.setManual(true);
					this.prompt = null;
					this.currentState = 0;
				}				return;
			}
		}
	}

	public final void paint(Graphics g) {
		// Centers the camera on the selector. On a screen 176 wide, the X offset is clamped to
		// between -80 and 0.
		this.renderAngleX = -(this.selector.getPosition().getX() - (GameContext.width >> 1));
		if (this.boardFlipped) {
			// In the second half the field is drawn mirrored, so Y is measured from the far end.
			this.renderAngleY = -(384 - this.selector.getPosition().getY() - (GameContext.height >> 1));
		} else {
			this.renderAngleY = -(this.selector.getPosition().getY() - (GameContext.height >> 1));
		}
		if (this.renderAngleX > 0) {
			this.renderAngleX = 0;
		} else if (this.renderAngleX < -256 + GameContext.width) {
			this.renderAngleX = -256 + GameContext.width;
		}		if (this.renderAngleY > 0) {
			this.renderAngleY = 0;
		} else if (this.renderAngleY < -384 + GameContext.height) {
			this.renderAngleY = -384 + GameContext.height;
		}		this.board.drawTable(g, this.renderAngleX, this.renderAngleY, this.boardFlipped);		int laneY;
		if (this.currentState == 0 || this.currentState == 4) {
			int sx = this.selected.getPosition().getX() + this.renderAngleX;
			if (this.boardFlipped) {
				laneY = 384 - this.selected.getPosition().getY() + this.renderAngleY + 6;
			} else {
				laneY = this.selected.getPosition().getY() + this.renderAngleY + 6;
			}			g.drawRegion(this.slotImage, 0, 0, 14, 14, 0, sx - 7, laneY - 7, 20);
		}		if (this.highlightedTarget != null && this.currentState == 0) {
			int sx = this.highlightedTarget.getPosition().getX() + this.renderAngleX;
			if (this.boardFlipped) {
				laneY = 384 - this.highlightedTarget.getPosition().getY() + this.renderAngleY + 6;
			} else {
				laneY = this.highlightedTarget.getPosition().getY() + this.renderAngleY + 6;
			}			g.drawRegion(this.slotImage, 0, 13, 14, 14, 0, sx - 7, laneY - 7, 20);
		}		this.board.drawPlayers(g, this.renderAngleX, this.renderAngleY, this.boardFlipped);
		// Blinks during the countdown, since bit 4 of the timer toggles every 4 ticks; the image
		// row and position depend on which half is being played.
		if (this.currentState == 4 && (this.actionTimer & 4) != 0) {
			if (this.boardFlipped) {
				g.drawRegion(this.effectsImage, 0, 0, 16, 16, 0, (GameContext.width >> 1) - 8, (GameContext.height >> 1) - 16, 20);
			} else {
				g.drawRegion(this.effectsImage, 0, 16, 16, 16, 0, (GameContext.width >> 1) - 8, GameContext.height >> 1, 20);
			}		}		g.setFont(this.context.font);
		// background behind the score when the field would show through
		if (this.renderAngleY > -16 || this.renderAngleX - GameContext.width < -244) {
			g.setColor(7199488);
			g.fillRect(GameContext.width - this.statusTextWidth, 0, this.statusTextWidth, this.context.fontHeight);
		}		if (!this.timerVisible && (this.renderAngleY > -16 || this.renderAngleX > -12)) {
			g.setColor(7199488);
			g.fillRect(0, 0, this.statusTextWidth2, this.context.fontHeight);
		}		g.setColor(0);
		g.drawString(this.statusText, GameContext.width, 0, 24);
		if (!this.timerVisible) {
			// For 75 seconds this gives minutes 1, tens 1 and ones 5, drawn as "1:15"; the minutes
			// take a single character.
			int minutes = this.elapsedSeconds / 60;
			int seconds = this.elapsedSeconds - minutes * 60;
			int tens = seconds / 10;
			int ones = seconds - tens * 10;
			this.timerBuffer[0] = (char)(48 + minutes);
			this.timerBuffer[1] = 58;
			this.timerBuffer[2] = (char)(48 + tens);
			this.timerBuffer[3] = (char)(48 + ones);
			g.drawChars(this.timerBuffer, 0, 4, 0, 0, 20);
		}		if (this.renderAngleY - GameContext.height < -360 || this.renderAngleX - GameContext.width < -244) {
			g.setColor(7199488);
			g.fillRect(GameContext.width - this.menuLabelWidth, GameContext.height - this.context.fontHeight, this.menuLabelWidth, this.context.fontHeight);
		}		g.setColor(0);
		// Anchor 40 is BOTTOM|RIGHT, placing this label in the lower right corner.
		g.drawString(this.context.strings[19], GameContext.width, GameContext.height, 40);
		this.textScroller.paint(g);
		if (this.prompt != null) {
			g.setFont(this.context.font);
			laneY = GameContext.height >> 2;
			g.setColor(64);
			g.fillRect(0, laneY, GameContext.width, this.context.fontHeight);
			// The prompt alternates between yellow and white every 4 frames.
			if ((this.frameCounter & 4) == 0) {
				g.setColor(16776960);
			} else {
				g.setColor(16777215);
			}			g.drawString(this.prompt, GameContext.width >> 1, laneY + this.context.fontAscent, 17);
		}		if (this.currentState == 6) {
			g.drawImage(this.refImage, GameContext.width >> 1, GameContext.height >> 1, 3);
		}	
		
	}

	// throws to stop the caller's loop over the units once an event happened
	protected final void handleUnit(Walker defender) throws Exception {
		boolean directionPressed;
		int offTargX;
		int offTargY;
		if (this.selector.target != null && this.selector.target.isReversed() == defender.isReversed()) {
			directionPressed = true;
		} else {
			directionPressed = false;
		}
		// A lane-0 unit within squared distance 160 of a selector held by the other side takes it
		// at once.
		if (defender.getRole() == 0 && defender.ballDistance < 160 && !directionPressed) {
			this.selectUnit(defender);
			if (defender.isReversed()) {
				this.showMessage(3);
			} else {
				this.showMessage(11);
			}
			throw new Exception();
		}
		// Units that are not ready skip all the decisions below, including tackles.
		if (!defender.isReady()) {
			return;
		}
		// A tackle within squared distance 160 succeeds with an 80/128 chance. On success, a
		// lane-4 unit on the isReversed side also takes control; on failure the units scatter and
		// the loop stops.
		if (defender.ballDistance < 160 && !directionPressed) {
			if (this.nextRandom() < 80) {
				this.showMessage(11);
				this.selectUnit(defender);
				if (defender.getRole() == 4 && defender.isReversed()) {
					this.switchSelected(defender);
					return;
				}
				directionPressed = true;
				defender.startTimer();
			} else {
				this.showMessage(4);
				this.scatterUnits();
				throw new Exception();
			}
		}
		// Within squared distance 900 (30 pixels) of a selector held by the other side, the unit
		// chases it directly.
		if (!directionPressed && defender.ballDistance < 900) {
			defender.scheduleTarget(this.selector.getPosition().getX(), this.selector.getPosition().getY(), 0);
			return;
		}
		switch (defender.getRole()) {
			// Lane 0 tracks the selector's X, kept within 74 to 181, and stays at Y 58 or less, or
			// 325 or more, depending on its side.
			case 0: {
				offTargX = this.selector.getPosition().getX();
				if (offTargX < 74) {
					offTargX = 74;
				} else if (offTargX > 181) {
					offTargX = 181;
				}
				offTargY = this.selector.getPosition().getY();
				if (defender.isReversed()) {
					if (offTargY > 58) {
						offTargY = 58;
					}
				} else if (offTargY < 325) {
					offTargY = 325;
				}				defender.scheduleTarget(offTargX, offTargY, 1);
				return;
			}
			// Lane 1 keeps to the half at or below X 128 and lane 2 to the half at or above it;
			// both stay 60 pixels away from the selector, within a band on their own side.
			case 1:
			case 2: {
				offTargX = this.selector.getPosition().getX();
				if (defender.getRole() == 1) {
					if (offTargX > 128) {
						offTargX = 128;
					}
				} else if (offTargX < 128) {
					offTargX = 128;
				}
				if (defender.isReversed()) {
					offTargY = this.selector.getPosition().getY() - 60;
					if (offTargY < 70) {
						offTargY = 70;
					} else if (offTargY > 190) {
						offTargY = 190;
					}
				} else {
					offTargY = this.selector.getPosition().getY() + 60;
					if (offTargY > 314) {
						offTargY = 314;
					} else if (offTargY < 194) {
						offTargY = 194;
					}
				}				defender.scheduleTarget(offTargX, offTargY, 1);				return;
			}
			case 3: {
				// When the selector is within 20 pixels of the center line, lane 3 spreads wide to
				// 72 or 184; otherwise it closes in to 108 or 148, on the half the unit is already
				// in.
				if (Math.abs(this.selector.getPosition().getX() - 128) < 20) {
					if (defender.getPosition().getX() < 128) {
						offTargX = 72;
					} else {
						offTargX = 184;
					}
				} else if (defender.getPosition().getX() < 128) {
					offTargX = 108;
				} else {
					offTargX = 148;
				}
				if (defender.isReversed()) {
					offTargY = this.selector.getPosition().getY() + 60;
					if (offTargY > 359) {
						offTargY = 359;
					}
				} else {
					offTargY = this.selector.getPosition().getY() - 60;
					if (offTargY < 24) {
						offTargY = 24;
					}
				}				defender.scheduleTarget(offTargX, offTargY, 1);				return;
			}
			case 4: {
				// Without its own side holding the selector, the lane-4 unit simply chases it.
				if (!directionPressed) {
					defender.scheduleTarget(this.selector.getPosition().getX(), this.selector.getPosition().getY(), 0);					break;
				}				offTargX = defender.getPosition().getX();
				offTargY = defender.getPosition().getY();
				// When below Y 100, it turns toward the middle or toward the side it is on and
				// calls resetMove on the selector, with an 80/128 chance.
				if (offTargY < 100 && this.nextRandom() < 80) {
					if (offTargX > 105 && offTargX < 150) {
						defender.setFacing(4);
					} else if (offTargX < 128) {
						defender.setFacing(3);
					} else {
						defender.setFacing(5);
					}					this.selector.resetMove();
					this.context.sound.play((byte)0);					return;
				}
				// With a 32/128 chance, it kicks to the first unit that is not isReversed and
				// holds lane 3. The receiver stops in place and the two units swap lanes 3 and 4.
				if (this.nextRandom() < 32) {
					int i = 0;
					while (i < 10) {
						Walker r;
						if (!(r = this.units[i]).isReversed() && r.getRole() == 3) {
							this.selector.kick(r.getPosition());
							this.context.sound.play((byte)0);
							r.scheduleTarget(r.getPosition().getX(), r.getPosition().getY(), 0);
							r.setRole(4);
							defender.setRole(3);							return;
						}						++i;
					}					return;
				}
				// Otherwise it drifts up to 32 pixels sideways, within 16 to 239, toward a Y
				// between 54 and 123, since (0..127)*70>>7 gives 0 to 69.
				int inaccuracy = (this.nextRandom() & 63) - 32;
				int nearTouchlineY = 54 + (this.nextRandom() * 70 >> 7);				if ((offTargX = offTargX + inaccuracy) < 16) {
					offTargX = 16;
				} else if (offTargX > 239) {
					offTargX = 239;
				}				defender.scheduleTarget(offTargX, nearTouchlineY, 2);
			}
		}
	}

	final void selectUnit(Walker target) {
		// The previous holder is read before setTarget replaces it; it selects which message pair
		// can be shown.
		Walker previous = this.selector.getPreviousTarget();
		this.selector.setTarget(target);
		if (previous != null && previous.isReversed()) {
			if (target.isReversed()) {
				if (this.selector.isMoving()) {
					this.showMessage(1);
				} else {
					this.showMessage(2);
				}
			} else if (this.selector.isMoving()) {
				this.showMessage(8);
			} else {
				this.showMessage(9);
			}
		}		if (target.getRole() == 0) {
			this.resetPositions();
			target.scheduleTarget(target.getPosition().getX(), target.getPosition().getY(), 3);
			if (target.isReversed()) {
				target.setFacing(0);
				return;
			} else {
				target.setFacing(4);
				return;
			}		}		if (target.getRole() != 4) {
			boolean reversed = target.isReversed();
			int i = 0;
			while (i < 10) {
				if (this.units[i].isReversed() == reversed && this.units[i].getRole() == 4) {
					this.units[i].setRole(target.getRole());
					target.setRole(4);					break;
				}
				++i;
			}
			if (reversed) {
				this.selected.setManual(false);
				this.selected = target;
				this.selected.setManual(true);
			} else {
				target.clearTimer();
			}		}	}

	/**
	 * The old selected unit takes over the new one's lane and the new one gets lane 4, so the
	 * controlled unit always holds lane 4.
	 */
	final void switchSelected(Walker newSelected) {
		this.selected.setRole(newSelected.getRole());
		this.selected.setManual(false);
		this.selected = newSelected;
		this.selected.setRole(4);
		this.selected.setManual(true);
	}

	final void resetPositions() {
		int i = 0;
		while (i < 10) {
			Walker w = this.units[i];
			int targetX;
			// The side that matches playerSide uses the first X table, whose lanes 3 and 4 sit
			// near the center, and the other side uses the wide table.
			if (this.playerSide == w.isReversed()) {
				targetX = LANE_X_POSITIONS[w.getRole()];
			} else {
				targetX = LANE_X_POSITIONS_ALT[w.getRole()];
			}			int targetY;
			if (w.isReversed()) {
				targetY = LANE_Y_OFFSETS[w.getRole()];
			} else {
				targetY = 384 - LANE_Y_OFFSETS[w.getRole()];
			}			w.scheduleTarget(targetX, targetY, 3);
			++i;
		}	
		
	}

	/**
	 * After a round won by the player, the side whose isReversed equals false restarts through
	 * state 2; after a loss, it is the side where isReversed is true.
	 */
	private void endRound(boolean playerWon) {
		if (playerWon) {
			this.showMessage(0);
			this.playerSide = false;
			++this.winCount;
		} else {
			this.showMessage(13);
			this.playerSide = true;
			++this.loseCount;
		}		this.updateScoreText();
		this.currentState = 2;
		this.selected.setManual(false);
		this.highlightedTarget = null;
		this.selector.setTarget(null);
		this.context.sound.play((byte)3);
		if (this.context.vibrationEnabled) {
			// Vibrates for 1000 milliseconds when enabled.
			this.context.display.vibrate(1000);
		}		this.resetPositions();
		this.prompt = this.context.strings[7];
	}

	private void updateScoreText() {
		// Builds "wins-losses", such as "2-1", and keeps its width for the right-aligned
		// background in paint.
		this.statusText = new String();
		this.statusText = String.valueOf(this.statusText) + this.winCount;
		this.statusText = String.valueOf(this.statusText) + "-";
		this.statusText = String.valueOf(this.statusText) + this.loseCount;
		this.statusTextWidth = this.context.font.stringWidth(this.statusText);
	}

	/**
	 * The tutorial replays the intro text before every countdown, while normal play goes straight
	 * to a 30-tick countdown.
	 */
	private void resetRound() {
		if (this.tutorial) {
			this.currentState = 1;
		} else {
			this.currentState = 4;
		}		this.actionTimer = 30;
		int i = 0;
		while (i < 10) {
			if (this.units[i].isReversed()) {
				this.units[i].setFacing(0);
			} else {
				this.units[i].setFacing(4);
			}			++i;
		}	
		
	}

	/**
	 * Runs once per match, at half time. It mirrors every unit and the selector, then restarts
	 * through state 2 with playerSide false. Setting timerVisible makes the next countdown set the
	 * clock to half the match.
	 */
	private void flip() {
		this.boardFlipped = !this.boardFlipped;
		int i = 0;
		while (i < 10) {
			this.units[i].flipSide();
			++i;
		}		this.selector.toggleMirror();
		this.currentState = 2;
		this.selector.setTarget(null);
		this.playerSide = false;
		this.timerVisible = true;
		this.selected.setManual(false);
		this.highlightedTarget = null;
		this.resetPositions();
		this.prompt = this.context.strings[8];
	}

	/**
	 * Types 0 and 13, both round ends, always replace the text. Any other type shows only when the
	 * scroller is idle, with a 33/128 chance. Type t picks one of entries 4t to 4t+3; for example,
	 * type 3 picks one of 12 to 15.
	 */
	protected final void showMessage(int type) {
		if (type == 13 || type == 0 || !this.textScroller.isActive() && this.nextRandom() <= 32) {
			this.textScroller.setText(this.messages[(type << 2) + (this.random.nextInt() & 3)]);
		}	}

	/**
	 * The carrier is excluded. Ties keep the lower index, and with no carrier every unit counts.
	 */
	protected final Walker findNearestUnit() {
		int nearestDist = 0;
		Walker result = null;
		Walker ballCarrier = this.selector.target;
		int i = 0;
		while (i < 10) {
			if (this.units[i] != ballCarrier && (result == null || this.units[i].ballDistance < nearestDist)) {
				nearestDist = (result = this.units[i]).ballDistance;
			}			++i;
		}		return result;
	}

	/**
	 * Like findNearestUnit, but limited to one side; it returns null when no unit of that side is
	 * left.
	 */
	protected final Walker findNearestOfSide(boolean reversed) {
		int nearestDist = 0;
		Walker result = null;
		Walker ballCarrier = this.selector.target;
		int i = 0;
		while (i < 10) {
			if (this.units[i] != ballCarrier && this.units[i].isReversed() == reversed && (result == null || this.units[i].ballDistance < nearestDist)) {
				nearestDist = (result = this.units[i]).ballDistance;
			}			++i;
		}		return result;
	}

	/**
	 * Positive means the player leads.
	 */
	public final int getScore() {
		return this.winCount - this.loseCount;
	}

	public final int getWins() {
		return this.winCount;
	}

	public final int getLosses() {
		return this.loseCount;
	}

	/**
	 * Stops every unit. Those within 60 pixels of the carrier, excluding lane 0, step back to 60
	 * pixels in Y from it; the rest hold their place. State 6 then waits 30 ticks.
	 */
	private void scatterUnits() {
		Walker ballCarrier = this.selector.target;
		if (ballCarrier == null) {
			return;
		}		this.context.sound.play((byte)1);
		int i = 0;
		while (i < 10) {
			Walker w = this.units[i];
			Point wPos = w.getPosition();
			w.getStep().setXY(0, 0);
			int nextX = wPos.getX();
			int nextY = wPos.getY();
			if (w != ballCarrier) {
				if (w.ballDistance < 3600 && w.getRole() != 0) {
					if (ballCarrier.isReversed()) {
						nextY = ballCarrier.getPosition().getY() + 60;
					} else {
						nextY = ballCarrier.getPosition().getY() - 60;
					}				}			}
			w.scheduleTarget(nextX, nextY, 3);
			++i;
		}		this.currentState = 6;
		this.prompt = this.context.strings[18];
		this.actionTimer = 30;
		this.selected.setManual(false);
	}

	/**
	 * Keeps the low 7 bits, so the result is 0 to 127 and "< n" has an n/128 chance.
	 */
	private int nextRandom() {
		return this.random.nextInt() & 127;
	}
}
