// Type of Game.overlay, a field nothing uses.
final class Overlay {
}
