/*
 * Build constants. bufferSize is the length of the int buffer the scaled frame copies are
 * drawn through: one full screen (240 x 320), so no frame is too large for it.
 */
final class Config {
    static final int bufferSize = 240 * 320;
}
