// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.Group): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

/**
 * Declares a voice-chat group's read-only properties, three fixed group types, and a chained
 * builder that creates groups.
 */
public interface Group {
    java.util.UUID getId();

    String getName();

    Type getType();

    boolean isPersistent();

    boolean isHidden();

    boolean hasPassword();

    final class Type {
        public static final Type NORMAL = new Type("normal");
        public static final Type OPEN = new Type("open");
        public static final Type ISOLATED = new Type("isolated");
        private final String name;

        private Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    interface Builder {
        Builder setName(String name);

        Builder setPassword(String password);

        Builder setType(Type type);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Group build();
    }
}
