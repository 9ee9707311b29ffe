package net.galvitec.btcontrol705.sound;

/**
 * MainActivity creates one with no arguments and calls nothing on it, so it holds nothing yet.
 */
public class SoundGenerator {
}
