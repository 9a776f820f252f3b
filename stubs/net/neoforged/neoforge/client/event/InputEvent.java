// Stand-in for NeoForge's InputEvent (host stub): mouse buttons, scrolling and use/attack key presses, posted before the game acts on them; cancelling stops the game.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        /** GLFW.GLFW_PRESS or GLFW.GLFW_RELEASE. */
        public int getAction() {
            return action;
        }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    /** Posted when the use (right) or attack (left) button is pressed with no screen open. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private boolean swingHand = true;

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
