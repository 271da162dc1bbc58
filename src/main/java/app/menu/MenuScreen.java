/*
 * Runs the menu front end of a game on a fixed 176×220 screen as a state machine keyed by the byte
 * field state. setState builds each screen's items or text, update advances timed animations and
 * music from accumulated time, and paint draws whatever the current state and animStep call for.
 * The key handlers (activate, back, scrollUp, scrollDown, selectNext, selectPrevious) move between
 * states. The logo splash (animStep 0–4) and the title intro (animStep 10–16) are driven by Tween
 * interpolation measured from stateStart. The online states register the player, send the score or
 * fetch a ranking through NetTask threads and modal Dialog calls, and return to state 2 on cancel
 * or error; leaving the menu is requested through the public changeScreen and nextScreen fields.
 */
package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.playw.hyperblocks.GameMIDlet;

/**
 * All menu data lives in instance fields shared by setState, update and paint, and paint draws
 * nothing until setState has run once and set initialized.
 */
public final class MenuScreen {

	// One line of the online ranking
	public static final class RankEntry {
		/**
		 * Rank shown in the number column; readRanking sets it to the 1-based list position and
		 * may replace the last row's value with the player's own position.
		 */
		public int index;
		public String code;
		/**
		 * drawPageList compares this with GameMIDlet.userName to highlight the player's own row.
		 */
		public String name;
		public long score;
		/**
		 * Sent as a long by the server and narrowed to int in readRanking.
		 */
		public int level;
	}

	/**
	 * Used only by openUrl, for platformRequest.
	 */
	private GameMIDlet midlet;
	// TEA key used to encode the update request
	public static int[] teaKey = {0, 0, 0, 0};
	/**
	 * Indexed by selected in drawLanguageMenu, so the header follows the highlighted language; its
	 * five entries must stay in the same order as the five language items built in states 8 and 9.
	 */
	private static final String[] LANGUAGE_HEADERS = new String[] {
		"LANGUAGE",
		"LANGUE",
		"SPRACHE",
		"LINGUA",
		"IDIOMA"
	};

	/**
	 * Both durations are in milliseconds and are compared against time - stateStart;
	 * TWEEN_DURATION is used for the long slides and ANIMATION_STEP for the short holds and
	 * slides.
	 */
	private static final int TWEEN_DURATION 		= 1000;
	private static final int ANIMATION_STEP			= 500;

	/**
	 * Total length of state 16; it is split evenly over the ad frames, e.g. 4 frames give a
	 * splashInterval of 5000 ms each.
	 */
	private static final int SPLASH_DURATION			= 20000;

	/**
	 * The logo is centred vertically in this band: logoY = 50 + (136 - h) / 2, so a 36 px high
	 * logo is drawn at y 100.
	 */
	private static final int PANEL_Y = 50;
	private static final int PANEL_HEIGHT = 136;
	private static final int PANEL_ARC = 19;

	private static final int SPLASH_IMAGE_X = 17;

	/**
	 * Top-left positions of the ten title heroes; drawHeroes draws hero n at heroXn, heroYn.
	 */
	private static final int heroX1 = 40;
	private static final int heroY1 = 43;
	private static final int heroX2 = 161;
	private static final int heroY2 = 84;
	private static final int heroX3 = 161;
	private static final int heroY3 = 12;
	private static final int heroX4 = 69;
	private static final int heroY4 = 84;
	private static final int heroX5 = 124;
	private static final int heroY5 = 63;
	private static final int heroX6 = 54;
	private static final int heroY6 = 159 ;
	private static final int heroX7 = 137;
	private static final int heroY7 = 180;
	private static final int heroX8 = 14;
	private static final int heroY8 = 139;
	private static final int heroX9 = 28;
	private static final int heroY9 = 209;
	private static final int heroX10 = 105;
	private static final int heroY10 = 135;

	/**
	 * Screen code read by every switch in this class; within the class it is written only in
	 * setState.
	 */
	public byte state;
	/**
	 * Animation phase: 0–4 for the logo splash, 10–16 for the title intro, where 16 means the
	 * intro is finished and menu selections are accepted.
	 */
	private byte animStep;
	private boolean initialized;
	public boolean changeScreen;
	public byte nextScreen;
	/**
	 * Start of the current animation step in the same time base as time, except in state 16, where
	 * it holds System.currentTimeMillis().
	 */
	private long stateStart;

	/**
	 * Positions of the main menu items, assigned while state 2 builds its list; optional items
	 * shift every later index.
	 */
	private int idxPlay;
	private int idxOptions;
	private int idxRanking;
	private int idxUpdate;
	private int idxHelp;
	private int idxAbout;
	private int idxExit;

	/**
	 * Set when a text screen is entered so the next draw clears the whole screen once before
	 * drawing the box.
	 */
	private boolean needsClear;

	private int selected;

	/**
	 * Set by setState separately from the vectors; the wrap-around in selectNext, selectPrevious
	 * and the scroll handlers uses this count, not the vector size.
	 */
	private int itemCount;

	/**
	 * Parallel vectors filled by addItem; both grow together so an index refers to the same entry
	 * in each.
	 */
	private Vector 	itemLabels;
	private Vector itemKeys;

	/**
	 * Number of wrapped lines that fit in the text box, computed by setText.
	 */
	private int visibleLines;

	/**
	 * First wrapped line shown by drawTextBlock; clamped by scrollUp and scrollDown and driven by
	 * a tween in state 16.
	 */
	private int scrollPos;

	private String title;

	private int boxWidth;
	private int boxHeight;

	private int boxX;
	private int boxY;

	/**
	 * Result of font.wrap; its length is the number of wrapped lines and bounds the text scroll.
	 */
	private short[][] lineWidths;

	private int insetX;
	private int insetY;

	/**
	 * Index into GameMIDlet.adFrames for state 16, capped at the last frame in update.
	 */
	private byte splashFrame;

	private int splashX;
	private int splashY;
	private int splashInterval;

	private int scrollOffset;

	/**
	 * Logo splash geometry: scrollX is the logo's current x, bounceY lifts the picture and
	 * enlarges the panel, panelExtra widens the panel to the right.
	 */
	private int scrollX;
	private int logoY;
	private int bounceY;
	private int panelExtra;
	private int startX;
	private int centerX;
	private int logoWidth;
	private int titleX;
	private int titleY;

	private int subtitleX;
	private int subtitleY;
	private int menuY;
	private int lineEndX;
	private int rayTopX;
	private int rayBottomX;
	private int sweepX;
	private int sweepX2;

	/**
	 * Intro sweep state: sweepY is the y reached by the ray being drawn, currentRay and
	 * currentLinePair count finished rays and line pairs, currentHero counts heroes shown.
	 */
	private int sweepY;
	private int currentRay;
	private int currentLinePair;
	private int currentHero;
	private int arrowY;
	private int buttonY;
	private int backY;
	private int arrowOffset;
	private int buttonOffset;
	private int backOffset;

	/**
	 * Running sum of the dtime values passed to update; every animation except state 16 measures
	 * against it.
	 */
	private long time;
	private long stepStart;
	private long heroStart;

	/**
	 * With soundDirty, lets updateMusic wait 3000 ms after the music stops before playing it
	 * again.
	 */
	private long lastMusicTime;
	private boolean soundDirty;

	/**
	 * Ranking list layout, filled by layoutPages; lineHeight is the height of one row and maxPage
	 * the number of rows.
	 */
	private int pageStep;
	private int linesPerPage;
	private int maxPage;
	private int lineHeight;
	private int listScrollY;

	private int numberColWidth;
	private int rowMarginX;
	private int nameX;

	private int padY;

	private int valueX;
	private int valueY;
	private int infoY;
	private int textHeight;

	private String headerText;

	/**
	 * Rows from readRanking, or null when the server returned none; states 18 and 19 go back to
	 * state 2 when it stays null.
	 */
	public RankEntry[] pages;
	/**
	 * 1 when the last row was replaced by the player's own position, otherwise 0.
	 */
	public int extraCount;
	/**
	 * Written into the list request by writeListRequest; state 18 sets 1 and state 19 sets 2.
	 */
	public int requestType;
	/**
	 * Code typed or accepted by the player during registration; sendCode sends it and, on success,
	 * stores it as the user name.
	 */
	public String userCode;

	public MenuScreen(GameMIDlet midlet) {
		this.midlet = midlet;
	}
	/**
	 * The logo starts fully left of the screen and is later tweened to the centre; e.g. a 100 px
	 * wide logo moves from x -100 to (176 - 100) / 2 = 38.
	 */
	private final void initLogo() {
		
		stateStart 	= time;
		logoWidth	= GameMIDlet.logoImage.getWidth();

		startX		= -logoWidth;
		centerX 	=  (176 - GameMIDlet.logoImage.getWidth()) >> 1;
		scrollX 	= startX;
		logoY		= PANEL_Y + ((PANEL_HEIGHT - GameMIDlet.logoImage.getHeight()) >> 1);

		panelExtra 	= 0;
		bounceY		= 0;
	}

	/**
	 * The box is at least 120 px wide and always 126 px high, centred on the screen; e.g. w 160
	 * gives boxX 8 and boxY 47. With null text only the geometry changes and lineWidths and
	 * visibleLines keep their earlier values.
	 */
	private final void setText(String str, int w, int iW, int iH) {
		boxWidth 	= w < 120 ? 120 : w;
		boxHeight	= 126;
		boxX 		= (176 - boxWidth) >> 1;
		boxY 		= (220 - boxHeight) >> 1;
		insetY 		= iH;
		insetX 		= iW;
		title 		= str;

		scrollPos 	= 0;

		if (title != null) {
			lineWidths = GameMIDlet.font.wrap(
				title.toCharArray(),
				boxWidth - (insetX << 1));
			// Lines that fit between the top and bottom insets; e.g. insetY 26 leaves 74 px, and a
			// font height of 12 with spacing 3 fits 74 / 15 = 4 lines.
			visibleLines = (boxHeight - (insetY << 1))/(GameMIDlet.font.height+GameMIDlet.font.spacing);
		}
	}

	/**
	 * Each step runs until its duration has passed since stateStart, then resets stateStart and
	 * moves on, so the steps run back to back: slide in 1000 ms, hold 500, widen the panel 1000,
	 * lift 1000, slide out 500.
	 */
	private final void animateLogo() {
		long dtime = time - stateStart;

		switch(animStep) {
			case 0:
				if(dtime > TWEEN_DURATION) {
					stateStart = time;
					animStep=1;
				} else {
					scrollX = Tween.interpolate(startX, centerX, dtime, TWEEN_DURATION);
				}
				break;
			case 1:
				if(dtime> ANIMATION_STEP) {
					stateStart = time;
					animStep=2;
				}
				break;
			case 2:
				if(dtime > TWEEN_DURATION)  {
					stateStart = time;
					animStep=3;
				} else {
					// The panel widens until its right end sits PANEL_ARC past the screen edge (x
					// 195), keeping its rounded corners off screen.
					panelExtra = Tween.interpolate(
						0,
						(176 - (scrollX + logoWidth + 10)) + PANEL_ARC,
						dtime, TWEEN_DURATION);
				}
				break;
			case 3:
				if(dtime>TWEEN_DURATION) {
					stateStart = time;
					animStep=4;
				} else {
					bounceY = Tween.interpolate(0, 50, dtime, TWEEN_DURATION);
				}
				break;
			case 4:
				if(dtime>ANIMATION_STEP) {

					// State 0 is the screen where activate turns sound on and back turns it off;
					// without a chosen language the language list (state 8) comes first, and it
					// leads to state 0 afterwards.
					if (GameMIDlet.hasLanguage()) {
						setState((byte) 0);
					} else {
						setState((byte) 8);
					}

				} else {
					// The logo slides from the centre to x 176, just off the right edge.
					scrollX = Tween.interpolate(centerX, 176, dtime, ANIMATION_STEP);
				}
				break;
		}
	}

	/**
	 * Drives the title intro: a 250 ms pause, four rays and six line pairs at 166 ms each, ten
	 * heroes at 200 ms each, then the title, subtitle and menu bar slide in; animStep 16 marks the
	 * end.
	 */
	private final void animateTitle() {
		long dtime = time - stateStart;

		switch(animStep) {
			case 10:
				// After the pause the sweep starts at the screen centre, x 88, with the first ray
				// and line pair.
				if (dtime > 250) {
					stateStart = time;
					animStep= 11;
					currentRay=0;
					currentLinePair=0;
					stepStart=time;
					lineEndX=0;
					sweepX = 88;
					sweepX2=88;
					sweepY=0;
				}
			break;
			case 11:
					// Rays come first; only when currentRay reaches 4 do the horizontal line pairs
					// start, and after six pairs the heroes begin.
					if(currentRay==4) {
						if(currentLinePair==6) {
							stateStart = time;
							heroStart = time;
							currentHero=0;
							animStep=12;
						} else {
							dtime = time - stepStart;
							if(dtime > 166) {
								currentLinePair++;
								stepStart = time;
								lineEndX = 0;
							} else {

								// The current pair grows from x 0 to the full width 176 in 166 ms,
								// then the next pair starts from 0.
								lineEndX = Tween.interpolate(0, 176, dtime, 166);
							}
						}
					} else {
						dtime = time - stepStart;
						if(dtime >166) {
								currentRay++;
								stepStart = time;
								sweepY = 0;
						} else {
							// drawRays sets rayTopX and rayBottomX while painting the current ray,
							// so this sweep relies on paint having run for this currentRay.
							// sweepX2 traces the mirrored line.
							sweepX = Tween.interpolate( rayTopX, rayBottomX, dtime, 166);
												sweepX2 = 176 -sweepX;
												sweepY = Tween.interpolate( 0, 220, dtime, 166);
						}
					}
				break;

			case 12:
				dtime = time - heroStart;

				// Each hero animates for 200 ms before the next begins; after ten heroes the title
				// slide starts.
				if(currentHero==10) {
					animStep = 13;
					stateStart = time;
					break;
				}

				if(dtime > 200) {
					heroStart = time;
					currentHero++;
				}
			break;
			case 13:
				if(dtime>TWEEN_DURATION) {
					stateStart = time;
					animStep=14;
				} else {
					// The title slides in from x -176 to its centred x over 1000 ms; titleY is the
					// centred y.
					titleX = Tween.interpolate(-176, (176 - GameMIDlet.titleImage.getWidth()) >> 1, dtime, TWEEN_DURATION);
					titleY = (220 - GameMIDlet.titleImage.getHeight()) >> 1;
				}
			break;
			case 14:
				if(dtime>TWEEN_DURATION) {
					stateStart = time;
					animStep=15;
				} else {
					// The subtitle slides in from the right edge to its centred x.
					subtitleX = Tween.interpolate(176, (176 - GameMIDlet.subtitleImage.getWidth()) >> 1, dtime, TWEEN_DURATION);
				}
				break;
			case 15:
				if(dtime>ANIMATION_STEP) {
					stateStart = time;
					animStep=16;
				} else {
					// The menu bar rises from y 220 to 200 in 500 ms, with the arrows and soft key
					// following at their offsets.
					menuY = Tween.interpolate(220, 200, dtime, ANIMATION_STEP);
					arrowY = menuY + arrowOffset;
					buttonY= menuY + buttonOffset;
				}
				break;
			case 16:
				// Stored globally so a later visit to state 2 calls placeTitle and skips the
				// intro.
				GameMIDlet.introShown = true;
			break;
		}
	}

	/**
	 * Puts every intro element in its final place with animStep 16, the same end state activate
	 * produces when the intro is skipped; the arrow offset here is one pixel lower than in
	 * initMenu and placeMenu.
	 */
	private final void placeTitle() {
		animStep =16;
		currentRay = 4;
		currentLinePair = 6;
		currentHero = 10;
		titleX = (176 - GameMIDlet.titleImage.getWidth()) >> 1;
		titleY = (220 - GameMIDlet.titleImage.getHeight()) >> 1;
		subtitleX = (176 - GameMIDlet.subtitleImage.getWidth()) >> 1;
		subtitleY = (220 - GameMIDlet.subtitleImage.getHeight()) >> 1;
		menuY = 200;
		// Centres a soft key image in the 20 px bar; e.g. a key 12 px high gives an offset of 4,
		// so it is drawn at y 204.
		buttonOffset = (20 - GameMIDlet.softKeys.height(0)) >> 1;
		arrowOffset = ((20 - GameMIDlet.softKeys.height(3)) >> 1) + 1;
		arrowY= menuY + arrowOffset;
		buttonY= menuY + buttonOffset;
	}

	/**
	 * Either jumps to the finished title screen or prepares the intro starting values: title off
	 * the left edge, subtitle off the right edge, and animStep 10.
	 */
	private final void initMenu() {

		if(GameMIDlet.introShown) {
			placeTitle();
			return;
		} else {


			animStep = 10;
			titleX = -176;
			titleY = (220 - GameMIDlet.titleImage.getHeight()) >> 1;
			subtitleX = 176;
			subtitleY = (220 - GameMIDlet.subtitleImage.getHeight()) >> 1;
			menuY = 200;
			buttonY = menuY;
			arrowY = menuY;

			buttonOffset = (20 - GameMIDlet.softKeys.height(0)) >> 1;
			arrowOffset = (20 - GameMIDlet.softKeys.height(3)) >> 1;

		}
	}

	/**
	 * Recomputes the bar positions with no animation; drawMainMenu calls it on every frame, so
	 * these offsets win over placeTitle's on the screens that drawMainMenu draws.
	 */
	private final void placeMenu() {
		menuY   = 200;
		buttonOffset  = (20 - GameMIDlet.softKeys.height(0)) >> 1;
		arrowOffset  = (20 - GameMIDlet.softKeys.height(3)) >> 1;
		backOffset  = (20 - GameMIDlet.softKeys.height(1)) >> 1;
		buttonY = menuY + buttonOffset;
		backY = menuY + backOffset;
		arrowY = menuY + arrowOffset;
		stateStart = time;
	}

	/**
	 * Each state change starts with empty vectors, so labels from the previous screen never
	 * remain; selected goes back to 0, so callers that restore a selection must do it after
	 * setState.
	 */
	private final void resetLists() {
		changeScreen	= false;
		itemLabels 	= new Vector();
		itemKeys 	= new Vector();
		selected 	= 0;
		itemCount 	= 0;
	}

	/**
	 * States 10, 17, 18 and 19 do network or dialog work inside this call and may call setState
	 * again, so state can differ from nextState when it returns; initialized is set at the end of
	 * every call, nested ones included.
	 */
	public final void setState(byte nextState) {
		String text;
		byte[] buttons;

		GameMIDlet.keyboard.reset();
		resetLists();

		this.state = nextState;

		switch (state) {
			case 1: {
				initLogo();
				break;
			}

			// Builds the main menu; ranking and update items appear only when NetTask enables
			// them.
			case 2: {

				itemCount = 0;
				initMenu();

				// Each idx field takes the next count as its item is added; e.g. without ranking
				// and update, Help is 2, About 3 and Exit 4.
				addItem(GameMIDlet.texts[19]);
				idxPlay = itemCount++;
				
				addItem(GameMIDlet.texts[22]);
				idxOptions = itemCount++;
				
				if (NetTask.rankingEnabled) {
					addItem(GameMIDlet.texts[23]);
					idxRanking = itemCount++;
				}
				if (NetTask.updateEnabled) {
					addItem(GameMIDlet.texts[24]);
					idxUpdate = itemCount++;
				}
				addItem(GameMIDlet.texts[25]);
				idxHelp = itemCount++;
				addItem(GameMIDlet.texts[28]);
				idxAbout = itemCount++;
				addItem(GameMIDlet.texts[1]);
				idxExit = itemCount++;

				break;
			}
			// About screen: name, version and a text, wrapped into a 160 px box with insets 4 and
			// 26.
			case 3: {
				text = "HYPER BLOCKS \n"
					 + " V. "
					 + GameMIDlet.version
					 + "\n\n"
					 + GameMIDlet.texts[33];

				setText(text,
					160,
					4, 26);

				needsClear = true;
				break;
			}

			// Help submenu; activate maps item 0 to state 13 and item 1 to state 14.
			case 4: {

				addItem(GameMIDlet.texts[26]);
				addItem(GameMIDlet.texts[27]);
				itemCount = 2;
				break;
			}

			// Ranking submenu; activate maps item 0 to state 18 and item 1 to state 19.
			case 6: {

				addItem(GameMIDlet.texts[41]);
				addItem(GameMIDlet.texts[42]);
				itemCount = 2;

				break;
			}

			// The five names must follow the order of GameMIDlet.textFiles, netTextFiles and
			// LANGUAGE_HEADERS, since selected indexes all of them.
			case 8: {
				addItem("ENGLISH");
				addItem("FRAN\u00c7AIS");
				addItem("DEUTSCH");
				addItem("ITALIANO");
				addItem("ESPA\u00d1OL");

				// Set directly because this screen is drawn by drawLanguageMenu, which does not
				// call placeMenu.
				buttonY = ((20 - GameMIDlet.softKeys.height(0)) >> 1) + 200;
				itemCount = 5;
				break;
			}
			case 9: {
				addItem("ENGLISH");
				addItem("FRAN\u00c7AIS");
				addItem("DEUTSCH");
				addItem("ITALIANO");
				addItem("ESPA\u00d1OL");
				itemCount = 5;
				break;
			}

			// Opens the update page; openUrl already falls back to state 2 itself, and this catch
			// handles anything it throws.
			case 10: {

				try{
					openUrl();
				} catch(Exception ex) {
					ex.printStackTrace();

					setState((byte) 2);
				}

				break;
			}

			// The first label shows the current sound setting; activate rewrites it in place when
			// sound is toggled.
			case 11: {
				if (Options.getInstance().soundOn) {
					addItem(new StringBuffer().append(GameMIDlet.texts[29]).append(" ").append(GameMIDlet.texts[30]).toString());
				} else {
					addItem(new StringBuffer().append(GameMIDlet.texts[29]).append(" ").append(GameMIDlet.texts[31]).toString());
				}
				addItem(GameMIDlet.texts[37]);
				itemCount = 2;
				break;
			}

			case 13: {
				setText(GameMIDlet.texts[32],
					160,
					4, 26);
				needsClear = true;
				break;
			}

			// Credits screen: thirteen labels browsed one at a time by drawTextBox. setText with
			// null only sets the box geometry, since this screen draws no wrapped text.
			case 14: {

					addItem(GameMIDlet.texts[10]);
					addItem(GameMIDlet.texts[9]);
					addItem(GameMIDlet.texts[14]);
					addItem(GameMIDlet.texts[4]);
					addItem(GameMIDlet.texts[3]);
					addItem(GameMIDlet.texts[12]);
					addItem(GameMIDlet.texts[13]);
					addItem(GameMIDlet.texts[2]);
					addItem(GameMIDlet.texts[5]);
					addItem(GameMIDlet.texts[8]);
					addItem(GameMIDlet.texts[6]);
					addItem(GameMIDlet.texts[7]);
					addItem(GameMIDlet.texts[11]);
					setText(null,
						160,
						4, 26);

					needsClear = true;
					itemCount = 13;

					break;
				}
			// Saved-game choice: item 0 continues the saved game, item 1 goes to the delete
			// confirmation in state 20.
			case 15: {
					addItem(GameMIDlet.texts[0]);
					addItem(GameMIDlet.texts[20]);
					itemCount = 2;

					break;
				}

			// Ad splash: the first frame sets the centred position for every frame, and the text
			// box takes the frame's width.
			case 16: {
				splashFrame = 0;
				splashX = ((176 - GameMIDlet.adFrames[0].getWidth()) >> 1);
				splashY = ((220 - GameMIDlet.adFrames[0].getHeight()) >> 1);
				// Wall-clock time rather than the time field, because update measures state 16
				// with System.currentTimeMillis().
				stateStart = System.currentTimeMillis();
				splashInterval = SPLASH_DURATION / GameMIDlet.adFrames.length;

				text = "HYPER BLOCKS \n"
					 + " V. "
					 + GameMIDlet.version
					 + "\n\n"
					 + GameMIDlet.texts[33];

				setText(text,
					GameMIDlet.adFrames[0].getWidth(),
					10, 10	);

				break;
			}

			// Registers when needed, sends the score, then moves to the ranking list in state 18.
			case 17: {

				// Two buttons make register, fetchRanking and handleError choose dialog type 3.
				buttons = new byte[]{
					0, 2};

				register(
					GameMIDlet.userName,
					GameMIDlet.netTexts,
					GameMIDlet.font,
					-15781286,
					buttons,
					GameMIDlet.softKeys);

				// register and sendScore switch to state 2 on cancel or error, so the state
				// is checked after each step.
				if (this.state != 2) {
					sendScore(
						GameMIDlet.userName,
						GameMIDlet.font,
						-15781286,
						buttons,
						GameMIDlet.softKeys);
				}

				// On success state 18 is entered next, and it fetches the list again with its own
				// request.
				if (this.state != 2) {
					placeMenu();
					setState((byte) 18);
				} else
				{
					setState((byte) 2);
				}

				break;
			}

			// Shows the first ranking list; register may move to state 2, in which case nothing is
			// fetched.
			case 18: {

				buttons = new byte[]{
					0, 2};

				headerText = GameMIDlet.texts[41];
				buttonY = ((20 - GameMIDlet.softKeys.height(0)) >> 1) + 200;

				register(
					GameMIDlet.userName,
					GameMIDlet.netTexts,
					GameMIDlet.font,
					-15781286,
					buttons,
					GameMIDlet.softKeys);

				if (this.state != 2) {
					GameMIDlet.prepareNetwork();
					requestType = 1;
					fetchRanking(
						GameMIDlet.userName,
						GameMIDlet.netTexts,
						GameMIDlet.font,
						-15781286,
						buttons,
						GameMIDlet.softKeys);

					if (pages != null) {
						// Offset of the last full page; e.g. 12 rows, no extra row and 4 per page
						// give pageStep × 8. Fewer rows than a page clamp it to 0.
						scrollOffset =
							pageStep * ( pages.length + extraCount - linesPerPage);
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
						layoutPages();
					} else {
						setState((byte) 2);

					}
				}

				break;
			}

			// Same flow as state 18 for the second ranking list, with requestType 2 and its own
			// header.
			case 19: {

				buttons = new byte[]{
					0, 2};
				headerText = GameMIDlet.texts[42];
				buttonY = ((20 - GameMIDlet.softKeys.height(0)) >> 1) + 200;

				register(
					GameMIDlet.userName,
					GameMIDlet.netTexts,
					GameMIDlet.font,
					-15781286,
					buttons,
					GameMIDlet.softKeys);

				GameMIDlet.prepareNetwork();

				if (this.state != 2) {

					requestType = 2;
					fetchRanking(
						GameMIDlet.userName,
						GameMIDlet.netTexts,
						GameMIDlet.font,
						-15781286,
						buttons,
						GameMIDlet.softKeys);

					if (pages != null) {
						scrollOffset =
							pageStep * ( pages.length + extraCount - linesPerPage);
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
						layoutPages();
					} else {
						setState((byte) 2);
					}
				}

				break;
			}

			// Confirmation text shown before deleting the saved game.
			case 20: {
				setText(GameMIDlet.texts[21],
					160,
					4, 26);
				needsClear = true;
				break;
			}
		}

		initialized = true;
	}

	/**
	 * The label also serves as its key.
	 */
	private final int addItem(String item) {
		return addItem(item, item);
	}
	private final int addItem(String item, String key) {
		itemLabels.addElement(item);
		itemKeys.addElement(key);

		// Index of the new entry in both vectors.
		return itemLabels.size() - 1;
	}

	/**
	 * Text screens scroll by one line, the language list wraps to the last item, the credits
	 * screen ignores the key, and ranking lists move 10 px towards the top.
	 */
	public final void scrollUp() {

		switch (state) {
			case 3:
			case 13: {
				scrollPos--;
				if (scrollPos < 0) {
					scrollPos = 0;
					break;
				}
				break;
			}

			case 8: {
				selected--;
				if (selected < 0) {
					selected = itemCount > 0 ? itemCount - 1 : 0;
				}
				break;
			}
			case 14: {
				return;
			}
			case 18:
			case 19: {
				// listScrollY is zero or negative; 0 shows the first row at y 31.
				listScrollY += 10;
				if (listScrollY > 0) {
					listScrollY = 0;
					break;
				}
				break;
			}
		}
	}

	public final void scrollDown() {

		switch (state) {
			case 3:
			case 13: {
				scrollPos++;

				// The last reachable position leaves one blank line; e.g. 10 lines with 4 visible
				// stop at 10 + 1 - 4 = 7. Texts shorter than the box stay at 0.
				if (scrollPos + visibleLines > (lineWidths.length + 1)) {
					scrollPos = lineWidths.length + 1 - visibleLines;
					if (scrollPos < 0) {
						scrollPos = 0;
						break;
					}
				}
				break;
			}

			case 8: {
				if (itemCount > 0) {
					selected = (selected + 1) % itemCount;
				}
				break;
			}
			case 14: {
				return;
			}
			case 18:
			case 19: {
				listScrollY -= 10;
				// Lower bound keeps the last row on screen; e.g. 10 rows of 40 px stop at -360.
				if (listScrollY < -((maxPage - 1) * lineHeight)) {
					listScrollY = -((maxPage - 1) * lineHeight);
					break;
				}
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Wraps from the first item to the last; with no items selected stays 0.
	 */
	public final void selectPrevious() {

		selected--;
		if (selected < 0) {
			selected = itemCount > 0 ? itemCount - 1 : 0;
		}
	}

	/**
	 * Wraps from the last item back to 0; with no items nothing changes, which also avoids a
	 * modulo by zero.
	 */
	public final void selectNext() {

		if (itemCount > 0) {
			selected = (selected + 1) % itemCount;
		}
	}

	/**
	 * Acts on the selected item of the current state, usually by calling setState; some actions
	 * only set changeScreen and nextScreen for the caller.
	 */
	public final void activate() {

		switch (state) {
			case 0: {
				Options.getInstance().soundOn = true;
				Options.getInstance().play(GameMIDlet.music);
				soundDirty = true;

				setState((byte) 2);
				return;
			}

			case 2: {

				// First press only skips the intro animation
				if(animStep!=16) {
					currentRay=4;
					currentLinePair=6;
					currentHero=10;
					animStep =16;

					titleX = (176 - GameMIDlet.titleImage.getWidth()) >> 1;
					titleY = (220 - GameMIDlet.titleImage.getHeight()) >> 1;
					subtitleX = (176 - GameMIDlet.subtitleImage.getWidth()) >> 1;
					subtitleY = (220 - GameMIDlet.subtitleImage.getHeight()) >> 1;
					menuY = 200;
					buttonOffset = ((20 - GameMIDlet.softKeys.height(0)) >> 1);
					arrowOffset = ((20 - GameMIDlet.softKeys.height(3)) >> 1) + 1;

					arrowY= menuY + arrowOffset;
					buttonY= menuY + buttonOffset;

					return;
				}

				// The saved-game check decides between offering continue or new game (state 15)
				// and starting a new game at once.
				if(selected == idxPlay) {

					if(animStep!=16) {
						return;
					}

						GameMIDlet.checkSavedGame();
					
					if( GameMIDlet.hasSavedGame ){
						setState((byte) 15);
						placeMenu();
						return;
					}else
					{
						// Resets the game globals and asks for screen 0 without changing menu
						// state.
						GameMIDlet.gameState = 3;
						GameMIDlet.level = 0;
						GameMIDlet.score = 0L;
						GameMIDlet.playCount = 1;
						changeScreen = true;
						nextScreen = 0;
						return;
					}

				}

				if(selected == idxOptions) {

					setState((byte) 11);
					placeMenu();
					return;

				}

				if(selected == idxRanking) {

					setState((byte) 6);
					placeMenu();
					return;
				}

				// Asks for confirmation in a modal dialog; answer 1 opens the update page through
				// state 10, anything else rebuilds the main menu.
				if(selected == idxUpdate) {

					byte[] buttons = new byte[]{
						0, 2};

					GameMIDlet.getCanvas().setLayer((byte) 4);
					GameMIDlet.getCanvas().setLayer((byte) 5);


					int answer = Dialog.show(
										GameMIDlet.texts[43],
										GameMIDlet.font,
										-15781286,
										1,
										(byte) 3,
										GameMIDlet.softKeys,
										buttons,
										null,
										GameMIDlet.getCanvas());
					switch (answer) {
						case 1: {
							setState((byte) 10);
							break;
						}
						default: {
							setState((byte) 2);
							break;
						}
					}


					return;
				}
				if(selected == idxHelp) {

					setState((byte) 4);
					placeMenu();
					return;
				}

				if( selected == idxAbout ) {

					setState((byte) 3);
					return;
				}

				// Any selection not matched above ends here; with the items built in state 2 that
				// is the Exit item.
				changeScreen 	 = true;
				nextScreen = 1;

				break;
			}

			case 4: {
				switch (selected) {
					case 0: {

						setState((byte) 13);
						break;
					}
					case 1: {

						setState((byte) 14);
						break;
					}
				}

				return;
			}
			case 6: {
				switch (selected) {

					case 0: {

						setState((byte) 18);
						break;
					}
					case 1: {

						setState((byte) 19);

						break;
					}
				}

				return;
			}
			// Loads the chosen language's texts and network texts before applyLanguage and before
			// state 0 builds anything from them.
			case 8: {
				GameMIDlet.language = (byte)selected;
				GameMIDlet.texts = GameMIDlet.loadTexts( GameMIDlet.textFiles[  selected  ] );
				GameMIDlet.netTexts = GameMIDlet.loadTexts( GameMIDlet.netTextFiles[ selected ] );
				GameMIDlet.applyLanguage();

				setState((byte) 0);
				return;
			}
			// Same language load as state 8, reached from the options screen, which it then
			// rebuilds in the new language.
			case 9: {
				GameMIDlet.language =(byte) selected;
				GameMIDlet.texts =GameMIDlet.loadTexts( GameMIDlet.textFiles[  selected  ] );
				GameMIDlet.netTexts = GameMIDlet.loadTexts( GameMIDlet.netTextFiles[ selected ] );
				GameMIDlet.applyLanguage();
				setState((byte) 11);
				selected = 0;
				return;
			}
			case 11: {

				switch (selected) {
					case 0: {

						// Toggles sound and rewrites the label in place instead of rebuilding the
						// state, so the selection stays on item 0.
						Options.getInstance().soundOn = !Options.getInstance().soundOn;

						if (Options.getInstance().soundOn) {
							itemLabels.setElementAt(new StringBuffer().append(GameMIDlet.texts[29]).append(" ").append(GameMIDlet.texts[30]).toString(), 0);
							Options.getInstance().play(GameMIDlet.music);
							soundDirty = true;
						} else {
							Options.getInstance().stop(GameMIDlet.music);
							itemLabels.setElementAt(new StringBuffer().append(GameMIDlet.texts[29]).append(" ").append(GameMIDlet.texts[31]).toString(), 0);
						}
						break;
					}
					case 1: {
						setState((byte) 9);
						placeMenu();
						break;
					}

				}
				return;
			}

			case 12: {
				changeScreen = true;
				nextScreen = 1;
				break;
			}
			case 15: {
	
				switch (selected) {
					case 0: {
						changeScreen = true;
						nextScreen = 0;
						return;
					}
					case 1: {

						setState((byte) 20);
						break;
					}
	
				}
	
				return;
			}

			// Skips the ad splash and starts the game, the same steps update takes when the splash
			// times out.
			case 16: {
				changeScreen = true;
				nextScreen = 0;
				GameMIDlet.prepareLevel(0);
				GameMIDlet.playCount++;
				GameMIDlet.startGame();
				return;
			}
			case 18:
			case 19: {
				setState((byte) 2);
				return;
			}
			// Removes the saved game record before starting a new game.
			case 20: {
				GameMIDlet.deleteRecord("savedhyperblocks");
				GameMIDlet.newGame();
				changeScreen = true;
				nextScreen = 0;
				break;
			}
			default: {
				return;
			}
		}

	}

	/**
	 * Returns to the screen that led here and restores its selection; the selection is set after
	 * setState because setState resets it to 0.
	 */
	public final void back() {
		switch (state) {
			case 0: {
				Options.getInstance().soundOn = false;
				setState((byte) 2);
				// Leaves the title screen fully placed with no intro, because back can occur
				// before the intro has ever been shown.
				placeTitle();
				selected = idxPlay;
				break;
			}
			case 3: {
				setState((byte) 2);
				selected = idxAbout;
				break;
			}
			case 4: {
					setState((byte) 2);
					placeTitle();
					selected = idxHelp;
					break;
		}
			case 5: {
				setState((byte) 11);
				return;
			}
			case 6: {
				setState((byte) 2);
				return;
			}
			case 9: {
				setState((byte) 11);
				return;
			}

		case 11: {
					setState((byte) 2);
					placeTitle();
					selected = idxOptions;
					break;
		}

		case 12: {
					setState((byte) 2);
					placeTitle();
					selected = idxExit;
					break;
		}

			// Returns to the help submenu with the item that led here selected.
			case 13: {
					setState((byte) 4);
					selected = 0;
					break;
				}
			case 14: {
					setState((byte) 4);
					selected = 1;
					break;
				}
			case 15: {
					setState((byte) 2);
					placeTitle();
					selected = idxPlay;
					break;
				}
			case 18:
			case 19: {
				setState((byte) 2);
				return;
			}
			case 20: {
				setState((byte) 2);
				placeTitle();
				return;
			}
		}
	}

	/**
	 * Soft key 0 in the bottom bar at x 5 and buttonY.
	 */
	private final void drawBottomBar(Graphics g) {
			g.setClip(0,0, 176, 220);
		GameMIDlet.softKeys.draw(
			g, (byte) 0,
			5,
			buttonY,
			176,
			220,
			20);
	}
	/**
	 * Draws keys 6 and 5 side by side, meeting at x 88, at a height that mirrors boxY from the
	 * bottom of the screen.
	 */
	private final void drawSideButtons(Graphics g) {

		int tX;
		int tY;
		tX = 88 - GameMIDlet.softKeys.width(5);
		tY = 220 - boxY - 12 - (GameMIDlet.softKeys.height(5) >> 1);
		Screen.resetClip(g);

		GameMIDlet.softKeys.draw(
			g, (byte) 6,
			tX,
			tY,
			176,
			220,
			20);
		GameMIDlet.softKeys.draw(
			g, (byte) 5,
			88,
			tY,
			176,
			220,
			20);
	}

	/**
	 * Right-aligns soft key 1 with a 5 px margin (176 - 5 = 171).
	 */
	private final void drawFooterIcon(Graphics g) {
		int tX = 171 - GameMIDlet.softKeys.width(1);

		GameMIDlet.softKeys.draw(
			g, (byte) 1,
			tX,
			backY,
			176,
			220,
			20);
	}
	/**
	 * Draws the header in the highlighted language, the centred list with a framed highlight on
	 * the selected row, and a framed bottom bar.
	 */
	private final void drawLanguageMenu(Graphics g) {
		drawBackground(g);
		Font f = GameMIDlet.font;

		int h = f.height;

		g.setColor(-1);
		g.fillRect(0, 28, 176, h + 4);
		g.setColor(-15781286);
		g.fillRect(0, 28 + 1, 176, h + 4 - 2);
		f.drawBoxed(g,
			LANGUAGE_HEADERS[selected],
			0,
			28,
			176, h, 3);

		// Centres the list vertically; e.g. a 12 px font and 5 items need 60 + 24 = 84 px, so the
		// first row is at y 68.
		int y = (220 - (h * itemCount + (itemCount - 1) * 6)) >> 1;
		for (int i = 0; i < itemCount; ++i) {
			g.setClip(0,0, 176, 220);
			if (i == selected) {
				g.setColor(-15781286);
				g.fillRect(0, y - 2, 176, h + 4);
				g.setColor(-1);
				g.fillRect(0, y - 2 + 1, 176, h + 4 - 2);
			}
			f.drawBoxed(
				g,
				itemLabels.elementAt(i).toString(),
				0,
				y - 2,
				176,
				h,
				3);
			y = y + h + 6;
		}
		g.setColor(-1);
		g.fillRect(0, 200, 176, 20);
		g.setColor(-16777216);
		g.fillRect(0, 200 + 1, 176, 20 - 2);

		drawBottomBar(g);
	}
	/**
	 * Places the two arrow keys 5 px from each side of the centred selected label.
	 */
	private final void drawArrows(Graphics g) {
			g.setClip(0,0, 176, 220);
		String label = itemLabels.elementAt(selected).toString();
		int stringWidth = GameMIDlet.font.stringWidth(label.toCharArray());
		int tX = (176 - stringWidth) >> 1;
		int offset =   tX - 5;

		offset -=GameMIDlet.softKeys.width(3);

		GameMIDlet.softKeys.draw(
			g,
			(byte) 3,
			offset,
			arrowY,
			176,
			220,
			20);
		GameMIDlet.softKeys.draw(
			g,
			(byte) 4,
			tX + stringWidth + 5,
			arrowY,
			176,
			220,
			20);
	}

	/**
	 * Only the selected item is drawn, in a framed 20 px bar at menuY.
	 */
	private final void drawSelectedRow(Graphics g) {
				g.setClip(0,0, 176, 220);
			g.setColor(-1);
		g.fillRect(0, menuY, 176, 20);
		g.setColor(-16777216);
		g.fillRect(0, menuY+1, 176, 20-2);
		GameMIDlet.font.drawBoxed(
			g,
			itemLabels.elementAt(selected).toString(),
			0,
			menuY-2,
			176,
			20,
			3);
	}

	private static void drawBackground(Graphics g) {
		g.setClip(0,0, 176, 220);

		g.drawImage(
			GameMIDlet.backgroundImage,
			0,
			0,
			20);
	}

	/**
	 * Full-screen question with the two choices texts[30] and texts[31] at the bottom left and
	 * right.
	 */
	private static void drawIntro(Graphics g) {

		g.setColor(-16777216);
		g.fillRect(0, 0, 176, 220);

		g.setClip(0,0, 176, 220);
		GameMIDlet.font.drawBoxed(
			g,
			GameMIDlet.texts[18],
			0,
			0,
			176,
			220,
			3);

		int o = 3;
		g.setClip(0,0, 176, 220);
		GameMIDlet.font.drawString(
			g,
			GameMIDlet.texts[30],
			o,
			200,
			20);
		// Right-aligns the second choice with a 3 px margin.
		o = 176 - (GameMIDlet.font.stringWidth(GameMIDlet.texts[31].toCharArray()) + 3);

		g.setClip(0,0, 176, 220);
		GameMIDlet.font.drawString(
			g,
			GameMIDlet.texts[31],
			o,
			200,
			20);


	}

	private final void drawRays(Graphics g) {
	

		g.setClip(0,0, 176, 220);
		g.setColor(0x89C4E4);

		// A ray below currentRay is drawn whole, and the ray equal to currentRay only to the sweep
		// point. Pairs mirror around x 88 (46/130, -5/181 and -106/282 each sum to 176).
		final int rayCount = 4;

		for (int i = 0; i < rayCount; i++) {
			switch(i) {
				case 0: {
					// Ray 0 is a single vertical line, so its top and bottom x are both the
					// centre.
					rayTopX=88;
					rayBottomX=88;
					if (i < currentRay) {
						g.drawLine(
						rayTopX, 0,
							rayBottomX, 220);
					} else {

						g.drawLine(
							rayTopX, 0, 
							sweepX,sweepY);

					}
					break;
				}
				case 1: {
					if(i<currentRay) {
						rayTopX=46;
						rayBottomX=130;
						g.drawLine(
							rayTopX, 0,
							rayBottomX, 220);
						g.drawLine(
							rayBottomX, 0,
							rayTopX, 220);
						break;
					}

					if(i==currentRay) {
						rayTopX=46;
						rayBottomX=130;
						g.drawLine(
						rayTopX, 0,
							sweepX, sweepY);
						g.drawLine(
							rayBottomX, 0,
							sweepX2, sweepY);

					}
					break;
				}
				case 2: {
					if(i<currentRay) {
						rayTopX=-5;
						rayBottomX=181;
						g.drawLine(
							rayTopX, 0,
							rayBottomX, 220);
						g.drawLine(
							rayBottomX, 0,
							rayTopX, 220);
						break;
					}

					if(i==currentRay) {
						rayTopX=-5;
						rayBottomX=181;
						g.drawLine(
						rayTopX, 0,
							sweepX, sweepY);
						g.drawLine(
							rayBottomX, 0,
							sweepX2, sweepY);
					}
					break;
				}

				case 3: {
					if(i<currentRay) {
						rayTopX=-106;
						rayBottomX=282;
						g.drawLine(
							rayTopX, 0,
							rayBottomX, 220);
						g.drawLine(
							rayBottomX, 0,
							rayTopX, 220);
						break;
					}

					if(i==currentRay) {
						rayTopX=-106;
						rayBottomX=282;
						g.drawLine(
						rayTopX, 0,
							sweepX, sweepY);
						g.drawLine(
							rayBottomX, 0,
							sweepX2, sweepY);
					}
					break;
				}
		}
		}

		// Horizontal pairs mirror around y 110 (85/135 through 16/204 each sum to 220). Pair i
		// grows to lineEndX while i equals currentLinePair.
		final int linePairCount = 6;
		for (int i = 0; i < linePairCount; i++) {
			switch(i) {
				case 0: {

						if(i<currentLinePair) {

						g.drawLine(
						0, 110,
							176, 110);
						} else {
							g.drawLine(
								0, 110,
								lineEndX, 110);
						}
						break;
				}
				case 1: {
					if(i<currentLinePair) {
						g.drawLine(
						0, 85,
							176, 85);
						g.drawLine(
						0, 135,
							176, 135);
						break;
					}

					if(i==currentLinePair) {
						g.drawLine(
						0, 85,
							lineEndX, 85);
						g.drawLine(
						0, 135,
							lineEndX, 135);
					}
					break;
				}
				case 2: {
					if(i<currentLinePair) {
						g.drawLine(
						0, 75,
							176, 75);
						g.drawLine(
						0, 145,
							176, 145);
						break;
					}

					if(i==currentLinePair) {
						g.drawLine(
						0, 75,
							lineEndX, 75);
						g.drawLine(
						0, 145,
							lineEndX, 145);
					}
					break;
				}
				case 3: {
					if(i<currentLinePair) {
						g.drawLine(
						0, 62,
							176, 62);
						g.drawLine(
						0, 158,
							176, 158);
						break;
					}

					if(i==currentLinePair) {
						g.drawLine(
						0, 62,
							lineEndX, 62);
						g.drawLine(
						0, 158,
							lineEndX, 158);
					}
					break;
				}
				case 4: {
					if(i<currentLinePair) {
						g.drawLine(
						0, 45,
							176, 45);
						g.drawLine(
						0, 175,
							176, 175);
						break;
					}

					if(i==currentLinePair) {
						g.drawLine(
						0, 45,
							lineEndX, 45);
						g.drawLine(
						0, 175,
							lineEndX, 175);
					}
					break;
				}
				case 5: {

					if(i<currentLinePair) {
						g.drawLine(
						0, 16,
							176, 16);
						g.drawLine(
						0, 204,
							176, 204);
						break;
					}

					if(i==currentLinePair) {
						g.drawLine(
						0, 16,
							lineEndX, 16);
						g.drawLine(
						0, 204,
							lineEndX, 204);
					}
					break;
				}
			}
		}
	}

	/**
	 * The still frames 2, 5, 8, 10, 13, 16, 19, 21, 24 and 26 are used for heroes 1 to 10 once
	 * they have finished.
	 */
	private final void drawHeroes( Graphics g ) {

		g.setClip(0,0, 176, 220);
		long dtime = time - heroStart;

		// currentHero n animates hero n and draws each earlier hero on a fixed frame; at 10 all are
		// still.
		switch(currentHero) {
			case 0: {
				GameMIDlet.heroSprites.drawAnimation(
					g,
					0,
					dtime,
					heroX1,
					heroY1,
					(byte) 0,
					false
				);
				break;
			}
			case 1: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawAnimation(
					g,
					1,
					dtime,
					heroX2,
					heroY2,
					(byte) 0,
					false
				);
				break;
			}
			case 2: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					2,
					dtime,
					heroX3,
					heroY3,
					(byte) 0,
					false
				);
				break;
			}
			case 3: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					3,
					dtime,
					heroX4,
					heroY4,
					(byte) 0,
					false
				);
				break;
			}
			case 4: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					4,
					dtime,
					heroX5,
					heroY5,
					(byte) 0,
					false
				);
				break;
			}
			case 5: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					5,
					dtime,
					heroX6,
					heroY6,
					(byte) 0,
					false
				);
				break;
			}
			case 6: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					16,
					heroX6,
					heroY6,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					6,
					dtime,
					heroX7,
					heroY7,
					(byte) 0,
					false
				);
				break;
			}
			case 7: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					16,
					heroX6,
					heroY6,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					19,
					heroX7,
					heroY7,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					7,
					dtime,
					heroX8,
					heroY8,
					(byte) 0,
					false
				);
				break;
			}
			case 8: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					16,
					heroX6,
					heroY6,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					19,
					heroX7,
					heroY7,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					21,
					heroX8,
					heroY8,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					8,
					dtime,
					heroX9,
					heroY9,
					(byte) 0,
					false
				);
				break;
			}
			case 9: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					16,
					heroX6,
					heroY6,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					19,
					heroX7,
					heroY7,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					21,
					heroX8,
					heroY8,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					24,
					heroX9,
					heroY9,
					(byte) 0
				);

				GameMIDlet.heroSprites.drawAnimation(
					g,
					9,
					dtime,
					heroX10,
					heroY10,
					(byte) 0,
					false
				);
				break;
			}
			case 10: {
				GameMIDlet.heroSprites.drawFrame(
					g,
					2,
					heroX1,
					heroY1,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					5,
					heroX2,
					heroY2,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					8,
					heroX3,
					heroY3,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					10,
					heroX4,
					heroY4,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					13,
					heroX5,
					heroY5,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					16,
					heroX6,
					heroY6,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					19,
					heroX7,
					heroY7,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					21,
					heroX8,
					heroY8,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					24,
					heroX9,
					heroY9,
					(byte) 0
				);
				GameMIDlet.heroSprites.drawFrame(
					g,
					26,
					heroX10,
					heroY10,
					(byte) 0
				);
				break;
			}
		}
	}

	private final void drawTitleLeft( Graphics g ) {

		g.setClip(0,0, 176, 220);
		g.drawImage(
			GameMIDlet.titleImage,
			titleX,
			titleY,
			20);
	}

	private final void drawTitleRight( Graphics g ) {

		g.setClip(0,0, 176, 220);
		g.drawImage(
			GameMIDlet.subtitleImage,
			subtitleX,
			subtitleY,
			20);
	}

	/**
	 * Used by the submenus; placeMenu runs first so the bars are drawn at their fixed positions.
	 */
	private final void drawMainMenu(Graphics g) {
		placeMenu();
		drawSelectedRow(g);
		drawArrows(g);
		drawBottomBar(g);
		drawFooterIcon(g);
	}
	private final void drawSplash(Graphics g) {
		g.setColor(-6697984);
		g.fillRect(0, 0, 176, 220);
		// The picture is raised by bounceY while the panel grows.
		g.drawImage(GameMIDlet.splashImage,
			SPLASH_IMAGE_X,
			-bounceY,
			20);

		g.setColor(-16777216);
		// Until the logo reaches x 0 the panel follows it with 10 px on each side. After that it
		// starts at -PANEL_ARC, so its left rounded corners stay off screen. bounceY lifts the
		// picture and grows the panel by bounceY above and below.
		if (scrollX >= 0) {
			g.fillRoundRect(
				-PANEL_ARC,
				PANEL_Y - bounceY,
				((scrollX + logoWidth) + 10) + panelExtra + PANEL_ARC,
				PANEL_HEIGHT + (bounceY << 1),
				PANEL_ARC,
				PANEL_ARC);
		} else {
			g.fillRoundRect(
				scrollX - 10,
				PANEL_Y - bounceY,
				(logoWidth + 20) + panelExtra,
				PANEL_HEIGHT + (bounceY << 1),
				PANEL_ARC,
				PANEL_ARC);
		}

		g.drawImage(GameMIDlet.logoImage,
			scrollX,
			logoY,
			20);
	}

	/**
	 * Each intro phase draws the layers of the phases before it plus its own; phases 15 and 16
	 * draw the same layers.
	 */
	private final void drawScene(Graphics g) {
		Screen.resetClip(g);
			switch(animStep) {
				case 10: {
					drawBackground(g);
					break;
				}
				case 11: {
					drawBackground(g);
					drawRays(g);
					break;
				}
				case 12: {
					drawBackground(g);
					drawRays(g);
					drawHeroes(g);
					break;
				}
				case 13: {
					drawBackground(g);
					drawRays(g);
					drawHeroes(g);
					drawTitleLeft(g);
					break;
				}
				case 14: {
					drawBackground(g);
					drawRays(g);
					drawHeroes(g);
					drawTitleLeft(g);
					drawTitleRight(g);
					break;
				}
				case 15: {
					drawBackground(g);
					drawRays(g);
					drawHeroes(g);
					drawTitleLeft(g);
					drawTitleRight(g);
					drawSelectedRow(g);
					drawArrows(g);
					drawBottomBar(g);
					break;
				}
				case 16: {
					drawBackground(g);
					drawRays(g);
					drawHeroes(g);
					drawTitleLeft(g);
					drawTitleRight(g);
					drawSelectedRow(g);
					drawArrows(g);
					drawBottomBar(g);
					break;
				}
		}
	}

	/**
	 * Credits page: selected chooses both the animation and the label, drawn around the box centre
	 * mX, mY.
	 */
	private final void drawTextBox(Graphics g) {

		Screen.resetClip(g);
		int mX = boxX + ((boxWidth - 2) >> 1);
		int mY = boxY + ((boxHeight - 3) >> 1);
		if (this.needsClear) {
			Screen.clearArea(g, 0, 0, 176, 220);
			this.needsClear = false;
		}
		drawFrame(
			g,
			boxX,
			boxY,
			boxWidth,
			boxHeight,
			insetY - 6);

		GameMIDlet.creditIcons.drawAnimation(
			g,
			selected,
			System.currentTimeMillis(),
			mX,
			mY,
			(byte) 0,
			true);

		Screen.resetClip(g);

		GameMIDlet.font.drawString(
			g,
			itemLabels.elementAt(selected).toString(),
			boxX + (boxWidth >> 1),
			 mY + GameMIDlet.creditIcons.frameHeight(selected) + 5,
			3);
		int aX = (boxX + boxWidth) - GameMIDlet.softKeys.width(1) - 4;

		int aY = 220 - boxY - 12 - (GameMIDlet.softKeys.height(1) >> 1);

		GameMIDlet.softKeys.draw(
			g,
			(byte) 1,
			aX,
			aY,
			176,
			220, 20);

		// The two arrows sit 45 px inside the left and right box edges, at the same height as the
		// key drawn above them.
		aX = (boxX + 45) - (GameMIDlet.softKeys.width(3) >> 1);
		int oX = 176 - boxX - 45 - (GameMIDlet.softKeys.width(
			4) >> 1);
		aY = 220 - boxY - 12 - (GameMIDlet.softKeys.height(3) >> 1);

		GameMIDlet.softKeys.draw(
			g,
			(byte) 3,
			aX,
			aY,
			GameMIDlet.softKeys.width(3),
			GameMIDlet.softKeys.height(3),
			20);
		GameMIDlet.softKeys.draw(
			g,
			(byte) 4,
			oX,
			aY,
			GameMIDlet.softKeys.width(4),
			GameMIDlet.softKeys.height(4),
			20);
	}

	/**
	 * Wrapped text box with a close key at the bottom right and scroll keys 6 at the top and 5 at
	 * the bottom, both centred horizontally.
	 */
	private final void drawCaptionPanel(Graphics g) {

		if (this.needsClear) {
			Screen.clearArea(g, 0, 0, 176, 220);
			this.needsClear = false;
		}
		drawFrame(
			g,
			boxX,
			boxY,
			boxWidth,
			boxHeight,
			insetY - 6);

		drawTextBlock(
			g,
			boxX + insetX,
			boxY + insetY,
			boxWidth - (insetX << 1));

		int aX = (boxX + boxWidth) - GameMIDlet.softKeys.width(1) - 4;
		int aY = 220 - boxY - 12 - (GameMIDlet.softKeys.height(1) >> 1);

		GameMIDlet.softKeys.draw(
			g,
			(byte) 1,
			aX,
			aY,
			176,
			220,
			20);

		int oX = (boxX + (boxWidth >> 1)) - (GameMIDlet.softKeys.width(5)
			>> 1);

		int oY = (boxY + 12) - (GameMIDlet.softKeys.height(6) >> 1);
		int rY = 220 - boxY - 12 - (GameMIDlet.softKeys.height(5) >> 1);
		Screen.resetClip(g);

		GameMIDlet.softKeys.draw(
			g,
			(byte) 6,
			oX,
			oY,
			176,
			220,
			20);
		GameMIDlet.softKeys.draw(
			g,
			(byte) 5,
			oX,
			rY,
			176,
			220,
			20);
	}
	/**
	 * Wrapped text box with two keys in its bottom corners, 4 px from the edges.
	 */
	private final void drawButtonPanel(Graphics g) {

		if (this.needsClear) {
			Screen.clearArea(g, 0, 0, 176, 220);
			this.needsClear = false;
		}

		drawFrame(
			g,
			boxX,
			boxY,
			boxWidth,
			boxHeight,
			insetY - 6);

		drawTextBlock(
			g,
			boxX + insetX,
			boxY + insetY,
			boxWidth - (insetX << 1));

		GameMIDlet.softKeys.draw(
			g,
			(byte) 0,
			boxX + 4,
			boxY + (boxHeight - 4 - GameMIDlet.softKeys.height(0)),
			176,
			220,
			20);
		GameMIDlet.softKeys.draw(
			g,
			(byte) 1,
			boxX + boxWidth - (4 + GameMIDlet.softKeys.width(1)),
			boxY + (boxHeight - 4 - GameMIDlet.softKeys.height(1)),
			176,
			220,
			20);
	}

	/**
	 * Needs a non-null title and the lineWidths from the matching setText call; draws visibleLines
	 * lines starting at scrollPos.
	 */
	private final void drawTextBlock(Graphics g, int tX, int tY, int maxWidth) {

		GameMIDlet.font.drawLines(
			g,
			title.toCharArray(),
			lineWidths,
			tX,
			tY,
			maxWidth,
			17,
			scrollPos,
			visibleLines);
		Screen.resetClip(g);
	}

	/**
	 * Black background, the current ad frame and the scrolling text.
	 */
	private final void drawSplashScreen(Graphics g) {
		Screen.resetClip(g);

		Screen.fillArea(g, 0, 0, 176, 220, -16777216);
		g.drawImage(
			GameMIDlet.adFrames[splashFrame],
			splashX,
			splashY,
			20);

		drawTextBlock(
			g,
			boxX + insetX,
			boxY + insetY,
			boxWidth - (insetX << 1));

		// Blinking caption
		switch((int) (System.currentTimeMillis() / 100) % 4) {
			// Drawn only for 100 ms of every 400 ms.
			case 0: {

					GameMIDlet.font.drawBoxed(
						g,
						GameMIDlet.texts[36],
						0,
						splashY + 120,
						176,
					 	220 - (splashY + 120),
						3);
					break;
				}
			}
	}

	/**
	 * Draws the current state; states with no case draw nothing.
	 */
	public final void paint(Graphics g) {

		if (!initialized) {
			return;
		}

		switch (state) {
			case 0: {
				drawIntro(g);
				break;
			}
			case 1: {
				drawSplash( g );
				break;
			}
			case 2: {
				drawScene(g);
				break;
			}
			case 3:
			case 13: {
				drawCaptionPanel(g);
				break;
			}
			case 4: {
				drawBackground(g);
				drawRays(g);
				drawHeroes(g);
				drawTitleLeft(g);
				drawTitleRight(g);
				drawMainMenu(g);
				break;
			}
			case 5: {

				break;
			}
			case 6: {
				drawMainMenu(g);
				break;
			}
			case 8: {
				drawLanguageMenu(g);
				break;
			}
			case 9: {
				drawMainMenu(g);
				break;
			}
			case 11: {
				drawMainMenu(g);
				break;
			}
			case 14: {
				drawTextBox(g);
				break;
			}
			case 15: {
				drawMainMenu(g);
				break;
			}
			case 16:{
				drawSplashScreen(g);
				return;
			}
			case 17: {
				drawScene(g);
				break;
			}
			case 18:
			case 19: {
				drawPageList(g);
				return;
			}
			case 20: {
				drawButtonPanel(g);
				break;
			}

		}

	}



	/**
	 * When the music has stopped, the first call records the time and a later call restarts it
	 * once 3000 ms have passed; soundDirty is set again after play so the next stop is recorded
	 * afresh.
	 */
	private final void updateMusic() {
		if (Options.getInstance().soundOn) {
			if (!Options.getInstance().isPlaying()) {
				if (soundDirty) {
					lastMusicTime = time;
					soundDirty = false;
				} else {
					if (time - lastMusicTime > 3000) {
						Options.getInstance().play(GameMIDlet.music);
						soundDirty = true;
					}
				}
			}
		}
	}

	/**
	 * Accumulates time for all animations; the main menu also animates the intro, and states
	 * without a case only keep the music going.
	 */
	public final void update(long dtime) {
		time += dtime;

		switch (state) {
			case 0: {
				return;
			}
			case 1: {
				animateLogo();

				return;
			}
			case 2: {
				updateMusic();
				animateTitle();
				return;
			}
			case 8: {
				return;
			}
			case 16: {
				// dtime is reused for wall-clock time since the splash began; e.g. 7000 ms with a
				// 5000 ms interval shows frame 1.
				dtime = System.currentTimeMillis() - stateStart;

				if (dtime>SPLASH_DURATION) {
					changeScreen 	 = true;
					nextScreen = 0;
					GameMIDlet.prepareLevel(0);
					GameMIDlet.playCount++;
					GameMIDlet.startGame();
				} else {
					// The text scrolls linearly from the top to its last position over the 20 s,
					// and the frame index grows by one every splashInterval ms up to the last frame.
					scrollPos=Tween.interpolate(0, lineWidths.length+1-visibleLines,dtime,SPLASH_DURATION);
					splashFrame = (byte) Math.min(dtime / splashInterval, GameMIDlet.adFrames.length - 1);
				}
				return;
			}
			default: {
				updateMusic();
				break;
			}

		}
	}

	/**
	 * Draws four nested rectangles 1 px apart, then an inner band inset b from the top and bottom
	 * with white lines at both edges; callers pass b = insetY - 6, which is 20 for an inset of 26.
	 */
	private static void drawFrame(
		Graphics g,
		int x,
		int y,
		int w,
		int h,
		int b) {
		g.setColor(-16777216);
		g.fillRect(x, y, w, h);
		g.setColor(-1);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(-16777216);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(-15781286);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		g.setColor(-14983508);
		g.fillRect(x + 3, (y + 3) + b, w - 6, (h - 6) - (b << 1));
		g.setColor(-1);
		g.drawLine(x + 3, (y + 3) + b, (x + 3) + (w - 6), (y + 3) + b);
		g.drawLine(
			x + 3,
			((y + 3) + b) + (h - 6) - (b << 1),
			(x + 3) + (w - 6),
			((y + 3) + b) + (h - 6) - (b << 1));
	}

	// Opens the update page with the encrypted product data
	private void openUrl() throws Exception {
		try {
			// updateInfo holds a three-digit decimal product id followed by hex data; bad digits
			// throw and reach the catch below.
			int productId = Integer.parseInt(NetTask.updateInfo.substring(0, 3));
			byte[] data = hexToBytes(NetTask.updateInfo.substring(3));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Payload: 2-byte product id, the decoded data, bytes 4 and 1, then the int 1001, all
			// big-endian from DataOutputStream.
			out.writeShort(productId);
			out.write(data);
			out.write(4);
			out.write(1);
			out.writeInt(1001);
			// The encrypted bytes become upper-case hex and are sent as the dat query parameter.
			String hex = toHex(encrypt(bytes.toByteArray()), false);
			midlet.platformRequest(new StringBuffer().append(NetTask.getUrl(1)).append("?dat=").append(hex).toString());
		} catch (Exception e) {
			// Any failure here, including in platformRequest, returns to the main menu.
			// changeScreen and nextScreen are set only after the request was issued.
			setState((byte) 2);
			return;
		}
		changeScreen = true;
		nextScreen = 1;
	}

	/**
	 * Two hex characters per byte; a trailing odd character is ignored, and non-hex text throws
	 * NumberFormatException.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int pos = i * 2;
			result[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
		}
		return result;
	}

	// Zero-pads to whole 8-byte blocks and encrypts each block
	private static byte[] encrypt(byte[] data) {
		// Rounds up to whole 8-byte blocks; e.g. 17 bytes give 3 blocks, the last one with 7 zero
		// bytes. An empty input gives an empty result.
		int blocks = data.length / 8;
		if (data.length % 8 > 0) {
			blocks++;
		}
		byte[] padded = new byte[blocks * 8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = 0; i < blocks; i++) {
			System.arraycopy(teaBlock(padded, i * 8, false), 0, result, i * 8, 8);
		}
		return result;
	}

	// XTEA on one 8-byte little-endian block
	private static byte[] teaBlock(byte[] data, int offset, boolean decrypt) {
		// The low three bytes are masked; the top byte needs no mask because shifting by 24
		// discards its sign bits.
		int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
		int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
		int rounds = 32;
		if (!decrypt) {
			int sum = 0;
			while (rounds-- > 0) {
				v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
				// The encrypt branch uses sum 0 before the first step; the decrypt branch starts
				// at -957401312, which is -32 × 1640531527 wrapped to 32 bits, the value sum
				// reaches after 32 encrypt steps, and runs them in reverse.
				sum -= 1640531527;
				v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
			}
		} else {
			int sum = -957401312;
			while (rounds-- > 0) {
				v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
				sum += 1640531527;
				v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
			}
		}
		byte[] result = new byte[8];
		// The two words are written back in the same little-endian order they were read.
		result[0] = (byte) v0;
		result[1] = (byte) (v0 >>> 8);
		result[2] = (byte) (v0 >>> 16);
		result[3] = (byte) (v0 >>> 24);
		result[4] = (byte) v1;
		result[5] = (byte) (v1 >>> 8);
		result[6] = (byte) (v1 >>> 16);
		result[7] = (byte) (v1 >>> 24);
		return result;
	}

	/**
	 * Two digits per byte, zero-padded, the whole result upper-cased, with a space after each byte
	 * when spaced is true.
	 */
	private static String toHex(byte[] data, boolean spaced) {
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int value = data[i] & 0xff;
			if (value < 16) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(value));
			if (spaced) {
				buffer.append(' ');
			}
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * The row height is the larger of two-rank-font-lines and mixed rank and score lines;
	 * linesPerPage counts rows in the 158 px list area between y 31 and 189.
	 */
	private final void layoutPages() {
		textHeight = GameMIDlet.rankFont.spacing - 4;
		// E.g. rank font height 12 and spacing 8 give textHeight 4 and twoLines 12 × 2 + 4 + 10 =
		// 38.
		int twoLines = (GameMIDlet.rankFont.height << 1) + textHeight + 10;
		int mixedLines = GameMIDlet.rankFont.height + GameMIDlet.scoreFont.height + textHeight + 10 + GameMIDlet.scoreFont.height;
		numberColWidth = GameMIDlet.rankFont.stringWidth("00000".toCharArray()) + 4 + 3;
		lineHeight = mixedLines > twoLines ? mixedLines : twoLines;
		linesPerPage = 158 / lineHeight;
		maxPage = pages.length;
		rowMarginX = 5;
		padY = 5;
		nameX = numberColWidth + 6;
		infoY = padY + GameMIDlet.rankFont.height + textHeight;
		// Addition binds tighter than the shift, so this is padY + (score font height +
		// textHeight) × 2.
		valueY = padY + (GameMIDlet.scoreFont.height + textHeight << 1);
		listScrollY = 0;
	}

	/**
	 * Three stacked lines: black, white, black.
	 */
	private static void drawSeparator(Graphics g, int y) {

		g.setColor(-16777216);
		g.drawLine(0, y, 176, y);
		g.drawLine(0, y + 2, 176, y + 2);

		g.setColor(-1);
		g.drawLine(0, y + 1, 176, y + 1);

	}

	private static void drawVerticalLine(Graphics g, int x, int y, int h) {


		g.setColor(-16777216);
		g.drawLine(x, y+1, x, y+h-2);
		g.drawLine(x + 2, y + 1, x + 2, y + h-2);


		g.setColor(-1);
		g.drawLine(x + 1, y + 1, x + 1, y + h);

	}

	/**
	 * Draws the header, footer and keys first, then each row clipped to the list area and shifted
	 * by listScrollY; a null list shows only a message.
	 */
	private final void drawPageList(Graphics g) {
		Screen.resetClip(g);

		g.setColor(-13083793);

		g.fillRect(0, 0, 176, 220);
		int lastIndex = 0;
		int y = 31 + listScrollY;
		g.setColor(0x2851);

		g.fillRect(0, 0, 176, 31);

		GameMIDlet.rankFont.drawBoxed(
			g,
			headerText,
			0,
			0,
			176,
			31,
			3);

		g.setColor(0x2851);

		g.fillRect(0, 189, 176, 220);
		drawSideButtons( g  );
		drawFooterIcon( g  );
		if (pages == null) {
			GameMIDlet.rankFont.drawBoxed(g, GameMIDlet.texts[44], 0, 0, 176, 220, 3);
			return;
		}

		for (int i = 0; i < pages.length; ++i) {
			g.setClip(0, 31, 176, 158);
			int  index;
			// A jump in rank, such as the player's own row after the top ten, inserts a row of
			// dots and moves the following rows down by one row.
			if ( ( index = pages[ i ].index ) > lastIndex + 1 ) {
				GameMIDlet.rankFont.drawBoxed(g, ". . .", 0, y, 176, lineHeight, 3);
				y += lineHeight;
			}

			String code = pages[ i ].code;
			String name = pages[ i ].name;
			long score = pages[i].score;
			int level = pages[i].level;

			StringBuffer valueText = new StringBuffer("");

			// Number column: the 3-character code, then the rank and a period on the next line.
			valueText.append(code).append("\n" ).append(index).append(".");


			// Highlights the row whose name equals the player's user name.
			if (GameMIDlet.userName.toString().equals(name)) {
				g.setColor(-10170379);
				g.fillRect(0, y, 176, lineHeight);
			}

			if (i == 0 || index > lastIndex + 1) {
				drawSeparator(g, y);
				drawSeparator(g, y + lineHeight - 3);
				drawVerticalLine(g, numberColWidth + 1, y + 1, lineHeight-3);
			} else {
				drawSeparator(g, y + lineHeight - 3);
				drawVerticalLine(g, numberColWidth + 1, y - 2, lineHeight);
			}

			switch(i) {
				case 0: {
					drawSeparator(g, y);
					drawSeparator(g, y + lineHeight - 3);
					drawVerticalLine(g, numberColWidth + 1, y + 1, lineHeight-3);
					break;
	      }
				default: {
					drawSeparator(g, y + lineHeight - 3);
					drawVerticalLine(g, numberColWidth + 1, y - 2, lineHeight);
					break;
   }
			}
			valueX = 172;
			g.setClip(0, 31, 176, 158);

			// Parts of a row that start below the footer at y 189 are not drawn.
			if (y <= 189) {
				GameMIDlet.rankFont.drawBoxed(g,
					valueText.toString(),
					0,
					y,
					numberColWidth,
					lineHeight, 3 );
			}
			if (y + padY <= 189) {
				GameMIDlet.rankFont.drawString(
					g,
					name,
					nameX,
					y + padY,
					20);
			}
			if (y + infoY <= 189) {

				StringBuffer levelText = new StringBuffer();
				levelText.append( GameMIDlet.texts[35] ).append(" ").append(Integer.toString(level));

				GameMIDlet.scoreFont.drawString(
					g,
					levelText.toString(),
					valueX,
					y + infoY,
					24);
			}
			if (y + valueY <= 189) {
				GameMIDlet.scoreFont.drawString(
					g,
					Long.toString(score),
					valueX,
					y + valueY,
					24);
			}
			lastIndex = index;
			y = y + this.lineHeight;

		}

	}

	private void returnToMenu() {
		setState((byte) 2);
	}

	/**
	 * Persists the current user name through GameMIDlet.saveUser.
	 */
	private static void storeUser() {
		GameMIDlet.saveUser();
	}

	/**
	 * An empty input means cancel and returns to the main menu; otherwise the code is sent at
	 * once.
	 */
	private void requestCode(StringBuffer user, String[] messages, Font font, int color, byte[] buttons, SoftKeys keys) {
		userCode = Dialog.input(GameMIDlet.netTexts[5], font, color, (byte) 3, keys, buttons, null, GameMIDlet.getCanvas(), 3, 8);
		if (!userCode.equals("")) {
			sendCode(user, messages, font, color, buttons, keys);
			return;
		}
		setState((byte) 2);
	}

	/**
	 * Request body: three header bytes, the score, the 1-based level as a long, and a final byte
	 * 10.
	 */
	private static void writeScoreRequest(DataOutputStream out) throws IOException {
		out.writeByte(1);
		out.writeByte(1);
		out.writeByte(3);
		out.writeLong(GameMIDlet.score);
		out.writeLong(GameMIDlet.level + 1);
		out.writeByte(10);
	}

	/**
	 * Reply format: a count byte, the player's position as an int, then count rows. A count of 0
	 * leaves pages null; a negative count makes the array allocation throw, which the callers
	 * catch.
	 */
	private void readRanking(DataInputStream in, NetTask task) throws IOException {
		extraCount = 0;
		byte count = in.readByte();
		if (count == 0) {
			pages = null;
			return;
		}
		// E.g. count 10 and a position of 26 read give 25, which is beyond 10, so the last row
		// shows rank 25 and extraCount becomes 1.
		int position = in.readInt() - 1;
		pages = new RankEntry[count];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new RankEntry();
			pages[i].index = i + 1;
			// Fields must be read in this order: name, 3 code bytes, score, level. The name is read
			// through task.input and the rest through in, which wraps that same stream in both
			// callers.
			pages[i].name = NetTask.readString(task.input);
			byte[] code = new byte[3];
			in.readFully(code);
			pages[i].code = new String(code);
			pages[i].score = in.readLong();
			pages[i].level = (int) in.readLong();
		}
		// The player's own position is shown in the last row when it lies beyond the list
		if (position > count) {
			pages[count - 1].index = position;
			extraCount++;
		}
	}

	/**
	 * The request is the type byte followed by byte 10; other types only log a message and are
	 * still written.
	 */
	private void writeListRequest(DataOutputStream out) throws IOException {
		switch (requestType) {
			case 1:
			case 2:
				break;
			default:
				System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
				break;
		}
		out.writeByte(requestType);
		out.writeByte(10);
	}

	/**
	 * Does nothing when a user name exists. Otherwise it confirms with the player, then repeats
	 * the registration request until it succeeds or handleError ends the loop; cancel and errors
	 * move to state 2, which callers check afterwards.
	 */
	private void register(StringBuffer user, String[] messages, Font font, int color, byte[] buttons, SoftKeys keys) {
		if (GameMIDlet.userName.toString().equals("")) {
			int option;
			byte dialogType;
			// The dialog layout follows the buttons: one button 0 gives type 1, one other button
			// gives type 2, two or more give type 3 with option 1.
			switch (buttons.length) {
				case 1:
					if (buttons[0] == 0) {
						option = 0;
						dialogType = 1;
						break;
					}
					option = 0;
					dialogType = 2;
					break;
				default:
					option = 1;
					dialogType = 3;
					break;
			}
			if (Dialog.show(GameMIDlet.netTexts[2], GameMIDlet.font, -15781286, option, dialogType, keys, buttons, null, GameMIDlet.getCanvas()) == 2) {
				returnToMenu();
				return;
			}
			try {
				boolean done = false;
				while (!done) {
					NetTask task = new NetTask(3, new ByteArrayOutputStream());
					Thread thread = new Thread(task);
					thread.start();
					Dialog.waitFor(GameMIDlet.netTexts[8], font, color, thread, GameMIDlet.getCanvas());
					if (task.status == 0) {
						done = true;
						// On success the name buffer is cleared; the caller sends the score or fetches
						// the list itself. The continue ends the loop because done is already true.
						user.delete(0, user.length());
						if (task.input != null) {
							task.input.close();
						}
						if (task.connection != null) {
							task.connection.close();
						}
						System.gc();
						continue;
					}
					done = handleError(user, task, messages, font, color, buttons, keys);
					if (task.input != null) {
						task.input.close();
					}
					if (task.connection != null) {
						task.connection.close();
					}
					System.gc();
				}
				return;
			} catch (Exception e) {
				Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, keys, buttons,
						null, GameMIDlet.getCanvas());
				returnToMenu();
				return;
			}
		}
	}

	/**
	 * Sends userCode as the raw request body; on success it becomes the stored user name, and any
	 * other status is left to handleError.
	 */
	private void sendCode(StringBuffer user, String[] messages, Font font, int color, byte[] buttons, SoftKeys keys) {
		try {
			boolean done = false;
			while (!done) {
				NetTask task = new NetTask(2, new ByteArrayOutputStream());
				Thread thread = new Thread(task);
				// The body is complete before the task thread starts, so the task never sees a
				// partly written request. sendScore and fetchRanking keep the same order.
				task.output.write(userCode.getBytes());
				thread.start();
				Dialog.waitFor(GameMIDlet.netTexts[6], font, color, thread, GameMIDlet.getCanvas());
				if (task.status == 0) {
					user.delete(0, user.length());
					user.insert(0, userCode);
					storeUser();
					done = true;
				} else {
					done = handleError(user, task, messages, font, color, buttons, keys);
				}
				if (task.input != null) {
					task.input.close();
				}
				if (task.connection != null) {
					task.connection.close();
				}
				System.gc();
			}
			return;
		} catch (Exception e) {
			Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, keys, buttons,
					null, GameMIDlet.getCanvas());
			return;
		}
	}

	/**
	 * Sends the score request and reads the ranking that comes back; errors are handled by
	 * handleError, and exceptions show a message and return to state 2.
	 */
	private void sendScore(StringBuffer user, Font font, int color, byte[] buttons, SoftKeys keys) {
		try {
			boolean done = false;
			while (!done) {
				NetTask task = new NetTask(0, new ByteArrayOutputStream());
				Thread thread = new Thread(task);
				DataOutputStream out = new DataOutputStream(task.output);
				writeScoreRequest(out);
				thread.start();
				Dialog.waitFor(GameMIDlet.netTexts[6], font, color, thread, GameMIDlet.getCanvas());
				// The request stream is closed only after waitFor returns.
				out.close();
				if (task.status == 0) {
					readRanking(new DataInputStream(task.input), task);
					done = true;
				} else {
					done = handleError(user, task, GameMIDlet.netTexts, font, color, buttons, keys);
				}
				if (task.input != null) {
					task.input.close();
				}
				if (task.connection != null) {
					task.connection.close();
				}
				System.gc();
			}
			return;
		} catch (Exception e) {
			Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 1, keys, buttons,
					null, GameMIDlet.getCanvas());
			setState((byte) 2);
			return;
		}
	}

	/**
	 * Same request loop as sendScore for the list requests; the dialog shown on an exception uses
	 * the same type choice as register.
	 */
	private void fetchRanking(StringBuffer user, String[] messages, Font font, int color, byte[] buttons, SoftKeys keys) {
		try {
			boolean done = false;
			while (!done) {
				NetTask task = new NetTask(1, new ByteArrayOutputStream());
				Thread thread = new Thread(task);
				DataOutputStream out = new DataOutputStream(task.output);
				writeListRequest(out);
				thread.start();
				Dialog.waitFor(GameMIDlet.netTexts[6], font, color, thread, GameMIDlet.getCanvas());
				out.close();
				if (task.status == 0) {
					System.out.println("1");
					DataInputStream in = new DataInputStream(task.input);
					if (task.status == 0) {
						System.out.println("1.2-");
						readRanking(in, task);
					} else {
						System.out.println("1.3-");
						handleError(user, task, messages, font, color, buttons, keys);
					}
					done = true;
				} else {
					System.out.println("2");
					done = handleError(user, task, messages, font, color, buttons, keys);
				}
				if (task.input != null) {
					task.input.close();
				}
				if (task.connection != null) {
					task.connection.close();
				}
				System.gc();
			}
			return;
		} catch (Exception e) {
			// The dialog type follows the same button-count rule as register.
			switch (buttons.length) {
				case 1: {
					if (buttons[0] == 0) {
						Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0,
								(byte) 1, keys, buttons, null, GameMIDlet.getCanvas());
						break;
					}
					Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 2,
							keys, buttons, null, GameMIDlet.getCanvas());
					break;
				}
				default: {
					Dialog.show(new StringBuffer().append("-6: ").append(GameMIDlet.netTexts[7]).toString(), font, color, 0, (byte) 3,
							keys, buttons, null, GameMIDlet.getCanvas());
					break;
				}
			}
			setState((byte) 2);
			return;
		}
	}

	// Returns true when the request loop should stop
	private boolean handleError(StringBuffer user, NetTask task, String[] messages, Font font, int color, byte[] buttons, SoftKeys keys) throws Exception {
		// Status 1, 5 and the cancel answers end at the menu; 2, 4 and 7 handle the user code; 3,
		// 6 and the default return false after confirmation so the caller repeats the request.
		switch (task.status) {
			case 1: {
				Dialog.show(GameMIDlet.netTexts[9], font, color, 0, (byte) 1, keys, buttons, null, GameMIDlet.getCanvas());
				returnToMenu();
				return true;
			}
			case 2: {
				Dialog.show(GameMIDlet.netTexts[10], font, color, 0, (byte) 3, keys, buttons, null, GameMIDlet.getCanvas());
				requestCode(user, messages, font, color, buttons, keys);
				return true;
			}
			case 3: {
				// The server suggests a code, read from the reply; accepting it sets userCode and
				// retries, answer 2 asks for a code instead.
				String code = NetTask.readString(task.input).toUpperCase();
				String text = new StringBuffer().append(GameMIDlet.netTexts[11]).append(" ").append(code).toString();
				int option;
				byte dialogType;
				switch (buttons.length) {
					case 1:
						if (buttons[0] == 0) {
							option = 0;
							dialogType = 1;
							break;
						}
						option = 0;
						dialogType = 2;
						break;
					default:
						option = 1;
						dialogType = 3;
						break;
				}
				if (Dialog.show(text, font, color, option, dialogType, keys, buttons, null, GameMIDlet.getCanvas()) == 2) {
					requestCode(user, messages, font, color, buttons, keys);
					return true;
				}
				userCode = code;
				break;
			}
			case 4: {
				String code = NetTask.readString(task.input).toUpperCase();
				Dialog.show(new StringBuffer().append(GameMIDlet.netTexts[13]).append(" ").append(code).toString(), font, color, 0,
						(byte) 1, keys, buttons, null, GameMIDlet.getCanvas());
				// The returned code replaces the user name and is saved.
				user.delete(0, user.length());
				user.insert(0, code);
				storeUser();
				return true;
			}
			case 5: {
				Dialog.show(GameMIDlet.netTexts[12], font, color, 0, (byte) 1, keys, buttons, null, GameMIDlet.getCanvas());
				userCode = "";
				returnToMenu();
				return true;
			}
			case 6: {
				// The status reply carries one extra byte, shown as the error number before the
				// message.
				if (Dialog.show(new StringBuffer().append(String.valueOf((byte) task.input.read())).append(": ")
						.append(GameMIDlet.netTexts[7]).append(". ").append(messages[14]).toString(), font, color, 1, (byte) 3, keys,
						buttons, null, GameMIDlet.getCanvas()) == 2) {
					userCode = "";
					setState((byte) 2);
					return true;
				}
				break;
			}
			case 7: {
				// Answer 1 clears the saved name and asks for a new code; any other answer clears
				// it and returns to the menu.
				if (Dialog.show(GameMIDlet.netTexts[1], font, color, 1, (byte) 3, keys, buttons, null, GameMIDlet.getCanvas()) == 1) {
					user.delete(0, user.length());
					storeUser();
					requestCode(user, GameMIDlet.netTexts, font, color, buttons, keys);
				} else {
					userCode = "";
					user.delete(0, user.length());
					storeUser();
					returnToMenu();
				}
				return true;
			}
			default: {
				if (Dialog.show(new StringBuffer().append(messages[7]).append(". ").append(GameMIDlet.netTexts[14]).toString(),
						font, color, 1, (byte) 3, keys, buttons, null, GameMIDlet.getCanvas()) == 2) {
					userCode = "";
					setState((byte) 2);
					return true;
				}
				break;
			}
		}
		return false;
	}

}
