package by.pellevan.med;

public final class R {

    private R() {
    }

    public static final class bool {
        public static final int isTablet = 2130903045;

        private bool() {
        }
    }
}
