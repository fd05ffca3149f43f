// Stand-in for Paper's console sender: prints what it receives.
package standin;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: an operator named CONSOLE whose messages print as {@code [console] ...}. */
final class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(Map.of(), true, permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[console] " + MiniMessage.miniMessage().serialize(message));
    }
}
