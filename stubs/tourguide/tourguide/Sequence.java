package tourguide.tourguide;

/**
 * Stand-in for the tour-guide library's sequence of steps, built with its SequenceBuilder.
 */
public class Sequence {
    public enum ContinueMethod {OVERLAY_LISTENER, OVERLAY}

    ChainTourGuide[] steps = new ChainTourGuide[0];
    Overlay overlay;

    public static class SequenceBuilder {
        private final Sequence sequence = new Sequence();

        public SequenceBuilder add(ChainTourGuide... steps) {
            sequence.steps = steps;
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            sequence.overlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            // This is ignored here; under OVERLAY the real library moves to the next step when the
            // overlay is touched.
            return this;
        }

        public Sequence build() {
            return sequence;
        }
    }
}
