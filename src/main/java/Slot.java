/* Placeholder for the sprite slot lists Game declares (slots, spareSlots); nothing uses them. */
final class Slot {
}
