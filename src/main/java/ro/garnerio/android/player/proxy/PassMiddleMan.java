package ro.garnerio.android.player.proxy;

/**
 * The pass-through relay the player keeps a (never set) field of; nothing is called on it, so it
 * is only the type.
 */
public class PassMiddleMan {
}
