package Coral.Game;

/**
 * Makes the sprites of a given type for the emitters; null when it has none of that type.
 */
public interface SpriteProvider {
    /**
     * Called max times per emitter when it is created.
     */
    Sprite getSprite(int type);
}
