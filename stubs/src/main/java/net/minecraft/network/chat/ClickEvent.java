// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.network.chat;
public record ClickEvent(Action action, String value) {
    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        /**
         * Minecraft has more actions, such as RUN_COMMAND and OPEN_URL.
         */
        SUGGEST_COMMAND
    }
}
