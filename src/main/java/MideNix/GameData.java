/*
 * Holds static shared state for the game: scene layer, renderer, scene graph, physics world, level
 * data, sprite factory, input and time step, along with constant tables of resource ids and tuning
 * numbers. Other classes read and write these fields directly. For example, Rider reads timeStep
 * and overwrites one entry of bikeSpecs, and RiderScene passes a bikeSpecs row to setTuning. The
 * non-final references hold null until something assigns them.
 */
package MideNix;

import Coral.Game.InputHandler;
import Coral.Game.SceneLayer;
import Coral.Game.SpriteFactory;
import Coral.Graphics3D.Renderer;
import Coral.Graphics3D.SceneGraph;

public class GameData extends BrateVex.GameData {

    public static SceneLayer scene;
    public static Renderer renderer;
    public static SceneGraph sceneGraph;

    public static ContactGrid world;
    public static LevelData levelData;

    public static SpriteFactory spriteFactory;
    public static InputHandler input;
    /**
     * Scales per-tick increments elsewhere: Rider's throttle ramp and steering, and RiderScene's
     * start-animation blend.
     */
    public static float timeStep;

    /**
     * Nineteen 64-bit resource ids, kept as opaque keys.
     */
    public static final long[] trackIds = new long[] {
            781062164864733L,
            777998541023529L,
            776463516038564L,
            795765787282008L,
            779530403795204L,
            787465492633401L,
            773138703260760L,
            766942503374684L,
            768423460055398L,
            791874940324192L,
            783317095682795L,
            771502442486342L,
            799706768993363L,
            774982140536635L,
            785161634015227L,
            789208036791749L,
            793201180162733L,
            797760640988230L,
            799706768993363L
    };

    /**
     * Six rows, each with three x,y pairs that share one x value; the first three rows use y
     * values 96, 64 and 116, and the last three use 32, 0 and 52.
     */
    public static final int[][] tilePositions = {
            { 0, 96, 0, 64, 0, 116 },
            { 42, 96, 42, 64, 42, 116 },
            { 84, 96, 84, 64, 84, 116 },
            { 0, 32, 0, 0, 0, 52 },
            { 42, 32, 42, 0, 42, 52 },
            { 84, 32, 84, 0, 84, 52 }
    };

    /**
     * This table and the next two each hold nine ids.
     */
    public static final long[] firstImageIds = new long[] {
            114308402145902L,
            113985962737230L,
            113793879358040L,
            114113330057933L,
            114181068561164L,
            114244451242278L,
            113921437714296L,
            113858344944989L,
            114052672805485L
    };

    public static final long[] secondImageIds = new long[] {
            113730613084487L,
            113425016534362L,
            113244975120021L,
            113542562343161L,
            113605290148467L,
            113663766706545L,
            113364059991451L,
            113303027492007L,
            113482509087798L
    };

    public static final long[] thirdImageIds = new long[] {
            113184984854272L,
            112883519065652L,
            112702973960647L,
            113001545408374L,
            113062969316945L,
            113121484760573L,
            112820647767161L,
            112761420540908L,
            112941965400292L
    };

    /**
     * Six opaque resource keys.
     */
    public static final long[] frameKeys = new long[] {
            50839489260915L,
            61162675916243L,
            71488050779970L,
            81983867023925L,
            92050103095572L,
            102377710293650L
    };

    public static int[] speedSteps = {
            110, 120, 130, 140
    };

    /**
     * Two rows of 22 tuning floats. Rider.configure overwrites row 0 index 17 with a value between
     * 120 and 150 on every reset. RiderScene.attachTo passes row 1 to setTuning for the bike at
     * index 12.
     */
    public static float[][] bikeSpecs = {
            { 1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 1.3f,
                    3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 5000.0f, 150.0f,
                    67.05f, 0.875f, 0.3f, 1.6f
            },
            {
                    1.0f, 6.0f, 1.0f, 5.5f, 4.5f, 4.0f, 3.5f, 3.0f, 2.5f, 1.6f,
                    3.6f, 0.387f, 3.0f, 0.5f, 80.0f, 30.0f, 1500.0f, 120.0f,
                    53.64f, 1.3f, 0.55f, 0.5f
            }
    };
}
