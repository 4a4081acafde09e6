// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ScreenEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent extends net.neoforged.bus.api.Event {
    public static class Closing extends ScreenEvent {
    }
    public static class Init extends ScreenEvent {
        public static class Post extends ScreenEvent.Init {
        }
    }
    public static class MouseButtonPressed extends ScreenEvent {
        public static class Pre extends ScreenEvent.MouseButtonPressed {
        }
    }
    public static class MouseScrolled extends ScreenEvent {
        public static class Pre extends ScreenEvent.MouseScrolled {
        }
    }
    public static class Opening extends ScreenEvent {
    }
    public static class Render extends ScreenEvent {
        public static class Post extends ScreenEvent.Render {
        }
        public static class Pre extends ScreenEvent.Render {
        }
    }
}
