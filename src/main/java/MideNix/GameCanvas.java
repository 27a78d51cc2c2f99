/*
 * Builds and drives the game's canvas as a per-frame state machine keyed on
 * Coral.CoralCanvas.state: updateState advances logic and renderState draws whatever the same
 * state shows, and a few render cases also move the state on from user input. The startup path
 * runs 0 to 2 (scene setup), 4 (language), 3 (sound), 15 (world setup and level load), 5 (splashes
 * during loading), 6 (remaining splashes), then the scene manager takes over. States 13 and 18
 * show controls help while a race loads, and state 9 runs play. Shared objects live in static
 * GameData and BrateVex.GameData fields, which initScenes and initGame fill and unload releases.
 */
package MideNix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Coral.CoralCanvas implements Coral.Game.SpriteProvider {
	/**
	 * Handed whole to soundPlayer.onEvents in states 5 and 8; pollAudio also looks up its first
	 * entry.
	 */
	long[] trackIds = {
				902362434641111L, 1,
				963108794358201L, 1};

	/**
	 * Loaded at the end of initScenes and unloaded once the sound choice is made in state 3; the
	 * second entry is the logo that states 3 and 4 draw.
	 */
	private static final long[] menuImages = {
			-4294967296L,
			888333681995818L,
			892532591152954L,
	};
	
	/**
	 * Loaded in state 15; it contains the four splash image ids, so the splash images arrive as
	 * part of this same load while state 5 shows its progress.
	 */
	public static final long[] levelData = {
		-4294967295L, 20949574420L, 8335616390161L, 22763608102973L, 22946795982082L,
		22886500233257L, 22824072889801L, 777998541023529L, 781062164864733L, 776463516038564L,
		795765787282008L, 779530403795204L, 787465492633401L, 773138703260760L, 768423460055398L,
		766942503374684L, 791874940324192L, 783317095682795L, 771502442486342L, 793201180162733L,
		789208036791749L, 785161634015227L, 774982140536635L, 797760640988230L, 799706768993363L,
		902362434641111L, 963108794358201L, 894959799354178L, 898828669419640L, 899178196553085L,
		899514571680376L, 899869060506010L, 900231409252870L, 900602428457589L, 900950482644789L,
		901304433084934L, 901655188047703L, 902007165308554L, 869765048743545L, 801960742647065L,
		807047085229023L, 820812706326218L, 821665970473758L, 857239080363264L, 864951622718016L,
		822539330378430L, 873078373183727L, 874396330488919L, 875453324963310L, 876429414026835L,
		882362482961222L, 848020109232890L, 852759781846504L, 855000277380215L, 32382193484452L,
		23126759186015L, 221796519144632L, 263170856235874L, 848020109232890L, 852759781846504L,
		855000277380215L, 32203086925634L, 50839489260915L, 61162675916243L, 71488050779970L,
		81983867023925L, 92050103095572L, 102377710293650L, 39498853399884L, 39439797215319L
	};

	public static final long trackData[] = {
		820812706326218L,
		821665970473758L,
		857239080363264L,
		864951622718016L,
		822539330378430L,
		874396330488919L,
		875453324963310L,
		876429414026835L,
		777998541023529L,
		781062164864733L,
		776463516038564L,
		795765787282008L,
		779530403795204L,
		787465492633401L,
		773138703260760L,
		768423460055398L,
		766942503374684L,
		791874940324192L,
		783317095682795L,
		771502442486342L,
		793201180162733L,
		789208036791749L,
		785161634015227L,
		774982140536635L,
		797760640988230L
	};

	public static long[][] trackLoadLists = {
			{781062164864733L, 651395195619362L, -4294967294L, 661294349966941L, 0L,
			23005953380516L, 32261108054079L, 663548446324483L, 0L, -4294967293L},
			{777998541023529L, 621548804966120L, -4294967294L, 629883293543994L, 0L,
			23005953380516L, 32261108054079L, 631416706901617L, 0L, -4294967293L},
			{776463516038564L, 609904620829420L, -4294967294L, 619324052864735L, 0L,
			23005953380516L, 32261108054079L, 620856456970026L, 0L, -4294967293L},
			{795765787282008L, 732026600280104L, -4294967294L, 741927061983927L, 0L,
			23005953380516L, 32261108054079L, 743923230941598L, 0L, -4294967293L},
			{779530403795204L, 641811539159666L, -4294967294L, 649306120393764L, 0L,
			23005953380516L, 32261108054079L, 650840280664574L, 0L, -4294967293L},
			{787465492633401L, 677980558458381L, -4294967294L, 690286756598032L, 0L,
			23005953380516L, 32261108054079L, 692024375860762L, 0L, -4294967293L},
			{773138703260760L, 587254135322193L, -4294967294L, 597515258474214L, 0L,
			23005953380516L, 32261108054079L, 599354402551552L, 0L, -4294967293L},
			{766942503374684L, 547219452000491L, -4294967294L, 554592538784013L, 0L,
			23005953380516L, 32261108054079L, 556077418354474L, 0L, -4294967293L},
			{768423460055398L, 556799595456189L, -4294967294L, 569707422955243L, 0L,
			23005953380516L, 32261108054079L, 572789624234336L, 0L, -4294967293L},
			{791874940324192L, 705322511341588L, -4294967294L, 715223603810578L, 0L,
			23005953380516L, 32261108054079L, 716546684399350L, 0L, -4294967293L},
			{783317095682795L, 632145550532680L, -4294967294L, 639277337489049L, 0L,
			23005953380516L, 32261108054079L, 641120412713429L, 0L, -4294967293L},
			{771502442486342L, 573889833809180L, -4294967294L, 584754451808350L, 0L,
			23005953380516L, 32261108054079L, 586390313046076L, 0L, -4294967293L},
			{799706768993363L, 756654965469140L, -4294967294L, 764030775339823L, 0L,
			23005953380516L, 32261108054079L, 766283857010324L, 0L, -4294967293L},
			{774982140536635L, 600253922867196L, -4294967294L, 607867302026959L, 0L,
			23005953380516L, 32261108054079L, 609351487367406L, 0L, -4294967293L},
			{785161634015227L, 664516420035553L, -4294967294L, 674777232730876L, 0L,
			23005953380516L, 32261108054079L, 677083161985584L, 0L, -4294967293L},
			{789208036791749L, 692407482812001L, -4294967294L, 701826779697259L, 0L,
			23005953380516L, 32261108054079L, 704492580190790L, 0L, -4294967293L},
			{793201180162733L, 716864146864022L, -4294967294L, 728565405106347L, 0L,
			23005953380516L, 32261108054079L, 731131146552077L, 0L, -4294967293L},
			{797760640988230L, 744618081816663L, -4294967294L, 754157446788364L, 0L,
			23005953380516L, 32261108054079L, 756100650008044L, 0L, -4294967293L},
	};

	/**
	 * Indexes 0 to 3 here line up with splashBackgrounds and splashDurations, which must keep the
	 * same length.
	 */
	private static final long[] splashImageIds = {
		22763608102973L,
		22824072889801L,
		22886500233257L,
		22946795982082L
	};

	/**
	 * RGB fill colour behind each splash, chosen by splashIndex in drawSplash.
	 */
	private static final int[] splashBackgrounds = {
		0, // black
		0xffffff, // white
		0x357dd2, // blue
		0 // black
	};

	/**
	 * Image currently shown by drawSplash; null until the first splash image is available and
	 * again once the splashes are unloaded.
	 */
	private Image splashImage;
	/**
	 * Top-left corner that centres splashImage on the canvas, computed whenever a new splash is
	 * taken.
	 */
	private int splashX, splashY;
	/**
	 * Time in milliseconds, from System.currentTimeMillis, at which the current splash appeared.
	 */
	private long splashShownTime = 0L;
	/**
	 * Index of the splash being shown; -1 means none yet, which lets states 5 and 6 take the first
	 * image at once.
	 */
	private int splashIndex = -1;

	/**
	 * Indexed by Coral.UI.UiTables.language, so the language value must stay within 0 to 4; each
	 * label is drawn above the platforms text at the same index.
	 */
	private static final String[] availableOnLabels = {
		"Also available on",
		"EGALEMENT DISPONIBLE",
		"DISPONIBILE ANCHE PER",
		"AUCH F\u00dcR XBOX 360(TM)",
		"TAMBI\u00c9N DISPONIBLE"
	};

	private static final String[] availableOnPlatforms = {
		"XBOX 360(TM) and PC",
		"SUR XBOX 360(TM) ET PC",
		"XBOX 360(TM) E PC",
		"UND "+"PC"+" ERH\u00c4LTLICH",
		"PARA XBOX 360(TM) Y PC"
	};

	/**
	 * Milliseconds each splash stays up, by splashIndex; the first stays 4000 and the rest 3000.
	 */
	private static final long[] splashDurations = {
		4000, 3000, 3000, 3000
	};

	/**
	 * Set by the constructor; exit relies on it to quit.
	 */
	public static MideNixMidlet midlet;

	public int stateCode = 11;
	private boolean initialized = false;
	

	public static Coral.Graphics3D.Perspective projection;

	/**
	 * Only declared and initialised here; nothing in this class reads or writes it afterwards.
	 */
	public static boolean demoMode = false;
	/**
	 * Set only by initGame and used by unload to decide whether the game-level objects need
	 * freeing.
	 */
	public static boolean sceneLoaded = false;

	/**
	 * Tip index shown during state 13, chosen once per load with -1 meaning not yet picked; state
	 * 18 resets both picks to -1.
	 */
	private static int pickedIndex = -1;
	private static int secondPickedIndex = -1;
	/**
	 * True once the music events have been sent in state 8; pause clears it so the menu sends them
	 * again after a resume.
	 */
	private static boolean trackRequested = false;
	//GAME SELECT
	public static String  gameSelect = null;
	
	//GAME URL LINKS.
	public static String browserLink; 
	public static String linkNameEn; 
	public static String linkNameFr; 
	public static String linkNameIt; 
	public static String linkNameDe; 
	public static String linkNameEs; 
	public static String urlEn; 
	public static String urlFr; 
	public static String urlIt; 
	public static String urlDe; 
	public static String urlEs; 
	public static Image logoImage = null;
	/**
	 * Enabled by the CHEAT app property; when set, updateGame watches for the cheat key sequence.
	 */
	public static boolean cheatEnabled = false; 
	
	// game sound theme...
	String soundFiles[] = {
							"/res/MGP_theme_mono.amr",
							"/res/MGP_FX_crash_11.amr"
						};
	/**
	 * Paired by index with soundFiles and passed together to the SoundPlayer constructor.
	 */
	int soundLengths[] = {
							19814,
							2150
						};

	

	// cheat code for testing unlockables
	private int[] cheatKeys = {
			35, 55, 51, 48, 49
	};
	/**
	 * Number of cheatKeys matched so far in an unbroken run.
	 */
	private int cheatIndex = 0;

	Image hourGlassImage = null;

	/**
	 * Reads the app descriptor properties; the link names and URLs are passed through
	 * decodeEscapes. All of them share one try block, so a failure on any property leaves the ones
	 * after it unset.
	 */
	public GameCanvas(MideNixMidlet owner) {
		midlet = owner;
		BrateVex.GameData.canvas = this;

		try{
			// Stays null when the property is absent, and the check below then throws inside its
			// own try, which leaves the special setup off.
			gameSelect = owner.getAppProperty("GameSelect");
			browserLink = decodeEscapes(owner.getAppProperty( "GameLinkBrowser" )); 
			linkNameEn = decodeEscapes(owner.getAppProperty( "GameLinkName-en" ));
			linkNameFr = decodeEscapes(owner.getAppProperty( "GameLinkName-fr" ));
			linkNameIt = decodeEscapes(owner.getAppProperty( "GameLinkName-it" )); 
			linkNameDe = decodeEscapes(owner.getAppProperty( "GameLinkName-de" )); 
			linkNameEs = decodeEscapes(owner.getAppProperty( "GameLinkName-es" )); 
			urlEn = decodeEscapes(owner.getAppProperty( "GameUrl-en" )); 
			urlFr = decodeEscapes(owner.getAppProperty( "GameUrl-fr" )); 
			urlIt = decodeEscapes(owner.getAppProperty( "GameUrl-it" )); 
			urlDe = decodeEscapes(owner.getAppProperty( "GameUrl-de" )); 
			urlEs = decodeEscapes(owner.getAppProperty( "GameUrl-es" )); 
		}catch(Exception e){}
		//GAME IS GMGWO
		try{
		// Only this exact selection value, in any letter case, marks the game data as loaded and
		// forces language 1.
		if (gameSelect.toLowerCase().equals("gmgwo"))
		{
			BrateVex.GameData.isLoaded = true;
			Coral.UI.UiTables.language = 1;
		}
		}catch(Exception e){}
		
		try{
			// Only the values TRUE and true turn cheats on; a missing property yields null, and
			// the exception this causes is caught, leaving cheats off.
			String temp = owner.getAppProperty("CHEAT");
			if(temp.equals("TRUE") || temp.equals("true"))
			{
				cheatEnabled = true;
			}
		}catch(Exception e){}
	}
	
	 public static final String decodeEscapes(String s) {
	        StringBuffer outBytes = new StringBuffer();
	        outBytes.setLength(0);
	        
	        if( s != null )
	        {
	        	// end is the start of the previous escape; -2 means no escape has been seen, which
	        	// selects the copy of the whole string after the loop.
	        	int index=s.indexOf("\\u"), end=-2;
		        for(; index<s.length() && index>=0 ; index=s.indexOf("\\u", index+1)){
		            if( index>0 )
		            	outBytes.append(s.substring(end>=0? end+6: 0, index));
		            outBytes.append( hexToChar(s.substring(index+2, index+6)) ); 
		            end = index;
		        }
		        // Appends whatever follows the last escape.
		        if( end>=0)
		        	 outBytes.append(s.substring(end+6));
		        else if( end==-2 )
		        	outBytes.append(s);
	        }
	       
	        // Returns an empty string for null input.
	        return outBytes.toString();
	    }
	 
	 /**
	  * Parses four hex digits as a signed short, so only values from 0000 to 7fff parse; larger
	  * ones throw NumberFormatException, which reaches the caller.
	  */
	 public static final String hexToChar( String unicode ){
		 return String.valueOf((char)Short.parseShort(unicode.trim(), 16));
	 }

	/**
	 * Initialises the game's scenes and their resources.
	 */
	private final void initScenes() {
		// Initialise the resource manager
		
		Coral.CoralCanvas.resources.open(224435,768,39090,"motogp");
		
		Coral.CoralCanvas.resources.setMode(5);

		// Prepare scene (for loading resources at the correct time)
		TrackLoader trackScene = new TrackLoader();
		TickTask tickScene = new TickTask();
		HudTileDrawer hudScene = new HudTileDrawer();

		// Scene ids 2 to 4 bind the loading, tick and HUD scene objects into the resource manager.
		Coral.CoralCanvas.resources.setScene(2, trackScene);
		Coral.CoralCanvas.resources.setScene(3, tickScene);
		Coral.CoralCanvas.resources.setScene(4, hudScene);

		// Initialise the sceneManager
		BrateVex.GameData.sceneManager = new SceneManager();

		// Startup the scene manager
		BrateVex.GameData.sceneManager.start();
		// Create UI
		BrateVex.GameData.engine = new RaceHud();
		// Created before the sound player and menu-image load, because states 4 and 5 call the
		// engine straight away.
		BrateVex.GameData.engine.init(this, 3, BrateVex.MenuScreen.layoutTable);

		try{
			// If construction throws, soundPlayer stays null; pause, updateState and unload check
			// it for null before use.
			BrateVex.GameData.soundPlayer = new SoundPlayer(soundFiles,soundLengths);
		}catch(Exception ex){
			
		}

		// Starts the menu-image load so the logo can be drawn during language and sound selection.
		Coral.CoralCanvas.resources.load(menuImages);
	}

	/**
	 * Initialises all of the game's resources.
	 */
	private final void initGame() {
		// Setup game
		GameData.renderer = new Coral.Graphics3D.Renderer();
		// The renderer covers the whole screen.
		GameData.renderer.setViewport(0, 0, Coral.CoralCanvas.screenWidth, Coral.CoralCanvas.screenHeight);
		GameData.sceneGraph = new Coral.Graphics3D.SceneGraph();
		GameData.input = new Coral.Game.InputHandler();
		GameData.input.init();
		Coral.Game.Collisions.init();

		GameData.scene = new Coral.Game.SceneLayer();
		GameData.scene.allocate(32, 16);
		GameData.world = new ContactGrid();

		GameData.world.allocate(13, 32);
		GameData.levelData = new LevelData();
		GameData.spriteFactory = new Coral.Game.SpriteFactory();
		// The sprite factory gets its sprite instances from getSprite on this canvas.
		GameData.spriteFactory.setProvider(this);

		// Runs after every GameData object above exists, since world setup may use any of them.
		BrateVex.GameData.sceneManager.setupWorld();

		// Uses a 90-degree view with near and far planes of 0.1 and 20; on a 240 by 320 screen the
		// aspect ratio is 0.75.
		projection = new Coral.Graphics3D.Perspective(90.0f, (float) Coral.CoralCanvas.screenWidth / Coral.CoralCanvas.screenHeight, 0.1f, 20.0f);

		sceneLoaded = true;
	}

	/**
	 * Tears down in order: the active flag, then scenes, sound, UI, collisions, both resource
	 * groups and the scene manager, and finally the objects from initGame, before the superclass
	 * unload.
	 */
	public final void unload() {
		Coral.CoralCanvas.state = 1;
		Coral.CoralCanvas.setActive(false);

		// Release game-level scenes
		releaseScenes();

		// Release UI resources
		if(BrateVex.GameData.soundPlayer!=null){
			BrateVex.GameData.soundPlayer.halt();
			BrateVex.GameData.soundPlayer = null;
		}
		if (BrateVex.GameData.engine != null) {
			BrateVex.GameData.engine.release();
			BrateVex.GameData.engine = null;
		}

		Coral.Game.Collisions.shutdown();

		if (Coral.CoralCanvas.resources != null) {
			Coral.CoralCanvas.resources.clear(1);
			Coral.CoralCanvas.resources.clear(0);
		}

		// Release resources
		if (BrateVex.GameData.sceneManager != null) {
			BrateVex.GameData.sceneManager.release();
			BrateVex.GameData.sceneManager = null;
		}

		// Free game objects
		if (sceneLoaded) {
			GameData.spriteFactory.release();
			GameData.spriteFactory = null;

			GameData.levelData = null;
			GameData.world.dispose();
			GameData.world = null;
			GameData.scene.release();
			GameData.scene = null;
			GameData.input.release();
			GameData.input = null;
			GameData.sceneGraph = null;
			GameData.renderer.release();
			GameData.renderer = null;
			projection = null;

			sceneLoaded = false;
		}

		super.unload();
	}

	public final void exit() {
			midlet.quit();
	}

	/**
	 * Acts only from pauseState 0 and moves it to 1; states 8 and 9 then see 1, show their pause
	 * screen and move it to 2.
	 */
	public final void pause() {
		resetInput();

		if (Coral.CoralCanvas.pauseState == 0) {
			Coral.CoralCanvas.pauseState = 1; 		
			if (BrateVex.GameData.soundPlayer != null) {
				BrateVex.GameData.soundPlayer.stop();
				try{
					Thread.sleep(250);
				}catch(InterruptedException er){}
				BrateVex.GameData.soundPlayer.onHide();
				// Lets state 8 send the music events again once play resumes.
				trackRequested = false;
			}
		}
	}

	public final void pollAudio() {
		// Nothing is polled once shutdown has begun.
		if (Coral.CoralCanvas.exiting == true)
			return;

		if (Coral.CoralCanvas.resources != null && Coral.CoralCanvas.resources.getStatus() != 0) {
			if (Coral.CoralCanvas.resources.get(trackIds[0]) != null && BrateVex.GameData.soundPlayer != null) {
			}
		}
	}

	/**
	 * One simulation step: the cheat check, the pause key, then sprites, world, scene, input and
	 * the scene manager, in that order.
	 */
	protected final void updateGame() {
		if (cheatEnabled) handleCheat();
		
		// Bit 0x200 of the key mask opens the pause screen, but not while a fade is running;
		// changing the state to 10 also stops state 9 from running its second half-step.
		if ((Coral.CoralCanvas.keys & 0x200) == 512 && !isFading()) {
			this.pause();
			Coral.CoralCanvas.state = 10;

			BrateVex.GameData.engine.showScreen(13);
		}

		GameData.spriteFactory.update(GameData.timeStep);
		GameData.world.update();
		GameData.scene.update();
		GameData.input.update();

		BrateVex.GameData.sceneManager.step();
	}

	/**
	 * Each new key hit is consumed once and compared with the next expected code, and a wrong key
	 * resets the count to 0. That wrong key is not itself checked against the first code, so 35,
	 * 55, 35 leaves the count at 0 rather than 1. After all five match, the scene manager is
	 * cleared and state 8 is entered.
	 */
	private void handleCheat() {
		if (super.keyHit) {
			super.keyHit = false;

			if (Coral.CoralCanvas.lastKey == cheatKeys[cheatIndex]) {
				cheatIndex++;
			} else {
				cheatIndex = 0;
			}
		}

		if (cheatIndex == cheatKeys.length) {
			cheatIndex = 0;
			BrateVex.GameData.sceneManager.clearAll();
			Coral.CoralCanvas.state = 8;
		}
	}

	protected final void updateState() {
		// The frame's time step, which state 9 halves before use.
		GameData.timeStep = Coral.CoralCanvas.getTimeStep();

		if (BrateVex.GameData.soundPlayer != null) {
			// pauseState 3 resumes to 0 and restarts the music only when the sound choice stored
			// in order[0] is 1.
			if (Coral.CoralCanvas.pauseState == 3){
				Coral.CoralCanvas.pauseState = 0;
				if(BrateVex.GameData.order[0] == 1){
					BrateVex.GameData.soundPlayer.onShow();
				}
			}
			BrateVex.GameData.soundPlayer.onHide();
		}

		// States 8, 10 and 11 leave the switch with break and reach handleKeys; every other case
		// returns first.
		switch (Coral.CoralCanvas.state) {
			case 0:
				// State 0 only defers scene setup to the next frame.
				Coral.CoralCanvas.state = 2;
				return;

			case 1:
				if (BrateVex.GameData.sceneManager != null) {
					if (BrateVex.GameData.sceneManager.getLoadedScene() == -1) {
					}
				}

				// State 1 marks the canvas as exiting, which also stops pollAudio.
				Coral.CoralCanvas.exiting = true;

				return;

			case 2:
				// Runs once to build scenes, then hands over to language selection with a white
				// fade.
				initScenes();
				Coral.CoralCanvas.setActive(true);

				Coral.CoralCanvas.state = 4;
				Coral.Util.MeshUtil.init();

				startFade(32, 0xffffff);
				return;

			// Flashes up with each splash image in turn
			case 5:
				// When the resource status reaches 2, the front end is prepared and state 6 shows
				// any remaining splashes.
				if (Coral.CoralCanvas.resources.getStatus() == 2) {
					BrateVex.GameData.engine.loadAssets();
					// Load FE resources
					BrateVex.GameData.sceneManager.loadFrontEnd();
					BrateVex.GameData.soundPlayer.onEvents(trackIds);
					Coral.Util.MeshUtil.init();
					Coral.CoralCanvas.state = 6;
					return;
				}

				// Takes the next splash when none is shown yet or the current one's duration has
				// passed, for example index 0 taken at t moves on after t+4000. If the image is
				// not loaded yet, the index stays put and the same image is tried again next
				// frame.
				if (splashIndex == -1 || System.currentTimeMillis() > splashShownTime + splashDurations[splashIndex]) {
					if (splashIndex + 1 < splashImageIds.length) {
						splashImage = Coral.CoralCanvas.resources.getImage(splashImageIds[splashIndex + 1]);
						if (splashImage != null) {
							splashIndex++;
							splashX = (getWidth() - splashImage.getWidth()) / 2;
							splashY = (getHeight() - splashImage.getHeight()) / 2;
							splashShownTime = System.currentTimeMillis();
						}
					}
				}

				return;

			// Shows each remaining splash image for its duration
			case 6:
				// Waits until the current splash's time is up; when the last index, 3, is reached,
				// the splash images are unloaded and the scene manager goes to 8.
				if (splashIndex != -1 && System.currentTimeMillis() <= splashShownTime + splashDurations[splashIndex]) return;
				if (splashIndex + 1 == splashImageIds.length) {
					// Unload splash resources
					Coral.CoralCanvas.resources.unload(splashImageIds);
					splashImage = null;
					Coral.Util.MeshUtil.init();

					BrateVex.GameData.sceneManager.goTo(8);
				} else {
					splashImage = Coral.CoralCanvas.resources.getImage(splashImageIds[splashIndex + 1]);
					if (splashImage != null) {
						splashIndex++;
						splashX = (getWidth() - splashImage.getWidth()) / 2;
						splashY = (getHeight() - splashImage.getHeight()) / 2;
						splashShownTime = System.currentTimeMillis();
					}
				}

				return;

			case 8:
				// A pause in the menu shows screen 14 in state 11.
				if (Coral.CoralCanvas.pauseState == 1) {
					Coral.CoralCanvas.pauseState = 2;
					Coral.CoralCanvas.state = 11;

					BrateVex.GameData.engine.showScreen(14);
				}

				// order[0] holds the sound choice from state 3: 1 sends the music events once and
				// calls triggerPlay every frame, while 0 pauses channel 0.
				if(BrateVex.GameData.order[0] == 1){
					if(Coral.CoralCanvas.pauseState == 0){
						if(!trackRequested && BrateVex.GameData.soundPlayer.enabled){
							BrateVex.GameData.soundPlayer.onEvents(trackIds);
							BrateVex.GameData.soundPlayer.onHide();
							trackRequested = true;
						}
						BrateVex.GameData.soundPlayer.triggerPlay(0, 25, -1);
					}
				}
				else if(BrateVex.GameData.order[0] == 0)
					BrateVex.GameData.soundPlayer.pause(0);
				
				break;

			case 9:
				if (Coral.CoralCanvas.pauseState == 1) {
					Coral.CoralCanvas.state = 10;
					Coral.CoralCanvas.pauseState = 2;

					BrateVex.GameData.engine.showScreen(13);
				}

				// Two half-length steps per frame
				GameData.timeStep /= 2.0f;
				updateGame();

				if (Coral.CoralCanvas.state == 9) {
					updateGame();
				}

				return;

			case 10:
			case 11:
				break;

			case 13:
				if (Coral.CoralCanvas.resources.getStatus() == 2) {
					
					// Resets the level timer that state 18 counts down.
					GameData.levelData.reset();		// Reset the level timer
					Coral.Util.MeshUtil.init();
					
					Coral.CoralCanvas.state = 18;

					return;
				}
				
				// Picks two different tips from 0 to 4 once per load; when both rolls are equal
				// the second is moved up one and wraps, so 4 and 4 become 4 and 0.
				if(pickedIndex== -1 ){
					pickedIndex = Coral.CoralCanvas.random.nextInt(5);
					secondPickedIndex = Coral.CoralCanvas.random.nextInt(5);

					if(pickedIndex==secondPickedIndex){
						secondPickedIndex++;
						if(secondPickedIndex>=5){
							secondPickedIndex=0;
						}
						return;
					}
				}
				
				return;

			case 14:
				// Once loading finishes, returns to the menu with a shorter white fade.
				if (Coral.CoralCanvas.resources.getStatus() == 2) {
					Coral.CoralCanvas.state = 8;
					Coral.Util.MeshUtil.init();

					startFade(16, 0xffffff);
				}
				return;

			case 15:
				// Waits for the fade begun after the sound choice, then builds the world and
				// starts the level load shown in state 5.
				if (!isFading()) {
					resetInput();
					initGame();
					Coral.CoralCanvas.resources.load(levelData);
					Coral.CoralCanvas.forceRedraw = true;
					Coral.CoralCanvas.state = 5;
				}
				return;

			case 17:

				// When the transition ends, the scene manager's next state is taken and updated in
				// this same frame, so no idle frame is left between them.
				if (!BrateVex.GameData.sceneManager.stepTransition()) {
					Coral.CoralCanvas.state = BrateVex.GameData.sceneManager.getNextState();
					
					updateState(); // Force hand-over
				}

				return;

			case 18:
				// Counts the level timer down by one per frame first, then advances the scene
				// manager until it reports 100, then clears the tip picks, prepares the HUD and
				// enters state 9.
				if (GameData.levelData.getRemaining() > 0) {
					GameData.levelData.tick(1);
					return;
				}
				
				if (BrateVex.GameData.sceneManager.getProgress() < 100) {
					BrateVex.GameData.sceneManager.advance();
					return;
				}

				secondPickedIndex = -1;
				pickedIndex = -1;

				BrateVex.GameData.engine.onEnter();	// prep HUD

				BrateVex.GameData.sceneManager.goTo(9);
				
				return;

			default:
				return;
		}

		// Only reached from the menu states 8, 10 and 11.
		BrateVex.GameData.engine.handleKeys(Coral.CoralCanvas.keys);
	}

	/**
	 * Some states take their input while drawing here: states 3 and 4 read keys through the engine
	 * and change state.
	 */
	protected final void renderState(Graphics g) {
		switch (Coral.CoralCanvas.state) {
			case 3:
			{
				// A negative value means no sound choice has been made yet.
				int soundChoice = BrateVex.GameData.engine.askSound(g, Coral.CoralCanvas.keys);
				Image logoImage = Coral.CoralCanvas.resources.getImage(888333681995818L);
				if (logoImage != null)
					g.drawImage(logoImage,
							(Coral.CoralCanvas.screenWidth - logoImage.getWidth()) >> 1,
							5 << 1,
							Graphics.TOP | Graphics.LEFT);

				// renderState has no case for state 15, so this white screen with the hourglass is
				// drawn here on the frame the choice is made.
				if (soundChoice >= 0) {
					BrateVex.GameData.soundPlayer.enabled = soundChoice == 1;
					BrateVex.GameData.order[0] = soundChoice;
					Coral.CoralCanvas.state = 15;
					Coral.CoralCanvas.resources.unload(menuImages);

					g.setColor( 0xffffff);
					g.fillRect(0, 0, 240, 320);
					try{
						hourGlassImage = Image.createImage("/res/HourGlass.png");
					}catch(Exception ser){
						 System.out.println("Exception issssss  " + ser);
					}

				    g.drawImage(hourGlassImage, getWidth()/2-15, getHeight()/2-18, Graphics.TOP | Graphics.LEFT);
				}

				break;
			}

			case 4:
			{
				// 0 exits through state 1 and 1 moves on to the sound question; any other value
				// keeps state 4.
				switch (BrateVex.GameData.engine.selectLanguage(g, 31, Coral.CoralCanvas.keys)) {
					case 0:
						Coral.CoralCanvas.state = 1;
						break;

					case 1:
					{
						Coral.CoralCanvas.resources.setLimits(299,183,208,298);
						Coral.CoralCanvas.state = 3;
						Coral.CoralCanvas.forceRedraw = true;
					}
						break;
				}
				// Drawn after the language menu, centred horizontally and 10 pixels from the top;
				// a 100-pixel logo on a 240-pixel screen sits at x 70.
				Image logoImage = Coral.CoralCanvas.resources.getImage(888333681995818L);
				if (logoImage != null)
					g.drawImage(logoImage,
							(Coral.CoralCanvas.screenWidth - logoImage.getWidth()) >> 1,
							5 << 1,
							Graphics.TOP | Graphics.LEFT);

				break;
			}

			case 5:
				// The white fill shows while no splash image is available; drawSplash then covers
				// it.
				g.setColor(0xffffff);
				g.fillRect(0, 0, 240, 320);
				drawSplash(g);
				BrateVex.GameData.engine.drawLoadingBar(g, Coral.CoralCanvas.resources.getProgress());
				break;

			case 6:
				drawSplash(g);
				break;

			case 8:
			case 10:
			case 11:
				BrateVex.GameData.engine.drawMenu(g);
				break;

			case 9:
				GameData.renderer.render(g, GameData.sceneGraph);

				BrateVex.GameData.engine.drawHud(g);
				break;

			case 13:
				// Halving the progress maps loading onto the first half of the bar, 0 to 50.
				BrateVex.GameData.engine.drawControlsHelp(g, pickedIndex, Coral.CoralCanvas.resources.getProgress() / 2);
				break;

			case 14:
				BrateVex.GameData.engine.drawLoadingBar(g, Coral.CoralCanvas.resources.getProgress());
				break;

			case 17:
				BrateVex.GameData.sceneManager.draw(g);
				break;

			case 18:
			{
				// Fills 50 to 100: 50, plus up to 25 from the level countdown, plus up to 25 from
				// scene progress; a total of 20 with 10 remaining gives 12, and progress 60 gives
				// 15, so the bar reads 77.
				int countdownOffset = (int) ((float) (GameData.levelData.getTotal() - GameData.levelData.getRemaining()) / GameData.levelData.getTotal() * 25.0f);
				int loadOffset = (int) (BrateVex.GameData.sceneManager.getProgress() * 0.25f);
				BrateVex.GameData.engine.drawControlsHelp(g, secondPickedIndex, 50 + countdownOffset + loadOffset);
				break;
			}
		}
	}

	/**
	 * Draws nothing until a splash exists; the first splash also gets two centred text lines in
	 * the current language, 32 and 50 pixels below the middle.
	 */
	private void drawSplash(Graphics g) {
		if (splashImage != null) {
			g.setColor(splashBackgrounds[splashIndex]);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(splashImage, splashX, splashY, 0);

			if (splashIndex == 0) {
				// "Also available on" text under the first splash
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

				drawOutlinedText(g, availableOnLabels[Coral.UI.UiTables.language], getWidth()>>1, (getHeight() >> 1) + 32);
				drawOutlinedText(g, availableOnPlatforms[Coral.UI.UiTables.language], getWidth()>>1, (getHeight() >> 1) + 50);
			}
		}
	}

	/**
	 * Draws white text with a black edge: four copies offset diagonally by one pixel, then the
	 * white text on top.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y) {
		// Four diagonal one-pixel offsets in black form the outline before the white text is drawn
		// on top.
		g.setColor(0x000000);
		g.drawString(text, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0xffffff);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Called by the sprite factory through setProvider: type 0 gives a Spark, 2 an Obstacle, and
	 * every other type, 1 included, gives null.
	 */
	public Coral.Game.Sprite getSprite(int type) {
		switch (type) {
			case 0:
				return new Spark();

			case 2:
				return new Obstacle();

			default:
				return null;
		}
	}
}
