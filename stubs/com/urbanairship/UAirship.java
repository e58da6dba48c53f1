// Stand-in for the Airship SDK; names kept as given in the app's call UAirship.J().t().x(null).
package com.urbanairship;

public class UAirship {
    private static final UAirship INSTANCE = new UAirship();
    private final Holder holder = new Holder();

    public static UAirship J() {
        return INSTANCE;
    }

    public Holder t() {
        return holder;
    }

    public static class Holder {
        private String value;

        public void x(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
