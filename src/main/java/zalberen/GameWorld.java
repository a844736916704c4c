package zalberen;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Built with the canvas, which supplies the text table, sound, font, lineHeight and elapsedTicks
 * used below; screen changes go through the static GameCanvas.gotoScreen.
 */
final class GameWorld {
	/**
	 * Frame number read as parity and modulo for friction on even frames, vehicle dust, trail
	 * shifts every third or fourth frame, engine sound staggering and HUD flicker; loadLevel sets
	 * it back to 0.
	 */
	int frameCounter;
	/**
	 * Map tiles indexed [x][y]; loadMap replaces this array with one sized from the map file.
	 * Values 17 to 19 form the overlay layer, values above 70 are drawn over their left neighbour,
	 * and spawnLevelCreatures turns the marker values into units.
	 */
	private byte[][] tiles;
	/**
	 * Images indexed by tile value; loadSpriteImages fills only some of the 108 slots, and tile 1
	 * reuses tile 0's image.
	 */
	private Image[] tileImages;
	/**
	 * Unit images: the row is initialKind (0 to 3) and the column is facing / aimAngle, plus timer
	 * / frameCountY for soldiers. A soldier with facing 14, aimAngle 2, timer 3 and frameCountY 2
	 * uses column 7 + 1 = 8, which is why rows 2 and 3 fill column 8.
	 */
	private Image[][] creatureImages;
	/**
	 * Effect, shot and HUD images: for projectiles the row is their initialKind and the column
	 * timer / frameCountY, while rows 2, 5, 8 and 9 hold HUD icons, team markers, the mark under
	 * the controlled soldier and the bubble picture.
	 */
	private Image[][] spriteImages;
	public Image bgImage;
	public Image bgImage2;
	/**
	 * Drawn behind HUD messages by drawHud; bubbleImage2 is loaded from the entry right after it.
	 */
	public Image bubbleImage;
	public Image bubbleImage2;

	/**
	 * Supplies the text table, the sound player, the font, lineHeight and elapsedTicks.
	 */
	private GameCanvas canvas;

	/**
	 * Map size in tiles, overwritten by loadMap from the first two bytes of a map file. They are
	 * bytes, so the sizes they can hold stop at 127 tiles.
	 */
	private static byte mapHeight = 120, mapWidth = 120;

	/**
	 * Tile value 74 is both the image slot of the exit tile and a value tileCollision can report;
	 * since 74 lies in the solid range 20 to 79, the exit blocks movement and, when the controlled
	 * unit bumps it, switches to screen 11.
	 */
	private static byte EXIT_TILE_IMAGE = 74;
	/**
	 * Length of tileImages, so tile values up to 107 have an image slot.
	 */
	private static int IMAGE_COUNT = 108;

	/**
	 * Points kept per vehicle track and per shot trail; index 0 is the newest point, and the
	 * segment from index 0 runs to the owner's current position.
	 */
	private static byte TRAIL_LENGTH = 4;
	private static byte PROJECTILE_TRAIL_LENGTH = 3;
	/**
	 * Size of the creature pool; loops count over it with byte variables, which works because 90
	 * fits in a byte.
	 */
	private static byte MAX_CREATURES = 90;

	/**
	 * The value 0 doubles as the first vehicle initialKind and as the player's team in kind;
	 * TEAM_ALLY (1) is both the second vehicle initialKind and the other team.
	 */
	private static byte TYPE_NONE = 0;
	private static byte TEAM_ALLY = 1;

	/**
	 * initialKind values 2 and 3 are soldiers on foot: they take full damage, pick absolute
	 * facings and can board vehicles through convertCreature.
	 */
	private static byte TYPE_PLAYER = 2;
	private static byte TYPE_ENEMY = 3;

	/**
	 * Frames a unit waits between shots, set when it decides to fire; updatePlayerInput releases
	 * the shot when restTimer, after its decrement, equals the rest time minus one. With
	 * ALLY_REST_TIME 1 a unit can fire every frame, with PLAYER_REST_TIME 8 once per 8 frames.
	 */
	private static byte DEFAULT_REST_TIME = 20;
	private static byte ALLY_REST_TIME = 1;
	private static byte PLAYER_REST_TIME = 8;
	private static byte ENEMY_REST_TIME = 12;

	/**
	 * Row counts of creatureImages and spriteImages; every row has 10 columns.
	 */
	private static byte MAX_ANIM_ROWS = 6;
	private static byte MAX_DIRECTIONS = 30;

	/**
	 * Size of the projectile pool, which holds shots and purely visual effects alike; 120 still
	 * fits the byte loop counters, and both spawn methods return 120 when no slot is free.
	 */
	private static byte MAX_PROJECTILES = 120;

	private static byte PROJECTILE_TYPE_NONE = 0;
	/**
	 * A shot's initialKind is PROJECTILE_TYPE_BASE plus the shooter's initialKind for team 0 and
	 * PROJECTILE_TYPE_ENEMY_BASE plus it for team 1, giving 10 to 13 and 20 to 23; effects use
	 * kinds below 10 and never hit anything.
	 */
	private static byte PROJECTILE_TYPE_BASE = 10;

	/**
	 * These values equal PROJECTILE_TYPE_BASE or PROJECTILE_TYPE_ENEMY_BASE plus initialKind 1, 2
	 * or 3, so loadSpriteImages uses them as the sprite rows of those shots.
	 */
	private static byte STATE_RUN_ANIM = 11;
	private static byte STATE_ATTACK_ANIM = 12;
	private static byte STATE_HIT_ANIM = 13;
	private static byte PROJECTILE_TYPE_ENEMY_BASE = 20;
	private static byte STATE_WALK_ANIM = 21;
	private static byte STATE_IDLE_ANIM = 22;
	private static byte STATE_DEATH_ANIM = 23;

	/**
	 * Trail points per slot as [slot][step][x or y] in world pixels, shifted by the draw methods
	 * and collapsed onto one point at spawn and level start.
	 */
	private int[][][] creatureTrails, projectileTrails;

	int[] creatureScratch0;
	int[] creatureScratch1;
	int[] creatureScratch2;
	int[] creatureScratch3;

	int levelStep = 1;
	byte tileStep = 1;

	/**
	 * Number of live creatures with kind != 0 drawn by the last drawSortedCreatures call.
	 * updateCreatureAI lets units start firing only when it is above 0 and lets TYPE_PLAYER
	 * soldiers idle only when it is 0, so AI reacts to the previous frame's drawing.
	 */
	private byte nearbyAllyCount = 0;

	/**
	 * Tiles are 16 pixels square, so a world pixel x lies in tile x >> 4; pixel 170 is tile 10.
	 */
	private static byte TILE_SIZE = 16;
	private static byte TILE_SHIFT = 4;

	/**
	 * Slot of the unit under player control. Each assignment in this class sets playerIndexCopy to
	 * the same value; both change when the player boards, leaves or loses a vehicle, or takes over
	 * a team-mate.
	 */
	private static byte playerIndex = 0;
	private static byte playerIndexCopy;

	/**
	 * Permutation of creature slot numbers sorted by depth in drawSortedCreatures; it starts as 0
	 * to 89 and persists between frames, so each sort begins from the previous frame's order.
	 */
	private byte[] drawOrder;

	private TankData[] creatures;
	private TankData[] projectiles;

	/**
	 * levelIndex is 0-based: level 0 loads /maps/level1.MAP, and the start facing, enemy rank and
	 * hint texts are chosen from it.
	 */
	static int unlockedLevel, levelIndex;
	/**
	 * Score shown on the previous drawHud call; a difference makes the score draw yellow for that
	 * frame.
	 */
	private static int lastScore;

	/**
	 * score gains the exit bonus and kill points and is kept across levels; killCount rises by 2
	 * per vehicle kill and 1 per soldier kill credited to the player, and hitCount counts the
	 * player's shots, so more shots shrink the exit bonus.
	 */
	static int score,
			killCount,
			hitCount;

	/**
	 * Held-key flags, read on every updatePlayerInput call and cleared only by loadLevel.
	 */
	static boolean inputUpDown, inputDownDown, inputLeftDown, inputRightDown,
			inputNum1Down, inputNum2Down, inputNum3Down,
			inputNum4Down, inputStarDown,
			inputNum6Down, inputNum7Down, inputNum8Down, inputNum9Down,
			inputNum5Down;

	/**
	 * Fire request that, like the 5 keys, starts the player's rest time when it is at zero;
	 * updatePlayerInput does not clear it.
	 */
	static boolean actionPressed = false;

	/**
	 * One-shot key presses, honoured like the held flags but cleared at the end of each
	 * updatePlayerInput, so a tap counts for one frame.
	 */
	static boolean keyPressedUp, keyPressedDown, keyPressedLeft, keyPressedRight,
			keyPressedNum1, keyPressedNum2, keyPressedNum3, keyPressedNum4,
			keyPressedStar, keyPressedNum6, keyPressedNum7, keyPressedNum8,
			keyPressedNum9, keyPressedNum5;

	/**
	 * Request to board or leave a vehicle, carried out through convertCreature and cleared at the
	 * start of the next updatePlayerInput.
	 */
	static boolean pendingBoarding;

	/**
	 * Request to move control to a nearby team-mate through findNearbyFriend, carried out and
	 * cleared in updatePlayerInput.
	 */
	static boolean pendingTakeOver = false;

	/**
	 * Loop counter shared by the constructor, loadPakIndex, damageCreature, drawCreatures and
	 * updateTrails; spawnCreature also sets it to 0, so no loop over it may call spawnCreature.
	 */
	private static int loopIndex;

	/**
	 * Size of the play view in pixels, used for the camera clamp, the tile range, culling and HUD
	 * layout.
	 */
	static int viewWidth, viewHeight;
	/**
	 * World pixel at the top-left of the view, set by updateCamera; draw methods subtract it to
	 * get screen coordinates.
	 */
	private int cameraX, cameraY;

	/**
	 * Text of the HUD bubble, shown while messageTimer counts down from 50, one step per drawHud
	 * call.
	 */
	private String messageTitle, messageBody;
	private int messageTimer;
	/**
	 * Strings from /ingame.txt, indexed 0 to 18 by the kill messages, the pickup message and the
	 * level hints.
	 */
	private String[] texts;

	/**
	 * True when the index came from /spakdata, whose index entries carry only a size and no name
	 * block.
	 */
	private boolean usingSortedPak = false;

	/**
	 * Buffer for one pak entry; readImage copies a whole entry into it, so each entry must fit in
	 * 1024 bytes.
	 */
	private byte[] readBuffer;
	private DataInputStream pakStream;
	/**
	 * Size in bytes of each pak entry in stream order; pakIndex is the next entry readImage will
	 * take.
	 */
	private short[] pakSizes;
	private short pakIndex = 0;
	private short pakCount = 0;

	private Random random;

	/**
	 * Used with % n throughout for chance rolls and jitter; nextRandom() % 40 < rank, for example,
	 * succeeds about rank times in 40.
	 */
	private int nextRandom() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Allocates every pool and table once; later levels reuse the same TankData objects and only
	 * reset their fields, so nothing here depends on which level runs.
	 */
	GameWorld(GameCanvas gameCanvas) {
		random = new Random();

		canvas = gameCanvas;

		// Trails, map and pools are sized by the constants above, and every loop over them is
		// bounded by the same constants.
		creatureTrails = new int[MAX_CREATURES][TRAIL_LENGTH][2];
		projectileTrails = new int[MAX_PROJECTILES][PROJECTILE_TRAIL_LENGTH][2];

		tiles = new byte[mapHeight][mapWidth];

		drawOrder = new byte[MAX_CREATURES];

		creatures = new TankData[MAX_CREATURES];
		projectiles = new TankData[MAX_PROJECTILES];

		creatureScratch0 = new int[4];
		creatureScratch1 = new int[4];
		creatureScratch2 = new int[4];
		creatureScratch3 = new int[4];

		// loopIndex is the shared static counter, so it is set to 0 before each loop that uses it.
		loopIndex = 0;

		while (loopIndex < MAX_CREATURES) {
			creatures[loopIndex] = new TankData(TYPE_NONE);
			// drawOrder starts as the identity permutation so each slot appears in it exactly
			// once.
			drawOrder[loopIndex] = (byte) loopIndex;
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < MAX_PROJECTILES) {
			projectiles[loopIndex] = new TankData(PROJECTILE_TYPE_BASE);

			loopIndex++;
		}

		// 19 strings, indexed 0 to 18 by the messages and hints in this class.
		texts = canvas.loadTexts("/ingame.txt", 19);

		// Images arrive later through loadHudImages and loadSpriteImages; until then every slot is
		// null.
		tileImages = new Image[IMAGE_COUNT];
		creatureImages = new Image[MAX_ANIM_ROWS][10];
		spriteImages = new Image[MAX_DIRECTIONS][10];
	}

	/**
	 * Reads the pak header: a 2-byte little-endian entry count, then per entry a 2-byte
	 * little-endian size, preceded in the unsorted format by the name block. The stream stays open
	 * just past the index, so the image data that follows is consumed in order by readImage,
	 * starting from entry 0. Any exception ends the read with a printed message and leaves
	 * pakSizes partly filled.
	 */
	public final void loadPakIndex() {
		readBuffer = new byte[1024];

		try {
			// /spakdata is preferred; /pakdata is opened only when it is missing.
			InputStream sortedStream = getClass().getResourceAsStream("/spakdata");
			if (sortedStream == null) {
				usingSortedPak = false;
				System.out.println("NOT USING SortedPakData");
				pakStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
			}
			else {
				pakStream = new DataInputStream(sortedStream);
				usingSortedPak = true;
				System.out.println("USING SortedPakData");
			}

			// Each read call fetches one byte into readBuffer[0].
			pakStream.read(readBuffer, 0, 1);
			byte lowNumFilesByte = readBuffer[0];
			pakStream.read(readBuffer, 0, 1);
			// The second byte is the high byte; masking with 0xFF stops sign extension, so bytes
			// 0x2C then 0x01 give 0x012C, or 300 entries.
			pakCount = (short)(((int)(readBuffer[0] & 0xFF) << 8)  | (lowNumFilesByte & 0xFF));

			System.out.println("num files in (s)pakdata "+ pakCount);

			pakSizes = new short[pakCount];

			while (pakIndex < pakCount) {
				if (!usingSortedPak) {
					// the unsorted pak stores a 24 byte name and two more bytes before each size
					loopIndex = 0;
					while (loopIndex < 24) {
						pakStream.readByte();

						loopIndex++;
					}

					pakStream.read(readBuffer, 0, 1);
					pakStream.read(readBuffer, 0, 1);
				}

				pakStream.read(readBuffer, 0, 1);
				byte lowByte = readBuffer[0];
				pakStream.read(readBuffer, 0, 1);

				byte highByte = readBuffer[0];
				// Same little-endian join: bytes 0x03 then 0x02 give 0x0203, a 515-byte entry.
				pakSizes[pakIndex] = (short)(((int)(highByte & 0xFF) << 8) | (lowByte & 0xFF));

				pakIndex++;
			}

			// Back to the first entry, so readImage starts with the data right after the index.
			pakIndex = 0;
		}
		catch (Exception ex) {
			// After a failure the stream and pakSizes keep whatever state they reached.
			System.out.println("failed to open stream in index?");
		}
	}

	/**
	 * Copies the next entry's bytes into readBuffer, decodes them with Image.createImage and
	 * advances pakIndex. On failure it prints a message and returns null without advancing, so the
	 * caller stores null for that slot instead of seeing an exception.
	 */
	private Image readImage() {
		try {
			// readByte throws at the end of the stream, so a truncated entry fails the whole
			// image.
			for (int byteIndex = 0; byteIndex < (int)pakSizes[pakIndex]; byteIndex++) {
				readBuffer[byteIndex] = pakStream.readByte();
			}

			// Only the first size bytes are decoded, so leftover bytes from a longer earlier entry
			// are ignored.
			Image imageResource = Image.createImage(readBuffer, 0, (int)pakSizes[pakIndex]);
			pakIndex++;

			return imageResource;
		}
		catch (Exception ex) {
			System.out.println("failed to read from stream in image load?");
		}

		return null;
	}

	/**
	 * Takes the first three entries after the index: two bubble images and one that is read only
	 * to move past it. It must run after loadPakIndex and before loadSpriteImages, because entries
	 * come off the stream in fixed order and loadSpriteImages closes it.
	 */
	public final void loadHudImages() {
		try {
			bubbleImage = readImage();
			bubbleImage2 = readImage();
			// The third entry is read to skip it and its image is dropped.
			readImage();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads the remaining entries in fixed order into the tile, unit and sprite tables, so the
	 * order of these calls must match the pak entry for entry. Several slots share one image, for
	 * mirrored animation frames or for shots of both teams. Afterwards the stream and buffer are
	 * dropped. The return value is spriteImages[0][0], which is null when an exception escaped the
	 * reads or that entry failed to decode.
	 */
	public final Image loadSpriteImages() {
		try {

			tileImages[0] = readImage();
			tileImages[1] = tileImages[0];

			tileImages[2] = readImage();
			tileImages[3] = readImage();
			tileImages[4] = readImage();
			tileImages[5] = readImage();
			tileImages[6] = readImage();

			tileImages[7] = readImage();
			tileImages[8] = readImage();
			tileImages[9] = readImage();
			tileImages[10] = readImage();
			tileImages[11] = readImage();
			tileImages[12] = readImage();
			tileImages[13] = readImage();
			tileImages[14] = readImage();
			tileImages[15] = readImage();

			tileImages[17] = readImage();
			tileImages[18] = readImage();
			tileImages[19] = readImage();

			tileImages[21] = readImage();
			tileImages[22] = readImage();
			tileImages[23] = readImage();
			tileImages[24] = readImage();
			tileImages[25] = readImage();
			tileImages[26] = readImage();
			tileImages[27] = readImage();
			tileImages[28] = readImage();
			tileImages[29] = readImage();
			tileImages[30] = readImage();
			tileImages[31] = readImage();
			tileImages[32] = readImage();
			tileImages[33] = readImage();
			tileImages[34] = readImage();
			tileImages[35] = readImage();
			tileImages[36] = readImage();
			tileImages[37] = readImage();
			tileImages[38] = readImage();
			tileImages[39] = readImage();
			tileImages[40] = readImage();
			tileImages[41] = readImage();

			// The exit image lands at 74; 102 is the HUD icon drawn for a soldier player and 104
			// the pickup tile.
			tileImages[EXIT_TILE_IMAGE] = readImage();

			tileImages[102] = readImage();
			tileImages[104] = readImage();

			// Rows 0 and 1 hold eight direction images each, read with aimAngle 2, so vehicle
			// facings 0 to 15 map to columns 0 to 7.
			creatureImages[TYPE_NONE][0] = readImage();
			creatureImages[TYPE_NONE][1] = readImage();
			creatureImages[TYPE_NONE][2] = readImage();
			creatureImages[TYPE_NONE][3] = readImage();
			creatureImages[TYPE_NONE][4] = readImage();
			creatureImages[TYPE_NONE][5] = readImage();
			creatureImages[TYPE_NONE][6] = readImage();
			creatureImages[TYPE_NONE][7] = readImage();
			creatureImages[TEAM_ALLY][0] = readImage();
			creatureImages[TEAM_ALLY][1] = readImage();
			creatureImages[TEAM_ALLY][2] = readImage();
			creatureImages[TEAM_ALLY][3] = readImage();
			creatureImages[TEAM_ALLY][4] = readImage();
			creatureImages[TEAM_ALLY][5] = readImage();
			creatureImages[TEAM_ALLY][6] = readImage();
			creatureImages[TEAM_ALLY][7] = readImage();
			creatureImages[TYPE_PLAYER][0] = readImage();
			creatureImages[TYPE_PLAYER][1] = readImage();
			creatureImages[TYPE_PLAYER][2] = readImage();
			creatureImages[TYPE_PLAYER][3] = readImage();
			creatureImages[TYPE_PLAYER][4] = readImage();
			creatureImages[TYPE_PLAYER][5] = readImage();
			// Column 8 reuses column 6's image; a soldier reaches column 8 only with direction 7
			// and its second animation frame.
			creatureImages[TYPE_PLAYER][8] = creatureImages[TYPE_PLAYER][6] = readImage();
			creatureImages[TYPE_PLAYER][7] = readImage();
			creatureImages[TYPE_ENEMY][0] = readImage();
			creatureImages[TYPE_ENEMY][1] = readImage();
			creatureImages[TYPE_ENEMY][2] = readImage();
			creatureImages[TYPE_ENEMY][3] = readImage();
			creatureImages[TYPE_ENEMY][4] = readImage();
			creatureImages[TYPE_ENEMY][5] = readImage();
			creatureImages[TYPE_ENEMY][8] = creatureImages[TYPE_ENEMY][6] = readImage();
			creatureImages[TYPE_ENEMY][7] = readImage();

			// Frames of effect type 0 are stored out and back: with frameCountX 9 and frameCountY
			// 1 its timer runs 0 to 8 and shows images 0, 1, 2, 3, 4, 3, 2, 1, 0.
			spriteImages[0][8] = spriteImages[0][0] = readImage();
			spriteImages[0][7] = spriteImages[0][1] = readImage();
			spriteImages[0][6] = spriteImages[0][2] = readImage();
			spriteImages[0][5] = spriteImages[0][3] = readImage();

			spriteImages[0][4] = readImage();

			// Row 2 holds the rank badge, the icon beside the clock and the vehicle HUD icon; rows
			// 3 and 4 are the spark and piece effects spawned on hits and deaths.
			spriteImages[2][0] = readImage();
			spriteImages[2][1] = readImage();
			spriteImages[2][2] = readImage();

			spriteImages[3][0] = readImage();

			spriteImages[4][0] = readImage();
			spriteImages[4][1] = readImage();
			spriteImages[4][2] = readImage();

			spriteImages[PROJECTILE_TYPE_BASE][0] = spriteImages[PROJECTILE_TYPE_ENEMY_BASE][0] = readImage();
			spriteImages[STATE_RUN_ANIM][0] = spriteImages[STATE_WALK_ANIM][0] = readImage();
			spriteImages[STATE_ATTACK_ANIM][0] = spriteImages[STATE_IDLE_ANIM][0] = spriteImages[STATE_HIT_ANIM][0] = spriteImages[STATE_DEATH_ANIM][0] = readImage();

			// Row 5 holds the two team markers used by drawCreatures: column 0 for team 1, column
			// 1 otherwise.
			spriteImages[5][0] = readImage();
			spriteImages[5][1] = readImage();

			// Rows 6 and 7 are the smoke effects, stored mirrored like row 0, so seven frames of
			// row 6 play out and back.
			spriteImages[6][0] = spriteImages[6][6] = readImage();
			spriteImages[6][1] = spriteImages[6][5] = readImage();
			spriteImages[6][2] = spriteImages[6][4] = readImage();
			spriteImages[6][3] = readImage();

			spriteImages[7][0] = spriteImages[7][6] = readImage();
			spriteImages[7][1] = spriteImages[7][5] = readImage();
			spriteImages[7][2] = spriteImages[7][4] = readImage();
			spriteImages[7][3] = readImage();

			// Row 8 is the mark drawn under the controlled soldier and row 9 the image that
			// flickers over the message bubble.
			spriteImages[8][0] = readImage();

			spriteImages[9][0] = readImage();

			// The stream is closed here, so any later readImage fails until loadPakIndex runs
			// again.
			try {
				pakStream.close();

				pakStream = null;
				readBuffer = null;

				System.gc();
			} catch (Exception e) {
				System.out.println("failed to close stream!");
			}
		}
		catch (Exception ex) {
			spriteImages[0][0] = null;
		}

		return spriteImages[0][0];
	}

	/**
	 * Collapses every creature and projectile trail onto its owner's current position, so the
	 * first drawn segments have zero length instead of reaching back to old positions, and zeroes
	 * the controlled unit's fireCooldown, the counter that kills raise.
	 */
	private void resetCreatureTrails() {
		for (byte creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			for (byte trailIndex = (byte)(TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
				creatureTrails[creatureIndex][(int)trailIndex][0] = creatures[(int)creatureIndex].x;
				creatureTrails[creatureIndex][(int)trailIndex][1] = creatures[(int)creatureIndex].y;
			}
		}

		for (byte projectileIndex = 0; projectileIndex < MAX_PROJECTILES; projectileIndex++) {
			for (byte trailIndex = (byte)(PROJECTILE_TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
				projectileTrails[projectileIndex][(int)trailIndex][0] = projectiles[(int)projectileIndex].x;
				projectileTrails[projectileIndex][(int)trailIndex][1] = projectiles[(int)projectileIndex].y;
			}
		}

		creatures[(int)playerIndex].fireCooldown = 0;
	}

	/**
	 * Clears the per-run counters; loadLevel clears killCount and hitCount itself but keeps score.
	 */
	public static void resetLevelCounters() {
		hitCount = 0;
		killCount = 0;
		score = 0;
	}

	/**
	 * Reads a map resource: a width byte, a height byte, then width × height tile bytes row by
	 * row, stored as tiles[x][y]. For a 2 × 2 map with tile bytes a, b, c, d this gives
	 * tiles[0][0] = a, tiles[1][0] = b, tiles[0][1] = c and tiles[1][1] = d. On an exception the
	 * message is printed and the map keeps whatever was read so far.
	 */
	private void loadMap(String mapResource) {
		try {
			byte[] byteBuffer = new byte[4];
			DataInputStream mapStream;
			(mapStream = new DataInputStream(getClass().getResourceAsStream(mapResource))).read(byteBuffer, 0, 1);

			mapWidth = byteBuffer[0];
			mapStream.read(byteBuffer, 0, 1);
			mapHeight = byteBuffer[0];
			// The array is reallocated per map with the first index running over the width,
			// matching the [x][y] use everywhere else.
			tiles = new byte[mapWidth][mapHeight];

			for (int tileY = 0; tileY < (int)mapHeight; tileY++) {
				for (int tileX = 0; tileX < (int)mapWidth; tileX++) {
					tiles[tileX][tileY] = 0;
				}
			}

			for (int tileY = 0; tileY < (int)mapHeight; tileY++) {
				for (int tileX = 0; tileX < (int)mapWidth; tileX++) {
					mapStream.read(byteBuffer, 0, 1);
					tiles[tileX][tileY] = byteBuffer[0];
				}
			}

			mapStream.close();

			System.out.println("map w and h are " + mapWidth + "," + mapHeight);
		}
		catch (Exception ex) {
			System.out.println("exception in loadmap " + ex);
		}
	}

	/**
	 * Starts levelIndex: clears every input flag so keys held before the level do not act, loads
	 * the map, frees every creature and projectile slot, resets kill and hit counts but not score,
	 * spawns units from the map markers and flattens all trails.
	 */
	public final void loadLevel() {
		frameCounter = 0;
		actionPressed = false;

		inputNum5Down = false;
		inputNum9Down = false;
		inputNum8Down = false;
		inputNum7Down = false;
		inputNum6Down = false;
		inputStarDown = false;
		inputNum4Down = false;
		inputNum3Down = false;
		inputNum2Down = false;
		inputNum1Down = false;
		inputRightDown = false;
		inputLeftDown = false;
		inputDownDown = false;
		inputUpDown = false;

		keyPressedNum5 = false;
		keyPressedNum9 = false;
		keyPressedNum8 = false;
		keyPressedNum7 = false;
		keyPressedNum6 = false;
		keyPressedStar = false;
		keyPressedNum4 = false;
		keyPressedNum3 = false;
		keyPressedNum2 = false;
		keyPressedNum1 = false;
		keyPressedRight = false;
		keyPressedLeft = false;
		keyPressedDown = false;
		keyPressedUp = false;

		System.out.println("Level " + levelIndex);

		loadMap("/maps/level" + (levelIndex + 1) + ".MAP");

		// Freeing every projectile clears shots and effects left from the previous level.
		for (int projectileIndex = 0; projectileIndex < MAX_PROJECTILES; projectileIndex++) {
			projectiles[projectileIndex].life = 0;
		}

		for (int creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			creatures[creatureIndex].life = 0;
		}

		// score is kept across levels; only resetLevelCounters clears it.
		killCount = 0;
		hitCount = 0;

		spawnLevelCreatures();

		resetCreatureTrails();
	}

	/**
	 * Spawns the player first, which lands in slot 0 because every slot was just freed, sets its
	 * start facing by level, then scans the map for marker tiles and spawns a unit at each
	 * marker's top-left pixel, so tile (5, 3) gives (80, 48). Because each marker copies the tile
	 * at mapX - 1, no marker may sit in column 0. If the map has no marker 70, the player keeps
	 * the placeholder position from spawnCreature.
	 */
	private void spawnLevelCreatures() {
		for (int creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			creatures[creatureIndex].life = 0;
		}

		// The player is a soldier with aimAngle 2, so start facing 4 moves right, 8 down and 0 up.
		playerIndex = playerIndexCopy = spawnCreature(TYPE_PLAYER, 0);

		if (levelIndex == 0) {
			creatures[(int)playerIndexCopy].facing = 4;
		}
		if (levelIndex == 1) {
			creatures[(int)playerIndexCopy].facing = 8;
		}
		if (levelIndex == 2) {
			creatures[(int)playerIndexCopy].facing = 0;
		}
		if (levelIndex == 3) {
			creatures[(int)playerIndexCopy].facing = 4;
		}
		if (levelIndex == 4) {
			creatures[(int)playerIndexCopy].facing = 4;
		}

		// spawn markers are replaced by the tile to their left
		for (int mapY = 0; mapY < (int)mapHeight; mapY++) {
			for (int mapX = 0; mapX < (int)mapWidth; mapX++) {
				switch (tiles[mapX][mapY]) {
					// 70 only moves the player spawned above.
					case 70:
						creatures[(int)playerIndexCopy].x = mapX * TILE_SIZE;
						creatures[(int)playerIndexCopy].y = mapY * TILE_SIZE;
						tiles[mapX][mapY] = tiles[mapX - 1][mapY];
						break;
					// 71 adds a TYPE_ENEMY soldier on team 1, 72 a TEAM_ALLY vehicle and 73 an
					// initialKind 0 vehicle on team 0, and 75 another TYPE_PLAYER soldier on team
					// 0.
					case 71: {
						byte enemyIndex = spawnCreature(TYPE_ENEMY, TEAM_ALLY);

						creatures[(int)enemyIndex].x = mapX * TILE_SIZE;
						creatures[(int)enemyIndex].y = mapY * TILE_SIZE;
						tiles[mapX][mapY] = tiles[mapX - 1][mapY];
						break;
					}
					case 72: {
						byte allyIndex = spawnCreature(TEAM_ALLY, 0);

						creatures[(int)allyIndex].x = mapX * TILE_SIZE;
						creatures[(int)allyIndex].y = mapY * TILE_SIZE;
						tiles[mapX][mapY] = tiles[mapX - 1][mapY];
						break;
					}
					case 73: {
						byte neutralIndex = spawnCreature((byte) 0, 0);

						creatures[(int)neutralIndex].x = mapX * TILE_SIZE;
						creatures[(int)neutralIndex].y = mapY * TILE_SIZE;
						tiles[mapX][mapY] = tiles[mapX - 1][mapY];
						break;
					}
					case 75: {
						byte runnerIndex = spawnCreature(TYPE_PLAYER, 0);

						creatures[(int)runnerIndex].x = mapX * TILE_SIZE;
						creatures[(int)runnerIndex].y = mapY * TILE_SIZE;
						tiles[mapX][mapY] = tiles[mapX - 1][mapY];
						break;
					}
					default:
						break;
				}
			}
		}

		System.out.println("restarted creatures");
		// Vehicle trails start at their spawn points.
		updateTrails();
	}

	/**
	 * Claims the first slot whose life is 0 and fills it with the stats for initialKind (the unit
	 * type) and kind (its team). It returns MAX_CREATURES when the pool is full, and callers here
	 * use the result as an index directly, so the pool must have room when they call. The start
	 * position is a placeholder that callers replace with a map or vehicle position.
	 */
	private byte spawnCreature(byte initialKind, int kind) {

		ViewBounds boundsTest = new ViewBounds();

		byte creatureIndex = 0;

		while (creatureIndex < MAX_CREATURES) {
			if (creatures[(int)creatureIndex].life == 0) {
				break;
			}

			creatureIndex++;
		}

		if (creatureIndex == MAX_CREATURES) {
			return creatureIndex;
		}

		creatures[(int)creatureIndex].x = 10;
		creatures[(int)creatureIndex].y = 10;
		// 10 << 4 gives 160 pixels, the corner of tile (10, 10).
		creatures[(int)creatureIndex].x <<= TILE_SHIFT;
		creatures[(int)creatureIndex].y <<= TILE_SHIFT;
		// The collision box is 32 by 24 here. Soldiers override this further down with a 15 by 15
		// box.
		creatures[(int)creatureIndex].width = 32;
		creatures[(int)creatureIndex].height = 24;
		creatures[(int)creatureIndex].hopHeight = 0;
		boundsTest.width = creatures[(int)creatureIndex].width;
		boundsTest.height = creatures[(int)creatureIndex].height;
		boundsTest.x = creatures[(int)creatureIndex].x;
		boundsTest.y = creatures[(int)creatureIndex].y;
		// velocityX and velocityY are the per-step velocities in pixels. bodyAngle is the
		// drive input: 0 means idle, 1 forward, -1 reverse.
		creatures[(int)creatureIndex].velocityX = 0;
		creatures[(int)creatureIndex].velocityY = 0;
		creatures[(int)creatureIndex].bodyAngle = 0;
		creatures[(int)creatureIndex].timer = 0;
		creatures[(int)creatureIndex].initialKind = initialKind;
		creatures[(int)creatureIndex].kind = (byte) kind;
		creatures[(int)creatureIndex].aimAngle = 1;
		creatures[(int)creatureIndex].fireCooldown = 0;

		// initialKind 0 vehicles are slow but damageCreature takes only a third of each hit from
		// them, and their shots add 40 damage.
		if (initialKind == 0) {
			// thrust is added per step while driving, up to maxSpeed, and friction slows the unit.
			// Soldier kinds animate with frameCountX*frameCountY =
			// 4 ticks per cycle.
			creatures[(int)creatureIndex].frameCountX = 0;
			creatures[(int)creatureIndex].frameCountY = 1;
			creatures[(int)creatureIndex].maxLife = 100;
			creatures[(int)creatureIndex].life = 100;
			creatures[(int)creatureIndex].friction = 1;
			creatures[(int)creatureIndex].thrust = 2;
			creatures[(int)creatureIndex].maxSpeed = 3;
			creatures[(int)creatureIndex].damage = 1;
			creatures[(int)creatureIndex].damage = 30;
			creatures[(int)creatureIndex].aimAngle = 2;

		} else if (initialKind == TEAM_ALLY) {
			creatures[(int)creatureIndex].frameCountX = 0;
			creatures[(int)creatureIndex].frameCountY = 1;
			creatures[(int)creatureIndex].maxLife = 100;
			creatures[(int)creatureIndex].life = 100;
			creatures[(int)creatureIndex].friction = 2;
			creatures[(int)creatureIndex].thrust = 3;
			creatures[(int)creatureIndex].maxSpeed = 5;

			creatures[(int)creatureIndex].damage = 1;
			creatures[(int)creatureIndex].damage = 5;
			creatures[(int)creatureIndex].aimAngle = 2;

		} else if (initialKind == TYPE_PLAYER) {
			creatures[(int)creatureIndex].frameCountX = 2;
			creatures[(int)creatureIndex].frameCountY = 2;
			creatures[(int)creatureIndex].maxLife = 100;
			creatures[(int)creatureIndex].life = 100;
			creatures[(int)creatureIndex].friction = 2;
			creatures[(int)creatureIndex].thrust = 3;
			creatures[(int)creatureIndex].maxSpeed = 4;

			creatures[(int)creatureIndex].damage = 1;
			creatures[(int)creatureIndex].damage = 10;
			creatures[(int)creatureIndex].aimAngle = 2;
			creatures[(int)creatureIndex].width = 15;
			creatures[(int)creatureIndex].height = 15;
			// rank feeds the AI rolls in updateCreatureAI; TYPE_PLAYER soldiers get 4 to 11.
			creatures[(int)creatureIndex].rank = (byte) (4 + (nextRandom() % 8));

		} else if (initialKind == TYPE_ENEMY) {
			creatures[(int)creatureIndex].frameCountX = 2;
			creatures[(int)creatureIndex].frameCountY = 2;
			creatures[(int)creatureIndex].maxLife = 100;
			creatures[(int)creatureIndex].life = 100;
			creatures[(int)creatureIndex].friction = 1;
			creatures[(int)creatureIndex].thrust = 2;
			creatures[(int)creatureIndex].maxSpeed = 3;

			creatures[(int)creatureIndex].damage = 1;
			// Enemy soldiers get 2 + levelIndex + 0 to 2, so 4 to 6 on levelIndex 2;
			// hitTestCreatures raises rank by 1 or 2 per hit taken.
			creatures[(int)creatureIndex].rank = (byte) (2 + levelIndex + (nextRandom() % 3));
			creatures[(int)creatureIndex].damage = 5;
			creatures[(int)creatureIndex].aimAngle = 2;
			creatures[(int)creatureIndex].width = 15;
			creatures[(int)creatureIndex].height = 15;
			// Starting counter of 0 to levelIndex; on levelIndex 0 it is 0.
			creatures[(int)creatureIndex].fireCooldown = (byte) (nextRandom() % (1 + levelIndex));
		}

		// A new unit starts unoccupied with no gravity; range 8 later lengthens the life of its
		// shots.
		creatures[(int)creatureIndex].occupied = 0;
		creatures[(int)creatureIndex].facing = (byte) (nextRandom() % 15);
		creatures[(int)creatureIndex].gravity = 0;
		creatures[(int)creatureIndex].range = 8;
		loopIndex = 0;
		return creatureIndex;
	}

	/**
	 * With delay 0 the camera moves halfway toward the position that centres the controlled unit,
	 * so from 0 toward 100 it goes 50, 75, 87; any other value snaps there at once. The result is
	 * clamped to the map, lower bound checked last, so a map narrower than the view pins the
	 * camera at 0.
	 */
	final void updateCamera(int delay) {
		if (delay == 0) {
			cameraX = (cameraX + creatures[(int)playerIndexCopy].x - viewWidth / 2) / 2;
			cameraY = (cameraY + creatures[(int)playerIndexCopy].y - viewHeight / 2) / 2;
		} else {
			cameraX = creatures[(int)playerIndexCopy].x - viewWidth / 2;
			cameraY = creatures[(int)playerIndexCopy].y - viewHeight / 2;
		}

		// The upper bound keeps the map's right edge at the view's right edge: a 120-tile map and
		// a 176-pixel view give 1920 − 176 = 1744.
		if (cameraX > (int)mapWidth * TILE_SIZE - viewWidth) {
			cameraX = (int)mapWidth * TILE_SIZE - viewWidth;
		}

		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY > (int)mapHeight * TILE_SIZE - viewHeight) {
			cameraY = (int)mapHeight * TILE_SIZE - viewHeight;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}
	}

	/**
	 * Draws one layer of visible tiles: layer 0 is every tile except 17 to 19 and any other layer
	 * is only 17 to 19, so units drawn between the two passes appear under those tiles. The range
	 * starts at the camera's tile and spans the view in tiles plus one, plus another when the view
	 * is not a multiple of 16, clipped to the map; with cameraX 40 and a 176-pixel view, tiles 2
	 * to 13 are drawn starting 8 pixels left of the screen edge.
	 */
	final void drawMap(Graphics graphics, int layer) {
		int mapX = 0;
		int mapY = 0;
		int cameraTileX = cameraX >> TILE_SHIFT;
		int cameraTileY = cameraY >> TILE_SHIFT;
		int maxTileX = cameraTileX + (viewWidth >> TILE_SHIFT) + 1;
		int maxTileY = cameraTileY + (viewHeight >> TILE_SHIFT) + 1;

		if (viewWidth % TILE_SIZE != 0) {
			maxTileX++;
		}

		if (viewHeight % TILE_SIZE != 0) {
			maxTileY++;
		}

		int offsetX = cameraX - cameraTileX * TILE_SIZE;
		int offsetY = cameraY - cameraTileY * TILE_SIZE;

		if (maxTileX > (int)mapWidth) {
			maxTileX = (int)mapWidth;
		}

		if (maxTileY > (int)mapHeight) {
			maxTileY = (int)mapHeight;
		}

		graphics.setColor(0);
		graphics.fillRect(maxTileX << TILE_SHIFT, 0, viewWidth - (maxTileX << TILE_SHIFT), viewHeight);
		graphics.fillRect(0, maxTileY << TILE_SHIFT, viewWidth, viewHeight - (maxTileY << TILE_SHIFT));

		mapY = cameraTileY;
		try {
			while (mapY < maxTileY) {

				mapX = cameraTileX;
				while (mapX < maxTileX) {
					byte tileValue = tiles[mapX][mapY];

					if (layer == 0) {
						// tiles 17 to 19 belong to the overlay layer
						if (tileValue != 17 && tileValue != 18 && tileValue != 19) {
							// Tiles above 70, such as the exit 74 and the pickup 104, are drawn
							// over the image of their left neighbour, so they need a tile to their
							// left.
							if (tileValue > 70) {
								drawImage(graphics, tileImages[(int) tiles[mapX - 1][mapY]],
										(mapX - cameraTileX) * TILE_SIZE - offsetX,
										(mapY - cameraTileY) * TILE_SIZE - offsetY, Graphics.TOP | Graphics.LEFT);

								drawImage(graphics, tileImages[(int) tileValue],
										(mapX - cameraTileX) * TILE_SIZE - offsetX,
										(mapY - cameraTileY) * TILE_SIZE - offsetY, Graphics.TOP | Graphics.LEFT);
							} else {
								drawImage(graphics, tileImages[(int) tileValue],
										(mapX - cameraTileX) * TILE_SIZE - offsetX,
										(mapY - cameraTileY) * TILE_SIZE - offsetY, Graphics.TOP | Graphics.LEFT);
							}
						}
					} else {
						if (tileValue > 16 && tileValue < 20) {

							drawImage(graphics, tileImages[(int) tileValue],
									(mapX - cameraTileX) * TILE_SIZE - offsetX,
									(mapY - cameraTileY) * TILE_SIZE - offsetY, Graphics.TOP | Graphics.LEFT);
						}
					}

					mapX++;
				}
				mapY++;
			}
		} catch (Exception ex) {
			// An exception here, such as a null image or an index outside the map, stops the rest
			// of this layer for the frame and is only printed.
			System.out.println("error in drawmap " + ex);
		}
	}

	/**
	 * Boards or leaves a vehicle for the unit in slot n. A soldier boards the first live,
	 * unoccupied vehicle within 32 pixels on both axes: its own slot is freed and the vehicle
	 * takes its life into crewLife, its counter and its team. A vehicle instead becomes unoccupied
	 * and spawns crew 8 pixels right and down with the stored life and counter; the player keeps
	 * control of whichever unit results.
	 */
	private void convertCreature(int n) {
		byte creatureIndex;

		if (creatures[n].initialKind == TYPE_PLAYER || creatures[n].initialKind == TYPE_ENEMY) {
			// a soldier on foot boards a nearby free vehicle
			for (creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
				if (creatures[(int)creatureIndex].life > 0 &&
						Math.abs(creatures[n].x - creatures[(int)creatureIndex].x) < 32 &&
						Math.abs(creatures[n].y - creatures[(int)creatureIndex].y) < 32 &&
						creatures[(int)creatureIndex].occupied == 0 && creatures[(int)creatureIndex].initialKind != TYPE_PLAYER && creatures[(int)creatureIndex].initialKind != TYPE_ENEMY) {

					// The soldier's life is stored in the vehicle's crewLife field so it can be
					// restored when the soldier leaves.
					creatures[(int)creatureIndex].crewLife = (byte) creatures[n].life;
					creatures[n].life = 0;

					if (n == playerIndex) {
						playerIndexCopy = creatureIndex;
						playerIndex = creatureIndex;
					}

					creatures[(int)creatureIndex].occupied = 1;
					creatures[(int)creatureIndex].fireCooldown = creatures[n].fireCooldown;
					creatures[(int)creatureIndex].kind = creatures[n].kind;
					// Setting the index to MAX_CREATURES ends the search after the first vehicle
					// found.
					creatureIndex = MAX_CREATURES;
				}
			}
		} else if (creatures[n].initialKind == TEAM_ALLY || creatures[n].initialKind == 0) {
			// the crew leaves the vehicle
			int oldX = creatures[n].x;
			int oldY = creatures[n].y;
			// The counter is copied before it is zeroed below, so the crew takes it with them.
			byte restCycle = creatures[n].fireCooldown;
			byte crewLife = creatures[n].crewLife;
			creatures[n].occupied = 0;
			creatures[n].fireCooldown = 0;

			byte spawnedRole;
			if (n == playerIndex) {
				spawnedRole = spawnCreature(TYPE_PLAYER, 0);

				playerIndexCopy = spawnedRole;
				playerIndex = spawnedRole;
			} else if (creatures[n].kind == 0) {
				spawnedRole = spawnCreature(TYPE_PLAYER, 0);

			} else {
				if (nextRandom() % 2 == 0) {
					spawnedRole = spawnCreature(TYPE_ENEMY, 0);

					creatures[(int)spawnedRole].x = oldX + 8;
					creatures[(int)spawnedRole].y = oldY + 8;
					creatures[(int)spawnedRole].fireCooldown = restCycle;
				}

				spawnedRole = spawnCreature(TYPE_ENEMY, 0);
			}

			creatures[(int)spawnedRole].x = oldX + 8;
			creatures[(int)spawnedRole].y = oldY + 8;
			creatures[(int)spawnedRole].fireCooldown = restCycle;

			// A crewLife of 0 leaves the new soldier's slot free, as life 0 marks a free slot.
			creatures[(int)spawnedRole].life = crewLife;
		}
	}

	/**
	 * Moves control to a live team 0 unit within half a view of the current one, either a soldier
	 * or an occupied vehicle, and returns 1, or returns 0 when none qualifies. The first pass
	 * scans slots after the current player and the second from slot 0, so repeated takeovers cycle
	 * through candidates in slot order. The second pass also reaches the current unit, which
	 * passes the distance test while alive, so control can stay where it is.
	 */
	private int findNearbyFriend() {
		byte creatureIndex = (byte) (playerIndex + 1);

		while (creatureIndex < MAX_CREATURES) {
			if (creatures[(int)creatureIndex].life > 0 && creatures[(int)creatureIndex].kind == 0 &&
					Math.abs(creatures[(int) playerIndex].x - (creatures[(int)creatureIndex].x - creatures[(int)creatureIndex].width / 2)) < viewWidth / 2 &&
					Math.abs(creatures[(int) playerIndex].y - (creatures[(int)creatureIndex].y - creatures[(int)creatureIndex].height / 2)) < viewHeight / 2) {
				System.out.println("found friend");

				if (creatures[(int)creatureIndex].initialKind >= TYPE_PLAYER) {
					playerIndexCopy = creatureIndex;
					playerIndex = creatureIndex;

					return 1;
				}

				if (creatures[(int)creatureIndex].occupied > 0) {
					playerIndexCopy = creatureIndex;
					playerIndex = creatureIndex;

					return 1;
				}
			}

			creatureIndex++;
		}

		for (creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			if (creatures[(int)creatureIndex].life > 0 && creatures[(int)creatureIndex].kind == 0 &&
					Math.abs(creatures[playerIndex].x - (creatures[(int)creatureIndex].x - creatures[(int)creatureIndex].width / 2)) < viewWidth / 2 &&
					Math.abs(creatures[playerIndex].y - (creatures[(int)creatureIndex].y - creatures[(int)creatureIndex].height / 2)) < viewHeight / 2) {

				if (creatures[(int)creatureIndex].initialKind >= TYPE_PLAYER) {
					playerIndexCopy = creatureIndex;
					playerIndex = creatureIndex;

					return 1;
				}

				if (creatures[(int)creatureIndex].occupied > 0) {
					playerIndexCopy = creatureIndex;
					playerIndex = creatureIndex;

					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Forwards to Graphics.drawImage with the given anchor flags.
	 */
	private static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Advances one unit or projectile by one tick. While bodyAngle is non-zero it steps the
	 * animation timer and adds thrust × bodyAngle along direction facing / aimAngle, where 0 is
	 * up, 2 right, 4 down and 6 left with diagonals between; the allow flags let collision retries
	 * block an axis. It then clamps each axis, applies friction on even frames, adds gravity,
	 * moves by the velocity and advances the hop.
	 */
	private void stepPhysics(TankData data, byte allowMoveX, byte allowMoveY) {
		// The timer wraps at frameCountX × frameCountY, so a soldier with 2 × 2 cycles 0 to 3 and
		// draws timer / 2, frame 0 or 1.
		if (data.bodyAngle != 0) {
			data.timer++;

			if (data.timer >= data.frameCountX * data.frameCountY) {
				data.timer = 0;
			}

			// A vehicle with facing 5 and aimAngle 2 takes case 2: with thrust 3 and bodyAngle 1,
			// velocityX goes from 0 to 3, friction 2 on an even frame leaves 1, and x moves 1
			// pixel.
			switch (data.facing / data.aimAngle) {
				case 0:
					if (allowMoveY == 1) {
						data.velocityY = (byte)(data.velocityY - (data.thrust * data.bodyAngle));
					}
					break;
				case 1:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX + (data.thrust * data.bodyAngle));
					}
					if (allowMoveY == 1) {
						data.velocityY = (byte)(data.velocityY - (data.thrust * data.bodyAngle));
					}
					break;
				case 2:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX + (data.thrust * data.bodyAngle));
					}
					break;
				case 3:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX + (data.thrust * data.bodyAngle));
					}
					if (allowMoveY == 1) {
						data.velocityY = (byte) (data.velocityY + (data.thrust * data.bodyAngle));
					}
					break;
				case 4:
					if (allowMoveY == 1) {
						data.velocityY = (byte) (data.velocityY + (data.thrust * data.bodyAngle));
					}
					break;
				case 5:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX - (data.thrust * data.bodyAngle));
					}
					if (allowMoveY == 1) {
						data.velocityY = (byte) (data.velocityY + (data.thrust * data.bodyAngle));
					}
					break;
				case 6:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX - (data.thrust * data.bodyAngle));
					}
					break;
				case 7:
					if (allowMoveX == 1) {
						data.velocityX = (byte) (data.velocityX - (data.thrust * data.bodyAngle));
					}
					if (allowMoveY == 1) {
						data.velocityY = (byte)(data.velocityY - (data.thrust * data.bodyAngle));
					}
					break;
				default:
					break;
			}

			// Both axes are clamped separately to maxSpeed, so a diagonal can reach that speed
			// on x and on y at once.
			byte maxSpeed = data.maxSpeed;

			if (data.velocityX > maxSpeed) {
				data.velocityX = maxSpeed;
			}

			if (data.velocityY > maxSpeed) {
				data.velocityY = maxSpeed;
			}

			if (data.velocityX < -maxSpeed) {
				data.velocityX = (byte)-maxSpeed;
			}

			if (data.velocityY < -maxSpeed) {
				data.velocityY = (byte)-maxSpeed;
			}
		}

		// Friction runs every other frame and pulls each axis toward 0 by friction without
		// crossing zero. For example, velocity 5 with friction 2 goes 3, 1, 0.
		if (frameCounter % 2 == 0) {
			// friction every other frame
			if (data.velocityX > 0) {
				data.velocityX = (byte) (data.velocityX - data.friction);

				if (data.velocityX < 0) {
					data.velocityX = 0;
				}
			}

			if (data.velocityX < 0) {
				data.velocityX = (byte) (data.velocityX + data.friction);

				if (data.velocityX > 0) {
					data.velocityX = 0;
				}
			}

			if (data.velocityY > 0) {
				data.velocityY = (byte) (data.velocityY - data.friction);

				if (data.velocityY < 0) {
					data.velocityY = 0;
				}
			}

			if (data.velocityY < 0) {
				data.velocityY = (byte) (data.velocityY + data.friction);

				if (data.velocityY > 0) {
					data.velocityY = 0;
				}
			}
		}

		// Gravity is added after the clamp, so vertical speed can pass maxSpeed by the gravity for
		// that tick: smoke with velocityY −1, thrust 1, maxSpeed 2 and gravity −1 moves −3 on
		// every tick.
		data.velocityY += data.gravity;
		// hopSpeed is the hop velocity and hopHeight the height above the ground, stopped at 0.
		// Starting with hopSpeed 3, hopHeight goes 2, 3, 3, 2, 0, and hopSpeed is set back to 0.
		data.hopSpeed--;

		// Position moves by the velocity left after friction and gravity, one pixel per unit.
		data.x += data.velocityX;
		data.y += data.velocityY;
		data.hopHeight += data.hopSpeed;

		if (data.hopHeight < 0) {
			data.hopSpeed = 0;
			data.hopHeight = 0;
		}
	}

	/**
	 * Random steering and firing for a unit not under player control, run only for soldiers and
	 * occupied vehicles, so empty vehicles stay idle. Every decision is a fresh nextRandom roll
	 * each call. Deciding to fire only sets restTimer; the shot leaves on the next update, when
	 * updatePlayerInput decrements restTimer to the rest time minus one.
	 */
	private void updateCreatureAI(byte creatureIndex) {
		int targetX = 0,
				targetY = 0;

		if (creatures[(int)creatureIndex].initialKind == TYPE_ENEMY || creatures[(int)creatureIndex].initialKind == TYPE_PLAYER || creatures[(int)creatureIndex].occupied != 0) {

			// Chance rank in 40 per frame, such as 5 in 40 for rank 5, to steer toward a point
			// beside the player.
			if (nextRandom() % 40 < creatures[(int)creatureIndex].rank) {
				// head for a point beside the player
				creatures[(int)creatureIndex].facing = 0;
				targetX = creatures[(int)playerIndexCopy].x;
				targetY = creatures[(int)playerIndexCopy].y;

				// The target lies the player's height plus 4 above or below it, on the unit's own
				// side, and its width plus 4 to the right when the player's facing is below 8,
				// else to the left.
				if (creatures[(int)playerIndexCopy].y > creatures[(int)creatureIndex].y) {
					targetY += creatures[(int)playerIndexCopy].height + 4;
				} else {
					targetY -= creatures[(int)playerIndexCopy].height + 4;
				}

				if (creatures[(int)playerIndexCopy].facing < 8) {
					targetX += creatures[(int)playerIndexCopy].width + 4;
				} else {
					targetX -= creatures[(int)playerIndexCopy].width + 4;
				}

				// The diagonal tests use the 0 to 7 scale and leave 0 when one axis already
				// matches; the straight tests then pick the axis that differs.
				if (creatures[(int)creatureIndex].x < targetX && creatures[(int)creatureIndex].y < targetY) {
					creatures[(int)creatureIndex].facing = 3;
				}

				if (creatures[(int)creatureIndex].x > targetX && creatures[(int)creatureIndex].y < targetY) {
					creatures[(int)creatureIndex].facing = 5;
				}

				if (creatures[(int)creatureIndex].x < targetX && creatures[(int)creatureIndex].y > targetY) {
					creatures[(int)creatureIndex].facing = 1;
				}

				if (creatures[(int)creatureIndex].x > targetX && creatures[(int)creatureIndex].y > targetY) {
					creatures[(int)creatureIndex].facing = 7;
				}

				if (creatures[(int)creatureIndex].facing == 0) {
					if (creatures[(int)creatureIndex].x < targetX) {
						creatures[(int)creatureIndex].facing = 2;
					}

					if (creatures[(int)creatureIndex].x > targetX) {
						creatures[(int)creatureIndex].facing = 6;
					}

					if (creatures[(int)creatureIndex].y < targetY) {
						creatures[(int)creatureIndex].facing = 4;
					}

					if (creatures[(int)creatureIndex].y > targetY) {
						creatures[(int)creatureIndex].facing = 0;
					}
				}

				// Doubling converts the 0 to 7 direction to the 16-step facing, so direction 3
				// becomes facing 6.
				creatures[(int)creatureIndex].facing <<= 1;

				if (creatures[(int)creatureIndex].facing > 15) {
					creatures[(int)creatureIndex].facing = 15;
				}

				if (creatures[(int)creatureIndex].facing < 0) {
					creatures[(int)creatureIndex].facing = 0;
				}

				// The drive stays on until a later roll turns it off.
				creatures[(int)creatureIndex].bodyAngle = 1;
			}

			// Soldiers pick a random direction 1 time in 10; when that roll fails, and for
			// vehicles, a 1 in 60 roll can do the same.
			if (nextRandom() % 10 == 1 && creatures[(int)creatureIndex].initialKind >= TYPE_PLAYER) {
				creatures[(int)creatureIndex].facing = (byte) ((nextRandom() % 8) << 1);

				creatures[(int)creatureIndex].bodyAngle = 1;

			} else if (nextRandom() % 60 == 1) {
				creatures[(int)creatureIndex].facing = (byte) ((nextRandom() % 8) << 1);

				creatures[(int)creatureIndex].bodyAngle = 1;
			}

			// TYPE_PLAYER soldiers tend to halt while the controlled unit is idle and no team 1
			// unit was drawn last frame.
			if (creatures[(int)creatureIndex].initialKind == TYPE_PLAYER && creatures[playerIndex].bodyAngle == 0 && nearbyAllyCount == 0 && nextRandom() % 5 == 1) {
				creatures[(int)creatureIndex].bodyAngle = 0;
			}

			// Any unit may stop 1 time in 40.
			if (nextRandom() % 40 == 1) {
				creatures[(int)creatureIndex].bodyAngle = 0;
			}

			// Enemy soldiers try to board 1 time in 10; convertCreature does nothing unless a free
			// vehicle is within 32 pixels.
			if (creatures[(int)creatureIndex].initialKind == TYPE_ENEMY && nextRandom() % 10 == 1) {
				convertCreature(creatureIndex);
			}

			// Firing needs rank in 80, a rest time at 0 and some kind != 0 unit drawn last frame;
			// an occupied vehicle keeps its vehicle initialKind and so gets the vehicle rest time.
			if (nextRandom() % 80 < creatures[(int)creatureIndex].rank && creatures[(int)creatureIndex].restTimer == 0 && nearbyAllyCount > 0) {

				if (creatures[(int)creatureIndex].initialKind == TYPE_ENEMY) {
					creatures[(int)creatureIndex].restTimer = ENEMY_REST_TIME;
				}

				if (creatures[(int)creatureIndex].initialKind == TYPE_PLAYER) {
					creatures[(int)creatureIndex].restTimer = PLAYER_REST_TIME;
				}

				if (creatures[(int)creatureIndex].initialKind == TEAM_ALLY) {
					creatures[(int)creatureIndex].restTimer = ALLY_REST_TIME;
				}

				if (creatures[(int)creatureIndex].initialKind == 0) {
					creatures[(int)creatureIndex].restTimer = DEFAULT_REST_TIME;
				}
			}
		}
	}

	/**
	 * Claims a projectile slot through spawnProjectileAt with direction 0 (up), then overwrites
	 * motion, life and animation from the arguments; it returns the slot, or MAX_PROJECTILES with
	 * nothing spawned when the pool is full. The slot keeps bodyAngle 1, so thrust pushes the
	 * effect upward every tick: a type 4 piece with thrust 1 and gravity 2 gains +1 vertical speed
	 * per tick, so velocityY −5 becomes −4, −3 and so on, rising then falling.
	 */
	private int spawnProjectile(int kind, int x, int y, int velocityX, int velocityY, int gravity, int maxLife, int thrust, int maxSpeed, int frameCountX, int frameCountY) {
		int creatureIndex;

		if ((creatureIndex = spawnProjectileAt(x, y, 0, (byte) kind, (byte) thrust)) < MAX_PROJECTILES) {
			projectiles[(int)creatureIndex].initialKind = (byte) kind;

			projectiles[(int)creatureIndex].velocityX = (byte) velocityX;
			projectiles[(int)creatureIndex].velocityY = (byte) velocityY;
			projectiles[(int)creatureIndex].gravity = (byte) gravity;

			projectiles[(int)creatureIndex].life = (byte) maxLife;
			projectiles[(int)creatureIndex].thrust = (byte) thrust;
			projectiles[(int)creatureIndex].maxSpeed = (byte) maxSpeed;
			projectiles[(int)creatureIndex].frameCountX = (byte) frameCountX;
			projectiles[(int)creatureIndex].frameCountY = (byte) frameCountY;
		}

		return creatureIndex;
	}

	/**
	 * Besides reading input, this runs the per-frame update of every creature near the player. It
	 * sets the controlled unit's drive and facing and handles pending boarding or takeover, then
	 * for each live creature within half a view plus 32 pixels of the player it heals, counts down
	 * timers, releases shots, moves with collision, checks contact damage and pickups, runs the AI
	 * and spawns dust and smoke. Creatures farther away do not move, think or fire that frame.
	 */
	final void updatePlayerInput() {
		byte creatureIndex;

		// Drive is off unless a key turns it on this frame, so releasing every key stops thrust
		// and friction slows the unit.
		creatures[(int)playerIndex].bodyAngle = 0;

		if (pendingBoarding) {
			convertCreature(playerIndex);
			pendingBoarding = false;
		}

		if (pendingTakeOver) {
			findNearbyFriend();
			pendingTakeOver = false;
		}

		// Soldiers take an absolute facing from the key and move; vehicles turn one of 16 steps
		// per frame with right and left, drive forward with up and reverse with down.
		if (inputUpDown | inputNum2Down | keyPressedUp | keyPressedNum2) {
			if (creatures[(int)playerIndex].initialKind == TYPE_PLAYER || creatures[(int)playerIndex].initialKind == TYPE_ENEMY) {
				creatures[(int)playerIndex].facing = 0;
			}

			creatures[(int)playerIndex].bodyAngle = 1;
		}

		if (inputRightDown | inputNum6Down | keyPressedRight | keyPressedNum6) {
			if (creatures[(int)playerIndex].initialKind != TYPE_PLAYER && creatures[(int)playerIndex].initialKind != TYPE_ENEMY) {
				// Vehicle facing wraps, so 15 + 1 becomes 0 and 0 − 1 becomes 15.
				creatures[(int)playerIndex].facing++;

				if (creatures[(int)playerIndex].facing > 15) {
					creatures[(int)playerIndex].facing = 0;
				}
			} else {
				// Soldier facings: up 0, right 4, down 8, left 12.
				creatures[(int)playerIndex].facing = 4;

				creatures[(int)playerIndex].bodyAngle = 1;
			}
		}

		if (inputDownDown | inputNum8Down | keyPressedDown | keyPressedNum8) {
			if (creatures[(int)playerIndex].initialKind != TYPE_PLAYER && creatures[(int)playerIndex].initialKind != TYPE_ENEMY) {
				// bodyAngle −1 makes stepPhysics thrust against the facing.
				creatures[(int)playerIndex].bodyAngle = -1;
			} else {
				creatures[(int)playerIndex].facing = 8;

				creatures[(int)playerIndex].bodyAngle = 1;
			}
		}

		if (inputLeftDown | inputNum4Down | keyPressedLeft | keyPressedNum4) {
			if (creatures[(int)playerIndex].initialKind != TYPE_PLAYER && creatures[(int)playerIndex].initialKind != TYPE_ENEMY) {
				creatures[(int)playerIndex].facing--;

				if (creatures[(int)playerIndex].facing < 0) {
					creatures[(int)playerIndex].facing = 15;
				}
			} else {
				creatures[(int)playerIndex].facing = 12;

				creatures[(int)playerIndex].bodyAngle = 1;
			}
		}

		// The diagonal checks run after the straight ones, so up plus right ends as facing 2
		// rather than 4; star acts as a down key in these pairs.
		if (creatures[(int)playerIndex].initialKind == TYPE_PLAYER || creatures[(int)playerIndex].initialKind == TYPE_ENEMY) {
			// diagonal directions on foot
			if (inputNum3Down | (inputNum2Down & inputNum6Down) | (inputUpDown & inputRightDown) |
					keyPressedNum3 | (keyPressedNum2 & keyPressedNum6) | (keyPressedUp & keyPressedRight)) {
				creatures[(int)playerIndex].facing = 2;

				creatures[(int)playerIndex].bodyAngle = 1;
			}

			if (inputNum9Down | ((inputNum8Down | inputStarDown) & inputNum6Down) | (inputDownDown & inputRightDown) |
					keyPressedNum9 | ((keyPressedNum8 | keyPressedStar) & keyPressedNum6) | (keyPressedDown & keyPressedRight)) {
				creatures[(int)playerIndex].facing = 6;

				creatures[(int)playerIndex].bodyAngle = 1;
			}

			if (inputNum7Down | ((inputNum8Down | inputStarDown) & inputNum4Down) | (inputDownDown & inputLeftDown) |
					keyPressedNum7 | ((keyPressedNum8 | keyPressedStar) & keyPressedNum4) | (keyPressedDown & keyPressedLeft)) {
				creatures[(int)playerIndex].facing = 10;

				creatures[(int)playerIndex].bodyAngle = 1;
			}

			if (inputNum1Down | (inputNum2Down & inputNum4Down) | (inputUpDown & inputLeftDown) |
					keyPressedNum1 | (keyPressedNum2 & keyPressedNum4) | (keyPressedUp & keyPressedLeft)) {
				creatures[(int)playerIndex].facing = 14;

				creatures[(int)playerIndex].bodyAngle = 1;
			}
		}

		// Fire starts the rest time only when it is 0; the shot then leaves later in this same
		// call, when the loop below lowers restTimer to the rest time minus one.
		if ((inputNum5Down | keyPressedNum5 | actionPressed) && creatures[(int)playerIndex].restTimer == 0) {
			if (creatures[(int)playerIndex].initialKind == TYPE_PLAYER) {
				creatures[(int)playerIndex].restTimer = PLAYER_REST_TIME;
			}

			if (creatures[(int)playerIndex].initialKind == TEAM_ALLY) {
				creatures[(int)playerIndex].restTimer = ALLY_REST_TIME;
			}

			if (creatures[(int)playerIndex].initialKind == 0) {
				creatures[(int)playerIndex].restTimer = DEFAULT_REST_TIME;
			}
		}

		// One-shot presses end here, after every check above has seen them.
		keyPressedNum5 = false;
		keyPressedNum9 = false;
		keyPressedNum8 = false;
		keyPressedNum7 = false;
		keyPressedNum6 = false;
		keyPressedStar = false;
		keyPressedNum4 = false;
		keyPressedNum3 = false;
		keyPressedNum2 = false;
		keyPressedNum1 = false;
		keyPressedRight = false;
		keyPressedLeft = false;
		keyPressedDown = false;
		keyPressedUp = false;

		// The range test uses each creature's position before this frame's move.
		for (creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {

			if (creatures[(int)creatureIndex].x > creatures[playerIndex].x - viewWidth / 2 - (TILE_SIZE << 1) &&
					creatures[(int)creatureIndex].x < creatures[playerIndex].x + viewWidth / 2 + (TILE_SIZE << 1) &&
					creatures[(int)creatureIndex].y > creatures[playerIndex].y - viewHeight / 2 - (TILE_SIZE << 1) &&
					creatures[(int)creatureIndex].y < creatures[playerIndex].y + viewHeight / 2 + (TILE_SIZE << 1) &&
					creatures[(int)creatureIndex].life > 0) {

				// Soldiers with a counter above 5 regain 2 life with chance counter in 50 while
				// below maxLife, such as 7 in 50 at counter 7.
				if (creatures[(int)creatureIndex].fireCooldown > 5 && creatures[(int)creatureIndex].initialKind > TEAM_ALLY && nextRandom() % 50 <
						creatures[(int)creatureIndex].fireCooldown && creatures[(int)creatureIndex].life < creatures[(int)creatureIndex].maxLife) {
					creatures[(int)creatureIndex].life += (byte) 2;
				}

				// reloadTime only counts down here.
				if (creatures[(int)creatureIndex].reloadTime > 0) {
					creatures[(int)creatureIndex].reloadTime--;
				}

				// With PLAYER_REST_TIME 8, fire sets restTimer to 8, this decrement makes it 7 and
				// the shot leaves at once; the next shot can follow 8 frames later.
				if (creatures[(int)creatureIndex].restTimer > 0) {
					creatures[(int)creatureIndex].restTimer--;

					// the shot leaves on the first tick of the rest time
					if (creatures[(int)creatureIndex].initialKind == TYPE_PLAYER && creatures[(int)creatureIndex].restTimer
							== PLAYER_REST_TIME - 1 ||
							creatures[(int)creatureIndex].initialKind == TEAM_ALLY && creatures[(int)creatureIndex].restTimer
							== ALLY_REST_TIME - 1 ||
							creatures[(int)creatureIndex].initialKind == 0 && creatures[(int)creatureIndex].restTimer
							== DEFAULT_REST_TIME - 1 ||
							creatures[(int)creatureIndex].initialKind == TYPE_ENEMY && creatures[(int)creatureIndex].restTimer
							== ENEMY_REST_TIME - 1) {

						// Counts each shot the controlled unit fires; the exit bonus divides by
						// hitCount / 4 + 1.
						if (creatureIndex == playerIndex) {
							hitCount++;
						}

						// Holds the spawned shot's slot; MAX_PROJECTILES means no shot was made,
						// including when the pool is full.
						int creatureThreats = MAX_PROJECTILES;

						// Team 0 shots get types 10 to 13 and team 1 shots 20 to 23, spawned at a
						// muzzle offset chosen by the shooter's 0 to 7 direction with up to 1
						// pixel of jitter; the shot flies in direction facing / 2 on that same
						// scale.
						if (creatures[creatureIndex].kind == 0) {
							if (creatures[creatureIndex].initialKind == TYPE_PLAYER) {
								// A TYPE_PLAYER soldier's shot leaves 6 or 7 pixels above its
								// position in every direction.
								creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
										creatures[creatureIndex].y - 6 - nextRandom() % 2,
										creatures[creatureIndex].facing / 2,
										(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
										(byte) 7);
							} else if (creatures[creatureIndex].initialKind == 0) {
								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 0) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y - 22 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 1) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 14 + nextRandom() % 2,
											creatures[creatureIndex].y - 18 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 2) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 15 + nextRandom() % 2,
											creatures[creatureIndex].y - 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 3) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 14 + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 4) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 5) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 20 + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 6) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 7) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}
							} else {
								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 0) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y - 22 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 1) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 2) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 3 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 3) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 12 + nextRandom() % 2,
											creatures[creatureIndex].y + 8 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 4) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y + 16 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 5) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y + 10 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 6) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 2 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 7) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}
							}
						} else {
							if (creatures[creatureIndex].initialKind == TYPE_ENEMY) {
								creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 4,
										creatures[creatureIndex].y - 1 - nextRandom() % 2,
										creatures[creatureIndex].facing / 2,
										(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
										(byte) 7);
							}

							if (creatures[creatureIndex].initialKind == 0) {
								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 0) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y - 22 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 1) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 14 + nextRandom() % 2,
											creatures[creatureIndex].y - 18 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 2) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 15 + nextRandom() % 2,
											creatures[creatureIndex].y - 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 3) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 14 + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 4) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 5) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 20 + nextRandom() % 2,
											creatures[creatureIndex].y + 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 6) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 7) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}
							} else {
								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 0) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y - 22 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 1) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 2) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 3 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 3) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + 12 + nextRandom() % 2,
											creatures[creatureIndex].y + 8 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 4) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x + nextRandom() % 2,
											creatures[creatureIndex].y + 16 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 5) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y + 10 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 6) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 16 + nextRandom() % 2,
											creatures[creatureIndex].y - 2 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}

								if (creatures[creatureIndex].facing / creatures[creatureIndex].aimAngle == 7) {
									creatureThreats = spawnProjectileAt(creatures[creatureIndex].x - 12 + nextRandom() % 2,
											creatures[creatureIndex].y - 13 + nextRandom() % 2,
											creatures[creatureIndex].facing / 2,
											(byte) (PROJECTILE_TYPE_ENEMY_BASE + creatures[creatureIndex].initialKind),
											(byte) 7);
								}
							}
						}

						// Per-type stats replace the defaults from spawnProjectileAt, and the
						// shot's fireCooldown is set to the shooter's slot, which damageCreature
						// uses to credit kills and drawProjectileTrails to pick the colour.
						if (creatureThreats < MAX_PROJECTILES) {
							projectiles[creatureThreats].kind = creatures[(int)creatureIndex].kind;

							projectiles[creatureThreats].fireCooldown = creatureIndex;

							if (creatures[(int)creatureIndex].initialKind == TYPE_PLAYER || creatures[(int)creatureIndex].initialKind == TYPE_ENEMY) {

								// Soldier shots grow with the shooter's counter, halved for the
								// player: a player soldier with damage 10 and counter 4 uses level
								// 2, dealing 10 + 2 × 5 = 20 over a life of 8 + 8 + 4 = 20 ticks.
								int level = creatures[(int)creatureIndex].fireCooldown;

								if (creatureIndex == playerIndex) {
									level = creatures[(int)creatureIndex].fireCooldown / 2;
								}

								projectiles[creatureThreats].thrust = 2;
								projectiles[creatureThreats].maxSpeed = 6;
								projectiles[creatureThreats].friction = 0;
								projectiles[creatureThreats].damage = creatures[(int)creatureIndex].damage + level * 5;
								projectiles[creatureThreats].life = 8 + creatures[(int)creatureIndex].range + (level << 1);
								projectiles[creatureThreats].hopHeight = 6;
								projectiles[creatureThreats].gravity = 1;
								projectiles[creatureThreats].width = 6;
								projectiles[creatureThreats].height = 6;
							}

							// TEAM_ALLY vehicle shots are fast and short-lived: life 5 + range =
							// 13 ticks at up to 12 pixels per tick on each axis.
							if (creatures[(int)creatureIndex].initialKind == TEAM_ALLY) {
								projectiles[creatureThreats].thrust = 4;
								projectiles[creatureThreats].maxSpeed = 12;
								projectiles[creatureThreats].friction = 0;
								projectiles[creatureThreats].damage = creatures[(int)creatureIndex].damage + creatures[(int)creatureIndex].fireCooldown * 5;
								projectiles[creatureThreats].life = 5 + creatures[(int)creatureIndex].range;
								projectiles[creatureThreats].width = 4;
								projectiles[creatureThreats].height = 4;
							}

							// initialKind 0 vehicle shots are slow but add 40 damage, so one from
							// a fresh vehicle deals 40 + 30 = 70 before the target's scaling.
							if (creatures[(int)creatureIndex].initialKind == 0) {
								projectiles[creatureThreats].thrust = 2;
								projectiles[creatureThreats].maxSpeed = 4;
								projectiles[creatureThreats].friction = 0;
								projectiles[creatureThreats].damage = 40 + creatures[(int)creatureIndex].damage + creatures[(int)creatureIndex].fireCooldown * 5;
								projectiles[creatureThreats].life = 5 + creatures[(int)creatureIndex].range;
								projectiles[creatureThreats].width = 8;
								projectiles[creatureThreats].height = 8;
							}

							projectiles[creatureThreats].frameCountX = (byte) 0;
							projectiles[creatureThreats].frameCountY = (byte) 1;
							projectiles[creatureThreats].gravity = 0;

							// Shots from occupied vehicles play track 5, others track 2.
							if (creatures[(int)creatureIndex].occupied != 0) {
								canvas.sound.playTrack(5);
							} else {
								canvas.sound.playTrack(2);
							}
						}
					}
				}

				// Position, velocity and timer are saved so the trial steps below can be undone;
				// only the final stepPhysics call moves the unit.
				int creatureX = creatures[(int)creatureIndex].x;
				int creatureY = creatures[(int)creatureIndex].y;
				byte alignX = creatures[(int)creatureIndex].velocityX;
				byte alignY = creatures[(int)creatureIndex].velocityY;
				int timer = creatures[(int)creatureIndex].timer;

				// testBounds is centred on the unit's x and y, as tileCollision expects.
				ViewBounds testBounds = new ViewBounds();
				creatures[(int)creatureIndex].canMoveX = 1;
				creatures[(int)creatureIndex].canMoveY = 1;

				// Units whose speed components sum above 3 get a random hop 1 time in 10.
				if (Math.abs(alignX) + Math.abs(alignY) > 3 && nextRandom() % 10 == 1) {
					creatures[(int)creatureIndex].hopSpeed += 2;
				}

				stepPhysics(creatures[(int)creatureIndex], (byte) 1, (byte) 1);

				// Velocity after the unblocked trial, used below to size the bump hop.
				byte collisionX = creatures[(int)creatureIndex].velocityX;
				byte collisionY = creatures[(int)creatureIndex].velocityY;

				testBounds.width = creatures[(int)creatureIndex].width;
				testBounds.height = creatures[(int)creatureIndex].height;
				testBounds.x = creatures[(int)creatureIndex].x;
				testBounds.y = creatures[(int)creatureIndex].y;

				// Any non-zero tile means blocked; 74 also switches screens for the controlled
				// unit.
				byte tile = tileCollision(testBounds, creatureIndex, 0);
				if (tile != 0) {
					if (creatureIndex == playerIndex && tile == EXIT_TILE_IMAGE) {
						// Exit bonus with integer division: killCount 5 and hitCount 10 give 50 /
						// (2 + 1) = 16, times 100 = 1600 points. Only this first test adds the
						// bonus; the retries below only change screen.
						int levelBonus = (killCount * 10) / (hitCount / 4 + 1) * 100;

						score += levelBonus;
						GameCanvas.gotoScreen(11);
					}

					// retry the move along the y axis only
					creatures[(int)creatureIndex].x = creatureX;
					creatures[(int)creatureIndex].y = creatureY;
					creatures[(int)creatureIndex].velocityX = 0;
					creatures[(int)creatureIndex].velocityY = alignY;
					creatures[(int)creatureIndex].timer = timer;

					// Second trial: the y axis only, from the saved state with velocityX 0 and x
					// thrust blocked.
					stepPhysics(creatures[(int)creatureIndex], (byte) 0, (byte) 1);

					testBounds.width = creatures[(int)creatureIndex].width;
					testBounds.height = creatures[(int)creatureIndex].height;
					testBounds.x = creatures[(int)creatureIndex].x;
					testBounds.y = creatures[(int)creatureIndex].y;

					tile = tileCollision(testBounds, creatureIndex, 0);
					if (tile != 0) {
						if (creatureIndex == playerIndex && tile == EXIT_TILE_IMAGE) {
							GameCanvas.gotoScreen(11);
						}

						// then along the x axis only
						creatures[(int)creatureIndex].canMoveY = 0;
						creatures[(int)creatureIndex].x = creatureX;
						creatures[(int)creatureIndex].y = creatureY;
						creatures[(int)creatureIndex].velocityX = alignX;
						creatures[(int)creatureIndex].velocityY = 0;
						creatures[(int)creatureIndex].timer = timer;

						// Third trial: the x axis only; if it is also blocked, neither axis is
						// free.
						stepPhysics(creatures[(int)creatureIndex], (byte) 1, (byte) 0);

						testBounds.width = creatures[(int)creatureIndex].width;
						testBounds.height = creatures[(int)creatureIndex].height;
						testBounds.x = creatures[(int)creatureIndex].x;
						testBounds.y = creatures[(int)creatureIndex].y;

						tile = tileCollision(testBounds, creatureIndex, 0);
						if (tile != 0) {
							creatures[(int)creatureIndex].canMoveX = 0;
						}

						if (creatureIndex == playerIndex && tile == EXIT_TILE_IMAGE) {
							GameCanvas.gotoScreen(11);
						}
					} else {
						// Only the y-only trial was free, so x is the blocked axis.
						creatures[(int)creatureIndex].canMoveX = 0;
					}
				}

				// Trial results are discarded here and the unit takes one real step with the
				// blocked axes' thrust suppressed and velocity zeroed, so it can slide along a
				// wall on the free axis.
				creatures[(int)creatureIndex].x = creatureX;
				creatures[(int)creatureIndex].y = creatureY;
				creatures[(int)creatureIndex].velocityX = alignX;
				creatures[(int)creatureIndex].velocityY = alignY;
				creatures[(int)creatureIndex].timer = timer;

				if (creatures[(int)creatureIndex].canMoveX == 0) {
					creatures[(int)creatureIndex].velocityX = 0;

					if (creatures[(int)creatureIndex].hopHeight == 0) {
						if (Math.abs(alignX) > Math.abs(alignY)) {
							// + binds tighter than >>, so this is (2 + |v|) >> 2: a bump at speed
							// 5 gives hop speed 1 and a bump at speed 1 gives 0.
							creatures[(int)creatureIndex].hopSpeed = (byte) (2 + Math.abs(collisionX) >> 2);
						} else {
							creatures[(int)creatureIndex].hopSpeed = (byte) (2 + Math.abs(collisionY) >> 2);
						}
					}
				}

				if (creatures[(int)creatureIndex].canMoveY == 0) {
					creatures[(int)creatureIndex].velocityY = 0;

					if (creatures[(int)creatureIndex].hopHeight == 0) {
						if (Math.abs(alignX) > Math.abs(alignY)) {
							creatures[(int)creatureIndex].hopSpeed = (byte) (2 + Math.abs(collisionX) >> 2);
						} else {
							creatures[(int)creatureIndex].hopSpeed = (byte) (2 + Math.abs(collisionY) >> 2);
						}
					}
				}

				stepPhysics(creatures[(int)creatureIndex], creatures[(int)creatureIndex].canMoveX, creatures[(int)creatureIndex].canMoveY);

				if (creatureIndex == playerIndex && creatures[(int)creatureIndex].initialKind == TYPE_PLAYER) {
					// a player on foot touching an enemy vehicle gets hurt
					for (int otherIndex = 0; otherIndex < MAX_CREATURES; otherIndex++) {
						// testBounds still holds the position from the last trial step; the test
						// looks for a corner of it within the other unit's box widened by 5
						// pixels, and the break means only the first touching unit counts.
						if (otherIndex != creatureIndex && creatures[otherIndex].life > 0 && creatures[otherIndex].kind == TEAM_ALLY
								&& (testBounds.x <= creatures[otherIndex].x + creatures[otherIndex].width - 5
								&& testBounds.y <= creatures[otherIndex].y + creatures[otherIndex].height - 5
								&& testBounds.y >= creatures[otherIndex].y - 5
								&& testBounds.x >= creatures[otherIndex].x - 5
								|| testBounds.x + testBounds.width <= creatures[otherIndex].x + creatures[otherIndex].width - 5
								&& testBounds.y <= creatures[otherIndex].y + creatures[otherIndex].height - 5
								&& testBounds.y >= creatures[otherIndex].y - 5
								&& testBounds.x + testBounds.width >= creatures[otherIndex].x - 5
								|| testBounds.x <= creatures[otherIndex].x + creatures[otherIndex].width - 5
								&& testBounds.y + testBounds.height <= creatures[otherIndex].y + creatures[otherIndex].height - 5
								&& testBounds.y + testBounds.height >= creatures[otherIndex].y - 5
								&& testBounds.x >= creatures[otherIndex].x - 5
								|| testBounds.x + testBounds.width <= creatures[otherIndex].x + creatures[otherIndex].width - 5
								&& testBounds.y + testBounds.height <= creatures[otherIndex].y + creatures[otherIndex].height - 5
								&& testBounds.y + testBounds.height >= creatures[otherIndex].y - 5
								&& testBounds.x + testBounds.width >= creatures[otherIndex].x - 5)) {

							// Damage happens when the other's counter is at least a roll of 0 to
							// 9, so counter 0 hurts 1 frame in 10 and counter 9 or more every
							// frame.
							if (creatures[otherIndex].damage != 0 && creatures[otherIndex].fireCooldown >= nextRandom() % 10) {
								damageCreature(creatureIndex, creatures[otherIndex].damage, 0);
							}

							break;
						}
					}
				}

				if (creatureIndex == playerIndex && creatures[(int)creatureIndex].initialKind >= TYPE_PLAYER) {
					int playerTileX = (testBounds.x + testBounds.width / 2) / TILE_SIZE;
					int playerTileY = (testBounds.y + testBounds.height / 2) / TILE_SIZE;

					// The pickup is tested at the tile under the box centre, only for a controlled
					// soldier, and only when that tile lies on the map.
					if (playerTileX >= 0 && playerTileX <= mapWidth - 1 && playerTileY >= 0 && playerTileY <= mapHeight - 1) {
						// tile 104 is a health pickup
						boolean collectedTile;

						// The pickup becomes tile 1 once taken, so it heals once.
						if (tiles[playerTileX][playerTileY] == 104) {
							tiles[playerTileX][playerTileY] = 1;
							collectedTile = true;
						} else {
							collectedTile = false;
						}

						if (collectedTile) {
							// Heal of 40, 50 or 60, cut so life does not pass 120: at life 90 a
							// roll of 50 becomes 30.
							int healAmount = 40 + nextRandom() % 3 * 10;
							if (creatures[creatureIndex].life + healAmount > 120) {
								healAmount = 120 - creatures[creatureIndex].life;
							}

							creatures[creatureIndex].life += (byte) healAmount;
							messageTitle = texts[6];
							messageBody = texts[7] + healAmount + " " + texts[8];
							messageTimer = 50;
						}
					}
				}

				// Engine sound every third frame, offset by slot number so slots 0, 1 and 2 play
				// on successive frames.
				if (creatures[(int)creatureIndex].occupied != 0 && creatures[(int)creatureIndex].bodyAngle != 0 && (frameCounter + creatureIndex) % 3 == 0) {
					canvas.sound.playTrack(0);
				}

				if (creatureIndex != playerIndex) {
					updateCreatureAI(creatureIndex);
				}

				// Vehicles leave dust every other frame while moving near the view, and smoke more
				// as life falls below 80, 65 and 35.
				if (creatures[(int)creatureIndex].initialKind != TYPE_PLAYER && creatures[(int)creatureIndex].initialKind != TYPE_ENEMY) {
					if (frameCounter % 2 == 0 && (creatures[(int)creatureIndex].velocityX != 0 || creatures[(int)creatureIndex].velocityY != 0)) {

						if (creatures[(int)creatureIndex].x > creatures[playerIndex].x - viewWidth / 2 - TILE_SIZE &&
								creatures[(int)creatureIndex].x < creatures[playerIndex].x + viewWidth / 2 + TILE_SIZE &&
								creatures[(int)creatureIndex].y > creatures[playerIndex].y - viewHeight / 2 - TILE_SIZE &&
								creatures[(int)creatureIndex].y < creatures[playerIndex].y + viewHeight / 2 + TILE_SIZE) {

							// Dust is type 0 with 8 × 2 frames, so timer / 2 shows images 0 to 7
							// over its 12-tick life.
							spawnProjectile(0, creatures[(int)creatureIndex].x, creatures[(int)creatureIndex].y, 0, 0, 0, 12, 0, 3, 8, 2);
						}
					}

					// damaged vehicles smoke
					if (creatures[(int)creatureIndex].life < 80) {
						spawnProjectile(6, (creatures[(int)creatureIndex].x - 8) + nextRandom() % 4, (creatures[(int)creatureIndex].y - 5) - nextRandom() % 4, 0, -1, -1, 7, 1, 2, 7, 1);
					}

					if (creatures[(int)creatureIndex].life < 65) {
						spawnProjectile(7, (creatures[(int)creatureIndex].x - 8) + nextRandom() % 4, (creatures[(int)creatureIndex].y - 5) + nextRandom() % 4, 0, -1, -1, 4, 1, 1, 4, 1);
					}

					if (creatures[(int)creatureIndex].life < 35) {
						int targetX = (creatures[(int)creatureIndex].x - 8) + nextRandom() % 9;
						int targetY = (creatures[(int)creatureIndex].y - 9) + nextRandom() % 12;

						spawnProjectile(6, targetX, targetY - 2 - nextRandom() % 2, 0, -1, -1, 12, 1, 2, 6, 2);

						spawnProjectile(7, targetX - 1 + nextRandom() % 3, targetY, 0, -1, -1, 4, 1, 1, 4, 1);
					}
				}
			}
		}
	}

	/**
	 * Applies a hit of amount, crediting the shooter whose slot is stored in
	 * projectiles[projectileIndex].fireCooldown. initialKind 0 vehicles take a third and TEAM_ALLY
	 * vehicles half, so 70 damage costs a type 0 vehicle 23 life. On death it raises the shooter's
	 * counter, adds kills and score for the player's side, spawns debris, frees the slot and plays
	 * a sound; every hit also spawns sparks or a piece. Last, it ejects a player whose vehicle is
	 * below 20 life and switches to screen 2 when the player's soldier dies with no team-mate to
	 * take over.
	 */
	private void damageCreature(byte creatureIndex, int amount, int projectileIndex) {
		if (creatures[(int)creatureIndex].initialKind == 0) {
			creatures[(int)creatureIndex].life -= amount / 3;
		} else if (creatures[(int)creatureIndex].initialKind == TEAM_ALLY) {
			creatures[(int)creatureIndex].life -= amount / 2;
		} else {
			creatures[(int)creatureIndex].life -= amount;
		}

		if (creatures[(int)creatureIndex].life <= 0) {
			if (creatures[(int)creatureIndex].initialKind < TYPE_PLAYER) {
				// The shooter's counter grows by 2 per vehicle kill while below 14, so it can end
				// at 15.
				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown < 14) {
					creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown += 2;
				}

				if (projectiles[projectileIndex].fireCooldown == playerIndex) {
					// killCount / 2 is compared before and after, so a message shows when the
					// halved count rises: vehicle kills add 2 and always show it, soldier kills
					// add 1 and show it every second time, 3 to 4 but not 4 to 5.
					int previousKills = killCount / 2;
					killCount += 2;
					score += 50;

					if (killCount / 2 > previousKills) {
						messageTitle = texts[0];
						messageBody = texts[1];
						messageTimer = 50;
					}
				}
			} else {
				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown < 14) {
					creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown++;
				}

				// Soldier kills count when the shot's team equals the controlled unit's team.
				if (projectiles[projectileIndex].kind == creatures[(int)playerIndex].kind) {
					int previousKills = killCount / 2;
					killCount++;
					// Points grow with the victim's counter: 20 + 5 × 4 = 40 for a counter of 4.
					score += 20 + (creatures[(int)creatureIndex].fireCooldown * 5);

					if (killCount / 2 > previousKills) {
						messageTitle = texts[2];
						messageBody = texts[3];
						messageTimer = 50;
					}
				}
			}

			// A dying controlled unit adds 2 to killCount as well.
			if (creatureIndex == playerIndex) {
				killCount += 2;
			}

			// Soldiers burst into six type 4 pieces at the body, vehicles into six type 0
			// particles around the shot.
			if (creatures[(int)creatureIndex].initialKind >= TYPE_PLAYER) {
				for (loopIndex = 0; loopIndex < 6; loopIndex++) {
					spawnProjectile(4, creatures[(int)creatureIndex].x, creatures[(int)creatureIndex].y, nextRandom() % 8 - 4, -4 - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
				}
			} else {
				for (loopIndex = 0; loopIndex < 6; loopIndex++) {
					spawnProjectile(0, projectiles[projectileIndex].x + nextRandom() % 8 - 4, projectiles[projectileIndex].y + nextRandom() % 8 - 4, nextRandom() % 8 - 4, -2 - nextRandom() % 10, 2, 10 + nextRandom() % 2, 1, 16, 9, 1);
				}
			}

			// Life 0 frees the slot for spawnCreature and removes the unit from updates and
			// drawing.
			creatures[(int)creatureIndex].life = 0;

			if (creatureIndex == playerIndex) {
				canvas.sound.playTrack(4);
			} else {
				canvas.sound.playTrack(3);
			}

			creatures[(int)creatureIndex].life = 0;

			// A dying team 0 unit shows texts 4 and 5.
			if (creatures[(int)creatureIndex].kind == 0) {
				messageTitle = texts[4];
				messageBody = texts[5];
				messageTimer = 50;
			}
		}

		// Every hit, fatal or not, spawns one type 4 piece and plays track 9 for a soldier, or
		// three type 3 sparks at the shot for a vehicle.
		if (creatures[(int)creatureIndex].initialKind > TEAM_ALLY) {
			for (loopIndex = 0; loopIndex < 1; loopIndex++) {
				spawnProjectile(4, creatures[(int)creatureIndex].x, creatures[(int)creatureIndex].y, nextRandom() % 8 - 4, -4 - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
			}

			canvas.sound.playTrack(9);
		} else {
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				spawnProjectile(3, projectiles[projectileIndex].x, projectiles[projectileIndex].y, nextRandom() % 8 - 4, -4 - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 16, 1, 30);
			}
		}

		// convertCreature moves playerIndex to the ejected soldier, so the game-over test below no
		// longer matches this slot.
		if (creatureIndex == playerIndex && creatures[(int)creatureIndex].life < 20 && creatures[(int)creatureIndex].initialKind != TYPE_PLAYER) {
			convertCreature(playerIndex);
		}

		// findNearbyFriend runs inside this test whenever the player's slot is dead and may move
		// control before the later checks; screen 2 follows only when nobody was found and the
		// dead unit was a TYPE_PLAYER soldier.
		if (creatureIndex == playerIndex && creatures[(int)creatureIndex].life <= 0 && findNearbyFriend() == 0
				&& creatures[(int)creatureIndex].life <= 0 && creatures[(int)creatureIndex].initialKind == TYPE_PLAYER) {
			GameCanvas.gotoScreen(2);
		}
	}

	/**
	 * Steps every live projectile: shots leave smoke puffs, lose one life per tick, move, and for
	 * types 10 to 23 are tested against creatures and solid tiles. A shot that hits or runs out
	 * bursts into sparks and smoke and is freed. Effects spawned here take the first free slot,
	 * which may lie later in this loop, so they can get their first step in the same frame.
	 */
	final void updateProjectiles() {
		ViewBounds testBounds = new ViewBounds();
		byte projectileIndex;
		for (projectileIndex = 0; projectileIndex < MAX_PROJECTILES; projectileIndex++) {
			if (projectiles[(int)projectileIndex].life != 0) {

				// Shots of types 12, 23, 10 and 20 leave a type 7 puff each tick.
				if (projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_BASE + TYPE_PLAYER || projectiles[projectileIndex].initialKind == PROJECTILE_TYPE_ENEMY_BASE + TYPE_ENEMY) {
					spawnProjectile(7, projectiles[(int)projectileIndex].x + nextRandom() % 2,
							projectiles[(int)projectileIndex].y + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);

				} else if (projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_BASE || projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_ENEMY_BASE) {
					spawnProjectile(7, projectiles[(int)projectileIndex].x + nextRandom() % 2,
							projectiles[(int)projectileIndex].y + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
				}

				// A shot reaching life 0 here still bursts below as if it had hit.
				projectiles[(int)projectileIndex].life--;

				int projectileX = (projectiles[(int)projectileIndex].x);
				int projectileY = (projectiles[(int)projectileIndex].y);

				stepPhysics(projectiles[(int)projectileIndex], (byte) 1, (byte) 1);

				if (projectiles[(int)projectileIndex].timer >= projectiles[(int)projectileIndex].frameCountX * projectiles[(int)projectileIndex].frameCountY) {
					projectiles[(int)projectileIndex].timer = 0;
				}

				// hit test at the position before this step
				testBounds.width = projectiles[(int)projectileIndex].width;
				testBounds.height = projectiles[(int)projectileIndex].height;
				testBounds.x = projectileX + projectiles[(int)projectileIndex].width / 2;
				testBounds.y = projectileY + projectiles[(int)projectileIndex].height / 2;

				// Only types 10 to 23 can hit; effects below 10 just move and expire.
				if (projectiles[(int)projectileIndex].initialKind >= PROJECTILE_TYPE_BASE && projectiles[(int)projectileIndex].initialKind <= PROJECTILE_TYPE_ENEMY_BASE + TYPE_ENEMY) {
					byte hitResult = hitTestCreatures(testBounds, projectileIndex);

					if (hitResult != 0 || projectiles[(int)projectileIndex].life == 0) {
						// Life is held at 1 while the burst spawns, so no effect can claim this
						// slot and change the x and y the later spawns read from it; it is set to
						// 0 afterwards.
						projectiles[(int)projectileIndex].life = 1;

						// Shots from initialKind 0 vehicles also throw three dust and six smoke
						// particles.
						if (projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_BASE || projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_ENEMY_BASE) {
							for (int particleIndex = 0; particleIndex < 3; particleIndex++) {
								spawnProjectile(0, projectiles[(int)projectileIndex].x + nextRandom() % 4 - 2, projectiles[(int)projectileIndex].y + 4 + nextRandom() % 4, nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2, 6 + nextRandom() % 4, 1, 16, 9, 1);
							}

							for (int particleIndex = 0; particleIndex < 6; particleIndex++) {
								spawnProjectile(7, projectiles[(int)projectileIndex].x + nextRandom() % 4 - 2, projectiles[(int)projectileIndex].y + 4 + nextRandom() % 4, nextRandom() % 4 - 3, -6 - nextRandom() % 6, 2, 10 + nextRandom() % 4, 1, 16, 4, 3);
							}
						}

						for (int particleIndex = 0; particleIndex < 3; particleIndex++) {
							spawnProjectile(3, projectiles[(int)projectileIndex].x, projectiles[(int)projectileIndex].y, nextRandom() % 8 - 4, -4 - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 16, 0, 30);
						}

						if (projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_BASE + TYPE_PLAYER || projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_ENEMY_BASE + TYPE_ENEMY) {
							spawnProjectile(0, projectiles[(int)projectileIndex].x + nextRandom() % 4 - 2, projectiles[(int)projectileIndex].y + nextRandom() % 4 - 2, 0, -1, -1, 6 + nextRandom() % 4, 1, 3, 9, 1);
						}

						// Impact sound only for fast shots, whose speed components sum above 8.
						if (Math.abs(projectiles[(int)projectileIndex].velocityX) + Math.abs(projectiles[(int)projectileIndex].velocityY) > 8) {
							canvas.sound.playTrack(7);
						}

						projectiles[(int)projectileIndex].life = 0;
					}

					if (hitResult == 2) {
						projectiles[(int)projectileIndex].life = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws live projectiles centred on their position, frame timer / frameCountY from their
	 * initialKind row, skipping any whose centre is off screen. Type 0 particles draw only in the
	 * layer 0 pass, while every other type draws in each pass.
	 */
	final void drawProjectiles(Graphics graphics, int layer) {
		for (byte projectileIndex = 0; projectileIndex < MAX_PROJECTILES; projectileIndex++) {
			if (projectiles[(int)projectileIndex].initialKind == 0 && layer == 0 && projectiles[(int)projectileIndex].life > 0) {

				int projectileX = projectiles[(int)projectileIndex].x - cameraX;
				int projectileY = projectiles[(int)projectileIndex].y - cameraY;

				if (projectileX > 0 && projectileY > 0 && projectileX < viewWidth && projectileY < viewHeight && projectiles[(int)projectileIndex].life > 0) {
					drawImage(graphics,
							spriteImages[(int) projectiles[(int)projectileIndex].initialKind][projectiles[(int)projectileIndex].timer / projectiles[(int)projectileIndex].frameCountY],
							projectileX, projectileY, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else if (projectiles[(int)projectileIndex].life > 0 && projectiles[(int)projectileIndex].initialKind != 0) {
				int projectileX = projectiles[(int)projectileIndex].x - cameraX;
				int projectileY = projectiles[(int)projectileIndex].y - cameraY;

				if (projectileX > 0 && projectileY > 0 && projectileX < viewWidth && projectileY < viewHeight && projectiles[(int)projectileIndex].life > 0) {
					drawImage(graphics, spriteImages[(int)projectiles[(int)projectileIndex].initialKind][projectiles[(int)projectileIndex].timer / projectiles[(int)projectileIndex].frameCountY], projectileX, projectileY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Draws team markers, not units: every live creature outside the view, or in its bottom 12
	 * pixels, gets a marker held just inside the edge (4 pixels, or 20 at the bottom), and an
	 * occupied vehicle inside the view gets one 5 pixels above its position. Soldiers and empty
	 * vehicles inside the view draw nothing here. The marker is spriteImages[5][0] for team 1 and
	 * [5][1] otherwise.
	 */
	final void drawCreatures(Graphics graphics) {
		int creatureX;
		int creatureY;

		for (loopIndex = MAX_CREATURES - 1; loopIndex >= 0; loopIndex--) {
			if (creatures[loopIndex].life > 0) {
				creatureX = creatures[loopIndex].x;
				creatureY = creatures[loopIndex].y;
				creatureX -= cameraX;
				creatureY -= cameraY;

				if (creatureX >= 0 && creatureY >= 0 && creatureX <= viewWidth && creatureY <= viewHeight - 12
						&& (creatureX <= 0 || creatureY <= 0 || creatureX >= viewWidth || creatureY >= viewHeight || creatures[loopIndex].initialKind >= TYPE_PLAYER || creatures[loopIndex].occupied <= 0)) {
					if (creatures[loopIndex].initialKind < TYPE_PLAYER && creatures[loopIndex].occupied > 0) {
						creatureX += 18;
						creatureY += 12;

						if (creatures[loopIndex].kind == TEAM_ALLY) {
							drawImage(graphics, spriteImages[5][0], creatureX, creatureY, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							drawImage(graphics, spriteImages[5][1], creatureX, creatureY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				} else {
					// marker clamped to the screen edge
					if (creatureX < 0) {
						creatureX = 4;
					}

					if (creatureX > viewWidth) {
						creatureX = viewWidth - 4;
					}

					if (creatureY < 0) {
						creatureY = 4;
					}

					if (creatureY > viewHeight) {
						creatureY = viewHeight - 12 - 8;
					}

					Math.abs(creatures[(int) playerIndexCopy].x - creatures[loopIndex].x);
					Math.abs(creatures[(int) playerIndexCopy].y - creatures[loopIndex].y);

					if (creatures[loopIndex].initialKind < TYPE_PLAYER) {
						creatureY -= 5;
					}

					if (creatures[loopIndex].kind == TEAM_ALLY) {
						drawImage(graphics, spriteImages[5][0], creatureX, creatureY, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						drawImage(graphics, spriteImages[5][1], creatureX, creatureY, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}
	}

	/**
	 * Draws each live vehicle's track from each stored point to the next newer one, the newest
	 * ending at the vehicle, then advances the trail. Each segment is four 3-pixel lines at
	 * offsets (−6, −6), (6, 4), (6, −6) and (−6, 4). Colour starts at 0xC0A040 and drops by
	 * 0x101010 before each segment, so the oldest is 0xB09030 and the newest 0x806000. Drawing
	 * also shifts the trail, so a second call in one frame shifts it again.
	 */
	final void drawCreatureTrails(Graphics graphics) {
		int color;
		int colorIncrement = 0x101010;
		byte trailIndex;

		for (int creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			if (creatures[creatureIndex].initialKind != TYPE_PLAYER && creatures[creatureIndex].initialKind != TYPE_ENEMY && creatures[creatureIndex].life > 0) {

				color = 0xC0A040;

				for (trailIndex = (byte)(TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					// The stored point is the older end; the next newer point, or the vehicle
					// itself for index 0, is the newer end.
					int targetSmallX = creatureTrails[creatureIndex][(int)trailIndex][0] - cameraX;
					int targetSmallY = creatureTrails[creatureIndex][(int)trailIndex][1] - cameraY;

					int targetBigX;
					int targetBigY;

					if (trailIndex == 0) {
						targetBigX = creatures[creatureIndex].x;
						targetBigY = creatures[creatureIndex].y;
					} else {
						targetBigX = creatureTrails[creatureIndex][(int)trailIndex - 1][0];
						targetBigY = creatureTrails[creatureIndex][(int)trailIndex - 1][1];
					}

					targetBigX -= cameraX;
					targetBigY -= cameraY;

					color -= colorIncrement;
					graphics.setColor(color);

					// Only the newer end is culled, with 20 pixels of slack.
					if (targetBigX > -20 && targetBigX < viewWidth + 20 && targetBigY > -20 && targetBigY < viewHeight + 20) {
						// four wheel tracks, each three pixels thick
						graphics.drawLine(targetBigX + 11 - 17, targetBigY + 6 - 12, targetSmallX + 11 - 17, targetSmallY + 6 - 12);
						graphics.drawLine(targetBigX + 11 - 17 + 1, targetBigY + 6 - 12, targetSmallX + 11 - 17 + 1, targetSmallY + 6 - 12);
						graphics.drawLine(targetBigX + 11 - 17, targetBigY + 6 - 12 + 1, targetSmallX + 11 - 17, targetSmallY + 6 - 12 + 1);
						graphics.drawLine(targetBigX + 11 - 5, targetBigY + 6 - 2, targetSmallX + 11 - 5, targetSmallY + 6 - 2);
						graphics.drawLine(targetBigX + 11 - 5 + 1, targetBigY + 6 - 2, targetSmallX + 11 - 5 + 1, targetSmallY + 6 - 2);
						graphics.drawLine(targetBigX + 11 - 5, targetBigY + 6 - 2 + 1, targetSmallX + 11 - 5, targetSmallY + 6 - 2 + 1);
						graphics.drawLine(targetBigX + 11 - 5, targetBigY + 6 - 12, targetSmallX + 11 - 5, targetSmallY + 6 - 12);
						graphics.drawLine(targetBigX + 11 - 5 + 1, targetBigY + 6 - 12, targetSmallX + 11 - 5 + 1, targetSmallY + 6 - 12);
						graphics.drawLine(targetBigX + 11 - 5, targetBigY + 6 - 12 + 1, targetSmallX + 11 - 5, targetSmallY + 6 - 12 + 1);
						graphics.drawLine(targetBigX + 11 - 17, targetBigY + 6 - 2, targetSmallX + 11 - 17, targetSmallY + 6 - 2);
						graphics.drawLine(targetBigX + 11 - 17 + 1, targetBigY + 6 - 2, targetSmallX + 11 - 17 + 1, targetSmallY + 6 - 2);
						graphics.drawLine(targetBigX + 11 - 17, targetBigY + 6 - 2 + 1, targetSmallX + 11 - 17, targetSmallY + 6 - 2 + 1);
					}
				}

				// Every fourth frame while faster than 1 pixel per tick on an axis, points shift
				// one step older from the oldest down, so each entry copies its neighbour before
				// that neighbour is overwritten; index 0 then takes the current position.
				for (trailIndex = (byte)(TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					if ((Math.abs(creatures[creatureIndex].velocityX) > 1 || Math.abs(creatures[creatureIndex].velocityY) > 1) && frameCounter % 4 == 0) {
						if (trailIndex == 0) {
							int targetBigX = creatures[creatureIndex].x;
							int targetBigY = creatures[creatureIndex].y;
							creatureTrails[creatureIndex][(int)trailIndex][0] = targetBigX;
							creatureTrails[creatureIndex][(int)trailIndex][1] = targetBigY;
						} else {
							creatureTrails[creatureIndex][(int)trailIndex][0] = creatureTrails[creatureIndex][(int)trailIndex - 1][0];
							creatureTrails[creatureIndex][(int)trailIndex][1] = creatureTrails[creatureIndex][(int)trailIndex - 1][1];
						}
					}
				}
			}
		}
	}

	/**
	 * Draws trails of shots of types 12 and 23 as single lines coloured by the shooter's counter,
	 * brightening toward the newest segment, then advances them every third frame with jitter on
	 * the newest point.
	 */
	final void drawProjectileTrails(Graphics graphics) {
		int color;
		int colorIncrement = 0x101010;
		byte trailIndex;

		int targetSmallX, targetSmallY,
				targetBigX, targetBigY;

		int projectileIndex;

		for (projectileIndex = 0; projectileIndex < MAX_PROJECTILES; projectileIndex++) {
			if ((projectiles[projectileIndex].initialKind == PROJECTILE_TYPE_BASE + TYPE_PLAYER || projectiles[projectileIndex].initialKind == PROJECTILE_TYPE_ENEMY_BASE + TYPE_ENEMY)
					&& projectiles[projectileIndex].life > 0) {

				// trail colour follows the shooter's level
				color = 0xA0A0A0;

				// Colour steps at counter values above 1, 3, 5, 7 and 9; each later test overrides
				// the earlier ones.
				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown > 1) {
					color = 0xA0A000;
				}

				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown > 3) {
					color = 0xB04000;
				}

				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown > 5) {
					color = 0xB00000;
				}

				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown > 7) {
					color = 0xB000B0;
				}

				if (creatures[(int)projectiles[projectileIndex].fireCooldown].fireCooldown > 9) {
					color = 0xB0;
				}

				for (trailIndex = (byte)(PROJECTILE_TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					targetBigX = (projectileTrails[projectileIndex][(int)trailIndex][0]);
					targetBigY = (projectileTrails[projectileIndex][(int)trailIndex][1]);

					targetSmallX = (targetBigX - cameraX);
					targetSmallY = (targetBigY - cameraY);

					if (trailIndex == 0) {
						targetBigX = (projectiles[projectileIndex].x);
						targetBigY = (projectiles[projectileIndex].y);
					} else {
						targetBigX = (projectileTrails[projectileIndex][(int)trailIndex - 1][0]);
						targetBigY = (projectileTrails[projectileIndex][(int)trailIndex - 1][1]);
					}

					targetBigX = (targetBigX) - cameraX;
					targetBigY = (targetBigY) - cameraY;

					// Colour rises by 0x101010 per segment toward the newest, so 0xA0A0A0 gives
					// 0xB0B0B0 up to 0xD0D0D0.
					color += colorIncrement;
					graphics.setColor(color);

					if (targetBigX > -20 && targetBigX < viewWidth + 20 && targetBigY > -20 && targetBigY < viewHeight + 20) {
						graphics.drawLine(targetBigX, targetBigY, targetSmallX, targetSmallY);
					}
				}

				for (trailIndex = (byte)(PROJECTILE_TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					if ((Math.abs(projectiles[projectileIndex].velocityX) > 1 || Math.abs(projectiles[projectileIndex].velocityY) > 1) && frameCounter % 3 == 0) {
						if (trailIndex == 0) {
							// The newest point gets −2 to 2 pixels of jitter on each axis.
							targetBigX = (int)projectiles[projectileIndex].x + (byte) (nextRandom() % 5 - 2);
							targetBigY = (int)projectiles[projectileIndex].y + (byte) (nextRandom() % 5 - 2);
							projectileTrails[projectileIndex][(int)trailIndex][0] = targetBigX;
							projectileTrails[projectileIndex][(int)trailIndex][1] = targetBigY;
						} else {
							projectileTrails[projectileIndex][(int)trailIndex][0] = projectileTrails[projectileIndex][(int)trailIndex - 1][0];
							projectileTrails[projectileIndex][(int)trailIndex][1] = projectileTrails[projectileIndex][(int)trailIndex - 1][1];
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts drawOrder by y − hopHeight, so lower units draw later and appear in front, then draws
	 * each live unit near the view with per-kind offsets, the mark under the controlled soldier
	 * and one badge per 2 points of counter. The sort covers all 90 slots, free ones included. It
	 * also recounts nearbyAllyCount for the next AI update, so AI firing depends on this call.
	 */
	final void drawSortedCreatures(Graphics graphics) {
		int creatureX;
		int creatureY;
		boolean sorted = true;
		byte startIndex = 0;

		nearbyAllyCount = 0;

		// order by depth, each pass resumes at the last swap
		while (sorted == true) {
			sorted = false;

			for (byte sortIndex = startIndex; sortIndex < MAX_CREATURES - 1; sortIndex++) {
				// Strict > leaves equal depths in place, so units at one height keep their order
				// between frames.
				if ((creatures[drawOrder[(int)sortIndex]].y - creatures[drawOrder[(int)sortIndex]].hopHeight) > (creatures[drawOrder[(int)sortIndex + 1]].y - creatures[drawOrder[(int)sortIndex + 1]].hopHeight)) {
					byte swapIndex;
					swapIndex = drawOrder[(int)sortIndex];
					drawOrder[(int)sortIndex] = drawOrder[(int)sortIndex + 1];
					drawOrder[(int)sortIndex + 1] = swapIndex;
					startIndex = sortIndex;
					sorted = true;
				}
			}
		}

		for (byte creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			if (creatures[(int)drawOrder[(int)creatureIndex]].life > 0) {
				creatureX = creatures[(int)drawOrder[(int)creatureIndex]].x;
				creatureY = creatures[(int)drawOrder[(int)creatureIndex]].y;
				creatureX -= cameraX;
				creatureY -= cameraY;

				// The images hang from a bottom-centre anchor, so the cull allows 48 pixels of
				// slack on the left and 32 on the top.
				if (creatureX > -48 && creatureY > -32 && creatureX < viewWidth && creatureY < viewHeight) {
					if (creatures[drawOrder[(int)creatureIndex]].initialKind != TYPE_PLAYER && creatures[drawOrder[(int)creatureIndex]].initialKind != TYPE_ENEMY) {

						// Vehicle images sit 18 (type 0) or 12 (TEAM_ALLY) pixels lower, less 6
						// when facing straight right or left; soldiers sit 4 lower.
						if (creatures[drawOrder[(int)creatureIndex]].initialKind == 0) {
							creatureY += 18;
						} else {
							creatureY += 12;
						}

						switch (creatures[(int)drawOrder[(int)creatureIndex]].facing / (int)creatures[(int)drawOrder[(int)creatureIndex]].aimAngle) {
							case 2:
								creatureY -= 6;
								break;

							case 6:
								creatureY -= 6;
								break;

							default:
								break;
						}
					} else {
						creatureY += 4;
					}

					// The mark is drawn before the soldier, so the soldier covers it.
					if (drawOrder[(int)creatureIndex] == playerIndex && (creatures[(int)drawOrder[(int)creatureIndex]].initialKind == TYPE_PLAYER || creatures[(int)drawOrder[(int)creatureIndex]].initialKind == TYPE_ENEMY)) {
						drawImage(graphics, spriteImages[8][0], creatureX, creatureY + 4 - (int)creatures[(int)drawOrder[(int)creatureIndex]].hopHeight, Graphics.HCENTER | Graphics.BOTTOM);
					}

					if (creatures[(int)drawOrder[(int)creatureIndex]].initialKind == TYPE_PLAYER) {
						// level 4 uses the next image row for soldiers
						int imageRow = creatures[(int)drawOrder[(int)creatureIndex]].initialKind;
						// Row 3 is the TYPE_ENEMY row, so TYPE_PLAYER soldiers use those images on
						// that level.
						if (levelIndex == 3) {
							imageRow = creatures[(int)drawOrder[(int)creatureIndex]].initialKind + 1;
						}

						drawImage(graphics, creatureImages[imageRow][(int)creatures[(int)drawOrder[(int)creatureIndex]].facing / (int)creatures[(int)drawOrder[(int)creatureIndex]].aimAngle + (int)
								creatures[(int)drawOrder[(int)creatureIndex]].timer / (int)creatures[(int)drawOrder[(int)creatureIndex]].frameCountY], creatureX, creatureY - (int)creatures[(int)drawOrder[(int)creatureIndex]].hopHeight, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (creatures[(int)drawOrder[(int)creatureIndex]].initialKind == TYPE_ENEMY) {
						drawImage(graphics, creatureImages[(int)creatures[(int)drawOrder[(int)creatureIndex]].initialKind][(int)creatures[(int)drawOrder[(int)creatureIndex]].facing / (int)creatures[(int)drawOrder[(int)creatureIndex]].aimAngle + (int)
								creatures[(int)drawOrder[(int)creatureIndex]].timer / (int)creatures[(int)drawOrder[(int)creatureIndex]].frameCountY], creatureX, creatureY - (int)creatures[(int)drawOrder[(int)creatureIndex]].hopHeight, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (creatures[(int)drawOrder[(int)creatureIndex]].initialKind == TEAM_ALLY) {
						// TEAM_ALLY vehicles have no animation column; their image depends on
						// facing only.
						drawImage(graphics, creatureImages[(int)creatures[(int)drawOrder[(int)creatureIndex]].initialKind][(int)creatures[(int)drawOrder[(int)creatureIndex]].facing / (int)creatures[(int)drawOrder[(int)creatureIndex]].aimAngle],
								creatureX, creatureY + 4 - (int)creatures[(int)drawOrder[(int)creatureIndex]].hopHeight, Graphics.HCENTER | Graphics.BOTTOM);
					} else {
						drawImage(graphics, creatureImages[(int)creatures[(int)drawOrder[(int)creatureIndex]].initialKind][(int)creatures[(int)drawOrder[(int)creatureIndex]].facing /
								(int)creatures[(int)drawOrder[(int)creatureIndex]].aimAngle], creatureX, creatureY - (int)creatures[(int)drawOrder[(int)creatureIndex]].hopHeight, Graphics.HCENTER | Graphics.BOTTOM);
					}

					// rank badges
					for (int badgeIndex = 0; badgeIndex < creatures[(int)drawOrder[(int)creatureIndex]].fireCooldown / 2; badgeIndex++) {
						// A counter of 5 gives 2 badges, each drawn 2 pixels lower than the one
						// before.
						if (creatures[(int)drawOrder[(int)creatureIndex]].initialKind < TYPE_PLAYER) {
							drawImage(graphics, spriteImages[2][0], creatureX - (creatures[(int)drawOrder[(int)creatureIndex]].width / 2 + 8),
									creatureY - (creatures[(int)drawOrder[(int)creatureIndex]].height / 2 + 15) - creatures[(int)drawOrder[(int)creatureIndex]].hopHeight + (badgeIndex << 1), Graphics.HCENTER | Graphics.BOTTOM);
						} else {
							drawImage(graphics, spriteImages[2][0], creatureX - (creatures[(int)drawOrder[(int)creatureIndex]].width / 2 + 4),
									creatureY - (creatures[(int)drawOrder[(int)creatureIndex]].height / 2 + 6) - creatures[(int)drawOrder[(int)creatureIndex]].hopHeight + (badgeIndex << 1), Graphics.HCENTER | Graphics.BOTTOM);
						}
					}

					if (creatures[(int)drawOrder[(int)creatureIndex]].kind != 0) {
						nearbyAllyCount++;
					}
				}
			}
		}
	}

	/**
	 * Collapses the trails of vehicles, initialKind below 2, onto their current positions; unlike
	 * resetCreatureTrails it leaves soldiers, projectiles and the player's counter alone.
	 */
	final void updateTrails() {
		byte trailIndex;

		for (loopIndex = 0; loopIndex < MAX_CREATURES; loopIndex++) {
			if (creatures[loopIndex].initialKind < TYPE_PLAYER) {
				for (trailIndex = (byte)(TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					int targetBigX = creatures[loopIndex].x;
					int targetBigY = creatures[loopIndex].y;

					creatureTrails[loopIndex][(int)trailIndex][0] = targetBigX;
					creatureTrails[loopIndex][(int)trailIndex][1] = targetBigY;
				}
			}
		}
	}

	/**
	 * Tests projectile projectileIndex at box testBounds against live creatures and then the map.
	 * A creature counts as hit when a corner of the box lies strictly inside its box from (x, y)
	 * to (x + width, y + height); the first such slot the shot may hurt takes damage and the test
	 * returns 2. Otherwise it returns 2 for a solid tile and 0 for open ground.
	 */
	private byte hitTestCreatures(ViewBounds testBounds, byte projectileIndex) {
		int creatureIndex;

		for (creatureIndex = 0; creatureIndex < MAX_CREATURES; creatureIndex++) {
			// For a 15 × 15 creature at (100, 100), a box corner at (105, 110) is inside since 100
			// < 105 < 115 and 100 < 110 < 115.
			if (creatures[(int)creatureIndex].life > 0 && ((testBounds.x < creatures[(int)creatureIndex].x + creatures[(int)creatureIndex].width && testBounds.y < creatures[(int)creatureIndex].y + creatures[(int)creatureIndex].height && testBounds.y > creatures[(int)creatureIndex].y && testBounds.x > creatures[(int)creatureIndex].x) || (testBounds.x + testBounds.width < creatures[(int)creatureIndex].x + creatures[(int)creatureIndex].width && testBounds.y < creatures[(int)creatureIndex].y + creatures[(int)creatureIndex].height && testBounds.y > creatures[(int)creatureIndex].y && testBounds.x + testBounds.width > creatures[(int)creatureIndex].x) || (testBounds.x < creatures[(int)creatureIndex].x + creatures[(int)creatureIndex].width && testBounds.y + testBounds.height < creatures[(int)creatureIndex].y + creatures[(int)creatureIndex].height && testBounds.y + testBounds.height > creatures[(int)creatureIndex].y && testBounds.x > creatures[(int)creatureIndex].x) || (testBounds.x + testBounds.width < creatures[(int)creatureIndex].x + creatures[(int)creatureIndex].width && testBounds.y + testBounds.height < creatures[(int)creatureIndex].y + creatures[(int)creatureIndex].height && testBounds.y + testBounds.height > creatures[(int)creatureIndex].y && testBounds.x + testBounds.width > creatures[(int)creatureIndex].x))) {

				// Team 1 units are hurt only by types 10 to 13 and team 0 units only by 20 to 23,
				// so shots pass through their own side.
				if (creatures[(int)creatureIndex].kind == TEAM_ALLY && projectiles[projectileIndex].initialKind >= PROJECTILE_TYPE_BASE && projectiles[projectileIndex].initialKind <= PROJECTILE_TYPE_BASE + TYPE_ENEMY) {
					damageCreature((byte) creatureIndex, projectiles[projectileIndex].damage, projectileIndex);

					// Each hit taken raises a team 1 unit's rank by 1 or 2, raising its steering
					// and firing chances in updateCreatureAI.
					creatures[creatureIndex].rank += (byte) (1 + (nextRandom() % 2));

					return 2;
				}

				if (creatures[(int)creatureIndex].kind == 0 && projectiles[projectileIndex].initialKind >= PROJECTILE_TYPE_ENEMY_BASE && projectiles[projectileIndex].initialKind <= PROJECTILE_TYPE_ENEMY_BASE + TYPE_ENEMY) {
					damageCreature((byte) creatureIndex, projectiles[projectileIndex].damage, projectileIndex);

					return 2;
				}
			}
		}

		// Reached only when no creature took the hit; tileCollision may also wear down a wall
		// here.
		if (tileCollision(testBounds, projectileIndex, 1) == 0) {
			return 0;
		}

		return 2;
	}

	/**
	 * Treats testBounds as a box centred on (x, y) and samples five points: the centre and four
	 * corners drawn 2 pixels in. It returns 1 when a sample's tile index falls outside the map, 0
	 * when no sample is solid, and otherwise the tile at the last solid sample in the order
	 * centre, top-left, bottom-left, bottom-right, top-right. A 15-pixel box at x 36 samples
	 * columns 31 / 16 = 1, 36 / 16 = 2 and 41 / 16 = 2.
	 */
	private byte tileCollision(ViewBounds testBounds, byte projectileIndex, int allowDamage) {
		int hitX = 0;
		int hitY = 0;
		int centerX = testBounds.x / TILE_SIZE;
		int centerY = testBounds.y / TILE_SIZE;
		int leftX = (testBounds.x - (testBounds.width / 2) + 2) / TILE_SIZE;
		int rightX = (testBounds.x + (testBounds.width / 2) - 2) / TILE_SIZE;
		int topY = (testBounds.y - (testBounds.height / 2) + 2) / TILE_SIZE;
		int bottomY = (testBounds.y + (testBounds.height / 2) - 2) / TILE_SIZE;

		// All five samples must lie on the map; otherwise the box counts as blocked.
		if (leftX >= 0 && centerX >= 0 && rightX >= 0 && leftX <= mapWidth - 1 && centerX <= mapWidth - 1 && rightX <= mapWidth - 1 && topY >= 0 && centerY >= 0 && bottomY >= 0 && topY <= mapHeight - 1 && centerY <= mapHeight - 1 && bottomY <= mapHeight - 1)
		{
			// solid tiles are 20 to 79, 12 and 17
			if (tiles[centerX][centerY] > 19 && tiles[centerX][centerY] < 80 || tiles[centerX][centerY] == 12 || tiles[centerX][centerY] == 17) {
				hitX = testBounds.x;
				hitY = testBounds.y;
			}

			if (tiles[leftX][topY] > 19 && tiles[leftX][topY] < 80 || tiles[leftX][topY] == 12 || tiles[leftX][topY] == 17) {
				hitX = testBounds.x - (testBounds.width / 2) + 2;
				hitY = testBounds.y - (testBounds.height / 2) + 2;
			}

			if (tiles[leftX][bottomY] > 19 && tiles[leftX][bottomY] < 80 || tiles[leftX][bottomY] == 12 || tiles[leftX][bottomY] == 17) {
				hitX = testBounds.x - (testBounds.width / 2) + 2;
				hitY = testBounds.y + (testBounds.height / 2) - 2;
			}

			if (tiles[rightX][bottomY] > 19 && tiles[rightX][bottomY] < 80 || tiles[rightX][bottomY] == 12 || tiles[rightX][bottomY] == 17) {
				hitX = testBounds.x + (testBounds.width / 2) - 2;
				hitY = testBounds.y + (testBounds.height / 2) - 2;
			}

			if (tiles[rightX][topY] > 19 && tiles[rightX][topY] < 80 || tiles[rightX][topY] == 12 || tiles[rightX][topY] == 17) {
				hitX = testBounds.x + (testBounds.width / 2) - 2;
				hitY = testBounds.y - (testBounds.height / 2) + 2;
			}

			if (hitX == 0 && hitY == 0) {
				return 0;
			}

			// Only projectile tests pass allowDamage 1; creature callers pass their own slot as
			// projectileIndex, which is read only here. A type 10 shot turns tile 31 or 32 into
			// tile 5.
			if (allowDamage == 1) {
				if (projectiles[(int)projectileIndex].initialKind == PROJECTILE_TYPE_BASE) {
					if (tiles[hitX / TILE_SIZE][hitY / TILE_SIZE] == 31 || tiles[hitX / TILE_SIZE][hitY / TILE_SIZE] == 32) {
						tiles[hitX / TILE_SIZE][hitY / TILE_SIZE] = (byte) 5;
					}
				}
			}

			// The tile is read after any change above, so a wall just worn down reports 5, which
			// is still non-zero and counts as a hit.
			return tiles[hitX / TILE_SIZE][hitY / TILE_SIZE];

		} else {
			return 1;
		}
	}

	/**
	 * Claims the first projectile slot with life 0 and resets it to a 20-tick, 8 × 8 projectile of
	 * initialKind kind heading in direction angle (0 to 7, as aimAngle is 1), with thrust and
	 * maxSpeed both set to thrust. bodyAngle 1 makes stepPhysics thrust it every tick, so a shot
	 * later given thrust 2 and maxSpeed 6 moves 2, 4, 6, 6 pixels per tick. The trail restarts at
	 * the spawn point. It returns the slot, or MAX_PROJECTILES when all are busy.
	 */
	private int spawnProjectileAt(int x, int y, int angle, byte kind, byte thrust) {
		int creatureIndex;

		for (creatureIndex = 0; creatureIndex < MAX_PROJECTILES; creatureIndex++) {
			if (projectiles[(int)creatureIndex].life == 0) {
				projectiles[(int)creatureIndex].life = 20;
				projectiles[(int)creatureIndex].width = 8;
				projectiles[(int)creatureIndex].height = 8;
				projectiles[(int)creatureIndex].x = x;
				projectiles[(int)creatureIndex].y = y;
				projectiles[(int)creatureIndex].timer = 0;
				projectiles[(int)creatureIndex].velocityX = 0;
				projectiles[(int)creatureIndex].velocityY = 0;

				projectiles[(int)creatureIndex].initialKind = kind;
				projectiles[(int)creatureIndex].facing = (byte) angle;
				projectiles[(int)creatureIndex].aimAngle = 1;

				TankData projectile = projectiles[(int)creatureIndex];
				projectiles[(int)creatureIndex].thrust = thrust;
				projectile.maxSpeed = thrust;

				projectiles[(int)creatureIndex].bodyAngle = 1;
				projectiles[(int)creatureIndex].damage = 1;
				projectiles[(int)creatureIndex].friction = 0;
				projectiles[(int)creatureIndex].gravity = 0;
				projectiles[(int)creatureIndex].frameCountX = (byte) 0;
				projectiles[(int)creatureIndex].frameCountY = (byte) 1;
				projectiles[(int)creatureIndex].restTimer = 0;

				for (int trailIndex = (byte)(PROJECTILE_TRAIL_LENGTH - 1); trailIndex >= 0; trailIndex--) {
					projectileTrails[(int)creatureIndex][trailIndex][0] = (int)projectiles[(int)creatureIndex].x;
					projectileTrails[(int)creatureIndex][trailIndex][1] = (int)projectiles[(int)creatureIndex].y;
				}

				return creatureIndex;
			}
		}

		return creatureIndex;
	}

	/**
	 * Draws the HUD over the view: life as a number and as a bar, a unit icon, the clock, the
	 * score and the message bubble. Text is drawn twice, black then coloured one pixel right and
	 * up, as a shadow. Each call also counts down messageTimer and may start a random hint on the
	 * first three levels, so a message lasts 50 calls.
	 */
	final void drawHud(Graphics graphics) {
		int playerSpeed = 0;

		if (Math.abs(creatures[(int) playerIndex].velocityX) > Math.abs(creatures[(int) playerIndex].velocityY)) {
			playerSpeed = Math.abs(creatures[(int) playerIndex].velocityX);
		} else {
			playerSpeed = Math.abs(creatures[(int) playerIndex].velocityY);
		}

		graphics.setColor(0);

		canvas.font.stringWidth("" + creatures[(int) playerIndex].life);

		graphics.drawString("" + creatures[(int) playerIndex].life, viewWidth / 2 - 25, viewHeight - canvas.lineHeight, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(0xFF8888);

		graphics.drawString("" + creatures[(int) playerIndex].life, viewWidth / 2 - 25 + 1, viewHeight - canvas.lineHeight - 1, Graphics.TOP | Graphics.LEFT);

		// Tile image 102 marks a soldier, spriteImages[2][2] a vehicle.
		if (creatures[(int) playerIndex].initialKind == TYPE_PLAYER) {
			drawImage(graphics, tileImages[102], viewWidth / 2 - 34, viewHeight - 8, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			drawImage(graphics, spriteImages[2][2], viewWidth / 2 - 34, viewHeight - 8, Graphics.HCENTER | Graphics.VCENTER);
		}

		graphics.setColor(0);

		// Bar length is life / 3, so 100 life gives 33 pixels; the colour changes below 95, 60 and
		// 30.
		graphics.fillRect(viewWidth / 2 + 17 + 1, viewHeight - 14 + 1, creatures[(int) playerIndex].life / 3, 5);

		graphics.setColor(0xBB00);

		if (creatures[(int) playerIndex].life < 95) {
			graphics.setColor(0xFFCC00);
		}

		if (creatures[(int) playerIndex].life < 60) {
			graphics.setColor(0xFF6600);
		}

		if (creatures[(int) playerIndex].life < 30) {
			graphics.setColor(0xAA0000);
		}

		graphics.fillRect(viewWidth / 2 + 17, viewHeight - 14, creatures[(int) playerIndex].life / 3, 5);

		graphics.setColor(0);

		// elapsedTicks is split at 600 per minute and 10 per second, so 1234 ticks show 2:03.
		int minutes = canvas.elapsedTicks / 600;
		int seconds = (canvas.elapsedTicks - minutes * 600) / 10;

		if (seconds < 10) {
			graphics.drawString("" + minutes + ":0" + seconds, 16, viewHeight - canvas.lineHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xAAAAAA);
			graphics.drawString("" + minutes + ":0" + seconds, 17, viewHeight - canvas.lineHeight - 1, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawString("" + minutes + ":" + seconds, 16, viewHeight - canvas.lineHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xAAAAAA);
			graphics.drawString("" + minutes + ":" + seconds, 17, viewHeight - canvas.lineHeight - 1, Graphics.TOP | Graphics.LEFT);
		}

		drawImage(graphics, spriteImages[2][1], 8, viewHeight - 7, Graphics.HCENTER | Graphics.VCENTER);

		graphics.setColor(0);

		graphics.drawString("" + score + "", viewWidth / 2 - 5 + 1, 3, Graphics.TOP | Graphics.LEFT);

		// the score flashes yellow while it changes
		if (lastScore != score) {
			graphics.setColor(0xFFFF00);
		} else {
			graphics.setColor(0xFFFFFF);
		}

		graphics.drawString("" + score + "", viewWidth / 2 - 5, 2, Graphics.TOP | Graphics.LEFT);

		lastScore = score;

		if (messageTimer > 0) {
			drawImage(graphics, bubbleImage, 16, viewHeight - 65, Graphics.HCENTER | Graphics.VCENTER);

			// frameCounter % 4 against a roll of 1 to 3 makes the image flicker.
			if (frameCounter % 4 < (1 + (nextRandom() % 3))) {
				drawImage(graphics, spriteImages[9][0], 13, viewHeight - 55, Graphics.HCENTER | Graphics.VCENTER);
			}

			graphics.setColor(0);
			graphics.drawString("'" + messageTitle + "", 34, viewHeight - 75, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("'" + messageTitle + "", 35, viewHeight - 75 - 1, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0);
			graphics.drawString("" + messageBody + "'", 34, viewHeight - 50, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("" + messageBody + "'", 35, viewHeight - 50 - 1, Graphics.TOP | Graphics.LEFT);

			messageTimer--;
		}

		if (levelIndex == 0) {
			// Each roll succeeds 1 time in 150 per call, and a later success replaces the message
			// being shown.
			int randomShow = nextRandom();

			if (randomShow % 150 == 1) {
				messageTitle = texts[9];
				messageBody = texts[10];
				messageTimer = 50;
			}

			randomShow = nextRandom();
			if (randomShow % 150 == 1) {
				messageTitle = texts[11];
				messageBody = texts[12];
				messageTimer = 50;
			}
		}

		if (levelIndex == 1) {
			int randomShow = nextRandom();

			if (randomShow % 150 == 1) {
				messageTitle = texts[13];
				messageBody = texts[14];
				messageTimer = 50;
			}

			randomShow = nextRandom();
			if (randomShow % 150 == 1) {
				messageTitle = texts[15];
				messageBody = texts[16];
				messageTimer = 50;
			}
		}

		if (levelIndex == 2) {
			int randomShow = nextRandom();

			if (randomShow % 150 == 1) {
				messageTitle = texts[17];
				messageBody = texts[18];
				messageTimer = 50;
			}
		}
	}

}
