package c.a;

/**
 * Stand-in for the tour-guide library's sequence, under the names the app calls: built with
 * b_2, whose a(steps), a(default overlay), a(pointer) and a(continue method) set it up and a()
 * builds it.
 */
public class f {
    public enum a_2 {OVERLAY_LISTENER, OVERLAY}

    c.a.a_2[] steps = new c.a.a_2[0];
    c_2 overlay;

    public static class b_2 {
        private final f sequence = new f();

        public b_2 a(c.a.a_2[] steps) {
            sequence.steps = steps;
            return this;
        }

        public b_2 a(c_2 overlay) {
            sequence.overlay = overlay;
            return this;
        }

        public b_2 a(d pointer) {
            return this;
        }

        public b_2 a(a_2 continueMethod) {
            return this;
        }

        public f a() {
            return sequence;
        }
    }
}
