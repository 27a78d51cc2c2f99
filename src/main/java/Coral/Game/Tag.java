package Coral.Game;

/**
 * Marks an object's collider; it carries no data.
 */
public class Tag {
}
